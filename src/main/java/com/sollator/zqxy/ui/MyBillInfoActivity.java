/*
 * Shows the user's bills as four swipeable tabs under a title bar whose back control closes the
 * screen. onCreate sets the layout and status bar color, then initViews wires up the title, the
 * ViewPager and the TabLayout. The nested adapter supplies each page's fragment and tab label by
 * position, and setupWithViewPager takes those labels from getPageTitle.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sollator.zqxy.R;
import com.sollator.zqxy.bill.ConsumeBillFragment;
import com.sollator.zqxy.bill.RechargeBillFragment;
import com.sollator.zqxy.bill.BillListFragment;
import com.sollator.zqxy.bill.QueryBillFragment;
import com.sollator.zqxy.utils.StatusBarUtil2;

public class MyBillInfoActivity extends FragmentActivity {

	TabLayout tabLayout;

	ViewPager viewPager;

	protected LinearLayout backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bill_info);
		StatusBarUtil2.setStatusBarColor(this, getResources().getColor(R.color.base_color),0);
		initViews();
	}

	private void initViews(){
		backButton = (LinearLayout) findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.menu_title);
		title.setText("我的账单");
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 3 keeps every other page within reach of the current one, so
		// all four fragments stay alive once built instead of being rebuilt when the user swipes.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new BillPagerAdapter(getSupportFragmentManager()));
		// Must follow setAdapter, because the tabs are built from the adapter's current page count
		// and titles.
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * getItem, getCount and getPageTitle share positions 0 to 3, and position 3 or higher lands in
	 * the default branch of both switches.
	 */
	public class BillPagerAdapter extends FragmentPagerAdapter {

		public BillPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position){
				case 0:
					return new QueryBillFragment();
				case 1:
					return new ConsumeBillFragment();
				case 2:
					return new BillListFragment();
				default:
					return new RechargeBillFragment();
			}

		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position){
				case 0:
					return "全部";
				case 1:
					return "消费";
				case 2:
					return "充值";
				default:
					return "其它";
			}
		}

	}

}
