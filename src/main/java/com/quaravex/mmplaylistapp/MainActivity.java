/*
 * Hosts the app's main screen: a top menu, one swappable content fragment (Status, Discovery,
 * MyTracks or Settings), a footer player and a full-screen player in a sliding panel. onCreate
 * either sends the user to the splash screen or builds the views and fragments, then opens Rx
 * subscriptions to the scenario, music player, authentication and subscriptions-manager streams.
 * Those subscriptions drive the footer and premium banner visibility, auto-subscribe offers and
 * the auto-login permission prompt. Deeplinks are kept in a field until the lifecycle service
 * reports itself available. Google in-app billing runs as setup, then an inventory query, then
 * either reports an existing purchase to SubscriptionsManager or launches a purchase, and in
 * anonymous mode it logs in anonymously first.
 */
package com.quaravex.mmplaylistapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchase;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseAlreadySubscribed;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseCancelled;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseError;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.LifecycleApiManager;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.Attribute;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.GooglePurchaseSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.SubscriptionType;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.dialogs.SubscriptionManagementFragment;
import com.quaravex.mmplaylistapp.fragments.FragmentDiscovery;
import com.quaravex.mmplaylistapp.fragments.FragmentFooterPlayer;
import com.quaravex.mmplaylistapp.fragments.FragmentFullscreenPlayer;
import com.quaravex.mmplaylistapp.fragments.FragmentMyPlaylist;
import com.quaravex.mmplaylistapp.fragments.FragmentSettings;
import com.quaravex.mmplaylistapp.fragments.FragmentStatus;
import com.quaravex.mmplaylistapp.fragments.FragmentTopMenu;
import com.quaravex.mmplaylistapp.fragments.PremiumOverlayFragment;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleDialogListener;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.subscriptions.UnifiedSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.IabHelper;
import com.quaravex.mmplaylistapp.subscriptions.google.IabResult;
import com.quaravex.mmplaylistapp.subscriptions.google.Inventory;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelFooterPlayer;
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelFullscreenPlayer;
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelMyPlaylist;
import com.newrelic.agent.android.NewRelic;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Serves as the callback target for the subscription dialog, settings, top menu, simple dialogs
 * and the player and playlist viewmodels. mSettingsManager, mLogger, getBoolean and getInteger are
 * not declared in this class, so they come from the superclass chain.
 */
public class MainActivity extends FacebookActivity implements SubscriptionManagementFragment.Interface,
        FragmentSettings.Interface, FragmentTopMenu.InterfaceProvider, ISimpleDialogListener, ViewmodelFooterPlayer.Interface, ViewmodelFullscreenPlayer.InterfaceProvider,
        ViewmodelMyPlaylist.Interface {
    /**
     * Extra read once in initArguments for the launching intent, and again in
     * checkIfAppInvokedFromNotificationAreaPlayer for intents delivered to an already running
     * instance.
     */
    private static final String EXTRA_SHOW_FULL_PLAYER = "showFullPlayer";
    /**
     * Matched in onRequestPermissionsResult to route the READ_PHONE_STATE answer to
     * handleAutoLoginPermissionRequest.
     */
    private static final int PERMISSION_REQUEST_CODE_AUTO_LOGIN = 1;
    /**
     * Passed to launchSubscriptionPurchaseFlow. onActivityResult forwards every result to
     * IabHelper, which matches the result against this code.
     */
    private static final int RC_IN_APP_PURCHASE_SUBSCRIPTION = 10001;

    /**
     * Locally built IabResult codes for preconditions checked in queryPurchasedSubscriptions. Both
     * query callbacks compare against the setup-not-done code to choose the setup-error toast over
     * the generic query-failed toast.
     */
    private static final int IN_APP_QUERY_SETUP_NOT_DONE = -2000;
    /**
     * Used when another IabHelper operation is already running. The callbacks have no special
     * branch for it, so it ends up with the generic query-failed toast.
     */
    private static final int IN_APP_QUERY_INVENTORY_ASYNC_RUNNING = -2001;

    private Gson mGson;
    private Handler mAnalyticsHandler;
    /**
     * Set only from the launching intent's extra. It decides whether openRequiredScreen starts on
     * MyTracks or Discovery, and it is also handed to the footer player fragment.
     */
    private boolean mShowFullPlayerInitially = false;
    private FragmentTopMenu mFragmentTopMenu;
    private FragmentFooterPlayer mFragmentFooterPlayer;
    private FragmentFullscreenPlayer mFragmentFullPlayer;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private FrameLayout mContentFragmentContainer;
    private FrameLayout mFragmentFooterPlayerContainer;
    private FrameLayout mPremiumBannerContainer;
    private PremiumOverlayFragment mPremiumOverlayFragment;
    private IabHelper mIabHelper;
    /**
     * Config flag copied in onCreate. When false, updateFooterPlayerVisibility ignores
     * mHasPremiumAccessAndHasCurrentSong and only mServerVisitNeeded can hide the footer.
     */
    private boolean mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSong;
    /**
     * Each Subscription field is kept so onDestroy can unsubscribe it. A field stays null when its
     * setup method is skipped by a config flag or a billing mode.
     */
    private Subscription mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription;
    private Subscription mCheckForGoogleSubscriptionOnUserLoggedInSubscription;
    private Subscription mDisposeInAppHelperOnUserLoggedOutSubscription;
    private Subscription mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription;
    private Subscription mResetAutoSubscribeOnUserLogoutSubscription;
    private Subscription mDenyAccessWhenServerVisitNeededSubscription;
    private Subscription mRequestPermissionForAutoLoginSubscription;
    private Subscription mUserSubscribedStatusSubscription;
    private ScenarioManager mScenarioManager;
    private SubscriptionsManager mSubscriptionsManager;
    private AuthenticationManager mAuthenticationManager;
    private IPlaylistMusicPlayer mMusicPlayer;
    /**
     * Tag of the most recently attached fragment, or the tag set by the sliding panel listener. It
     * can therefore also hold "TopMenu", "FooterPlayer", "FullScreenPlayer" or null.
     */
    private String mCurrentFragment;
    private String mPreviousFragment;
    /**
     * Holds one of the four content tags only. replaceContentFragment compares against it to skip
     * redundant replacements, and onBackPressed uses it to detect Discovery.
     */
    private String mCurrentContentFragment;
    private boolean mAppDisplaysSubscriptionInfo;
    /**
     * True between onPause and onResume. replaceContentFragment refuses fragment transactions
     * while it is set.
     */
    private boolean mIsActivityInPauseState;
    /**
     * Last value produced by the combineLatest stream in
     * setupHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription. It stays false until
     * that stream emits.
     */
    private boolean mHasPremiumAccessAndHasCurrentSong;
    /**
     * Last value of the server-visit-needed stream. While true, updateFooterPlayerVisibility
     * always hides the footer.
     */
    private boolean mServerVisitNeeded;
    /**
     * Limits the automatic subscribe offer to one attempt. It is set when an attempt starts and
     * cleared only by the logout subscription.
     */
    private boolean mIsAutoSubscribeAlreadyTriedOnce;
    /**
     * Deeplink kept until processDeeplinkIntent consumes it. A new deeplink overwrites it, and it
     * is nulled after processing.
     */
    private Uri mSavedDeeplinkUri;

    /**
     * Creates Intent to open MainActivity, marking intent as if it came as result of notification click.
     */
    public static Intent createIntent(Context context) {
        // Same as the two-argument overload with notificationClicked set to true.
        return createIntent(context, true);
    }

    /**
     * Creates Intent to open MainActivity, optionally marking intent as if it came as result of notification click.
     */
    public static Intent createIntent(Context context, boolean notificationClicked) {
        Intent intent = new Intent(context, MainActivity.class);
        // Read under this key by checkIfReceivedPushNotification. That check happens only in
        // onNewIntent and only when push notifications are enabled in config.
        intent.putExtra("NOTIFICATION_CLICKED", notificationClicked);
        return intent;
    }

    /**
     * Creates Intent to open MainActivity and show the FullPlayer
     */
    public static Intent createShowFullPlayerIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Picked up by initArguments on a fresh start or by
        // checkIfAppInvokedFromNotificationAreaPlayer on a running instance, so the full player
        // opens either way.
        intent.putExtra(EXTRA_SHOW_FULL_PLAYER, true);
        return intent;
    }

    /**
     * Keeps mCurrentFragment in step with the panel. Expanding marks the full player as current,
     * and collapsing restores whatever was last stored through setPreviousFragment, which may be
     * null.
     */
    private SlidingUpPanelLayout.PanelSlideListener mSlidingUpPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
            setCurrentFragment(getPreviousFragment());
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
            setCurrentFragment("FullScreenPlayer");
            // Refreshes the full player's contents only after the panel is fully expanded, not
            // while it is sliding.
            mFragmentFullPlayer.updateContentsOnFullPlayerShown();
        }
    };

    public String getCurrentFragment() {
        return mCurrentFragment;
    }

    public void setCurrentFragment(String fragmentTag) {
        mCurrentFragment = fragmentTag;
    }

    public String getPreviousFragment() {
        return mPreviousFragment;
    }

    public void setPreviousFragment(String previousFragment) {
        mPreviousFragment = previousFragment;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!mSettingsManager.isAppComponentsStarted()) {
            super.onCreate(null);
            startActivity(SplashActivity.createIntent(this).setData(getIntent().getData()));
            finish();
        } else {
            MainApplication application = MainApplication.getMainApplication();

            // Records on the application object that the main activity has been created.
            application.setMainActivityCreated(true);

            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            mLogger.debug("activity = " + this + ", intent = " + intent.toString());

            // Dependencies are cached before any setup call below, because the subscription setups
            // and the fragment methods read these fields.
            mGson = mSettingsManager.getGson();
            mAnalyticsHandler = mSettingsManager.getAnalyticsHandler();
            mAuthenticationManager = mSettingsManager.getAuthenticationManager();
            mSubscriptionsManager = mSettingsManager.getSubscriptionsManager();
            mScenarioManager = ScenarioManager.getInstance();
            mMusicPlayer = mSettingsManager.getMusicPlayer();
            // Passed later to queryInventoryAsync as its first argument.
            mAppDisplaysSubscriptionInfo = getBoolean(R.bool.app_displaySubscriptionInfo);
            mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSong = getBoolean(R.bool.footerPlayer_hideWhenNoMyPlaylistAccessOrCurrentSong);

            initNewRelic();

            initArguments();
            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main);

            mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.main_slidingUpPanel);
            // Touch is disabled so the panel moves only through showFullPlayer and hideFullPlayer.
            // A height of 0 leaves nothing visible while collapsed.
            mSlidingUpPanel.setTouchEnabled(false);
            mSlidingUpPanel.setPanelHeight(0);
            mSlidingUpPanel.setPanelSlideListener(mSlidingUpPanelListener);
            mContentFragmentContainer = (FrameLayout) findViewById(R.id.main_contentFragmentContainer);
            mFragmentFooterPlayerContainer = (FrameLayout) findViewById(R.id.main_footerPlayer);
            mPremiumBannerContainer = (FrameLayout) findViewById(R.id.main_premiumBanner);

            mSettingsManager.initStatistics();
            registerToHockeyUpdate();
            setupStrictMode();
            initFirebaseNotifications();

            // Order matters. openRequiredScreen calls mFragmentTopMenu.setSelectedButton, so
            // setTopMenu must run first. The executePendingTransactions inside
            // replaceContentFragment also flushes these earlier commits.
            setFullPlayer();
            setFooterPlayer();
            setPremiumBanner();
            setTopMenu();
            openRequiredScreen();

            mLogger.info("mCurrentFragment = " + mCurrentFragment + ", mCurrentContentFragment = " + (mCurrentContentFragment != null ? mCurrentContentFragment : "none"));

            // Subscriptions start only after the views and fragments exist, because their
            // callbacks touch the footer container, the banner and the fragments.
            setupSubscriptions();
            setupGoogleSubscriptionCheck();

            // Handles a deeplink on the launching intent. Deeplinks arriving later come through
            // onNewIntent.
            checkIfCanHandleDeeplinkIntent(getIntent());

            this.checkForHockeyAppCrashes();
        }

    }

    /**
     * With no extras, mShowFullPlayerInitially keeps its default of false.
     */
    private void initArguments() {
        Bundle arguments = getIntent().getExtras();
        if(arguments != null) {
            mShowFullPlayerInitially = arguments.getBoolean(EXTRA_SHOW_FULL_PLAYER);
            mLogger.info("mShowFullPlayerInitially = " + mShowFullPlayerInitially);
        }
    }

    /**
     * Opens the first content screen and highlights the matching top menu button. force is false
     * here, but mCurrentContentFragment is still null on creation, so the replacement goes ahead.
     */
    private void openRequiredScreen() {
        mLogger.debug("mShowFullPlayerInitially = " + mShowFullPlayerInitially);

        if (mShowFullPlayerInitially) {
            showMyPlaylist(false);
            mFragmentTopMenu.setSelectedButton(FragmentTopMenu.Buttons.MY_PLAYLIST);
        } else {
            showDiscovery(false, false, false);
            mFragmentTopMenu.setSelectedButton(FragmentTopMenu.Buttons.PLAYLISTS);
        }
    }

    /**
     * Sets up the observer-driven behavior. Some of these methods create nothing when their config
     * flag is off.
     */
    private void setupSubscriptions() {
        setupHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription();
        setupStartAutoSubscribeOnNewUnifiedSubscriptionSubscription();
        setupResetAutoSubscribeOnUserLogoutSubscription();
        setupDenyAccessWhenServerVisitNeededSubscription();
        setupRequestPermissionForAutoLoginSubscription();
        setupUserSubscribed();
    }


    /**
     * getIntent() keeps returning the launching intent, because setIntent is not called here. An
     * intent with data is treated as a deeplink. Without data, a push-notification click is
     * checked first, and only if it was not one is the notification-area player extra checked.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            mLogger.warning("null intent, we don't have any business here.");
        } else {
            mLogger.debug("intent = " + intent.toString());

            if (intent.getData() == null) {
                mLogger.debug("no deeplink");

                boolean isReceivedPushNotification = checkIfReceivedPushNotification(intent);

                // A push click and a notification-player click are mutually exclusive here: the
                // push check wins.
                if (!isReceivedPushNotification) {
                    checkIfAppInvokedFromNotificationAreaPlayer(intent);
                }
            } else {
                checkIfCanHandleDeeplinkIntent(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared first so replaceContentFragment accepts transactions again, including the one
        // posted by checkIfReceivedPushNotification.
        mIsActivityInPauseState = false;

        mLogger.debug("");

        startHockeyAppTracking();
        onResumeMobileAppTracking();

        ConnectionManager.getInstance().register(this);

        // Asks for a fresh server-visit check on every resume. The answer arrives through
        // getServerVisitNeededObservable, and distinctUntilChanged there stops a repeated answer
        // from reopening the dialog.
        mSubscriptionsManager.checkServerVisitNeeded();
    }

    /**
     * Runs for every attached fragment, including the top menu, the players and the premium dialog
     * (tag ""). For example, attaching "FooterPlayer" changes mCurrentFragment but leaves
     * mCurrentContentFragment unchanged, because only the four content tags update it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        mCurrentFragment = fragment.getTag();
        if (mCurrentFragment != null &&
                (mCurrentFragment.equals("Status")
                        || mCurrentFragment.equals("Discovery")
                        || mCurrentFragment.equals("MyTracks")
                        || mCurrentFragment.equals("Settings"))) {
            mCurrentContentFragment = mCurrentFragment;
        }

        if (mLogger != null) {
            mLogger.info("mCurrentFragment = " + mCurrentFragment + ", mCurrentContentFragment = " + (mCurrentContentFragment != null ? mCurrentContentFragment : "none"));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While billing is not set up or the helper has been disposed, activity results are not
        // forwarded anywhere.
        if (mIabHelper != null) {
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back first collapses the full player. On Discovery it then steps back to the overview. Only
     * when neither applies does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (isFullPlayerVisible()) {
            mFragmentFooterPlayer.hideFullPlayer();
        } else {
            if ("Discovery".equals(mCurrentContentFragment)) {
                // The cast relies on the container holding a FragmentDiscovery whenever
                // mCurrentContentFragment is "Discovery".
                FragmentDiscovery discovery = (FragmentDiscovery) getFragmentManager().findFragmentById(R.id.main_contentFragmentContainer);
                if (!discovery.isOnOverview()) {
                    discovery.tryNavigateToOverviewFromPlaylist();
                    return;
                }
            }
            finish();
        }
    }

    @Override
    protected void onPause() {

        // Unregisters before super.onPause, the reverse of the registration in onResume.
        ConnectionManager.getInstance().unregister(this);

        stopHockeyAppTracking();

        // From here on, replaceContentFragment ignores requests until onResume clears the flag.
        mIsActivityInPauseState = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mLogger.debug("onStop, activity = " + this);

        // Decoded playlist song files are deleted each time the activity stops, and again in
        // onDestroy.
        DecryptingHelper.deleteDecodedMyPlaylistSongs(this, mLogger);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DecryptingHelper.deleteDecodedMyPlaylistSongs(this, mLogger);

        // Every stored subscription is unsubscribed and nulled so its callbacks no longer reach
        // this activity.
        if (mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription != null) {
            mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription.unsubscribe();
            mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription = null;
        }
        if (mCheckForGoogleSubscriptionOnUserLoggedInSubscription != null) {
            mCheckForGoogleSubscriptionOnUserLoggedInSubscription.unsubscribe();
            mCheckForGoogleSubscriptionOnUserLoggedInSubscription = null;
        }
        if (mDisposeInAppHelperOnUserLoggedOutSubscription != null) {
            mDisposeInAppHelperOnUserLoggedOutSubscription.unsubscribe();
            mDisposeInAppHelperOnUserLoggedOutSubscription = null;
        }
        if (mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription != null) {
            mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription.unsubscribe();
            mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription = null;
        }
        if (mResetAutoSubscribeOnUserLogoutSubscription != null) {
            mResetAutoSubscribeOnUserLogoutSubscription.unsubscribe();
            mResetAutoSubscribeOnUserLogoutSubscription = null;
        }
        if (mDenyAccessWhenServerVisitNeededSubscription != null) {
            mDenyAccessWhenServerVisitNeededSubscription.unsubscribe();
            mDenyAccessWhenServerVisitNeededSubscription = null;
        }
        if (mRequestPermissionForAutoLoginSubscription != null) {
            mRequestPermissionForAutoLoginSubscription.unsubscribe();
            mRequestPermissionForAutoLoginSubscription = null;
        }
        if (mUserSubscribedStatusSubscription != null) {
            mUserSubscribedStatusSubscription.unsubscribe();
            mUserSubscribedStatusSubscription = null;
        }
        // After dispose the field is nulled. The pending billing listeners check for null and stop
        // instead of continuing.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    /**
     * Only the auto-login code is handled. An empty grantResults array is skipped, and only the
     * first result is read because one permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_AUTO_LOGIN:
                // an interrupted request delivers empty results
                if (grantResults.length > 0) {
                    handleAutoLoginPermissionRequest(grantResults[0]);
                }
                break;
        }
    }

    /**
     * Each fixed fragment replaces its own container under a fixed tag. onAttachFragment records
     * that tag.
     */
    private void setTopMenu() {
        mLogger.debug("");

        mFragmentTopMenu = FragmentTopMenu.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.main_topMenu, mFragmentTopMenu, "TopMenu").commit();
    }

    private void setFooterPlayer() {
        mLogger.debug("");

        // The footer player receives the initial full-player flag so it can open the full player
        // itself on start.
        mFragmentFooterPlayer = FragmentFooterPlayer.newInstance(mShowFullPlayerInitially);
        getFragmentManager().beginTransaction().replace(R.id.main_footerPlayer, mFragmentFooterPlayer, "FooterPlayer").commit();
    }

    /**
     * INVISIBLE keeps the footer's layout slot. The content container's bottom margin is set to
     * the footer height so the content is not covered.
     */
    private void showFooterPlayer() {
        mFragmentFooterPlayerContainer.setVisibility(View.VISIBLE);
        setContentFragmentContainerBottomMargin(R.dimen.fragment_footerplayer_height);
    }

    private void hideFooterPlayer() {
        // Margin 0 lets the content use the space behind the invisible footer.
        mFragmentFooterPlayerContainer.setVisibility(View.INVISIBLE);
        setContentFragmentContainerBottomMargin(0);
    }

    /**
     * A resource id of 0 means no margin. Any other id is resolved to whole pixels. The layout
     * params are cast to LinearLayout's type, so the container's parent must be a LinearLayout.
     */
    private void setContentFragmentContainerBottomMargin(@DimenRes int footerPlayerHeightResId) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentFragmentContainer.getLayoutParams();
        params.bottomMargin = footerPlayerHeightResId == 0 ? 0 : getResources().getDimensionPixelOffset(footerPlayerHeightResId);
        mContentFragmentContainer.setLayoutParams(params);
    }

    private void setFullPlayer() {
        mLogger.debug("");

        mFragmentFullPlayer = FragmentFullscreenPlayer.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.main_fullPlayer, mFragmentFullPlayer, "FullScreenPlayer").commit();
    }


    /**
     * When replaceContentFragment installs a new Discovery, doContentUpdate is handed to the new
     * fragment. When Discovery is already current (or the replacement is refused), the existing
     * fragment either refreshes its content or returns to its overview, with refresh taking
     * precedence.
     */
    private void showDiscovery(boolean force, boolean doContentUpdate, boolean navigateToOverview) {
        if (replaceContentFragment("Discovery", force, new DiscoveryFragmentParams(doContentUpdate))) {
            mLogger.debug("discovery was shown");
        } else {
            FragmentDiscovery discovery = (FragmentDiscovery) getFragmentManager().findFragmentByTag("Discovery");
            if (doContentUpdate) {
                mLogger.debug("received Parse push, playlists screen was already visible, ask it to update content");
                discovery.doContentUpdate();
            } else if (navigateToOverview) {
                discovery.tryNavigateToOverviewFromPlaylist();
            }
        }
    }


    /**
     * No parameters are needed, and the boolean result is not used.
     */
    private void showMyPlaylist(boolean force) {
        replaceContentFragment("MyTracks", force, null);
    }


    /**
     * Replaces the content only when forced or when the tag differs, and never while finishing or
     * paused. For example, with MyTracks current, ("Discovery", false) replaces it and returns
     * true, while ("MyTracks", false) does nothing and returns false. An unknown tag throws
     * IllegalArgumentException.
     */
    private boolean replaceContentFragment(String fragmentTag, boolean force, ContentFragmentParams params) {
        boolean result = false;

        if ((force || !fragmentTag.equals(mCurrentContentFragment)) && !isFinishing() && !mIsActivityInPauseState) {
            int fragmentId = -1;

            // The tag is first mapped to an index, then the index picks the fragment. An unmatched
            // tag leaves -1 and reaches the throwing default.
            switch (fragmentTag) {
                case "Discovery":
                    fragmentId = 1;
                    break;
                case "MyTracks":
                    fragmentId = 2;
                    break;
                case "Settings":
                    fragmentId = 3;
                    break;
                case "Status":
                    fragmentId = 0;
                    break;
            }

            LocalizedFragment fragment = null;

            switch (fragmentId) {
                case 0:
                    fragment = FragmentStatus.newInstance();
                    break;
                case 1:
                    // The cast requires DiscoveryFragmentParams. Every caller passing "Discovery"
                    // goes through showDiscovery, which supplies it.
                    fragment = FragmentDiscovery.newInstance(((DiscoveryFragmentParams) params).getDoContentUpdate());
                    // The tracking event's onNext runs later on the main thread. By then the
                    // transaction below has attached the fragment and set mCurrentFragment to this
                    // tag.
                    adjustTrackFragmentEvent();
                    break;
                case 2:
                    fragment = FragmentMyPlaylist.newInstance();
                    adjustTrackFragmentEvent();
                    break;
                case 3:
                    fragment = FragmentSettings.newInstance();
                    adjustTrackFragmentEvent();
                    break;
                default:
                    throw new IllegalArgumentException("Could not show fragment, Fragment tag " + fragmentTag + " is unknown!");
            }

            getFragmentManager().beginTransaction().replace(R.id.main_contentFragmentContainer, fragment, fragmentTag).commit();
            // Runs the transaction immediately so onAttachFragment has updated mCurrentFragment
            // and mCurrentContentFragment before this method returns.
            getFragmentManager().executePendingTransactions();

            result = true;
        }

        return result;
    }

    private void setupHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription() {
        // Only created when the config flag is on. Otherwise mHasPremiumAccessAndHasCurrentSong
        // stays false and is ignored by updateFooterPlayerVisibility.
        if (getBoolean(R.bool.footerPlayer_hideWhenNoMyPlaylistAccessOrCurrentSong)) {
            // combineLatest emits only after both streams have emitted at least once, then on
            // every later change of either. distinctUntilChanged passes on only real changes of
            // the combined boolean.
            mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription = Observable.combineLatest(
                    mScenarioManager.getScenarioCachingObservable(),
                    mMusicPlayer.getCurrentSongObservable(),
                    new Func2<Scenario, QueenSong, Boolean>() {
                        @Override
                        public Boolean call(Scenario scenario, QueenSong currentSong) {
                            // True only with premium access and a real song. For example, premium
                            // with a null current song or QueenSong.Empty gives false, and so does
                            // a song without premium.
                            return scenario.isHasPremiumAccess() && currentSong != null && currentSong != QueenSong.Empty;
                        }
                    })
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(Boolean canAccessMyTracksAndHasCurrentSong) {
                            mLogger.debug("mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSongSubscription: canAccessMyTracksAndHasCurrentSong = " + canAccessMyTracksAndHasCurrentSong);
                            // Stores the value before recomputing visibility, because
                            // updateFooterPlayerVisibility reads the field rather than a
                            // parameter.
                            mHasPremiumAccessAndHasCurrentSong = canAccessMyTracksAndHasCurrentSong;
                            updateFooterPlayerVisibility();
                        }
                    });
        }
    }

    private void updateFooterPlayerVisibility() {
        // With the hide flag on, the footer shows only when there is premium with a song and no
        // server visit is needed. With the flag off, it shows unless a server visit is needed. For
        // example, flag on, premium and song, but a server visit needed: hidden.
        if ((mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSong && mHasPremiumAccessAndHasCurrentSong && !mServerVisitNeeded)
                || (!mHideFooterPlayerWhenNoMyPlaylistAccessOrCurrentSong && !mServerVisitNeeded)) {
            showFooterPlayer();
        } else {
            hideFooterPlayer();
        }
    }

    /**
     * Returns true and opens the full player when the intent carries the show-full-player extra.
     * The footer player records the invocation first.
     */
    private boolean checkIfAppInvokedFromNotificationAreaPlayer(Intent intent) {
        boolean result = false;
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null && intentExtras.getBoolean(EXTRA_SHOW_FULL_PLAYER)) {
            mLogger.info("received intent from notification area player");

            mFragmentFooterPlayer.recordAppInvokedFromNotificationAreaPlayer();
            mFragmentFooterPlayer.showFullPlayer();

            result = true;
        }
        return result;
    }

    private void setPremiumBanner() {
        mLogger.debug("");

        // The banner is inflated only when configured. Otherwise the container stays empty, and
        // updatePremiumOverLayoutVisibility keeps it hidden.
        if (getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
            LayoutInflater inflater = LayoutInflater.from(this);

            RelativeLayout fragmentPremiumBannerLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_premium_banner, null);

            ImageButton premiumButton = (ImageButton) fragmentPremiumBannerLayout.findViewById(R.id.premium_button);
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the premium dialog and reports the banner tap to Adjust when Adjust is
                    // enabled.
                    showPremiumDialog();
                    adjustPremiumBannerEvent();
                }
            });

            mPremiumBannerContainer.addView(fragmentPremiumBannerLayout);
        }
    }

    private void showPremiumBanner() {
        mPremiumBannerContainer.setVisibility(View.VISIBLE);
    }

    private void hidePremiumBanner() {
        mPremiumBannerContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on every scenario emission. The banner shows when the user lacks premium or can still
     * subscribe. When it hides, any open premium dialog is dismissed as well. With the banner
     * disabled in config, both are always hidden.
     */
    private void updatePremiumOverLayoutVisibility(Scenario scenario) {
        if (getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
            if (!scenario.isHasPremiumAccess() || scenario.isCanSubscribe()) {
                showPremiumBanner();
            } else {
                hidePremiumBanner();
                hidePremiumDialog();
            }
        } else {
            hidePremiumBanner();
            hidePremiumDialog();
        }
    }

    private void showPremiumDialog() {
        // A new dialog instance is created on every tap, and the field keeps only the latest one
        // for hidePremiumDialog.
        mPremiumOverlayFragment = PremiumOverlayFragment.newInstance(false);
        mPremiumOverlayFragment.show(getFragmentManager(), "");
        mPremiumOverlayFragment.setShowsDialog(true);
    }

    private void hidePremiumDialog() {
        // Does nothing when no dialog was ever shown or it was already hidden. showsDialog is
        // cleared before dismissing, so a second call is a no-op.
        if (mPremiumOverlayFragment != null && mPremiumOverlayFragment.getShowsDialog()) {
            mPremiumOverlayFragment.setShowsDialog(false);
            mPremiumOverlayFragment.dismiss();
        }
    }

    /**
     * Recomputes the premium banner and dialog visibility for each scenario emitted by the caching
     * observable.
     */
    private void setupUserSubscribed() {
        mUserSubscribedStatusSubscription = ScenarioManager.getInstance().getScenarioCachingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("setupUserSubscribed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("setupUserSubscribed: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("setupUserSubscribed: scenario = " + mGson.toJson(scenario));
                        updatePremiumOverLayoutVisibility(scenario);
                    }
                });
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of FragmentTopMenu.InterfaceProvider

    @Override
    public FragmentTopMenu.Interface getTopMenuInterface() {
        // Returns the adapter that turns top menu taps into content fragment replacements.
        return mTopMenuInterface;
    }

    private FragmentTopMenu.Interface mTopMenuInterface = new FragmentTopMenu.Interface() {
        @Override
        public void showStatus(boolean force) {
            replaceContentFragment("Status", force, null);
        }

        @Override
        public void showDiscovery(boolean force) {
            // A menu tap on Discovery never requests a content refresh, but it does return an
            // already visible Discovery to its overview.
            MainActivity.this.showDiscovery(force, false, true);
        }

        @Override
        public void showMyPlaylist(boolean force) {
            MainActivity.this.showMyPlaylist(force);
        }

        @Override
        public void showSettings(boolean force) {
            replaceContentFragment("Settings", force, null);
        }
    };

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of ViewmodelMyPlaylist.Interface

    @Override
    public void openMyPlaylistMenu() {
        // Delegates to the top menu so its own selection logic runs.
        mFragmentTopMenu.doOpenMyPlaylist();
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of ViewmodelFooterPlayer.Interface

    @Override
    public boolean isFullPlayerVisible() {
        // Only EXPANDED counts as visible. A panel that is collapsed, hidden or still sliding
        // reports false.
        return (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void showFullPlayer() {
        mLogger.debug("");
        // Changing the panel state triggers the slide listener, which updates mCurrentFragment
        // once the panel reaches EXPANDED or COLLAPSED.
        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void hideFullPlayer() {
        mLogger.debug("");
        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public ViewmodelFullscreenPlayer.Interface getFullPlayerInterface() {
        return mFullPlayerInterface;
    }

    /**
     * Hiding goes through the footer player fragment, the same path onBackPressed uses, rather
     * than setting the panel state directly.
     */
    private ViewmodelFullscreenPlayer.Interface mFullPlayerInterface = new ViewmodelFullscreenPlayer.Interface() {
        @Override
        public boolean isFullPlayerVisible() {
            return MainActivity.this.isFullPlayerVisible();
        }

        @Override
        public void hideFullscreenPlayer() {
            mFragmentFooterPlayer.hideFullPlayer();
        }
    };

    private void setupDenyAccessWhenServerVisitNeededSubscription() {
        // distinctUntilChanged means the dialog appears on the first true and on each switch from
        // false back to true. Repeated true answers from later onResume checks do not stack
        // dialogs.
        mDenyAccessWhenServerVisitNeededSubscription = mSubscriptionsManager.getServerVisitNeededObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged().subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("setupDenyAccessWhenServerVisitNeededSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Boolean serverVisitNeeded) {
                        mLogger.debug("setupDenyAccessWhenServerVisitNeededSubscription: serverVisitNeeded = " + serverVisitNeeded);
                        mServerVisitNeeded = serverVisitNeeded;
                        // Recomputes the footer on every change, so it is hidden while a server
                        // visit is needed and restored once the flag turns false.
                        updateFooterPlayerVisibility();
                        if (mServerVisitNeeded) {
                            showServerVisitNeededDialog();
                        }
                    }
                });
    }

    /**
     * The neutral button has no listener, so pressing it only closes the dialog. Touches outside
     * the dialog do not close it.
     */
    private void showServerVisitNeededDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setNeutralButton(R.string.serverVisitNeeded_closeButton, null)
                .setTitle(R.string.serverVisitNeeded_dialog_title)
                .setMessage(R.string.serverVisitNeeded_dialog_message)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void setupRequestPermissionForAutoLoginSubscription() {
        // Any emission triggers the permission flow. The emitted Boolean itself is not read.
        mRequestPermissionForAutoLoginSubscription = mAuthenticationManager.getRequestPermissionForAutoLoginSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("setupRequestPermissionForAutoLoginSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Boolean requestPermission) {
                        mLogger.debug("setupRequestPermissionForAutoLoginSubscription: onNext");

                        // True only after an earlier denial without "don't ask again". In that
                        // case an explanation dialog comes first, and the system prompt is
                        // requested only if the user presses OK.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            // Provide an additional rationale to the user. This would happen if the user denied the
                            // request previously, but didn't check the "Don't ask again" checkbox.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage(String.format(getString(R.string.login_permissionToReadPhoneState),
                                            getString(R.string.app_name)))
                                    .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                                    PERMISSION_REQUEST_CODE_AUTO_LOGIN);
                                        }
                                    })
                                    .setNegativeButton(R.string.login_no, null)
                                    .create()
                                    .show();
                        } else {
                            // Launch the system permission dialog window, the callback will receive whether the permission grant / denial
                            ActivityCompat.requestPermissions(
                                    MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                                    PERMISSION_REQUEST_CODE_AUTO_LOGIN);
                        }
                    }
                });
    }

    /**
     * Auto-login starts only when the permission is granted. A denial leaves everything unchanged.
     */
    private void handleAutoLoginPermissionRequest(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            mAuthenticationManager.initiateAutoLogin();
        }
    }

    /**
     * Saves the URI first, because processDeeplinkIntent and the dialog title helpers all read the
     * field. If the lifecycle service is available, the link is processed immediately. Otherwise a
     * progress dialog is shown while waiting for the service.
     */
    private void checkIfCanHandleDeeplinkIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            mSavedDeeplinkUri = intent.getData();
            mLogger.debug("mSavedDeeplinkUri = " + mSavedDeeplinkUri);

            // Access to LCM is needed for processing the intent, wait for it before showing the LCM dialog
            if (LifecycleApiManager.getInstance().isLcmServiceAvailable()) {
                processDeeplinkIntent();
            } else {
                ProgressDialog progressDialog = setupDeeplinkProgressDialog();

                // Timeout in seconds, taken from an integer resource.
                int waitForPreliminaryLcmServiceAvailableTimeout = getInteger(R.integer.deeplink_lcmServiceAvailableTimeout);

                LifecycleApiManager.getInstance().getLcmServiceAvailableObservable()
                        .subscribeOn(Schedulers.io())
                        .filter(new Func1<Boolean, Boolean>() {
                            @Override
                            public Boolean call(Boolean isLcmServiceAvailable) {
                                return isLcmServiceAvailable;
                            }
                        })
                        .take(1)
                        .timeout(waitForPreliminaryLcmServiceAvailableTimeout, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("checkIfCanHandleDeeplinkIntent -> getLcmServiceAvailableObservable");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("checkIfCanHandleDeeplinkIntent -> getLcmServiceAvailableObservable: " + e.toString());
                                // On timeout or stream error the progress dialog is closed and an
                                // error dialog titled by the link's action type is shown. The
                                // saved URI is not processed.
                                progressDialog.dismiss();

                                setupDeeplinkErrorDialog();
                            }

                            @Override
                            public void onNext(Boolean pingSuccessful) {
                                mLogger.debug("checkIfCanHandleDeeplinkIntent -> getLcmServiceAvailableObservable: LCM available, ready to process a deeplink intent.");
                                progressDialog.dismiss();
                                processDeeplinkIntent();
                            }
                        });
            }
        } else {
            mLogger.debug("no deeplink");
        }
    }

    /**
     * The dialog title depends on the action type. Any other type, including "" for an
     * unrecognized or missing URI, gives an empty title. The dialog is indeterminate.
     */
    private ProgressDialog setupDeeplinkProgressDialog() {
        String message = getString(R.string.main_progressDialog_message);
        String titleExtension = "";
        switch (getLoginActionTypeForDeeplinkUri()) {
            case "actionTypeEmailVerification":
                titleExtension = getString(R.string.main_progressDialog_title_verifyEmail);
                break;
            case "actionTypeResetPassword":
                titleExtension = getString(R.string.main_progressDialog_title_resetPassword);
                break;
        }
        return ProgressDialog.show(this, titleExtension, message, true);
    }

    /**
     * Same title selection as the progress dialog. The dialog has no buttons.
     */
    private void setupDeeplinkErrorDialog() {
        String message = getString(R.string.main_errorDialog_message);
        String title = "";
        switch (getLoginActionTypeForDeeplinkUri()) {
            case "actionTypeEmailVerification":
                title = getString(R.string.main_errorDialog_title_verifyEmail);
                break;
            case "actionTypeResetPassword":
                title = getString(R.string.main_errorDialog_title_resetPassword);
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * New-scheme links take "step" from the query, and the country is everything in the URI string
     * after the scheme and "://". Old-scheme links take the token after the last '=', for example
     * "a/verify?t=xyz" gives "xyz". A string without '=' yields the whole string, since
     * lastIndexOf returns -1.
     */
    private void processDeeplinkIntent() {
        // Check the deeplink and open the corresponding dialog.
        if (mSavedDeeplinkUri == null) {
            mLogger.error("mSavedDeeplinkUri is null");
        } else {
            if (mSavedDeeplinkUri.getScheme().equals(getString(R.string.deeplink_scheme_new))) {
                Map<String, String> queryMap = parseDeepLinkQuery(mSavedDeeplinkUri.getQuery());
                String step = queryMap.get(getString(R.string.deeplink_parameter_step));
                String country = mSavedDeeplinkUri.toString()
                        .substring(getString(R.string.deeplink_scheme_new).length() + "://".length());
                mAuthenticationManager.openLcmDialog(this, country, step);
            } else {
                String uriString = mSavedDeeplinkUri.toString();
                String token = uriString.substring(uriString.lastIndexOf("=") + 1, uriString.length());
                // Old links are routed by the action type derived from the path segment. A link
                // that matches neither action is only logged.
                switch (getLoginActionTypeForDeeplinkUri()) {
                    case "actionTypeEmailVerification":
                        mLogger.debug("Verify email: " + token);
                        mAuthenticationManager.openVerifyEmailDialog(this, token);
                        break;
                    case "actionTypeResetPassword":
                        mLogger.debug("Reset password: " + token);
                        mAuthenticationManager.openResetPasswordDialog(this, token);
                        break;
                    default:
                        mLogger.error("Path not handled");
                        break;
                }
            }
            // Cleared on every processed link, so the same link is not handled twice. Afterwards
            // getLoginActionTypeForDeeplinkUri returns "".
            mSavedDeeplinkUri = null;
        }
    }

    /**
     * Returns "actionTypeEmailVerification", "actionTypeResetPassword" or "". New-scheme links are
     * matched by an exact comparison of the step parameter with string resources. A missing step
     * gives "".
     */
    private String getLoginActionTypeForDeeplinkUri() {
        String actionType = "";
        if (mSavedDeeplinkUri == null) {
            mLogger.error("mSavedDeeplinkUri is null");
        } else if (mSavedDeeplinkUri.getScheme().equals(getString(R.string.deeplink_scheme_new))) {
            Map<String, String> queryMap = parseDeepLinkQuery(mSavedDeeplinkUri.getQuery());
            String step = queryMap.get(getString(R.string.deeplink_parameter_step));
            if (getString(R.string.deeplink_parameter_step_registration_login).equals(step)) {
                actionType = "actionTypeEmailVerification";
            } else if (getString(R.string.deeplink_parameter_step_reset_password).equals(step)) {
                actionType = "actionTypeResetPassword";
            }
        } else {
            String uriString = mSavedDeeplinkUri.toString();
            // The old format segment lies between the last '/' before the last '?' and that '?'.
            // For example, "…/verify?t=1/2" gives "verify". The check is contains on the resource
            // prefix, not equality.
            int queryStart = uriString.lastIndexOf("?");
            // Old-format URIs must contain '?'. With none, queryStart is -1 and substring throws
            // StringIndexOutOfBoundsException. An empty segment, as in "a/?t=1", is contained in
            // any string, so it classifies as email verification.
            String deeplinkSubtree = uriString.substring(uriString.lastIndexOf("/", queryStart) + 1, queryStart);
            if (getString(R.string.deeplink_prefix_verify_email).contains(deeplinkSubtree)) {
                actionType = "actionTypeEmailVerification";
            } else if (getString(R.string.deeplink_prefix_reset_password).contains(deeplinkSubtree)) {
                actionType = "actionTypeResetPassword";
            }
        }
        return actionType;
    }

    /**
     * Splits the query on '&' and merges each pair in turn, so a later duplicate key overwrites an
     * earlier one. For example, "a=1&b=2&a=3" gives {a=3, b=2}. A null query gives an empty map.
     */
    private Map<String, String> parseDeepLinkQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String queryParameter : query.split("&")) {
                map.putAll(parseDeepLinkQueryParameter(queryParameter));
            }
        }
        return map;
    }

    private Map<String, String> parseDeepLinkQueryParameter(String queryParameter) {
        Map<String, String> map = new HashMap<>();
        // Only exact key=value pieces are kept. "a=b=c" splits into three parts and is dropped.
        // "a=" becomes ["a"] because split drops trailing empty strings, so it is dropped too.
        // "=b" is stored with an empty key.
        String[] keyValue = queryParameter.split("=");
        if (keyValue.length == 2) {
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of ISimpleDialogListener

    @Override
    public void onPositiveButtonClicked(int tag) {
        // Dispatches on the tag of the dialog that was confirmed. Tags not listed here are
        // ignored. Tag 1 opens the lifecycle subscription dialog without a progress dialog to
        // dismiss.
        switch (tag) {
            case 6:
                doSubscribe();
                break;
            case 1:
                launchLcmSubscribe(null);
                break;
            case 2:
                AuthenticationManager.OpenLoginDialogResult openLoginDialogResult = mAuthenticationManager.openLoginDialog(this);
                switch (openLoginDialogResult) {
                    default:
                        break;
                }
                break;
            case 3:
                Uri uri = Uri.parse("http://www.google.com");
                // Opens the URI in whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int tag) {
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of SubscriptionManagementFragment.Interface

    public void doSubscribe() {
        // Reads a single scenario value. Subscribing starts only when the scenario says the user
        // can subscribe. Otherwise nothing happens and no dialog is shown.
        ScenarioManager.getInstance().getScenarioCachingObservable()
                .subscribeOn(Schedulers.io())
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("doSubscribe");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("doSubscribe: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("doSubscribe: scenario = " + mGson.toJson(scenario));
                        if (scenario.isCanSubscribe()) {
                            ProgressDialog progressDialog = createAndShowProcessSubscriptionsProgressDialog();
                            waitForLcmServiceAvailableAndLaunchSubscribe(progressDialog);
                        }
                    }
                });
    }

    /**
     * Waits for the lifecycle service, then subscribes through Google anonymous billing or the
     * lifecycle dialog, depending on the billing mode. The timeout comes before take(1), so it
     * applies until the first true value arrives.
     */
    private void waitForLcmServiceAvailableAndLaunchSubscribe(ProgressDialog progressDialog) {
        int waitForLcmServiceAvailableTimeout = getInteger(R.integer.autoSubscribe_lcmServiceAvailableTimeout);

        LifecycleApiManager.getInstance().getLcmServiceAvailableObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean isLcmServiceAvailable) {
                        return isLcmServiceAvailable;
                    }
                })
                .timeout(waitForLcmServiceAvailableTimeout, TimeUnit.SECONDS)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("waitForLcmServiceAvailableAndLaunchSubscribe");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("waitForLcmServiceAvailableAndLaunchSubscribe: Error during waiting for LCM available!");
                        // On timeout only the progress dialog is dismissed. No toast or tracking
                        // event follows.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(Boolean pingSuccessful) {
                        mLogger.info("waitForLcmServiceAvailableAndLaunchSubscribe: No subscriptions after login, LCM available, launch subscribe");
                        if (mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
                            launchGoogleAnonymousSubscribe(progressDialog);
                        } else {
                            launchLcmSubscribe(progressDialog);
                        }
                    }
                });
    }

    /**
     * The progress dialog may be null when this is called from the simple dialog listener. The
     * result of openSubscriptionDialog is not acted on.
     */
    private void launchLcmSubscribe(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        SubscriptionsManager.OpenSubscriptionDialogResult result = mSubscriptionsManager.openSubscriptionDialog(this);

        switch (result) {
            default:
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void launchGoogleSubscribe(ProgressDialog progressDialog, String googleSubscriptionId) {
        // An empty or null SKU ends the flow with a toast and an error tracking event. Otherwise
        // the inventory is queried before any purchase, so an existing subscription is reported
        // instead of bought again.
        if (TextUtils.isEmpty(googleSubscriptionId)) {
            mLogger.error("TOPS_BILLING", "subscriptionTypeId is invalid!");
            if (progressDialog != null) {
                progressDialog.hide();
            }
            UiUtils.showSuperToast(this, getString(R.string.subscribe_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            sendMobileAppTrackingPurchaseErrorEvent(null);
        } else {
            // Reuses the caller's progress dialog when one is given, so only one dialog is shown
            // across the chained steps.
            ProgressDialog pDialog = progressDialog == null ? createAndShowProcessSubscriptionsProgressDialog() : progressDialog;
            queryPurchasedSubscriptionsOnPurchase(pDialog, googleSubscriptionId);
        }
    }

    private void launchGoogleAnonymousSubscribe(ProgressDialog progressDialog) {
        // With subscribing disabled, nothing is done, including for any progress dialog passed in.
        // Being offline shows a toast without a tracking event, while an unavailable lifecycle
        // service shows a toast and also sends a purchase error event.
        if (mSettingsManager.isSubscribeEnabled()) {
            if (!ConnectionManager.getInstance().isOnline()) {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
                UiUtils.showSuperToast(this, getString(R.string.subscribe_errorNoConnection), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
            } else if (!LifecycleApiManager.getInstance().isLcmServiceAvailable()) {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
                UiUtils.showSuperToast(this, getString(R.string.subscribe_error_lcmNotAvailable), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                sendMobileAppTrackingPurchaseErrorEvent(null);
            } else {
                final ProgressDialog progressDialogForGetGoogleSubscriptionId = progressDialog == null ? createAndShowProcessSubscriptionsProgressDialog() : progressDialog;

                // Fetches subscription types from the lifecycle API. The callbacks run on the main
                // thread because they touch dialogs and toasts.
                LifecycleApiManager.getInstance().getSubscriptionTypes()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<SubscriptionType>>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("launchGoogleAnonymousSubscribe");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("launchGoogleAnonymousSubscribe: error = " + e.toString());
                                progressDialogForGetGoogleSubscriptionId.hide();
                                UiUtils.showSuperToast(MainActivity.this, getString(R.string.subscribe_error), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                                sendMobileAppTrackingPurchaseErrorEvent(null);
                            }

                            @Override
                            public void onNext(List<SubscriptionType> subscriptionTypes) {
                                int subscriptionTypesCount = subscriptionTypes.size();

                                // Exactly one subscription type is required. For example, a list
                                // with zero or two types ends the flow with a toast and an error
                                // event.
                                if (subscriptionTypesCount != 1) {
                                    mLogger.error("launchGoogleAnonymousSubscribe: failed to subscribe, got " + subscriptionTypesCount + " subscription types");
                                    progressDialogForGetGoogleSubscriptionId.hide();
                                    UiUtils.showSuperToast(MainActivity.this, getString(R.string.subscribe_error), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                                    sendMobileAppTrackingPurchaseErrorEvent(null);
                                } else {
                                    SubscriptionType subscriptionType = subscriptionTypes.get(0);
                                    // The "GoogleId" attribute's value is used as the Google SKU
                                    // for the purchase flow.
                                    Attribute googleIdAttribute = subscriptionType.findAttribute("GoogleId");
                                    if (googleIdAttribute == null) {
                                        mLogger.error("launchGoogleAnonymousSubscribe: failed to subscribe, subscription type has no GoogleId attribute, subscription type = " + mGson.toJson(subscriptionType));
                                        progressDialogForGetGoogleSubscriptionId.hide();
                                        UiUtils.showSuperToast(MainActivity.this, getString(R.string.subscribe_error), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                                        sendMobileAppTrackingPurchaseErrorEvent(null);
                                    } else {
                                        mLogger.info("launchGoogleAnonymousSubscribe: subscribing, subscription type = " + mGson.toJson(subscriptionType));
                                        launchGoogleSubscribe(progressDialogForGetGoogleSubscriptionId, googleIdAttribute.getValue());
                                    }
                                }
                            }
                        });
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // implementation of FragmentSettings.Interface

    @Override
    public void onSettingsPerformAnonymousSubscribe() {
        // Called with no progress dialog, so launchGoogleSubscribe creates one once the SKU is
        // known.
        launchGoogleAnonymousSubscribe(null);
    }

    @Override
    public void onMyTracksPerformAnonymousSubscribe() {
        launchGoogleAnonymousSubscribe(null);
    }

    @Override
    public void onPerformSubscribe(String subscriptionTypeId) {
        mLogger.info("subscription dialog requested subscribe, subscriptionTypeId = " + subscriptionTypeId);
        // The id from the subscription dialog is used directly as the Google SKU.
        launchGoogleSubscribe(null, subscriptionTypeId);
    }


    private void setupStartAutoSubscribeOnNewUnifiedSubscriptionSubscription() {
        // Only active with the auto-offer config flag. distinctUntilChanged runs before the EMPTY
        // filter, so an identical repeated value cannot start a second attempt.
        if (getBoolean(R.bool.subscription_autoOfferSubscription)) {
            mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription =
                    mSubscriptionsManager.getUnifiedSubscriptionObservable()
                            .distinctUntilChanged()
                            .filter(new Func1<UnifiedSubscription, Boolean>() {
                                @Override
                                public Boolean call(UnifiedSubscription unifiedSubscription) {
                                    return unifiedSubscription.getState().equals(ApiResponseObject.STATE.EMPTY);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<UnifiedSubscription>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    mLogger.error("mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription: error = " + e.toString());
                                }

                                @Override
                                public void onNext(UnifiedSubscription unifiedSubscription) {
                                    // After one attempt, later EMPTY states are ignored until a
                                    // logout clears the flag.
                                    if (mIsAutoSubscribeAlreadyTriedOnce) {
                                        mLogger.info("mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription: No subscriptions after login but auto-subscribe already tried once");
                                    } else {
                                        // An ERROR Google purchase skips the attempt without
                                        // setting the flag, so a later EMPTY emission with a
                                        // usable Google state can still trigger it.
                                        if (unifiedSubscription.getGoogleSubscription().getState() == ApiResponseObject.STATE.ERROR) {
                                            mLogger.info("mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription: Google purchase is ERROR, no-op");
                                        } else {
                                            // The flag is set before the asynchronous wait starts,
                                            // so EMPTY emissions during the wait do not start
                                            // parallel attempts.
                                            mIsAutoSubscribeAlreadyTriedOnce = true;
                                            mLogger.info("mStartAutoSubscribeOnNewUnifiedSubscriptionSubscription: No subscriptions after login, auto-subscribe not yet tried, waiting for LCM available...");
                                            ProgressDialog progressDialog = createAndShowProcessSubscriptionsProgressDialog();
                                            waitForLcmServiceAvailableAndLaunchSubscribe(progressDialog);
                                        }
                                    }
                                }
                            });
        }
    }

    private void setupResetAutoSubscribeOnUserLogoutSubscription() {
        if (getBoolean(R.bool.subscription_autoOfferSubscription)) {
            // There is no observeOn here, so onNext runs on whatever thread getUserStatus emits
            // on. It only resets a boolean.
            mResetAutoSubscribeOnUserLogoutSubscription = mAuthenticationManager.getUserStatus()
                    .distinctUntilChanged()
                    .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                        @Override
                        public Boolean call(AuthenticationManager.UserStatusCode user) {
                            return user == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                        }
                    })
                    .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("mResetAutoSubscribeOnUserLogoutSubscription");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("mResetAutoSubscribeOnUserLogoutSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                            mLogger.debug("mResetAutoSubscribeOnUserLogoutSubscription: userStatusCode = " + userStatusCode);
                            mIsAutoSubscribeAlreadyTriedOnce = false;
                        }
                    });
        }
    }

    private void setupGoogleSubscriptionCheck() {
        // With billing disabled nothing happens. In logged-in mode the helper is created on each
        // login and disposed on logout. In anonymous mode it is created right away.
        if (mSettingsManager.isGoogleBillingEnabled()) {
            if (!mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
                setupCheckForGoogleSubscriptionOnUserLoggedInSubscription();
                setupDisposeInAppHelperOnUserLoggedOutSubscription();
            } else {
                setupInAppBilling();
            }
        }
    }

    private void setupCheckForGoogleSubscriptionOnUserLoggedInSubscription() {
        // distinctUntilChanged means a repeated LOGGED_IN without a LOGGED_OUT in between does not
        // create another helper. Each real login replaces mIabHelper with a new instance.
        mCheckForGoogleSubscriptionOnUserLoggedInSubscription =
                mAuthenticationManager.getUserStatus()
                        .distinctUntilChanged()
                        .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                            @Override
                            public Boolean call(AuthenticationManager.UserStatusCode user) {
                                return user == AuthenticationManager.UserStatusCode.LOGGED_IN;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("TOPS_BILLING", "mCheckForGoogleSubscriptionOnUserLoggedInSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("TOPS_BILLING", "mCheckForGoogleSubscriptionOnUserLoggedInSubscription: error = " + e.toString());
                            }

                            @Override
                            public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                                mLogger.debug("TOPS_BILLING", "mCheckForGoogleSubscriptionOnUserLoggedInSubscription: userStatusCode = " + userStatusCode);
                                setupInAppBilling();
                            }
                        });
    }

    /**
     * Disposes and nulls the helper on logout. Callbacks still in flight then see null and stop.
     */
    private void setupDisposeInAppHelperOnUserLoggedOutSubscription() {
        mDisposeInAppHelperOnUserLoggedOutSubscription = mSettingsManager.getAuthenticationManager().getUserStatus()
                .distinctUntilChanged()
                .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                    @Override
                    public Boolean call(AuthenticationManager.UserStatusCode user) {
                        return user == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("TOPS_BILLING", "mDisposeInAppHelperOnUserLoggedOutSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("TOPS_BILLING", "mDisposeInAppHelperOnUserLoggedOutSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                        mLogger.debug("TOPS_BILLING", "mDisposeInAppHelperOnUserLoggedOutSubscription, userStatusCode = " + userStatusCode);
                        if (mIabHelper != null) {
                            mIabHelper.dispose();
                            mIabHelper = null;
                        }
                    }
                });
    }

    private void setupInAppBilling() {
        mLogger.debug("TOPS_BILLING", "setup Google In-App Billing");
        // Offline, no helper is created and mIabHelper keeps its previous value. There is no
        // automatic retry here.
        if (!ConnectionManager.getInstance().isOnline()) {
            mLogger.info("TOPS_BILLING", "Not connected to the internet");
        } else {
            // The progress dialog is handed to the setup listener, which either hides it or passes
            // it on to the inventory query.
            ProgressDialog progressDialog = createAndShowProcessSubscriptionsProgressDialog();

            String base64EncodedPublicKey = getString(R.string.google_billing_licence_key);

            // The helper is built with the public licence key stored in string resources.
            mIabHelper = new IabHelper(this, base64EncodedPublicKey);

            mIabHelper.enableDebugLogging(getBoolean(R.bool.google_billing_debug_log_enabled), "TOPS_BILLING");

            MyIabSetupFinishedListener iabSetupFinishedListener = new MyIabSetupFinishedListener(progressDialog);
            mIabHelper.startSetup(iabSetupFinishedListener);
        }
    }

    /**
     * The startup flow has no requested SKU, so its state holds only the progress dialog.
     */
    private void queryPurchasedSubscriptionsOnSetup(ProgressDialog progressDialog) {
        SetupQueryPurchasedSubscriptionsState setupQueryPurchasedSubscriptionsState = new SetupQueryPurchasedSubscriptionsState(progressDialog);
        queryPurchasedSubscriptions(new ProcessSubscriptionsOnSetupSubscriptionsCallback(), setupQueryPurchasedSubscriptionsState);
    }

    /**
     * Shared by the startup and purchase flows. T carries each flow's own state back to its
     * callback. A disposed helper stops silently, while setup-not-done and a busy helper report
     * failure through the callback with the local codes.
     */
    private <T> void queryPurchasedSubscriptions(QueryPurchasedSubscriptionsCallback<T> queryPurchasedSubscriptionsCallback, T state) {
        if (mIabHelper == null) {
            mLogger.warning("TOPS_BILLING", "IabHelper was disposed, stop.");
        } else if (!mIabHelper.isSetupDone()) {
            mLogger.error("TOPS_BILLING", "Cannot query purchases, IabHelper setup is not yet done!");
            IabResult result = new IabResult(IN_APP_QUERY_SETUP_NOT_DONE, "IabHelper setup is not yet done!");
            queryPurchasedSubscriptionsCallback.processQueryFailed(result, state);
        } else if (mIabHelper.isAsyncInProgress()) {
            String message = "Async operation " + mIabHelper.getAsyncOperation() + " is already in progress when starting queryInventory";
            IabResult result = new IabResult(IN_APP_QUERY_INVENTORY_ASYNC_RUNNING, message);
            queryPurchasedSubscriptionsCallback.processQueryFailed(result, state);
        } else {
            // The listener runs on completion and re-checks disposal before calling back.
            MyQueryInventoryFinishedListener queryInventoryFinishedListener = new MyQueryInventoryFinishedListener(queryPurchasedSubscriptionsCallback, state);
            mIabHelper.queryInventoryAsync(mAppDisplaysSubscriptionInfo, queryInventoryFinishedListener);
        }
    }

    /**
     * Queries first. PurchaseOrNotifySubscriptionsManagerCallback then either reports existing
     * subscriptions or starts the purchase flow.
     */
    private void queryPurchasedSubscriptionsOnPurchase(ProgressDialog progressDialog, String googleSubscriptionId) {
        PurchaseQueryPurchasedSubscriptionsState purchaseQueryPurchasedSubscriptionsState = new PurchaseQueryPurchasedSubscriptionsState(progressDialog, googleSubscriptionId);
        PurchaseOrNotifySubscriptionsManagerCallback purchaseOrNotifySubscriptionsManagerCallback = new PurchaseOrNotifySubscriptionsManagerCallback();
        queryPurchasedSubscriptions(purchaseOrNotifySubscriptionsManagerCallback, purchaseQueryPurchasedSubscriptionsState);
    }

    private void notifySubscriptionsManagerAboutExistingSubscription(ProgressDialog progressDialog, List<Purchase> subscriptions, String currentSubscriptionTypeId) {
        // The caller only passes a non-empty list. An empty one throws IllegalArgumentException.
        if (subscriptions.isEmpty()) {
            throw new IllegalArgumentException("Argument subscriptions must not be empty!");
        }
        // Prefers the subscription whose SKU matches the requested id, and otherwise takes the
        // most recent one.
        Purchase primarySubscription = selectCurrentOrLatestSubscription(subscriptions, currentSubscriptionTypeId);
        logSubscriptions(subscriptions, currentSubscriptionTypeId, primarySubscription);

        purchaseAcquired(progressDialog, primarySubscription);
    }

    /**
     * Decides how a purchase reaches SubscriptionsManager. In logged-in billing mode, or for a
     * purchase not in READY state, it is emitted directly. In anonymous mode a READY purchase is
     * emitted directly if the user is logged in. If not logged in and offline, Error is emitted.
     * If not logged in and online, an anonymous login runs first.
     */
    private void purchaseAcquired(final ProgressDialog progressDialog, final Purchase primarySubscription) {
        boolean isGoogleBillingAnonymousModeEnabled = mSettingsManager.isGoogleBillingAnonymousModeEnabled();

        if (!isGoogleBillingAnonymousModeEnabled) {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.hide();
            }
            notifySubscriptionManagerAboutSubscription(primarySubscription);
        } else {
            // A startup query with no subscriptions yields Purchase.Empty, which is never set to
            // READY, so it is emitted directly without any login attempt.
            if (primarySubscription.getState() != ApiResponseObject.STATE.READY) {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.hide();
                }
                notifySubscriptionManagerAboutSubscription(primarySubscription);
            } else {
                boolean isUserLoggedIn = mAuthenticationManager.isUserLoggedIn();
                if (isUserLoggedIn) {
                    if (progressDialog != null && !isFinishing()) {
                        progressDialog.hide();
                    }
                    notifySubscriptionManagerAboutSubscription(primarySubscription);
                } else {
                    boolean isOnline = ConnectionManager.getInstance().isOnline();
                    if (!isOnline) {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.hide();
                        }
                        UiUtils.showSuperToast(this, getString(R.string.inApp_anonymousLogin_error_hasSubscriptionOfflineCannotLogin), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                        // Error is emitted in place of the real purchase, because it cannot be
                        // tied to an account while offline.
                        notifySubscriptionManagerAboutSubscription(Purchase.Error);
                    } else {
                        mLogger.debug("wait for LCM to login anonymously with Google purchase");
                        // Purchases coming from the purchase-finished listener arrive without a
                        // dialog, so one is created for the wait.
                        ProgressDialog pDialog = progressDialog == null ? createAndShowProcessSubscriptionsProgressDialog() : progressDialog;
                        waitForLcmServiceAvailableOnAnonymousLogin(pDialog, primarySubscription);
                    }
                }
            }
        }
    }

    /**
     * Same wait pattern as subscribing, with its own timeout resource. On timeout the purchase is
     * reported as Error.
     */
    private void waitForLcmServiceAvailableOnAnonymousLogin(final ProgressDialog progressDialog, final Purchase subscription) {
        int waitForLcmServiceAvailableTimeout = getInteger(R.integer.inApp_anonymousLogin_lcmServiceAvailableTimeout);

        LifecycleApiManager.getInstance().getLcmServiceAvailableObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean isLcmServiceAvailable) {
                        return isLcmServiceAvailable;
                    }
                })
                .timeout(waitForLcmServiceAvailableTimeout, TimeUnit.SECONDS)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("TOPS_BILLING", "purchaseAcquired -> getLcmServiceAvailableObservable");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("TOPS_BILLING", "purchaseAcquired -> getLcmServiceAvailableObservable, error = " + e.toString());
                        progressDialog.hide();
                        UiUtils.showSuperToast(MainActivity.this, getString(R.string.inApp_anonymousLogin_error_hasSubscriptionOnlineLcmAvailableTimeout), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                        notifySubscriptionManagerAboutSubscription(Purchase.Error);
                    }

                    @Override
                    public void onNext(Boolean pingSuccessful) {
                        mLogger.debug("TOPS_BILLING", "purchaseAcquired -> getLcmServiceAvailableObservable, login anonymously");
                        loginAnonymously(progressDialog, subscription);
                    }
                });
    }

    /**
     * Exchanges the Google purchase for access tokens. The tokens are stored through
     * onUserTokenAcquired before the purchase is emitted, so SubscriptionsManager sees the user
     * logged in when it receives it.
     */
    private void loginAnonymously(@NonNull final ProgressDialog progressDialog, final Purchase subscription) {
        GooglePurchaseSubscription googlePurchaseSubscription = GooglePurchaseSubscription.from(subscription);

        LifecycleApiManager.getInstance().loginAnonymously(googlePurchaseSubscription)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PoliceAccessToken>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("TOPS_BILLING", "loginAnonymously");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("TOPS_BILLING", "loginAnonymously: error = " + e.toString());
                        progressDialog.hide();
                        UiUtils.showSuperToast(MainActivity.this, getString(R.string.inApp_anonymousLogin_error_unknown), R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
                        // On failure Purchase.Error is emitted, not the real purchase.
                        notifySubscriptionManagerAboutSubscription(Purchase.Error);
                    }

                    @Override
                    public void onNext(PoliceAccessToken policeAccessToken) {
                        mLogger.debug("TOPS_BILLING", "loginAnonymously: policeAccessToken acquired");
                        progressDialog.hide();
                        mAuthenticationManager.onUserTokenAcquired(policeAccessToken.getAccessToken(), policeAccessToken.getRefresh_token());
                        notifySubscriptionManagerAboutSubscription(subscription);
                    }
                });
    }

    private void notifySubscriptionManagerAboutSubscription(Purchase subscription) {
        if (subscription == null) {
            // Fails fast with an explicit message, because emitGoogleSubscription must not receive
            // null.
            throw new NullPointerException("Parameter subscription must not be null!");
        }

        mLogger.debug("Google purchase state = " + subscription.getState() + ", original JSON = " + subscription.getOriginalJson());

        mSubscriptionsManager.emitGoogleSubscription(subscription);
    }

    /**
     * Checks run in this order: helper disposed, setup not done, subscriptions unsupported,
     * another async operation running, empty SKU. Each failure hides the dialog. Only the
     * unsupported case also emits Purchase.Error to SubscriptionsManager.
     */
    private void purchaseSubscription(@NonNull ProgressDialog progressDialog, String googleSubscriptionId) {
        if (mIabHelper == null) {
            mLogger.warning("TOPS_BILLING", "IabHelper disposed during purchaseSubscription, stop.");
            progressDialog.hide();
        } else if (!mIabHelper.isSetupDone()) {
            mLogger.error("TOPS_BILLING", "Cannot purchase " + googleSubscriptionId + ", IabHelper setup is not yet done yet!");
            progressDialog.hide();
            UiUtils.showSuperToast(this, getString(R.string.in_app_setup_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            sendMobileAppTrackingPurchaseErrorEvent(googleSubscriptionId);
        } else if (!mIabHelper.subscriptionsSupported()) {
            mLogger.debug("TOPS_BILLING", "Subscriptions not supported on your device yet. Sorry!");
            progressDialog.hide();
            mSubscriptionsManager.emitGoogleSubscription(Purchase.Error);

            UiUtils.showSuperToast(this, getString(R.string.in_app_subscriptions_not_supported), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            sendMobileAppTrackingPurchaseErrorEvent(googleSubscriptionId);
        } else if (mIabHelper.isAsyncInProgress()) {
            progressDialog.hide();
            String asyncLockingOperation = mIabHelper.getAsyncOperation();
            int errorMessageResourceId;
            // A running inventory query gets its own message, and every other running operation
            // gets the generic one.
            switch (asyncLockingOperation) {
                case "queryInventory":
                    errorMessageResourceId = R.string.in_app_buySubscription_operationAlreadyInProgress_queryInventory;
                    break;
                default:
                    errorMessageResourceId = R.string.in_app_buySubscription_operationAlreadyInProgress;
            }
            UiUtils.showSuperToast(this, getString(errorMessageResourceId), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            sendMobileAppTrackingPurchaseErrorEvent(googleSubscriptionId);
        } else if (TextUtils.isEmpty(googleSubscriptionId)) {
            mLogger.error("TOPS_BILLING", "subscriptionTypeId is invalid!");
            progressDialog.hide();
            UiUtils.showSuperToast(this, getString(R.string.subscribe_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            sendMobileAppTrackingPurchaseErrorEvent(googleSubscriptionId);
        } else {
            mLogger.debug("TOPS_BILLING", "Launching purchase flow for subscription.");
            // The dialog is hidden before the purchase flow opens its own UI. The result comes
            // back through onActivityResult and then MyPurchaseFinishedListener.
            progressDialog.hide();
            MyPurchaseFinishedListener purchaseFinishedListener = new MyPurchaseFinishedListener(googleSubscriptionId);
            mIabHelper.launchSubscriptionPurchaseFlow(this, googleSubscriptionId, RC_IN_APP_PURCHASE_SUBSCRIPTION, purchaseFinishedListener, "");
        }
    }

    @NonNull
    private ProgressDialog createAndShowProcessSubscriptionsProgressDialog() {
        // Indeterminate and shown immediately. Callers hide it on every exit path they handle.
        return ProgressDialog.show(MainActivity.this, getString(R.string.main_processSubscriptions_progressDialog_title), getString(R.string.main_processSubscriptions_progressDialog_message), true);
    }

    private void sendMobileAppTrackingPurchaseErrorEvent(String googleSubscriptionId) {
        // Purchase tracking events are sent only when the plugin reports tracking is on. The event
        // is posted to the analytics handler, not sent on this thread.
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventPurchaseError(googleSubscriptionId));
        }
    }

    private void sendMobileAppTrackingPurchaseCancelledEvent(String googleSubscriptionId) {
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventPurchaseCancelled(googleSubscriptionId));
        }
    }

    private void sendMobileAppTrackingPurchaseAlreadySubscribedEvent(String googleSubscriptionId) {
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventPurchaseAlreadySubscribed(googleSubscriptionId));
        }
    }

    private void sendMobileAppTrackingPurchaseEvent(String googleSubscriptionId) {
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventPurchase(googleSubscriptionId));
        }
    }

    /**
     * Keeps the requested SKU for failure tracking. A successful purchase is tracked with the SKU
     * the purchase itself reports.
     */
    private class MyPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        private String mSubscriptionTypeId;

        public MyPurchaseFinishedListener(String subscriptionTypeId) {
            mSubscriptionTypeId = subscriptionTypeId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            mLogger.debug("TOPS_BILLING", "Purchase finished: " + result + ", purchase: " + info);

            // The helper may have been disposed, for example by a logout, while the purchase UI
            // was open. The result is then dropped.
            if (mIabHelper == null) {
                mLogger.warning("TOPS_BILLING", "IabHelper disposed during purchase, stop.");
            } else {
                if (result.isFailure()) {
                    mLogger.error("TOPS_BILLING", "Error purchasing: " + result);
                    // Response -1005 only sends a cancelled event, with no toast. Response 7 shows
                    // the already-owned toast and event. Every other failure shows the generic
                    // subscribe error.
                    switch (result.getResponse()) {
                        case -1005:
                            sendMobileAppTrackingPurchaseCancelledEvent(mSubscriptionTypeId);
                            break;
                        case 7:
                            UiUtils.showSuperToast(MainActivity.this, getString(R.string.in_app_buySubscription_itemAlreadyOwned), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            sendMobileAppTrackingPurchaseAlreadySubscribedEvent(mSubscriptionTypeId);
                            break;
                        default:
                            UiUtils.showSuperToast(MainActivity.this, getString(R.string.subscribe_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                            sendMobileAppTrackingPurchaseErrorEvent(mSubscriptionTypeId);
                    }
                } else {
                    // Marks the purchase READY, so purchaseAcquired's anonymous branch treats it
                    // as a confirmed purchase.
                    info.setState(ApiResponseObject.STATE.READY);
                    String purchasedSubscriptionTypeId = info.getSku();
                    mLogger.debug("TOPS_BILLING", "Subscription purchase successful, sku = " + purchasedSubscriptionTypeId);
                    sendMobileAppTrackingPurchaseEvent(purchasedSubscriptionTypeId);

                    // No dialog is passed, so purchaseAcquired creates one if it has to wait for
                    // an anonymous login.
                    MainActivity.this.purchaseAcquired(null, info);
                }
            }
        }
    }

    /**
     * The first entry whose SKU equals the requested id wins and stops the loop. Before that, an
     * entry replaces the pick only when its purchaseTime is strictly greater. For example, with A
     * at 100, B at 300 and C at 200, no id gives B, while id "C" gives C. A null id matches
     * nothing, and an empty list returns Purchase.Empty without changing its state.
     */
    private Purchase selectCurrentOrLatestSubscription(List<Purchase> subscriptions, @Nullable String currentSubscriptionTypeId) {
        Purchase mainSubscription = Purchase.Empty;

        if (subscriptions.size() > 0) {
            for (Purchase subscription : subscriptions) {
                if (subscription.getSku().equals(currentSubscriptionTypeId)) {
                    mainSubscription = subscription;
                    break;
                } else if (mainSubscription.getPurchaseTime() < subscription.getPurchaseTime()) {
                    mainSubscription = subscription;
                }
            }

            // The chosen purchase object itself is marked READY.
            mainSubscription.setState(ApiResponseObject.STATE.READY);
        }

        return mainSubscription;
    }

    /**
     * Logs each purchase with its purchase time as a date, plus the requested id and the chosen
     * SKU, for debugging only.
     */
    private void logSubscriptions(List<Purchase> subscriptions, String currentSubscriptionTypeId, Purchase primarySubscription) {
        List<String> subscriptionsLog = new ArrayList<>(subscriptions.size());
        for (Purchase subscription : subscriptions) {
            DateTime subscriptionPurchaseTimeDateTime = new DateTime(subscription.getPurchaseTime());
            subscriptionsLog.add(mGson.toJson(subscription) + " at " + subscriptionPurchaseTimeDateTime.toString());
        }
        String userSubscriptionsLog = Arrays.toString(subscriptionsLog.toArray());
        String currentSubscriptionTypeIdFormatted = currentSubscriptionTypeId;
        String bestUserSubscriptionTypeIdFormatted = primarySubscription == null ? "null" : primarySubscription.getSku();
        mLogger.debug("TOPS_BILLING", "userSubscriptions = " + userSubscriptionsLog + ", currentSubscriptionTypeId = " + currentSubscriptionTypeIdFormatted + ", primarySubscription = " + bestUserSubscriptionTypeIdFormatted);
    }

    /**
     * On success, it collects all purchases of type "subs", attaches each one's SKU details from
     * the same inventory, and passes the list to the flow's callback together with the flow's
     * state.
     */
    private class MyQueryInventoryFinishedListener<T> implements IabHelper.QueryInventoryFinishedListener {
        private final QueryPurchasedSubscriptionsCallback<T> mQueryPurchasedSubscriptionsCallback;
        private final T mState;

        public MyQueryInventoryFinishedListener(QueryPurchasedSubscriptionsCallback<T> queryPurchasedSubscriptionsCallback, T state) {
            // The callback is required, because both completion paths call it.
            if (queryPurchasedSubscriptionsCallback == null) {
                throw new NullPointerException("queryPurchasedSubscriptionsCallback cannot be null");
            }
            mQueryPurchasedSubscriptionsCallback = queryPurchasedSubscriptionsCallback;
            mState = state;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mIabHelper == null) {
                mLogger.warning("TOPS_BILLING", "IabHelper disposed during queryInventory, stop.");
            } else {
                if (result.isFailure()) {
                    mQueryPurchasedSubscriptionsCallback.processQueryFailed(result, mState);
                } else {
                    mLogger.debug("TOPS_BILLING", "Query inventory was successful.");

                    List<Purchase> purchasesList = inventory.getAllPurchases("subs");
                    for (Purchase purchase : purchasesList) {
                        String sku = purchase.getSku();
                        purchase.setSkuDetails(inventory.getSkuDetails(sku));
                    }

                    mQueryPurchasedSubscriptionsCallback.processSubscriptions(purchasesList, mState);
                }
            }
        }
    }

    /**
     * Each flow supplies its own handling for a successful list and for a failed query.
     */
    private interface QueryPurchasedSubscriptionsCallback<T> {
        public void processSubscriptions(List<Purchase> subscriptions, T state);

        public void processQueryFailed(IabResult result, T state);
    }

    /**
     * Startup-flow state: only the progress dialog that must be hidden or reused.
     */
    private static class SetupQueryPurchasedSubscriptionsState {
        private ProgressDialog mProgressDialog;

        public ProgressDialog getProgressDialog() {
            return mProgressDialog;
        }

        public SetupQueryPurchasedSubscriptionsState(ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
        }
    }

    /**
     * Purchase-flow state: the progress dialog plus the SKU the user asked to buy.
     */
    private static class PurchaseQueryPurchasedSubscriptionsState {
        private ProgressDialog mProgressDialog;
        private String mSubscriptionTypeId;

        public ProgressDialog getProgressDialog() {
            return mProgressDialog;
        }

        public String getSubscriptionTypeId() {
            return mSubscriptionTypeId;
        }

        public PurchaseQueryPurchasedSubscriptionsState(ProgressDialog progressDialog, String subscriptionTypeId) {
            mProgressDialog = progressDialog;
            mSubscriptionTypeId = subscriptionTypeId;
        }
    }

    /**
     * At startup no SKU is requested, so the latest purchase is chosen. An empty list passes
     * Purchase.Empty on to purchaseAcquired.
     */
    private class ProcessSubscriptionsOnSetupSubscriptionsCallback implements QueryPurchasedSubscriptionsCallback<SetupQueryPurchasedSubscriptionsState> {
        @Override
        public void processSubscriptions(List<Purchase> subscriptions, SetupQueryPurchasedSubscriptionsState state) {
            Purchase primarySubscription = selectCurrentOrLatestSubscription(subscriptions, null);
            logSubscriptions(subscriptions, null, primarySubscription);
            purchaseAcquired(state.getProgressDialog(), primarySubscription);
        }

        @Override
        public void processQueryFailed(IabResult result, SetupQueryPurchasedSubscriptionsState state) {
            mLogger.error("TOPS_BILLING", "Failed to query inventory: " + result);
            // A failed startup query emits Purchase.Error so SubscriptionsManager does not keep
            // waiting for a Google result.
            state.getProgressDialog().hide();
            mSubscriptionsManager.emitGoogleSubscription(Purchase.Error);

            if (result.getResponse() == IN_APP_QUERY_SETUP_NOT_DONE) {
                UiUtils.showSuperToast(MainActivity.this, getString(R.string.in_app_setup_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            } else {
                UiUtils.showSuperToast(MainActivity.this, getString(R.string.in_app_startup_querySubscriptions_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            }
        }
    }

    /**
     * Reports existing subscriptions instead of buying. A purchase is launched only when the
     * inventory holds none.
     */
    private class PurchaseOrNotifySubscriptionsManagerCallback implements QueryPurchasedSubscriptionsCallback<PurchaseQueryPurchasedSubscriptionsState> {
        @Override
        public void processSubscriptions(List<Purchase> subscriptions, PurchaseQueryPurchasedSubscriptionsState state) {
            String googleSubscriptionId = state.getSubscriptionTypeId();
            if (!subscriptions.isEmpty()) {
                mLogger.debug("TOPS_BILLING", "User has " + subscriptions.size() + " subscription(s), notifying LCM");
                notifySubscriptionsManagerAboutExistingSubscription(state.getProgressDialog(), subscriptions, googleSubscriptionId);
            } else {
                mLogger.debug("TOPS_BILLING", "User does not have any subscriptions, launch purchase for " + googleSubscriptionId);
                purchaseSubscription(state.getProgressDialog(), googleSubscriptionId);
            }
        }

        @Override
        public void processQueryFailed(IabResult result, PurchaseQueryPurchasedSubscriptionsState state) {
            mLogger.error("TOPS_BILLING", "Failed to query inventory when launching purchase for " + state.getSubscriptionTypeId() + ", result = " + result);
            // A failed query during purchase emits nothing to SubscriptionsManager. It shows a
            // toast and sends a purchase error event.
            state.getProgressDialog().hide();
            if (result.getResponse() == IN_APP_QUERY_SETUP_NOT_DONE) {
                UiUtils.showSuperToast(MainActivity.this, getString(R.string.in_app_setup_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            } else {
                UiUtils.showSuperToast(MainActivity.this, getString(R.string.in_app_buySubscription_querySubscriptions_error), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            }
            sendMobileAppTrackingPurchaseErrorEvent(state.getSubscriptionTypeId());
        }
    }

    /**
     * Continues the startup flow after helper setup. On failure it emits Purchase.Error and shows
     * a toast. On success it queries the existing subscriptions with the same progress dialog.
     */
    private class MyIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
        ProgressDialog mProgressDialog;

        public MyIabSetupFinishedListener(ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (mIabHelper == null) {
                mLogger.warning("TOPS_BILLING", "IabHelper disposed during setup, stop.");
                mProgressDialog.hide();
            } else {
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    mProgressDialog.hide();
                    String toastMessage;

                    // Response 666 gets the billing-service-unavailable message. Any other failure
                    // gets the generic setup error.
                    switch (result.getResponse()) {
                        case 666:
                            mLogger.error("TOPS_BILLING", "No Google Apps on the phone: " + result);
                            toastMessage = getString(R.string.in_app_billing_service_not_available);
                            break;
                        default:
                            mLogger.error("TOPS_BILLING", "Problem setting up In-App Billing: " + result);
                            toastMessage = getString(R.string.in_app_setup_error);
                    }
                    mSubscriptionsManager.emitGoogleSubscription(Purchase.Error);
                    UiUtils.showSuperToast(MainActivity.this, toastMessage, SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                    return;
                }

                // The helper is ready to go.

                mLogger.debug("TOPS_BILLING", "Setup successful");
                queryPurchasedSubscriptionsOnSetup(mProgressDialog);
            }
        }
    }


    /**
     * Carries the content-update flag into FragmentDiscovery.newInstance.
     */
    private static class DiscoveryFragmentParams extends ContentFragmentParams {
        private boolean mDoContentUpdate;

        public boolean getDoContentUpdate() {
            return mDoContentUpdate;
        }

        public DiscoveryFragmentParams(boolean doContentUpdate) {
            mDoContentUpdate = doContentUpdate;
        }
    }

    /**
     * Base type for optional per-fragment arguments to replaceContentFragment. Fragments that need
     * none receive null.
     */
    private static abstract class ContentFragmentParams {
    }

    private void setupStrictMode() {
        if (getBoolean(R.bool.strictModePolicyEnabled)) {
            // Applies a thread policy that detects everything and only logs violations. It is set
            // on the calling thread, here the main thread during onCreate.
            StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog();
            StrictMode.setThreadPolicy(builder.build());
        }
    }

    /**
     * Runs on every resume when the plugin instance exists: it records referral sources, then
     * measures a session.
     */
    private void onResumeMobileAppTracking() {
        MobileAppTrackingAnalyticsPlugin mobileAppTrackingAnalyticsPlugin = MobileAppTrackingAnalyticsPlugin.getInstance();
        if (mobileAppTrackingAnalyticsPlugin != null) {
            mobileAppTrackingAnalyticsPlugin.setReferralSources(this);
            mobileAppTrackingAnalyticsPlugin.measureSession();
        }
    }

    /**
     * Reports a screen view to Adjust using one scenario value. A user with premium who cannot
     * subscribe gets the premium event names, and anyone else gets the trial names. Discovery maps
     * to playlists, Settings to settings and MyTracks to the music library. Other tags leave
     * adjustEvent null.
     */
    private void adjustTrackFragmentEvent() {
        if (getResources().getBoolean(R.bool.adjust_enabled)) {
            mScenarioManager.getScenarioCachingObservable()
                    .subscribeOn(Schedulers.io())
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Scenario>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("adjustTrackFragmentEvent");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("adjustTrackFragmentEvent: error = " + e.toString());
                        }

                        @Override
                        public void onNext(Scenario scenario) {
                            mLogger.debug("adjustTrackFragmentEvent -> onNext: scenario = " + scenario);

                            int tabIndex = -1;
                            AdjustEvent adjustEvent = null;

                            if (scenario.isHasPremiumAccess() && !scenario.isCanSubscribe()) {
                                // mCurrentFragment is read when onNext runs, after
                                // replaceContentFragment has attached the new fragment.
                                switch (mCurrentFragment) {
                                    case "Discovery":
                                        tabIndex = 0;
                                        break;
                                    case "MyTracks":
                                        tabIndex = 2;
                                        break;
                                    case "Settings":
                                        tabIndex = 1;
                                        break;
                                    default:
                                        break;
                                }

                                switch (tabIndex) {
                                    case 0:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_premium_playlists));
                                        break;
                                    case 1:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_premium_settings));
                                        break;
                                    case 2:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_premium_music_library));
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (mCurrentFragment) {
                                    case "Discovery":
                                        tabIndex = 0;
                                        break;
                                    case "MyTracks":
                                        tabIndex = 2;
                                        break;
                                    case "Settings":
                                        tabIndex = 1;
                                        break;
                                    default:
                                        break;
                                }

                                switch (tabIndex) {
                                    case 0:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_trial_playlists));
                                        break;
                                    case 1:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_trial_settings));
                                        break;
                                    case 2:
                                        adjustEvent = new AdjustEvent(getString(R.string.event_trial_music_library));
                                        break;
                                    default:
                                        break;
                                }
                            }

                            Adjust.trackEvent(adjustEvent);
                        }
                    });
        }
    }

    private void adjustPremiumBannerEvent() {
        if (getResources().getBoolean(R.bool.adjust_enabled)) {
            // One event per banner tap, only when Adjust is enabled in config.
            Adjust.trackEvent(new AdjustEvent(getString(R.string.event_premium_banner)));
        }
    }

    /**
     * Started with an application token read from string resources, only when enabled in config.
     */
    private void initNewRelic() {
        if (getBoolean(R.bool.new_relic_enabled)) {
            NewRelic.withApplicationToken(getString(R.string.new_relic_application_token))
                    .start(getApplication());
        }
    }

    private void registerToHockeyUpdate() {
        if (getBoolean(R.bool.enable_hockey_update_manager)) {
            String apiKey = getString(R.string.hockey_app_id);

            mLogger.debug("Registering to hockey update manager with API key = " + apiKey);
            // Registers for update checks with the HockeyApp id from string resources.
            UpdateManager.register(this, apiKey);
        }
    }

    private void checkForHockeyAppCrashes() {
        if (getBoolean(R.bool.enable_hockey_crash_reports)) {
            CrashManager.execute(this, new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    // Returning true uploads stored crash reports without asking the user.
                    return true;
                }
            });
        }
    }

    /**
     * Paired with stopHockeyAppTracking in onPause, so usage time counts only while the activity
     * is in the foreground.
     */
    private void startHockeyAppTracking() {
        Tracking.startUsage(this);
    }

    private void stopHockeyAppTracking() {
        Tracking.stopUsage(this);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // Firebase cloud messaging

    private void initFirebaseNotifications() {
        if (getBoolean(R.bool.firebase_push_notifications_enabled)) {
            // The returned token is not used. The call is made only to start token retrieval when
            // push is enabled.
            FirebaseInstanceId.getInstance().getToken();
        }
    }

    private boolean checkIfReceivedPushNotification(Intent intent) {
        boolean pushCondition = false;
        // Only the "NOTIFICATION_CLICKED" extra is checked. When push is disabled in config, the
        // method always returns false.
        if (getBoolean(R.bool.firebase_push_notifications_enabled)) {
            pushCondition = intent.getBooleanExtra("NOTIFICATION_CLICKED", false);
            if (pushCondition) {
                mLogger.debug("received push notification, displaying playlists screen with content update");
                // The intent arrives while paused, when no content fragment is replaced: shown after onResume.
                mContentFragmentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        // Requests a content update. If Discovery is already showing, its existing
                        // instance refreshes instead of being replaced.
                        showDiscovery(false, true, false);
                    }
                });
                // The playlists button is selected immediately, even though the fragment switch
                // runs later from the posted runnable.
                mFragmentTopMenu.setSelectedButton(FragmentTopMenu.Buttons.PLAYLISTS);
            }
        }
        return pushCondition;
    }
}
