package com.quaravex.mmplaylistapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsPlugin;
import com.quaravex.mmplaylistapp.handlers.AnalyticsHandler;
import com.quaravex.mmplaylistapp.interfaces.ISettingsProvider;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.utils.FastDateTimeZoneProvider;
import com.quaravex.mmplaylistapp.utils.LocaleHelper;

import org.joda.time.DateTimeZone;

/**
 * Application class: creates the shared SettingsManager and the analytics handler before any
 * activity, service or receiver runs.
 */
public class MainApplication extends Application implements ISettingsProvider {

    /**
     * Assigned in onCreate; both static getters return null before that has run.
     */
    private static MainApplication sInstance;

    private SettingsManager mSettingsManager;
    private boolean mIsMainActivityCreated;

    public static MainApplication getMainApplication() {
        return sInstance;
    }

    public static ISettingsProvider getSettingsProvider() {
        return sInstance;
    }

    @Override
    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public void setMainActivityCreated(boolean isMainActivityCreated) {
        mIsMainActivityCreated = isMainActivityCreated;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so code called during the rest of onCreate can already reach the
        // instance.
        sInstance = this;

        // Set before any other Joda-Time use here, so every zone lookup goes through this
        // provider.
        DateTimeZone.setProvider(new FastDateTimeZoneProvider());

        // The static scenarios read their strings from the application resources, so the forced
        // locale is applied to them first.
        enforceAppLocale(this);

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .build();
        // Initialised before SettingsManager, which is handed the same configuration.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        // init sets up the logger, view binder, database, shared preferences and police, in that
        // order; the analytics handler needs the logger, so it comes after.
        mSettingsManager = new SettingsManager(this, imageLoaderConfiguration);
        mSettingsManager.init(Constants.LOG_TAG);
        mSettingsManager.setAnalyticsHandler(createAnalyticsHandler());

        Constants.setupOfflineCoverSizes(this);
    }

    /**
     * Plugins are only registered here; MainActivity starts them through initStatistics.
     */
    private AnalyticsHandler createAnalyticsHandler() {
        Resources resources = getResources();
        AnalyticsHandler analyticsHandler = new AnalyticsHandler(this);

        analyticsHandler.registerPlugin(AnalyticsHandlerType.QUEEN, new QueenAnalyticsPlugin());
        analyticsHandler.registerPlugin(AnalyticsHandlerType.GOOGLE,
                new GoogleAnalyticsPlugin(resources.getString(R.string.googleAnalytics_apiKey)));

        MobileAppTrackingAnalyticsPlugin.init(
                resources.getBoolean(R.bool.mobileAppTracking_enabled),
                resources.getString(R.string.mobileAppTracking_advertiserId),
                resources.getString(R.string.mobileAppTracking_conversionKey),
                resources.getBoolean(R.bool.mobileAppTracking_trackEvents),
                resources.getBoolean(R.bool.mobileAppTracking_debugMode),
                resources.getBoolean(R.bool.mobileAppTracking_allowDuplicates));
        // getInstance can still be null after init, so the tracking plugin is registered only when
        // one exists; otherwise the handler runs without it.
        if (MobileAppTrackingAnalyticsPlugin.getInstance() != null) {
            analyticsHandler.registerPlugin(AnalyticsHandlerType.MOBILE_APP_TRACKING,
                    MobileAppTrackingAnalyticsPlugin.getInstance());
        }

        return analyticsHandler;
    }

    /**
     * Applies app_enforcedLocale (for example "ar" or "en_US") to the given context's resources
     * and as the default locale, when app_enforceLocale is set.
     */
    public void enforceAppLocale(Context context) {
        // The enforce flag and the locale are always read from the application resources, even
        // when another context is passed; that context only supplies the starting configuration.
        Resources appResources = getResources();
        if (appResources.getBoolean(R.bool.app_enforceLocale)) {
            // A copy of the configuration is passed, not the object getConfiguration returned.
            // When app_enforceLocale is false the call is skipped and nothing changes.
            LocaleHelper.onConfigurationChanged(context, new Configuration(context.getResources().getConfiguration()),
                    appResources.getString(R.string.app_enforcedLocale));
        }
    }
}
