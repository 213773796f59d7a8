/*
 * Derives a copy of the given context whose configuration carries the language stored through
 * DataAccess, so resources read from that copy resolve in that language.
 */
package com.lanmenix.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lanmenix.dao.DataAccess;

import java.util.Locale;

/**
 * Applies the language chosen in ChangeLanguage: 1 Chinese, 2 English.
 */
public class LanguageUtil {

    public static Context wrapContext(Context context) {
        // Any stored value other than 2 falls back to simplified Chinese.
        Locale locale = DataAccess.getLanguage() == 2 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
