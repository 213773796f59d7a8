/*
 * Transfers money from one of the user's wallets to the account taken from a scanned code. The
 * receiver's fields arrive in the intent's "Msg" array, and the paying wallet starts as the first
 * entry of the GetQRTransferWallet list. The change link refreshes that list and opens
 * WalletChoose, whose returned position picks another wallet through setWallet. Next asks for a
 * password; TRANSFER_CODE then gets a random number and sends QRTransfer, after which a result
 * message appears and the screen finishes when ActivityObservable notifies it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ScanTransfer extends BaseActivity implements OnCommunicationListener, OnPasswordCompleteListener, View.OnClickListener, Observer{
    /**
     * Request codes for utility.startThread; WALLET_CODE also serves as the request code of the
     * WalletChoose activity.
     */
    private static final int TRANSFER_CODE = 1;
    private static final int WALLET_CODE = 2;

    private TextView outWalletTV;
    private MoneyEditText moneyET;
    private TextView outCardTV;
    private TextView outBalanceTV;
    /**
     * Paying side as set by setWallet; they stay null until a wallet is shown and go into the
     * QRTransfer command unchanged.
     */
    private String outWalletNum;
    private String outCardAccNum;
    private String inCardAccNum;
    private String monTrans;
    /**
     * Wallets read from the GetQRTransferWallet response; a position returned by WalletChoose
     * indexes this list.
     */
    private ArrayList<HashMap<String,String>> walletInfo;
    /**
     * Enterprise id from the login response, needed only to request the wallet list.
     */
    private String epID;
    private String password;
    private String inAccNum;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_transfer);
        utility = new Utility(this);
        setTitleParams(getString(R.string.transfer));
        TextView accTV = (TextView) findViewById(R.id.scan_transfer_acc);
        CircleImage picView = (CircleImage) findViewById(R.id.scan_transfer_pic);
        TextView perTV = (TextView) findViewById(R.id.scan_transfer_per);
        moneyET = (MoneyEditText) findViewById(R.id.wallet_opt_money);
        Button nextButton = (Button) findViewById(R.id.scan_transfer_next);
        TextView changeTV = (TextView) findViewById(R.id.wallet_opt_change);
        changeTV.setOnClickListener(this);
        outWalletTV = (TextView) findViewById(R.id.wallet_opt_wallet);
        outCardTV = (TextView) findViewById(R.id.wallet_opt_card);
        outBalanceTV = (TextView) findViewById(R.id.wallet_opt_balance);
        nextButton.setOnClickListener(this);
        walletInfo = new ArrayList<>();
        epID = utility.getBasicField("AccountLogin", "EPID");

        String[] inAccountInfo = getIntent().getStringArrayExtra("Msg");
        // Without the receiver array the screen stays empty: no wallet is set and the receiver
        // fields stay null.
        if(inAccountInfo == null){
            return;
        }
        // Receiver fields: index 4 is the account number, 9 the card account, 6 and 7 the card and
        // wallet names shown at the top.
        inAccNum = inAccountInfo[4];
        inCardAccNum = inAccountInfo[9];
        String inCardName = inAccountInfo[6];
        String inWalletName = inAccountInfo[7];

        accTV.setText(inCardName);
        perTV.setText(inWalletName);
        // Reads the wallet list held under that request name and shows its first entry as the
        // paying wallet.
        utility.getMultiterm("GetQRTransferWallet", walletInfo);
        BitmapManager.setPic(picView, DataAccess.getUserPhoto(inAccNum));
        setWallet(0);
    }

    @Override
    public boolean onCommunication(int categoryId) {
        String command;
        boolean requestResult = false;

        switch (categoryId){
            case TRANSFER_CODE:
                String getRandomNumber = Command.getRandomNumberCommand();
                // Random number first; the transfer command then takes it through
                // utility.getRandomNum(). If this first request fails, no transfer is sent.
                requestResult = utility.request("GetRandomNumber", getRandomNumber);
                if(requestResult){
                    command = Command.QRTransferCommand(DataAccess.getAccNum(), outCardAccNum, outWalletNum, inAccNum, inCardAccNum, password, monTrans, utility.getRandomNum());
                    requestResult = utility.request("QRTransfer", command);
                }
                break;

            case WALLET_CODE:
                command = Command.getQRTransferWalletCommand(DataAccess.getAccNum(), epID);
                requestResult = utility.request("GetQRTransferWallet", command);
                break;

        }
        return requestResult;
    }

    @Override
    public void onSucceed(int categoryId) {
        utility.dismissProgressDialog();
        switch (categoryId){
            case TRANSFER_CODE:
                dismissPasswordDialog();
                ActivityObservable.getInstance().addObserver(this);
                utility.optSuccess(getString(R.string.transfer_result), getString(R.string.transfer_success));
                break;

            case WALLET_CODE:
                // Cleared first so the refilled list holds only the fresh response and positions
                // from WalletChoose line up with it.
                walletInfo.clear();
                utility.getMultiterm("GetQRTransferWallet", walletInfo);

                // Both zero and one wallet give the same toast, so the chooser opens only when
                // there are at least two wallets.
                if(walletInfo.size() == 0){
                    utility.showToast(getString(R.string.no_wallet_transfer));
                }else if(walletInfo.size() == 1){
                    utility.showToast(getString(R.string.no_wallet_transfer));
                }else{
                    Intent intent = new Intent(this, WalletChoose.class);
                    intent.putExtra("Type", "GetQRTransferWallet");
                    startActivityForResult(intent, WALLET_CODE);
                }
                break;
        }
    }

    @Override
    public void onFailed(int categoryId) {
        // Any failed request closes the password and progress dialogs before the error shows, so
        // the user can retry.
        dismissPasswordDialog();
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void onPasswordComplete(String string) {
        password = string;
        utility.startThread(this, TRANSFER_CODE);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.wallet_opt_change:
                utility.showProgressDialog();
                utility.startThread(this, WALLET_CODE);
                break;

            case R.id.scan_transfer_next:
                checkPayment();
                break;
        }
    }

    /**
     * Only an empty amount is rejected here; the password dialog then leads to onPasswordComplete
     * and the transfer request.
     */
    private void checkPayment(){
        monTrans = moneyET.getText().toString();
        if(monTrans.equals("")){
            utility.showToast(getString(R.string.input_pay_money));
            return;
        }
        hideSoftKeyboard();
        showPasswordDialog(this);
    }


    @Override
    public void update(Observable observable, Object data) {
        finish();
    }

    /**
     * position must be a valid index of walletInfo; the chosen wallet's card account and number
     * become the paying side.
     */
    private void setWallet(int position){
        HashMap<String, String> walletMap = walletInfo.get(position);
        outCardAccNum = walletMap.get("CardAccNum");
        outWalletNum = walletMap.get("WalletNum");
        outCardTV.setText(walletMap.get("CardName"));
        outWalletTV.setText(walletMap.get("WalletName"));
        outBalanceTV.setText(walletMap.get("WalletMoney"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(data == null){
            return;
        }

        int position = data.getIntExtra("position", -1);
        if(position < 0){
            return;
        }
        setWallet(position);
    }
}
