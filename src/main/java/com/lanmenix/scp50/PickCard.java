/*
 * Lists card pick-up notices for the logged-in account. onCreate binds an empty list to the
 * adapter and starts the request. onSucceed fills that same list from the stored GetCardPickNotice
 * response, wraps each location in message text and refreshes the view. onFailed shows the server
 * message in the list instead.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PickCard extends BaseActivity implements OnCommunicationListener {

    private LoadableListView listView;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> listData;

    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_card);

        utility = new Utility(this);

        listView = (LoadableListView) findViewById(R.id.pick_card_list);
        listData = new ArrayList<>();
        // Keys and view ids pair up by index, so Time fills pick_card_item_time, CardName fills
        // pick_card_name and so on. Both arrays must keep the same length and order.
        adapter = new SimpleAdapter(this, listData, R.layout.pick_card_item,
                new String[]{"Time", "CardName", "PersonID", "LocationName", "OptName"},
                new int[]{R.id.pick_card_item_time, R.id.pick_card_name, R.id.pick_card_id, R.id.pick_card_content,
                        R.id.pick_card_opt});

        setTitleParams(getString(R.string.pick_card));

        listView.setAdapter(adapter);

        utility.startThread(this);
    }

    @Override
    public boolean onCommunication(int what) {
        String content = Command.getCardPickNoticeCommand(DataAccess.getAccNum());
        return utility.request("GetCardPickNotice", content);
    }

    @Override
    public void onSucceed(int what) {
        utility.getMultiterm("GetCardPickNotice", listData);
        // Rewrites LocationName in place because the adapter only copies map values into views.
        // For example, a location X is shown as card_pick_msg + X + get.
        for (HashMap<String, String> data : listData) {
            String content = data.get("LocationName");
            content = getString(R.string.card_pick_msg) + content + getString(R.string.get);
            data.put("LocationName", content);
        }
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public void onFailed(int what) {
        listView.loadError(utility.getMsg());
    }
}
