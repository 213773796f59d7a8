/*
 * Returns the chosen transaction type to the caller as the "TypeNum" extra and closes at once.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 消费记录过滤界面
 */
public class DealFilter extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_filter);
        setTitleParams(getString(R.string.filter));
    }

    @Override
    public void onClick(View v) {
        // Recharge gives "-3", consume "-2", subsidy "-4" and transfer "-5"; any other clicked
        // view gives "-1".
        String typeNum;
        switch (v.getId()){
            case R.id.my_deal_filter_recharge:
                typeNum = "-3";
                break;

            case R.id.my_deal_filter_consume:
                typeNum = "-2";
                break;

            case R.id.my_deal_filter_subsidy:
                typeNum = "-4";
                break;

            case R.id.my_deal_filter_transfer:
                typeNum = "-5";
                break;

            default:
                typeNum = "-1";
                break;
        }

        // The result intent carries only TypeNum, always with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("TypeNum",typeNum);
        setResult(RESULT_OK,intent);
        finish();
    }

}
