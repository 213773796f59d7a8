/*
 * Binds a bank card to the account. onCreate fills the signable bank list from stored
 * GetSignableBank data and preselects the first bank. The user can then pick another bank from a
 * ChooseDialog, or fill the form from a history list fetched with BOUND_CARD_CODE. Signing checks
 * the card number, then gets a password either through fingerprint (using the saved password) or
 * through the password dialog. Both paths start SIGN_CODE, which onCommunication runs as
 * GetRandomNumber followed by SignBankCard, with the result handled in onSucceed or onFailed. The
 * TextWatcher methods drop non-digit input and split the number into groups of four with spaces.
 */
package com.lanmenix.scp50;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.LogoSelector;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * SignBankCard是签约银行卡的功能类，包括设置签约银行卡
 * 获取签约银行列表，选择签约银行等功能。
 */
public class SignBankCard extends BaseActivity implements View.OnClickListener, OnCommunicationListener,
        OnPasswordCompleteListener, TextWatcher, OnBiometricAuthCallback, AdapterView.OnItemClickListener, Observer {
    /**
     * Request codes given to utility.startThread and matched in onCommunication, onSucceed and
     * onFailed.
     */
    private static final int SIGN_CODE = 1; //签约银行卡
    private static final int BOUND_CARD_CODE = 2; //获取历史绑卡信息

    /**
     * Set from the password dialog, or from DataAccess after fingerprint success; sent with the
     * SIGN_CODE request.
     */
    private String password; //用户密码
    /**
     * Starts as the intent extra, but setBank overwrites it whenever a bank is chosen, including
     * the first bank in onCreate.
     */
    private String bankNum; //银行编号

    private Button signBt; //签约银行卡按钮
    private EditText cardNumEt; //卡号输入框
    private ImageView bankIcon; //银行图标
    private TextView bankName; //银行名称


    /**
     * Each map holds BankNum, BankType and CategoryID; addIcon adds an Icon entry with a drawable
     * id as text.
     */
    private ArrayList<HashMap<String, String>> bankData; //用户可签约的银行卡信息
    /**
     * Besides the bank fields, these maps carry BankCardNum, and addIcon adds a masked BankName.
     */
    private ArrayList<HashMap<String, String>> boundCard; //用户已签约的银行卡信息

    private ChooseDialog bankList; //银行列表
    private ChooseDialog historyList; //签约页面填写的历史已绑定银行卡信息列表

    private Utility utility;

    /**
     * Sent with both the sign request and the history request.
     */
    private String epID; //EP 编号
    /**
     * Digits only, set in signBankCard just before the sign request starts.
     */
    private String cardNum; //签约银行卡号

    /**
     * These three fields carry the result of onTextChanged into the afterTextChanged call that
     * follows.
     */
    private int inputCount; //输入的字符数，用来记录
    private int inputStart; //输入字符的起始位置
    private boolean isInputNonNumber; //输入框是否有非法的字符

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_bank_card);
        signBt = (Button) findViewById(R.id.sign_bank_card_next);
        cardNumEt = (EditText) findViewById(R.id.sign_bank_card_num);
        TextView name = (TextView) findViewById(R.id.sign_bank_card_name);
        bankName = (TextView) findViewById(R.id.sign_bank_card_bank_name);
        LinearLayout bankLl = (LinearLayout) findViewById(R.id.sign_bank_card_bank);
        Button bankCardQuick = (Button) findViewById(R.id.sign_bank_card_quick);
        bankIcon = (ImageView) findViewById(R.id.sign_bank_card_icon);

        bankLl.setOnClickListener(this);
        cardNumEt.addTextChangedListener(this);

        utility = new Utility(this);
        setTitleParams(getString(R.string.sign_bank_card));

        // 判断是否是SCP平台，若不是则不显示历史绑卡按钮
        String isScp = utility.getBasicField("GetSysParams", "IsSCP");
        // Only an explicit "0" hides the history button; a missing field leaves it visible.
        if (isScp != null)
            if (isScp.equals("0"))
                bankCardQuick.setVisibility(View.GONE);

        name.setText(utility.getBasicField("GetAccInfo", "AccName"));
        signBt.setOnClickListener(this);

        // 获取传递信息，初始化可签约银行卡信息
        Intent intent = this.getIntent();
        bankNum = intent.getStringExtra("BankNum");
        epID = intent.getStringExtra("EPID");
        bankData = new ArrayList<>();
        boundCard = new ArrayList<>();
        // Reads data already stored under GetSignableBank; no request is sent here.
        utility.getMultiterm("GetSignableBank", bankData);
        addIcon(bankData, false);
        // With an empty list, bankNum keeps its intent value and the bank name and icon stay
        // unset.
        if (bankData.size() > 0)
            setBank(bankData.get(0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_bank_card_next:
                signBankCard();
                break;

            case R.id.sign_bank_card_bank:
                // 弹出银行列表
                if (bankData.size() == 0) {
                    utility.showToast(getString(R.string.no_signable_bank));
                    break;
                }
                // The dialog shows Icon and BankType in the two row views; this activity is its
                // item listener, so onItemClick picks from bankData.
                bankList = new ChooseDialog(this, getString(R.string.choose_bank), R.layout.sign_bank_choose,
                        bankData, new String[]{"Icon", "BankType"}, new int[]{R.id.sign_bank_choose_icon,
                        R.id.sign_bank_choose_name}, this);
                bankList.show();
                break;

            case R.id.sign_bank_card_quick:
                // 弹出签约银行卡历史列表
                utility.showProgressDialog();
                utility.startThread(this, BOUND_CARD_CODE);
                break;

            case R.id.sign_bank_card_info:
                // 弹出用户信息
                String userName = utility.getBasicField("GetAccInfo", "AccName");
                String id = utility.getBasicField("GetAccInfo", "IDNo");
                String info = "\u3000" + getString(R.string.name) + ": " + userName + "\n" +
                        getString(R.string.id_no) + ": " + id;
                new CommonAlertDialog(this, getString(R.string.user_info), info, true).show();
                break;
        }
    }

    /**
     * 签约银行卡，通过判断是否使用指纹，来决定调用指纹签约或者密码签约
     */
    private void signBankCard() {
        // The spaces added by the watcher are removed first. For example, "6222 0212 34" becomes
        // "6222021234", whose length of 10 passes the check.
        cardNum = cardNumEt.getText().toString().replace(" ", "");
        if (cardNum.equals("")) {
            utility.showToast(getString(R.string.please_input_bank_card_num));
            return;
        } else if (cardNum.length() < 10) {
            utility.showToast(getString(R.string.bank_card_num_lenth_error));
            return;
        }

        // Fingerprint is used only when the user enabled it and the sensor reports NORMAL;
        // otherwise the password dialog is shown.
        if (DataAccess.isUseFingerPrintPay() && utility.fingerPrintStatus() == BiometricOperator.NORMAL)
            showFingerPrintDialog(this);
        else
            showPasswordDialog(this);
    }

    /**
     * 通信请求。
     * 签约银行卡指令：获取随机数 -> 签约银行卡
     * 获取历史绑卡指令：获取用户历史绑卡信息
     * @param code 请求代码
     */

    @Override
    public boolean onCommunication(int code) {
        boolean result = false;
        switch (code) {
            case SIGN_CODE:
                // 签约流程：1.获取随机数  2.签约
                String command_rn = Command.getRandomNumberCommand();
                // The assignment inside the condition stores the outcome, so a failed
                // random-number request returns false without sending SignBankCard.
                if (!(result = utility.request("GetRandomNumber", command_rn)))
                    break;
                // The random value from the first response is passed with the plain password to
                // Command.signBankCardCommand.
                String salt = utility.getRandomNum();
                String command_sign = Command.signBankCardCommand(DataAccess.getAccNum(), epID,
                        bankNum, cardNum, "1", password, salt);
                result = utility.request("SignBankCard", command_sign);
                break;

            case BOUND_CARD_CODE:
                String command_bank = Command.getHistoryBankCardCommand(DataAccess.getAccNum(), epID);
                result = utility.request("GetHistoryBankCard", command_bank);
        }
        return result;
    }

    /**
     * 对通信结果进行返回处理
     * @param code 请求代码
     */
    @Override
    public void onSucceed(int code) {
        utility.dismissProgressDialog();
        switch (code) {
            case BOUND_CARD_CODE:
                // Cleared so that opening the history again does not append duplicates.
                boundCard.clear();
                utility.getMultiterm("GetHistoryBankCard", boundCard);
                addIcon(boundCard, true);
                // A separate listener is used here because the activity's own onItemClick indexes
                // bankData, not boundCard.
                historyList = new ChooseDialog(this, getString(R.string.choose_bank), R.layout.sign_bank_choose,
                        boundCard, new String[]{"Icon", "BankName"}, new int[]{R.id.sign_bank_choose_icon,
                        R.id.sign_bank_choose_name}, new OnHistoryItemClickedListener());
                historyList.show();
                break;

            case SIGN_CODE:
                // Registering here lets a later ActivityObservable notification close this page
                // through update.
                ActivityObservable.getInstance().addObserver(this);
                dismissPasswordDialog();
                utility.optSuccess(getString(R.string.sign_result), getString(R.string.bank_card_sign_success));
                break;
        }
    }

    @Override
    public void onFailed(int code) {
        // A history failure shows the stored message as a toast, while a sign failure uses
        // showErrorMsg. Both paths close the progress and password dialogs.
        if (code == BOUND_CARD_CODE)
            utility.showToast(utility.getMsg());
        else
            utility.showErrorMsg();
        utility.dismissProgressDialog();
        dismissPasswordDialog();
    }

    @Override
    public void onPasswordComplete(String pwd) {
        // Stored before the request starts, because onCommunication reads the field.
        password = pwd;
        utility.startThread(this, SIGN_CODE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * currentLength is the length after the last pass and tells insert from delete. isAddSpace
     * marks the next onTextChanged as caused by the watcher's own space insert.
     */
    private int currentLength = 0;
    private boolean isAddSpace = false;

    /**
     * 对输入进行监听，判断输入是否非法，和对卡号进行分隔。
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A deletion (count 0) or the watcher's own space clears both flags and skips the digit
        // check.
        if (count == 0 || isAddSpace) {
            isInputNonNumber = false;
            isAddSpace = false;
            return;
        }
        inputStart = start;
        // 复制或者粘贴长度大于1
        if (count > 1) {
            isInputNonNumber = true;
            inputCount = count;
            return;
        }
        inputCount = count;
        // 输入状态
        char c = s.charAt(start);
        // A single typed character is marked for removal unless it is an ASCII digit.
        isInputNonNumber = isOtherCharacter(c);
    }

    @Override
    public void afterTextChanged(Editable s) {
        int count = s.length();
        if (isInputNonNumber) {
            // Removes the inserted range, clamped to the text length. The delete calls the watcher
            // again: onTextChanged then sees count 0 and clears the flag before the nested
            // afterTextChanged runs.
            s.delete(inputStart, Math.min(inputStart + inputCount, count));
            return;
        }

        if (count > 0) {
            signBt.setBackgroundResource(R.drawable.alert_confirm_bg);
            signBt.setEnabled(true);
        } else {
            signBt.setBackgroundResource(R.drawable.bt_disable_bg);
            signBt.setEnabled(false);
            return;
        }

        // Growing text gets a space when its length reaches a multiple of 5. For example, typing a
        // fifth digit after "1234" gives length 5, and a space is inserted at index 4 to make
        // "1234 5". The nested call skips its checks through isAddSpace and records length 6.
        if (currentLength < count) {
            if (count % 5 == 0) {
                isAddSpace = true;
                s.insert(count - 1, " ");
            }
        } else if (currentLength > count) {
            if (count % 5 == 0) {
                s.delete(count - 1, count);
            }
        }
        // Stored after any insert or delete above, so the next call compares against the final
        // text.
        currentLength = s.length();
    }

    /**
     * 当观察到绑定卡成功后结束该活动
     */
    @Override
    public void update(Observable o, Object arg) {
        // Any notification from an observed object closes the page, whatever the argument.
        finish();
    }

    /**
     * 当获取到指定银行的信息后，获取选中银行的相应信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of RESULT_OK changes nothing; any other result code is used as a position in
        // bankData.
        if (resultCode == Activity.RESULT_OK) {
            return;
        }
        setBank(bankData.get(resultCode));
    }

    /**
     * 向相应的银行信息中添加图标
     * @param bank 用户已有的银行信息
     * @param isBankCard 当前是可签约银行还是已签约银行，已签约银行需要获取绑卡信息的卡号等信息
     */
    private void addIcon(ArrayList<HashMap<String, String>> bank, boolean isBankCard) {
        // Every map gets Icon as the text form of the drawable id chosen by LogoSelector from
        // CategoryID and BankType.
        for (HashMap<String, String> map : bank) {
            String type = map.get("BankType");
            int icon = LogoSelector.getBankLogo(map.get("CategoryID"), type);
            map.put("Icon", icon + "");
            // 是卡
            if (isBankCard) {
                String cardNum = map.get("BankCardNum");
                // A card without a number keeps no BankName, so its row in the history dialog
                // shows no name.
                if (cardNum == null)
                    continue;
                int length = cardNum.length();
                // Keeps only the last four digits. For example, "6222021234567890" becomes "****
                // **** **** 7890", and BankName becomes "<BankType> ( **** **** **** 7890 )".
                cardNum = "**** **** **** " + cardNum.substring(length - 4);
                map.put("BankName", map.get("BankType") + " ( " + cardNum + " )");
            }
        }
    }

    /**
     * 根据传进来的银行信息初始化信息页面银行信息
     * @param bank 指定的银行信息
     */
    private void setBank(HashMap<String, String> bank) {
        // This bankNum is the value the SIGN_CODE request sends.
        bankNum = bank.get("BankNum");
        String type = bank.get("BankType");
        String id = bank.get("CategoryID");
        bankName.setText(type);
        int resource = LogoSelector.getBankLogo(id, type);
        bankIcon.setImageResource(resource);
    }

    /**
     * 监听了银行的弹出列表，可签约银行被点击时选中该银行并清空卡号
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The card number is cleared because it may not belong to the newly chosen bank.
        cardNumEt.setText("");
        setBank(bankData.get(position));
        bankList.dismiss();
    }

    /**
     * 指纹认证成功，使用保存的密码签约
     */
    @Override
    public void onAuthSucceed() {
        // The fingerprint path signs with the saved login password instead of asking for one.
        password = DataAccess.getPassword();
        utility.startThread(this, SIGN_CODE);
    }

    @Override
    public void onAuthFailed() {

    }

    /**
     * 认证流程异常，调用密码签约
     */
    @Override
    public void onAuthError() {
        // If fingerprint fails with an error, signing falls back to the password dialog.
        showPasswordDialog(this);
    }

    /**
     * 判断字符是否为数字以外的字符。
     * @param c 待检测的字符
     * @return 不是数字返回true，否则返回false
     */
    private boolean isOtherCharacter(char c) {
        // Only ASCII '0' to '9' count as digits; full-width and other Unicode digits are treated
        // as other characters.
        return !(c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6'
                || c == '7' || c == '8' || c == '9');
    }

    /**
     * Handles taps in the history dialog; positions index boundCard.
     */
    private class OnHistoryItemClickedListener implements AdapterView.OnItemClickListener {
        /**
         * 当选定输入框可填写的历史绑定银行卡时，自动填充并让银行信息为已选定状态
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clearing first also resets the watcher's recorded length to 0 through the deletion.
            cardNumEt.setText("");
            HashMap<String, String> map = boundCard.get(position);
            setBank(map);
            historyList.dismiss();
            String cardNum = map.get("BankCardNum");
            if (cardNum == null)
                return;
            // Characters are appended one at a time so each passes the single-character check and
            // gets spacing. Setting the whole number at once would count as a multi-character
            // insert and be deleted.
            for (int i = 0; i < cardNum.length(); i++) {
                char c = cardNum.charAt(i);
                cardNumEt.append(c + "");
            }
        }
    }
}
