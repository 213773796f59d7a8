/*
 * Lists wallet balances from the stored "GetWalletMoney" reply: its multiterm entries become the
 * rows of a BalanceAdapter in the balance list.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListView;

import com.lanmenix.adapter.BalanceAdapter;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class Balance extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);
        Utility utility = new Utility(this);
        setTitleParams(getString(R.string.wallet_balance));
        ListView balanceList = (ListView) findViewById(R.id.balance_list);
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        // getMultiterm fills the passed list, so data must be created before the call and is then
        // handed to the adapter.
        utility.getMultiterm("GetWalletMoney", data);
        ArrayList<HashMap<String, String>> rowItems = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> rowTables = new ArrayList<>();
        utility.getRows("GetWalletMoney", rowItems);
        utility.getRowTables("GetWalletMoney", rowTables);
        BalanceAdapter adapter = new BalanceAdapter(this, data);
        balanceList.setAdapter(adapter);
    }
}
