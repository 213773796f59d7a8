/*
 * Moves money from one wallet to another. The screen starts from wallet bundles passed in the
 * intent and shows both sides through setData. The user can swap either side through WalletChoose,
 * and picking a new source wallet starts a server query that reloads the destination list without
 * the source itself. The Next button checks the amount and destination, then gets a password by
 * fingerprint or dialog, and both routes start TRANSFER_CODE through utility.startThread. The
 * transaction codes passed to utility.startThread match the cases handled in onCommunication,
 * onSucceed and onFailed.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 描述 钱包划转
 */
public class WalletTransfer extends BaseActivity implements View.OnClickListener,
        OnBiometricAuthCallback, OnCommunicationListener, OnPasswordCompleteListener {
    /**
     * Request codes for WalletChoose results; IN_WALLET_CODE and TRANSFER_CODE are also the
     * transaction codes given to utility.startThread and matched in onCommunication, onSucceed and
     * onFailed.
     */
    private static final int OUT_WALLET_CODE = 1;
    private static final int IN_WALLET_CODE = 2;
    private static final int TRANSFER_CODE = 3;
    /**
     * The currently selected destination and source wallets; setData reads CardName, WalletName,
     * WalletMoney, CardAccNum and WalletNum from them.
     */
    private HashMap<String, String> inWalletMap;
    private HashMap<String, String> outWalletMap;
    /**
     * Candidate wallets filled from the stored "GetTransferInWallet" and "GetTransferOutWallet"
     * results; their sizes decide whether a chooser may open.
     */
    private ArrayList<HashMap<String, String>> inWalletInfo;
    private ArrayList<HashMap<String, String>> outWalletInfo;
    private Utility utility;

    private MoneyEditText monEt;
    private TextView outCardNameTV;
    private TextView outWalletNameTV;
    private TextView outWalletMoneyTV;
    private TextView inCardNameTV;
    private TextView inWalletNameTV;
    private TextView inWalletMoneyTV;

    private String epID;
    /**
     * Set by either auth route just before TRANSFER_CODE starts, and sent with the transfer
     * command.
     */
    private String dealPassword;
    private String outCardAccNum;
    private String inCardAccNum;
    private String monTrans;
    private String inWalletNum;
    private String outWalletNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_transfer);
        utility = new Utility(this);
        setTitleParams(getString(R.string.transfer));
        LinearLayout changeLL = (LinearLayout) findViewById(R.id.wallet_transfer_in);
        Button nextBtn = (Button) findViewById(R.id.wallet_transfer_next);
        TextView changePlaceTV = (TextView) findViewById(R.id.wallet_opt_change);
        inWalletNameTV = (TextView) findViewById(R.id.wallet_transfer_in_wallet);
        inWalletMoneyTV = (TextView) findViewById(R.id.wallet_transfer_in_money);
        inCardNameTV = (TextView) findViewById(R.id.wallet_transfer_in_card);
        outWalletNameTV = (TextView) findViewById(R.id.wallet_opt_wallet);
        outCardNameTV = (TextView) findViewById(R.id.wallet_opt_card);
        outWalletMoneyTV = (TextView) findViewById(R.id.wallet_opt_balance);
        monEt = (MoneyEditText) findViewById(R.id.wallet_opt_money);
        changeLL.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        changePlaceTV.setOnClickListener(this);
        initWallet();
    }

    /**
     * Reads the passed wallets and the stored candidate lists; without a source wallet bundle the
     * activity closes at once.
     */
    private void initWallet() {
        Intent intent = getIntent();
        epID = intent.getStringExtra("EPID");
        Bundle outBundle = intent.getBundleExtra("outWallet");
        Bundle inBundle = intent.getBundleExtra("inWallet");
        if (outBundle == null) {
            finish();
            return;
        }
        inWalletMap = new HashMap<>();
        outWalletMap = new HashMap<>();
        // Without a destination bundle nothing is shown: the maps stay empty and the candidate
        // lists are not read.
        if (inBundle == null)
            return;
        // Bundle values are read as strings, so a key holding another type gives a null entry.
        for (String key : inBundle.keySet()) {
            inWalletMap.put(key, inBundle.getString(key));
        }
        for (String key : outBundle.keySet()) {
            outWalletMap.put(key, outBundle.getString(key));
        }
        outWalletInfo = new ArrayList<>();
        inWalletInfo = new ArrayList<>();
        utility.getMultiterm("GetTransferInWallet", inWalletInfo);
        utility.getMultiterm("GetTransferOutWallet", outWalletInfo);
        setData();
    }

    /**
     * Refreshes both sides of the screen and copies the account and wallet numbers that
     * onCommunication sends. Call it after replacing either map so the displayed wallets and the
     * transmitted numbers stay in step.
     */
    private void setData() {
        inCardNameTV.setText(inWalletMap.get("CardName"));
        inWalletNameTV.setText(inWalletMap.get("WalletName"));
        outCardNameTV.setText(outWalletMap.get("CardName"));
        outWalletNameTV.setText(outWalletMap.get("WalletName"));
        inWalletMoneyTV.setText(inWalletMap.get("WalletMoney"));
        outWalletMoneyTV.setText(outWalletMap.get("WalletMoney"));
        outCardAccNum = outWalletMap.get("CardAccNum");
        inCardAccNum = inWalletMap.get("CardAccNum");
        inWalletNum = inWalletMap.get("WalletNum");
        outWalletNum = outWalletMap.get("WalletNum");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Empty and single-entry lists give the same toast, so the chooser opens only when
            // there are at least two wallets to pick from.
            case R.id.wallet_opt_change:
                if (outWalletInfo.size() == 0) {
                    utility.showToast(getString(R.string.no_out_wallet));
                    return;
                }
                if (outWalletInfo.size() == 1) {
                    utility.showToast(getString(R.string.no_out_wallet));
                    return;
                }
                // WalletChoose is told which stored list to show through the Type extra; its
                // result carries the chosen position.
                Intent intent = new Intent(this, WalletChoose.class);
                intent.putExtra("Type", "GetTransferOutWallet");
                startActivityForResult(intent, OUT_WALLET_CODE);
                break;
            case R.id.wallet_transfer_in:
                if (inWalletInfo.size() == 0) {
                    utility.showToast(getString(R.string.no_in_wallet));
                    return;
                }
                if (inWalletInfo.size() == 1) {
                    utility.showToast(getString(R.string.no_in_wallet));
                    return;
                }
                intent = new Intent(this, WalletChoose.class);
                intent.putExtra("Type", "GetTransferInWallet");
                startActivityForResult(intent, IN_WALLET_CODE);
                break;
            case R.id.wallet_transfer_next:
                monTrans = monEt.getText().toString();
                // Only an empty field is rejected here; the amount text goes into the transfer
                // command as typed.
                if (monTrans.equals("")) {
                    utility.showToast(getString(R.string.please_input_transfer_money));
                    return;
                }
                // inWalletNum is null when no destination was loaded or after a failed destination
                // refresh, which onFailed clears.
                if (inWalletNum == null) {
                    utility.showToast(getString(R.string.please_choose_in_wallet));
                    return;
                }
                hideSoftKeyboard();
                // Fingerprint is used only when the user enabled it and the sensor reports NORMAL;
                // otherwise the password dialog is shown.
                if (DataAccess.isUseFingerPrintPay() && utility.fingerPrintStatus() == BiometricOperator.NORMAL) {
                    showFingerPrintDialog(this);
                } else {
                    showPasswordDialog(this);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the current selection as it was.
        if (resultCode != RESULT_OK)
            return;
        int chosenPosition = data.getIntExtra("position", 0);
        if (requestCode == OUT_WALLET_CODE) {
            // setData must run before the thread starts, because the destination query sends
            // outWalletNum, which setData copies from the new map.
            outWalletMap = outWalletInfo.get(chosenPosition);
            setData();
            utility.showProgressDialog();
            utility.startThread(this, IN_WALLET_CODE);
        } else if (requestCode == IN_WALLET_CODE) {
            // The position is applied to a freshly read copy of the stored "GetTransferInWallet"
            // result rather than to inWalletInfo.
            ArrayList<HashMap<String, String>> chooserWallets = new ArrayList<>();
            utility.getMultiterm("GetTransferInWallet", chooserWallets);
            inWalletMap = chooserWallets.get(chosenPosition);
            setData();
        }
    }

    @Override
    public boolean onCommunication(int transCode) {
        boolean success = false;
        switch (transCode) {
            case IN_WALLET_CODE:
                String getInWalletCmd = Command.getTransferInWalletCommand(DataAccess.getAccNum(), epID, outWalletNum);
                success = utility.request("GetTransferInWallet", getInWalletCmd);
                break;
            case TRANSFER_CODE:
                // The transfer needs a fresh random number from the server first. If that request
                // fails, the transfer command is never sent and false is returned; otherwise the
                // number read back goes into walletTransferCommand along with the password.
                String getRandomCmd = Command.getRandomNumberCommand();
                success = utility.request("GetRandomNumber", getRandomCmd);
                if (success) {
                    String randomNumber = utility.getRandomNum();
                    String cmd = Command.walletTransferCommand(DataAccess.getAccNum(), epID, outCardAccNum, inCardAccNum,
                            outWalletNum, inWalletNum, monTrans, dealPassword, randomNumber);
                    success = utility.request("WalletTransfer", cmd);
                }
                break;
        }
        return success;
    }

    @Override
    public void onSucceed(int transCode) {
        // Both dialogs are dismissed for every code, whichever one was showing.
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        switch (transCode) {
            case IN_WALLET_CODE:
                // Rebuilds the destination list from the new reply, drops the source wallet from
                // it, then selects the first remaining entry. For example, a reply with wallets
                // 01, 02 and 03 while 02 is the source leaves 01 and 03, and 01 becomes the
                // destination.
                inWalletInfo.clear();
                utility.getMultiterm("GetTransferInWallet", inWalletInfo);
                removeWalletSelf();
                if (inWalletInfo.size() == 0)
                    utility.showToast(getString(R.string.no_in_wallet));
                else {
                    inWalletMap = inWalletInfo.get(0);
                    setData();
                }
                break;
            case TRANSFER_CODE:
                // After a completed transfer the screen closes.
                utility.optSuccess(getString(R.string.transfer_result), getString(R.string.transfer_success));
                finish();
                break;
        }
    }

    /**
     * Removes at most the first destination entry whose WalletNum equals the source wallet's. The
     * local outWalletNum and the loop variable inWalletMap shadow the fields of the same names, so
     * the fields are not changed here.
     */
    private void removeWalletSelf() {
        String outWalletNum = outWalletMap.get("WalletNum");
        if (outWalletNum == null)
            return;
        HashMap<String, String> removeMap = null;
        for (HashMap<String, String> inWalletMap : inWalletInfo) {
            String inNum = inWalletMap.get("WalletNum");
            if (outWalletNum.equals(inNum)) {
                removeMap = inWalletMap;
                break;
            }
        }
        if (removeMap != null)
            inWalletInfo.remove(removeMap);
    }

    @Override
    public void onFailed(int transCode) {
        // A failed destination refresh clears the list, the selected number and the destination
        // views, so Next asks for a destination until a new one is loaded; any other failure goes
        // to utility.showErrorMsg.
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        if (transCode == IN_WALLET_CODE) {
            utility.showToast(getString(R.string.no_in_wallet));
            inWalletInfo.clear();
            inWalletNum = null;
            inWalletNameTV.setText("");
            inWalletMoneyTV.setText("");
            inCardNameTV.setText("");
        } else
            utility.showErrorMsg();
    }

    @Override
    public void onAuthSucceed() {
        // Fingerprint success uses the password stored in DataAccess instead of asking for one.
        dealPassword = DataAccess.getPassword();
        utility.startThread(this, TRANSFER_CODE);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onAuthError() {
        // A fingerprint error falls back to the password dialog, which ends in onPasswordComplete.
        showPasswordDialog(this);
    }

    @Override
    public void onPasswordComplete(String password) {
        dealPassword = password;
        utility.startThread(this, TRANSFER_CODE);
    }
}
