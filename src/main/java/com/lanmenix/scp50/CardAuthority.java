/*
 * Shows two fragments, consume authority and door authority, in a ViewPager, with a radio group
 * kept in step with it. Swiping checks the matching radio button, and checking a button moves the
 * pager. Both fragments receive the caller's EPID through one shared arguments Bundle.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmenix.fragment.ConsumeAuthority;
import com.lanmenix.fragment.DoorAuthority;

/**
 * 卡权限界面
 */
public class CardAuthority extends BaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener{

    private ViewPager pager;
    private RadioGroup selectors;
    private int[] selectorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_authority);
        setTitleParams(getString(R.string.card_authority));
        pager = (ViewPager) findViewById(R.id.card_authority_pager);
        selectors = (RadioGroup)findViewById(R.id.card_authority_selector);

        //取出EPID
        Intent intent = getIntent();
        String epID = intent.getStringExtra("EPID");

        //创建子界面列表
        Bundle bundle = new Bundle();
        bundle.putString("EPID",epID);
        Fragment consumeAuthority = new ConsumeAuthority();
        Fragment door = new DoorAuthority();
        consumeAuthority.setArguments(bundle);
        door.setArguments(bundle);

        //设置适配器
        CardAuthAdapter adapter = new CardAuthAdapter(getSupportFragmentManager(),
                consumeAuthority,
                door);
        pager.setAdapter(adapter);

        //初始化界面点击器和ID列表
        selectorId = new int[]{R.id.card_authority_consume,
                R.id.card_authority_door};
        pager.addOnPageChangeListener(this);
        selectors.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is 0 or 1 because the adapter holds two fragments, and it picks the radio
        // button from selectorId.
        selectors.check(selectorId[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the first button selects page 1.
        if(selectorId[0] == checkedId){
            pager.setCurrentItem(0);
        }
        else {
            pager.setCurrentItem(1);
        }
    }

    /**
     * Returns fragments built in onCreate instead of creating them in getItem; the page count is
     * the number of fragments passed in.
     */
    private class CardAuthAdapter extends FragmentPagerAdapter{

        private Fragment[] fragments;

        private CardAuthAdapter(FragmentManager fm,Fragment... fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

    }

}
