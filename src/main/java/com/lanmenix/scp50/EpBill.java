/*
 * Lists an account's deals grouped by month in an expandable list with a pinned month header,
 * pull-to-refresh and paging. Every network call goes through utility.startThread with a request
 * code: onCommunication sends the matching command, and onSucceed or onFailed route the result.
 * BILL_CODE pages arrive COUNT rows at a time from beginRec, and update merges each page into
 * groupData and childData, joining a month that is split across pages. Tapping a month opens
 * DealStatistics. Tapping a deal stores it in dealData, year and payRecNum, fetches its detail by
 * FeeCategory, then opens the matching detail screen with both sets of fields.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanmenix.adapter.NormalExpandableListAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.PinnedHeaderListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class EpBill extends BaseActivity implements OnCommunicationListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, OnLoadingListener, PtrHandler, PinnedHeaderListView.OnHeaderUpdateListener {
    private Utility utility;

    /**
     * Set while a GetDealRec page is in flight, so onLoading does not start a second one.
     */
    private boolean isQuerying;
    /**
     * Set to "0" when no EPID extra is given; onGroupClick then treats the bill as the user's own
     * account.
     */
    private String epID;
    private PtrClassicFrameLayout refreshLayout;
    private PinnedHeaderListView listView;
    /**
     * childData.get(i) holds the deals of the month in groupData.get(i), so the two lists are kept
     * index-aligned.
     */
    private ArrayList<HashMap<String, String>> groupData;
    private ArrayList<ArrayList<HashMap<String, String>>> childData;
    private NormalExpandableListAdapter adapter;
    /**
     * dealData, year and payRecNum remember the tapped deal while its detail request runs, so
     * goToDetailPage can read them.
     */
    private HashMap<String, String> dealData;
    /**
     * 1-based index of the first record of the next page.
     */
    private int beginRec = 1;
    private String year;
    private String payRecNum;

    /**
     * Request codes passed to startThread and back to the callbacks; STATISTICS_CODE is used only
     * with startActivityForResult.
     */
    private static final int BILL_CODE = 1;
    private static final int CONSUME_CODE = 2;
    private static final int RECHARGE_CODE = 3;
    private static final int SUBSIDY_CODE = 4;
    private static final int TRANSFER_CODE = 5;
    private static final int STATISTICS_CODE = 6;

    /**
     * Number of records asked for per page, and the step added to beginRec.
     */
    private static final int COUNT = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_bill);
        utility = new Utility(this);
        setTitleParams(getString(R.string.bill_page));

        listView = (PinnedHeaderListView) findViewById(R.id.my_deal_list);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.my_deal_refresh_layout);
        refreshLayout.setPtrHandler(this);
        setListView();
        listView.setOnLoadingListener(this);
        epID = getIntent().getStringExtra("EPID");
        // A missing or empty EPID becomes "0", the value onGroupClick checks.
        if (epID == null || epID.equals("")) {
            epID = "0";
        }
        refreshList();
    }

    private void setListView() {
        groupData = new ArrayList<>();
        childData = new ArrayList<>();

        // The key arrays map by position onto the view id arrays: Month goes to the group title,
        // and Day, Time, Icon, TypeName, EPName and Money go to the child views.
        adapter = new NormalExpandableListAdapter(EpBill.this, groupData, R.layout.my_deal_group_item,
                new String[]{"Month"}, new int[]{R.id.my_deal_group_item_month}, childData,
                R.layout.my_deal_child_item,
                new String[]{"Day", "Time", "Icon", "TypeName", "EPName", "Money"},
                new int[]{R.id.my_deal_child_item_day, R.id.my_deal_child_item_time, R.id.my_deal_child_item_icon,
                        R.id.my_deal_child_item_type, R.id.my_deal_child_item_ep, R.id.my_deal_child_item_money});
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnHeaderUpdateListener(this);
        // getData makes the header visible once a page has been handled.
        listView.setHeaderVisibility(false);
    }

    /**
     * Restarts paging from record 1 with empty lists; used on create, on pull-to-refresh and on
     * return from DealStatistics.
     */
    private void refreshList() {
        beginRec = 1;
        groupData.clear();
        childData.clear();
        adapter.notifyDataSetChanged();
        listView.showFooterView();
        utility.startThread(this, BILL_CODE);
    }

    private void getData() {
        // During a pull-to-refresh the lists are cleared again here, just before the fresh first
        // page is added.
        if (refreshLayout.isRefreshing()) {
            groupData.clear();
            childData.clear();
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> rowTables = new ArrayList<>();
        utility.getRows("GetDealRec", rows);
        utility.getRowTables("GetDealRec", rowTables);
        // An empty page ends loading but still advances beginRec below.
        if (rows.size() == 0 || rowTables.size() == 0) {
            listView.loadFinish();
            listView.setHeaderVisibility(true);
        } else {
            addIconToChild(rows, rowTables);
            update(rows, rowTables);
            adapter.notifyDataSetChanged();

            // onGroupClick consumes group taps, so groups cannot be toggled by the user; every
            // group is expanded here after each page.
            for (int i = 0; i < groupData.size(); i++) {
                listView.expandGroup(i);
            }
            listView.loadFinish();
            listView.setHeaderVisibility(true);
        }

        // Advances by COUNT whatever the page held, so pages start at 1, 16, 31 and so on.
        beginRec += COUNT;
    }

    /**
     * Appends a page's month rows, skipping the first when it repeats the last shown month, and
     * returns whether it skipped so update knows to merge the first child list.
     */
    private boolean updateGroup(ArrayList<HashMap<String, String>> rows) {
        boolean isContained = isContain(rows);
        for (int i = isContained ? 1 : 0; i < rows.size(); i++) {
            groupData.add(rows.get(i));
        }
        return isContained;
    }

    /**
     * True only when both lists are non-empty and the last shown Month equals the page's first
     * Month; a missing Month never matches.
     */
    private boolean isContain(ArrayList<HashMap<String, String>> rows) {
        if (groupData.size() == 0 || rows.size() == 0) {
            return false;
        }

        String groupLast = groupData.get(groupData.size() - 1).get("Month");
        String rowsFirst = rows.get(0).get("Month");
        if (groupLast == null || rowsFirst == null) {
            return false;
        }

        return groupLast.equals(rowsFirst);
    }

    /**
     * Example: the shown months end with M, and the next page holds M then N. M's row is dropped,
     * its deals are appended to the last child list, and N with its deals is added as a new group.
     */
    private void update(ArrayList<HashMap<String, String>> groups, ArrayList<ArrayList<HashMap<String, String>>> children) {
        boolean isContained = updateGroup(groups);
        for (int i = 0; i < children.size(); i++) {
            if (i == 0 && isContained) {
                // Merging into the last list keeps childData aligned with groupData, which gained
                // no row for the repeated month.
                childData.get(childData.size() - 1).addAll(children.get(0));
            } else {
                childData.add(children.get(i));
            }
        }
    }

    /**
     * Runs before update, so both the shown months and the new page's months are in the yyyy-MM
     * form that isContain compares.
     */
    private void addIconToChild(ArrayList<HashMap<String, String>> rows, ArrayList<ArrayList<HashMap<String, String>>> rowTables) {
        for (int i = 0; i < rows.size(); i++) {
            ArrayList<HashMap<String, String>> childRows = rowTables.get(i);
            String month = rows.get(i).get("Month");
            if (month == null) {
                continue;
            }

            // Turns a yyyyMM month into yyyy-MM; this value is shown in the headers and later
            // passed to DealStatistics.
            month = month.substring(0, 4) + "-" + month.substring(4, 6);
            rows.get(i).put("Month", month);

            // Icon values are drawable resource ids
            for (int j = 0; j < childRows.size(); j++) {
                HashMap<String, String> row = childRows.get(j);
                String money = row.get("Money");
                // A missing Money or one with a leading minus sign is shown as outgoing; anything
                // else is shown as income.
                if (money == null) {
                    row.put("Icon", "" + R.drawable.deal_outgoing);
                } else if (money.startsWith("-")) {
                    row.put("Icon", "" + R.drawable.deal_outgoing);
                } else {
                    row.put("Icon", "" + R.drawable.deal_income);
                }
            }
        }
    }

    @Override
    public boolean onCommunication(int requestCode) {
        boolean result;
        switch (requestCode) {
            // Asks for COUNT records starting at beginRec for epID; the other arguments are passed
            // as fixed values.
            case BILL_CODE:
                isQuerying = true;
                String getDealRec = Command.getDealRec(DataAccess.getAccNum(), "0", epID, "0", "-1", beginRec + "", COUNT
                        + "");
                result = utility.request("GetDealRec", getDealRec);
                break;

            // The four detail requests send the same command for payRecNum, which onChildClick
            // sets, but store their replies under different names that the set*Data methods read.
            case CONSUME_CODE:
                getDealRec = Command.getDealDetailCommand(payRecNum);
                result = utility.request("GetConsumptionDetail", getDealRec);
                break;

            case RECHARGE_CODE:
                getDealRec = Command.getDealDetailCommand(payRecNum);
                result = utility.request("GetRechargeDetail", getDealRec);
                break;

            case SUBSIDY_CODE:
                getDealRec = Command.getDealDetailCommand(payRecNum);
                result = utility.request("GetSubsidyDetail", getDealRec);
                break;

            case TRANSFER_CODE:
                getDealRec = Command.getDealDetailCommand(payRecNum);
                result = utility.request("GetTransferDetail", getDealRec);
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onSucceed(int requestCode) {
        // A page result is merged into the list, and both the refresh spinner and isQuerying are
        // reset; any other code is a detail reply.
        if (requestCode == BILL_CODE) {
            getData();
            refreshLayout.refreshComplete();
            isQuerying = false;
        } else {
            goToDetailPage(requestCode);
        }
    }

    @Override
    public void onFailed(int requestCode) {
        // Page failures show the error message in the list's loading footer and release
        // isQuerying; detail failures use the general error display.
        utility.dismissProgressDialog();
        if (requestCode == BILL_CODE) {
            refreshLayout.refreshComplete();
            listView.loadError(utility.getMsg());
            isQuerying = false;
            return;
        }

        utility.showErrorMsg();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // epID "0" means the user's own account, so its account number is sent with AccType "1";
        // otherwise epID goes as CardAccNum with AccType "2".
        Intent intent = new Intent(EpBill.this, DealStatistics.class);
        intent.putExtra("EPID", epID);
        intent.putExtra("Month", groupData.get(groupPosition).get("Month"));
        if (epID.equals("0")) {
            intent.putExtra("CardAccNum", DataAccess.getAccNum());
            intent.putExtra("AccType", "1");
        } else {
            intent.putExtra("CardAccNum", epID);
            intent.putExtra("AccType", "2");
        }
        intent.putExtra("Month", groupData.get(groupPosition).get("Month"));
        // Returning true consumes the click, so the list does not expand or collapse the group.
        startActivityForResult(intent, STATISTICS_CODE);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // These fields are stored before the request starts, because goToDetailPage reads them
        // when the reply arrives. A deal without FeeCategory opens nothing.
        dealData = childData.get(groupPosition).get(childPosition);
        String category = dealData.get("FeeCategory");
        year = groupData.get(groupPosition).get("Month");
        payRecNum = dealData.get("PayRecNum");
        if (category != null) {
            queryDealDetail(category);
        }

        return true;
    }

    private void setIntentData(Intent intent) {
        String time = dealData.get("Day");
        if (time == null) {
            return;
        }

        // Builds the date from the group's yyyy-MM, a dash, and Day after every occurrence of
        // Day's last character is removed; the deal's Time follows after a space.
        time = year + "-" + time.replace("" + time.charAt(time.length() - 1), "");
        intent.putExtra("Time", time + " " + dealData.get("Time"));
        intent.putExtra("Money", dealData.get("Money"));
        intent.putExtra("TypeName", dealData.get("TypeName"));
        intent.putExtra("EPName", dealData.get("EPName"));
    }

    /**
     * Fields common to every deal go on the intent first; the request code then picks the detail
     * screen and the extra fields read from the stored reply.
     */
    private void goToDetailPage(int requestCode) {
        Intent intent = new Intent();
        setIntentData(intent);

        switch (requestCode) {
            case CONSUME_CODE:
                intent.setClass(EpBill.this, ConsumeDetail.class);
                setConsumeData(intent);
                startActivity(intent);
                break;

            case RECHARGE_CODE:
                intent.setClass(EpBill.this, RechargeDetail.class);
                setRechargeData(intent);
                startActivity(intent);
                break;

            case SUBSIDY_CODE:
                intent.setClass(EpBill.this, SubsidyDetail.class);
                setSubsidyData(intent);
                startActivity(intent);
                break;

            case TRANSFER_CODE:
                intent.setClass(EpBill.this, TransferDetail.class);
                setTransferData(intent);
                startActivity(intent);
                break;

            default:

                break;
        }
    }

    private void setConsumeData(Intent intent) {
        String walletName = utility.getBasicField("GetConsumptionDetail", "WalletName");
        String walletMoney = utility.getBasicField("GetConsumptionDetail", "WalletMoney");
        String deviceName = utility.getBasicField("GetConsumptionDetail", "DeviceName");
        String businessName = utility.getBasicField("GetConsumptionDetail", "BusinessName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("BusinessName", businessName);
    }

    private void setTransferData(Intent intent) {
        String walletName = utility.getBasicField("GetTransferDetail", "WalletName");
        String walletMoney = utility.getBasicField("GetTransferDetail", "WalletMoney");
        String accName = utility.getBasicField("GetTransferDetail", "AccName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("AccName", accName);
    }

    private void setSubsidyData(Intent intent) {
        String walletName = utility.getBasicField("GetSubsidyDetail", "WalletName");
        String walletMoney = utility.getBasicField("GetSubsidyDetail", "WalletMoney");
        String batchNum = utility.getBasicField("GetSubsidyDetail", "BatchNum");
        String status = utility.getBasicField("GetSubsidyDetail", "Status");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BatchNum", batchNum);
        intent.putExtra("Status", status);
    }

    private void setRechargeData(Intent intent) {
        String walletName = utility.getBasicField("GetRechargeDetail", "WalletName");
        String walletMoney = utility.getBasicField("GetRechargeDetail", "WalletMoney");
        String bankName = utility.getBasicField("GetRechargeDetail", "BankName");
        String bankCardNum = utility.getBasicField("GetRechargeDetail", "BankCardNum");
        String prepayType = utility.getBasicField("GetRechargeDetail", "TransInterfaceType");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BankName", bankName);
        intent.putExtra("BankCardNum", bankCardNum);
        intent.putExtra("TransInterfaceType", prepayType);
    }

    /**
     * FeeCategory "1" to "4" choose the consumption, recharge, subsidy or transfer detail; other
     * values do nothing.
     */
    private void queryDealDetail(String category) {
        switch (category) {
            case "1":
                utility.startThread(EpBill.this, CONSUME_CODE);
                break;
            case "2":
                utility.startThread(EpBill.this, RECHARGE_CODE);
                break;
            case "3":
                utility.startThread(EpBill.this, SUBSIDY_CODE);
                break;
            case "4":
                utility.startThread(EpBill.this, TRANSFER_CODE);
                break;
            default:

                break;
        }
    }

    @Override
    public void onLoading() {
        // Skips a scroll-triggered load while a page request is still running.
        if (isQuerying) {
            return;
        }

        // AllRecSum comes from the last GetDealRec response; when it is absent the page is
        // requested again. With AllRecSum 40, pages start at 1, 16 and 31; then beginRec is 46 > 40
        // and loading stops.
        String allRecSum = utility.getBasicField("GetDealRec", "AllRecSum");
        if (allRecSum != null && !allRecSum.isEmpty()) {
            int count = Integer.parseInt(allRecSum);
            if (count < beginRec) {
                listView.loadFinish();
                return;
            }
        }

        // Set here as well as in onCommunication, so the flag holds before the thread begins.
        isQuerying = true;
        utility.startThread(EpBill.this, BILL_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries data triggers a reload from the first page; the request code
        // is not checked.
        if (data == null) {
            return;
        }

        listView.setHeaderVisibility(false);
        refreshList();
    }

    @Override
    public View getPinnedHeader() {
        // Uses the group row layout so the pinned header looks like a month row; passing false for
        // attachToRoot leaves adding the view to the list.
        View view = LayoutInflater.from(this).inflate(R.layout.my_deal_group_item, (ViewGroup) getWindow().getDecorView()
                .getRootView(), false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void updatePinnedHeader(View headerView, int position) {
        if (groupData == null || groupData.size() == 0) {
            return;
        }

        TextView tvGroup = (TextView) headerView.findViewById(R.id.my_deal_group_item_month);
        // position is a group index, and the header shows that group's month.
        tvGroup.setText(groupData.get(position).get("Month"));
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Refresh is allowed only when the library's default check says the content can be pulled
        // down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        refreshList();
    }
}
