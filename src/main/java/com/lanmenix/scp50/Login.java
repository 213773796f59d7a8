/*
 * Runs the sign-in screen. It reads a username, a password and, when DataAccess says one is
 * needed, an SMS code, then runs a chain of server requests through Utility and opens Main on
 * success. Login type "1" means password only and "3" means password plus SMS code. initView picks
 * the type once, and validation, the login command and saveData all reuse it. Requests started
 * with utility.startThread carry LOGIN_CODE, SEND_CODE or VERSION_CODE, and onCommunication,
 * onSucceed and onFailed each switch on that code. After a code is sent, a 60-second
 * SendMsgCodeTimer locks the send-code button.
 */
package com.lanmenix.scp50;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.Encrypt;
import com.lanmenix.util.UpdateManager;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;

public class Login extends BaseActivity implements View.OnClickListener,
        OnCommunicationListener{
    /**
     * Request codes that are passed to utility.startThread and matched again in onCommunication,
     * onSucceed and onFailed, so they must stay distinct.
     */
    private static final int LOGIN_CODE = 1;
    private static final int SEND_CODE = 2;
    private static final int VERSION_CODE = 3;

    private Utility utility;
    private CircleImage pic;
    private Button findPwdBtn,sendMsgBtn;
    private EditText usrNameET,passwordET,msgCodeET;

    private String usrName;
    private String password;
    private String msgCode;

    /**
     * Started only after a code has been sent, and cancelled in onDestroy so that ticks no longer
     * reach the button once the activity is gone.
     */
    private SendMsgCodeTimer countDownTimer;
    /**
     * Login type sent to the server. initView overwrites it with "3" when an SMS code is required
     * and "1" otherwise.
     */
    private String loginType="1";
    /**
     * Wait dialog for the login request. showWaitDialog creates it lazily and reuses it; it is
     * separate from the progress dialog Utility shows while sending an SMS code.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        utility=new Utility(Login.this);
        initView();
        findPwdBtn.setOnClickListener(this);
        // 60000 ms in 1000 ms steps gives one onTick per second for about a minute.
        countDownTimer=new SendMsgCodeTimer(60000,1000);
        utility.checkOldAPP();
    }

    private void initView(){
        pic=(CircleImage)findViewById(R.id.login_picture);
        findPwdBtn=(Button)findViewById(R.id.login_forget_pwd);
        usrNameET=(EditText)findViewById(R.id.login_usr_name);
        passwordET=(EditText)findViewById(R.id.login_password);
        msgCodeET=(EditText)findViewById(R.id.login_msg_code);
        sendMsgBtn=(Button)findViewById(R.id.login_send_code);
        LinearLayout msgCodeLayout=findViewById(R.id.login_msg_code_area);

        // When an SMS code is required, its input row is shown and loginType becomes "3".
        // Otherwise the row is GONE and prepareLogin never checks the code field.
        boolean isNeed=DataAccess.isLoginNeedMsgCode();
        msgCodeLayout.setVisibility(isNeed? View.VISIBLE:View.GONE);
        loginType=isNeed?"3":"1";

        if(DataAccess.isOnlyPhoneLogin()){
            usrNameET.setHint(getString(R.string.phone));
        }

        // Prefills the last saved login number with the cursor at its end; a null or empty value
        // leaves the field blank.
        usrName = DataAccess.getLoginNum();
        if(usrName!=null&&!usrName.equals("")){
            usrNameET.setText(usrName);
            usrNameET.setSelection(usrName.length());
        }
        setPic();
        ImageButton set=(ImageButton)findViewById(R.id.login_server_setting);
        String serverAddress = DataAccess.getServerAddress();
        // If the server-setting button is hidden or no address has been stored yet, a fixed
        // default address is saved so that later requests have a server.
        if(set.getVisibility()!=View.VISIBLE||serverAddress==null)
            DataAccess.saveServerAddress("http://203.0.113.10:8080/easytong_app");
        // The version check starts as soon as the view is ready; on success onSucceed hands over
        // to UpdateManager.
        utility.startThread(Login.this,VERSION_CODE);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.login_bt:
                prepareLogin();
                break;
            case R.id.login_forget_pwd:
                // The trimmed username goes to FindPassword1 under the "IDNo" extra.
                usrName = usrNameET.getText().toString().trim();
                Intent intent=new Intent(this,FindPassword1.class);
                intent.putExtra("IDNo",usrName);
                startActivity(intent);
                break;
            case R.id.login_server_setting:
                startActivity(new Intent(this, ServerSetting.class));
                break;
            case R.id.login_send_code:
                // usrName is set before SEND_CODE starts because onCommunication reads it to build
                // the send-code command. An empty value stops here with a toast.
                usrName=usrNameET.getText().toString().trim();
                if(usrName.equals("")){
                    utility.showToast(getString(R.string.input_phone_num));
                    return;
                }
                utility.showProgressDialog();
                utility.startThread(Login.this,SEND_CODE);
                break;

        }
    }

    @Override
    protected void onDestroy(){
        // Stopping the countdown and closing the dialog here keeps neither alive after the window
        // is destroyed.
        countDownTimer.cancel();
        dismissWaitDialog();
        super.onDestroy();
    }

    /**
     * Checks the username, then the password, then the SMS code (type "3" only). The first empty
     * field shows its toast and stops; otherwise the wait dialog opens and the LOGIN_CODE request
     * starts. Input is trimmed, so whitespace-only input counts as empty.
     */
    private void prepareLogin(){
        hideSoftKeyboard();

        usrName = usrNameET.getText().toString().trim();
        password = passwordET.getText().toString().trim();
        msgCode = msgCodeET.getText().toString().trim();
        if(usrName.equals("")){
            utility.showToast(getString(R.string.please_input_user_name));
            return;
        }
        if(password.equals("")){
            utility.showToast(getString(R.string.please_input_password));
            return;
        }

        if(loginType.equals("3")&&msgCode.equals("")){
            utility.showToast(getString(R.string.input_msg_code));
            return;
        }

        showWaitDialog();
        utility.startThread(Login.this,LOGIN_CODE);
    }

    @Override
    public boolean onCommunication(int requestCode){
        // A code that matches no case leaves success false.
        boolean success=false;
        String requestCmd;
        switch(requestCode){
            case LOGIN_CODE:
                success=login();
                break;
            case VERSION_CODE:
                requestCmd=Command.getVersionInfoCommand();
                success=utility.request("GetVersionInfo",requestCmd);
                break;
            case SEND_CODE:
                requestCmd=Command.sendMsgCodeCommand(usrName);
                success=utility.request("SendMsgCode",requestCmd);
                break;
        }
        return success;
    }


    /**
     * Runs the full sign-in chain and returns false at the first failed step among random number,
     * account login, card package and account info. The photo and notice requests that follow only
     * store what they get; their failure still returns true.
     */
    private boolean login(){
        boolean isSucceed;
        //获取随机数
        String requestCmd = Command.getRandomNumberCommand();
        isSucceed=utility.request("GetRandomNumber", requestCmd);
        if(!isSucceed)
            return false;

        // The server-issued random value is the key for DES-encrypting the password, so
        // GetRandomNumber must succeed before AccountLogin can be built.
        String random = utility.getBasicField("GetRandomNumber", "Random");
        String encryptPassword= Encrypt.desEncrypt(password, random);
        // Type "1" sends "-1" in place of the SMS code, and any other type sends the code the user
        // typed. The remaining arguments describe the device, client version, network type, OS
        // version and device ID.
        if(loginType.equals("1")){
            requestCmd = Command.loginCommand(usrName, loginType, encryptPassword, "-1", utility.getDeviceModel(),
                    "5.1.20.0909", utility.getNetType(),Utility.getOSVersion(),utility.getDeviceID());
        }else{
            requestCmd = Command.loginCommand(usrName, loginType, encryptPassword, msgCode, utility.getDeviceModel(),
                    "5.1.20.0909", utility.getNetType(),Utility.getOSVersion(),utility.getDeviceID());
        }
        isSucceed = utility.request("AccountLogin", requestCmd);
        if(!isSucceed)
            return false;

        isSucceed=getCardPackage();
        if(!isSucceed)
            return false;


        isSucceed = utility.getAccInfo();
        if(!isSucceed)
            return false;

        // The account number is read only after login and account info have succeeded. The photo
        // is saved only when GetAccPhoto succeeds.
        requestCmd = Command.getAccPicCommand(DataAccess.getAccNum());
        isSucceed = utility.request("GetAccPhoto", requestCmd);

        if(isSucceed){
            String photo = utility.getBasicField("GetAccPhoto", "Photo");
            DataAccess.saveUserPhoto(DataAccess.getAccNum(), photo);
        }

        requestCmd = Command.getNoticeCommand(DataAccess.getAccNum(), "1", "5");
        // The outcome of this request is ignored.
        utility.request("GetNotice", requestCmd);
        return true;
    }

    /**
     * Fetches and stores the card package list, then requests the picture of the default card.
     * Only a failed list request makes this return false; a failed picture request just skips
     * saving the picture.
     */
    private boolean getCardPackage(){
        boolean isSucceed;
        String requestCmd = Command.getCardPackageInfoCommand(DataAccess.getAccNum());
        isSucceed = utility.request("GetCardPackageInfo", requestCmd);
        if(!isSucceed)
            return false;

        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // getMultiterm fills the list from the GetCardPackageInfo response, so it runs only after
        // that request has succeeded.
        utility.getMultiterm("GetCardPackageInfo", list);
        DataAccess.saveCardPackage(list);

        // The default card ID is read right after the package list is saved.
        String cardID = DataAccess.getDefaultCardID();
        requestCmd = Command.getCardPicCommand(DataAccess.getAccNum(), cardID);
        isSucceed = utility.request("GetCardPic", requestCmd);
        if(isSucceed){
            String pic = utility.getBasicField("GetCardPic", "Pic");
            String picVersion = utility.getBasicField("GetCardPic", "PicVersion");
            DataAccess.saveCardPic(cardID, pic, picVersion);
        }
        return true;
    }

    @Override
    public void onBackPressed(){
        // Back is handed to utility.exitAPP instead of the default handling.
        utility.exitAPP();
    }

    @Override
    public void onSucceed(int requestCode){
        switch(requestCode){
            case LOGIN_CODE:
                // loginSuccess finishes the activity. dismissWaitDialog checks isShowing, so
                // calling it here and again in onDestroy does not dismiss twice.
                loginSuccess();
                dismissWaitDialog();
                break;
            case VERSION_CODE:
                new UpdateManager(Login.this).update();
                break;
            case SEND_CODE:
                utility.dismissProgressDialog();
                utility.showToast(getString(R.string.code_sent));
                // The button is disabled and greyed before the countdown starts;
                // SendMsgCodeTimer.onFinish restores it.
                sendMsgBtn.setEnabled(false);
                sendMsgBtn.setTextColor(getResources().getColor(R.color.hint_color));
                countDownTimer.start();
                break;
        }
    }

    /**
     * Saves the login flag, the AccountLogin response, the login number and the type, plus the
     * password for types "1" and "3".
     */
    private void saveData(){
        DataAccess.setLoginStatus(true);
        DataAccess.saveLoginResult(DataAccess.getRequestResult("AccountLogin"));
        DataAccess.saveLoginNum(usrName);
        DataAccess.saveLoginType(loginType);
        if(loginType.equals("1")|| loginType.equals("3"))
            DataAccess.savePassword(password);
    }

    private void loginSuccess(){
        saveData();
        Intent intent=new Intent(Login.this, Main.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailed(int requestCode){
        // VERSION_CODE has no case here, so a failed version check shows nothing.
        switch(requestCode){
            case LOGIN_CODE:
                utility.showErrorMsg();
                dismissWaitDialog();
                break;
            case SEND_CODE:
                utility.dismissProgressDialog();
                utility.showErrorMsg();
                break;
        }
    }

    /**
     * Shows the photo cached from GetAccPhoto. A stored photo is decoded with BitmapManager,
     * user_pic is shown if decoding throws, and login_photo is shown when no photo is stored.
     */
    private void setPic(){
        String photo = utility.getBasicField("GetAccPhoto", "Photo");
        if(photo != null && !photo.equals("")){
            try{
                pic.setImageBitmap(BitmapManager
                        .getBitmapByCompress(photo));

            }catch(Exception e){
                e.printStackTrace();
                pic.setImageResource(R.drawable.user_pic);
            }
        }else
            pic.setImageResource(R.drawable.login_photo);
    }

    /**
     * The first call creates an indeterminate, cancelable dialog; later calls show the same
     * instance again if it is hidden.
     */
    private void showWaitDialog(){
        if(dialog==null)
            dialog=ProgressDialog.show(this,getString(R.string.login),
                    getString(R.string.waiting),true,true);
        else if(!dialog.isShowing()){
            dialog.show();
        }
    }

    private void dismissWaitDialog(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Countdown that shows the seconds left on the send-code button and re-enables it when time
     * runs out.
     */
    private class SendMsgCodeTimer extends CountDownTimer{

        private SendMsgCodeTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished){
            // Integer division drops the fraction, so 42750 ms shows as "42s".
            String time = (millisUntilFinished / 1000) + "s";
            sendMsgBtn.setText(time);
        }

        @Override
        public void onFinish(){
            sendMsgBtn.setEnabled(true);
            sendMsgBtn.setText(R.string.get_verification_code);
            sendMsgBtn.setTextColor(getResources().getColor(R.color.blue_normal));
        }
    }
}
