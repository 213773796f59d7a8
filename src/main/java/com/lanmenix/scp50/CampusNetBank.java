/*
 * Lists the bank cards bound to one campus card, identified by the EPID extra, and lets the user
 * bind or unbind them. Each background request starts with utility.startThread and a request code.
 * onCommunication then builds and sends the command for that code, and onSucceed or onFailed
 * handle the outcome under the same code. The card list is reloaded on every onResume, so coming
 * back from the bind screen or finishing an unbind refreshes it. Unbinding needs a chosen card
 * plus a deal password, taken from the password dialog or, after biometric success, from stored
 * data.
 */
package com.lanmenix.scp50;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanmenix.adapter.CampusNetBankAdapter;
import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.LogoSelector;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 校园网银界面
 */

public class CampusNetBank extends BaseActivity implements OnCommunicationListener,
                                                    AdapterView.OnItemClickListener,
                                                    OnPasswordCompleteListener,
                                                    CampusNetBankAdapter.OnUnSignedBtnClickedListener,
                                                    OnBiometricAuthCallback,
                                                    DialogInterface.OnClickListener {

    /**
     * Request codes shared by startThread, onCommunication, onSucceed and onFailed, so each value
     * must stay distinct.
     */
    private static final int SIGN_CODE = 1;
    private static final int UNSIGN_CODE = 2;
    private static final int BANK_CARD_CODE = 3;

    /**
     * EPID of the card whose bank cards are shown; it is sent with every request.
     */
    private String epID;
    /**
     * Card chosen for unbinding, set in onUnSignedBtnClicked before the password step and read
     * later by the unbind request.
     */
    private String bankCardNum;
    /**
     * Password for the unbind request, set either by the password dialog or after biometric
     * success.
     */
    private String dealPassword;
    /**
     * Backing rows for the adapter, cleared and refilled in place on each load so the adapter
     * keeps seeing the same list object.
     */
    private ArrayList<HashMap<String, String>> bankCardData;
    private SimpleAdapter adapter;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campus_net_bank);
        utility = new Utility(this);
        setTitleParams(getResources().getString(R.string.bank_card));
        ListView listView = (ListView) findViewById(R.id.campus_net_bank_list);
        bankCardData = new ArrayList<>();
        // "Logo" and "CardNum" are not in the server rows; setLogo adds them before the list is
        // redrawn.
        adapter = new CampusNetBankAdapter(this,
                bankCardData,
                R.layout.bank_card_list_item,
                new String[]{"Logo", "BankType", "CardNum"},
                new int[]{R.id.bank_card_list_item_logo,
                        R.id.bank_card_list_item_bank_name,
                        R.id.bank_card_list_item_num},
                this);
        View footerView = LayoutInflater.from(this).inflate(R.layout.campus_add, listView, false);
        // The footer takes the position after the last card, which equals adapter.getCount(), and
        // onItemClick treats that position as the bind entry.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Intent intent = getIntent();
        epID = intent.getStringExtra("EPID");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started in onResume rather than onCreate so the list also reloads after returning from
        // another screen.
        utility.startThread(this, BANK_CARD_CODE);
    }

    @Override
    public boolean onCommunication(int code) {
        boolean result = false;
        String command;
        switch (code) {
            case SIGN_CODE: {
                command = Command.getSignableBankCommand(DataAccess.getAccNum(), epID);
                result = utility.request("GetSignableBank", command);
                break;
            }

            case UNSIGN_CODE: {
                // Unbinding takes two requests in order: a random number is fetched first, then
                // sent with the card number and password. If the first request fails, the unbind
                // is not sent and false is returned.
                command = Command.getRandomNumberCommand();
                result = utility.request("GetRandomNumber", command);
                if (result) {
                    String randomNum = utility.getRandomNum();
                    command = Command.unsignBankCardCommand(DataAccess.getAccNum(),
                            epID,
                            bankCardNum,
                            dealPassword,
                            randomNum);
                    result = utility.request("UnsignBankCard", command);
                }
            }
            break;

            case BANK_CARD_CODE:
                command = Command.getBindedBankCardCommand(DataAccess.getAccNum(), epID);
                result = utility.request("GetBindedBankCard", command);
                break;
        }
        return result;
    }

    @Override
    public void onSucceed(int code) {
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        switch (code) {
            case SIGN_CODE: {
                Intent intent = new Intent(this, SignBankCard.class);
                // Hands the bind screen the same name used for the request, plus this EPID.
                intent.putExtra("address", "GetSignableBank");
                intent.putExtra("EPID", epID);
                startActivity(intent);
                break;
            }

            case UNSIGN_CODE: {
                dismissPasswordDialog();
                // If the removed card is the locally saved default bank card, the saved default is
                // reset to "0".
                if (DataAccess.getDefBankCard().equals(bankCardNum)) {
                    DataAccess.saveDefBankCard("0");
                }
                utility.optSuccess(getString(R.string.unsign_result),
                        getString(R.string.unsign_success));
            }
            break;

            case BANK_CARD_CODE: {
                bankCardData.clear();
                // Fills the cleared list from the GetBindedBankCard reply; setLogo must run before
                // notifyDataSetChanged so that the rows carry the keys the adapter binds.
                utility.getMultiterm("GetBindedBankCard", bankCardData);
                setLogo();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(int code) {
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        // A failed list load only empties the list, with no message; failed bind or unbind
        // requests show the error instead.
        if (code == BANK_CARD_CODE) {
            bankCardData.clear();
            adapter.notifyDataSetChanged();
        } else {
            utility.showErrorMsg();
        }
    }

    /**
     * 交易密码输入完成回调
     * @param password 交易密码
     */
    @Override
    public void onPasswordComplete(String password) {
        // Stores the typed password for the unbind request started right after.
        dealPassword = password;
        utility.startThread(this, UNSIGN_CODE);
    }

    /**
     * Adds display fields to each row: "CardNum" is the last four characters of "BankCardNum" (for
     * example, "6222021234567890" gives "7890"), and "Logo" is the string form of LogoSelector's
     * result for CategoryID and BankType. It stops at the first row without BankCardNum, so that
     * row and later rows get no new fields; numbers shorter than four characters throw from
     * substring.
     */
    private void setLogo() {
        for (int i = 0; i < bankCardData.size(); i++) {
            HashMap<String, String> map = bankCardData.get(i);
            String bankCardNum = map.get("BankCardNum");
            if (bankCardNum == null) {
                return;
            }
            String cardNum = bankCardNum.substring(bankCardNum.length() - 4);
            map.put("CardNum", cardNum);
            String logo = "" + LogoSelector.getBankLogo(map.get("CategoryID"), map.get("BankType"));
            map.put("Logo", logo);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the footer position starts the signable-bank request, with a progress dialog; taps
        // on card rows do nothing here.
        if (position == adapter.getCount()) {
            utility.showProgressDialog();
            utility.startThread(this, SIGN_CODE);
        }
    }

    @Override
    public void onUnSignedBtnClicked(int position) {
        // A card can be unbound only when its "IsCanCancle" value is "1". A missing value ignores
        // the tap, and any other value shows a toast.
        HashMap<String, String> map = bankCardData.get(position);
        String isCanCancel = map.get("IsCanCancle");
        if(isCanCancel == null){
            return;
        }

        if(isCanCancel.equals("1")){
            bankCardNum = map.get("BankCardNum");

            //验证当前可用的认证方式
            if(DataAccess.isUseFingerPrintPay()
                    && utility.fingerPrintStatus() == BiometricOperator.NORMAL){
                showFingerPrintDialog(this);
            }
            else {
                showPasswordDialog(this);
            }
        }else {
            utility.showToast(getString(R.string.sign_not_support));
        }

    }

    @Override
    public void onAuthSucceed() {
        // After biometric success, the password held by DataAccess is used as the deal password.
        dealPassword = DataAccess.getPassword();
        utility.startThread(this, UNSIGN_CODE);
    }

    @Override
    public void onAuthError() {
        // A biometric error falls back to password entry, while onAuthFailed below takes no
        // action.
        showPasswordDialog(this);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        showPasswordDialog(this);
    }

}
