/*
 * Lists the account's sub-wallets from a multi-row server field named by the "Type" extra and
 * returns the tapped row's index to the caller. Each row's card name, wallet name and balance are
 * bound to the list item views, and the login "Unit" value is added to every row. The result
 * carries only the position, so the caller must map it against the same wallet order.
 */
package com.lanmenix.scp50;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 子钱包选择
 */
public class WalletChoose extends BaseActivity implements AdapterView.OnItemClickListener {
    private Utility utility;
    /**
     * Key of the multi-row field to read; it comes from the "Type" extra.
     */
    private String walletAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_choose);
        utility = new Utility(this);

        setTitleParams(getString(R.string.choose_wallet));

        walletAddress = getIntent().getStringExtra("Type");

        ListView listView = (ListView) findViewById(R.id.wallet_choose_list);
        listView.setAdapter(new SimpleAdapter(this,
                setData(),
                R.layout.balance_list_item,
                new String[]{"CardName", "WalletName", "WalletMoney"},
                new int[]{R.id.balance_list_item_card_name, R.id.balance_list_item_wallet_name, R.id.balance_list_item_money}));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        // Only the list index is returned with RESULT_OK; no wallet data goes back.
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * 获取钱包列表数据并设置单位
     *
     * @return 钱包数据
     */
    private ArrayList<HashMap<String, String>> setData() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        // getMultiterm is handed the empty list and the rows are read from it afterward; if
        // nothing is added, the list shows empty.
        utility.getMultiterm(walletAddress, data);

        // 循环设置单位内容
        String unit = utility.getBasicField("AccountLogin", "Unit");
        for (HashMap<String, String> wallet : data) {
            wallet.put("Unit", unit);
        }

        return data;
    }
}
