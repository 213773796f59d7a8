/*
 * Applies for a card from one card issuer. The issuer's id and name come from the Intent, and the
 * holder name and ID number are shown from the stored "GetAccInfo" reply. A click shows a progress
 * dialog and starts the request; onSucceed then registers with ActivityObservable and shows a
 * result message, and a later notification through update closes the screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

public class ApplyEpCard extends BaseActivity implements View.OnClickListener,
        Observer, OnCommunicationListener {

    private Utility utility;
    private String epID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_ep_card);
        utility = new Utility(this);
        TextView accName = (TextView) findViewById(R.id.apply_ep_card_acc_name);
        TextView epName = (TextView) findViewById(R.id.apply_ep_card_ep_name);
        TextView epCardID = (TextView) findViewById(R.id.apply_ep_card_id);
        setTitleParams(getString(R.string.apply_card));
        Intent intent = getIntent();
        epID = intent.getStringExtra("EPID");
        epName.append(intent.getStringExtra("EPName"));
        epCardID.setText(utility.getBasicField("GetAccInfo", "IDNo"));
        accName.setText(utility.getBasicField("GetAccInfo", "AccName"));
    }

    @Override
    public void onClick(View view) {
        utility.showProgressDialog();
        utility.startThread(this);
    }

    @Override
    public boolean onCommunication(int requestAdviceCode) {
        String accNum = DataAccess.getAccNum();
        String cardAccNum = utility.getCardAccNum();
        String sendApplyCardCommand = Command.applyForCardCommand(accNum, cardAccNum,
                epID, "1");
        return utility.request("ApplyForCard", sendApplyCardCommand);
    }

    @Override
    public void onSucceed(int requestAdviceCode) {
        utility.dismissProgressDialog();
        // Registering only after success means update, and so finish(), can only fire once an
        // application has gone through.
        ActivityObservable.getInstance().addObserver(this);
        String isAuto = utility.getBasicField("ApplyForCard", "IsAuto");
        // IsAuto equal to "1" picks the immediate-success message; any other value, or none,
        // reports the request as submitted.
        if (isAuto != null && isAuto.equals("1")) {
            utility.optSuccess(getString(R.string.apply_card),
                    getString(R.string.apply_card_success));
        } else {
            utility.optSuccess(getString(R.string.apply_card),
                    getString(R.string.request_applied));
        }
    }

    @Override
    public void onFailed(int requestAdviceCode) {
        // The progress dialog is dismissed on both outcomes before any message is shown.
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }
}
