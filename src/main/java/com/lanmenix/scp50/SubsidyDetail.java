/*
 * Shows one subsidy record as read-only text; every value comes from string extras on the
 * launching intent and is copied into its TextView once, in onCreate.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SubsidyDetail extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subsidy_detail);

        setTitleParams(getString(R.string.subsidy_detail));

        initData();
    }

    /**
     * Each view shows the extra with the matching key, such as Money, WalletName, TypeName,
     * Status, WalletMoney, Time, BatchNum and EPName. No request is made and nothing is formatted.
     */
    private void initData(){
        Intent intent = getIntent();
        TextView money = (TextView)findViewById(R.id.subsidy_detail_money);
        TextView walletName = (TextView) findViewById(R.id.subsidy_detail_wallet_name);
        TextView type = (TextView)findViewById(R.id.subsidy_detail_type);
        TextView time = (TextView)findViewById(R.id.subsidy_detail_time);
        TextView balance = (TextView)findViewById(R.id.subsidy_detail_balance);
        TextView status = (TextView)findViewById(R.id.subsidy_detail_status);
        TextView batch = (TextView)findViewById(R.id.subsidy_detail_batch);
        TextView ep = (TextView) findViewById(R.id.subsidy_detail_ep);
        money.setText(intent.getStringExtra("Money"));
        walletName.setText(intent.getStringExtra("WalletName"));
        type.setText(intent.getStringExtra("TypeName"));
        status.setText(intent.getStringExtra("Status"));
        balance.setText(intent.getStringExtra("WalletMoney"));
        time.setText(intent.getStringExtra("Time"));
        batch.setText(intent.getStringExtra("BatchNum"));
        ep.setText(intent.getStringExtra("EPName"));
    }
}
