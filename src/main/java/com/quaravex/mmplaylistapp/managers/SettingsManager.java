/*
 * Builds and holds the app's shared services: a Gson with a Joda DateTime adapter, loggers, a view
 * binder, a database session, and a set of managers and API singletons. The constructor prepares
 * only Gson and the analytics helper, so init must run next to create the logger, view binder,
 * database session, preferences and police APIs that later steps read. Startup then goes in two
 * stages: bootstrapManagers readies blur, connectivity, authentication and the queen API, and
 * completeBootstrap builds the lifecycle API and the user, subscription, scenario, tracks and
 * music managers. setupBilling derives feature flags from the billing SIM and resource settings,
 * and dispose releases the managers that exist.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.alterego.advancedandroidlogger.implementations.AndroidLogger;
import com.alterego.advancedandroidlogger.implementations.DetailedAndroidLogger;
import com.alterego.advancedandroidlogger.implementations.NullAndroidLogger;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewBinder;
import com.alterego.androidbound.zzzztoremove.UiThreadScheduler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quaravex.mmplaylistapp.BindingValueConverters;
import com.quaravex.mmplaylistapp.DaoMaster;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.lifecycle.LifecycleApiManager;
import com.quaravex.mmplaylistapp.apis.police.PoliceApiManager;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.dao.PoliceDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.SimInfo;
import com.quaravex.mmplaylistapp.database.DatabaseHelper;
import com.quaravex.mmplaylistapp.handlers.AnalyticsHandler;
import com.quaravex.mmplaylistapp.helpers.DailyAnalyticsHelper;
import com.quaravex.mmplaylistapp.helpers.jodatime.DateTimeSerializer;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.LoggerKind;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Several collaborators receive this instance itself (subscriptions, tracks, lifecycle API,
 * scenario), so they can read its flags and shared services after creation.
 */
public class SettingsManager implements IDisposable {

    // region Members

    private final Context mContext;
    /**
     * Passed on to the ViewBinder in setupViewBinder.
     */
    private final ImageLoaderConfiguration mImageLoaderConfiguration;

    public Context getContext() {
        return mContext;
    }

    public ImageLoaderConfiguration getImageLoaderConfiguration() {
        return mImageLoaderConfiguration;
    }

    private final DailyAnalyticsHelper mDailyAnalyticsHelper;

    public DailyAnalyticsHelper getDailyAnalyticsHelper() {
        return mDailyAnalyticsHelper;
    }

    /**
     * Null until init runs; dispose, setupBilling and both bootstrap methods call it directly, so
     * init must come first.
     */
    private IAndroidLogger mLogger;

    public IAndroidLogger getLogger() {
        return mLogger;
    }

    /**
     * Serializes Joda DateTime through DateTimeSerializer, parsing ISO date-times in UTC.
     */
    private Gson mGson;

    public Gson getGson() {
        return mGson;
    }

    private ViewBinder mViewBinder;

    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Null until setupDatabase runs in init; the same session goes to the police DAO, the queen
     * API and the DAO-using managers.
     */
    private DaoSession mDaoSession;

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Set to true on the first bootstrapManagers call; nothing here resets it, so later calls only
     * log and return.
     */
    private boolean mIsBootstrapped;
    private UserManager mUserManager;
    private AuthenticationManager mAuthenticationManager;
    private SubscriptionsManager mSubscriptionsManager;
    private MyTracksManager mMyTracksManager;
    private MusicManager mMusicManager;

    /**
     * Null means no billing SIM; written only by setupBilling.
     */
    private SimInfo mBillingSimInfo;

    public SimInfo getBillingSimInfo() {
        return mBillingSimInfo;
    }

    /**
     * This and the other billing flags below stay false until setupBilling runs.
     */
    private boolean mIsGoogleBillingEnabled;

    /** @see R.bool#google_billing_enabled */
    public boolean isGoogleBillingEnabled() {
        return mIsGoogleBillingEnabled;
    }

    private boolean mIsGoogleBillingAnonymousModeEnabled;

    /** @see R.bool#google_billing_anonymous_mode_enabled */
    public boolean isGoogleBillingAnonymousModeEnabled() {
        return mIsGoogleBillingAnonymousModeEnabled;
    }

    private boolean mIsLoginLogoutEnabled;

    public boolean isLoginLogoutEnabled() {
        return mIsLoginLogoutEnabled;
    }

    private boolean mIsUnsubscribeEnabled;

    public boolean isUnsubscribeEnabled() {
        return mIsUnsubscribeEnabled;
    }

    private boolean mIsSubscribeEnabled;

    /**
     * Only written and read through its accessors; nothing in this class acts on it.
     */
    private boolean mIsAppComponentsStarted;

    public boolean isAppComponentsStarted() {
        return mIsAppComponentsStarted;
    }

    public void setAppComponentsStarted(boolean isAppComponentsStarted) {
        this.mIsAppComponentsStarted = isAppComponentsStarted;
    }

    /** @see R.bool#subscription_subscribeAllowed */
    public boolean isSubscribeEnabled() {
        return mIsSubscribeEnabled;
    }

    /**
     * @return true if connected via Wi-Fi, or via mobile data when syncing on mobile data is allowed
     */
    public boolean passesInternetLimitationCheck() {
        // Uses the ConnectionManager singleton, which bootstrapManagers initializes, and
        // SharedPreferencesManager, which init initializes.
        final ConnectionInfo connectionInfo = ConnectionManager.getInstance().getConnectionInfo();

        return passesInternetLimitationCheck(connectionInfo);
    }

    public boolean passesInternetLimitationCheck(ConnectionInfo connectionInfo) {

        final ConnectionInfo.ConnectionType connectionType = connectionInfo.getConnectionType();

        // WIFI passes regardless of the preference; MOBILE passes only when syncing on mobile data
        // is saved as allowed; any other type fails.
        return (connectionType == ConnectionInfo.ConnectionType.WIFI) ||
                (connectionType == ConnectionInfo.ConnectionType.MOBILE && SharedPreferencesManager.getInstance().loadSyncOnMobileData());
    }

    /**
     * Must be set through setAnalyticsHandler before initStatistics; managers built earlier
     * receive whatever value it holds at their creation, possibly null.
     */
    private AnalyticsHandler mAnalyticsHandler;

    public MyTracksManager getMyTracksManager() {
        return mMyTracksManager;
    }

    public MusicManager getMusicManager() {
        return mMusicManager;
    }

    public boolean isSettingsDelayObservers() {
        return mSettingsDelayObservers;
    }

    public void setSettingsDelayObservers(boolean settingsDelayObservers) {
        this.mSettingsDelayObservers = settingsDelayObservers;
    }

    /**
     * Only read and written through its accessors.
     */
    private boolean mSettingsDelayObservers = false;

    // endregion Members

    public SettingsManager(Context context, ImageLoaderConfiguration imageLoaderConfiguration) {
        mDailyAnalyticsHelper = new DailyAnalyticsHelper();

        // Registering the adapter here means every consumer given getGson shares the same DateTime
        // format.
        mGson = new GsonBuilder().registerTypeAdapter(
                DateTime.class,
                new DateTimeSerializer(ISODateTimeFormat.dateTimeParser().withZoneUTC())).create();

        mContext = context;
        mImageLoaderConfiguration = imageLoaderConfiguration;
    }

    /**
     * The logger comes first because every later step logs through it; the database must exist
     * before initPolice, which hands the DAO session to the police DAO manager.
     */
    public void init(String loggerKey) {
        setupLogger(loggerKey);
        setupViewBinder(loggerKey);
        setupDatabase();
        initSharedPreferencesManager();
        initPolice();

        mLogger.info("");
    }

    private void setupLogger(String loggerKey) {
        // Enum valueOf throws IllegalArgumentException if the resource string is not exactly a
        // constant name.
        mLogger = resolveLogger(
                LoggerKind.valueOf(mContext.getString(R.string.loggerKind)),
                loggerKey,
                IAndroidLogger.LoggingLevel.valueOf(mContext.getString(R.string.loggerLevel)));
    }

    private void setupViewBinder(String loggerKey) {
        final IAndroidLogger logger = resolveLogger(
                LoggerKind.valueOf(mContext.getString(R.string.viewBinderLoggerKind)),
                loggerKey,
                IAndroidLogger.LoggingLevel.valueOf(mContext.getString(R.string.viewBinderLoggerLevel)));

        // Uses its own logger kind and level resources but the same key, so binding logs can be
        // tuned apart from the app logger.
        mViewBinder = new ViewBinder(mContext, UiThreadScheduler.instance, logger, getImageLoaderConfiguration());
    }

    private IAndroidLogger resolveLogger(LoggerKind loggerKind, String loggerKey, IAndroidLogger.LoggingLevel level) {
        final IAndroidLogger logger;

        // Any kind other than SIMPLE or DETAILED falls back to the shared NullAndroidLogger
        // instance.
        switch (loggerKind) {
            case SIMPLE:
                logger = new AndroidLogger(loggerKey, level);
                break;
            case DETAILED:
                logger = new DetailedAndroidLogger(loggerKey, level);
                break;
            default:
                logger = NullAndroidLogger.instance;
                break;
        }

        return logger;
    }

    private void setupDatabase() {
        final DatabaseHelper databaseHelper = new DatabaseHelper(mContext, mLogger);
        // Opens the writable database on the calling thread; DaoMaster wraps that connection and
        // newSession gives the session shared by DAO users.
        final SQLiteDatabase wdb = databaseHelper.getWritableDatabase();
        mDaoSession = new DaoMaster(wdb).newSession();
    }

    /**
     * Takes the police server address from resources; needs the logger, Gson and DAO session from
     * init.
     */
    private void initPolice() {

        // init police api manager
        PoliceApiManager.getInstance().init(
                mContext,
                getLogger(),
                getGson(),
                mContext.getResources().getString(R.string.api_police_server));

        // init police dao manager
        PoliceDaoManager.getInstance().init(getLogger(), getGson(), getDaoSession());
    }

    // region Dispose Managers

    @Override
    public void dispose() {
        mLogger.warning("disposing!");

        // Null checks let dispose run after a partial startup, since these managers are created
        // lazily or only in completeBootstrap; they are released roughly in reverse order of
        // creation.
        if (mMusicManager != null) mMusicManager.dispose();
        if (mSubscriptionsManager != null) mSubscriptionsManager.dispose();
        if (mUserManager != null) mUserManager.dispose();
        if (mAuthenticationManager != null) mAuthenticationManager.dispose();

        // The lifecycle singleton is disposed unconditionally, even if completeBootstrap never
        // initialized it.
        LifecycleApiManager.getInstance().dispose();
    }

    // endregion Dispose Managers

    public void setupBilling(SimInfo simInfo) {

        mBillingSimInfo = simInfo;

        // Logs the SIM operator string, or "null" when no billing SIM is given.
        mLogger.info("TOPS_BILLING", "setting up billing with mBillingSimInfo = " + (mBillingSimInfo == null ? "null" : mBillingSimInfo.toSimOperator()));
        // Example: a null SIM keeps both Google flags from resources; any non-null SIM forces both
        // to false.
        if (mBillingSimInfo == null) {
            // keep value from resources config
            mIsGoogleBillingEnabled = mContext.getResources().getBoolean(R.bool.google_billing_enabled);
            mIsGoogleBillingAnonymousModeEnabled = mContext.getResources().getBoolean(R.bool.google_billing_anonymous_mode_enabled);
        }
        else {
            // a billing SIM disables Google billing
            mIsGoogleBillingEnabled = false;
            mIsGoogleBillingAnonymousModeEnabled = false;
        }

        // Anonymous mode hides login and logout: with no SIM and the anonymous resource true,
        // login is disabled; with any SIM anonymous mode is false, so login is enabled.
        mIsLoginLogoutEnabled = !mIsGoogleBillingAnonymousModeEnabled;
        mIsSubscribeEnabled = mContext.getResources().getBoolean(R.bool.subscription_subscribeAllowed);
        // Unsubscribe is forced off whenever Google billing is on; otherwise, including every SIM
        // case, it follows the resource value.
        mIsUnsubscribeEnabled = mIsGoogleBillingEnabled ? false : mContext.getResources().getBoolean(R.bool.subscription_unsubscribeAllowed);
    }

    public void initStatistics() {
        // Throws NullPointerException if setAnalyticsHandler has not been called first.
        mAnalyticsHandler.initTracking(this);
    }

    /**
     * Exposed as a plain Handler, so callers get the Android Handler view of the analytics
     * handler.
     */
    public Handler getAnalyticsHandler() {
        return mAnalyticsHandler;
    }

    public void setAnalyticsHandler(AnalyticsHandler analyticsHandler) {
        this.mAnalyticsHandler = analyticsHandler;
    }

    // region Init Managers

    public void bootstrapManagers() {
        // Guard for repeated calls; the flag is set before the steps run.
        if (mIsBootstrapped) {
            mLogger.info("already bootstrapped");
            return;
        }

        mIsBootstrapped = true;
        mLogger.info("start");

        initBlurManager();
        // Connectivity must be ready before the authentication manager, which receives the
        // ConnectionManager singleton.
        initConnectivityStatusProvider();

        // Called only to create the authentication manager before the queen API, which receives
        // it.
        getAuthenticationManager();
        initQueenApiManager();

        mLogger.info("done");
    }

    public void completeBootstrap() {
        mLogger.info("complete bootstrap");

        // Must precede getUserManager, which passes LifecycleApiManager.getInstance() to the new
        // UserManager.
        initLifecycleApiManager();

        // User manager before subscriptions, and subscriptions before scenario and tracks,
        // matching their constructor arguments; tracks must exist before the music manager reads
        // the field.
        getUserManager();
        getSubscriptionsManager();

        initScenarioManager();
        initMyTracksManager();
        initMusicManager();
        initDefaultValueConverters();

        mLogger.info("done");
    }

    private void initSharedPreferencesManager() {
        SharedPreferencesManager.getInstance().init(mContext, getLogger());
    }

    private void initBlurManager() {
        BlurManager.getInstance().init(mContext, getLogger());
    }

    private void initConnectivityStatusProvider() {
        ConnectionManager.getInstance().init(mContext, getLogger());
    }

    public AuthenticationManager getAuthenticationManager() {
        // Created on first call and reused afterwards; it receives the analytics handler value
        // current at that moment.
        if (mAuthenticationManager == null) {
            mAuthenticationManager = new AuthenticationManager(
                    mContext,
                    getLogger(),
                    getGson(),
                    getAnalyticsHandler(),
                    ConnectionManager.getInstance());
        }

        return mAuthenticationManager;
    }

    /**
     * Relies on ConnectionManager having been initialized and creates the authentication manager
     * if it is still missing.
     */
    private void initQueenApiManager() {

        // init queen api manager
        QueenApiManager.getInstance().init(
                mContext,
                getLogger(),
                getGson(),
                getDaoSession(),
                mContext.getResources().getString(R.string.api_queen_server),
                getAuthenticationManager(),
                ConnectionManager.getInstance());
    }

    private void initLifecycleApiManager() {
        LifecycleApiManager.getInstance().init(mContext, getLogger(), getGson(), this, getAuthenticationManager());
    }

    public UserManager getUserManager() {
        // Lazily created; asking for it also creates the authentication manager if needed.
        if (mUserManager == null) {
            mUserManager = new UserManager(
                    mContext,
                    getLogger(),
                    getGson(),
                    getDaoSession(),
                    getAuthenticationManager(),
                    LifecycleApiManager.getInstance());
        }

        return mUserManager;
    }

    public SubscriptionsManager getSubscriptionsManager() {
        // Lazily created; building it may also create the authentication and user managers through
        // their getters.
        if (mSubscriptionsManager == null) {
            mSubscriptionsManager = new SubscriptionsManager(
                    mContext,
                    getLogger(),
                    getGson(),
                    getDaoSession(),
                    this,
                    getAuthenticationManager(),
                    getUserManager());
        }

        return mSubscriptionsManager;
    }

    private void initMyTracksManager() {
        // Reads the mAuthenticationManager field rather than its getter, so bootstrapManagers or
        // an earlier getter call must already have created it.
        mMyTracksManager = new MyTracksManager(
                mContext,
                this,
                mLogger,
                mGson,
                mDaoSession,
                mAnalyticsHandler,
                mAuthenticationManager,
                getSubscriptionsManager());
    }

    private void initMusicManager() {
        // Reads the mMyTracksManager field directly, so initMyTracksManager has to run first, as
        // completeBootstrap does.
        mMusicManager = new MusicManager(
                mContext,
                getLogger(),
                getAuthenticationManager(),
                QueenApiManager.getInstance(),
                mMyTracksManager);
    }

    private IPlaylistMusicPlayer mMusicPlayer;

    public void setMusicPlayer(IPlaylistMusicPlayer musicPlayer) {
        // Passing null clears the player without calling init; a non-null player is initialized at
        // once, so tracks and music managers are null unless completeBootstrap already ran.
        mMusicPlayer = musicPlayer;

        if (mMusicPlayer != null) {
            mMusicPlayer.init(
                    mContext,
                    getDailyAnalyticsHelper(),
                    getAuthenticationManager(),
                    QueenApiManager.getInstance(),
                    getSubscriptionsManager(),
                    ScenarioManager.getInstance(),
                    mMyTracksManager,
                    getMusicManager(),
                    getGson(),
                    getDaoSession(),
                    getAnalyticsHandler());
        }
    }

    public IPlaylistMusicPlayer getMusicPlayer() {
        return mMusicPlayer;
    }

    private void initDefaultValueConverters() {
        // Needs the view binder from init, so this runs only after init.
        BindingValueConverters.init(mContext, getLogger(), getViewBinder());
    }

    private void initScenarioManager() {
        // Needs the subscriptions manager; getSubscriptionsManager creates it here if it does not
        // exist yet.
        ScenarioManager.getInstance().init(getLogger(), getGson(), this, getAuthenticationManager(), getSubscriptionsManager());
    }

    // endregion Init Managers
}
