/*
 * Stand-in for StatusBarUtil (com.jaeger.library, served by no registry): colours the status bar
 * of an activity's window.
 */
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    /** Sets the status bar to color, darkened by statusBarAlpha (0 none, 255 black). */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        float keep = 1 - Math.max(0, Math.min(255, statusBarAlpha)) / 255f;
        int c = Color.rgb((int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(c);
    }
}
