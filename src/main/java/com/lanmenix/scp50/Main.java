/*
 * Hosts the three-tab home screen shown after login and runs account checks around it. onCreate
 * builds a ViewPager with MainPage, MyDeal and Mine, links it to the TabLayout and sets the tab
 * icons. It also warns about account expiry using cached GetAccInfo data and starts a version
 * check. Each onResume may check the login status with the server, may open the forced-password or
 * security-question screen, and notifies ActivityObservable observers. A second back press within
 * 2.5 seconds finishes the activity.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.adapter.MainTabAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.fragment.MainPage;
import com.lanmenix.fragment.Mine;
import com.lanmenix.fragment.MyDeal;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.UpdateManager;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Main extends BaseActivity implements TabLayout.OnTabSelectedListener,
        OnCommunicationListener{
    /**
     * onCommunication treats every code other than VERSION_CODE as a login-status check.
     */
    private static final int VERSION_CODE=1;
    private static final int LOGIN_STATUS_CODE=2;

    private Utility utility;
    private long clickBackKeyTime=0;

    /**
     * These flags make checkPwdStatus open each prompt screen at most once per activity instance,
     * even though onResume runs many times.
     */
    private boolean isDefaultPrompt=false;
    private boolean isQuestionSetPrompt=false;

    /**
     * Indexed by tab position, so the order must match the fragments added in initPager.
     */
    int[] imagesSelected={R.drawable.tab_home_selected,R.drawable.tab_bill_selected,R.drawable.tab_my_selected};
    int[] imagesNormal={R.drawable.tab_home_normal,R.drawable.tab_bill_normal,R.drawable.tab_my_normal};


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        TabLayout tabs = (TabLayout) findViewById(R.id.main_tabs);

        ViewPager viewPager=findViewById(R.id.main_pages);
        initPager(viewPager);
        tabs.setupWithViewPager(viewPager);
        tabs.addOnTabSelectedListener(this);
        initTabIcons(tabs);

        utility=new Utility(this);

        checkAccStatus();
        utility.startThread(this, VERSION_CODE);
        utility.checkOldAPP();
    }

    @Override
    protected void onResume(){
        super.onResume();
        checkLoginStatus();
        checkPwdStatus();
        // Notifies ActivityObservable observers on every resume; MakeAdvice, once registered after
        // a submission, finishes itself on this notice.
        ActivityObservable.getInstance().notifyChanged(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 100 calls recreate, which rebuilds the tabs and reruns
        // onCreate's checks.
        if (resultCode == RESULT_OK && requestCode == 100) {
            recreate();
        }
    }

    /**
     * Parses DisableDate as "year-month-day" and subtracts one from the month because Calendar
     * months start at zero. It warns with the day count when 1 to 30 days remain and shows the
     * expired toast at zero or below. Any parse failure is printed and ignored.
     */
    private void checkAccStatus(){
        try{
            Utility utility=new Utility(this);
            String disableDate=utility.getBasicField("GetAccInfo","DisableDate");
            if(disableDate==null||disableDate.equals(""))
                return;

            String[] dateStr=disableDate.split("-");
            int y=Integer.parseInt(dateStr[0]);
            int m=Integer.parseInt(dateStr[1])-1;
            int d=Integer.parseInt(dateStr[2]);
            Calendar calendar= Calendar.getInstance(Locale.CHINA);
            calendar.set(Calendar.YEAR,y);
            calendar.set(Calendar.MONTH,m);
            calendar.set(Calendar.DAY_OF_MONTH,d);

            int remainingDay=getDisableDay(calendar);
            if(remainingDay>0&&remainingDay<=30){
                utility.showToast(getString(R.string.your_account_has)+remainingDay+
                        getString(R.string.day_to_expire));
            }else if(remainingDay<=0){
                utility.showToast(getString(R.string.account_has_expire));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Estimates the days until the disable date. A year gap of more than one, or any past year,
     * counts 365 days per year. Otherwise it uses the year gap times the calendar's maximum day of
     * year, plus the day-of-year difference. Example: day 360 now and day 10 of next year gives
     * 1*366+10-360 = 16.
     */
    private int getDisableDay(Calendar disableCalendar){
        int y=disableCalendar.get(Calendar.YEAR);
        Calendar now=Calendar.getInstance();
        int n=now.get(Calendar.YEAR);

        if(y-n>1)
            return (y-n)*365;

        // Any past year gives a negative count, which checkAccStatus reports as expired.
        if(y-n<0)
            return (y-n)*365;

        return (y-n)*now.getMaximum(Calendar.DAY_OF_YEAR)+
                disableCalendar.get(Calendar.DAY_OF_YEAR)-now.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // Every back key-up is consumed here; if the previous press was more than 2.5 seconds
        // earlier, this press only shows a toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCanExit()){
                finish();
            }else{
                utility.showToast(getResources().getString(R.string.quit_by_click_again));
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true when the previous press was at most 2500 ms ago; otherwise it records this
     * press. Presses at 0 and 2000 ms exit, while presses at 0 and 3000 ms only reset the time.
     * The initial 0 means the first press never exits.
     */
    private boolean isCanExit() {
        if (System.currentTimeMillis() - clickBackKeyTime <= 2500) {
            return true;
        }
        clickBackKeyTime = System.currentTimeMillis();
        return false;
    }

    private void checkLoginStatus(){
        // Skipped when the keep time is missing or "0", or when the check flag is off. The flag is
        // cleared once the request starts, so later resumes don't repeat it until the flag is set
        // again.
        String loginKeepTime=DataAccess.loginKeepTime();
        if(loginKeepTime==null||loginKeepTime.equals("0"))
            return;
        boolean needCheck=DataAccess.isNeedCheckLoginStatus();
        if(!needCheck)
            return;

        utility.startThread(Main.this,LOGIN_STATUS_CODE);
        DataAccess.setCheckLoginStatusFlag(false);
    }


    private void initPager(ViewPager viewPager){
        ArrayList<Fragment> list=new ArrayList<>();
        Fragment mainPage=new MainPage();
        Fragment myDeal=new MyDeal();
        Fragment mine=new Mine();
        list.add(mainPage);
        list.add(myDeal);
        list.add(mine);
        // Tab labels, in the same order as the fragments in the list.
        String[] titles=new String[]{"首页","账单","我的"};
        MainTabAdapter adapter=new MainTabAdapter(getSupportFragmentManager(),list,titles);
        viewPager.setAdapter(adapter);
    }

    private void initTabIcons(TabLayout tabLayout){
        int count=tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab==null)
                continue;

            // Only the first tab starts with its selected icon.
            if(i==0){
                tab.setIcon(imagesSelected[i]);
            }else
                tab.setIcon(imagesNormal[i]);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab){
        int i=tab.getPosition();
        tab.setIcon(imagesSelected[i]);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab){
        int i=tab.getPosition();
        tab.setIcon(imagesNormal[i]);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab){

    }

    @Override
    public boolean onCommunication(int requestCode){
        if(requestCode==VERSION_CODE){
            String requestCmd=Command.getVersionInfoCommand();
            return utility.request("GetVersionInfo",requestCmd);
        }else{
            // Any code other than VERSION_CODE sends the login-status request for the current
            // account.
            String requestCmd = Command.getLoginStatusCommand(DataAccess.getAccNum());
            return utility.request("GetLoginStatus", requestCmd);
        }
    }

    @Override
    public void onSucceed(int requestCode){
        if(requestCode==VERSION_CODE)
            new UpdateManager(Main.this).update();
        else{
            // Any status other than "1" clears the login flag, opens Login and finishes this
            // screen.
            String status=utility.getBasicField("GetLoginStatus","Status");
            if(!status.equals("1")){
                DataAccess.setLoginStatus(false);
                startActivity(new Intent(Main.this, Login.class));
                finish();
            }
        }
    }

    @Override
    public void onFailed(int requestCode){
    }

    /**
     * The default-password check ("1") comes first and returns after opening its screen, so the
     * security-question screen (status "2") waits for a later resume.
     */
    public void checkPwdStatus(){
        String isPwdDefault=DataAccess.getIsPwdDefault();
        String secureStatus=DataAccess.getSecurityStatus();
        if(isPwdDefault!=null&&isPwdDefault.equals("1")&&!isDefaultPrompt){
            isDefaultPrompt=true;
            startActivity(new Intent(Main.this, ForceSetPassword.class));
            return;
        }

        if(secureStatus!=null&&secureStatus.equals("2")&&!isQuestionSetPrompt){
            isQuestionSetPrompt=true;
            startActivity(new Intent(Main.this, PwdQuestionSet.class));
        }
    }
}
