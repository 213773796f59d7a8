/*
 * Sends an SMS verification code to the phone number on record for an account and collects the
 * code the user receives. The number comes from the stored GetAccPhoneNum reply and is shown
 * masked. The send button runs the SendMsgCode request through utility.startThread; on success a
 * MsgCountDownTask disables the button and counts down on it until it is re-enabled. Confirming
 * passes the typed code to FindPassword3, which uses it in the reset request, and the switch
 * button goes back to the security-question screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

public class FindPwdBySMS extends BaseActivity implements View.OnClickListener, Observer,
        OnCommunicationListener {
    private static final int SEND_MSG_CODE = 1;

    private EditText msgCodeTV;
    private Button sendBtn;
    private LinearLayout sentPromptTV;
    private MsgCountDownTask task;
    private String phoneNum, userName;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_pwd_by_sms);
        utility = new Utility(this);
        setTitleParams(getString(R.string.get_verification_code));
        msgCodeTV = (EditText) findViewById(R.id.find_pwd_by_sms_code);
        TextView phoneNumTV = (TextView) findViewById(R.id.find_pwd_by_sms_phone_num);
        sendBtn = (Button) findViewById(R.id.find_pwd_by_sms_send);
        sentPromptTV = (LinearLayout) findViewById(R.id.find_pwd_by_sms_sent_prompt);
        phoneNum = utility.getBasicField("GetAccPhoneNum", "Phone");
        // Shows the first three and last three characters with five asterisks between them; for
        // example "13812345678" becomes "138*****678".
        phoneNumTV.setText(phoneNum.substring(0, 3) + "*****" + phoneNum.substring(phoneNum.length() - 3));
        userName = getIntent().getStringExtra("IDNo");
        // Runs about 60 seconds with one-second ticks. The first tick gets about 60100 ms, and
        // 60100 / 1000 = 60 in integer division, so the button reads "60s".
        task = new MsgCountDownTask(60100, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_pwd_by_sms_send:
                utility.showProgressDialog();
                utility.startThread(this, SEND_MSG_CODE);
                // The earlier sent prompt is hidden while the new request runs and is shown again
                // only in onSucceed.
                sentPromptTV.setVisibility(View.INVISIBLE);
                break;
            case R.id.find_pwd_by_sms_confirm:
                // 提交
                String msgCode = msgCodeTV.getText().toString().trim();
                if (msgCode.equals("")) {
                    utility.showToast(getResources().getString(R.string.input_msg_code));
                } else {
                    // The code is not checked here. Registering as an observer lets
                    // ActivityObservable finish this screen when it notifies its observers.
                    ActivityObservable.getInstance().addObserver(this);
                    Intent intent = new Intent(this, FindPassword3.class);
                    intent.putExtra("IDNo", userName);
                    intent.putExtra("MsgCode", msgCode);
                    intent.putExtra("Type", FindPassword3.TYPE_MSG_CODE);
                    startActivity(intent);
                }
                break;
            case R.id.find_pwd_by_sms_change:
                // Only "IDNo" is passed, so FindPwdByQuestion treats the missing "IsSMSEnable"
                // extra as true and may show its own switch back to SMS.
                Intent intent = new Intent(this, FindPwdByQuestion.class);
                intent.putExtra("IDNo", userName);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onCommunication(int requestCode) {
        // requestCode is not checked because SEND_MSG_CODE is the only request this screen starts.
        String sendStr = Command.sendMsgCodeCommand(phoneNum);
        return utility.request("SendMsgCode", sendStr);
    }

    @Override
    public void onSucceed(int requestCode) {
        utility.dismissProgressDialog();
        setSendBtnStatus(true);
        sentPromptTV.setVisibility(View.VISIBLE);
        task.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish no longer touch the button after the screen
        // is destroyed.
        task.cancel();
    }

    @Override
    public void onFailed(int requestCode) {
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    /**
     * true disables and greys the button while the countdown writes the seconds on it; false
     * re-enables it in blue and restores its original label.
     */
    private void setSendBtnStatus(boolean start) {
        if (start) {
            sendBtn.setEnabled(false);
            sendBtn.setTextColor(getResources().getColor(R.color.hint_color));
        } else {
            sendBtn.setEnabled(true);
            sendBtn.setTextColor(getResources().getColor(R.color.blue_normal));
            sendBtn.setText(getString(R.string.get_verification_code));
        }
    }


    private class MsgCountDownTask extends CountDownTimer {
        private MsgCountDownTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String time = millisUntilFinished / 1000 + "s";
            sendBtn.setText(time);
        }

        @Override
        public void onFinish() {
            setSendBtnStatus(false);
        }
    }
}
