/*
 * Lists the user's cards from locally saved data at once, then refreshes them from the server on
 * every onResume and saves the reply back locally. Tapping a card opens its detail screen, and
 * tapping the footer opens the add-card screen. A click on the view this activity listens to opens
 * the record screen. A confirm callback starts a delete request; onCommunication builds the
 * command for each code, and onSucceed or onFailed handle the result.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmenix.adapter.CardPackageAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 卡包界面
 */
public class CardPackage extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        OnCommunicationListener,
        CommonAlertDialog.OnConfirmListener,
        View.OnClickListener{

    /**
     * Request codes passed to startThread and matched in onCommunication and onSucceed.
     */
    private static final int DELETE_CODE = 1;
    private static final int PACKAGE_CODE = 2;

    private String epID;
    private CardPackageAdapter adapter;
    private Utility utility;
    private ArrayList<HashMap<String,String>> cardListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_package);
        utility = new Utility(this);
        setTitleParams(getString(R.string.card_package));
        ListView listView = (ListView) findViewById(R.id.card_package_list);
        View footerView = LayoutInflater.from(this).inflate(R.layout.card_package_footer,listView,false);
        listView.addFooterView(footerView);

        //实例化数据
        cardListData = DataAccess.getCardPackage();
        adapter = new CardPackageAdapter(this,cardListData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        utility.startThread(this,PACKAGE_CODE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Intent intent;
        // The footer sits at position cardListData.size(), one past the last card.
        if(position == cardListData.size()){
            intent = new Intent(this,AddEpCard.class);
            startActivity(intent);
        }
        else {
            intent = new Intent(this,CardDetail.class);
            // Passes the tapped row's "EPID" value to the detail screen.
            intent.putExtra("EPID",cardListData.get(position).get("EPID"));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this,CPRecord.class);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true;
    }

    @Override
    public boolean onCommunication(int code) {
        boolean result;
        String command;
        switch (code){
            case DELETE_CODE:
                command = Command.applyForCardCommand(DataAccess.getAccNum(),
                        utility.getCardAccNum(),
                        epID,
                        "3");
                result = utility.request("ApplyForCard",command);
                break;

            // Every code other than DELETE_CODE, including PACKAGE_CODE, loads the card package
            // list.
            default:
                command = Command.getCardPackageInfoCommand(DataAccess.getAccNum());
                result = utility.request("GetCardPackageInfo",command);
                break;
        }
        return result;
    }

    @Override
    public void onSucceed(int code) {
        utility.dismissProgressDialog();
        if(code == DELETE_CODE){
            utility.optSuccess(getString(R.string.delete_card),getString(R.string.delete_card_applied));
        }
        else {
            // The list is cleared and refilled in place, keeping the object handed to the adapter,
            // then saved so the next onCreate starts from this data.
            cardListData.clear();
            utility.getMultiterm("GetCardPackageInfo", cardListData);
            DataAccess.saveCardPackage(cardListData);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed(int code) {
        // Both request types show the same error; a failed load leaves the list as it was.
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void onConfirm() {
        utility.showProgressDialog();
        utility.startThread(this,DELETE_CODE);
    }

}
