/*
 * Makes the user set a new password by sending a ModifyAccPassword request with the stored old
 * password. onCreate captures the old password from DataAccess, and onClick only checks that the
 * two fields match before starting utility.startThread. onCommunication fetches a random number
 * and then sends the change. On success the new password replaces the stored one and the screen
 * closes.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

/**
 * 强制设置密码界面
 */
public class ForceSetPassword extends BaseActivity implements View.OnClickListener, OnCommunicationListener,
        Observer {
    private String newPassword, oldPassword;
    private EditText newText, confirmText;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_acc_password);
        utility = new Utility(this);

        // Read once here; the stored value is replaced only in onSucceed, after the server accepts
        // the change.
        oldPassword = DataAccess.getPassword();
        setTitleParams(getResources().getString(R.string.modify_password));
        newText = (EditText) findViewById(R.id.reset_password_new);
        confirmText = (EditText) findViewById(R.id.reset_password_confirm);
        Button commitBtn = (Button) findViewById(R.id.reset_password_commit);
        commitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String newPwd = newText.getText().toString().trim();
        String confirmPwd = confirmText.getText().toString().trim();
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this, R.string.different_password, Toast.LENGTH_SHORT).show();
        } else {
            utility.startThread(this);
        }
    }

    @Override
    public boolean onCommunication(int requestCode) {
        boolean result = false;
        String sendStr;
        // 获取随机数
        sendStr = Command.getRandomNumberCommand();
        if (utility.request("GetRandomNumber", sendStr)) {
            String randomStr = utility.getRandomNum();
            // 获取需要进行加密的数据
            newPassword = newText.getText().toString().trim();
            // 修改密码加密
            sendStr = Command.modifyAccPasswordCommand(DataAccess.getAccNum(), oldPassword, newPassword,
                    randomStr);
            result = utility.request("ModifyAccPassword", sendStr);
        }
        return result;
    }

    @Override
    public void onSucceed(int requestCode) {
        // Saving here keeps the locally stored password in step with the server, so a later change
        // sends the right old password.
        DataAccess.savePassword(newPassword);
        finish();
    }

    @Override
    public void onFailed(int requestCode) {
        utility.showErrorMsg();
    }

    @Override
    public void update(Observable o, Object arg) {
        // 接受通知
        finish();
    }
}
