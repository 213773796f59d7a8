/*
 * Shows one transaction's details by copying string extras from the starting intent into text
 * views, with no lookup or formatting of its own.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 消费明细界面
 */
public class ConsumeDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_detail);
        setTitleParams(getString(R.string.consume_detail));
        initData();
    }

    /**
     * Each view gets its extra exactly as sent, so the caller must put each key as a String:
     * Money, WalletName, TypeName, BusinessName, WalletMoney, Time, DeviceName and EPName. The
     * balance view shows WalletMoney.
     */
    private void initData() {
        Intent intent = getIntent();

        TextView moneyTV = findViewById(R.id.consume_detail_money);
        TextView walletNameTV = findViewById(R.id.consume_detail_wallet_name);
        TextView typeTV = findViewById(R.id.consume_detail_type);
        TextView timeTV = findViewById(R.id.consume_detail_time);
        TextView balanceTV = findViewById(R.id.consume_detail_balance);
        TextView businessTV = findViewById(R.id.consume_detail_business);
        TextView terminalTV = findViewById(R.id.consume_detail_terminal);
        TextView epTV = findViewById(R.id.consume_detail_ep);

        moneyTV.setText(intent.getStringExtra("Money"));
        walletNameTV.setText(intent.getStringExtra("WalletName"));
        typeTV.setText(intent.getStringExtra("TypeName"));
        businessTV.setText(intent.getStringExtra("BusinessName"));
        balanceTV.setText(intent.getStringExtra("WalletMoney"));
        timeTV.setText(intent.getStringExtra("Time"));
        terminalTV.setText(intent.getStringExtra("DeviceName"));
        epTV.setText(intent.getStringExtra("EPName"));
    }

}
