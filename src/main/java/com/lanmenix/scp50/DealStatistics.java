/*
 * Shows one month's bill breakdown for an account. onCreate reads the month and EPID from the
 * launching intent, sets up a RecyclerView, and starts a request through utility.startThread.
 * onCommunication sends GetDealSum and then CensusCtWallet. onSucceed flattens the category rows,
 * their detail tables and the wallet tally into listData, tagging each map with a Type code: "2"
 * for headers, "0", "1" and "3" for details, and "4" for wallet rows. consumeData, listData and
 * countWalletData are created once in onCreate and handed to the adapter, so they are filled in
 * place rather than replaced.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.adapter.DealStatisticsAdapter;
import com.lanmenix.adapter.DealStatisticsDecoration;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.LogoSelector;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class DealStatistics extends BaseActivity implements OnCommunicationListener {
    private Utility utility;

    /**
     * Two-digit year followed by two-digit month, the form sent with both requests.
     */
    private String month;
    private String epID;
    private ArrayList<HashMap<String, String>> listData;
    /**
     * Detail rows of category "1", passed to the adapter alongside listData.
     */
    private ArrayList<HashMap<String, String>> consumeData;
    /**
     * Filled by onCommunication from the CensusCtWallet reply; it stays empty when that request
     * fails.
     */
    private ArrayList<HashMap<String, String>> countWalletData;
    private DealStatisticsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_statistics);
        utility = new Utility(this);
        setTitleParams(getString(R.string.month_bill));

        TextView tvMonth = (TextView) findViewById(R.id.deal_statistics_month);
        TextView tvYear = (TextView) findViewById(R.id.deal_statistics_year);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.deal_statistics_list);

        Intent intent = getIntent();
        epID = intent.getStringExtra("EPID");
        String getMonth = intent.getStringExtra("Month");
        // Without a Month extra the lists and adapter are never created and no request is started.
        if (getMonth == null) {
            return;
        }

        // For a Month of the form yyyy-MM, characters 2-3 are the year's last two digits and
        // characters 5-6 the month, giving yyMM.
        month = getMonth.substring(2, 4) + getMonth.substring(5, 7);
        tvMonth.setText(getMonth.substring(5, 7));
        // Appends the year as "20" plus its two digits to whatever text the view already holds.
        tvYear.append("20" + getMonth.substring(2, 4));

        listData = new ArrayList<>();
        consumeData = new ArrayList<>();
        countWalletData = new ArrayList<>();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(DealStatistics.this);
        adapter = new DealStatisticsAdapter(this, consumeData, listData);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DealStatisticsDecoration(this));
        recyclerView.setAdapter(adapter);

        // Both requests need month and epID, so the thread starts only after they are set.
        utility.startThread(DealStatistics.this);
    }

    @Override
    public boolean onCommunication(int requestCode) {
        String getDealSum = Command.getDealSumCommand(DataAccess.getAccNum(), month, epID);
        boolean result = utility.request("GetDealSum", getDealSum);
        // A CensusCtWallet failure still returns true, because only GetDealSum decides success;
        // the page then shows no wallet section.
        if (result) {
            getDealSum = Command.censusCtWalletCommand(DataAccess.getAccNum(), month, epID);
            result = utility.request("CensusCtWallet", getDealSum);
            if (result) {
                utility.getMultiterm("CensusCtWallet", countWalletData);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSucceed(int requestCode) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> rowTables = new ArrayList<>();
        // rows and rowTables are index-aligned: rowTables.get(i) holds the detail maps of category
        // row i.
        utility.getRows("GetDealSum", rows);
        utility.getRowTables("GetDealSum", rowTables);
        for (int i = 0; i < rows.size(); i++) {
            // Each category row is copied and tagged "2" to act as the section header ahead of its
            // details.
            HashMap<String, String> row = new HashMap<>(rows.get(i));
            row.put("Type", "2");
            listData.add(row);

            String category = row.get("CategoryID");
            if (category == null) {
                return;
            }

            // consumeData gets the original detail maps, while listData gets the tagged copies
            // made below.
            if (category.equals("1")) {
                consumeData.addAll(rowTables.get(i));
            }

            // For category "1", only the first detail is tagged "0" and later ones fall through to
            // "3". With three consume details, the types run 0, 3, 3.
            boolean hasAdded = false;
            for (int j = 0; j < rowTables.get(i).size(); j++) {
                HashMap<String, String> info = new HashMap<>(rowTables.get(i).get(j));
                if (category.equals("1") && !hasAdded) {
                    info.put("Type", "0");
                    hasAdded = true;
                } else if (category.equals("2")) {
                    addRechargeIcon(info);
                    info.put("Type", "1");
                } else {
                    info.put("Type", "3");
                }
                listData.add(info);
            }
        }

        // The wallet section is a header built here with CategoryID "5", followed by each wallet
        // map, which is tagged "4" in place.
        if (countWalletData.size() != 0) {
            HashMap<String, String> countWalletTitle = new HashMap<>();
            countWalletTitle.put("CategoryID", "5");
            countWalletTitle.put("Type", "2");
            listData.add(countWalletTitle);
            for (HashMap<String, String> map:countWalletData) {
                map.put("Type", "4");
                listData.add(map);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailed(int requestCode) {
        utility.showErrorMsg();
    }

    /**
     * Picks the Icon for a recharge detail; a detail missing BankName or TypeNum gets no icon.
     */
    private void addRechargeIcon(HashMap<String, String> info) {
        String bankName = info.get("BankName");
        String typeNum = info.get("TypeNum");
        if (bankName == null || typeNum == null) {
            return;
        }

        // Icon values are drawable resource ids
        if (bankName.equals("")) {
            // Without a bank name, the icon depends on TypeNum: "36" has its own drawable and
            // every other value gets the generic one.
            switch (typeNum) {
                case "36":
                    info.put("Icon", "" + R.drawable.recharge_type_36);
                    break;
                default:
                    info.put("Icon", "" + R.drawable.recharge_type_other);
                    break;
            }
        } else {
            addBankIcon(info);
        }
    }

    /**
     * Bank recharges take the logo LogoSelector returns for the bank category and name, and show
     * the bank name as the type label.
     */
    private void addBankIcon(HashMap<String, String> info) {
        String bankCategoryID = info.get("BankCategoryID");
        String bankName = info.get("BankName");
        info.put("Icon", "" + LogoSelector.getBankLogo(bankCategoryID, bankName));
        info.put("TypeName", bankName);
    }
}
