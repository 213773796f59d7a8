/*
 * Collects a recharge amount and a target wallet, asks the server for a payment page address and
 * opens it in OtherWayPay. Amount buttons fill the money field. The wallet row opens WalletChoose,
 * and the position it returns selects from the same stored GetBankTransferWallet list. The next
 * button sends GetOtherPayUrl using the fields that setWalletData set. Once the page opens, this
 * screen joins ActivityObservable and finishes when notified.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmenix.adapter.RechargeCashierAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCashierBoxCheckedListener;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RechargeCashier extends BaseActivity implements OnCashierBoxCheckedListener, OnCommunicationListener,
        View.OnClickListener, Observer {

    private Utility utility;

    private MoneyEditText monET;
    private TextView walletTV;
    private TextView walletBalanceTV;

    /**
     * Preset amounts in grid order; the adapter reports a position into this list.
     */
    private List<Map<String, String>> monBoxData;
    private ArrayList<HashMap<String, String>> walletData;

    /**
     * These values go into the pay-URL request. epId comes from the intent, while walletNum and
     * cardAccNum come from the selected wallet, so they stay null while no wallet is stored.
     */
    private String epId;
    private String walletNum;
    private String cardAccNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_cashier);

        utility = new Utility(this);

        GridView monCheckGrid = (GridView) this.findViewById(R.id.recharge_cashier_money_check);
        walletTV = (TextView) this.findViewById(R.id.recharge_cashier_wallet);
        walletBalanceTV = (TextView) findViewById(R.id.recharge_balance);
        monET = (MoneyEditText) this.findViewById(R.id.recharge_cashier_money);

        epId = getIntent().getStringExtra("EPID");

        initData();
        RechargeCashierAdapter adapter = new RechargeCashierAdapter(this, monBoxData, this);
        monCheckGrid.setAdapter(adapter);

        walletData = new ArrayList<>();
        utility.getMultiterm("GetBankTransferWallet", walletData);
        setWalletData(0);

        setTitleParams("充值");
    }

    private void setWalletData(int position) {
        // An empty list leaves the labels and fields unchanged. Otherwise position must lie within
        // the list: 0 from onCreate, or a position returned by WalletChoose.
        if (walletData.size() == 0) {
            return;
        }
        HashMap<String, String> data = walletData.get(position);
        // The label joins the card and wallet names, e.g. CardName A and WalletName B show as "A -
        // B".
        walletTV.setText(data.get("CardName") + " - " + data.get("WalletName"));
        walletNum = data.get("WalletNum");
        walletBalanceTV.setText(data.get("WalletMoney"));
        cardAccNum = data.get("CardAccNum");
    }

    /**
     * 初始化充值金额CheckBox的值
     */
    private void initData() {
        monBoxData = new ArrayList<>();
        Map<String, String> map;

        map = new HashMap<>();
        // TypeName is the button label and Value is the plain number copied into the money field,
        // e.g. the 50 button puts "50" there.
        map.put("TypeName", "10元");
        map.put("Value", "10");
        monBoxData.add(map);

        map = new HashMap<>();
        map.put("TypeName", "20元");
        map.put("Value", "20");
        monBoxData.add(map);

        map = new HashMap<>();
        map.put("TypeName", "30元");
        map.put("Value", "30");
        monBoxData.add(map);

        map = new HashMap<>();
        map.put("TypeName", "50元");
        map.put("Value", "50");
        monBoxData.add(map);

        map = new HashMap<>();
        map.put("TypeName", "100元");
        map.put("Value", "100");
        monBoxData.add(map);

        map = new HashMap<>();
        map.put("TypeName", "200元");
        map.put("Value", "200");
        monBoxData.add(map);
    }

    @Override
    public void onCashierBoxChecked(int position) {
        monET.setText(monBoxData.get(position).get("Value"));
    }

    @Override
    public void onClick(View view) {
        // Only an empty field is rejected, and the text is sent as typed. Every other view routed
        // to this listener opens the wallet chooser with request code 1.
        if (view.getId() == R.id.recharge_cashier_next) {
            if (monET.getText().toString().equals("")) {
                utility.showToast("请输入充值金额");
                return;
            }
            utility.showProgressDialog();
            utility.startThread(this);
        } else {
            Intent intent = new Intent(this, WalletChoose.class);
            intent.putExtra("Type", "GetBankTransferWallet");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, e.g. after cancel, is ignored, and so is a missing position,
        // which reads as -1. requestCode and resultCode are not checked.
        if (data == null) {
            return;
        }
        int position = data.getIntExtra("position", -1);
        if (position < 0) {
            return;
        }
        setWalletData(position);
    }

    @Override
    public boolean onCommunication(int what) {
        // Sends the amount as typed, along with the account number, selected card account, EPID,
        // wallet number and a fixed callback address.
        String content = Command.getOtherPayUrlCommand(DataAccess.getAccNum(), cardAccNum, epId, walletNum,
                monET.getText().toString(), "callback://lanmenixPayCallBack");
        return utility.request("GetOtherPayUrl", content);
    }

    @Override
    public void onSucceed(int what) {
        utility.dismissProgressDialog();
        String url = utility.getBasicField("GetOtherPayUrl", "Url");
        Intent intent = new Intent(this, OtherWayPay.class);
        intent.putExtra("Url", url);
        startActivity(intent);
        // The observer is added only after the page opens, so a failed request leaves this screen
        // open for another try.
        ActivityObservable.getInstance().addObserver(this);
    }

    @Override
    public void onFailed(int what) {
        // Only hides the progress dialog; no error text is shown.
        utility.dismissProgressDialog();
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }
}
