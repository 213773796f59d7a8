/*
 * Lists the account's cards from the stored GetAccCardInfo response, and each row's button reports
 * that card lost or undoes it. The button records the row and the operation, then asks for
 * fingerprint or the trade password. Either way, onCommunication sends ReportLost for that card.
 * On success the result screen is shown, and this screen joins ActivityObservable so it finishes
 * when notified.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListView;

import com.lanmenix.adapter.ReportLostAdapter;
import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnAdapterBtnClickedListener;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ReportLost extends BaseActivity implements OnCommunicationListener, Observer,
        OnAdapterBtnClickedListener, OnBiometricAuthCallback, OnPasswordCompleteListener {

    private ArrayList<HashMap<String, String>> cardInfo;

    /**
     * onAdapterBtnClicked sets type and position, and onCommunication and onSucceed read them
     * later. They must therefore be set before any request starts.
     */
    private String type;
    private int position = 0;
    private String password;

    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_lost);

        utility = new Utility(this);

        setTitleParams(getString(R.string.report_lost_or_uncoupling));

        cardInfo = new ArrayList<>();
        utility.getMultiterm("GetAccCardInfo", cardInfo);

        ListView cardListView = (ListView) findViewById(R.id.report_lost_list);
        ReportLostAdapter adapter = new ReportLostAdapter(this, cardInfo, R.layout.report_lost_item,
                new String[]{"CardName", "MainOrVice", "CardType", "CardStatus"},
                new int[]{R.id.report_lost_item_name, R.id.report_lost_item_main, R.id.report_lost_item_card_type,
                        R.id.report_lost_item_status}, this);
        cardListView.setAdapter(adapter);
    }

    @Override
    public boolean onCommunication(int what) {
        String content;
        String randomNum;
        String epId;
        boolean success;

        content = Command.getRandomNumberCommand();
        success = utility.request("GetRandomNumber", content);
        if (success) {
            randomNum = utility.getRandomNum();
            // EPID is taken from the stored login response, not from the card row.
            epId = utility.getBasicField("AccountLogin", "EPID");
            // Sends the selected card's CardAccNum, the operation type, the password and the
            // random number fetched just before.
            content = Command.reportLostCommand(cardInfo.get(position).get("CardAccNum"), epId, type,
                    password, randomNum);
            success = utility.request("ReportLost", content);
        }

        return success;
    }

    @Override
    public void onSucceed(int what) {
        ActivityObservable.getInstance().addObserver(this);
        // type "1" shows the report-lost texts, and every other value shows the undo texts.
        if (type.equals("1")) {
            utility.optSuccess(getString(R.string.report_lost_result), getString(R.string.report_lost_success));
        } else {
            utility.optSuccess(getString(R.string.report_unlost_result), getString(R.string.report_unlost_success));
        }
        utility.dismissProgressDialog();
        dismissPasswordDialog();
    }

    @Override
    public void onFailed(int what) {
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        utility.showErrorMsg();
    }

    @Override
    public void onPasswordComplete(String password) {
        this.password = password;
        utility.startThread(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    @Override
    public void onAuthSucceed() {
        // A fingerprint success sends the stored trade password in place of a typed one.
        password = DataAccess.getPassword();
        utility.startThread(this);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onAuthError() {
        // A fingerprint error falls back to asking for the trade password.
        showPasswordDialog(this);
    }

    @Override
    public void onAdapterBtnClicked(int position) {
        this.position = position;
        // The card's current status number becomes the operation code. A row without CardStatusNum
        // counts as "1" and is handled as a report-lost request.
        String statusNum = cardInfo.get(position).get("CardStatusNum");
        if (statusNum == null) {
            statusNum = "1";
        }
        type = statusNum;
        // Fingerprint is offered only when fingerprint pay is on and the fingerprint state is
        // NORMAL. Otherwise the password dialog is used.
        if (!DataAccess.isUseFingerPrintPay() || utility.fingerPrintStatus() != BiometricOperator.NORMAL) {
            showPasswordDialog(this);
        } else {
            showFingerPrintDialog(this);
        }
    }
}
