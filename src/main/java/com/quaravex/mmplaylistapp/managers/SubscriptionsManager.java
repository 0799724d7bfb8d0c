/*
 * Merges the Google Play purchase state with the lifecycle (LCM) server's user profile into one
 * unified subscription stream. It queues purchases the server does not yet know about in a local
 * database and sends them once there is a connection, an access token and an available LCM
 * service. It also tracks whether the user must go online to revalidate a subscription. Purchase
 * states enter through emitGoogleSubscription and profiles through UserManager, and combineLatest
 * merges them once both have produced a non-LOADING value. The Rx callbacks share mContingent and
 * mGoogleSubscriptionReportInProgress, and the constructor wires every pipeline, so nothing needs
 * calling before use.
 */
package com.quaravex.mmplaylistapp.managers;

import android.app.Activity;
import android.content.Context;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.GooglePurchaseEntry;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.LifecycleApiManager;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.GooglePurchaseSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.dao.GooglePurchaseDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.dialogs.SubscriptionManagementFragment;
import com.quaravex.mmplaylistapp.subscriptions.UnifiedSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class SubscriptionsManager {
    private final UserManager mUserManager;
    /**
     * Starts as Purchase.Loading so new subscribers get a value at once. The unified pipeline
     * filters Loading out, so no unified value appears until a real purchase state is emitted, for
     * example Empty from the constructor when billing is disabled.
     */
    private BehaviorSubject<Purchase> mGoogleSubscriptionSubject = BehaviorSubject.create(Purchase.Loading);
    /**
     * The Subscription fields hold pipeline handles so that dispose can unsubscribe them; each
     * stays null when its setup condition is not met.
     */
    private Subscription mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription;
    private Subscription mPurgeGoogleSubscriptionOnUserLoggedOutSubscription;
    private Subscription mResetServerVisitNeededOnUserLoggedOutSubscription;
    private Subscription mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription;
    /**
     * Starts as UnifiedSubscription.Loading and is then fed every value that
     * mCombineGoogleAndLcmSubscriptionsFunction produces.
     */
    private BehaviorSubject<UnifiedSubscription> mUnifiedSubscriptionSubject = BehaviorSubject.create(UnifiedSubscription.Loading);
    /**
     * Purchase whose report is queued or being sent, used to drop repeat reports. It is set before
     * the database write and cleared when a send succeeds or fails.
     */
    private Purchase mGoogleSubscriptionReportInProgress;
    private final AuthenticationManager mAuthenticationManager;
    /**
     * Starts false, is recomputed by checkServerVisitNeeded and refreshSubscriptionInfo, and is
     * reset to false on logout.
     */
    private BehaviorSubject<Boolean> mServerVisitNeeded = BehaviorSubject.create(false);
    /**
     * Default day limit for offline use, taken when the profile has no subscriptions and otherwise
     * passed to the billing cycle's toDays.
     */
    private final int mLastServerCommunicationMaxDays;
    private SettingsManager mSettingsManager;
    private GooglePurchaseDaoManager mGooglePurchaseDaoManager;
    private Gson mGson;
    private Context mAppContext;
    private final IAndroidLogger mLogger;
    /**
     * Contingent of the last combination, after mapping -1; it stays 0 until the first unified
     * value is built.
     */
    private int mContingent;
    private final ConnectionManager mConnectionManager;

    /**
     * Runs whenever either deduplicated input changes and decides state, title, contingent and end
     * date. A mismatch between the store purchase and the server's first subscription also
     * triggers reportGoogleSubscriptionToLcm as a side effect. Outside anonymous billing mode, a
     * profile that is not READY short-circuits to UNKNOWN with contingent 0 and an empty title.
     */
    Func2<Purchase, UserInfoResponse, UnifiedSubscription>
            mCombineGoogleAndLcmSubscriptionsFunction = new Func2<Purchase, UserInfoResponse, UnifiedSubscription>() {
        @Override
        public UnifiedSubscription call(Purchase purchase, UserInfoResponse userInfoResponse) {
            DateTime endDate = null;
            ApiResponseObject.STATE state;
            String subscriptionTitle = "";
            int contingent = 0;
            mLogger.debug("mCombineGoogleAndLcmSubscriptionsFunction: Google subscription = " + mGson.toJson(purchase)
                    + ", LCM subscriptions = " + mGson.toJson(userInfoResponse.getSubscriptions()));
            // anonymous customer management changes logic and should be handled apart
            if  (!mSettingsManager.isGoogleBillingAnonymousModeEnabled()
                    && userInfoResponse.getState() != ApiResponseObject.STATE.READY){
                state = ApiResponseObject.STATE.UNKNOWN;
            } else {
                switch (purchase.getState()) {
                    case LOADING:
                        // LOADING is filtered out upstream in
                        // assembleUnifiedSubscriptionObservable, so reaching this branch means
                        // that filter was bypassed.
                        throw new RuntimeException(purchase.getState() + " should not happen in mCombineGoogleAndLcmSubscriptionsFunction");

                    case READY:
                        // Only the first server subscription is treated as the active one.
                        if (userInfoResponse.getState() == ApiResponseObject.STATE.READY && userInfoResponse.hasSubscriptions()) {
                            UserSubscription active = userInfoResponse.getSubscriptions().get(0);
                            String dbOrderId = active.getPartnerReferenceId();
                            // A store order id that differs from the server's partner reference id
                            // means the server has not recorded this purchase yet. For example,
                            // store id A against server id B reports the purchase and uses
                            // store-side values. A null store order id falls to the else branch
                            // and keeps the server values.
                            if (null != purchase.getOrderId() && !purchase.getOrderId().equals(dbOrderId)) {
                                reportGoogleSubscriptionToLcm(purchase);
                                // TODO: we need the subscription title from somewhere
                                subscriptionTitle = (null != purchase.getSkuDetails()) ? purchase.getSkuDetails().getTitle() : null;
                                contingent = mAppContext.getResources().getInteger(R.integer.subscriptions_contingent_default_value); // TODO get actual value from purchase
                                state = ApiResponseObject.STATE.READY;
                            } else {
                                contingent = active.getContingent();
                                subscriptionTitle = active.getTitle();
                                state = ApiResponseObject.STATE.READY;
                            }
                        } else {
                            // With no ready profile or no server subscriptions, the store purchase
                            // alone makes the state READY and is reported so the server learns of
                            // it.
                            reportGoogleSubscriptionToLcm(purchase);
                            // TODO: we need the subscription title from somewhere
                            subscriptionTitle = (null != purchase.getSkuDetails()) ? purchase.getSkuDetails().getTitle() : null;
                            contingent = mAppContext.getResources().getInteger(R.integer.subscriptions_contingent_default_value); // TODO get actual value from purchase
                            state = ApiResponseObject.STATE.READY;
                        }
                        break;

                    case EMPTY:
                        // With no store purchase, a server subscription counts only when Google
                        // billing is off or it is a voucher. A non-voucher server subscription
                        // with billing on yields EMPTY. endDate is filled only in this branch and
                        // the voucher path of ERROR.
                        if (userInfoResponse.getState() == ApiResponseObject.STATE.READY && userInfoResponse.hasSubscriptions()) {
                            UserSubscription active = userInfoResponse.getSubscriptions().get(0);
                            if (!mSettingsManager.isGoogleBillingEnabled() || active.isVoucher()) {
                                contingent = active.getContingent();
                                endDate = active.getEndDate();
                                subscriptionTitle = active.getTitle();
                                state = ApiResponseObject.STATE.READY;
                            } else {
                                state = ApiResponseObject.STATE.EMPTY;
                            }
                        } else {
                            state = ApiResponseObject.STATE.EMPTY;
                        }
                        break;

                    case ERROR: // TODO: inform user?
                        // The result is EMPTY unless anonymous mode is off and the first server
                        // subscription is a voucher. Short-circuit evaluation ensures get(0) runs
                        // only when hasSubscriptions is true.
                        if (mSettingsManager.isGoogleBillingAnonymousModeEnabled()
                                || !userInfoResponse.hasSubscriptions() || !userInfoResponse.getSubscriptions().get(0).isVoucher()) {
                            state = ApiResponseObject.STATE.EMPTY;
                        } else {
                            // TODO: same code as case EMPTY, move to sub-routine
                            UserSubscription active = userInfoResponse.getSubscriptions().get(0);
                            contingent = active.getContingent();
                            endDate = active.getEndDate();
                            subscriptionTitle = active.getTitle();
                            state = ApiResponseObject.STATE.READY;
                        }
                        break;

                    case UNKNOWN:
                        state = ApiResponseObject.STATE.UNKNOWN;
                        break;

                    default:
                        throw new RuntimeException(purchase.getState() + " is not handled in mCombineGoogleAndLcmSubscriptionsFunction");
                }
            }
            // Maps a server contingent of -1 to 10000, so a stored -1 reaches getContingent and
            // the unified value as 10000.
            if (contingent == -1) {
                contingent = 10000;
            }
            // Written before the unified value is built, so getContingent matches the value about
            // to be emitted.
            mContingent = contingent;
            // The subscription list, primary id and ordinal come straight from the profile even
            // when the state is UNKNOWN or EMPTY.
            UnifiedSubscription unifiedSubscription = new UnifiedSubscription(state, endDate, subscriptionTitle, contingent,
                    purchase, userInfoResponse.getSubscriptions(), userInfoResponse.getPrimarySubscriptionId(), userInfoResponse.getOrdinal());
            mLogger.debug("mCombineGoogleAndLcmSubscriptionsFunction: unified subscription = " + mGson.toJson(unifiedSubscription));
            return unifiedSubscription;
        }
    };

    public SubscriptionsManager(final Context context, final IAndroidLogger logger, final Gson gson, DaoSession daoSession,
                                final SettingsManager settingsManager, final AuthenticationManager authenticationManager,
                                final UserManager userManager) {
        // Only the application context is kept, so the manager holds no Activity reference.
        mAppContext = context.getApplicationContext();
        mLogger = logger;
        mGson = gson;
        mSettingsManager = settingsManager;
        mConnectionManager = ConnectionManager.getInstance();
        mAuthenticationManager = authenticationManager;
        mUserManager = userManager;
        mLastServerCommunicationMaxDays = mAppContext.getResources().getInteger(R.integer.lastServerCommunicationMaxDays);
        mGooglePurchaseDaoManager = new GooglePurchaseDaoManager(daoSession, logger);
        // With billing disabled the Google side is given Empty here, so combineLatest can produce
        // values without a store query.
        if (!mSettingsManager.isGoogleBillingEnabled()) {
            emitGoogleSubscription(Purchase.Empty);
        }
        // Runs last because the pipelines read the fields assigned above; the behavior subjects
        // replay their current values to the new subscribers.
        setupSubscriptions();
    }

    private void setupSubscriptions() {
        setupTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription();
        setupPurgeGoogleSubscriptionOnUserLoggedOutSubscription();
        setupLogoutWhenNoGooglePurchaseButStillLoggedInSubscription();
        assembleUnifiedSubscriptionObservable();
        setupResetServerVisitNeededOnUserLoggedOutSubscription();
    }

    /**
     * Unsubscribes the four stored handles and nulls them, so a repeated call does nothing. The
     * combineLatest feed into mUnifiedSubscriptionSubject is not held in a field and is not
     * touched here.
     */
    public void dispose() {
        if (mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription != null) {
            mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription.unsubscribe();
            mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription = null;
        }
        if (mPurgeGoogleSubscriptionOnUserLoggedOutSubscription != null) {
            mPurgeGoogleSubscriptionOnUserLoggedOutSubscription.unsubscribe();
            mPurgeGoogleSubscriptionOnUserLoggedOutSubscription = null;
        }
        if (mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription != null) {
            mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription.unsubscribe();
            mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription = null;
        }
        if (mResetServerVisitNeededOnUserLoggedOutSubscription != null) {
            mResetServerVisitNeededOnUserLoggedOutSubscription.unsubscribe();
            mResetServerVisitNeededOnUserLoggedOutSubscription = null;
        }
    }

    /**
     * Returns the contingent from the most recent combination, 0 before any, with -1 already
     * mapped to 10000.
     */
    public int getContingent() {
        return mContingent;
    }

    /**
     * Checks in order: the feature switch, then connectivity (showing a toast on the application
     * context), then shows the dialog with the current access token. An IllegalStateException
     * while creating or showing the fragment is logged, toasted on the activity and reported as
     * ERROR.
     */
    public OpenSubscriptionDialogResult openSubscriptionDialog(Activity activity) {
        if (!mSettingsManager.isSubscribeEnabled()) {
            return OpenSubscriptionDialogResult.DISABLED;
        } else if (!ConnectionManager.getInstance().isOnline()) {
            UiUtils.showSuperToast(mAppContext, mAppContext.getString(R.string.subscribe_errorNoConnection),
                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            return OpenSubscriptionDialogResult.CLIENT_OFFLINE;
        } else {
            final PoliceAccessToken accessToken = mAuthenticationManager.getAccessToken();
            try {
                SubscriptionManagementFragment subscribeDialog = createSubscriptionManagementDialog(accessToken, true);
                // Shows through an explicit transaction tagged "SubscribeDialog", while the
                // unsubscribe path passes the fragment manager directly.
                subscribeDialog.show(activity.getFragmentManager().beginTransaction(), "SubscribeDialog");
                return OpenSubscriptionDialogResult.OPENED;
            } catch (IllegalStateException e) {
                mLogger.error("failed to show subscription fragment" + e.toString());
                UiUtils.showSuperToast(activity, activity.getString(R.string.subscribe_error),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                return OpenSubscriptionDialogResult.ERROR;
            }
        }
    }

    /**
     * Mirrors openSubscriptionDialog with its own feature switch, tag and error string, and builds
     * the dialog with subscribe set to false.
     */
    public OpenUnsubscriptionDialogResult openUnsubscriptionDialog(Activity activity) {
        if (!mSettingsManager.isUnsubscribeEnabled()) {
            return OpenUnsubscriptionDialogResult.DISABLED;
        } else if (!ConnectionManager.getInstance().isOnline()) {
            UiUtils.showSuperToast(mAppContext, mAppContext.getString(R.string.subscribe_errorNoConnection),
                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            return OpenUnsubscriptionDialogResult.CLIENT_OFFLINE;
        } else {
            final PoliceAccessToken accessToken = mAuthenticationManager.getAccessToken();
            try {
                SubscriptionManagementFragment unsubscribeDialog = createSubscriptionManagementDialog(accessToken, false);
                unsubscribeDialog.show(activity.getFragmentManager(), "UnsubscribeDialog");
                return OpenUnsubscriptionDialogResult.OPENED;
            } catch (IllegalStateException e) {
                mLogger.error("failed to show unsubscription fragment" + e.toString());
                UiUtils.showSuperToast(activity, activity.getString(R.string.unsubscribe_error),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                return OpenUnsubscriptionDialogResult.ERROR;
            }
        }
    }

    /**
     * Builds the management fragment from the LCM URL, its supported and default languages and the
     * raw token string; the flag picks subscribe or unsubscribe mode.
     */
    private SubscriptionManagementFragment createSubscriptionManagementDialog(PoliceAccessToken accessToken, boolean subscribe) {
        return SubscriptionManagementFragment.newInstance(LifecycleApiManager.getInstance().getLifecycleUrl(),
                LifecycleApiManager.getInstance().getLifecycleSupportedLanguages(),
                LifecycleApiManager.getInstance().getLifecycleDefaultLanguage(),
                accessToken.getAccessToken(), subscribe);
    }

    /**
     * Returns the subject itself typed as Observable, so a subscriber immediately receives the
     * latest purchase state.
     */
    public Observable<Purchase> getGoogleSubscriptionCachingObservable() {
        return mGoogleSubscriptionSubject;
    }

    /**
     * Entry point for purchase states from the billing code. Each emission reruns the unified
     * combination when the state changes and, in anonymous mode, reaches the logout watcher.
     */
    public void emitGoogleSubscription(final Purchase purchase) {
        mLogger.info("purchase = " + mGson.toJson(purchase));
        mGoogleSubscriptionSubject.onNext(purchase);
    }

    /**
     * Only with billing on and anonymous mode off. distinctUntilChanged makes each transition to
     * LOGGED_OUT act once, even if the status repeats. The handler deletes queued reports and
     * emits Unknown, which makes the next unified value UNKNOWN.
     */
    private void setupPurgeGoogleSubscriptionOnUserLoggedOutSubscription() {
        if (mSettingsManager.isGoogleBillingEnabled()
                && !mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
            mPurgeGoogleSubscriptionOnUserLoggedOutSubscription = mAuthenticationManager.getUserStatus()
                    .distinctUntilChanged()
                    .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                        @Override
                        public Boolean call(AuthenticationManager.UserStatusCode userStatusCode) {
                            return userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                        }
                    })
                    .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                        @Override
                        public void onCompleted() {
                            // empty
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.error("mPurgeGoogleSubscriptionOnUserLoggedOutSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(final AuthenticationManager.UserStatusCode userStatusCode) {
                            mLogger.debug("mPurgeGoogleSubscriptionOnUserLoggedOutSubscription: erasing all Google purchase entries from database");
                            deleteAllGoogleSubscriptionReportsFromDatabase();
                            emitGoogleSubscription(Purchase.Unknown);
                        }
                    });
        }
    }

    /**
     * Only in anonymous billing mode: once the purchase becomes EMPTY or ERROR while a user is
     * logged in, that user is logged out. Loading and Unknown pass the filter untouched, so they
     * never cause a logout.
     */
    private void setupLogoutWhenNoGooglePurchaseButStillLoggedInSubscription() {
        if (mSettingsManager.isGoogleBillingEnabled() && mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
            mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription = mGoogleSubscriptionSubject
                    .subscribeOn(Schedulers.io())
                    .filter(new Func1<Purchase, Boolean>() {
                        @Override
                        public Boolean call(Purchase purchase) {
                            return purchase.getState() == ApiResponseObject.STATE.EMPTY || purchase.getState() == ApiResponseObject.STATE.ERROR;
                        }
                    })
                    .subscribe(new Observer<Purchase>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription");
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.error("mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(final Purchase purchase) {
                            mLogger.debug("mLogoutWhenNoGooglePurchaseButStillLoggedInSubscription: purchase = " + mGson.toJson(purchase));
                            if (mAuthenticationManager.isUserLoggedIn()) {
                                mAuthenticationManager.doLogout();
                            }
                        }
                    });
        }
    }

    /**
     * Emits Loading first and then each unified value built by the combine function.
     */
    public Observable<UnifiedSubscription> getUnifiedSubscriptionObservable() {
        return mUnifiedSubscriptionSubject;
    }

    /**
     * Both inputs drop LOADING values and consecutive equal values before combineLatest. The
     * combine function therefore waits until each side has a real value and reruns only when one
     * actually changes. The subject subscribes directly as the observer, so an upstream error or
     * completion would terminate it.
     */
    private void assembleUnifiedSubscriptionObservable() {
        Observable<UserInfoResponse> distinctUserInfoObservable = mUserManager.getUserProfileObservable()
                .filter(new Func1<UserInfoResponse, Boolean>() {
                    @Override
                    public Boolean call(UserInfoResponse userInfoResponse) {
                        return userInfoResponse.getState() != ApiResponseObject.STATE.LOADING;
                    }
                })
                .distinctUntilChanged();
        Observable<Purchase> distinctGoogleSubscriptionObservable = mGoogleSubscriptionSubject
                .filter(new Func1<Purchase, Boolean>() {
                    @Override
                    public Boolean call(Purchase purchase) {
                        return purchase.getState() != ApiResponseObject.STATE.LOADING;
                    }
                })
                .distinctUntilChanged();
        Observable.combineLatest(distinctGoogleSubscriptionObservable, distinctUserInfoObservable, mCombineGoogleAndLcmSubscriptionsFunction)
                .subscribe(mUnifiedSubscriptionSubject);
    }

    /**
     * Only with billing enabled: every connectivity emission tries to flush queued reports.
     * readAndSendStoredGoogleSubscriptionReports decides whether this connection state allows
     * sending.
     */
    private void setupTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription() {
        if (mSettingsManager.isGoogleBillingEnabled()) {
            mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription = mConnectionManager.getConnectionInfoSubject()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<ConnectionInfo>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription");
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.error("mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(final ConnectionInfo connectionInfo) {
                            mLogger.info("mTrySendGoogleSubscriptionReportsOnConnectionAvailableSubscription: connectionInfo: " + connectionInfo.toString());
                            readAndSendStoredGoogleSubscriptionReports(connectionInfo);
                        }
                    });
        }
    }

    /**
     * Serializes the purchase as GooglePurchaseSubscription JSON and queues it in the database.
     * Then it flushes immediately with the current connection info, so an online device reports
     * without waiting for a connectivity change. Repeated calls from the combine function for the
     * same purchase are dropped while a report is in progress.
     */
    public void reportGoogleSubscriptionToLcm(Purchase purchase) {
        GooglePurchaseSubscription subscription = GooglePurchaseSubscription.from(purchase);
        String json = mGson.toJson(subscription, GooglePurchaseSubscription.class);
        // The null key lets the database assign the row id that arrives later as rowId.
        final GooglePurchaseEntry subscriptionEntry = new GooglePurchaseEntry(null, json);
        if (isGoogleSubscriptionReportInProgress(purchase)) {
            mLogger.warning("reportGoogleSubscriptionToLcm: duplicate, did not add GooglePurchaseEntry = " + subscriptionEntry.getPurchase_response());
            // TODO: do we care about it at all???
        } else {
            mLogger.info("reportGoogleSubscriptionToLcm: original, added GooglePurchaseEntry = " + subscriptionEntry.getPurchase_response());
            // Marked before the asynchronous store, so a second combination arriving during the
            // write is already seen as a duplicate.
            mGoogleSubscriptionReportInProgress = purchase;
            mGooglePurchaseDaoManager.store(subscriptionEntry)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("reportGoogleSubscriptionToLcm -> store");
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.warning("reportGoogleSubscriptionToLcm -> store: error = " + e.toString());
                        }

                        @Override
                        public void onNext(final Long rowId) {
                            mLogger.info("reportGoogleSubscriptionToLcm -> store: rowId = " + rowId);
                            readAndSendStoredGoogleSubscriptionReports(ConnectionManager.getInstance().getConnectionInfo());
                        }
                    });
        }
    }

    /**
     * Two purchases count as the same report when their original JSON strings are equal.
     */
    private boolean isGoogleSubscriptionReportInProgress(Purchase purchase) {
        return mGoogleSubscriptionReportInProgress != null && purchase.getOriginalJson().equals(mGoogleSubscriptionReportInProgress.getOriginalJson());
    }

    /**
     * Each guard returns without touching the database: offline, no access token, or LCM service
     * unavailable. Otherwise every stored entry is read on an IO thread and handed to
     * sendStoredGoogleSubscriptions.
     */
    private void readAndSendStoredGoogleSubscriptionReports(final ConnectionInfo connectionInfo) {
        if (!connectionInfo.isConnected()) {
            mLogger.verbose("not sending any reports, offline");
            return;
        } else if (!mAuthenticationManager.getAccessToken().hasAccessToken()) {
            mLogger.verbose("not sending any reports, no token");
            return;
        } else if (!LifecycleApiManager.getInstance().isLcmServiceAvailable()) {
            mLogger.debug("not sending any reports, LCM client not available");
            return;
        } else {
            mLogger.verbose("processing...");
        }
        mGooglePurchaseDaoManager.readFromDatabase()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<List<GooglePurchaseEntry>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("readAndSendStoredGoogleSubscriptionReports -> onCompleted");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.warning("readAndSendStoredGoogleSubscriptionReports -> onError, error = " + e.toString());
                    }

                    @Override
                    public void onNext(final List<GooglePurchaseEntry> subscriptionEntries) {
                        mLogger.debug("readAndSendStoredGoogleSubscriptionReports -> onNext, subscriptionEntries = " + subscriptionEntries.size());
                        sendStoredGoogleSubscriptions(subscriptionEntries);
                    }
                });
    }

    /**
     * Sends entries one by one, rechecking the token and LCM availability before each, because
     * either can vanish during the loop. A failed check stops the loop and leaves the remaining
     * rows for the next flush. Sends are asynchronous, so several can be in flight at once.
     */
    private void sendStoredGoogleSubscriptions(final List<GooglePurchaseEntry> subscriptionEntries) {
        for (GooglePurchaseEntry entry : subscriptionEntries) {
            // TODO: leverage DB cursor to load only one row a time
            GooglePurchaseSubscription subscription = mGson.fromJson(entry.getPurchase_response(), GooglePurchaseSubscription.class);
            if (!mAuthenticationManager.getAccessToken().hasAccessToken()) {
                mLogger.debug("no sending, no token any more, entry = " + entry.getPurchase_response());
                // authentication token has disappeared (user recently logged out)
                break;
            } else if (LifecycleApiManager.getInstance().isLcmServiceAvailable()) {
                mLogger.debug("sending = " + entry.getPurchase_response());
                LifecycleApiManager.getInstance().sendGooglePurchaseSubscription(subscription)
                        .subscribe(new Observer<Void>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("sendStoredGoogleSubscriptions");
                            }

                            @Override
                            public void onError(final Throwable e) {
                                mLogger.error("sendStoredGoogleSubscriptions: error = " + e.toString());
                                // Clearing the marker on failure lets the same purchase be queued
                                // again on a later combination, while its row stays stored for the
                                // next flush.
                                mGoogleSubscriptionReportInProgress = null;
                            }

                            @Override
                            public void onNext(final Void rowId) {
                                mLogger.debug("sendStoredGoogleSubscriptions: successfully reported purchase to LCM, deleting from database");
                                mGoogleSubscriptionReportInProgress = null;
                                // A single success deletes every stored row, not only the entry
                                // just sent.
                                deleteAllGoogleSubscriptionReportsFromDatabase();
                                mLogger.debug("sendStoredGoogleSubscriptions: refresh user profile after successful report");
                                // Refreshing the profile feeds a new UserInfoResponse into
                                // combineLatest, so the unified value is recomputed with the
                                // server's updated subscriptions.
                                mUserManager.refreshUserProfile(false, "SubscriptionManager -> sendStoredGoogleSubscriptions");
                            }
                        });
            } else {
                mLogger.debug("no sending, LCM client not initialized any more, entry = " + entry.getPurchase_response());
                break;
            }
        }
    }

    /**
     * Removes every queued report. It is used after a successful send and on logout, and failures
     * are only logged.
     */
    private void deleteAllGoogleSubscriptionReportsFromDatabase() {
        mGooglePurchaseDaoManager.deleteAllFromDatabase()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("deleteAllGoogleSubscriptionReportsFromDatabase");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.warning("deleteAllGoogleSubscriptionReportsFromDatabase: error = " + e.toString());
                    }

                    @Override
                    public void onNext(final Void v) {
                        mLogger.debug("deleteAllGoogleSubscriptionReportsFromDatabase");
                    }
                });
    }

    /**
     * Tells the caller whether the unsubscribe dialog opened or why it did not.
     */
    public enum OpenUnsubscriptionDialogResult {
        OPENED,
        CLIENT_OFFLINE,
        DISABLED,
        ERROR
    }

    /**
     * Tells the caller whether the subscribe dialog opened or why it did not.
     */
    public enum OpenSubscriptionDialogResult {
        OPENED,
        CLIENT_OFFLINE,
        DISABLED,
        ERROR
    }

    /**
     * Starts with false and replays the latest flag to each new subscriber.
     */
    public Observable<Boolean> getServerVisitNeededObservable() {
        return mServerVisitNeeded;
    }

    /**
     * Callers run on IO, computation and main threads, so emissions can arrive on any of them.
     */
    public void emitServerVisitNeeded(final boolean isServerVisitNeeded) {
        mLogger.debug("serverVisitNeeded: " + isServerVisitNeeded);
        mServerVisitNeeded.onNext(isServerVisitNeeded);
    }

    /**
     * Unlike the purge pipeline, this runs in every billing mode and clears the flag on each
     * transition to LOGGED_OUT.
     */
    private void setupResetServerVisitNeededOnUserLoggedOutSubscription() {
        mResetServerVisitNeededOnUserLoggedOutSubscription = mAuthenticationManager.getUserStatus()
                .distinctUntilChanged()
                .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                    @Override
                    public Boolean call(AuthenticationManager.UserStatusCode userStatusCode) {
                        return userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                    }
                })
                .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                    @Override
                    public void onCompleted() {
                        // empty
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.error("mResetServerVisitNeededOnUserLoggedOutSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(final AuthenticationManager.UserStatusCode userStatusCode) {
                        mLogger.debug("mResetServerVisitNeededOnUserLoggedOutSubscription: userStatusCode = " + userStatusCode);
                        emitServerVisitNeeded(false);
                    }
                });
    }

    /**
     * Acts only offline; when online it returns without emitting, so the previous flag stays. The
     * first profile emission decides the result: a profile that is not READY clears the flag, and
     * a READY one compares the last server contact against a day limit.
     */
    public void checkServerVisitNeeded() {
        // 1. determine how long ago was the last server communication
        mLogger.info("");
        if (ConnectionManager.getInstance().isOnline()) {
            // no-op, we must be able to check subscription afterwards
            mLogger.info("app is online, must be able to check subscriptions, no-op");
            return;
        }
        // 2. check whether user is logged in, in case yes, get billing cycle from subscription
        mLogger.debug("getting for user profile...");
        mUserManager.getUserProfileObservable()
                .subscribeOn(Schedulers.io())
                .take(1)
                .observeOn(Schedulers.computation())
                .subscribe(new Observer<UserInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("checkServerVisitNeeded -> getUserProfileObservable");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.debug("checkServerVisitNeeded -> getUserProfileObservable: error = " + e.toString());
                    }

                    @Override
                    public void onNext(final UserInfoResponse userInfoResponse) {
                        mLogger.debug("checkServerVisitNeeded -> getUserProfileObservable: userInfoResponse = " + userInfoResponse.toJson(mGson));
                        if (userInfoResponse.getState() != ApiResponseObject.STATE.READY) {
                            mLogger.info("no user logged in, no subscriptions to check");
                            emitServerVisitNeeded(false);
                        } else {
                            mLogger.debug("user logged in, getting last server communication time...");
                            SharedPreferencesManager.getInstance()
                                    .loadLastServerCommunicationDateTime()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Observer<DateTime>() {
                                        @Override
                                        public void onCompleted() {
                                            mLogger.debug("checkServerVisitNeeded -> loadLastServerCommunicationDateTime");
                                        }

                                        @Override
                                        public void onError(final Throwable e) {
                                            mLogger.error("checkServerVisitNeeded -> loadLastServerCommunicationDateTime: error = " + e.toString());
                                        }

                                        @Override
                                        public void onNext(final DateTime lastServerCommunicationDateTime) {
                                            String lastServerCommunicationDateTimeLogString = (lastServerCommunicationDateTime == null) ? "null" : lastServerCommunicationDateTime.toString();
                                            mLogger.info("checkServerVisitNeeded -> loadLastServerCommunicationDateTime: lastServerCommunicationDateTime = " + lastServerCommunicationDateTimeLogString);
                                            final int lastServerCommunicationMaxDays;
                                            if (userInfoResponse.hasSubscriptions()) {
                                                // The limit comes from the first subscription's
                                                // billing cycle, with the configured default passed
                                                // to toDays.
                                                lastServerCommunicationMaxDays = userInfoResponse.getSubscriptions().get(0).getBillingCycle().toDays(mLastServerCommunicationMaxDays);
                                            } else {
                                                lastServerCommunicationMaxDays = mLastServerCommunicationMaxDays;
                                            }
                                            // Contact is recent when now minus the limit is before
                                            // the last contact. With a 30-day limit, contact 10
                                            // days ago gives true (no visit needed), and 40 days
                                            // ago gives false (visit needed). Joda treats a null
                                            // argument as now, so a missing contact time counts as
                                            // recent.
                                            boolean isLastServerCommunicationSoon = new DateTime().minusDays(lastServerCommunicationMaxDays).isBefore(lastServerCommunicationDateTime);
                                            emitServerVisitNeeded(!isLastServerCommunicationSoon);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Offline, it sets the flag at once and shows a toast. Online, it forces a profile refresh and
     * observes on the main thread for the toast: success clears the flag, and failure sets it and
     * shows a failure toast.
     */
    public void refreshSubscriptionInfo() {
        if (!mConnectionManager.isOnline()) {
            emitServerVisitNeeded(true);
            UiUtils.showSuperToast(mAppContext, mAppContext.getString(R.string.serverVisitNeeded_refresh_fail_message),
                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        } else {
            mUserManager.refreshUserProfile(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UserInfoResponse>() {
                        @Override
                        public void onCompleted() {
                            // empty
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.error("refreshSubscriptionInfo: error = " + e.toString());
                            emitServerVisitNeeded(true);
                            UiUtils.showSuperToast(mAppContext,
                                    mAppContext.getString(R.string.settingsAndMyplaylist_refreshSubscriptions_failed_toast),
                                    SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                        }

                        @Override
                        public void onNext(final UserInfoResponse userInfoResponse) {
                            mLogger.debug("refreshSubscriptionInfo: userInfoResponse = " + userInfoResponse);
                            emitServerVisitNeeded(false);
                        }
                    });
        }
    }

}
