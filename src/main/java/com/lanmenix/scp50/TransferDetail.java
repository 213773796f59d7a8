/*
 * Displays one transfer record by copying seven string extras from the launching intent into
 * matching text views. The record fields are not re-queried here; any extra that is missing shows
 * as empty text.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class TransferDetail extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_detail);

        setTitleParams(getString(R.string.transfer_detail));

        initData();
    }

    /**
     * 获取intent内容进行显示
     */
    private void initData() {
        Intent intent = getIntent();
        TextView moneytv = (TextView) findViewById(R.id.transfer_detail_money);
        TextView walletNametv = (TextView) findViewById(R.id.transfer_detail_wallet_name);
        TextView timetv = (TextView) findViewById(R.id.transfer_detail_time);
        TextView typetv = (TextView) findViewById(R.id.transfer_detail_type);
        TextView balancetv = (TextView) findViewById(R.id.transfer_detail_balance);
        TextView walletOthertv = (TextView) findViewById(R.id.transfer_detail_wallet_other);
        TextView eptv = (TextView) findViewById(R.id.transfer_detail_ep);

        // The extras are plain strings, so the caller must supply already formatted money and time
        // text.
        moneytv.setText(intent.getStringExtra("Money"));
        walletNametv.setText(intent.getStringExtra("WalletName"));
        typetv.setText(intent.getStringExtra("TypeName"));
        balancetv.setText(intent.getStringExtra("WalletMoney"));
        timetv.setText(intent.getStringExtra("Time"));
        // The counterpart account is read from the "AccName" extra, and the merchant name from
        // "EPName".
        walletOthertv.setText(intent.getStringExtra("AccName"));
        eptv.setText(intent.getStringExtra("EPName"));
    }
}
