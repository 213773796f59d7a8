/*
 * Hosts the user screen as a FragmentTabHost whose only tab holds ServiceMenuFragment. onCreate
 * sets the layout and the status bar colour and calls initTabs, which builds tabs from the
 * parallel fragmentClasses, tabIcons and tabTitles arrays. It then calls readIntent, which copies
 * launch extras into static fields (projectName, AppConfig.accNum, AppConfig.version). onDestroy
 * clears the login keys and the per-phone usage keys from the "adminInfo" preferences.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.jaeger.library.StatusBarUtil;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.bill.ServiceMenuFragment;
import com.sollator.zqxy.common.Common;

public class MainUserActivity extends FragmentActivity {
    /**
     * Public and static, so any class can read it through the class name. It is replaced on each
     * launch and becomes null when the "prijName" extra is absent.
     */
    public static String projectName = "";

    private FragmentTabHost tabHost;
    private LayoutInflater inflater;

    // ----------------底部tab-----------
    private Class fragmentClasses[] = {ServiceMenuFragment.class};
    private int tabIcons[] = {
            R.drawable.tab_home_btn,
    };
    private int tabTitles[] = {
            R.string.tab_usewater,
    };

    private int selectedTab = 0;

    private SharedPreferences preferences;
    private String defaultTab = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_layout);
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.base_color), 0);
        preferences = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        // Here tabs are built before readIntent. So even when the "exit" extra finishes the
        // activity, the tab and its fragment have already been added.
        initTabs();
        readIntent();
    }

    /**
     * 初始化底部按钮
     */
    private void initTabs() {
        inflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // fragmentClasses holds one class, so the loop below adds exactly one tab.
        final int count = fragmentClasses.length;
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The only tab's id is getString(tabTitles[0]), so a change event for it matches
                // this first branch.
                if (tabId.equals(getString(tabTitles[0]))) {
                    selectedTab = 0;
                } else if (tabId.equals(getString(tabTitles[1]))) {
                    selectedTab = 1;
                } else if (tabId.equals(getString(tabTitles[2]))) {
                    selectedTab = 2;
                } else if (tabId.equals(getString(tabTitles[3]))) {
                    selectedTab = 3;
                }
            }

        });

        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(tabTitles[i]))
                    .setIndicator(createTabView(i));

            tabHost.addTab(tabSpec, fragmentClasses[i], null);
        }

    }

    /**
     * 读取启动参数
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            finish();
        }

        projectName = intent.getStringExtra("prijName");

        // accNum is overwritten only when the extra is present; otherwise the earlier static value
        // stays.
        if (intent.getStringExtra("accNum") != null) {
            AppConfig.accNum = intent.getStringExtra("accNum");
        }

        AppConfig.version = AppConfig.getVersion(this);
    }

    private View createTabView(final int id) {
        View view = inflater.inflate(R.layout.tab_item_view, null);
        // The indicator view is hidden, so the tab bar shows no visible button even though the tab
        // exists.
        view.setVisibility(View.GONE);
        ImageView icon = (ImageView) view.findViewById(R.id.imageview);
        icon.setImageResource(tabIcons[id]);
        TextView text = (TextView) view.findViewById(R.id.textview);
        text.setText(tabTitles[id]);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_phone_num");
        editor.remove("user_info");
        editor.remove("is_user");
        // Each per-user key is its prefix followed by the phone from Common.getUserPhone. Editor
        // removals take effect only at commit, so preferences still holds its earlier contents
        // when the phone is read here.
        editor.remove("user_brathe" + Common.getUserPhone(preferences));
        editor.remove("user_washing" + Common.getUserPhone(preferences));
        editor.remove("last_use_device" + Common.getUserPhone(preferences));
        // commit writes synchronously, so all six removals are saved before onDestroy returns.
        editor.commit();
    }

}
