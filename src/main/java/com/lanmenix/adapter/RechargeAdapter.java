/*
 * Builds a mixed-row recharge list for a RecyclerView from maps of strings, where each map's
 * "Type" value picks one of five row layouts and the other keys fill that row. The adapter is the
 * click listener and text watcher for every holder it creates. Bank-card and child-channel
 * checkboxes go through onChannelChanged, which keeps one checked box across both kinds and
 * reports a selection or a cancel to the channel listener. All other clicks go to the optional
 * click listener, and text typed in the confirm row is kept in money for getMoney.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.interfaces.OnChannelSelectedListener;
import com.lanmenix.scp50.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class RechargeAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, TextWatcher {
    /**
     * View-type codes that getItemViewType parses from each row's "Type" value, so the data must
     * use these same numbers.
     */
    public static final int TYPE_WALLET = 1;
    public static final int TYPE_BANK_CARD = 2;
    public static final int TYPE_OTHER_GROUP = 3;
    public static final int TYPE_OTHER_CHILD = 4;
    public static final int TYPE_CONFIRM = 5;
    /**
     * Channel ids that getChannelIcon and getChannelName match against a row's "ChildChannelId";
     * ids not listed here fall to those methods' defaults.
     */
    public static final String CHANNEL_ID_ALI = "000001";
    public static final String CHANNEL_ID_WECHAT = "000002";
    public static final String CHANNEL_ID_UNION = "000004";
    private static final String CHANNEL_ID_ONE = "000005";
    private static final String CHANNEL_ID_ABC = "000009";
    public static final String CHANNEL_ID_CCB = "000011";
    private static final String CHANNEL_ID_CMBC = "000012";
    private static final String CHANNEL_ID_DD = "000015";

    /**
     * Rows in display order. The constructor keeps this list reference as given and does not build
     * its own copy.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    private OnChannelSelectedListener onChannelSelectedListener;
    /**
     * The last checkbox the user checked, across both bank-card and child-channel rows; it is
     * unchecked when a different box is checked.
     */
    private CheckBox checkedBox;

    /**
     * Latest text of the confirm row's amount field; it stays empty until that field changes.
     */
    private String money = "";

    public RechargeAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    public void setOnChannelSelectedListener(OnChannelSelectedListener l) {
        onChannelSelectedListener = l;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown types, including the 0 that getItemViewType returns for a row without "Type",
        // fall to the confirm layout.
        switch (viewType) {
            case TYPE_BANK_CARD:
                return new BankCardHolder(inflater
                        .inflate(R.layout.recharge_item_bank, parent, false));
            case TYPE_OTHER_GROUP:
                return new OtherPayGroupHolder(inflater
                        .inflate(R.layout.recharge_item_other_group, parent, false));
            case TYPE_OTHER_CHILD:
                return new OtherPayChildHolder(inflater
                        .inflate(R.layout.recharge_item_other_child, parent, false));
            case TYPE_WALLET:
                return new WalletHolder(inflater
                        .inflate(R.layout.recharge_item_wallet, parent, false));
            default:
                return new ConfirmHolder(inflater
                        .inflate(R.layout.recharge_item_confirm, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> rechargeData = data.get(position);
        switch (getItemViewType(position)) {
            case TYPE_BANK_CARD:
                BankCardHolder bankHolder = (BankCardHolder) holder;
                String icon = rechargeData.get("Icon");
                if (icon != null) {
                    // "Icon" holds a drawable resource id written as a decimal string.
                    bankHolder.icon.setImageResource(Integer.parseInt(icon));
                }
                bankHolder.bankName.setText(rechargeData.get("BankType"));
                String cardNum = rechargeData.get("BankCardNum");
                if (cardNum != null) {
                    // Shows only the last four characters, e.g. "12345678" becomes "5678".
                    bankHolder.num.setText(cardNum.substring(cardNum.length() - 4));
                }
                // The position is stored on the checkbox so onChannelChanged can find the row; it
                // is set on every bind because holders are reused for other rows.
                bankHolder.box.setTag(position);
                break;
            case TYPE_OTHER_GROUP:
                // The title is hidden only on the second-to-last row: with six rows, a group row
                // at position 4 shows no title.
                if (position == data.size() - 2) {
                    ((OtherPayGroupHolder) holder).title.setVisibility(View.GONE);
                } else {
                    ((OtherPayGroupHolder) holder).title.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_OTHER_CHILD:
                OtherPayChildHolder child = (OtherPayChildHolder) holder;
                String channelID = rechargeData.get("ChildChannelId");
                if (channelID != null) {
                    // getChannelIcon maps only three ids and returns 0 for the rest, while
                    // getChannelName falls back to a default label.
                    child.icon.setImageResource(getChannelIcon(channelID));
                    child.name.setText(getChannelName(channelID));
                }
                // The child row's checkbox carries the same kind of position tag as the bank
                // checkbox.
                child.name.setTag(position);
                break;
            case TYPE_WALLET:
                WalletHolder walletHolder = (WalletHolder) holder;
                walletHolder.walletName.setText(rechargeData.get("WalletName"));
                walletHolder.cardName.setText(rechargeData.get("CardName"));
                walletHolder.money.setText(rechargeData.get("WalletMoney"));
                break;
        }
    }

    private int getChannelIcon(@NonNull String channelId) {
        switch (channelId) {
            case CHANNEL_ID_ALI:
                return R.drawable.alipay_icon;
            case CHANNEL_ID_CCB:
                return R.drawable.ccb_pay;
            case CHANNEL_ID_WECHAT:
                return R.drawable.wechat_icon;
            default:
                return 0;
        }
    }

    @NonNull
    private String getChannelName(@NonNull String channelId) {
        switch (channelId) {
            case CHANNEL_ID_ALI:
                return "支付宝支付";
            case CHANNEL_ID_UNION:
                return "银联支付";
            case CHANNEL_ID_WECHAT:
                return "微信支付";
            case CHANNEL_ID_ONE:
                return "一码通";
            case CHANNEL_ID_ABC:
                return "农业银行";
            case CHANNEL_ID_CCB:
                return "建行龙支付";
            case CHANNEL_ID_CMBC:
                return "招商银行";
            case CHANNEL_ID_DD:
                return "钉钉支付";
            default:
                return "其他";
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        String result = data.get(position).get("Type");
        // A missing "Type" yields 0, which onCreateViewHolder treats as a confirm row; a
        // non-numeric value throws NumberFormatException.
        if (result == null) return 0;
        return Integer.parseInt(result);
    }

    @Override
    public void onClick(View view) {
        // Routes by view id: the two checkbox kinds change the selected channel. Everything else
        // (the wallet row, the group's bind text, the confirm button) goes to onClickListener if
        // one is set.
        switch (view.getId()) {
            case R.id.recharge_item_bank_check:
                onChannelChanged(1, view);
                break;
            case R.id.recharge_item_other_child_name:
                onChannelChanged(2, view);
                break;
            default:
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
        }
    }

    /**
     * Runs after the click has already toggled the box, so isChecked gives the new state. Checking
     * a box unchecks the previous one and reports the choice. Unchecking reports a cancel but
     * leaves checkedBox pointing at that box.
     */
    private void onChannelChanged(int type, View view) {
        // Reads back the Integer tag set in onBindViewHolder.
        int position = (int) view.getTag();
        CheckBox box = (CheckBox) view;
        if (box.isChecked()) {
            if (checkedBox != null && checkedBox != box) {
                checkedBox.setChecked(false);
            }
            if (type == 1) {
                // Reports the position minus one: a bank card at adapter position 1 is reported as
                // 0.
                onChannelSelectedListener.onBankCardCheckChange(position - 1);
            } else {
                // Third-party rows pass both their "PayChannelId" and "ChildChannelId" to the
                // listener; either is null if the row's map lacks that key.
                String payChannelId = data.get(position).get("PayChannelId");
                String childChannelId = data.get(position).get("ChildChannelId");
                onChannelSelectedListener.onThirdChannelSelected(payChannelId, childChannelId);
            }
            checkedBox = box;
        } else {
            onChannelSelectedListener.onChannelCancel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the final text is kept, because the other two watcher callbacks do nothing.
        money = s.toString();
    }

    public String getMoney() {
        return money;
    }

    private class WalletHolder extends RecyclerView.ViewHolder {
        private TextView walletName;
        private TextView cardName;
        private TextView money;

        private WalletHolder(@NonNull View itemView) {
            super(itemView);
            cardName = itemView.findViewById(R.id.recharge_item_wallet_card_name);
            walletName = itemView.findViewById(R.id.recharge_item_wallet_wallet_name);
            money = itemView.findViewById(R.id.recharge_item_wallet_wallet_money);
            // The whole wallet row is clickable and is handled by the default branch of onClick.
            itemView.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class BankCardHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView bankName;
        private TextView num;
        private CheckBox box;

        private BankCardHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.recharge_item_bank_icon);
            bankName = itemView.findViewById(R.id.recharge_item_bank_name);
            num = itemView.findViewById(R.id.recharge_item_bank_tail_num);
            box = itemView.findViewById(R.id.recharge_item_bank_check);
            box.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class OtherPayGroupHolder extends RecyclerView.ViewHolder {
        private TextView title;

        private OtherPayGroupHolder(@NonNull View itemView) {
            super(itemView);
            TextView bind = itemView.findViewById(R.id.recharge_item_other_group_bind);
            title = itemView.findViewById(R.id.recharge_item_other_group_title);
            // The bind text is the only clickable view in a group row, and its clicks go to
            // onClickListener.
            bind.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class OtherPayChildHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private CheckBox name;

        private OtherPayChildHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.recharge_item_other_child_icon);
            name = itemView.findViewById(R.id.recharge_item_other_child_name);
            name.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class ConfirmHolder extends RecyclerView.ViewHolder {
        private ConfirmHolder(@NonNull View itemView) {
            super(itemView);
            MoneyEditText editText = itemView.findViewById(R.id.recharge_item_confirm_trans_money);
            // Every confirm holder registers this adapter as its watcher, so money holds whichever
            // amount field changed last.
            editText.addTextChangedListener(RechargeAdapter.this);
            Button btn = itemView.findViewById(R.id.recharge_item_confirm_btn);
            btn.setOnClickListener(RechargeAdapter.this);
        }
    }
}
