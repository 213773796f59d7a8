/*
 * Shows a security-center menu. getData builds one map per row holding the display text and a type
 * code, SimpleAdapter binds the text to each row, and onItemClick maps the clicked row's type code
 * to the screen it opens. Because the pay-setting row is left out on devices without fingerprint
 * hardware, the row position alone doesn't identify an item, so the stored type decides.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 安全中心
 * */
public class SafeCenter
			extends BaseActivity 
			implements AdapterView.OnItemClickListener{
	
	/**
	 * Type codes are stored in each row map under ITEM_TYPE and matched in onItemClick.
	 */
	private static final String TYPE_MODIFY_PWD = "1";
	private static final String TYPE_PWD_PROTECT = "2";
	private static final String TYPE_PAY_SETTING = "3";
	private static final String TYPE_UNLOCK_SETTING = "4";
	/**
	 * ITEM_KEY holds the text bound to the row's text view, and ITEM_TYPE is kept only for the
	 * click lookup.
	 */
	private static final String ITEM_KEY = "itemKey";
	private static final String ITEM_TYPE = "itemType";
	
	private Utility utility;
	private ArrayList<HashMap<String,String>> listData;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_center);
		utility = new Utility(this);
		setTitleParams(getString(R.string.safe_center));
		
		ListView listView = (ListView) findViewById(R.id.safe_center_list);
		listData = new ArrayList<>();
		// listData must be filled before the adapter is built from the same list, in the same
		// order.
		getData();
		SimpleAdapter adapter = new SimpleAdapter(this, 
				listData, R.layout.safe_center_item, 
				new String[]{ITEM_KEY}, 
				new int[]{R.id.safe_center_item_text});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 获取列表数据
	 * 项目+类型  : 
	 *		修改登录密码　密码保护　支付设置　解锁设置
	 * */
	private void getData() {
		HashMap<String, String> map = new HashMap<>();
		map.put(ITEM_KEY, getString(R.string.modify_password));
		map.put(ITEM_TYPE, TYPE_MODIFY_PWD);
		listData.add(map);
		
		map = new HashMap<>();
		map.put(ITEM_KEY, getString(R.string.security_setting));
		map.put(ITEM_TYPE, TYPE_PWD_PROTECT);
		listData.add(map);
		
		// Example: with no fingerprint support the list has three rows, and unlock settings moves
		// from position 3 to 2.
		if (utility.fingerPrintStatus() != BiometricOperator.NONSUPPORT_FP){
			// 设备无指纹硬件，不显示｢消费设置｣
			map = new HashMap<>();
			map.put(ITEM_KEY, getString(R.string.pay_setting));
			map.put(ITEM_TYPE, TYPE_PAY_SETTING);
			listData.add(map);
		}
		
		map = new HashMap<>();
		map.put(ITEM_KEY, getString(R.string.unlock_setting));
		map.put(ITEM_TYPE, TYPE_UNLOCK_SETTING);
		listData.add(map);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position indexes listData directly because the adapter shows that list in order.
		String type = listData.get(position).get(ITEM_TYPE);
		if (type == null){
			return;
		}
		
		// The type string is mapped to opt first; an unknown type gives -1, which matches no case,
		// so nothing opens.
		int opt;
		switch (type){
		case TYPE_MODIFY_PWD:
			opt = 0;
			break;
		case TYPE_PWD_PROTECT:
			opt = 1;
			break;
		case TYPE_PAY_SETTING:
			opt = 2;
			break;
		case TYPE_UNLOCK_SETTING:
			opt = 3;
			break;
		default:
			opt = -1;
		}
		
		switch (opt){
		case 0:// 修改登录密码
			startActivity(new Intent(this, ModifyPassword.class));
			break;
			
		case 1:// 密码保护
			startActivity(new Intent(this, PasswordProtect.class));
			break;
			
		case 2:// 消费设置
			startActivity(new Intent(this, PaySetting.class));
			break;
			
		case 3:// 解锁设置
			startActivity(new Intent(this, UnlockSetting.class));
			break;
		}
	}
}
