package com.quaravex.mmplaylistapp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's forced locale (app_enforcedLocale, e.g. "de" or "de_DE").
 */
public class LocaleHelper {

    /**
     * Puts the forced locale into newConfig, makes it the default locale and updates the context's
     * resources with it.
     */
    public static void onConfigurationChanged(Context context, Configuration newConfig, String localeString) {
        // "de_DE" gives Locale("de", "DE") and "de" gives Locale("de"). Any part after the second
        // is dropped.
        String[] parts = localeString.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // This changes the process-wide default, so Locale.getDefault() users follow the forced
        // locale too.
        Locale.setDefault(locale);
        // The caller's newConfig is changed in place.
        newConfig.setLocale(locale);
        Resources resources = context.getResources();
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    }
}
