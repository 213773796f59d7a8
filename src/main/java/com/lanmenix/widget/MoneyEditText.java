package com.lanmenix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * An amount field: digits with at most two decimals, never a lone decimal point (a "." typed
 * first becomes "0."), so the text always parses as a number.
 */
public class MoneyEditText extends EditText implements InputFilter {
    private static final Pattern MONEY = Pattern.compile("(\\d+(\\.\\d{0,2})?|\\.\\d{1,2})?");

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setFilters(new InputFilter[]{this});
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        String input = source.subSequence(start, end).toString();
        if (dest.length() == 0 && input.equals(".")) {
            return "0.";
        }
        String result = dest.subSequence(0, dstart) + input + dest.subSequence(dend, dest.length());
        return MONEY.matcher(result).matches() ? null : "";
    }
}
