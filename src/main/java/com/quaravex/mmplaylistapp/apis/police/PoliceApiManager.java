/*
 * Holds a single eagerly created instance that wraps the Retrofit-generated police service. init
 * must run before any request method is called, because it builds mPoliceService and reads the
 * timeout. Every request method sends its call through that service and adds an Rx timeout of
 * mApiTimeoutSeconds. Failures first pass through PoliceApiErrorHandler.
 */
package com.quaravex.mmplaylistapp.apis.police;

import android.content.Context;
import android.os.Build;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.police.models.AppInformation;
import com.quaravex.mmplaylistapp.apis.police.models.AuthToken;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.police.models.RefreshAuthToken;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

import rx.Observable;

public class PoliceApiManager {
    private static PoliceApiManager instance = new PoliceApiManager();
    /**
     * Stays null until init runs, so a call made before then throws NullPointerException.
     */
    private IPoliceService mPoliceService;

    /**
     * The value is in seconds and comes from the integer resource APITimeout; it stays 0 until
     * init runs.
     */
    private int mApiTimeoutSeconds;

    public static PoliceApiManager getInstance() {
        return instance;
    }

    private PoliceApiManager() {}

    public void init(Context context, IAndroidLogger logger, Gson gson, String address) {
        mApiTimeoutSeconds = context.getResources().getInteger(R.integer.APITimeout);
        // The string resource must exactly match a RestAdapter.LogLevel constant name, such as
        // "FULL". Otherwise valueOf throws IllegalArgumentException and init fails.
        RestAdapter.LogLevel level = RestAdapter.LogLevel.valueOf(context.getResources().getString(R.string.restLoggerLevel));

        // If init runs again, it replaces the service with a new one built for the new address.
        mPoliceService = new RestAdapter.Builder()
                .setEndpoint(address)
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new PoliceApiErrorHandler(logger))
                .setLogLevel(level)
                .setLog(new AndroidLog("PoliceApiManager"))
                .build()
                .create(IPoliceService.class);
    }

    public Observable<PoliceAccessToken> getToken(AuthToken body) {
        // If no item arrives within the timeout, the Observable errors with a TimeoutException;
        // the request itself may still finish later.
        return mPoliceService.getToken(body).timeout(mApiTimeoutSeconds, TimeUnit.SECONDS);
    }

    public Observable<PoliceAccessToken> refreshToken(RefreshAuthToken authToken) {
        return mPoliceService.getToken(authToken).timeout(mApiTimeoutSeconds, TimeUnit.SECONDS);
    }

    public Observable<AppInformation> checkForApplicationUpdate() {
        // The identifier and version are fixed literals; only the OS version comes from the device
        // SDK level.
        return mPoliceService.checkForApplicationUpdate("com.quaravex.mymixtapes.uae", 238, Build.VERSION.SDK_INT).timeout(mApiTimeoutSeconds, TimeUnit.SECONDS);
    }
}
