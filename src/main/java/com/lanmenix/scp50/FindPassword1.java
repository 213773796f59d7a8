/*
 * First step of password recovery: the user enters an account ID, and the screen picks the SMS or
 * security-question flow. When the cached GetSysParams reply has IsSMSEnable "1", it requests the
 * account's phone number through utility.startThread. Success opens FindPwdBySMS, and failure
 * falls back to FindPwdByQuestion with IsSMSEnable false. Each forward step registers this
 * activity with ActivityObservable, and update finishes it when notified.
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

public class FindPassword1 extends BaseActivity implements View.OnClickListener, Observer, OnCommunicationListener {
    private Utility utility;

    private EditText idET;
    /**
     * The trimmed ID, kept for onCommunication and the result callbacks.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password1);
        utility = new Utility(this);
        setTitleParams(getString(R.string.find_password));
        idET = (EditText) findViewById(R.id.find_password1_id);

        Intent intent = getIntent();
        String idNo = intent.getStringExtra("IDNo");
        // Prefills the ID field when the intent carries one.
        if (idNo != null) {
            idET.setText(idNo.trim());
            idET.setSelection(idNo.length());
        }
    }

    @Override
    public void onClick(View v) {
        // Every view other than the clear button acts as submit.
        if (v.getId() == R.id.find_password1_clear) {
            idET.setText("");
        } else {
            String idNo = idET.getText().toString().trim();
            if (idNo.equals("")) {
                utility.showToast(getString(R.string.please_input_user_name));
                return;
            }

            // Any value other than "1", or a missing field, skips the phone lookup and goes
            // straight to the question flow.
            String isSMSEnable = utility.getBasicField("GetSysParams", "IsSMSEnable");
            if (isSMSEnable != null && isSMSEnable.equals("1")) {
                utility.showProgressDialog();
                userName = idNo;
                utility.startThread(FindPassword1.this, 0);
            } else {
                Intent intent = new Intent(FindPassword1.this, FindPwdByQuestion.class);
                intent.putExtra("IDNo", idNo);
                startActivity(intent);
                ActivityObservable.getInstance().addObserver(FindPassword1.this);
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    @Override
    public boolean onCommunication(int requestCode) {
        String getPhoneNum = Command.getAccPhoneNum(userName);
        return utility.request("GetAccPhoneNum", getPhoneNum);
    }

    @Override
    public void onSucceed(int requestCode) {
        utility.dismissProgressDialog();
        Intent intent = new Intent(this, FindPwdBySMS.class);
        intent.putExtra("IDNo", userName);
        startActivity(intent);
        ActivityObservable.getInstance().addObserver(FindPassword1.this);
    }

    @Override
    public void onFailed(int requestCode) {
        utility.dismissProgressDialog();
        Intent intent = new Intent(this, FindPwdByQuestion.class);
        intent.putExtra("IDNo", userName);
        // Tells the question screen that SMS recovery does not apply, here because the phone
        // lookup failed.
        intent.putExtra("IsSMSEnable", false);
        startActivity(intent);
        ActivityObservable.getInstance().addObserver(FindPassword1.this);
    }
}
