package com.sollator.zqxy.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * A countdown shown as "mm:ss" (hours added past one hour). setTime starts it; when it counts down
 * to zero it posts "washingtimeover" on the default EventBus, which the using screens answer by
 * querying the device. A time of zero shows 00:00 and posts nothing.
 */
public class TimeView extends TextView {
	public static final String TIME_OVER = "washingtimeover";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int remaining;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			remaining--;
			showRemaining();
			if (remaining > 0) {
				handler.postDelayed(this, 1000);
			} else {
				EventBus.getDefault().post(TIME_OVER);
			}
		}
	};

	public TimeView(Context context) {
		super(context);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows and starts a countdown of the given seconds, replacing one that runs. */
	public void setTime(int seconds) {
		handler.removeCallbacks(tick);
		remaining = Math.max(seconds, 0);
		setVisibility(VISIBLE);
		showRemaining();
		if (remaining > 0) {
			handler.postDelayed(tick, 1000);
		}
	}

	public void stopTimer() {
		handler.removeCallbacks(tick);
	}

	private void showRemaining() {
		int h = remaining / 3600, m = remaining % 3600 / 60, s = remaining % 60;
		setText(h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s));
	}
}
