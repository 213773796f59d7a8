/*
 * Exercises the numeric keypad and the money input field under Robolectric. The keypad test clicks
 * buttons by row and column index and records every listener callback in order; the money test
 * appends characters one at a time and checks what text the field keeps.
 */
package com.lanmenix.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ViewGroup;

import com.lanmenix.interfaces.OnPasswordKeyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardTest {

    @Test
    public void sixthDigitCompletesThePassword() {
        // The keypad's rows are its child groups; key / 3 picks the row and key % 3 the column, so
        // key 10 is the middle button of the last row, digit 0.
        Keyboard keyboard = new Keyboard(RuntimeEnvironment.getApplication(), null);
        List<String> events = new ArrayList<>();
        keyboard.setOnPasswordCompleteListener(password -> events.add("done " + password));
        keyboard.setOnNumberClickedListener(new OnPasswordKeyListener() {
            @Override
            public void onNumberClicked(int number) {
                events.add("" + number);
            }

            @Override
            public void onDelete() {
                events.add("del");
            }
        });
        // keys row by row: 1 2 3 / 4 5 6 / 7 8 9 / - 0 delete
        for (int key : new int[]{0, 1, 2, 10, 5, 4, 6, 11, 8, 11, 11, 11, 11, 11, 11, 11}) {
            ((ViewGroup) keyboard.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
        // The keys read 1, 2, 3, 0, 6, 5, and the sixth digit fires completion with 123065. One
        // delete, then 9 (key 8), completes again as 123069; the six further deletes are each
        // still reported even past empty.
        assertEquals("[1, 2, 3, 0, 6, 5, done 123065, del, 9, done 123069, del, del, del, del, del, del]",
                events.toString());
    }

    @Test
    public void moneyFieldKeepsAParsableAmount() {
        MoneyEditText money = new MoneyEditText(RuntimeEnvironment.getApplication(), null);
        // A leading dot becomes "0.", a third decimal digit and a second dot are refused, so the
        // text ends as "0.57".
        money.getText().append(".");
        money.getText().append("5");
        money.getText().append("7");
        money.getText().append("1");
        money.getText().append(".");
        assertEquals("0.57", money.getText().toString());
        // Text set directly that is already a valid amount is kept unchanged.
        money.setText("12.5");
        assertEquals("12.5", money.getText().toString());
    }
}
