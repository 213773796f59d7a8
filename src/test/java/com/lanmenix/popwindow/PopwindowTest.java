/*
 * Exercises two popup dialogs on a real BaseActivity built by Robolectric. Each callback appends a
 * string to a list, and the list's printed form is compared at the end. A test shows a dialog,
 * clicks one of its buttons by view id, then drains the main looper before showing it again, so
 * each click's queued work has run first. activity() must initialise SessionHolder before the
 * activity is built.
 */
package com.lanmenix.popwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanmenix.dao.SessionHolder;
import com.lanmenix.scp50.BaseActivity;
import com.lanmenix.scp50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopwindowTest {

    /**
     * Runs everything queued on the main looper. Without it, work a click leaves queued, such as a
     * dismiss callback, could still be pending when the list is read or the dialog is shown again.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BaseActivity activity() {
        // The holder gets the application before buildActivity so it is ready when setup()
        // creates, starts and resumes the activity.
        SessionHolder.init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @Test
    public void alertConfirmsOrCancels() {
        BaseActivity activity = activity();
        List<String> events = new ArrayList<>();
        CommonAlertDialog dialog = new CommonAlertDialog(activity, "title", "msg");
        dialog.setOnConfirmListener(() -> events.add("confirm"));
        dialog.setOnCancelListener(d -> events.add("cancel"));
        dialog.show();
        // Cancel should fire only the cancel listener. The confirm click on the reshown dialog
        // should fire only the confirm listener.
        dialog.findViewById(R.id.common_alert_dialog_cancel).performClick();
        idle();
        dialog.show();
        dialog.findViewById(R.id.common_alert_dialog_confirm).performClick();
        idle();
        assertEquals("[cancel, confirm]", events.toString());
        // Confirming also closes the dialog. Only the last click's state is checked here.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pictureSelectorReportsADismissOnlyWithoutAChoice() {
        BaseActivity activity = activity();
        List<String> events = new ArrayList<>();
        PictureTypeSelector selector = new PictureTypeSelector(activity, type -> events.add("type " + type));
        selector.setOnPictureSelectorDismissListener(() -> events.add("dismissed"));
        selector.show();
        // Choosing gallery reports type 2 and no dismiss event. Cancel reports only "dismissed",
        // and camera reports type 1, giving "[type 2, dismissed, type 1]".
        selector.findViewById(R.id.picture_type_selector_gallery).performClick();
        idle();
        selector.show();
        selector.findViewById(R.id.picture_type_selector_cancel).performClick();
        idle();
        selector.show();
        selector.findViewById(R.id.picture_type_selector_camera).performClick();
        idle();
        assertEquals("[type 2, dismissed, type 1]", events.toString());
    }
}
