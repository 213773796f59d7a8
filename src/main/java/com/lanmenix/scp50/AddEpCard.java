/*
 * Lists card issuers in an EPList fragment and opens a search screen on click. The list is
 * re-requested in onResume, so it reloads each time the screen comes back to the front.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanmenix.fragment.EPList;

public class AddEpCard extends BaseActivity implements View.OnClickListener {

    private EPList epList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ep_card);
        setTitleParams(getString(R.string.card_mall));
        ImageView split = (ImageView) findViewById(R.id.title_divider);
        split.setVisibility(View.GONE);
        epList = (EPList) getSupportFragmentManager().findFragmentById(R.id.add_ep_card_eps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        epList.requestForData(null);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, SearchEPs.class));
        // The custom enter and exit animations replace the default transition into SearchEPs.
        overridePendingTransition(R.anim.search_activity_enter, R.anim.search_activity_exit);
    }
}
