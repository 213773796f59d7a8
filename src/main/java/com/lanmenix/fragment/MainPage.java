/*
 * Home page fragment: it shows the enterprise name, a four-column grid of notices, and buttons for
 * the card package and the QR scanner. Each background request is named by an int code passed to
 * utility.startThread. onCommunication builds and sends the command for that code, and onSucceed
 * reads the stored reply for the same code. The negative codes -2 and -3 mean the card package and
 * the notices, and any other code is taken as a card's EPID whose photo should be fetched. Every
 * onResume requests the card package and the notices again, and the card package reply can start
 * one photo request per outdated card.
 */
package com.lanmenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.adapter.MainPageAdapter;
import com.lanmenix.adapter.MainPageDecoration;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.Scan;
import com.lanmenix.util.Command;
import com.lanmenix.util.MainOperation;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页
 */
public class MainPage extends Fragment implements View.OnClickListener, OnCommunicationListener
{
    //卡包查询编码，取负值以区别于按卡片编号发起的照片查询
    private static final int CARD_PACKAGE_CODE = -2;

    //公告信息编码，取负值以区别于按卡片编号发起的照片查询
    private static final int NOTICE_CODE = -3;

    //适配器
    private MainPageAdapter adapter;

    //上下文环境
    private Activity context;

    //实用工具类
    private Utility utility;

    //公告信息
    private ArrayList<HashMap<String, String >> messages;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept as the Activity so the adapter, the divider decoration and MainOperation all get
        // the same host.
        context = getActivity();
        utility = new Utility(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_page, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.main_page_recycler_view);
        ImageButton btn_package = view.findViewById(R.id.main_page_card_package);
        ImageButton btn_scan = view.findViewById(R.id.main_page_scan);
        TextView tv = view.findViewById(R.id.main_page_ep_name);
        tv.setText(utility.getBasicField("AccountLogin", "EPName"));
        btn_package.setOnClickListener(this);
        btn_scan.setOnClickListener(this);

        //初始化数据与适配器，并设置适配器相关属性
        messages = new ArrayList<>();
        //读取已有的公告数据
        utility.getMultiterm("GetNotice", messages);
        // The adapter keeps this same messages list; onSucceed clears and refills it in place, so
        // reassigning messages would leave the grid showing stale data.
        adapter = new MainPageAdapter(context, messages);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adapter);
        //添加分割线
        recyclerView.addItemDecoration(new MainPageDecoration(context));

        return view;
    }

    @Override
    public void onResume()
    {
        // Both requests run on each resume, not only the first, so returning from another screen
        // refreshes the cards and notices.
        super.onResume();
        //每次显示到主页时，查询卡包
        utility.startThread(this, CARD_PACKAGE_CODE);
        //同时查询公告信息
        utility.startThread(this, NOTICE_CODE);
    }

    @Override
    public void onClick(View v)
    {
        // Only the two buttons are given this listener, so any id other than the card package
        // button means the scan button.
        if (v.getId() == R.id.main_page_card_package)
            new MainOperation(context).beginOperation(5);
        else
            startQRScan();
    }

    /**
     * 启动二维码扫描
     */
    private void startQRScan()
    {
        Intent intent = new Intent(context, Scan.class);
        startActivity(intent);
    }

    @Override
    public boolean onCommunication(int code)
    {
        boolean flag;
        // Every code other than the two constants falls to default; for example code 17 sends
        // getCardPicCommand(account, "17") under the GetCardPic name.
        switch (code)
        {
            case NOTICE_CODE:
                //获取公告
                String command = Command.getNoticeCommand(DataAccess.getAccNum(), "1", "5");
                flag = utility.request("GetNotice", command);
                break;
            case CARD_PACKAGE_CODE:
                //获取卡包信息
                command = Command.getCardPackageInfoCommand(DataAccess.getAccNum());
                flag = utility.request("GetCardPackageInfo", command);
                break;
            default:
                //获取卡片照片
                command = Command.getCardPicCommand(DataAccess.getAccNum(), String.valueOf(code));
                flag = utility.request("GetCardPic", command);
                break;
        }

        return flag;
    }

    @Override
    public void onSucceed(int code)
    {
        utility.dismissProgressDialog();
        switch (code)
        {
            case NOTICE_CODE:
                // The list is emptied first so a refresh replaces the notices instead of appending
                // to them.
                messages.clear();
                utility.getMultiterm("GetNotice", messages);
                adapter.notifyDataSetChanged();
                break;
            case CARD_PACKAGE_CODE:
                //刷新数据
                ArrayList<HashMap<String, String>> cards = new ArrayList<>();
                utility.getMultiterm("GetCardPackageInfo", cards);
                // The whole list is saved before the per-card checks, including cards that the
                // loop then skips.
                DataAccess.saveCardPackage(cards);
                for (HashMap<String, String> one : cards)
                {
                    String isDefault = one.get("IsDefault");
                    String epid = one.get("EPID");
                    String picVersion = one.get("PicVersion");

                    // A card missing any of these three fields is skipped, and the loop goes on
                    // with the next card.
                    if (isDefault == null || epid == null || picVersion == null)
                        continue;

                    //设置默认卡编码
                    if (isDefault.equals("1"))
                    {
                        // If several cards are flagged "1", each call overwrites the last, so the
                        // last such card in the list becomes the default.
                        DataAccess.saveDefaultCard(epid);
                    }
                    //若服务端的卡片照片版本较新，则发起后台任务更新图片
                    if (Integer.parseInt(picVersion) > DataAccess.getCardPicVersion(epid))
                    {
                        // The EPID itself becomes the request code; for example PicVersion "3"
                        // against a stored version 2 for EPID "17" starts code 17, which
                        // onCommunication sends as GetCardPic.
                        utility.startThread(this, Integer.parseInt(epid));
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            // A photo reply comes back with the EPID as its code; for example 17 becomes "17", and
            // the grid is refreshed only if that matches the default card ID, because other cards'
            // photos are not shown here.
            default:
                //卡片照片获取完毕
                String temp = code + "";
                //返回的卡片编码为默认卡时再更新 UI
                if (temp.equals(DataAccess.getDefaultCardID()))
                    adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Failures of any of the three request kinds are ignored, so the page keeps whatever data it
     * already holds.
     */
    @Override
    public void onFailed(int code)
    {

    }
}
