/*
 * Takes payment for a scanned QR code, whose fields arrive as a string array in the intent. Index
 * 1 gives the code type and index 4 an order number, where "0" means no order; together they
 * decide whether the amount is typed or fixed, which cached response supplies the wallet, and
 * which pay command is sent. Changing card re-requests device or order info for that card and
 * redraws through setWallet. Pressing next checks the amount and asks for a fingerprint or
 * password. PAY_CODE then fetches a random key and pays; on success PaySuccess opens, and this
 * screen finishes when ActivityObservable notifies it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ScanPay extends BaseActivity implements OnCommunicationListener, OnPasswordCompleteListener, View.OnClickListener, OnBiometricAuthCallback, AdapterView.OnItemClickListener, Observer{
    /**
     * Request codes given to utility.startThread; the same value comes back to onCommunication,
     * onSucceed and onFailed to pick the request and its follow-up.
     */
    private static final int PAY_CODE = 1;
    private static final int ORDER_CODE = 2;
    private static final int DEVICE_CODE = 3;

    private String qrType;
    /**
     * The index meaning depends on the code type: for type "2" index 4 is the device number and 6
     * the business id, while for an order-less code the device number is index 6 and the business
     * id index 8.
     */
    private String[] qrInfo;
    private TextView walletTV;
    private TextView balanceTV;
    private TextView cardName;
    private MoneyEditText moneyET;
    /**
     * Loaded once in onCreate; position indexes it both for the dialog list and for the CardAccNum
     * sent with every request.
     */
    private ArrayList<HashMap<String, String>> cardData;
    private ChooseDialog cardChooseDialog;
    /**
     * Amount as text: for fixed-amount codes it is qrInfo[5] scaled down, otherwise what the user
     * typed when pressing next. DeductMoney sends it.
     */
    private String monTrans;
    /**
     * Set as soon as a card is picked, before its wallet info arrives; onFailed rolls it back to
     * shownPosition.
     */
    private int position = 0;
    /** Index of the card whose wallet and balance the screen currently shows. */
    private int shownPosition = 0;
    private String businessId;
    private String deviceNum;
    /**
     * Balance of the shown wallet as text; while it is null, onClick skips the balance check.
     */
    private String balance;
    private String orderNum;
    /**
     * Either the code typed in the password dialog or, after a fingerprint, the one saved by the
     * last successful payment.
     */
    private String password;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_pay);
        utility = new Utility(this);
        qrInfo = getIntent().getStringArrayExtra("CategoryID");

        setTitleParams(getString(R.string.pay));
        TextView businessTV = (TextView) findViewById(R.id.scan_pay_business);
        moneyET = (MoneyEditText) findViewById(R.id.wallet_opt_money);
        Button nextButton = (Button) findViewById(R.id.scan_pay_next);
        TextView changeTV = (TextView) findViewById(R.id.wallet_opt_change);
        TextView promptTV = (TextView) findViewById(R.id.wallet_opt_prompt);
        walletTV = (TextView) findViewById(R.id.wallet_opt_wallet);
        balanceTV = (TextView) findViewById(R.id.wallet_opt_balance);
        cardName = (TextView) findViewById(R.id.wallet_opt_card);
        cardData = new ArrayList<>();
        utility.getMultiterm("GetAccCardInfo", cardData);
        promptTV.setText(R.string.consume_money);
        changeTV.setOnClickListener(this);

        qrType = qrInfo[1];
        orderNum = qrInfo[4];

        String businessName;
        // Type "2" codes leave the amount open for the user to type; every other type carries a
        // fixed amount.
        if(qrType.equals("2")){
            businessName = utility.getBasicField("GetDeviceInfo", "BusinessName");
        }else{
            // qrInfo[5] is in hundredths, so "1250" becomes "12.5". The field is then disabled so
            // that fixed amount is what gets paid.
            monTrans = "" + Float.parseFloat(qrInfo[5]) / 100;
            moneyET.setText(monTrans);
            moneyET.setEnabled(false);
            if(orderNum.equals("0")){
                businessName = utility.getBasicField("GetDeviceInfo", "BusinessName");
            }else{
                businessName = utility.getBasicField("GetOrderByNum", "BusinessName");
            }
        }
        businessTV.setText(businessName);

        nextButton.setOnClickListener(this);
        setWallet();
    }

    /**
     * Order-bound payment; key is the Random field of the GetRandomNumber reply fetched just
     * before.
     */
    private boolean payWithMoneyCode(String key, String cardAccNum){
        String command = Command.qrPayCommand(DataAccess.getAccNum(), orderNum, cardAccNum, password, key);
        return utility.request("QRPay", command);
    }

    /**
     * Order-less payment: besides card, password and key, every value comes straight from the
     * scanned code's fields.
     */
    private boolean offlineQrPay(String num, String cardAccNum){
        String command =  Command.offlineQRPayCommand(cardAccNum,qrInfo[6],qrInfo[5],qrInfo[11],qrInfo[10],qrInfo[8],qrInfo[9],password,num);
        return utility.request("OfflineQRPay",command);
    }

    /**
     * Used for type "2"; unlike the other two, it sends the typed amount in monTrans.
     */
    private boolean payWithoutMoneyCode(String key, String cardAccNum){
        String command = Command.deductMoneyCommand(DataAccess.getAccNum(), qrInfo[6], cardAccNum, qrInfo[4], monTrans, qrInfo[7], password, key, qrInfo[8]);
        return utility.request("DeductMoney", command);
    }

    /**
     * Rebuilds the card list from GetAccCardInfo instead of reusing cardData and shows the card at
     * position, then records that index as shown. Wallet name and balance come from GetDeviceInfo
     * or GetOrderByNum, chosen by the same type and order tests as in onCreate.
     */
    private void setWallet(){
        ArrayList<HashMap<String, String>> cardDatas = new ArrayList<>();
        utility.getMultiterm("GetAccCardInfo", cardDatas);
        HashMap<String, String> cardData = cardDatas.get(position);
        shownPosition = position;
        cardName.setText(cardData.get("CardName"));
        if(qrType.equals("2")){
            walletTV.setText(utility.getBasicField("GetDeviceInfo", "WalletName"));
            balance = utility.getBasicField("GetDeviceInfo", "WalletMoney");
        }else{
            if(orderNum.equals("0")){
                walletTV.setText(utility.getBasicField("GetDeviceInfo", "WalletName"));
                balance = utility.getBasicField("GetDeviceInfo", "WalletMoney");
            }else{
                walletTV.setText(utility.getBasicField("GetOrderByNum", "WalletName"));
                balance = utility.getBasicField("GetOrderByNum", "WalletMoney");
            }
        }
        balanceTV.setText(balance);
    }

    @Override
    public boolean onCommunication(int categoryId) {
        boolean  requestResult = false;
        String command;
        String cardAccNum = cardData.get(position).get("CardAccNum");
        switch(categoryId){
            case PAY_CODE:
                String getRandomNumber =  Command.getRandomNumberCommand();
                // Paying takes two requests: the random number comes first and becomes the key of
                // the pay command. If it fails, no pay request is sent and false is returned.
                requestResult = utility.request("GetRandomNumber", getRandomNumber);
                if(requestResult){
                    String key = utility.getBasicField("GetRandomNumber", "Random");
                    if(qrType.equals("2")){
                        // Returns the pay result directly, which matches the other branches that
                        // store it and return it below.
                        return payWithoutMoneyCode(key, cardAccNum);
                    }else{
                        if(orderNum.equals("0")){
                            requestResult = offlineQrPay(key,cardAccNum);
                        }else{
                            requestResult = payWithMoneyCode(key, cardAccNum);
                        }
                    }
                }
                break;

            case ORDER_CODE:
                command = Command.getOrderByNumCommand(DataAccess.getAccNum(), qrInfo[4], cardAccNum);
                requestResult = utility.request("GetOrderByNum", command);
                break;

            case DEVICE_CODE:
                command = Command.getDeviceInfoCommand(DataAccess.getAccNum(), businessId, deviceNum, cardAccNum);
                requestResult = utility.request("GetDeviceInfo", command);
                break;

        }
        return requestResult;
    }

    @Override
    public void onSucceed(int categoryId) {
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        switch(categoryId){
            case PAY_CODE:
                // Registers now so update() finishes this screen once ActivityObservable notifies
                // its observers after the success screen opens.
                ActivityObservable.getInstance().addObserver(this);
                Intent intent = new Intent(this, PaySuccess.class);
                intent.putExtra("CategoryID", 2);

                // 无订单的离线扫码按类型 "0" 处理
                String typeTemp;
                if (qrType.equals("3") && orderNum.equals("0")) {
                    typeTemp = "0";
                } else {
                    typeTemp =  qrType;
                }
                intent.putExtra("Type", typeTemp);
                startActivity(intent);
                // Saved only after a successful payment; onAuthSucceed reuses it for fingerprint
                // payments.
                DataAccess.savePassword(password);
                break;

            case ORDER_CODE:
            case DEVICE_CODE:
                // The refreshed info belongs to the card at position, so setWallet redraws it and
                // marks it as shown.
                setWallet();
                break;

        }
    }

    @Override
    public void onFailed(int categoryId) {
        if(categoryId == ORDER_CODE || categoryId == DEVICE_CODE){
            // The refresh failed, so keep paying with the card still shown.
            position = shownPosition;
        }
        utility.showErrorMsg();
        utility.dismissProgressDialog();
        dismissPasswordDialog();
    }

    @Override
    public void onPasswordComplete(String string) {
        password = string;
        utility.startThread(this, PAY_CODE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.wallet_opt_change){
            // Lists the CardName of each cardData entry; since this activity is the item listener,
            // a tap lands in onItemClick.
            cardChooseDialog = new ChooseDialog(this, getString(R.string.choose_card), R.layout.question_item, cardData, new String[]{"CardName"}, new int []{R.id.pop_window_item_text}, this);
            cardChooseDialog.show();
        }else{
            monTrans = moneyET.getText().toString();
            if(monTrans.equals("")){
                utility.showToast(getString(R.string.input_pay_money));
                return;
            }else{
                if(balance != null){
                    // Both strings are parsed as floats: a balance of "10.00" against an amount of
                    // "12.5" shows the insufficient-balance toast and stops before any
                    // authentication.
                    if(Float.parseFloat(balance) < Float.parseFloat(monTrans)){
                        utility.showToast(getString(R.string.wallet_balance_insufficient));
                        return;
                    }
                }
            }

            hideSoftKeyboard();
            // Fingerprint is offered only when the user turned it on and the sensor reports
            // NORMAL; both routes end in a PAY_CODE thread.
            if(DataAccess.isUseFingerPrintPay() && utility.fingerPrintStatus() == BiometricOperator.NORMAL){
                showFingerPrintDialog(this);
            }else{
                showPasswordDialog(this);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    public void onAuthSucceed() {
        // No password is typed here, so the one stored after the last successful payment is sent
        // instead.
        password = DataAccess.getPassword();
        utility.startThread(this, PAY_CODE);
    }

    @Override
    public void onAuthFailed() {
    }

    @Override
    public void onAuthError() {
        // A biometric error falls back to the password dialog, which then continues through
        // onPasswordComplete.
        showPasswordDialog(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position changes before the refresh; the progress dialog shown below is dismissed in
        // onSucceed or onFailed.
        this.position = position;
        cardChooseDialog.dismiss();
        utility.showProgressDialog();
        if(qrType.equals("2")){
            // The device info request needs the device number and business id, read from indices
            // that differ by code type.
            deviceNum = qrInfo[4];
            businessId = qrInfo[6];
            utility.startThread(this, DEVICE_CODE);
        }else{
            if(orderNum.equals("0")){
                deviceNum = qrInfo[6];
                businessId = qrInfo[8];
                utility.startThread(this, DEVICE_CODE);
            }else{
                utility.startThread(this, ORDER_CODE);
            }

        }
    }
}
