/*
 * Keeps the current user profile in a BehaviorSubject that is seeded at construction from a single
 * cached database row, or with UserInfoResponse.Empty when none exists. Subscriptions set up in
 * the constructor fetch a fresh profile whenever the config is READY and the user is logged in.
 * They also wipe the cache and emit an empty profile when the status becomes LOGGED_OUT, and, if a
 * resource flag allows, start auto login once the LCM service is available. Fetched profiles are
 * marked READY, written to the database on an IO worker and pushed to the subject. dispose cancels
 * the three long-lived subscriptions held in fields.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.Context;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.UserInfoResponseEntry;
import com.quaravex.mmplaylistapp.UserInfoResponseEntryDao;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.LifecycleApiManager;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class UserManager implements IDisposable {

    /**
     * Fixed primary key, so the table holds at most one profile row: cacheUserProfile deletes all
     * rows and then inserts or replaces under this key.
     */
    private static final String SINGLETON_USER_PROFILE_ROW_ID = "singleton-row";

    private final IAndroidLogger mLogger;
    private final Gson mGson;
    private final UserInfoResponseEntryDao mUserInfoDao;
    private final AuthenticationManager mAuthenticationManager;
    private final LifecycleApiManager mLifecycleApiManager;

    /**
     * Created with an initial value, so it always has a latest profile, and every new subscriber
     * receives it at once.
     */
    private BehaviorSubject<UserInfoResponse> mUserProfile;
    /**
     * The three subscriptions are kept only so dispose can unsubscribe them; the auto-login one
     * stays null when the resource flag is false.
     */
    private Subscription mFetchUserProfileOnNewConfigOrUserLoginSubscription;
    private Subscription mForgetUserProfileWhenUserLoggedOutSubscription;
    private Subscription mTryToAutoLoginWhenLcmServiceAvailableSubscription;
    /**
     * Used for resource lookups: the auto-login flag and the LCM availability timeout.
     */
    private Context mAppContext;

    public UserManager(Context appContext, IAndroidLogger logger, Gson gson, DaoSession daoSession, AuthenticationManager authenticationManager, LifecycleApiManager lifecycleApiManager) {
        mAppContext = appContext;
        mLogger = logger;
        mGson = gson;
        mUserInfoDao = daoSession.getUserInfoResponseEntryDao();
        mAuthenticationManager = authenticationManager;
        mLifecycleApiManager = lifecycleApiManager;

        // Read synchronously on the constructing thread, and the subject is created before
        // setupSubscriptions because the logout handler and refreshes emit into mUserProfile,
        // possibly as soon as they subscribe.
        UserInfoResponse profile = loadCachedUserProfileSync();
        mUserProfile = BehaviorSubject.create(profile);
        setupSubscriptions();
    }

    /**
     * Wires the long-lived reactions to config, login status and LCM availability; called once
     * from the constructor after mUserProfile exists.
     */
    private void setupSubscriptions() {
        // When config is ready and user is logged in, update user profile.
        Observable<Boolean> readyForUpdatingUserProfileObservable = Observable.combineLatest(QueenApiManager.getInstance()
                        .getConfigCachingObservable(),
                mAuthenticationManager.getUserStatus(),
                new Func2<QueenConfigResponse, AuthenticationManager.UserStatusCode, Boolean>() {
                    @Override
                    public Boolean call(QueenConfigResponse queenConfigResponse, AuthenticationManager.UserStatusCode userStatusCode) {

                        // combineLatest emits nothing until both sources have emitted once, then
                        // recomputes on each emission of either; for example, config READY
                        // followed by LOGGED_IN yields true, and a later non-READY config yields
                        // false.
                        boolean isConfigReadyAndUserLoggedIn = queenConfigResponse.getState() == ApiResponseObject.STATE.READY && userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_IN;

                        mLogger.debug("mFetchUserProfileOnNewConfigOrUserLoginSubscription filtering by config READY and user logged in, pass = " + isConfigReadyAndUserLoggedIn + ", config state = " + queenConfigResponse.getState() + ", userStatusCode = " + userStatusCode);

                        return isConfigReadyAndUserLoggedIn;
                    }
                });

        // Only true values pass, with no de-duplication, so two READY config emissions while
        // logged in trigger two separate profile fetches.
        mFetchUserProfileOnNewConfigOrUserLoginSubscription = readyForUpdatingUserProfileObservable.filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean isConfigReadyAndUserLoggedIn) {
                return isConfigReadyAndUserLoggedIn;
            }
        }).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                mLogger.debug("UserManager -> mFetchUserProfileOnNewConfigOrUserLoginSubscription -> onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                mLogger.error("UserManager -> mFetchUserProfileOnNewConfigOrUserLoginSubscription -> onError: error = " + e.toString());
            }

            @Override
            public void onNext(Boolean isConfigReadyAndUserLoggedIn) {

                // Delegates to the overload that waits for LCM availability before fetching, so
                // this handler never calls the API directly.
                mLogger.debug("UserManager -> mFetchUserProfileOnNewConfigOrUserLoginSubscription -> onNext: isConfigReadyAndUserLoggedIn = " + isConfigReadyAndUserLoggedIn);

                // config is ready and user is logged in, fetch user profile from the server.
                refreshUserProfile(false, "UserManager -> mFetchUserProfileOnNewConfigOrUserLoginSubscription");
            }
        });

        // When user is logged out, clear user profile.
        mForgetUserProfileWhenUserLoggedOutSubscription =
                mAuthenticationManager.getUserStatus()
                        .distinctUntilChanged()
                        .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                            // Because distinctUntilChanged sits upstream, repeated LOGGED_OUT
                            // values clear the profile only once, but an initial LOGGED_OUT status
                            // does trigger a clear.
                            @Override
                            public Boolean call(AuthenticationManager.UserStatusCode userStatusCode) {
                                return userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                            }
                        })
                        .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                            @Override
                            public void onCompleted() {
                                // NOOP
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("UserManager mForgetUserProfileWhenUserLoggedOutSubscription onError, error = " + e.toString());
                            }

                            @Override
                            public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                                mLogger.debug("UserManager mForgetUserProfileWhenUserLoggedOutSubscription onNext, forgetting user profile");
                                // Clear the user profile.
                                clearCachedUserProfile();
                                // The empty profile is emitted immediately while the database
                                // delete runs later on an IO worker, so subscribers see the
                                // cleared profile before the row is gone.
                                emitUserProfile(UserInfoResponse.Empty);
                            }
                        });

        // The auto-login pipeline is only built when this boolean resource is true; otherwise the
        // field stays null and dispose skips it.
        if (mAppContext.getResources().getBoolean(R.bool.login_demoAutoLoginEnabled)) {
            // Try auto login when LCM service is available.
            mTryToAutoLoginWhenLcmServiceAvailableSubscription = mLifecycleApiManager.getLcmServiceAvailableObservable()
                    .subscribeOn(Schedulers.io())
                    .filter(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean isLcmServiceAvailable) {
                            return isLcmServiceAvailable;
                        }
                    })
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("UserManager mTryToAutoLoginWhenLcmServiceAvailableSubscription onError, error = " + e.toString());
                        }

                        @Override
                        public void onNext(Boolean isLcmServiceAvailable) {
                            mLogger.debug("UserManager mTryToAutoLoginWhenLcmServiceAvailableSubscription onNext");
                            // take(1) limits this to the first true availability value, so
                            // prepareAutoLogin runs at most once per UserManager, on the main
                            // thread.
                            mAuthenticationManager.prepareAutoLogin();
                        }
                    });
        }

    }

    /**
     * Waits for the LCM service to become available, then retrieves the user info from the LCM server
     * and emits it via the user profile subject.
     */
    public void refreshUserProfile(final boolean forceProcessing, final String requester) {
        mLogger.info("UserManager -> refreshUserProfile: forceProcessing = " + forceProcessing + ", requester = " + requester);

        // Timeout in seconds read from resources; timeout sits after the filter, so with a value
        // of 10, ten seconds with no true availability value end in onError and no fetch happens.
        final int refreshUserProfile_lcmServiceAvailableTimeout = mAppContext.getResources().getInteger(R.integer.refreshUserProfile_lcmServiceAvailableTimeout);
        Observable<Boolean> isLcmServiceAvailableObservable = LifecycleApiManager.getInstance().getLcmServiceAvailableObservable();
        // This subscription is not stored, so dispose does not cancel a refresh that is still
        // waiting or fetching.
        isLcmServiceAvailableObservable.subscribeOn(Schedulers.io())
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean isLcmServiceAvailable) {
                        return isLcmServiceAvailable;
                    }
                })
                .timeout(refreshUserProfile_lcmServiceAvailableTimeout, TimeUnit.SECONDS) // cancels the subscription and invokes ONERROR when LCM service is not available all this time.
                .take(1).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                mLogger.info("UserManager -> refreshUserProfile -> getLcmServiceAvailableObservable -> onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                mLogger.error("UserManager -> refreshUserProfile -> getLcmServiceAvailableObservable -> onError: error = " + e.toString());
            }

            @Override
            public void onNext(Boolean isLcmServiceAvailable) {
                // Subscribing here is what actually starts the fetch; caching and emitting happen
                // in the other overload's doOnNext, so this observer only logs.
                mLogger.debug("UserManager -> refreshUserProfile -> getLcmServiceAvailableObservable -> onNext: isLcmServiceAvailable = " + isLcmServiceAvailable);

                // get user profile
                refreshUserProfile(forceProcessing).subscribe(new Observer<UserInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.info("UserManager -> refreshUserProfile -> onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("UserManager -> refreshUserProfile -> onError: error = " + e.toString());
                    }

                    @Override
                    public void onNext(UserInfoResponse userInfoResponse) {
                        mLogger.debug("refreshUserProfile, onNext: userInfoResponse = " + userInfoResponse);
                    }
                });
            }
        });
    }

    /**
     * Returns the fetch without subscribing; nothing is requested until a caller subscribes, and
     * errors reach that subscriber unhandled here.
     */
    public Observable<UserInfoResponse> refreshUserProfile(final boolean forceProcessing) {
        return mLifecycleApiManager.fetchUserProfile().doOnNext(new Action1<UserInfoResponse>() {
            @Override
            public void call(UserInfoResponse userProfile) {
                // Null items are skipped, leaving the cache and the subject untouched.
                if (userProfile != null) {
                    // Marked READY before caching, so the stored JSON and the emitted object carry
                    // the same state; loadCachedUserProfileSync also sets READY on load.
                    userProfile.setState(ApiResponseObject.STATE.READY);
                    if (forceProcessing) {
                        userProfile.setForceProcessing();
                    }

                    mLogger.debug("UserManager -> refreshUserProfile -> onNext:userProfile = " + userProfile);
                    // Caching is scheduled on an IO worker and returns at once, so emitProfile
                    // runs on the fetch thread before the write finishes.
                    cacheUserProfile(userProfile);
                    emitUserProfile(userProfile);
                }
            }
        });
    }

    private void cacheUserProfile(final UserInfoResponse userProfile) {
        // A new worker per call; it is unsubscribed in finally, so it is released after its single
        // task whether or not the database write throws.
        Scheduler.Worker worker = Schedulers.io().createWorker();

        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    // Deleting first keeps the table at one row even if an older row used a
                    // different key.
                    mUserInfoDao.deleteAll();
                    UserInfoResponseEntry entry = new UserInfoResponseEntry(SINGLETON_USER_PROFILE_ROW_ID, userProfile.toJson(mGson));
                    mUserInfoDao.insertOrReplace(entry);
                } catch (Throwable t) {
                    mLogger.error("UserManager -> cacheUserProfile: Throwable = " + t.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread; here that is the constructor, so construction blocks on this
     * database read.
     */
    private UserInfoResponse loadCachedUserProfileSync() {
        UserInfoResponse userInfoResponse;
        List<UserInfoResponseEntry> entries = mUserInfoDao.loadAll();
        if (entries.size() == 0) {
            // No entry found in DB, use an empty user profile.
            userInfoResponse = UserInfoResponse.Empty;
        } else {
            // If several rows exist, the last one returned by loadAll is used.
            UserInfoResponseEntry entry = entries.get(entries.size() - 1);
            userInfoResponse = mGson.fromJson(entry.getUserprofile(), UserInfoResponse.class);
            userInfoResponse.setOrdinalToCurrentSeed();
            // Set to READY so a cached profile looks to subscribers like a freshly fetched one.
            userInfoResponse.setState(ApiResponseObject.STATE.READY);
        }

        return userInfoResponse;
    }

    /**
     * Public and asynchronous; it does not emit anything, so callers wanting subscribers to see
     * the change must also call emitUserProfile, as the logout handler does with Empty.
     */
    public void clearCachedUserProfile() {
        Scheduler.Worker worker = Schedulers.io().createWorker();

        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    mUserInfoDao.deleteAll();
                } catch (Throwable t) {
                    mLogger.error("UserManager -> clearCachedUserProfile: Throwable = " + t.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    /**
     * Exposes the subject only as an Observable, so callers cannot push values into it except
     * through emitUserProfile.
     */
    public Observable<UserInfoResponse> getUserProfileObservable() {
        return mUserProfile;
    }

    /**
     * userProfile must be non-null, since it is serialised for the log before emission;
     * subscribers are notified synchronously on the calling thread.
     */
    public void emitUserProfile(UserInfoResponse userProfile) {
        mLogger.info("UserManager -> emitUserProfile: " + userProfile.toJson(mGson));
        mUserProfile.onNext(userProfile);
    }

    /**
     * Each field is nulled after unsubscribing, so calling dispose twice is harmless; the subject
     * is not completed and pending cache or clear tasks still run.
     */
    @Override
    public void dispose() {

        if (mForgetUserProfileWhenUserLoggedOutSubscription != null) {
            mForgetUserProfileWhenUserLoggedOutSubscription.unsubscribe();
            mForgetUserProfileWhenUserLoggedOutSubscription = null;
        }

        if (mFetchUserProfileOnNewConfigOrUserLoginSubscription != null) {
            mFetchUserProfileOnNewConfigOrUserLoginSubscription.unsubscribe();
            mFetchUserProfileOnNewConfigOrUserLoginSubscription = null;
        }

        if (mTryToAutoLoginWhenLcmServiceAvailableSubscription != null) {
            mTryToAutoLoginWhenLcmServiceAvailableSubscription.unsubscribe();
            mTryToAutoLoginWhenLcmServiceAvailableSubscription = null;
        }
    }
}
