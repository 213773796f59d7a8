/*
 * Displays one recharge record whose fields all arrive as intent string extras, with no request
 * made here. The bank card number is shown masked. Its row is hidden when the number is missing or
 * too short to mask.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RechargeDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_detail);

        setTitleParams(getString(R.string.recharge_detail));

        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        TextView money = (TextView) findViewById(R.id.recharge_detail_money);
        TextView walletNameTV = (TextView) findViewById(R.id.recharge_detail_wallet_name);
        TextView typeTV = (TextView) findViewById(R.id.recharge_detail_type);
        TextView timeTV = (TextView) findViewById(R.id.recharge_detail_time);
        TextView balanceTV = (TextView) findViewById(R.id.recharge_detail_balance);
        TextView bankNameTV = (TextView) findViewById(R.id.recharge_detail_bank_name);
        TextView bankCardNumTV = (TextView) findViewById(R.id.recharge_detail_bank_card_num);
        TextView channelTV = (TextView) findViewById(R.id.recharge_detail_ditch);
        TextView epTV = (TextView) findViewById(R.id.recharge_detail_ep);

        // A missing extra gives null, which setText shows as an empty view.
        money.setText(intent.getStringExtra("Money"));
        walletNameTV.setText(intent.getStringExtra("WalletName"));
        typeTV.setText(intent.getStringExtra("TypeName"));
        channelTV.setText(intent.getStringExtra("TransInterfaceType"));
        bankNameTV.setText(intent.getStringExtra("BankName"));
        balanceTV.setText(intent.getStringExtra("WalletMoney"));
        timeTV.setText(intent.getStringExtra("Time"));
        epTV.setText(intent.getStringExtra("EPName"));

        String bankCardNum = intent.getStringExtra("BankCardNum");
        // A number under four characters cannot give the leading and trailing groups, so the row
        // and its divider line are removed from the layout with GONE.
        if (bankCardNum == null || bankCardNum.length() < 4) {
            LinearLayout bankCardNumArea = (LinearLayout) findViewById(R.id.recharge_detail_bank_card_num_area);
            ImageView bankCardNumLine = (ImageView) findViewById(R.id.recharge_detail_bank_card_num_line);
            bankCardNumArea.setVisibility(View.GONE);
            bankCardNumLine.setVisibility(View.GONE);
        } else {
            // Keeps the first and last four characters, e.g. "1234567890123456" becomes "1234 ****
            // **** 3456". A number of exactly four repeats itself, so "1234" gives "1234 **** ****
            // 1234".
            bankCardNum = bankCardNum.substring(0, 4) + " **** **** " + bankCardNum.substring(bankCardNum.length() - 4);
            bankCardNumTV.setText(bankCardNum);
        }
    }
}
