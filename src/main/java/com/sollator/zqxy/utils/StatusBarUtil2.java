package com.sollator.zqxy.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar.
 */
public class StatusBarUtil2 {

	/** Sets the status bar to color, darkened by alpha (0 none, 255 black). */
	public static void setStatusBarColor(Activity activity, int color, int alpha) {
		float keep = 1 - alpha / 255f;
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.rgb((int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
				(int) (Color.blue(color) * keep)));
	}
}
