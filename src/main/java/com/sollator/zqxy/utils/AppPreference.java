/*
 * Singleton holding one private SharedPreferences file, "app_preference", for long values. init
 * must run before get or save, since preferences stays null until then. It uses the application
 * context, so no Activity is kept.
 */
package com.sollator.zqxy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, opened once by init.
 */
public class AppPreference {
    private static final String NAME = "app_preference";
    private static final AppPreference INSTANCE = new AppPreference();
    private SharedPreferences preferences;

    private AppPreference() {
    }

    public static AppPreference getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void save(String key, long value) {
        // apply writes to disk in the background; the new value is readable at once.
        preferences.edit().putLong(key, value).apply();
    }
}
