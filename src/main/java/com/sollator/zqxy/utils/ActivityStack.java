package com.sollator.zqxy.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The module's open screens, so one screen can close another by name. BaseActivity adds each
 * screen when it is created and removes it when it is destroyed.
 */
public class ActivityStack {
	private static final List<WeakReference<Activity>> ACTIVITIES = new ArrayList<>();

	public static void add(Activity activity) {
		ACTIVITIES.add(new WeakReference<>(activity));
	}

	public static void remove(Activity activity) {
		Iterator<WeakReference<Activity>> it = ACTIVITIES.iterator();
		while (it.hasNext()) {
			Activity a = it.next().get();
			if (a == null || a == activity) it.remove();
		}
	}

	/** Finishes every open screen whose class has this simple name. */
	public static void finishActivity(String simpleName) {
		for (WeakReference<Activity> ref : new ArrayList<>(ACTIVITIES)) {
			Activity a = ref.get();
			if (a != null && !a.isFinishing() && a.getClass().getSimpleName().equals(simpleName)) {
				a.finish();
			}
		}
	}
}
