/*
 * Runs a recharge screen that builds one list of typed rows (wallet, bound bank cards, pay button,
 * aggregate channels, other payment) and pays into the chosen wallet either from a bank card or
 * through a third-party channel. Adapter callbacks set payType and the card or channel fields, and
 * the pay button checks them before taking one of two paths. A card payment goes through a
 * fingerprint or password dialog and then the TRANSFER_CODE request. A channel payment sends
 * OTHER_PARAM_CODE and then starts the CCB SDK or the OtherWayPay screen. Each request code is
 * turned into a command in onCommunication and finished in onSucceed or onFailed, and the screen
 * closes itself when ActivityObservable notifies it after a successful recharge.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayAliPlatform;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.platform.Platform;
import com.ccb.ccbnetpay.util.IPUtil;
import com.lanmenix.adapter.RechargeAdapter;
import com.lanmenix.adapter.RechargeDecoration;
import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnChannelSelectedListener;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.LogoSelector;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BankTransfer extends BaseActivity
        implements View.OnClickListener, OnCommunicationListener, OnPasswordCompleteListener, AdapterView.OnItemClickListener,
        OnChannelSelectedListener, CcbPayResultListener, OnBiometricAuthCallback, Observer {

    /**
     * BANK_CARD_CODE serves both as a request flag and as the request code for SignBankCard, whose
     * return starts a card reload; WALLET_CODE is only an activity request code, and the other
     * three are only request flags.
     */
    private static final int BANK_CARD_CODE = 1;
    private static final int WALLET_CODE = 2;
    private static final int TRANSFER_CODE = 3;
    private static final int SIGN_BANK_CODE = 4;
    private static final int OTHER_PARAM_CODE = 5;

    /**
     * data backs the adapter and holds the same map objects as the other two lists, so tagging a
     * card or wallet map also changes its row. Example with one wallet, two cards and one
     * aggregate channel: the row types in order are 1, 2, 2, 3, 4, 5.
     */
    private ArrayList<HashMap<String, String>> data, bankCardInfo, walletInfo;
    private RechargeAdapter adapter;
    private Utility utility;
    /**
     * dealPassword is either the typed password or, after biometric success, the stored one;
     * monTrans is the amount text read from the adapter when the pay button is pressed.
     */
    private String bankCardNum, inWalletNum, dealPassword, monTrans;
    /**
     * channelId and childChannelId are set only by onThirdChannelSelected and are read on the
     * channel path to build the command and to pick the SDK platform.
     */
    private String channelId;
    private String childChannelId;
    private String cardAccNum;
    /**
     * Any non-null value other than "0" makes the password dialog ask for the bank card password.
     */
    private String isNeedBankPwd;
    private String epID; //自健充值需要携带参数EPID

    /**
     * 支付类型 0不可支付 1银行 2第三方支付
     */
    private int payType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);

        RecyclerView listView = findViewById(R.id.recharge_list);
        bankCardInfo = new ArrayList<>();
        walletInfo = new ArrayList<>();
        data = new ArrayList<>();
        // The adapter is bound to data while it is still empty; init fills the list and then
        // notifies.
        adapter = new RechargeAdapter(this, data);
        adapter.setOnClickListener(this);
        adapter.setOnChannelSelectedListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        listView.addItemDecoration(new RechargeDecoration(this));

        // epID is null when the starting intent has no EPID extra, and it is passed into every
        // command this screen builds.
        epID = getIntent().getStringExtra("EPID");
        init();
    }

    private void init() {
        utility = new Utility(this);
        setTitleParams(getResources().getString(R.string.recharge));
        // Both lists must be filled here, before setAdapter, which takes wallet 0 as the default
        // target.
        utility.getMultiterm("GetBindedBankCard", bankCardInfo);
        utility.getMultiterm("GetBankTransferWallet", walletInfo);
        setAdapter();
        adapter.notifyDataSetChanged();
    }

    /*
     * 银行转账钱包  数据类型为1
     * 绑定银行卡    数据类型为2
     * 支付        数据类型为3
     * 聚合支付      数据类型为4
     * 其他支付      数据类型为5
     */
    private void setAdapter() {

        /* 充值钱包默认为第一个 */
        if (!walletInfo.isEmpty())
            setWallet(0);
        /* 设置可用银行卡 */
        setBank();
        /* 设置"支付"按钮 */
        HashMap<String, String> dataType3 = new HashMap<>();
        // The pay button row carries only its Type; it sits after the card rows and before the
        // aggregate channel rows.
        dataType3.put("Type", "3");
        data.add(dataType3);
        /* 聚合支付 */
        setOtherPayType();

        /* 其他支付 */
        HashMap<String, String> dataType5 = new HashMap<>();
        // The closing row also holds only its Type, so it stays last in data.
        dataType5.put("Type", "5");
        data.add(dataType5);
    }

    /**
     * 功能选钱包类型账户
     */
    private void setWallet(int i) {
        // 选中的钱包占据列表第一项
        HashMap<String, String> wallet = walletInfo.get(i);
        // Tags the walletInfo map itself, which then also serves as the list row.
        wallet.put("Type", "1");
        // Row 0 is replaced, not pushed down: on the first call data is empty, and later calls
        // come from the wallet picker, which onClick opens only when there are at least two
        // wallets, so row 0 is then the current wallet.
        if (data.size() != 0)
            data.remove(0);
        data.add(0, wallet);
        // These two values identify the target wallet for both payment commands; if inWalletNum
        // stays null, checkTransfer refuses to pay.
        cardAccNum = wallet.get("CardAccNum");
        inWalletNum = wallet.get("WalletNum");
        adapter.notifyDataSetChanged();
    }

    /**
     * 功能选银行卡类型账户
     */
    private void setBank() {
        // addIcon must run before the cards join data so each card row already carries Type 2 and
        // its logo id.
        addIcon();
        data.addAll(bankCardInfo);
    }

    /**
     * 聚合支付方式
     */
    private void setOtherPayType() {
        ArrayList<HashMap<String, String>> signBank = new ArrayList<>();
        // The aggregate channels go into a local list only, so unlike cards and wallets they are
        // kept nowhere but in data.
        utility.getMultiterm("getPayTypeFromAggregate", signBank);
        for (HashMap<String, String> item : signBank) {
            item.put("Type", "4");
        }
        data.addAll(signBank);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_item_wallet:
                // With zero or one wallet there is nothing to switch to, so both cases show the
                // same toast instead of opening WalletChoose.
                if (walletInfo.size() == 0) {
                    utility.showToast(getString(R.string.no_recharge_wallet));
                } else if (walletInfo.size() == 1) {
                    utility.showToast(getString(R.string.no_recharge_wallet));
                } else {
                    Intent intent = new Intent(this, WalletChoose.class);
                    intent.putExtra("Type", "GetBankTransferWallet");
                    startActivityForResult(intent, WALLET_CODE);
                }
                break;
            case R.id.recharge_item_confirm_btn:
                hideSoftKeyboard();
                // The amount is read at press time, so edits up to that moment are used.
                monTrans = adapter.getMoney();
                if (checkTransfer()) {
                    // checkTransfer has already rejected payType 0, so the else branch handles
                    // payType 2.
                    if (payType == 1) {
                        showAuthDialog();
                    } else {
                        // payType==2 第三方与其他聚合支付
                        utility.showProgressDialog();
                        utility.startThread(this, OTHER_PARAM_CODE);
                    }
                }
                break;
            case R.id.recharge_item_other_group_bind:       //绑定新的聚合支付
                // SIGN_BANK_CODE fetches the signable banks; on success onSucceed opens
                // SignBankCard.
                utility.showProgressDialog();
                utility.startThread(this, SIGN_BANK_CODE);
                break;
        }
    }

    private void showAuthDialog() {
        // Fingerprint is used only when the user has turned it on, the sensor status is NORMAL and
        // the device runs API 23 or higher; every other case falls back to the password dialog.
        if (DataAccess.isUseFingerPrintPay() && utility.fingerPrintStatus() == BiometricOperator.NORMAL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showFingerPrintDialog(this);
            } else {
                showPassDialog();
            }
        } else {
            showPassDialog();
        }
    }

    private void showPassDialog() {
        // A missing IsNeedPwd value, or "0", gives the plain password dialog.
        if (isNeedBankPwd != null && !isNeedBankPwd.equals("0")) {
            showPasswordDialog("银行卡密码", this);
        } else {
            showPasswordDialog(this);
        }
    }

    @Override
    public void onPasswordComplete(String by) {
        // The entered password is kept for the TRANSFER_CODE command, and onSucceed or onFailed
        // later closes the dialog.
        dealPassword = by;
        utility.startThread(this, TRANSFER_CODE);
    }

    @Override
    public boolean onCommunication(int flag) {
        switch (flag) {
            case BANK_CARD_CODE: {
                String command = Command.getBindedBankCardCommand(DataAccess.getAccNum(), epID);
                return utility.request("GetBindedBankCard", command);
            }
            case TRANSFER_CODE: {  //银行转账
                // The transfer needs two requests in order: the random number is fetched first and
                // passed into the transfer command, and if that fetch fails the transfer is never
                // sent.
                String getRandomNumCommand = Command.getRandomNumberCommand();
                boolean GetRandomNum = utility.request("GetRandomNumber", getRandomNumCommand);
                if (!GetRandomNum) return false;
                String randomNum = utility.getRandomNum();
                String command = Command.bankTransferCommand(
                        DataAccess.getAccNum(),
                        cardAccNum,
                        epID,
                        bankCardNum,
                        inWalletNum,
                        monTrans,
                        dealPassword,
                        randomNum);
                return utility.request("BankTransfer", command);
            }
            case SIGN_BANK_CODE: {
                String command = Command.getSignableBankCommand(DataAccess.getAccNum(), epID);
                return utility.request("GetSignableBank", command);
            }
            case OTHER_PARAM_CODE: {
                String command = Command.getOtherPayTypeParam(
                        DataAccess.getAccNum(),
                        epID,
                        cardAccNum,
                        inWalletNum,
                        monTrans,
                        channelId,
                        childChannelId);
                // Only a successful request for channel 000011 starts the CCB SDK here; other
                // channels go on to OtherWayPay in onSucceed.
                boolean b = utility.request("lanmenixPayByOtherType", command);
                if (b) {
                    if (channelId.equals("000011")) {    //第三方聚合支付sdk支付
                        useCCBPay();
                    }
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    private void useCCBPay() {
        String url = utility.getBasicField("lanmenixPayByOtherType", "Url");
        String ip = IPUtil.getIPAddress();
        //拼接客户端ip的字符串
        String CLIENTIP = "&CLIENTIP=" + ip;
        url = url + CLIENTIP;
        Utility.printLog(url);
        /* 充值成功和关闭本界面 */
        ActivityObservable.getInstance().addObserver(BankTransfer.this);
        // Child channel 000002 uses the WeChat platform and 000001 the Alipay platform; any other
        // value uses the general platform.
        if (childChannelId.equals("000002")) {          //第三方：微信支付
            payByCCBWeChatPay(url);
        } else if (childChannelId.equals("000001")) {   //第三方：支付宝支付
            payByCCBAliPay(url);
        } else {
            payByCCB(url);
        }
    }

    private void updateBankData() {
        // Rebuilds the card rows after SignBankCard returns and the BANK_CARD_CODE request
        // succeeds.
        bankCardInfo.clear();
        utility.getMultiterm("GetBindedBankCard", bankCardInfo);
        // "0" means no default card is stored; the first bound card is used instead, if there is
        // one.
        bankCardNum = DataAccess.getDefBankCard();
        if (bankCardNum.equals("0") && !bankCardInfo.isEmpty()) {
            bankCardNum = bankCardInfo.get(0).get("BankCardNum");
            isNeedBankPwd = bankCardInfo.get(0).get("IsNeedPwd");
        }
        addIcon();
        // Card rows are collected first and removed with removeAll, because removing from data
        // inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<HashMap<String, String>> saved = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            String type = item.get("Type");
            // Rows without a Type are skipped, since parseInt would throw on them.
            if (type == null) continue;
            if (Integer.parseInt(type) == 2) {
                saved.add(item);
            }
        }
        data.removeAll(saved);
        // The refreshed cards go back in at index 1, after the wallet row. Example: types 1, 2, 2,
        // 3, 4, 5 with three reloaded cards become 1, 3, 4, 5 and then 1, 2, 2, 2, 3, 4, 5.
        data.addAll(1, bankCardInfo);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSucceed(int flag) {
        // The progress dialog is dismissed first for every flag.
        utility.dismissProgressDialog();
        switch (flag) {
            case BANK_CARD_CODE: {
                updateBankData();
                break;
            }
            case TRANSFER_CODE: {
                dismissPasswordDialog();
                /* 充值成功和关闭本界面 */
                ActivityObservable.getInstance().addObserver(BankTransfer.this);
                DataAccess.saveDefBankCard(bankCardNum);
                utility.optSuccess(
                        getString(R.string.recharge_result),
                        getString(R.string.recharge_success));
                break;
            }
            case SIGN_BANK_CODE: {
                Intent intent = new Intent(this, SignBankCard.class);
                intent.putExtra("EPID", epID);
                // Using BANK_CARD_CODE as the request code makes onActivityResult reload the cards
                // when SignBankCard returns.
                startActivityForResult(intent, BANK_CARD_CODE);
                break;
            }
            case OTHER_PARAM_CODE: {
                // Channel 000011 was already handed to the CCB SDK in onCommunication, so only
                // other channels open OtherWayPay.
                if (!channelId.equals("000011")) {
                    ActivityObservable.getInstance().addObserver(this);
                    Intent intent = new Intent(this, OtherWayPay.class);
                    startActivity(intent);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onFailed(int flag) {
        utility.dismissProgressDialog();
        dismissPasswordDialog();
        // A failed card reload stays silent; every other failed request shows the error message.
        if (flag != BANK_CARD_CODE) {
            utility.showErrorMsg();
        }
    }

    private boolean checkTransfer() {
        // Checks run in the order pay type, wallet, amount; the first one that fails shows its
        // toast and stops the payment.
        if (payType == 0) {
            utility.showToast(getString(R.string.choose_pay_type));
            return false;
        }
        if (inWalletNum == null) {
            utility.showToast(getString(R.string.choose_recharge_wallet));
            return false;
        }
        // Only an empty amount is caught here.
        if (monTrans.equals("")) {
            utility.showToast(getString(R.string.input_transfer_money));
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes bankCardInfo, and payType is left as it is, unlike in
        // onBankCardCheckChange.
        HashMap<String, String> item = bankCardInfo.get(position);
        bankCardNum = item.get("BankCardNum");
        isNeedBankPwd = item.get("IsNeedPwd");
    }

    private void addIcon() {
        for (HashMap<String, String> item : bankCardInfo) {
            String categoryId = item.get("CategoryID");
            String bankType = item.get("BankType");
            int id = LogoSelector.getBankLogo(categoryId, bankType);
            // The logo resource id is stored as text, since the row maps hold only strings.
            item.put("Icon", id + "");
            item.put("Type", 2 + "");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        //充值完成
        o.deleteObserver(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BANK_CARD_CODE: {
                // Runs on any result, including cancel, so the cards are reloaded every time
                // SignBankCard returns.
                bankCardInfo.clear();
                utility.showProgressDialog();
                utility.startThread(this, BANK_CARD_CODE);
                break;
            }
            case WALLET_CODE: {
                if (data == null)
                    break;
                // The picker returns an index into walletInfo; a missing extra gives -1 and the
                // current wallet is kept.
                int position = data.getIntExtra("position", -1);
                if (position < 0)
                    break;
                setWallet(position);
            }
        }
    }

    @Override
    public void onAuthSucceed() {
        // After biometric success the stored password is sent in place of a typed one.
        dealPassword = DataAccess.getPassword();
        utility.startThread(this, TRANSFER_CODE);
    }

    @Override
    public void onAuthError() {
        // A biometric error falls back to the plain password dialog, without the bank-password
        // label even when the card needs it.
        showPasswordDialog(this);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onThirdChannelSelected(String channelId, String childChannelId) {
        // Choosing a channel switches to payType 2; the card fields keep their last values, but
        // the channel command does not read them.
        this.payType = 2;
        this.channelId = channelId;
        this.childChannelId = childChannelId;
    }

    @Override
    public void onChannelCancel() {
        // Cancelling the channel leaves no pay type, so the pay button shows the choose-type
        // toast.
        this.payType = 0;
    }

    @Override
    public void onBankCardCheckChange(int position) {
        this.payType = 1;
        // position is an index into bankCardInfo, not into data.
        HashMap<String, String> item = bankCardInfo.get(position);
        bankCardNum = item.get("BankCardNum");
        isNeedBankPwd = item.get("IsNeedPwd");
    }

    @Override
    public void onSuccess(Map<String, String> map) {
        // CCB SDK success callback; java.util.Observable ignores a repeated addObserver, so this
        // does not double the registration made in useCCBPay.
        ActivityObservable.getInstance().addObserver(this);
        utility.optSuccess(
                getString(R.string.recharge_result),
                getString(R.string.recharge_success));
    }

    @Override
    public void onFailed(String reason) {
        // A failed payment undoes the registration from useCCBPay, so the screen stays open.
        ActivityObservable.getInstance().deleteObserver(this);
        utility.showToast(reason);
    }

    private void payByCCB(String url) {
        // The general platform accepts app or H5 payment; the WeChat and Alipay builders below set
        // no pay style.
        new CcbPayPlatform.Builder()
                .setActivity(this)
                .setListener(this)
                .setParams(url)
                .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)// 支持app支付或者h5支付
                .build()
                .pay();
    }

    private void payByCCBWeChatPay(String url) {
        new CcbPayWechatPlatform.Builder()
                .setActivity(this)
                .setListener(this)
                .setParams(url)
                .build()
                .pay();
    }

    private void payByCCBAliPay(String url) {
        new CcbPayAliPlatform.Builder()
                .setActivity(this)
                .setListener(this)
                .setParams(url)
                .build()
                .pay();
    }
}
