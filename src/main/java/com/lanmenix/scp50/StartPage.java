/*
 * Splash screen that starts a 3-second timer and a system-parameter request at the same time. The
 * request saves the parameters. If the user is marked logged in, checkLogin compares the stored
 * login type with the type the parameters expect, and may flag isNeedQuit. For login type "1" it
 * also starts an auto-login, which fetches a random value, encrypts the stored password with it
 * and sends AccountLogin. When the timer ends, onFinish reads isLogin and isNeedQuit as they stand
 * and opens Main, a failure dialog or the login page.
 */
package com.lanmenix.scp50;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.util.Command;
import com.lanmenix.util.Encrypt;
import com.lanmenix.util.Utility;

/**
 * StartPage是系统的启动页面
 * 获取系统参数，已登录时根据登录方式
 * 进行自动登录，停留一段时间后跳转到
 * 主页面或登录页面。
 */
public class StartPage extends BaseActivity implements OnCommunicationListener{
    private static final int LOGIN_CODE = 1; // 登录请求代码
    private static final int SYS_PARAMS_CODE = 2; // 系统参数请求代码

    private Utility utility; // 工具类

    /**
     * Read once in onCreate, before the parameter request starts, because onCommunication checks
     * it.
     */
    private boolean isLogin = false; // 是否已登陆
    /**
     * Set by checkLogin or by a failed auto-login, and read only in StartCountDownTimer.onFinish.
     */
    private boolean isNeedQuit = false; // 是否需要退出登录
    private StartCountDownTimer timer; // 停留计时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
        utility = new Utility(this);

        // 设置停留时间
        timer = new StartCountDownTimer(3000, 3000);
        timer.start();

        isLogin = DataAccess.isLogin();
        utility.startThread(this, SYS_PARAMS_CODE);
    }

    @Override
    protected void onDestroy() {
        // Cancelled so that onFinish cannot open another page after this one is destroyed.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * 程序的通信请求，分为登录请求与系统参数请求
     * @param code 请求代码
     * @return 请求结果
     */
    @Override
    public boolean onCommunication(int code) {
        boolean result;
        // The parameter request's own result goes only to checkLogin; returning true keeps the
        // failure handling from running for SYS_PARAMS_CODE.
        if (code == LOGIN_CODE)
            result = autoLogin();
        else {
            result = getSysParams();
            if (isLogin)
                checkLogin(result);
            // 系统参数请求的结果不影响返回值
            result = true;
        }
        return result;
    }

    /**
     * 对请求结果进行处理
     * @param code 请求代码
     */
    @Override
    public void onSucceed(int code) {
        // Only a successful login saves data here; system parameters are saved inside
        // getSysParams.
        if (code == LOGIN_CODE)
            DataAccess.saveLoginResult(DataAccess.getRequestResult("AccountLogin"));
    }

    @Override
    public void onFailed(int code) {
        // Only a failure whose login code is "0" forces a logout; any other code leaves isNeedQuit
        // unchanged.
        if (code == LOGIN_CODE)
            if (DataAccess.getLoginCode().equals("0"))
                isNeedQuit = true;
    }

    /**
     * 校验登录状态是否与系统参数里的登陆状态一致。
     * @param result 之前请求系统参数结果
     */
    private void checkLogin(boolean result) {
        // The expected type is "3" when login needs a message code, otherwise "1". For example, if
        // a message code is needed but the stored type is "1", isNeedQuit is set. If the parameter
        // request failed, no comparison is made.
        String type = DataAccess.getLoginType();
        if (result)
            if (!type.equals(DataAccess.isLoginNeedMsgCode() ? "3" : "1"))
                isNeedQuit = true;
        // Auto-login runs for type "1" even when isNeedQuit was just set.
        if (type.equals("1"))
            utility.startThread(this, LOGIN_CODE);
    }

    /**
     * 此函数用于将登陆状态设置成false，并
     * 然后跳转到登陆界面，同时结束当前页面。
     */
    private void goToLoginPage() {
        // The stored login status is cleared before the login page opens.
        DataAccess.setLoginStatus(false);
        Intent intent = new Intent(StartPage.this, Login.class);
        startActivity(intent);
        finish();
    }

    /**
     * 自动登录，流程为 1.获取随机数  2.登录
     * @return 登录结果
     */
    private boolean autoLogin() {
        String password = DataAccess.getPassword();
        String loginNum = DataAccess.getLoginNum();
        String pwdType = "1"; // 密码类型
        String commandRN = Command.getRandomNumberCommand();
        if (!utility.request("GetRandomNumber", commandRN))
            return false;
        String rnPwd = utility.getBasicField("GetRandomNumber", "Random");
        // The stored password is passed through Encrypt.desEncrypt with the random value from the
        // server before it is sent.
        password = Encrypt.desEncrypt(password, rnPwd);
        String SCPVersion = "5.1.20.0909"; // 版本号
        String deviceModel = utility.getDeviceModel(); // 设备型号
        String osVersion = Utility.getOSVersion(); // 系统版本号
        String command = Command.loginCommand(loginNum, pwdType, password, "-1",
                deviceModel, SCPVersion, utility.getNetType(), osVersion, utility.getDeviceID());
        boolean result = utility.request("AccountLogin", command);
        // Account info is fetched whatever the login result; the method still returns only the
        // login outcome.
        utility.getAccInfo(); // 获取账户信息
        return result;
    }

    /**
     * 获取系统参数并保存
     * @return 是否请求成功
     */
    private boolean getSysParams() {
        String command = Command.getSysParamsCommand();
        boolean result = utility.request("GetSysParams", command);
        // Parameters are saved only when the request succeeds; otherwise the earlier stored values
        // are kept.
        if (result) {
            String onlyPhoneNum = utility.getBasicField("GetSysParams", "OnlyPhoneNum");
            String msgCode = utility.getBasicField("GetSysParams", "MsgCode");
            String loginStatusTime = utility.getBasicField("GetSysParams", "LoginStatusTime");
            // 保存 OnlyPhoneNum、MsgCode 和 LoginStatusTime 三个参数
            DataAccess.saveSysParams(onlyPhoneNum, msgCode, loginStatusTime);
        }
        return result;
    }

    /**
     * CountDownTimer的子类，主要是用于在页面停留一段时间后
     * 进行后续跳转处理。
     */
    private class StartCountDownTimer extends CountDownTimer implements CommonAlertDialog.OnConfirmListener,
            DialogInterface.OnCancelListener{

        private StartCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 不需要处理计时
        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * 页面停留一段时间后进行跳转函数
         * 进行跳转时会分为已登陆并且系统参数不冲突，
         * 和因登陆状态改变与现在系统不一致进行提示。
         * 最后会得到两个结果，进入主页面或者登陆页面。
         */
        @Override
        public void onFinish() {
            Intent intent;
            // A logged-in user goes to Main unless isNeedQuit is set, in which case a dialog lets
            // them confirm (go to login) or cancel (leave the app). A user not logged in goes
            // straight to login.
            if (isLogin) {
                if(isNeedQuit){
                    String title = getString(R.string.login_failed);
                    String msg = getString(R.string.login_failed_prompt);
                    CommonAlertDialog dialog = new CommonAlertDialog(StartPage.this, title, msg);
                    dialog.setOnConfirmListener(this);
                    dialog.setOnCancelListener(this);
                    dialog.show();
                } else {
                    intent = new Intent(StartPage.this, Main.class);
                    startActivity(intent);
                    finish();
                }
            } else
                goToLoginPage();
        }

        /**
         * 用于监听提示对话框被点击确定的事件。
         */
        @Override
        public void onConfirm() {
            // Confirming the dialog clears the login status and opens the login page.
            goToLoginPage();
        }

        /**
         * 用于监听提示对话框被取消的事件
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // 设置为false
            DataAccess.setLoginStatus(false);
            // Cancelling the dialog clears the login status and closes this page without opening
            // the login page.
            finish();
        }
    }
}
