/*
 * Shows the account's deal records as a month-grouped, pinned-header expandable list that supports
 * pull-to-refresh, paging and a type filter. A page request passes a request code to
 * utility.startThread with this fragment as the listener. onCommunication builds and sends the
 * request for that code, and onSucceed or onFailed handles the result. List pages are merged into
 * groupData and childData, which the adapter shares. Tapping a row saves that row in fields, runs
 * a detail query chosen by its FeeCategory, and then opens the matching detail page from the
 * stored response.
 */
package com.lanmenix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmenix.adapter.NormalExpandableListAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.scp50.ConsumeDetail;
import com.lanmenix.scp50.DealFilter;
import com.lanmenix.scp50.DealStatistics;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.RechargeDetail;
import com.lanmenix.scp50.SubsidyDetail;
import com.lanmenix.scp50.TransferDetail;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.PinnedHeaderListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MyDeal extends Fragment implements OnCommunicationListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, OnLoadingListener,
        View.OnClickListener, PtrHandler,
        PinnedHeaderListView.OnHeaderUpdateListener {
    /**
     * Page size, sent as the record count of each GetDealRec request and added to beginRec after
     * every page.
     */
    private static final int COUNT = 15;
    /**
     * Request codes 1 to 5 go through onCommunication; 6 and 7 are only used with
     * startActivityForResult, and onActivityResult acts only on FILTER_CODE.
     */
    private static final int BILL_CODE = 1;
    private static final int CONSUME_CODE = 2;
    private static final int RECHARGE_CODE = 3;
    private static final int SUBSIDY_CODE = 4;
    private static final int TRANSFER_CODE = 5;
    private static final int STATISTICS_CODE = 6;
    private static final int FILTER_CODE = 7;
    private PinnedHeaderListView listView;
    private Context context;
    private Utility utility;
    /**
     * Row of the last tapped child, kept so setIntentData can read it when the detail response
     * arrives later.
     */
    private HashMap<String, String> dealData;
    private ViewGroup container;
    private NormalExpandableListAdapter adapter;
    /**
     * Parallel lists: childData.get(i) holds the rows shown under groupData.get(i). The adapter is
     * built on these same lists, so they are changed in place and then notifyDataSetChanged is
     * called.
     */
    private ArrayList<HashMap<String, String>> groupData;
    private ArrayList<ArrayList<HashMap<String, String>>> childData;
    private LayoutInflater inflater;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * PayRecNum of the tapped row, read by onCommunication for every detail request.
     */
    private String payRecNum;
    /**
     * Holds the tapped group's Month value, already formatted with a dash, which setIntentData
     * puts in front of the day.
     */
    private String year;
    /**
     * 1-based start record of the next page: refreshList resets it to 1 and getData adds COUNT
     * after each page, giving 1, 16, 31 and so on.
     */
    private int beginRec = 1;
    /**
     * Set true while a GetDealRec request is in flight and cleared on success or failure, so
     * onLoading cannot start an overlapping page request.
     */
    private boolean isQuerying;
    private String epID = "0";//0是查询消费人自己的账务，有值则是子账户
    /**
     * Filter values sent with GetDealRec; typeNum can be replaced by the DealFilter result.
     */
    private String walletNum, typeNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for building the adapter and intents; goToDetailPage checks getContext separately
        // before using it.
        context = getContext();
        utility = new Utility(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for getPinnedHeader, which inflates a new group row each time it is called.
        this.inflater = inflater;
        this.container = container;
        View view = inflater.inflate(R.layout.my_deal, container, false);
        listView = (PinnedHeaderListView) view.findViewById(R.id.my_deal_list);
        TextView filter = (TextView) view.findViewById(R.id.my_deal_filter);
        refreshLayout = (PtrClassicFrameLayout) view.findViewById(
                R.id.my_deal_refresh_layout);
        refreshLayout.setPtrHandler(this);
        filter.setOnClickListener(this);
        // Must run before refreshList, which clears the lists and notifies the adapter created
        // here.
        setListView();
        listView.setOnLoadingListener(this);
        // Defaults are set before the first request because onCommunication reads them; they are
        // reset each time the view is recreated.
        walletNum = "0";
        typeNum = "-1";
        refreshList();
        return view;
    }

    private void setListView() {
        groupData = new ArrayList<>();
        childData = new ArrayList<>();
        // Group rows bind Month, and child rows bind six keys; Icon is not in the server data and
        // is filled in by addIconToChild.
        adapter = new NormalExpandableListAdapter(
                context,
                groupData, R.layout.my_deal_group_item,
                new String[]{"Month"},
                new int[]{R.id.my_deal_group_item_month},
                childData, R.layout.my_deal_child_item,
                new String[]{
                        "Day", "Time", "Icon", "TypeName", "EPName", "Money"
                },
                new int[]{
                        R.id.my_deal_child_item_day,
                        R.id.my_deal_child_item_time,
                        R.id.my_deal_child_item_icon,
                        R.id.my_deal_child_item_type,
                        R.id.my_deal_child_item_ep,
                        R.id.my_deal_child_item_money
                }
        );
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnHeaderUpdateListener(this);
        // Hidden until a page has loaded; getData shows it again.
        listView.setHeaderVisibility(false);
    }

    private void refreshList() {
        // Restarts paging from record 1 and empties the list right away, so old rows do not stay
        // on screen while the request runs.
        beginRec = 1;
        groupData.clear();
        childData.clear();
        adapter.notifyDataSetChanged();
        listView.showFooterView();
        // Set before the request starts so a scroll-triggered onLoading cannot start a second page
        // request.
        isQuerying = true;
        utility.startThread(this, BILL_CODE);
    }

    private void getData() {
        // During pull-to-refresh the current rows are dropped, so the new page replaces them
        // instead of being appended.
        if (refreshLayout.isRefreshing()) {
            groupData.clear();
            childData.clear();
        }
        ArrayList<HashMap<String, String>> groups = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> children =
                new ArrayList<>();
        // Reads the month rows and, per month, the table of its deal rows from the stored
        // GetDealRec response; children index i belongs to groups index i.
        utility.getRows("GetDealRec", groups);
        utility.getRowTables("GetDealRec", children);
        // An empty page leaves the list unchanged, but the footer still finishes and beginRec
        // still advances.
        if (groups.size() != 0 && children.size() != 0) {
            // Must run before update, because it rewrites Month into the dashed form already
            // stored in groupData; otherwise isContain would compare two different formats and
            // never match.
            addIconToChild(groups, children);
            update(groups, children);
            adapter.notifyDataSetChanged();
            // Every group is expanded, so all rows are visible without tapping.
            for (int i = 0; i < groupData.size(); i++) {
                listView.expandGroup(i);
            }
        }
        listView.loadFinish();
        listView.setHeaderVisibility(true);
        beginRec += COUNT;
    }

    /**
     * 更新分组数据
     *
     * @param groups 分组数据集
     * @return 第一个分组是否与已有的最后一个分组同月
     */
    private boolean updateGroup(ArrayList<HashMap<String, String>> groups) {
        // Example: two months are shown and a new page brings three, with its first month equal to
        // the last shown one; the first is skipped and two are added, giving four.
        boolean isContain = isContain(groups);
        for (int i = isContain ? 1 : 0; i < groups.size(); i++) {
            groupData.add(groups.get(i));
        }
        return isContain;
    }

    /**
     * 判断新数据的第一个分组是否与已有的最后一个分组同月
     *
     * @param child 分组数据集
     * @return 是否同月
     */
    private boolean isContain(ArrayList<HashMap<String, String>> child) {
        // False when either list is empty, so the first page always starts new groups.
        return !(groupData.size() == 0 || child.size() == 0) &&
                Objects.equals(groupData.get(groupData.size() - 1).get("Month"),
                        child.get(0).get("Month"));
    }

    /**
     * 更新数据
     *
     * @param groups   分组数据
     * @param children 子数据
     */
    private void update(ArrayList<HashMap<String, String>> groups,
                        ArrayList<ArrayList<HashMap<String, String>>>
                                children) {
        boolean isContain = updateGroup(groups);
        // When the first month continues the last shown one, its rows are appended to that month's
        // row list. Every other table becomes a new entry, which keeps childData the same length
        // as groupData.
        for (int i = 0; i < children.size(); i++) {
            if (i == 0 && isContain) {
                childData.get(childData.size() - 1).addAll(children.get(0));
            } else {
                childData.add(children.get(i));
            }
        }
    }

    /**
     * 给子数据添加图标
     *
     * @param groups   分组数据
     * @param children 子数据
     */
    private void addIconToChild(ArrayList<HashMap<String, String>> groups,
                                ArrayList<ArrayList<HashMap<String, String>>>
                                        children) {
        // Loops over groups and indexes children by the same position, so the children list must
        // be at least as long as the groups list.
        for (int i = 0; i < groups.size(); i++) {
            ArrayList<HashMap<String, String>> child = children.get(i);
            String month = groups.get(i).get("Month");
            if (month != null) {
                // Inserts a dash after the fourth character: a Month of 123456 becomes 1234-56.
                // substring needs at least six characters.
                groups.get(i).put("Month", month.substring(0, 4) + "-" +
                        month.substring(4, 6));
            }
            for (int j = 0; j < child.size(); j++) {
                HashMap<String, String> data = child.get(j);
                String money = data.get("Money");
                // A missing or negative Money gets the outgoing icon, so -12.50 is outgoing and
                // 30.00 is income. The drawable id is stored as text because the row maps hold
                // only strings.
                if (money == null || money.startsWith("-")) {
                    data.put("Icon", "" + R.drawable.deal_outgoing);
                } else {
                    data.put("Icon", "" + R.drawable.deal_income);
                }
            }
        }
    }

    @Override
    public boolean onCommunication(int requestCode) {
        // All four detail requests use the same command built from payRecNum; they differ only in
        // service name, and the matching set*Data method later reads fields under that same name.
        String command;
        switch (requestCode) {
            case TRANSFER_CODE:
                command = Command.getDealDetailCommand(payRecNum);
                return utility.request("GetTransferDetail", command);
            case SUBSIDY_CODE:
                command = Command.getDealDetailCommand(payRecNum);
                return utility.request("GetSubsidyDetail", command);
            case RECHARGE_CODE:
                command = Command.getDealDetailCommand(payRecNum);
                return utility.request("GetRechargeDetail", command);
            case CONSUME_CODE:
                command = Command.getDealDetailCommand(payRecNum);
                return utility.request("GetConsumptionDetail", command);
            case BILL_CODE:
                // Arguments are the account number, a fixed 0, epID, the wallet and type filters,
                // then the start record and page size as strings.
                command = Command.getDealRec(DataAccess.getAccNum(), "0", epID,
                        walletNum, typeNum, beginRec + "", COUNT + "");
                return utility.request("GetDealRec", command);
            // Codes that have no request return false.
            default:
                return false;
        }
    }

    @Override
    public void onSucceed(int requestCode) {
        // A page result is merged, then the pull-to-refresh animation ends and isQuerying is
        // cleared, so paging can continue.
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
        // Dismissed for every failed request, whether it was a page or a detail query.
        utility.dismissProgressDialog();
        if (requestCode == BILL_CODE) {
            refreshLayout.refreshComplete();
            // Shows the utility's message in the list footer instead of a dialog.
            listView.loadError(utility.getMsg());
            isQuerying = false;
        } else {
            utility.showErrorMsg();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Opens statistics for the tapped month. With epID 0 the own account number is sent with
        // AccType 1; otherwise epID is sent as the account with AccType 2.
        Intent intent = new Intent(context, DealStatistics.class);
        intent.putExtra("EPID", epID);
        intent.putExtra("Month", groupData.get(groupPosition).get("Month"));
        if (epID.equals("0")) {
            intent.putExtra("CardAccNum", DataAccess.getAccNum());
            intent.putExtra("AccType", "1");
        } else {
            intent.putExtra("CardAccNum", epID);
            intent.putExtra("AccType", "2");
        }
        intent.putExtra("TypeNum", typeNum);
        intent.putExtra("Month", groupData.get(groupPosition).get("Month"));
        startActivityForResult(intent, STATISTICS_CODE);
        // Returning true consumes the click, so the group does not collapse when its header is
        // tapped.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition,
                                long id) {
        // The row, its month and its PayRecNum are saved in fields because the detail page is
        // built later, in onSucceed.
        dealData = childData.get(groupPosition).get(childPosition);
        String feeType = dealData.get("FeeCategory");
        year = groupData.get(groupPosition).get("Month");
        payRecNum = dealData.get("PayRecNum");
        queryDealDetail(feeType);
        return true;
    }

    /**
     * 设置Intent中的信息
     *
     * @param intent Intent对象
     */
    private void setIntentData(Intent intent) {
        // String.replace removes every occurrence of the last character of Day, so a Day of 05d
        // becomes 05, and Time becomes Month-05 followed by the row's Time.
        String date = dealData.get("Day");
        if (date != null) {
            date = year + "-" + date.replace(date.charAt(date.length() - 1) +
                    "", "");
            intent.putExtra("Time", date + " " + dealData.get("Time"));
        }
        intent.putExtra("Money", dealData.get("Money"));
        intent.putExtra("TypeName", dealData.get("TypeName"));
        intent.putExtra("EPName", dealData.get("EPName"));
    }

    /**
     * 跳转到对应的Activity
     *
     * @param requestCode 交易类型
     */
    private void goToDetailPage(int requestCode) {
        Intent intent = new Intent();
        // Shared extras are added first; each case below then sets the target page and adds fields
        // from its own detail response.
        setIntentData(intent);
        // The detail result can arrive after the fragment has been detached from its activity. In
        // that case no page is opened.
        if (getContext() == null) {
            return;
        }
        // A code other than the four detail codes opens nothing.
        switch (requestCode) {
            case CONSUME_CODE:
                intent.setClass(context, ConsumeDetail.class);
                setConsumeData(intent);
                startActivity(intent);
                break;
            case RECHARGE_CODE:
                intent.setClass(context, RechargeDetail.class);
                setRechargeData(intent);
                startActivity(intent);
                break;
            case SUBSIDY_CODE:
                intent.setClass(context, SubsidyDetail.class);
                setSubsidyData(intent);
                startActivity(intent);
                break;
            case TRANSFER_CODE:
                intent.setClass(context, TransferDetail.class);
                setTransferData(intent);
                startActivity(intent);
                break;
        }
    }

    /**
     * 给消费交易加上数据
     *
     * @param intent Intent对象
     */
    private void setConsumeData(Intent intent) {
        // Each field is read from the stored GetConsumptionDetail response; the same pattern is
        // repeated in the three methods below, each with its own service name.
        String walletName = utility.getBasicField("GetConsumptionDetail",
                "WalletName");
        String walletMoney = utility.getBasicField("GetConsumptionDetail",
                "WalletMoney");
        String deviceName = utility.getBasicField("GetConsumptionDetail",
                "DeviceName");
        String businessName = utility.getBasicField("GetConsumptionDetail",
                "BusinessName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("BusinessName", businessName);
    }

    /**
     * 给转账交易加上数据
     *
     * @param intent Intent对象
     */
    private void setTransferData(Intent intent) {
        // Reads from the GetTransferDetail response, the service name used by TRANSFER_CODE in
        // onCommunication.
        String walletName = utility.getBasicField("GetTransferDetail",
                "WalletName");
        String walletMoney = utility.getBasicField("GetTransferDetail",
                "WalletMoney");
        String accName = utility.getBasicField("GetTransferDetail", "AccName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("AccName", accName);
    }

    /**
     * 给补贴交易加上数据
     *
     * @param intent Intent对象
     */
    private void setSubsidyData(Intent intent) {
        // Reads from the GetSubsidyDetail response and adds the batch number and status to the
        // shared wallet fields.
        String walletName = utility.getBasicField("GetSubsidyDetail",
                "WalletName");
        String walletMoney = utility.getBasicField("GetSubsidyDetail",
                "WalletMoney");
        String batchNum = utility.getBasicField("GetSubsidyDetail",
                "BatchNum");
        String status = utility.getBasicField("GetSubsidyDetail", "Status");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BatchNum", batchNum);
        intent.putExtra("Status", status);
    }

    /**
     * 给充值交易加上数据
     *
     * @param intent Intent对象
     */
    private void setRechargeData(Intent intent) {
        // Reads from the GetRechargeDetail response; BankCardNum is passed on under that same
        // extra name.
        String walletName = utility.getBasicField("GetRechargeDetail",
                "WalletName");
        String walletMoney = utility.getBasicField("GetRechargeDetail",
                "WalletMoney");
        String bankName = utility.getBasicField("GetRechargeDetail",
                "BankName");
        String bankCardNumber = utility.getBasicField("GetRechargeDetail",
                "BankCardNum");
        String transInterfaceType = utility.getBasicField("GetRechargeDetail",
                "TransInterfaceType");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BankName", bankName);
        intent.putExtra("BankCardNum", bankCardNumber);
        intent.putExtra("TransInterfaceType", transInterfaceType);
    }

    /**
     * 查询交易明细
     *
     * @param feeType 交易类别
     */
    private void queryDealDetail(String feeType) {
        // FeeCategory 1 to 4 selects consume, recharge, subsidy or transfer; a null or any other
        // value starts no request, so the tap does nothing.
        if (feeType == null) return;
        switch (feeType) {
            case "1":
                utility.startThread(this, CONSUME_CODE);
                break;
            case "2":
                utility.startThread(this, RECHARGE_CODE);
                break;
            case "3":
                utility.startThread(this, SUBSIDY_CODE);
                break;
            case "4":
                utility.startThread(this, TRANSFER_CODE);
                break;
        }
    }

    @Override
    public void onLoading() {
        // Ignored while a page request is still running.
        if (isQuerying) {
            return;
        }
        // Stops paging once the next start position passes the server total; when it is absent
        // the page is requested again. Example: with AllRecSum 12, beginRec is 16 after the first
        // page, and 12 < 16 ends loading.
        String allRecSum = utility.getBasicField("GetDealRec", "AllRecSum");
        if (allRecSum != null && !allRecSum.isEmpty() && Integer.parseInt(allRecSum) < beginRec) {
            listView.loadFinish();
            return;
        }
        // Marked as busy before starting, matching refreshList.
        isQuerying = true;
        utility.startThread(this, BILL_CODE);
    }

    @Override
    public void onClick(View v) {
        // Only the filter view registers this listener, so any click opens the filter page.
        Intent intent = new Intent(context, DealFilter.class);
        startActivityForResult(intent, FILTER_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result without an intent is ignored, so the current filter and list stay unchanged.
        if (intent != null) {
            switch (requestCode) {
                case FILTER_CODE:
                    // Hidden until the filtered first page arrives, because refreshList empties
                    // the list.
                    listView.setHeaderVisibility(false);
                    String type = intent.getStringExtra("TypeNum");
                    // Keeps the previous type when the result has no TypeNum, but the list is
                    // still reloaded from record 1.
                    if (type != null) {
                        typeNum = type;
                    }
                    refreshList();
                    break;
            }
        }
    }

    @Override
    public View getPinnedHeader() {
        // Uses the same layout as the group rows, so the pinned header looks like a month row.
        View view = inflater.inflate(R.layout.my_deal_group_item, container,
                false);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void updatePinnedHeader(View v, int firstVisibleGroupPos) {
        // Nothing is shown before the first page, or after a refresh has cleared the groups.
        if (groupData == null || groupData.size() == 0) {
            return;
        }
        ((TextView) v.findViewById(R.id.my_deal_group_item_month))
                .setText(groupData.get(firstVisibleGroupPos).get("Month"));
    }

    @Override
    public boolean checkCanDoRefresh(
            PtrFrameLayout frame, View content, View header) {
        // Allows pulling only when the list content can be pulled down, as decided by the
        // library's default check.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
                header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Pulling reloads from the first page; refreshComplete is called from onSucceed or
        // onFailed.
        refreshList();
    }
}
