/*
 * Keeps one process-wide scenario stream: after init, each unified-subscription update in the
 * EMPTY or READY state is turned into a Scenario and pushed into a caching subject, and each
 * switch to LOGGED_OUT pushes the default scenario into the same subject. The billing settings
 * read in init decide which resolution strategies exist, and resolveScenario reads the same
 * settings again to choose among them, so the two reads must agree. Subscribers get the latest
 * scenario on subscribing and each later one until dispose completes the stream.
 */
package com.quaravex.mmplaylistapp.scenario;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.zzzztoremove.reactive.IDisposable;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.subscriptions.UnifiedSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * Produces the User Scenarios:
 * <p>
 * 1. User is not subscribed
 * 2. User has a subscription
 */
public class ScenarioManager implements IDisposable {

    /**
     * Created without a seed value, so a subscriber sees nothing until the first scenario is
     * emitted and afterwards always receives the most recent one first.
     */
    private BehaviorSubject<Scenario> mScenarioCachingSubject = BehaviorSubject.create();

    /**
     * Only the strategies matching the billing settings at init are created; the others stay null
     * and must not be reached by resolveScenario.
     */
    private IScenarioResolutionStrategy mAnonymousGoogleResolutionStrategy;
    private IScenarioResolutionStrategy mLcmResolutionStrategy;
    private IScenarioResolutionStrategy mGoogleResolutionStrategy;
    private IScenarioResolutionStrategy mVoucherResolutionStrategy;

    private Scenario mDefaultScenario;

    private IAndroidLogger mLogger;
    private Gson mGson;
    private SettingsManager mSettingsManager;
    private AuthenticationManager mAuthenticationManager;
    private SubscriptionsManager mSubscriptionsManager;

    private Subscription mResetScenarioToDefaultOnUserLoggedOut;
    private Subscription mRefreshScenarioOnNewUnifiedSubscription;

    private static ScenarioManager mInstance = null;

    /**
     * Lazily creates the single instance; init must run on it before anything else, since every
     * dependency starts null.
     */
    public static ScenarioManager getInstance() {
        if (mInstance == null)
            mInstance = new ScenarioManager();

        return mInstance;
    }

    private ScenarioManager() {
    }

    public void init(final IAndroidLogger logger,
                     final Gson gson,
                     final SettingsManager settingsManager,
                     final AuthenticationManager authenticationManager,
                     final SubscriptionsManager subscriptionsManager) {

        mLogger = logger;
        mGson = gson;
        mSettingsManager = settingsManager;
        mAuthenticationManager = authenticationManager;
        mSubscriptionsManager = subscriptionsManager;

        // With login/logout support the fallback is LoggedOut, otherwise AnonymousUnsubscribed;
        // this fallback is what logouts and both error handlers emit.
        mDefaultScenario = mSettingsManager.isLoginLogoutEnabled() ? Scenario.LoggedOut : Scenario.AnonymousUnsubscribed;

        // Google billing in anonymous mode creates only the anonymous Google strategy, Google
        // billing otherwise creates the Google and voucher strategies, and without Google billing
        // only the LCM strategy exists.
        if (mSettingsManager.isGoogleBillingEnabled())
            if (mSettingsManager.isGoogleBillingAnonymousModeEnabled())
                mAnonymousGoogleResolutionStrategy = new AnonymousGoogleResolutionStrategy();
            else {
                mGoogleResolutionStrategy = new GoogleResolutionStrategy();
                mVoucherResolutionStrategy = new VoucherResolutionStrategy();
            }
        else
            mLcmResolutionStrategy = new LcmResolutionStrategy();

        // Subscribing comes last because the callbacks use the logger, Gson, settings and
        // strategies, and a source may deliver an item as soon as it is subscribed.
        setupSubscriptions();
    }

    private void setupSubscriptions() {
        setupRefreshScenarioOnNewUnifiedSubscription();
        setupResetScenarioToDefaultOnUserLoggedOut();
    }

    @Override
    public void dispose() {

        if (mResetScenarioToDefaultOnUserLoggedOut != null) {
            mResetScenarioToDefaultOnUserLoggedOut.unsubscribe();
            mResetScenarioToDefaultOnUserLoggedOut = null;
        }

        if (mRefreshScenarioOnNewUnifiedSubscription != null) {
            mRefreshScenarioOnNewUnifiedSubscription.unsubscribe();
            mRefreshScenarioOnNewUnifiedSubscription = null;
        }

        // Completing the subject ends the stream for current subscribers; afterwards the field is
        // null, so getScenarioCachingObservable returns null.
        mScenarioCachingSubject.onCompleted();
        mScenarioCachingSubject = null;
    }

    public Scenario getDefaultScenario() {
        return mDefaultScenario;
    }

    public Observable<Scenario> getScenarioCachingObservable() {
        return mScenarioCachingSubject;
    }

    /**
     * Every emission passes through here, so each is logged with its source label and the scenario
     * serialised as JSON.
     */
    private void emitScenario(Scenario scenario, String description) {
        mLogger.debug(description + " emits scenario = " + mGson.toJson(scenario));
        mScenarioCachingSubject.onNext(scenario);
    }

    private void setupRefreshScenarioOnNewUnifiedSubscription() {

        mRefreshScenarioOnNewUnifiedSubscription = mSubscriptionsManager.getUnifiedSubscriptionObservable()
                .filter(new Func1<UnifiedSubscription, Boolean>() {
                    @Override
                    public Boolean call(UnifiedSubscription unifiedSubscription) {
                        // Updates in any other state are dropped, so the scenario does not change
                        // while a subscription is in such a state.
                        return unifiedSubscription.getState() == ApiResponseObject.STATE.EMPTY
                                || unifiedSubscription.getState() == ApiResponseObject.STATE.READY;
                    }
                })
                .map(new Func1<UnifiedSubscription, Scenario>() {
                    @Override
                    public Scenario call(UnifiedSubscription unifiedSubscription) {
                        // An exception thrown while resolving reaches onError below, which emits
                        // the default scenario; the chain then terminates, so later subscription
                        // updates no longer refresh the scenario.
                        return resolveScenario(unifiedSubscription);
                    }
                })
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mRefreshScenarioOnNewUnifiedSubscription -> onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mRefreshScenarioOnNewUnifiedSubscription -> onError: error = " + e.toString());
                        emitScenario(mDefaultScenario, "mRefreshScenarioOnNewUnifiedSubscription onError");
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.info("mRefreshScenarioOnNewUnifiedSubscription -> onNext: scenario = " + mGson.toJson(scenario));
                        emitScenario(scenario, "mRefreshScenarioOnNewUnifiedSubscription onNext");
                    }
                });
    }

    private void setupResetScenarioToDefaultOnUserLoggedOut() {

        // distinctUntilChanged lets a run of identical statuses count once: LOGGED_IN, LOGGED_OUT,
        // LOGGED_OUT, LOGGED_IN, LOGGED_OUT emits the default scenario twice.
        mResetScenarioToDefaultOnUserLoggedOut = mAuthenticationManager.getUserStatus()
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
                        mLogger.debug("mResetScenarioToDefaultOnUserLoggedOut -> onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mResetScenarioToDefaultOnUserLoggedOut -> onError: error = " + e.toString());
                        emitScenario(mDefaultScenario, "mResetScenarioToDefaultOnUserLoggedOut onError");
                    }

                    @Override
                    public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                        mLogger.debug("mResetScenarioToDefaultOnUserLoggedOut -> onNext: userStatusCode = " + userStatusCode);
                        emitScenario(mDefaultScenario, "mResetScenarioToDefaultOnUserLoggedOut onNext");
                    }
                });
    }

    /**
     * EMPTY falls back directly, Google billing takes the anonymous, Google or voucher path, and
     * otherwise the LCM strategy receives the whole LCM list, passed without a null check, and the
     * primary subscription id.
     */
    private Scenario resolveScenario(UnifiedSubscription unifiedSubscription) {
        // Given the upstream filter this branch handles EMPTY: anonymous mode yields
        // AnonymousUnsubscribed, anything else LoggedInNotSubscribed, whatever the Google billing
        // flag.
        if (unifiedSubscription.getState() != ApiResponseObject.STATE.READY)
            return mSettingsManager.isGoogleBillingAnonymousModeEnabled() ? Scenario.AnonymousUnsubscribed : Scenario.LoggedInNotSubscribed;
        else if (mSettingsManager.isGoogleBillingEnabled()) {
            // The Google purchase is dereferenced in the matching loop whenever LCM entries exist,
            // and in the state check below whenever anonymous mode is off.
            Purchase googleSubscription = unifiedSubscription.getGoogleSubscription();

            // LCM subscription matching the Google order, if any; vouchers carry no partner reference
            UserSubscription lcmSubscription = null;
            // A null order id never matches; the first entry whose partner reference equals the
            // order id wins, so with order id X and two entries referencing X only the earlier is
            // used.
            if (unifiedSubscription.getLcmSubscriptions() != null)
                for (UserSubscription userSubscription : unifiedSubscription.getLcmSubscriptions())
                    if (googleSubscription.getOrderId() != null && googleSubscription.getOrderId().equals(userSubscription.getPartnerReferenceId())) {
                        lcmSubscription = userSubscription;
                        break;
                    }

            // Outside anonymous mode a READY Google purchase goes to the Google strategy together
            // with any matched LCM entry; any other Google state falls through to the voucher
            // path.
            if (mSettingsManager.isGoogleBillingAnonymousModeEnabled())
                return mAnonymousGoogleResolutionStrategy.resolve(new GoogleSubscriptionType(googleSubscription, lcmSubscription));
            else if (googleSubscription.getState() == ApiResponseObject.STATE.READY)
                return mGoogleResolutionStrategy.resolve(new GoogleSubscriptionType(googleSubscription, lcmSubscription));
            else {
                // Only the first LCM entry is checked as a voucher. An empty or null list leads to
                // the default scenario.
                if (unifiedSubscription.getLcmSubscriptions() == null || unifiedSubscription.getLcmSubscriptions().isEmpty())
                    return mDefaultScenario;
                UserSubscription voucherSubscription = unifiedSubscription.getLcmSubscriptions().get(0);
                // A first entry that is not a voucher yields LoggedInNotSubscribed without
                // consulting any strategy.
                return voucherSubscription.isVoucher() ?
                        mVoucherResolutionStrategy.resolve(new VoucherSubscriptionType(voucherSubscription)) :
                        Scenario.LoggedInNotSubscribed;
            }
        } else
            return mLcmResolutionStrategy.resolve(new LcmSubscriptionType(unifiedSubscription.getLcmSubscriptions(), unifiedSubscription.getPrimarySubscriptionId()));
    }

}
