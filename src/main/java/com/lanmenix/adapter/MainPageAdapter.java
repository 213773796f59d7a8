/*
 * Builds the home screen as one RecyclerView list: a card image row, a function group header, a
 * grid of function entries, and, when messages exist, a message header with up to five message
 * rows. The constructor reads system and account fields to decide which of the eight function
 * entries appear, and setData stores them in funData with their original index. getItemViewType,
 * getItemCount and onBindViewHolder all derive a row's type and data index from the same position
 * arithmetic over funData's size, so they must change together. Each holder handles its own
 * clicks, either starting an activity or passing a numeric code to MainOperation, and card actions
 * use the epID captured when the card row was last bound.
 */
package com.lanmenix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.Advice;
import com.lanmenix.scp50.CardDetail;
import com.lanmenix.scp50.CardPackage;
import com.lanmenix.scp50.MessageDetail;
import com.lanmenix.scp50.Messages;
import com.lanmenix.scp50.R;
import com.lanmenix.util.MainOperation;
import com.lanmenix.util.Utility;
import com.sollator.zqxy.utils.LoginUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types double as positions: getItemViewType returns the position itself for rows 0 and 1,
     * so TYPE_CARD and TYPE_FUNCTION_GROUP must stay 0 and 1.
     */
    static final int TYPE_CARD = 0;

    static final int TYPE_FUNCTION_GROUP = 1;

    static final int TYPE_FUNCTION_CHILD = 2;

    static final int TYPE_MESSAGE_GROUP = 3;

    static final int TYPE_MESSAGE_CHILD = 4;

    /**
     * Labels are resolved once, when the class loads. Each index matches the icon at the same
     * index in FUN_ICONS and the POSITION_ constant with that value, and setData hides entries by
     * counting back from the end, so reordering this array means updating all of those together.
     */
    private static final String[] FUN_NAMES = {Utility.getResString(R.string.card_package),
            Utility.getResString(R.string.lost_card), Utility.getResString(R.string.pick_card),
            Utility.getResString(R.string.advice), Utility.getResString(R.string.attendance),
            Utility.getResString(R.string.water), Utility.getResString(R.string.conduct_money),"浴室洗澡"};

    private static final int[] FUN_ICONS = {R.drawable.main_card_package, R.drawable.main_lost,
            R.drawable.main_pick_card, R.drawable.main_advice, R.drawable.main_event,
            R.drawable.main_water, R.drawable.conduct_money, R.drawable.main_bathroom};

    /**
     * Each POSITION_ value is an index into FUN_NAMES; it is stored as IDNo in funData and matched
     * in FunctionChildHolder.onClick.
     */
    private static final int POSITION_CONDUCT_MONEY = 6;

    private static final int POSITION_FUN_CARD_PACKAGE = 0;

    private static final int POSITION_FUN_CARD_LOST = 1;

    private static final int POSITION_FUN_CARD_PICK = 2;

    private static final int POSITION_FUN_CARD_ADVICE = 3;

    private static final int POSITION_FUN_CARD_EVENT = 4;

    private static final int POSITION_WATER_CONTROLLER = 5;

    private static final int POSITION_KAI_LU_WATER = 7;

    private Activity context;

    private MainOperation mainOperation;

    private Utility utility;

    /**
     * 当前卡号
     */
    private String epID;

    /**
     * One map per visible function entry, with keys Icon (drawable id), TypeName (label) and IDNo
     * (index into FUN_NAMES). List order is display order, because binding and clicks both index
     * it by adapter position minus 2.
     */
    private List<Map<String, Object>> funData;

    /**
     * Only the first five messages are counted and shown, and every key of a message map is passed
     * on to MessageDetail.
     */
    private ArrayList<HashMap<String, String>> messages;

    // 是否支持卡包
    private boolean isScp;

    // 水控类型（100000：无水控）
    private int waterControllerType;

    /**
     * Reads the card-package flag and the water type once and then builds funData, so later
     * changes to those fields need a new adapter.
     */
    public MainPageAdapter(Activity context, ArrayList<HashMap<String, String>> messages) {
        this.context = context;
        this.messages = messages;
        this.mainOperation = new MainOperation(context);
        this.utility = new Utility(context);

        String isScpStr = utility.getBasicField("GetSysParams", "IsSCP");
        isScp = isScpStr != null && isScpStr.equals("1");

        // A missing or "0" WaterType maps to 100000, which hides the water entry; "1" maps to
        // 100001 and any other value to 100002, and this code is what the water entry later passes
        // to MainOperation.
        String waterTypeStr = utility.getBasicField("GetAccInfo", "WaterType");
        if (waterTypeStr == null || waterTypeStr.equals("0")) {
            waterControllerType = 100000;
        } else if (waterTypeStr.equals("1")) {
            waterControllerType = 100001;
        } else {
            waterControllerType = 100002;
        }
        setData();
    }

    /**
     * Walks FUN_NAMES in order and keeps an entry unless its condition fails: index 0 needs isScp,
     * index 5 (length minus 3) needs a water type other than 100000, and index 6 (length minus 2)
     * needs ConductMoney equal to "1"; indices 1 to 4 and 7 are always kept. With IsSCP "0",
     * WaterType "0" and no ConductMoney, funData holds indices 1, 2, 3, 4 and 7, five entries.
     */
    private void setData() {
        funData = new ArrayList<>();
        String conductMoney = utility.getBasicField("GetAccInfo","ConductMoney");
        for (int i = 0; i < FUN_NAMES.length; i++) {
            if(!isScp && i == 0){
                continue;
            }
            if(i == FUN_NAMES.length - 3 && waterControllerType == 100000){
                continue;
            }
            if(i == FUN_NAMES.length - 2 && (conductMoney==null||!conductMoney.equals("1"))){
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("Icon", FUN_ICONS[i]);
            map.put("TypeName", FUN_NAMES[i]);
            // IDNo keeps the original index so a click still reaches the right action after
            // earlier entries were skipped.
            map.put("IDNo", i);
            funData.add(map);
        }
    }

    /**
     * 判断是否是“便民生活”中的最后一个小项
     *
     * @param position 位置
     * @return true：是最后一个小项
     */
    boolean isLastFunItem(int position) {
        // Function rows start at adapter position 2, so position minus 2 is the funData index;
        // with 5 entries only position 6 matches.
        return (position - 2) == funData.size() - 1;
    }

    /**
     * 判断是否是“便民生活”中的最后一行
     *
     * @param position 位置
     * @return true：是最后一行
     */
    boolean isLastFunLine(int position) {
        // Rows hold four function entries each, so offset 4 or more lies in the second row, and
        // with eight names there are at most two rows; with four or fewer entries the first row is
        // also the last. With 6 entries, positions 6 and 7 return true and positions 2 to 5 false.
        return funData.size() <= 4 || position - 2 > 3;
    }

    /**
     * 判断是否是最后一项
     *
     * @param position 位置
     * @return true：是最后一项
     */
    boolean isLastItem(int position) {
        return position == this.getItemCount() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_FUNCTION_CHILD:
                View functionChild = inflater.inflate(R.layout.main_life_child, parent, false);
                viewHolder = new FunctionChildHolder(functionChild);
                break;
            case TYPE_CARD:
                View card = inflater.inflate(R.layout.main_card_area, parent, false);
                viewHolder = new CardHolder(card);
                break;
            case TYPE_MESSAGE_CHILD:
                View messageChild = inflater.inflate(R.layout.main_message_child, parent, false);
                viewHolder = new MessageChildHolder(messageChild);
                break;
            // Both group headers share the main_group layout and GroupHolder; the bound text and
            // the click check tell them apart.
            case TYPE_FUNCTION_GROUP:
            case TYPE_MESSAGE_GROUP:
                View group = inflater.inflate(R.layout.main_group, parent, false);
                viewHolder = new GroupHolder(group);
                break;
            default:
                View messageGroup = inflater.inflate(R.layout.main_message_child, parent, false);
                viewHolder = new MessageChildHolder(messageGroup);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CARD:
                CardHolder cardHolder = (CardHolder) holder;
                // epID is refreshed from the default card on every card bind; the card links and
                // the conduct money entry read this field, so it stays null until row 0 has been
                // bound.
                epID = DataAccess.getDefaultCardID();
                String cardPic = DataAccess.getCardPic(epID);
                Bitmap bitmap = getMainCardImage(cardPic);
                // Without a decoded image the card keeps its current layout height and picture.
                if (bitmap == null) {
                    break;
                }
                ViewGroup.LayoutParams layoutParams = cardHolder.cardSurface.getLayoutParams();
                // The height is scaled so the image fills the available width at its own aspect
                // ratio.
                layoutParams.height = (int) getImageHeight(bitmap.getWidth(), bitmap.getHeight());
                cardHolder.cardSurface.setLayoutParams(layoutParams);
                cardHolder.cardSurface.setImageBitmap(bitmap);
                break;
            case TYPE_FUNCTION_CHILD:
                // Function rows follow the card row and the function header, so position minus 2
                // indexes funData.
                int offset = position - 2;
                FunctionChildHolder functionChildHolder = (FunctionChildHolder) holder;
                functionChildHolder.name.setText((String) funData.get(offset).get("TypeName"));
                Object res = funData.get(offset).get("Icon");
                // A missing Icon falls back to resource id 0 instead of unboxing a null.
                int resId = 0;
                if(res!=null){
                    resId = (int)res;
                }
                functionChildHolder.icon.setImageResource(resId);
                // The tag holds the funData index that FunctionChildHolder.onClick reads back.
                functionChildHolder.itemView.setTag(offset);
                break;
            case TYPE_MESSAGE_CHILD:
                // Skips the card row, the function header, every function row and the message
                // header: with 6 function entries, rows 0 to 8 are taken and position 9 maps to
                // message 0.
                int index = position - 3 - funData.size();
                HashMap<String, String> message = messages.get(index);
                MessageChildHolder messageChildHolder = (MessageChildHolder) holder;
                messageChildHolder.title.setText(message.get("Title"));
                messageChildHolder.itemView.setTag(index);
                String date = message.get("OptTime");
                if (date == null) {
                    break;
                }
                // Only the text before the first space is shown, so a value holding a date and a
                // time shows just its first part.
                String time = date.split(" ")[0];
                messageChildHolder.time.setText(time);
                break;
            case TYPE_FUNCTION_GROUP:
                GroupHolder functionHolder = (GroupHolder) holder;
                functionHolder.name.setText(R.string.convenient_life);
                // The position tag lets GroupHolder.onClick check which header was tapped.
                functionHolder.parent.setTag(position);
                break;
            case TYPE_MESSAGE_GROUP:
                GroupHolder messageHolder = (GroupHolder) holder;
                messageHolder.name.setText(R.string.latest_news);
                messageHolder.parent.setTag(position);
                // Only the message header shows its more link.
                messageHolder.more.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = 2 + funData.size();  // 身份卡卡面、“便民生活”组
        // The message header and rows are added only when at least one message exists, and at most
        // five message rows are counted: with 6 function entries and 8 messages the count is 2 + 6
        // + 1 + 5 = 14.
        if (messages == null || messages.size() == 0) {
            return count;
        }
        count += (1 + Math.min(messages.size(), 5));  // “消息”组、消息小项
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 return themselves, which are TYPE_CARD and TYPE_FUNCTION_GROUP.
        if (position < 2) {
            return position;
        } else if (position < funData.size() + 2) {
            return TYPE_FUNCTION_CHILD;
        } else if (position == funData.size() + 2) {
            return TYPE_MESSAGE_GROUP;
        } else {
            return TYPE_MESSAGE_CHILD;
        }
    }

    /**
     * Prefixes "2036" and left-pads the account with zeros to seven characters, so "123" becomes
     * "20360000123"; an account of seven or more characters gets no padding.
     */
    private String getKuLuNum(String acc){
        StringBuilder result = new StringBuilder();
        result.append("2036");
        int len=acc.length();
        for(int i=0;i<7-len;i++){
            result.append("0");
        }
        result.append(acc);
        return result.toString();
    }

    /**
     * The target width is the screen width minus 20 dp on each side, and the height scales by the
     * same factor: on a 1080 px screen at 3x density the width is 960 px, so an 800 by 400 bitmap
     * gets a height of 480.
     */
    private float getImageHeight(float width, float height) {
        float scaleWidth = context.getResources().getDisplayMetrics().widthPixels
                - 2 * Utility.dp2px(context, 20);
        return (scaleWidth / width) * height;
    }

    /**
     * Holds the card image and its four links; every click uses the adapter's epID from the latest
     * card bind.
     */
    private class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView cardSurface;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            cardSurface = itemView.findViewById(R.id.main_card_area_card);
            TextView recharge = itemView.findViewById(R.id.main_card_area_recharge);
            TextView transfer = itemView.findViewById(R.id.main_card_area_transfer);
            TextView balance = itemView.findViewById(R.id.main_card_area_balance);
            TextView more = itemView.findViewById(R.id.main_card_area_more);
            recharge.setOnClickListener(this);
            transfer.setOnClickListener(this);
            balance.setOnClickListener(this);
            more.setOnClickListener(this);
            cardSurface.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // The more link and the card image both open CardDetail for the current card, while
            // the other links pass an operation code together with epID to MainOperation.
            switch (v.getId()) {
                case R.id.main_card_area_recharge:
                    // 充值
                    mainOperation.beginOperation(2, epID);
                    break;
                case R.id.main_card_area_transfer:
                    // 转账
                    mainOperation.beginOperation(6, epID);
                    break;
                case R.id.main_card_area_balance:
                    // 余额查询
                    mainOperation.beginOperation(1, epID);
                    break;
                case R.id.main_card_area_more:
                case R.id.main_card_area_card:
                    intent = new Intent(context, CardDetail.class);
                    intent.putExtra("EPID", epID);
                    context.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Serves both group headers, but taps act only on the message header, which opens the full
     * message list.
     */
    private class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View parent;

        TextView name;

        TextView more;

        GroupHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView;
            name = itemView.findViewById(R.id.main_group_name);
            more = itemView.findViewById(R.id.main_group_more);
            parent.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the adapter position set while binding, run through getItemViewType again
            // to check the row type.
            int position = (int) v.getTag();
            if (MainPageAdapter.this.getItemViewType(position) == TYPE_MESSAGE_GROUP) {
                Intent intent = new Intent(context, Messages.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Turns a tap on a function entry into its action, reading the funData index from the view
     * tag.
     */
    private class FunctionChildHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private ImageView icon;

        TextView name;

        FunctionChildHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.main_life_child_icon);
            name = itemView.findViewById(R.id.main_life_child_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            Map<String, Object> data = funData.get(position);
            // The switch uses IDNo, the FUN_NAMES index, not the on-screen position, so hidden
            // entries do not shift the actions.
            int idNo = (int) data.get("IDNo");
            Intent intent;
            switch (idNo) {
                case POSITION_KAI_LU_WATER:
                    // Logs in to the device service with the account number formatted by
                    // getKuLuNum.
                    LoginUtils.login(context,DataAccess.getDevicesServerAddress("https://zydocking.china-qzxy.cn"),getKuLuNum(DataAccess.getAccNum())
                            ,"0","0",null,"36" ,"蓝牙项目",1);
                    break;
                case POSITION_WATER_CONTROLLER:
                    // Passes the water type code chosen in the constructor; this entry is only
                    // listed when that code is not 100000.
                    mainOperation.beginOperation(waterControllerType);
                    break;
                case POSITION_FUN_CARD_PACKAGE:
                    intent = new Intent(context, CardPackage.class);
                    context.startActivity(intent);
                    break;
                case POSITION_FUN_CARD_LOST:
                    // 挂失
                    mainOperation.beginOperation(3);
                    break;
                case POSITION_FUN_CARD_PICK:
                    // 拾卡
                    mainOperation.beginOperation(4);
                    break;
                case POSITION_FUN_CARD_ADVICE:
                    intent = new Intent(context, Advice.class);
                    context.startActivity(intent);
                    break;
                case POSITION_FUN_CARD_EVENT:
                    // 考勤
                    mainOperation.beginOperation(8);
                    break;
                case POSITION_CONDUCT_MONEY:
                    // Uses epID, which is only set once the card row has been bound.
                    utility.getH5Address(epID,"finance");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens MessageDetail for the tapped message; the view tag holds its index into messages.
     */
    private class MessageChildHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView title;

        TextView time;

        MessageChildHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.main_message_child_title);
            time = itemView.findViewById(R.id.main_message_child_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            showDetail(position);
        }

        private void showDetail(int position) {
            Intent intent = new Intent(context, MessageDetail.class);
            Bundle bundle = new Bundle();
            HashMap<String, String> message = messages.get(position);
            Set<String> keys = message.keySet();
            // Every field of the message is copied as a string extra.
            for (String key : keys) {
                bundle.putString(key, message.get(key));
            }
            intent.putExtras(bundle);
            String hasAffixStr = message.get("HasAffix");
            // HasAffix is put again as an int after the string copy, replacing it under the same
            // key; a non-numeric value makes Integer.parseInt throw.
            if (hasAffixStr != null) {
                int hasAffix = Integer.parseInt(hasAffixStr);
                intent.putExtra("HasAffix", hasAffix);
            }
            intent.putExtra("NewsNum", message.get("NewsNum"));
            context.startActivity(intent);
        }
    }

    /**
     * Decodes only the top 13/21 of the card picture at full width, so a 1000 by 2100 image gives
     * a 1000 by 1300 bitmap. A missing or empty picture falls back to the card_detail raw
     * resource; otherwise the string is Base64-decoded. An IOException yields null, and the
     * finally block recycles the decoder and closes the raw stream on both paths.
     */
    private Bitmap getMainCardImage(String cardPic) {
        Bitmap bitmap;
        InputStream rawStream = null;
        BitmapRegionDecoder regionDecoder = null;
        try {
            if (cardPic == null || cardPic.equals("")) {
                rawStream = context.getResources().openRawResource(R.raw.card_detail);
                regionDecoder = BitmapRegionDecoder.newInstance(rawStream, true);
            } else {
                regionDecoder = BitmapRegionDecoder.newInstance(
                        new ByteArrayInputStream(Base64.decode(cardPic, Base64.DEFAULT)), true);
            }
            int height = regionDecoder.getHeight() * 13 / 21;
            int width = regionDecoder.getWidth();
            Rect rect = new Rect(0, 0, width, height);
            bitmap = regionDecoder.decodeRegion(rect, null);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (regionDecoder != null) {
                regionDecoder.recycle();
            }
            if (rawStream != null) {
                try {
                    rawStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Requires a GridLayoutManager, since any other manager fails the cast. Function rows take one
     * span and every other row four, so in a four-span grid function entries sit four to a row, as
     * isLastFunLine expects, while all other rows fill the full width.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                if (type == TYPE_FUNCTION_CHILD) {
                    return 1;
                } else {
                    return 4;
                }
            }
        });
    }

}
