/*
 * Checks the gesture lock view by feeding it synthetic touch sequences on a 300 by 300 layout and
 * reading back what its finish listener reports. Each test sets a validation status, draws cells,
 * and compares the listener's "state:pwd:cells" string and the view's status afterwards. Setting
 * up takes two matching draws; verifying compares a draw with a stored gesture.
 */
package com.lanmenix.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GesturePwdViewTest {
    private GesturePwdView view;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // With no attribute set and a 300 by 300 layout, each cell of the 3 by 3 grid is a 100 px
        // square, which the coordinates in draw rely on.
        view = new GesturePwdView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 300, 300);
        // Every finished gesture is recorded as one string, so draw can return the newest entry.
        view.setOnGestureFinishListener((state, pwd, cells) -> results.add(state + ":" + pwd + ":" + cells));
    }

    /** Draws through the centres of the given cells (100 px squares). */
    private String draw(int... cells) {
        long time = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (int cell : cells) {
            // The cell index maps to its centre, for example cell 5 gives x = 5 % 3 * 100 + 50 =
            // 250 and y = 5 / 3 * 100 + 50 = 150; the first event is DOWN and the rest are MOVE.
            view.onTouchEvent(MotionEvent.obtain(time, time, action, cell % 3 * 100 + 50, cell / 3 * 100 + 50, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // The UP event ends the gesture and fires the listener; the expected strings show that its
        // (0, 0) position adds no cell.
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        // If the listener never fired, the list is empty and this throws.
        return results.get(results.size() - 1);
    }

    @Test
    public void settingAGestureNeedsFourPointsTwiceTheSame() {
        view.setValidationStatus(1001);
        // A three-cell draw is reported as 1006 and leaves the status at 1001.
        assertEquals("1006:036:[0, 3, 6]", draw(0, 3, 6));
        assertEquals(1001, view.getValidationStatus());
        // a line over the middle cell takes it too
        assertEquals("1002:0125:[0, 1, 2, 5]", draw(0, 2, 5));
        // A first valid draw moves the status to 1002, so a different second draw is reported as
        // 1007.
        assertEquals("1007:01258:[0, 1, 2, 5, 8]", draw(0, 2, 5, 8));
        assertEquals(1002, view.getValidationStatus());
        // The same cells as the first valid draw complete the setting as 1008.
        assertEquals("1008:0125:[0, 1, 2, 5]", draw(0, 1, 2, 5));
    }

    @Test
    public void verifyingComparesWithTheSavedGesture() {
        view.setOriginalPwd("4036");
        view.setValidationStatus(1003);
        // Two cells are reported as 1006 and the status stays 1003.
        assertEquals("1006:40:[4, 0]", draw(4, 0));
        assertEquals(1003, view.getValidationStatus());
        // One wrong cell gives 1005; the exact stored gesture gives 1004, which also becomes the
        // view's status.
        assertEquals("1005:4037:[4, 0, 3, 7]", draw(4, 0, 3, 7));
        assertEquals("1004:4036:[4, 0, 3, 6]", draw(4, 0, 3, 6));
        assertEquals(1004, view.getValidationStatus());
    }
}
