/*
 * Gives the app one shared client for the lifecycle REST API, whose base URL comes from remote
 * configuration. After init, each READY config from QueenApiManager's caching observable does four
 * things. It picks the lifecycle URL, persists that URL with the operator and language settings
 * through SharedPreferencesManager, builds a fresh Retrofit service, and pushes true to an
 * availability subject. Public request methods wrap each endpoint in a RestCallObservableCreator,
 * which turns an access token into a timed call on the io scheduler, and pass it to the inherited
 * executeRestCallObservable. Those calls dereference mLifecycleService, which stays null until the
 * first READY config has been processed.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle;

import android.content.Context;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.BaseApiManager;
import com.quaravex.mmplaylistapp.apis.RestCallObservableCreator;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.FacebookAccessToken;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.GooglePurchaseSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.SubscriptionType;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.AutoLoginResponse;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.FacebookAuthResponse;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit.Profiler;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class LifecycleApiManager extends BaseApiManager implements IDisposable {

    /**
     * Eagerly created singleton; it cannot serve requests until init has set the context, settings
     * and timeout.
     */
    static private LifecycleApiManager instance = new LifecycleApiManager();
    /**
     * Starts at false; as a BehaviorSubject it replays its latest value to each new subscriber, so
     * late subscribers still learn whether a service exists.
     */
    private BehaviorSubject<Boolean> mLcmServiceAvailableSubject = BehaviorSubject.create(false);

    /**
     * Kept so dispose can stop reacting to new configs.
     */
    private Subscription mProcessLifecycleUrlOnNewConfigSubscription;
    /**
     * In-memory copies of values that are also persisted; the getters fall back to preferences
     * while these are null.
     */
    private String mLifecycleUrl;
    private String[] mLifecycleSupportedLanguages;
    private String mLifecycleDefaultLanguage;

    // Calls
    private class GetSubscriptionTypesCreator implements RestCallObservableCreator<List<SubscriptionType>> {
        @Override
        public Observable<List<SubscriptionType>> create(final PoliceAccessToken policeAccessToken) {
            // The path segment comes from a string resource, not a parameter. The token goes out
            // as a bearer Authorization header, and the call fails with a timeout error after
            // mApiTimeoutSeconds.
            return mLifecycleService.getSubscriptionTypes(
                    mAppContext.getString(R.string.api_lifecycle_subscribe_subscriptions_types),
                    policeAccessToken.toBearerToken())
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = getSubscriptionTypes";
        }
    }

    /**
     * Holds no per-call state, so one instance is reused for every getSubscriptionTypes call,
     * unlike the creators that capture arguments.
     */
    private GetSubscriptionTypesCreator mDefaultGetSubscriptionTypesCreator =
            new GetSubscriptionTypesCreator();

    private ILifecycleService mLifecycleService;
    private Context mAppContext;
    private SettingsManager mSettingsManager;
    /**
     * Seconds, read from the APITimeout integer resource in init and applied to every call's
     * timeout.
     */
    private int mApiTimeoutSeconds;

    public static LifecycleApiManager getInstance() {
        return instance;
    }

    /**
     * Must run once before any request. The context and settings are assigned before
     * setupSubscriptions because onNext reads both, possibly as soon as the subscription is made
     * if a config is already cached.
     */
    public void init(Context appContext, IAndroidLogger logger, Gson gson,
                     SettingsManager settingsManager, AuthenticationManager authenticationManager) {
        super.init(logger, gson, authenticationManager);

        mAppContext = appContext;
        mSettingsManager = settingsManager;
        mApiTimeoutSeconds = mAppContext.getResources().getInteger(R.integer.APITimeout);

        setupSubscriptions();
    }

    private void setupSubscriptions() {

        // The filter drops configs whose state is not READY, so only complete configs rebuild the
        // service.
        mProcessLifecycleUrlOnNewConfigSubscription = QueenApiManager.getInstance()
                .getConfigCachingObservable()
                .filter(new Func1<QueenConfigResponse, Boolean>() {
                    @Override
                    public Boolean call(QueenConfigResponse config) {
                        return config.getState() == ApiResponseObject.STATE.READY;
                    }
                })
                .subscribe(new Observer<QueenConfigResponse>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("LifecycleApiManager mProcessLifecycleUrlOnNewConfigSubscription onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("LifecycleApiManager mProcessLifecycleUrlOnNewConfigSubscription onError, error = " + e.toString());
                    }

                    @Override
                    public void onNext(QueenConfigResponse config) {
                        mLogger.info("LifecycleApiManager mProcessLifecycleUrlOnNewConfigSubscription onNext, config = " + config.toJson(mGson));

                        // The URL is chosen from the config using the billing SIM info; when the
                        // custom-enabled boolean resource is true, the custom URL resource
                        // replaces it.
                        mLifecycleUrl = config.selectLifecycleApi(mSettingsManager.getBillingSimInfo());
                        if (mAppContext.getResources().getBoolean(R.bool.api_lifecycle_custom_enabled))
                            mLifecycleUrl = mAppContext.getString(R.string.api_lifecycle_custom_url);

                        // Persisted so getLifecycleUrl can recover it from preferences whenever
                        // the field is null.
                        SharedPreferencesManager.getInstance().storeLifecycleUrl(mLifecycleUrl);

                        SharedPreferencesManager.getInstance().storeLifecycleApiOperator(config.getLifecycleApiOperator());

                        mLifecycleSupportedLanguages = config.getLanguageCodes();
                        SharedPreferencesManager.getInstance().storeLifecycleSupportedLanguages(mLifecycleSupportedLanguages);

                        mLifecycleDefaultLanguage = config.getDefaultLanguageCode();
                        SharedPreferencesManager.getInstance().storeLifecycleDefaultLanguage(mLifecycleDefaultLanguage);

                        // beforeCall returns null, which Retrofit passes back as beforeCallData.
                        // afterCall stamps the time only for statuses from 200 to 299, so a 204
                        // updates the last-communication time while a 401 or 500 does not.
                        Profiler profiler = new Profiler() {
                            @Override
                            public Object beforeCall() {
                                return null;
                            }

                            @Override
                            public void afterCall(RequestInformation requestInfo, long elapsedTime, int statusCode, Object beforeCallData) {
                                if ((statusCode >= 200) && (statusCode < 300))
                                    SharedPreferencesManager.getInstance().storeLastServerCommunication(new DateTime());
                            }
                        };

                        // valueOf needs the resource text to match an enum constant name exactly,
                        // such as FULL or NONE; any other text throws IllegalArgumentException.
                        RestAdapter.LogLevel restLoggerLevel = RestAdapter.LogLevel.valueOf(
                                mAppContext.getResources().getString(R.string.restLoggerLevel)
                        );

                        LifecycleApiErrorHandler errorHandler = new LifecycleApiErrorHandler(mLogger);

                        // Each READY config builds a new adapter and replaces mLifecycleService,
                        // so calls created afterwards use the newest URL.
                        RestAdapter apiAdapter = new RestAdapter.Builder()
                                .setEndpoint(mLifecycleUrl)
                                .setConverter(new GsonConverter(mGson))
                                .setErrorHandler(errorHandler)
                                .setProfiler(profiler)
                                .setLogLevel(restLoggerLevel)
                                .setLog(new AndroidLog("LifecycleApiManager"))
                                .build();

                        mLifecycleService = apiAdapter.create(ILifecycleService.class);

                        // Signalled only after mLifecycleService is assigned, so a subscriber
                        // reacting to true finds the service in place.
                        emitLcmServiceAvailable(true);
                    }
                });
    }

    /**
     * Unsubscribing and then nulling the field makes a second dispose a no-op; the last built
     * service and the subject are left as they are.
     */
    public void dispose() {
        if (mProcessLifecycleUrlOnNewConfigSubscription != null) {
            mProcessLifecycleUrlOnNewConfigSubscription.unsubscribe();
            mProcessLifecycleUrlOnNewConfigSubscription = null;
        }
    }

    /**
     * Checks the service field directly rather than the subject; it returns true from the first
     * processed READY config onwards.
     */
    public boolean isLcmServiceAvailable() {
        return mLifecycleService != null;
    }

    public Observable<Boolean> getLcmServiceAvailableObservable() {
        return mLcmServiceAvailableSubject;
    }

    private void emitLcmServiceAvailable(boolean isLcmServiceAvailable) {
        mLogger.info("LifecycleApiManager -> emitLcmServiceAvailable: isLcmServiceAvailable = " + isLcmServiceAvailable);
        mLcmServiceAvailableSubject.onNext(isLcmServiceAvailable);
    }

    /**
     * Lazy fallback: while the field is null, it blocks on the first value from preferences and
     * caches it. Any exception is logged and the method returns null, so the next call tries
     * again.
     */
    public String getLifecycleUrl() {

        try {
            if (mLifecycleUrl == null)
                mLifecycleUrl = (String) SharedPreferencesManager.getInstance().loadLifecycleUrl().toBlocking().first();
        }
        catch (Exception e) {
            mLogger.warning("LifecycleApiManager getLifecycleUrl exception = " + e.toString());
        }

        return mLifecycleUrl;
    }

    /**
     * Same blocking preference fallback as getLifecycleUrl, applied to the supported language
     * codes array.
     */
    public String[] getLifecycleSupportedLanguages() {

        try {
            if (mLifecycleSupportedLanguages == null)
                mLifecycleSupportedLanguages = (String[]) SharedPreferencesManager.getInstance().loadLifecycleSupportedLanguages().toBlocking().first();
        }
        catch (Exception e) {
            mLogger.warning("LifecycleApiManager getLifecycleSupportedLanguages exception = " + e.toString());
        }

        return mLifecycleSupportedLanguages;
    }

    /**
     * Same blocking preference fallback, applied to the default language code.
     */
    public String getLifecycleDefaultLanguage() {

        try {
            if (mLifecycleDefaultLanguage == null)
                mLifecycleDefaultLanguage = (String) SharedPreferencesManager.getInstance().loadLifecycleDefaultLanguage().toBlocking().first();
        }
        catch (Exception e) {
            mLogger.warning("LifecycleApiManager getLifecycleDefaultLanguage exception = " + e.toString());
        }

        return mLifecycleDefaultLanguage;
    }

    // Request calls

    private class FetchUserProfileCreator implements RestCallObservableCreator<UserInfoResponse> {
        @Override
        public Observable<UserInfoResponse> create(final PoliceAccessToken policeAccessToken) {
            // Follows the same shape as every creator: a bearer token from the supplied access
            // token, then the configured timeout, then subscription on the io scheduler.
            return mLifecycleService.refreshUserInfo(policeAccessToken.toBearerToken())
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = fetchUserProfile";
        }
    }

    public Observable<UserInfoResponse> fetchUserProfile() {
        // A new creator is built for each call, and the inherited executeRestCallObservable turns
        // it into the returned observable.
        return executeRestCallObservable(new FetchUserProfileCreator());
    }

    public Observable<List<SubscriptionType>> getSubscriptionTypes() {
        return executeRestCallObservable(mDefaultGetSubscriptionTypesCreator);
    }

    private class GetSendGooglePurchaseSubscriptionCreator implements RestCallObservableCreator<Void> {
        /**
         * The purchase object is captured at construction and sent as the request body when create
         * runs.
         */
        GooglePurchaseSubscription mGooglePurchaseSubscription;

        public GetSendGooglePurchaseSubscriptionCreator(final GooglePurchaseSubscription googlePurchaseSubscription) {
            mGooglePurchaseSubscription = googlePurchaseSubscription;
        }

        @Override
        public Observable<Void> create(final PoliceAccessToken policeAccessToken) {
            return mLifecycleService.sendGooglePurchaseSubscription(
                    policeAccessToken.toBearerToken(), mGooglePurchaseSubscription)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            // The description text is built from the captured purchase object.
            return "call = sendGooglePurchaseSubscription, googlePurchaseSubscription = " + mGooglePurchaseSubscription;
        }
    }

    public Observable<Void> sendGooglePurchaseSubscription(final GooglePurchaseSubscription googlePurchaseSubscription) {
        return executeRestCallObservable(new GetSendGooglePurchaseSubscriptionCreator(googlePurchaseSubscription));
    }

    private class LoginAnonymouslyCreator implements RestCallObservableCreator<PoliceAccessToken> {
        GooglePurchaseSubscription mGooglePurchaseSubscription;

        public LoginAnonymouslyCreator(final GooglePurchaseSubscription googlePurchaseSubscription) {
            mGooglePurchaseSubscription = googlePurchaseSubscription;
        }

        @Override
        public Observable<PoliceAccessToken> create(final PoliceAccessToken policeAccessToken) {
            // Sends the same purchase body as sendGooglePurchaseSubscription but to the
            // anonymous-token endpoint; the response is a new PoliceAccessToken.
            return mLifecycleService.loginAnonymously(
                    policeAccessToken.toBearerToken(), mGooglePurchaseSubscription)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = loginAnonymously, googlePurchaseSubscription = " + mGooglePurchaseSubscription.toString();
        }
    }

    public Observable<PoliceAccessToken> loginAnonymously(
            final GooglePurchaseSubscription googlePurchaseSubscription) {
        return executeRestCallObservable(new LoginAnonymouslyCreator(googlePurchaseSubscription));
    }

    private class GetAuthenticateViaFacebookCreator implements RestCallObservableCreator<FacebookAuthResponse> {
        FacebookAccessToken mFacebookAccessToken;

        public GetAuthenticateViaFacebookCreator(final FacebookAccessToken facebookAccessToken) {
            mFacebookAccessToken = facebookAccessToken;
        }

        @Override
        public Observable<FacebookAuthResponse> create(final PoliceAccessToken policeAccessToken) {
            // The Facebook token captured at construction becomes the request body, alongside the
            // bearer header.
            return mLifecycleService.authenticateViaFacebook(
                    policeAccessToken.toBearerToken(), mFacebookAccessToken)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = authenticateViaFacebook, facebookAccessToken = " + mFacebookAccessToken;
        }
    }

    public Observable<FacebookAuthResponse> authenticateViaFacebook(final FacebookAccessToken facebookAccessToken) {
        return executeRestCallObservable(new GetAuthenticateViaFacebookCreator(facebookAccessToken));
    }

    private class AutoLoginCreator implements RestCallObservableCreator<AutoLoginResponse> {

        String mImsi;
        String mUuid;
        String mAccessToken;

        public AutoLoginCreator(final String imsi, final String uuid, final String accessToken) {
            mImsi = imsi;
            mUuid = uuid;
            mAccessToken = accessToken;
        }

        @Override
        public Observable<AutoLoginResponse> create(final PoliceAccessToken policeAccessToken) {
            // The supplied PoliceAccessToken is not used here. The request is identified by the
            // IMSI and UUID headers and by the captured access token as a path segment.
            return mLifecycleService.autoLogin(mImsi, mUuid, mAccessToken)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = autoLogin, mImsi = " + mImsi + ", mUuid = " + mUuid + ", mAccessToken = " + mAccessToken;
        }
    }

    /**
     * Unlike the other requests, the caller's token travels in the URL path rather than in an
     * Authorization header.
     */
    public Observable<AutoLoginResponse> autoLogin(final String imsi, final String uuid, final String accessToken) {
        return executeRestCallObservable(new AutoLoginCreator(imsi, uuid, accessToken));
    }
}
