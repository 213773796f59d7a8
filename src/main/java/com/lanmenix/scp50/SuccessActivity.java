/*
 * Shows a result screen whose title and message come from the launching intent, plus an optional
 * info block when a "Promt" extra is present. The in-page back button, the title back button and
 * the system back key all report through the shared ActivityObservable, and the screen finishes
 * itself when onChangeFinished is called back.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.interfaces.OnChangeFinishedListener;
import com.lanmenix.util.ActivityObservable;

public class SuccessActivity extends BaseActivity implements
        View.OnClickListener, OnChangeFinishedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success);

        Button backBtn = (Button) findViewById(R.id.success_back);
        Intent intent = getIntent();

        // Missing "Title" or "Msg" extras arrive as null, and TextView.setText shows null as empty
        // text.
        setTitleParams(intent.getStringExtra("Title"), intent.getStringExtra("Msg"));

        backBtn.setOnClickListener(this);
        // The info block stays hidden unless the intent carries a "Promt" extra.
        setInfoView(intent);
    }

    /**
     * 根据输入数据设置信息区域
     *
     * @param intent activity启动时使用的intent
     */
    private void setInfoView(Intent intent) {
        String promt = intent.getStringExtra("Promt");

        // Only the "Promt" extra decides whether the block is shown; the "Unit" and "Value" extras
        // may still be null and then show as empty text.
        if (promt != null) {
            ((LinearLayout) findViewById(R.id.success_info)).setVisibility(View.VISIBLE);

            String msg = intent.getStringExtra("Unit");
            String value = intent.getStringExtra("Value");

            TextView promtView = (TextView) findViewById(R.id.success_info_promt);
            TextView msgView = (TextView) findViewById(R.id.success_info_msg);
            TextView valueView = (TextView) findViewById(R.id.success_info_value);

            promtView.setText(promt);
            msgView.setText(msg);
            valueView.setText(value);
        }
    }

    /**
     * 设置标题参数
     *
     * @param title 成功提示标题
     * @param msg   成功提示内容
     */
    public void setTitleParams(String title, String msg) {
        TextView backBtn = (TextView) findViewById(R.id.success_title_back);
        TextView titleView = (TextView) findViewById(R.id.success_title);
        TextView msgView = (TextView) findViewById(R.id.success_msg);

        titleView.setText(title);
        // The title back button shares onClick with the bottom button, so both take the same
        // notify path.
        backBtn.setOnClickListener(this);
        msgView.setText(msg);
    }

    @Override
    public void onClick(View v) {
        // The click does not finish the screen directly; it only finishes when onChangeFinished is
        // invoked.
        ActivityObservable.getInstance().notifyChanged(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key both pops this screen and notifies, unlike the buttons, which only
        // notify.
        ActivityObservable.getInstance().notifyChanged(this);
    }

    @Override
    public void onChangeFinished() {
        this.finish();
    }
}
