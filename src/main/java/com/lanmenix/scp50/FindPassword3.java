/*
 * Lets the user choose a new password after an earlier screen has checked their identity, either
 * by an SMS code or by a security-question answer. onCreate reads the account ID and, depending on
 * the "Type" extra, either the SMS code or the question ID and answer. onClick checks the two
 * password fields and starts the work through utility.startThread. onCommunication fetches a
 * random number and then sends one of two reset requests. On success the screen joins the shared
 * ActivityObservable, and update finishes it and unregisters it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

/**
 * 重置密码页面
 */
public class FindPassword3 extends BaseActivity implements View.OnClickListener, OnCommunicationListener,
        Observer {
    public static final int TYPE_MSG_CODE = 1;
    public static final int TYPE_QUESTION = 2;
    private EditText againPwdET;
    private EditText newPwdET;
    private String userId, questionID, answer, msgCode;
    private String password;
    private Utility utility;
    /**
     * Either TYPE_MSG_CODE or TYPE_QUESTION; it decides which fields onCreate fills and which
     * reset request onCommunication sends.
     */
    private int type;   // 从短信码跳转和安全问题跳转

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password3);

        newPwdET = (EditText) findViewById(R.id.find_password3_new);
        againPwdET = (EditText) findViewById(R.id.find_password3_again);

        Intent intent = getIntent();
        utility = new Utility(this);
        setTitleParams(getResources().getString(R.string.set_password));
        userId = intent.getStringExtra("IDNo");
        // A missing "Type" extra falls back to TYPE_QUESTION, which the question flow relies on
        // because it does not put this extra.
        type = intent.getIntExtra("Type", TYPE_QUESTION);
        if (type == TYPE_MSG_CODE) {
            msgCode = intent.getStringExtra("MsgCode");
        } else {
            // 安全问题跳转
            questionID = intent.getStringExtra("QuestionID");
            answer = intent.getStringExtra("Answer");
        }
    }

    @Override
    public void onClick(View v) {
        // 获取控件的值
        String newPwd = newPwdET.getText().toString().trim();          // 新的密码
        // Kept in a field because onCommunication builds the request, not onClick; once the checks
        // below pass it equals newPwd, so it is the new password that gets sent. Both values are
        // trimmed, so "abc " and "abc" count as equal.
        password = againPwdET.getText().toString().trim();      // 重复密码

        // 输入有效性校验
        if (newPwd.equals("")) {
            utility.showToast(getString(R.string.empty_new_pwd));
        } else if (password.equals("")) {
            utility.showToast(getString(R.string.input_new_pwd_again));
        } else if (!newPwd.equals(password)) {
            utility.showToast(getString(R.string.different_password));
        } else {
            // 通过输入合法性检验
            utility.startThread(this);
        }
    }

    @Override
    public boolean onCommunication(int requestCode) {
        boolean result = false;
        // 获取随机数
        String sendStr = Command.getRandomNumberCommand();
        // The reset request is sent only if the random number request succeeds; otherwise result
        // stays false.
        if (utility.request("GetRandomNumber", sendStr)) {
            String randomStr = utility.getRandomNum();
            // 根据跳转的页面确定发送的请求
            if (type == TYPE_MSG_CODE) {
                // 短信码重置
                sendStr = Command.resetPasswordBySMSCommand(userId, password, msgCode, randomStr);
                result = utility.request("ResetPasswordBySMS", sendStr);
            } else {
                sendStr = Command.resetAccPasswordCommand(userId, password, questionID, answer, randomStr);
                result = utility.request("ResetAccPassword", sendStr);
            }
        }
        return result;
    }

    @Override
    public void onSucceed(int requestCode) {
        ActivityObservable.getInstance().addObserver(this);
        utility.optSuccess(getString(R.string.set_password), getString(R.string.set_pwd_success));
    }

    @Override
    public void onFailed(int requestCode) {
        utility.showErrorMsg();
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
        o.deleteObserver(this);
    }
}
