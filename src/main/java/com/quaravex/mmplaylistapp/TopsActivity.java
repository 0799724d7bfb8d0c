package com.quaravex.mmplaylistapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.BoolRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntegerRes;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.utils.LocaleHelper;

/**
 * Base activity that gives shared settings and logger access, applies the forced locale and offers
 * resource helpers.
 */
public class TopsActivity extends Activity {

    //region Protected properties

    /** Shared settings manager for getting shared data. */
    protected SettingsManager mSettingsManager =
            MainApplication.getSettingsProvider().getSettingsManager();

    protected IAndroidLogger mLogger = mSettingsManager.getLogger();

    //endregion Protected properties

    protected void onCreate(Bundle savedInstanceState) {

        // Apply the enforced app locale before the activity is created.
        MainApplication mmApplication =
                (MainApplication) getApplicationContext();
        // This must run before super.onCreate so the forced locale is in place before resources
        // and layouts are loaded.
        mmApplication.enforceAppLocale(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Gets the boolean resource with the specific resource identifier.
     *
     * @param booleanIdentifier The resource identifier key of boolean.
     * @return the boolean value held by this resource identifier.
     */
    public boolean getBoolean(@BoolRes int booleanIdentifier) {
        return getResources().getBoolean(booleanIdentifier);
    }

    public int getInteger(@IntegerRes int integerIdentifier) {
        return getResources().getInteger(integerIdentifier);
    }

    /**
     * This uses the old getDrawable without a theme, so theme attributes inside drawables are not
     * resolved.
     */
    public Drawable getDrawableApi20(@DrawableRes int id) {
        return getResources().getDrawable(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = getResources();
        // When locale enforcement is turned off, a configuration change passes straight through
        // without re-applying a locale.
        boolean enforceLocale = resources.getBoolean(R.bool.app_enforceLocale);
        if (enforceLocale) {
            String enforcedLocaleStr = resources.getString(R.string.app_enforcedLocale);
            LocaleHelper.onConfigurationChanged(this, newConfig, enforcedLocaleStr);
        }
        super.onConfigurationChanged(newConfig);
    }
}
