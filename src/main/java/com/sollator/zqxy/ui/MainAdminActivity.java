/*
 * Hosts the administrator screen as a FragmentTabHost whose only tab holds RegisterFragment.
 * onCreate sets the layout and the status bar colour. It then calls readIntent, which copies
 * launch extras into static fields (projectName, AppConfig.accNum, AppConfig.version), and then
 * initTabs, which builds tabs from the parallel fragmentClasses, tabIcons and tabTitles arrays.
 * onDestroy removes the stored user keys from the "adminInfo" preferences.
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
import com.sollator.zqxy.bill.RegisterFragment;

public class MainAdminActivity extends FragmentActivity {
    /**
     * Public and static, so any class can read it through the class name. readIntent overwrites it
     * on each launch, and it becomes null when the "prijName" extra is absent.
     */
    public static String projectName = "";

    private FragmentTabHost tabHost;
    private LayoutInflater inflater;

    // ----------------底部tab-----------
    private Class fragmentClasses[] = { RegisterFragment.class};
    private int tabIcons[] = {
            R.drawable.tab_home_btn,
    };
    /**
     * initTabs loops over fragmentClasses.length, which is 1, so only tabTitles[0] and tabIcons[0]
     * become a tab. tabTitles[1] is read only by the tab-change listener.
     */
    private int tabTitles[] = {
            R.string.tab_admin,
            R.string.tab_my,
    };

    private int selectedTab = 0;

    private SharedPreferences preferences;
    private String defaultTab = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_layout);
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.base_color), 0);
        preferences = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        readIntent();
        initTabs();
    }

    /**
     * 读取启动参数
     */
    private void readIntent() {
        Intent intent = getIntent();
        // A true "exit" extra finishes the activity, but the rest of this method still runs and
        // initTabs is still called afterwards.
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

    /**
     * 初始化底部按钮
     */
    private void initTabs() {
        inflater = LayoutInflater.from(this);
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        final int count = fragmentClasses.length;
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(getString(tabTitles[0]))) {
                    selectedTab = 0;
                } else if (tabId.equals(getString(tabTitles[1]))) {
                    selectedTab = 1;
                }
            }

        });

        for (int i = 0; i < count; i++) {
            // Each tab's id is its title string, and onTabChanged compares against that same
            // string.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(tabTitles[i]))
                    .setIndicator(createTabView(i));

            tabHost.addTab(tabSpec, fragmentClasses[i], null);
        }
    }

    private View createTabView(final int id) {
        View view = inflater.inflate(R.layout.tab_item_view, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageview);
        icon.setImageResource(tabIcons[id]);
        TextView text = (TextView) view.findViewById(R.id.textview);
        text.setText(tabTitles[id]);
        // The indicator view is hidden, so the tab bar shows no visible button even though the tab
        // exists.
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // commit writes synchronously, so the three keys are gone from the preferences file once
        // onDestroy returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_phone_num");
        editor.remove("user_info");
        editor.remove("is_user");
        editor.commit();
    }
}
