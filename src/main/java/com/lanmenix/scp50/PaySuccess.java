/*
 * Shows the four amounts of a finished payment, read from an earlier stored response. The intent's
 * CategoryID picks which response is read: SCAN, the default, uses one chosen by Type, and any
 * other value uses GetOrderByCode. The back key and the title back button both notify
 * ActivityObservable observers. The change callback then finishes this screen.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmenix.interfaces.OnChangeFinishedListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Utility;

public class PaySuccess extends BaseActivity implements OnChangeFinishedListener, View.OnClickListener {

    public static final int CODE = 1;
    public static final int SCAN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_success);

        Utility utility = new Utility(this);

        setTitle();

        TextView payable = (TextView) findViewById(R.id.pay_success_payable);
        TextView discount = (TextView) findViewById(R.id.pay_success_discount);
        TextView managerFee = (TextView) findViewById(R.id.pay_success_manager);
        TextView realMoney = (TextView) findViewById(R.id.pay_success_real);

        // A missing extra counts as SCAN, and any value other than 2, CODE included, takes the
        // else branch.
        int categoryID = getIntent().getIntExtra("CategoryID", SCAN);

        if (categoryID == SCAN) {
            String address;
            String type = getIntent().getStringExtra("Type");
            // Type selects the stored response: null or "3" gives QRPay, "2" gives DeductMoney,
            // and any other value, e.g. "1", gives OfflineQRPay.
            if (type == null || type.equals("3")) {
                address = "QRPay";
            } else if (type.equals("2")) {
                address = "DeductMoney";
            } else {
                address = "OfflineQRPay";
            }

            // Each amount is copied as stored text without formatting, and both branches read the
            // same four field names.
            String money = utility.getBasicField(address, "NeedMoney");
            payable.setText(money);

            money = utility.getBasicField(address, "Discount");
            discount.setText(money);

            money = utility.getBasicField(address, "ManagerFee");
            managerFee.setText(money);

            money = utility.getBasicField(address, "RealMoney");
            realMoney.setText(money);
        } else {
            String money = utility.getBasicField("GetOrderByCode", "NeedMoney");
            payable.setText(money);

            money = utility.getBasicField("GetOrderByCode", "Discount");
            discount.setText(money);

            money = utility.getBasicField("GetOrderByCode", "ManagerFee");
            managerFee.setText(money);

            money = utility.getBasicField("GetOrderByCode", "RealMoney");
            realMoney.setText(money);
        }
    }

    @Override
    public void onChangeFinished() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() closes this screen first, and registered observers are then
        // notified through notifyChanged.
        super.onBackPressed();
        ActivityObservable.getInstance().notifyChanged(this);
    }

    @Override
    public void onClick(View view) {
        // Only the title back button gets this listener, in setTitle. Unlike onBackPressed it does
        // not finish here and leaves that to onChangeFinished.
        ActivityObservable.getInstance().notifyChanged(this);
    }

    private void setTitle() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        TextView resultMsg = (TextView) findViewById(R.id.result_msg);
        ImageButton backButton = (ImageButton) findViewById(R.id.title_back);

        titleText.setText(R.string.deal_detail);
        resultMsg.setText(R.string.pay_success);

        backButton.setOnClickListener(this);
    }
}
