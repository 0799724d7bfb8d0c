package com.quaravex.mmplaylistapp.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.FacebookActivity;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLogin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLoginError;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.LifecycleApiManager;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.FacebookAccessToken;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.AutoLoginResponse;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.FacebookAuthResponse;
import com.quaravex.mmplaylistapp.apis.police.PoliceApiManager;
import com.quaravex.mmplaylistapp.apis.police.models.AuthToken;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.police.models.RefreshAuthToken;
import com.quaravex.mmplaylistapp.dao.PoliceDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.dialogs.LoginFragment;
import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AuthenticationManager implements IDisposable {
    /**
     * Guards against more than one token update (startup stabilization or client token retrieval
     * on coming online) running at the same time. It is set to true by the caller that starts the
     * update and unset after the new access token is processed or when the token request fails.
     */
    private AtomicBoolean mIsUpdatingToken = new AtomicBoolean(false);

    /**
     * Set to true once the startup token stabilization has finished. Until then the current
     * access token is not yet stable.
     */
    private boolean mStartupTokenStabilizationFinished;

    /**
     * Retrieves a client token when the device comes online and there is no access token.
     * This is a subscription so it can be disposed of in dispose().
     */
    private Subscription mEnsureClientTokenOnGettingOnlineSubscription;

    /**
     * The current PoliceAccessToken.
     */
    private PoliceAccessToken mAccessToken = PoliceAccessToken.Loading;

    /**
     * PublishSubject that emits the current PoliceAccessToken in onNext(PoliceAccessToken).
     * Its observers receive only the tokens emitted after they subscribed.
     */
    private PublishSubject<PoliceAccessToken> mAccessTokenNonCachingSubject;

    /**
     * BehaviorSubject that emits the current PoliceAccessToken in onNext(PoliceAccessToken).
     * Unlike mAccessTokenNonCachingSubject, its observers immediately receive the last emitted
     * access token upon subscribing.
     */
    private BehaviorSubject<PoliceAccessToken> mAccessTokenCachingSubject;

    /**
     * Lock for the revive token state.
     */
    private final Object mReviveTokenLock = new Object();

    /**
     * Emits the result of the token revive currently in progress; null when no revive is running.
     */
    private BehaviorSubject<PoliceAccessToken> mReviveTokenCompletedSubject;

    /**
     * True while a token revive is in progress, so further revive requests are skipped.
     */
    private boolean mIsRevivingToken;

    /**
     * The current user status.
     */
    private BehaviorSubject<UserStatusCode> mUserStatus;

    /**
     * When auto login is prepared, onNext is called with true if the app has not yet been granted
     * the phone state read permission, so the UI can ask for it.
     */
    private BehaviorSubject<Boolean> mRequestPermissionForAutoLoginSubject;

    /**
     * The Application's Context.
     */
    private final Context mAppContext;

    /**
     * The default logger.
     */
    private final IAndroidLogger mLogger;

    /**
     * The gson serializer/deserializer.
     */
    private final Gson mGson;

    /**
     * Analytics handler in order to send analytics events.
     */
    private final Handler mAnalyticsHandler;

    /**
     * The Lifecycle login fragment.
     */
    private LoginFragment mLoginFragment;

    /**
     * The ConnectionManager that reports when there is internet connection.
     */
    private final ConnectionManager mConnectionManager;

    /**
     * Constructor.
     * @param context Context
     * @param logger IAndroidLogger
     * @param gson Gson
     * @param analyticsHandler android.os.Handler
     * @param connectionManager ConnectionManager
     */
    public AuthenticationManager(final Context context, final IAndroidLogger logger,
                                 final Gson gson, final Handler analyticsHandler,
                                 final ConnectionManager connectionManager) {
        // The application context is kept instead of the passed context, so this long-lived
        // manager does not hold an Activity.
        mAppContext = context.getApplicationContext();

        mLogger = logger;
        mAccessTokenNonCachingSubject = PublishSubject.create();
        mAccessTokenCachingSubject = BehaviorSubject.create();
        mUserStatus = BehaviorSubject.create();
        mRequestPermissionForAutoLoginSubject = BehaviorSubject.create();

        mGson = gson;
        mAnalyticsHandler = analyticsHandler;
        mConnectionManager = connectionManager;

        // Subscriptions are set up before stabilization starts. Connection events arriving early
        // are ignored by the onNext check until mStartupTokenStabilizationFinished is true.
        setupSubscriptions();
        startupStabilizeAccessToken();
    }

    /**
     * Returns the current access token.
     * @return PoliceAccessToken
     */
    public PoliceAccessToken getAccessToken() {
        return mAccessToken;
    }

    /**
     * Setups required subscriptions.
     */
    private void setupSubscriptions() {
        setupEnsureClientTokenOnGettingOnlineSubscription();
    }

    /**
     * Disposes subscriptions and used resources.
     */
    @Override
    public void dispose() {
        if (mEnsureClientTokenOnGettingOnlineSubscription != null) {
            mEnsureClientTokenOnGettingOnlineSubscription.unsubscribe();
            mEnsureClientTokenOnGettingOnlineSubscription = null;
        }
    }

    /**
     * Returns Observable that retrieves a new client token and maps it to a new PoliceAccessToken.
     * @return Observable<PoliceAccessToken>
     */
    private Observable<PoliceAccessToken> retrieveClientToken() {
        final AuthToken authToken = AuthToken.newInstance(mAppContext);
        // The token request is subscribed on io, so its observers run off the calling thread.
        return PoliceApiManager.getInstance().getToken(authToken).subscribeOn(Schedulers.io());
    }

    /**
     * Returns Observable that refreshes current PoliceAccessToken and maps it to a new one.
     * @param policeAccessToken The previous PoliceAccessToken
     * @return Observable<PoliceAccessToken>
     */
    private Observable<PoliceAccessToken> refreshToken(PoliceAccessToken policeAccessToken) {
        // Builds the refresh request from the previous token's refresh token.
        final RefreshAuthToken refreshAuthToken = RefreshAuthToken.newInstance(mAppContext, policeAccessToken.getRefresh_token());
        return PoliceApiManager.getInstance().refreshToken(refreshAuthToken).subscribeOn(Schedulers.io());
    }

    /**
     * Sets mAccessToken to the provided PoliceAccessToken and returns Observable that emits the provided
     * AccessToken if shouldCacheAccessToken is false or caches the AccessToken and emits it when
     * the caching is completed if shouldCacheAccessToken is true.
     * @param accessToken PoliceAccessToken
     * @param shouldCacheAccessToken boolean
     * @return Observable<PoliceAccessToken>
     */
    private Observable<PoliceAccessToken> setAccessToken(final PoliceAccessToken accessToken, final boolean shouldCacheAccessToken) {
        // mAccessToken is assigned right away, before anyone subscribes. The token is current even
        // if the returned Observable is never subscribed. Caching and emission happen only on
        // subscription.
        mAccessToken = accessToken;
        mLogger.debug("AuthenticationManager -> setAccessToken: " +
                "updateCache = " + shouldCacheAccessToken + ", " +
                "accessToken = " + accessToken.toJson(mGson));

        return Observable.create(new Observable.OnSubscribe<PoliceAccessToken>() {
            @Override
            public void call(final Subscriber<? super PoliceAccessToken> subscriber) {
                if (shouldCacheAccessToken) {
                    PoliceDaoManager.getInstance().cacheAccessToken(accessToken).subscribeOn(Schedulers.io())
                            .subscribe(new Observer<PoliceAccessToken>() {
                                @Override
                                public void onCompleted() {
                                    mLogger.debug("AuthenticationManager -> setAccessToken -> cacheAccessToken -> onCompleted");
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    mLogger.warning("AuthenticationManager -> setAccessToken -> cacheAccessToken -> onError: " +
                                                    "accessToken = " + accessToken.toJson(mGson) + ", error = " + error.toString());
                                    // A caching failure becomes onNext plus onCompleted with the
                                    // uncached token. In the caching branch, callers of
                                    // setAccessToken never receive onError for a failed cache
                                    // write.
                                    subscriber.onNext(accessToken);
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onNext(PoliceAccessToken policeAccessToken) {
                                    mLogger.info("AuthenticationManager -> setAccessToken -> cacheAccessToken -> onNext: accessToken = " +
                                                    policeAccessToken.toJson(mGson));
                                    subscriber.onNext(policeAccessToken);
                                }
                            });
                } else {
                    // Without caching the token is emitted on an io worker thread
                    final Scheduler.Worker worker = Schedulers.io().createWorker();
                    worker.schedule(new Action0() {
                        @Override
                        public void call() {
                            try {
                                mLogger.debug("AuthenticationManager -> setAccessToken: non-cache call, accessToken = "
                                        + accessToken.toJson(mGson));
                                subscriber.onNext(accessToken);
                                subscriber.onCompleted();
                            } catch (Throwable e) {
                                mLogger.error("AuthenticationManager -> setAccessToken: non-cache call: error = " + e.toString());
                            } finally {
                                worker.unsubscribe();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets mIsUpdatingToken to true if it was false.
     * @param mIsUpdatingTokenSource String
     * @return true if this call set it
     */
    private boolean testAndSetIsUpdatingToken(String mIsUpdatingTokenSource) {
        // compareAndSet lets exactly one of several concurrent callers win. The others see false
        // and must not start a token update.
        final boolean wasUnset = mIsUpdatingToken.compareAndSet(false, true);
        mLogger.debug(mIsUpdatingTokenSource + " set mIsUpdatingToken now = " + String.valueOf(wasUnset));
        return wasUnset;
    }

    /**
     * Resets mIsUpdatingToken to false.
     * @param mIsUpdatingTokenSource String
     */
    private void unsetIsUpdatingToken(String mIsUpdatingTokenSource) {
        // Clearing is a no-op if the flag is already false, so calling this twice for the same
        // update is harmless.
        final boolean wasTrue = mIsUpdatingToken.compareAndSet(true, false);
        mLogger.debug(mIsUpdatingTokenSource + " unset mIsUpdatingToken now = " + String.valueOf(wasTrue));
    }

    /**
     * Returns the PublishSubject that emits the current PoliceAccessToken in onNext(PoliceAccessToken).
     * @return Observable<PoliceAccessToken>
     */
    public Observable<PoliceAccessToken> getAccessTokenNonCachingObservable() {
        return mAccessTokenNonCachingSubject;
    }

    /**
     * Returns the BehaviorSubject that emits the current PoliceAccessToken in onNext(PoliceAccessToken).
     * @return Observable<PoliceAccessToken>
     */
    public Observable<PoliceAccessToken> getAccessTokenCachingObservable() {
        return mAccessTokenCachingSubject;
    }

    /**
     * Emits provided PoliceAccessToken in onNext to the PublishSubject and BehaviorSubject subscribers.
     * @param accessToken PoliceAccessToken
     */
    private void emitAccessTokenSubjects(final PoliceAccessToken accessToken) {
        mLogger.debug("AuthenticationManager -> emitAccessTokenSubjects: accessToken = " + accessToken.toJson(mGson));
        mAccessTokenNonCachingSubject.onNext(accessToken);
        mAccessTokenCachingSubject.onNext(accessToken);
    }

    /**
     * Sets and caches the provided access token and emits it to the mAccessTokenCachingSubject
     * and mAccessTokenNonCachingSubject subscribers.
     * @param accessToken The access token
     */
    private void setAndEmitAccessTokenSubjects(final PoliceAccessToken accessToken) {
        mLogger.debug("AuthenticationManager -> setAndEmitAccessTokenSubjects: token = " + accessToken.toJson(mGson));
        // The cache write runs in the background on io. Emission below does not wait for it, so
        // subscribers can see the token before it is persisted.
        setAccessToken(accessToken, true).subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> setAndEmitAccessTokenSubjects -> onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.debug("AuthenticationManager -> setAndEmitAccessTokenSubjects -> onError: error = " + error.toString());
            }

            @Override
            public void onNext(PoliceAccessToken policeAccessToken) {
                mLogger.debug("AuthenticationManager -> setAndEmitAccessTokenSubjects -> onNext: token = " + accessToken.toJson(mGson));
            }
        });
        // Emits to both subjects right after the cache write is started, with the token passed in
        // rather than the cached result.
        emitAccessTokenSubjects(accessToken);
    }

    /**
     * Stabilizes mAccessToken at application startup.
     * If cached access token is found it is used otherwise it will try to get another one.
     */
    private void startupStabilizeAccessToken() {
        // If another update holds the flag, startup does nothing, and that update is responsible
        // for emitting a token.
        if (!testAndSetIsUpdatingToken("startupStabilizeAccessToken")) {
            // If true was already there, some other thread is getting a new token so no op
            mLogger.debug("AuthenticationManager -> startupStabilizeAccessToken: mIsUpdatingToken is true, no op");
        } else {
            startupLoadCachedToken();
        }
    }

    /**
     * Starts loading cached PoliceAccessToken from database.
     */
    private void startupLoadCachedToken() {
        mLogger.debug("AuthenticationManager -> startupLoadCachedToken");
        PoliceDaoManager.getInstance().loadCachedAccessToken().subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> startupLoadCachedToken -> loadCachedAccessToken -> onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.warning("AuthenticationManager -> startupLoadCachedToken -> loadCachedAccessToken -> onError: " +
                                "error = " + error.getMessage());
                // The cached token could not be loaded, continue as if there was none
                startupCheckLoadedCachedToken(null);
            }

            @Override
            public void onNext(PoliceAccessToken policeAccessToken) {
                startupCheckLoadedCachedToken(policeAccessToken);
            }
        });
    }

    /**
     * Checks loaded PoliceAccessToken from database.
     * If loaded token is missing or not a user token calls startupRetrieveClientToken
     * otherwise calls startupProcessStabilizedAccessToken.
     *
     * @param loadedCachedPoliceAccessToken
     *     PoliceAccessToken that was loaded from database.
     */
    private void startupCheckLoadedCachedToken(final PoliceAccessToken loadedCachedPoliceAccessToken) {
        // Only a cached user token is reused. A cached client token is replaced by a freshly
        // retrieved client token.
        if (loadedCachedPoliceAccessToken != null && loadedCachedPoliceAccessToken.isUserToken()) {
            // The result is deliberately not subscribed: the token came from the cache, so only
            // the field assignment is needed and nothing is written back.
            setAccessToken(loadedCachedPoliceAccessToken, false);
            startupProcessStabilizedAccessToken("startupUseLoadedUserTokenFromValidLastLogin", loadedCachedPoliceAccessToken);
        } else {
            // No cached user token (loading failed or it is not a user token), so get a new client token
            mLogger.debug("AuthenticationManager -> startupCheckLoadedCachedToken: no cached user token, getting client token...");
            startupRetrieveClientToken();
        }
    }

    /**
     * Starts retrieving client PoliceAccessToken from Lifecycle.
     */
    private void startupRetrieveClientToken() {
        retrieveClientToken().subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager startupRetrieveClientToken onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error("AuthenticationManager startupRetrieveClientToken onError, setting token to ERROR, error = " + error.toString());
                // Fall back to the error token so the startup stabilization still finishes
                startupProcessNewAccessToken("startupRetrieveClientToken onError", PoliceAccessToken.Error);
            }

            @Override
            public void onNext(PoliceAccessToken policeAccessToken) {
                // Freshly retrieved tokens are marked READY before use. The same is done for every
                // retrieved or refreshed token below.
                policeAccessToken.setState(ApiResponseObject.STATE.READY);
                mLogger.debug("AuthenticationManager startupRetrieveClientToken onNext, token = " + policeAccessToken.toJson(mGson));
                startupProcessNewAccessToken("startupRetrieveClientToken onNext", policeAccessToken);
            }
        });
    }

    /**
     * Processes provided new PoliceAccessToken by emitting it at startup token stabilization stage.
     *
     * @param startupTokenStabilizationSource
     *     String which contains information about the source of the call.
     *
     * @param newAccessToken
     *     PoliceAccessToken which will be processed.
     */
    private void startupProcessNewAccessToken(final String startupTokenStabilizationSource, final PoliceAccessToken newAccessToken) {
        setAccessToken(newAccessToken, true).subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager startupProcessNewAccessToken setAccessToken onCompleted" +
                       ", token = " + newAccessToken.toJson(mGson));
            }

            @Override
            public void onError(Throwable error) {
                // Only caching failed, the token is still used
                mLogger.warning("AuthenticationManager startupProcessNewAccessToken setAccessToken onError" +
                        ", still using, just cache failed" +
                        ", token = " + newAccessToken.toJson(mGson) +
                        ", error = " + error.toString());
                // On a cache failure stabilization still finishes with the new token, so the flags
                // are released.
                startupProcessStabilizedAccessToken(startupTokenStabilizationSource, newAccessToken);
            }

            @Override
            public void onNext(PoliceAccessToken policeAccessToken) {
                mLogger.debug("AuthenticationManager startupProcessNewAccessToken setAccessToken onNext, token = " + policeAccessToken.toJson(mGson));
                startupProcessStabilizedAccessToken(startupTokenStabilizationSource, policeAccessToken);
            }
        });
    }

    /**
     * Finishes the startup token stabilization with the provided PoliceAccessToken: emits the token
     * and the matching user status.
     *
     * @param startupTokenStabilizationSource
     *     String which contains information about the source of the call.
     *
     * @param startupTokenStabilizationResult
     *     PoliceAccessToken that will be processed.
     */
    private void startupProcessStabilizedAccessToken(String startupTokenStabilizationSource, PoliceAccessToken startupTokenStabilizationResult) {
        mLogger.debug("AuthenticationManager -> startupProcessStabilizedAccessToken: finished startup token stabilization");
        // The finished flag is set before the flag is unset and the token is emitted. A connection
        // event handled after this point then treats the token as stable and may ensure a client
        // token.
        mStartupTokenStabilizationFinished = true;
        // The updating flag is released before emitting, so a subscriber reacting to the emission
        // can start its own token update.
        unsetIsUpdatingToken(startupTokenStabilizationSource);
        emitAccessTokenSubjects(startupTokenStabilizationResult);

        // The user status is derived only from the token type: a user token means LOGGED_IN, and
        // anything else, including the error token, means LOGGED_OUT.
        emitUserStatus(startupTokenStabilizationResult.isUserToken() ? UserStatusCode.LOGGED_IN : UserStatusCode.LOGGED_OUT,
                "AuthenticationManager -> startupProcessStabilizedAccessToken");
    }

    /**
     * Subscription ensuring a client token is retrieved when the app comes online without an access token.
     */
    private void setupEnsureClientTokenOnGettingOnlineSubscription() {
        // onNext runs on a computation thread. distinctUntilChanged with the comparator key drops
        // repeated reports of the same connection state, so staying online does not trigger
        // repeated checks.
        mEnsureClientTokenOnGettingOnlineSubscription = mConnectionManager.getConnectionInfoSubject()
                .observeOn(Schedulers.computation())
                .distinctUntilChanged(ConnectionInfo.COMPARATOR_KEY_SELECTOR).filter(new Func1<ConnectionInfo, Boolean>() {
                    @Override
                    public Boolean call(ConnectionInfo connectionInfo) {
                        return connectionInfo.isConnected();
                    }
                }).subscribe(new Observer<ConnectionInfo>() {
                    @Override
                    public void onCompleted() {
                        // Nothing happens here
                    }

                    @Override
                    public void onError(Throwable error) {
                        mLogger.error("AuthenticationManager mEnsureClientTokenOnGettingOnlineSubscription error = " + error.toString());
                    }

                    /**
                     * @param connectionInfo ConnectionInfo
                     */
                    @Override
                    public void onNext(ConnectionInfo connectionInfo) {
                        // Connection events during startup are ignored. Startup stabilization
                        // itself retrieves a client token if needed, and the flag prevents a
                        // second parallel request.
                        if (!mStartupTokenStabilizationFinished) {
                            // The device came online while the startup validation of the access token has not completed yet
                            mLogger.debug("AuthenticationManager mEnsureClientTokenOnGettingOnlineSubscription " +
                                    "came online, startup access token stabilization has not yet finished, " +
                                    "unstable mAccessToken = " + mAccessToken.toJson(mGson) +
                                    ", connectionInfo = " + connectionInfo.toString());
                        } else {
                            // Startup access token stabilization has finished
                            if (mAccessToken.hasAccessToken()) {
                                // No need to ensure client token
                                mLogger.debug("AuthenticationManager mEnsureClientTokenOnGettingOnlineSubscription " +
                                        "came online, already has token, no op, " +
                                        "token = " + mAccessToken.toJson(mGson) +
                                        ", connectionInfo = " + connectionInfo.toString());
                            } else if (!testAndSetIsUpdatingToken("mEnsureClientTokenOnGettingOnlineSubscription")) {
                                // There is no access token and another token update is already running
                                mLogger.debug("AuthenticationManager mEnsureClientTokenOnGettingOnlineSubscription " +
                                        "came online, no token, mIsUpdatingToken already true, " +
                                        "no op, token = " + mAccessToken.toJson(mGson) +
                                        ", connectionInfo = " + connectionInfo.toString());
                            } else {
                                mLogger.debug("AuthenticationManager mEnsureClientTokenOnGettingOnlineSubscription " +
                                        "came online, no token, getting client token..." +
                                        ", token = " + mAccessToken.toJson(mGson) +
                                        ", connectionInfo = " + connectionInfo.toString());
                                ensureClientToken();
                            }
                        }
                    }
                });
    }

    /**
     * Retrieves a client token and uses it if there is still no access token.
     */
    private void ensureClientToken() {
        retrieveClientToken().subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> ensureClientToken -> onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error("AuthenticationManager -> ensureClientToken -> onError: request client access token, error = " +
                        error.toString());
                // Releasing the flag on failure lets the next online event try again.
                unsetIsUpdatingToken("AuthenticationManager -> ensureClientAccessToken -> onError");
            }

            /**
             * Saves provided PoliceAccessToken if there is no token available and finishes requesting a new token.
             * @param newClientAccessToken PoliceAccessToken
             */
            @Override
            public void onNext(PoliceAccessToken newClientAccessToken) {
                // The token is re-checked because a login or revive may have set one while this
                // request was running. The newer token wins, and the client token is dropped.
                if (mAccessToken.hasAccessToken()) {
                    // A token was set while this request was running; keep it and drop the new one
                    mLogger.debug("AuthenticationManager -> ensureClientToken -> onNext: already has access token, drop token" +
                           ", newClientAccessToken = " + newClientAccessToken.toJson(mGson) +
                           ", mAccessToken = " + mAccessToken.toJson(mGson));
                    unsetIsUpdatingToken("ensureClientToken -> ensureClientToken -> onNext: already has access token");
                } else {
                    mLogger.debug("AuthenticationManager -> ensureClientToken -> onNext: still no access token, store and emit" +
                             ", newClientAccessToken = " + newClientAccessToken.toJson(mGson));
                    newClientAccessToken.setState(ApiResponseObject.STATE.READY);
                    setAndEmitAccessTokenSubjects(newClientAccessToken);
                    unsetIsUpdatingToken("AuthenticationManager -> ensureClientToken -> onNext: stored access token");
                }
            }
        });
    }

    /**
     * Sets the internal synchronization lock.
     * @return boolean
     */
    private boolean testAndSetRevivingToken() {
        boolean shouldReviveToken = false;
        synchronized (mReviveTokenLock) {
            if (!mIsRevivingToken) {
                mIsRevivingToken = true;
                // A fresh subject is made for every revive, so a subject that an earlier revive
                // already completed or errored is never handed out again.
                mReviveTokenCompletedSubject = BehaviorSubject.create();
                shouldReviveToken = true;
            }
        }
        return shouldReviveToken;
    }

    /**
     * Unsets the synchronization lock.
     */
    private void unsetRevivingToken() {
        synchronized (mReviveTokenLock) {
            // The subject is cleared before the flag inside the same lock, so no caller can
            // observe the flag false while the old subject is still set.
            mReviveTokenCompletedSubject = null;
            mIsRevivingToken = false;
        }
    }

    /**
     * Starts requesting if needed new PoliceAccessToken.
     */
    public void requestReviveToken(final String requester) {
        // Subscribing drives the revive. The result reaches other code through the access token
        // subjects, not through this observer.
        reviveToken().subscribeOn(Schedulers.io()).subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> requestReviveToken by " + requester + " -> onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                // If the device could not connect, mEnsureClientTokenOnGettingOnlineSubscription
                // will retrieve a client token once it comes online
                mLogger.warning("AuthenticationManager -> requestReviveToken by " + requester + " -> onError: error = " + error.toString());
            }

            @Override
            public void onNext(PoliceAccessToken policeAccessToken) {
                // Nothing here, logic takes place in the mReviveTokenCompletedSubject listeners
                mLogger.debug("AuthenticationManager -> requestReviveToken by " + requester + " -> onNext: token = " + policeAccessToken.toJson(mGson));
            }
        });
    }

    /**
     * Starts a token revive unless one is already running.
     * @return Observable<PoliceAccessToken> emitting the result of the running revive
     */
    public Observable<PoliceAccessToken> reviveToken() {
        // Only the caller that flips mIsRevivingToken from false to true starts the network call;
        // every other caller just gets the subject of the revive already in progress.
        final boolean shouldReviveToken;
        final BehaviorSubject<PoliceAccessToken> reviveTokenCompletedSubject;
        synchronized (mReviveTokenLock) {
            shouldReviveToken = testAndSetRevivingToken();
            reviveTokenCompletedSubject = mReviveTokenCompletedSubject;
        }
        if (shouldReviveToken) {

            final boolean canRefreshToken;
            final String revivedTokenSourceDescription;
            final boolean shouldResetToLoggedOutStateOnError;
            final Observable<PoliceAccessToken> refreshTokenCall;

            // A token that has a refresh token is refreshed. Otherwise, including for the Loading
            // and Error tokens, a new client token is retrieved.
            canRefreshToken = mAccessToken.hasRefreshToken();

            // This is a refresh operation if the last token had a refresh_token.
            mLogger.debug("AuthenticationManager -> reviveToken: canRefreshToken = " +
                    canRefreshToken + ", token = " + mAccessToken.toJson(mGson));
            if (canRefreshToken) {
                revivedTokenSourceDescription = "reviveToken refreshTokenCore";
                refreshTokenCall = refreshToken(mAccessToken);
                shouldResetToLoggedOutStateOnError = true;
            } else {
                // This is an access token that cannot be refreshed, so retrieve a client token instead
                revivedTokenSourceDescription = "reviveToken retrieveClientToken";
                refreshTokenCall = retrieveClientToken();
                shouldResetToLoggedOutStateOnError = false;
            }

            executeTokenReviveCall(revivedTokenSourceDescription, refreshTokenCall, shouldResetToLoggedOutStateOnError);
        }

        // Callers that arrive while a revive is running get the same subject as the caller that
        // started it. Because it is a BehaviorSubject, a late subscriber still receives the
        // revived token if it was already emitted. The subject is read under the same lock as
        // the revive flag.
        return reviveTokenCompletedSubject;
    }

    /**
     * Executes the defined call and processes the request result.
     *
     * @param revivedTokenSourceDescription
     *     String which contains information about the source of the call.
     *
     * @param refreshTokenCall
     *     Observable with the call which will be executed.
     *
     * @param shouldResetToLoggedOutStateOnError
     *     If true and error is received the method will call reviveTokenErrorLogoutAndRetrieveClientToken
     *     otherwise the method will call reviveTokenSetErrorToken.
     */
    private void executeTokenReviveCall(final String revivedTokenSourceDescription,
                                        final Observable<PoliceAccessToken> refreshTokenCall,
                                        final boolean shouldResetToLoggedOutStateOnError) {
        refreshTokenCall.subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug(revivedTokenSourceDescription + " onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error(revivedTokenSourceDescription + " onError, error = " + error.toString());
                // Waiting callers get the error first. The fallback below (logout plus client
                // token, or the error token) never emits to mReviveTokenCompletedSubject, so they
                // only see that the revive failed.
                mReviveTokenCompletedSubject.onError(error);
                // If a refresh of a user token fails, the user is logged out. If retrieving a
                // client token fails, only the error token is set.
                if (shouldResetToLoggedOutStateOnError) {
                    reviveTokenErrorLogoutAndRetrieveClientToken();
                } else {
                    reviveTokenSetErrorToken();
                }
            }

            @Override
            public void onNext(PoliceAccessToken revivedAccessToken) {
                revivedAccessToken.setState(ApiResponseObject.STATE.READY);
                mLogger.debug(revivedTokenSourceDescription + " onNext, token = " + revivedAccessToken.toJson(mGson));
                setAccessTokenAndEmitReviveTokenCompletedSubject(revivedTokenSourceDescription + " onNext", revivedAccessToken);
            }
        });
    }

    /**
     * Updates current PoliceAccessToken as an error token.
     */
    private void reviveTokenSetErrorToken() {
        // The revive call failed so set and emit an error state token
        setAndEmitAccessTokenSubjects(PoliceAccessToken.Error);
        unsetRevivingToken();
    }

    /**
     * Executes the logout non token actions and tries to retrieve client token from Lifecycle.
     */
    private void reviveTokenErrorLogoutAndRetrieveClientToken() {
        mLogger.debug("AuthenticationManager -> reviveTokenErrorLogoutAndRetrieveClientToken");
        // Refreshing the user token failed, so set the logged out state
        executeLogoutNonTokenActions();

        // Try to get a client access token
        reviveTokenErrorRetrieveClientToken();
    }

    /**
     * Attempts retrieving client token from Lifecycle.
     */
    private void reviveTokenErrorRetrieveClientToken() {
        retrieveClientToken().subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> retrieveClientTokenOnReviveError -> onCompleted");
                // The lock is released only on completion or error. onNext just stores the client
                // token, so no new revive can start between the token arriving and the call
                // finishing.
                unsetRevivingToken();
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error("AuthenticationManager -> retrieveClientTokenOnReviveError -> onError: error = " + error.toString());
                setAndEmitAccessTokenSubjects(PoliceAccessToken.Error);
                unsetRevivingToken();
            }

            @Override
            public void onNext(PoliceAccessToken clientAccessToken) {
                mLogger.debug("AuthenticationManager -> reviveTokenErrorRetrieveClientToken -> " +
                        "onNext: token = " + clientAccessToken.toJson(mGson));
                clientAccessToken.setState(ApiResponseObject.STATE.READY);
                setAndEmitAccessTokenSubjects(clientAccessToken);
            }
        });
    }

    /**
     * Sets and caches the revived token, then emits it to mReviveTokenCompletedSubject and the access token subjects.
     * @param revivedTokenSourceDescription String
     * @param revivedAccessToken PoliceAccessToken
     */
    private void setAccessTokenAndEmitReviveTokenCompletedSubject(final String revivedTokenSourceDescription, final PoliceAccessToken revivedAccessToken) {
        setAccessToken(revivedAccessToken, true).subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug(revivedTokenSourceDescription + " setAccessToken onCompleted" +
                        ", accessToken = " + revivedAccessToken.toJson(mGson));
                // The revive lock is released only after the subject completes, so a new revive
                // cannot replace the subject before its waiters have been told.
                mReviveTokenCompletedSubject.onCompleted();
                unsetRevivingToken();
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error(revivedTokenSourceDescription + " setAccessToken onError" +
                        ", accessToken = " + revivedAccessToken.toJson(mGson) +
                        ", error = " + error.toString());
                // Caching failed but the token is still valid, so waiters and access token
                // subscribers receive it as on success, followed by completion.
                mReviveTokenCompletedSubject.onNext(revivedAccessToken);
                mReviveTokenCompletedSubject.onCompleted();
                // Caching failed, still use the token for this run
                emitAccessTokenSubjects(revivedAccessToken);
                unsetRevivingToken();
            }

            @Override
            public void onNext(PoliceAccessToken accessToken) {
                mLogger.debug(revivedTokenSourceDescription + " setAccessToken onNext, emitting, accessToken = " + accessToken.toJson(mGson));
                // Emit the token to the callers waiting for the revive
                mReviveTokenCompletedSubject.onNext(accessToken);
                // Emit the token to anyone subscribed to the access token
                emitAccessTokenSubjects(accessToken);
            }
        });
    }

    /**
     * Returns the current user status.
     * @return Observable<UserStatusCode>
     */
    public Observable<UserStatusCode> getUserStatus() {
        return mUserStatus;
    }

    /**
     * Emits provided UserStatusCode to all subscribers.
     * @param userStatusCode The user status code
     * @param requester String
     */
    private void emitUserStatus(final UserStatusCode userStatusCode, final String requester) {
        mLogger.debug("AuthenticationManager -> emitUserStatus: userStatusCode = " + userStatusCode + ", requester = " + requester);
        mUserStatus.onNext(userStatusCode);
    }

    /**
     * Returns true if the user is logged in.
     * @return boolean
     */
    public boolean isUserLoggedIn() {
        return mAccessToken.isUserToken();
    }

    public static enum OpenLoginDialogResult {
        OPENED, LIFECYCLE_URL_MISSING, NO_CLIENT_ACCESS_TOKEN, CLIENT_OFFLINE
    }

    /**
     * Opens the "login" screen via the LoginFragment
     */
    public OpenLoginDialogResult openLoginDialog(final Activity activity) {
        return openLoginDialog(activity, "actionTypeLogin", null, null);
    }

    private OpenLoginDialogResult openLoginDialog(final Activity activity, String actionType, String valueForParameterizedAction, String parameterizedActionStep) {
        OpenLoginDialogResult openLoginDialogResult = OpenLoginDialogResult.OPENED;
        // The checks run in order: offline, then missing Lifecycle URL, then missing client token.
        // The first failure determines the result, and the dialog opens only when all pass.
        if (!ConnectionManager.getInstance().isOnline()) {
            openLoginDialogResult = OpenLoginDialogResult.CLIENT_OFFLINE;
            UiUtils.showSuperToast(mAppContext,
                    mAppContext.getString(R.string.login_errorNoConnection),
                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        } else {

            final String lifecycleUrl = LifecycleApiManager.getInstance().getLifecycleUrl();
            final String[] lifecycleSupportedLanguages = LifecycleApiManager.getInstance().getLifecycleSupportedLanguages();
            final String lifecycleDefaultLanguage = LifecycleApiManager.getInstance().getLifecycleDefaultLanguage();

            if (TextUtils.isEmpty(lifecycleUrl)) {
                openLoginDialogResult = OpenLoginDialogResult.LIFECYCLE_URL_MISSING;
                mLogger.error("AuthenticationManager -> openLoginDialog: mLifecycleUrl is missing");
                UiUtils.showSuperToast(mAppContext,
                        mAppContext.getString(R.string.login_errorNoLcmUrl),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            } else {
                // The current token is read once, so the checks and the value passed to the
                // fragment refer to the same token.
                PoliceAccessToken accessToken = mAccessToken;
                // The login dialog is given the client access token. With any other token it is
                // not opened, and a toast matching actionType is shown instead.
                if (!accessToken.isClientToken()) {
                    openLoginDialogResult = OpenLoginDialogResult.NO_CLIENT_ACCESS_TOKEN;

                    // Access Token is missing, do nothing - log with Error level
                    mLogger.error("AuthenticationManager -> openLoginDialog: mAccessToken is not client access token");

                    // Only the four action types listed produce a toast. Any other actionType
                    // returns NO_CLIENT_ACCESS_TOKEN silently.
                    switch (actionType) {
                        case "actionTypeLogin":
                            UiUtils.showSuperToast(mAppContext,
                                    mAppContext.getString(R.string.login_errorNoClientAccessToken),
                                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            break;
                        case "actionTypeEmailVerification":
                            UiUtils.showSuperToast(mAppContext,
                                    mAppContext.getString(R.string.verifyEmail_error),
                                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            break;
                        case "actionTypeResetPassword":
                            UiUtils.showSuperToast(mAppContext,
                                    mAppContext.getString(R.string.resetPassword_error),
                                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            break;
                        case "actionTypeLcmPathAndQuery":
                            // For Lifecycle path actions, parameterizedActionStep chooses between
                            // the email verification, reset password and generic error texts.
                            if (mAppContext.getString(R.string.deeplink_parameter_step_registration_login).equals(parameterizedActionStep)) {
                                UiUtils.showSuperToast(mAppContext,
                                        mAppContext.getString(R.string.verifyEmail_error),
                                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            } else if (mAppContext.getString(R.string.deeplink_parameter_step_reset_password).equals(parameterizedActionStep)){
                                UiUtils.showSuperToast(mAppContext,
                                        mAppContext.getString(R.string.resetPassword_error),
                                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            } else {
                                UiUtils.showSuperToast(mAppContext,
                                        mAppContext.getString(R.string.lcmPathAndQuery_error),
                                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            }
                            break;
                    }

                    // Only a token in ERROR state triggers a revive. A Loading token is left
                    // alone, as its retrieval is still running.
                    if (accessToken.getState() == ApiResponseObject.STATE.ERROR) {
                        // Try to revive the errored token so a later attempt can succeed
                        requestReviveToken("openLoginDialog");
                    }
                } else {
                    mLoginFragment = LoginFragment.newInstance(lifecycleUrl,
                            lifecycleSupportedLanguages, lifecycleDefaultLanguage,
                            accessToken.getAccessToken(), actionType, valueForParameterizedAction, parameterizedActionStep);
                    mLoginFragment.show(activity.getFragmentManager(), "LoginDialog");
                }
            }
        }

        return openLoginDialogResult;
    }

    /**
     * Opens the "email verification" screen via the LoginFragment
     */
    public void openVerifyEmailDialog(final Activity activity, final String email) {
        // When a login fragment is already shown, the request is routed into it instead of opening
        // a second dialog.
        if (mLoginFragment != null) {
            mLoginFragment.verifyEmail(email);
        } else {
            openLoginDialog(activity, "actionTypeEmailVerification", email, null);
        }
    }

    /**
     * Opens the "reset password" screen via the LoginFragment
     */
    public void openResetPasswordDialog(final Activity activity, final String email) {
        if (mLoginFragment != null) {
            mLoginFragment.resetPassword(email);
        } else {
            openLoginDialog(activity, "actionTypeResetPassword", email, null);
        }
    }

    /**
     * Opens the "Lifecycle's extended functionality" via the LoginFragment
     */
    public void openLcmDialog(final Activity activity, final String lifecyclePathAndQuery, final String lifecyclePathName) {
        if (mLoginFragment != null) {
            mLoginFragment.openLcmPathAndQuery(lifecyclePathAndQuery);
        } else {
            openLoginDialog(activity, "actionTypeLcmPathAndQuery", lifecyclePathAndQuery, lifecyclePathName);
        }
    }

    /**
     * Only drops the reference, so the next open call creates a new fragment. The dialog itself is
     * not closed here.
     */
    public void dismissLoginDialog() {
        mLoginFragment = null;
    }

    /**
     * Processes acquired user token from Lifecycle and forwards the update.
     * <p/>
     * @param userAccessToken The Lifecycle userAccessToken.
     * @param refreshToken    The Lifecycle refresh token.
     */
    public void onUserTokenAcquired(final String userAccessToken, final String refreshToken) {
        // Logs the user in by setting the user token, which is cached and emitted, and then
        // emitting LOGGED_IN.
        setAndEmitAccessTokenSubjects(PoliceAccessToken.constructToken(userAccessToken, refreshToken));
        emitUserStatus(UserStatusCode.LOGGED_IN, "AuthenticationManager -> onUserTokenAcquired");
    }

    public void onUserLoginFailed() {
        emitUserStatus(UserStatusCode.LOGGED_OUT, "AuthenticationManager -> onUserLoginFailed");
    }

    public boolean loginViaFacebook(final Activity activity) {
        return openFacebookSession(activity, FacebookActivity.FACEBOOK_PERMISSIONS_ON_LOGIN, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (exception != null) {
                    mLogger.error("AuthenticationManager -> loginViaFacebook -> error: " + exception.getMessage());

                    if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
                        AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler,
                                AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                                new MobileAppTrackingEventLoginError());
                    }
                    // A Facebook session error runs the full logout, resetting to a client token.
                    doLogout();
                } else {
                    if (state.isClosed()) {
                        mLogger.error("AuthenticationManager -> loginViaFacebook -> error: Session state is closed");
                    } else {
                        final String facebookAccessToken = session.getAccessToken();
                        mLogger.debug("AuthenticationManager -> loginViaFacebook: " +
                                "Session state = " + session.getState());

                        if (TextUtils.isEmpty(facebookAccessToken)) {
                            mLogger.debug("AuthenticationManager -> loginViaFacebook: Token is an empty string");
                        } else {
                            LifecycleApiManager.getInstance().authenticateViaFacebook(new FacebookAccessToken(facebookAccessToken)).subscribe(new Observer<FacebookAuthResponse>() {
                                @Override
                                public void onCompleted() {
                                    // Nothing happens here
                                }

                                @Override
                                public void onError(Throwable error) {
                                    mLogger.error("AuthenticationManager -> authenticateViaFacebook -> onError: " + error.toString());

                                    if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
                                        AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventLoginError());
                                    }
                                    onUserLoginFailed();
                                }

                                @Override
                                public void onNext(FacebookAuthResponse facebookAuthResponse) {
                                    mLogger.debug("AuthenticationManager -> authenticateViaFacebook -> onNext: Login via Facebook succeeded");

                                    if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
                                        AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventLogin());
                                    }

                                    onUserTokenAcquired(facebookAuthResponse.getUserAccessToken(), facebookAuthResponse.getRefreshToken());
                                }
                            });
                        }
                    }
                }
            }
        }) != null;
    }

    private Session openFacebookSession(final Activity activity, final List<String> permissions, final Session.StatusCallback callback) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(
                permissions).setCallback(callback);
        Session newSession = new Session.Builder(activity).build();
        mLogger.debug("AuthenticationManager -> openFacebookSession: Session state is " + newSession.getState());
        // The new session is made active before it opens, so callFacebookLogout later finds and
        // closes it.
        Session.setActiveSession(newSession);
        newSession.openForRead(openRequest);

        return newSession;
    }

    public void callFacebookLogout(final Context context) {
        if (mAppContext.getResources().getBoolean(R.bool.facebook_enabled)) {
            // Facebook Logout
            mLogger.info("AuthenticationManager -> doLogout: logging out from Facebook...");
            Session facebookSession = Session.getActiveSession();

            if (facebookSession != null) {
                if (!facebookSession.isClosed()) {
                    facebookSession.closeAndClearTokenInformation();
                }
            } else {
                // With no active session, a new one is made active and cleared, so token
                // information stored from an earlier session is removed too.
                facebookSession = new Session(context);
                Session.setActiveSession(facebookSession);
                facebookSession.closeAndClearTokenInformation();
            }
        }
    }

    /**
     * Returns the mRequestPermissionForAutoLoginSubject subject.
     * @return Observable<Boolean>
     */
    public Observable<Boolean> getRequestPermissionForAutoLoginSubject() {
        return mRequestPermissionForAutoLoginSubject;
    }

    /**
     * Prepares auto login to initiate a login request.
     */
    public void prepareAutoLogin() {
        mLogger.info("AuthenticationManager -> prepareAutoLogin: start");

        // A logged in user is left alone, and no permission request is emitted.
        if (mAccessToken.isUserToken()) {
            // If the user is already logged in there is no point in getting another token.
            mLogger.info("AuthenticationManager -> prepareAutoLogin: end - mAccessToken.isUserToken() == true");
        } else {
            // User is not logged in from the provided accessToken.
            final boolean isReadPhoneStateDenied = ActivityCompat.checkSelfPermission(
                    mAppContext,
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED;

            mLogger.debug("AuthenticationManager -> prepareAutoLogin: isReadPhoneStateDenied = " +
                    isReadPhoneStateDenied);
            // Without READ_PHONE_STATE the IMSI is not read here. The UI is asked for the
            // permission instead and is expected to call initiateAutoLogin afterwards.
            if (isReadPhoneStateDenied) {
                // Permission is denied, ask for it in the UI.
                mRequestPermissionForAutoLoginSubject.onNext(true);
            } else {
                // Permission is already granted by the user - start the login with it.
                initiateAutoLogin();
            }
        }
    }

    /**
     * Initiates auto login.
     */
    public void initiateAutoLogin() {
        // Sends the IMSI, installation UUID and the current, normally client, access token.
        // Success goes through onUserTokenAcquired, and failure is only logged.
        LifecycleApiManager.getInstance().autoLogin(
                mConnectionManager.getImsi(),
                SharedPreferencesManager.getInstance().loadInstallationUuid(),
                mAccessToken.getAccessToken())
                .subscribe(new Subscriber<AutoLoginResponse>() {
                    @Override
                    public void onCompleted() {
                        // Nothing to do
                    }

                    @Override
                    public void onError(Throwable error) {
                        mLogger.error("AuthenticationManager -> " +
                                "initiateAutoLogin -> autoLogin onError, error = " +
                                error.toString());
                    }

                    @Override
                    public void onNext(AutoLoginResponse autoLoginResponse) {
                        mLogger.debug("AuthenticationManager -> " +
                                "initiateAutoLogin -> autoLogin onNext");
                        onUserTokenAcquired(autoLoginResponse.getAccessToken(),
                                autoLoginResponse.getRefreshToken());
                    }
                });
    }

    /**
     * Logs the user out and retrieves a new client token.
     */
    public void doLogout() {
        mLogger.info("AuthenticationManager -> doLogout: start");
        // Loading is set first, so during the logout no subscriber keeps using the old user token
        // while the client token is fetched.
        setAndEmitAccessTokenSubjects(PoliceAccessToken.Loading);
        executeLogoutNonTokenActions();

        mLogger.debug("AuthenticationManager -> doLogout: set token to Loading, retrieve client token, token = " + mAccessToken.toJson(mGson));
        retrieveClientToken().subscribe(new Observer<PoliceAccessToken>() {
            @Override
            public void onCompleted() {
                mLogger.debug("AuthenticationManager -> doLogout -> retrieveClientToken onCompleted");
            }

            @Override
            public void onError(Throwable error) {
                mLogger.error("AuthenticationManager -> doLogout -> retrieveClientToken onError, error = " + error.toString());
                // If no client token can be obtained, the error token is left in place. Opening
                // the login dialog later triggers a revive for an ERROR state token.
                setAndEmitAccessTokenSubjects(PoliceAccessToken.Error);
            }

            @Override
            public void onNext(PoliceAccessToken accessToken) {
                mLogger.debug("AuthenticationManager -> doLogout -> retrieveClientToken onNext, token = " + accessToken.toJson(mGson));
                accessToken.setState(ApiResponseObject.STATE.READY);
                setAndEmitAccessTokenSubjects(accessToken);
            }
        });
    }

    /**
     * Executes the logout procedure except the access token fetch.
     */
    private void executeLogoutNonTokenActions() {
        mLogger.debug("AuthenticationManager -> executeLogoutNonTokenActions");

        // Facebook logout, decoded playlist songs, last server communication data and optionally
        // cookies are cleared before LOGGED_OUT is emitted.
        callFacebookLogout(mAppContext);
        DecryptingHelper.deleteDecodedMyPlaylistSongs(mAppContext, mLogger);
        SharedPreferencesManager.getInstance().removeLastServerCommunication();

        if (mAppContext.getResources().getBoolean(R.bool.removeCookiesBeforeLoginAndOnLogout)) {
            safelyDeleteCookies();
        }

        // The logout analytics event is sent through the handler on every logout, including a
        // forced one after a failed refresh.
        AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, GoogleAnalyticsEventTrack.createLogout());
        emitUserStatus(UserStatusCode.LOGGED_OUT, "AuthenticationManager -> executeLogoutNonTokenActions");
    }

    /**
     * Deletes the WebView cookies on a computation worker thread, logging any error.
     */
    private void safelyDeleteCookies() {
        // Cookie removal runs off the calling thread, and errors are logged instead of thrown.
        // CookieSyncManager.createInstance must be called before getInstance or sync.
        final Scheduler.Worker worker = Schedulers.computation().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    CookieSyncManager.createInstance(mAppContext);
                    CookieManager.getInstance().removeAllCookie();
                    CookieSyncManager.getInstance().sync();
                } catch (Throwable e) {
                    mLogger.error("safelyDeleteCookies: error = " + e.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public static enum UserStatusCode {
        LOGGED_IN, LOGGED_OUT
    }
}
