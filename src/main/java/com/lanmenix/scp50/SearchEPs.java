/*
 * Search screen for the EP list: a non-empty condition entered with the keyboard search action is
 * handed to the EPList fragment's requestForData. The last condition is kept and sent again in
 * onResume, so coming back to the screen refreshes the results. The input only gets focus and the
 * keyboard after the enter animation ends.
 */
package com.lanmenix.scp50;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.fragment.EPList;

public class SearchEPs extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText conditionET;
    private String condition;
    private EPList epList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_eps);

        conditionET = (EditText) findViewById(R.id.search_eps_condition);
        // Starts without focus so the keyboard stays down during the enter animation;
        // onEnterAnimationComplete gives focus back.
        conditionET.clearFocus();
        conditionET.setOnEditorActionListener(this);
        epList = (EPList) getSupportFragmentManager().findFragmentById(R.id.search_eps_items);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        conditionET.setFocusable(true);
        conditionET.setFocusableInTouchMode(true);
        conditionET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null){
            // Toggling the soft input raises the keyboard for the now-focused field; the null
            // check covers the case where no service is returned.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the last search when returning; stays idle until a condition has been entered.
        if (condition != null && !condition.equals("")) {
            epList.requestForData(condition);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.search_activity_enter, R.anim.search_activity_exit);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; other actions return false so normal editor handling
        // continues.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideSoftKeyboard();
            condition = conditionET.getText().toString().trim();
            // A blank search is swallowed without querying, and the previous results stay on
            // screen.
            if (condition.equals("")) {
                return true;
            }
            epList.requestForData(condition);
            return true;
        }
        return false;
    }
}
