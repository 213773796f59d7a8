/*
 * Lets the user pick the Chinese option (1) or the English option (2) with a check mark. The
 * choice is saved only when confirm is pressed, which returns RESULT_OK to the caller.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanmenix.dao.DataAccess;

/**
 * 语言切换界面
 */
public class ChangeLanguage extends BaseActivity implements View.OnClickListener{

    /**
     * Pending choice, starting as the stored value: 1 for the Chinese option and 2 for English.
     */
    private int language;
    private ImageView chineseCheck;
    private ImageView englishCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_language);
        setTitleParams(getString(R.string.change_language));
        chineseCheck = findViewById(R.id.change_language_chinese_check);
        englishCheck = findViewById(R.id.change_language_english_check);
        language = DataAccess.getLanguage();
        // Any stored value other than 2 shows the Chinese check.
        if(language == 2){
            englishCheck.setVisibility(View.VISIBLE);
            chineseCheck.setVisibility(View.INVISIBLE);
        }
        else {
            englishCheck.setVisibility(View.INVISIBLE);
            chineseCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_language_chinese:
                language = 1;
                chineseCheck.setVisibility(View.VISIBLE);
                englishCheck.setVisibility(View.INVISIBLE);
                break;

            case R.id.change_language_english:
                language = 2;
                chineseCheck.setVisibility(View.INVISIBLE);
                englishCheck.setVisibility(View.VISIBLE);
                break;

            case R.id.change_language_confirm:
                // Until this point the taps only move the check mark, so leaving without
                // confirming keeps the stored language.
                DataAccess.saveLanguage(language);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

}
