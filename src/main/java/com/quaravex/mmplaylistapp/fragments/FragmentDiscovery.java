/*
 * Shows a paged discovery screen where page 0 is an overview and each later page shows the
 * playlist at index position minus one. onCreateView binds the views and sets up the pager,
 * indicator dots, two local broadcast receivers, and the connectivity and playlist-details
 * subscriptions; onDestroyView tears all of them down. Each non-loading playlist result is
 * combined with the latest scenario and user profile, filtered by the first user subscription when
 * premium access applies, and pushed into the adapter. Page changes stop the preview player, send
 * page-view and Adjust events, and store the open playlist's key in a static field so a later view
 * can reopen that page.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.DiscoveryViewPagerAdapter;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.PlaylistsViewDetails;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.SubscriptionRestriction;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenPlaylistResponse;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.dialogs.OnboardingDialog;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.ui.PagerIndicatorHelper;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.SongUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class FragmentDiscovery extends LocalizedFragment {
    private static final String ARGUMENT_DO_CONTENT_UPDATE = "DO_CONTENT_UPDATE";

    @InjectView(R.id.discovery_pageIndicator)
    ViewGroup mPageIndicator;
    @InjectView(R.id.discovery_pager)
    ViewPager mPager;
    @InjectView(R.id.discovery_deviceOffline_message)
    TextView mOfflineText;
    /**
     * Static, so the key outlives this fragment instance and lets a newly created view jump back
     * to the last open playlist; null means the overview was last shown.
     */
    private static String sLastPlaylistKey = null;
    private DiscoveryViewPagerAdapter mAdapter;
    private Activity mActivity;
    /**
     * Read from the arguments, set by doContentUpdate, and cleared after the first non-loading
     * playlist result has been handled.
     */
    private boolean mDoContentUpdate;
    /**
     * Instance field that onDestroyView does not reset, so the page restore below runs once per
     * fragment instance, not once per view.
     */
    private boolean mLoadedPlaylistOnce;
    private ImageView[] mViewPagerIndicatorDots;
    private int mSelectedPagerIndicator = R.drawable.pager_indicator_selected;
    private int mUnselectedPagerIndicator = R.drawable.pager_indicator_unselected;
    /**
     * Starts false, so refresh requests are ignored until the first connection info has arrived.
     */
    private boolean mIsDeviceOnline = false;
    private Subscription mSetDeviceOfflineOnNewConnectionInfoSubscription;
    private Subscription mPlaylistViewDetailsSubscription;
    private Subscription mPlaylistLoadingSubscription;


    private boolean mHasPremiumAccess = false;
    private UserInfoResponse mUserInfo;
    private final SettingsManager mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
    private final IAndroidLogger mLogger = mSettingsManager.getLogger();

    private Scenario mScenario;
    private BroadcastReceiver mRefreshPlaylistsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only when the device is online; see checkIfCanRefreshPlaylists.
            checkIfCanRefreshPlaylists();
        }
    };
    private BroadcastReceiver mSelectPlaylistBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // POSITION is a playlist index, while page 0 is the overview, so -1 or a missing extra
            // selects the overview and any other value is shifted by one; for example, POSITION 2
            // opens page 3.
            int playlistIndex = intent.getIntExtra("POSITION", -1);
            if (playlistIndex == -1) {
                playlistIndex = 0;
            } else {
                ++playlistIndex;
            }
            // The receiver stays registered only while the view exists, but the null check still
            // guards against a broadcast arriving after the views were reset.
            if (mPager != null) {
                mPager.setCurrentItem(playlistIndex, false);
            }
        }
    };

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            PagerIndicatorHelper.selectDot(position, mAdapter, getActivity(), mViewPagerIndicatorDots, mSelectedPagerIndicator, mUnselectedPagerIndicator);

            // Any song preview from the previous page is stopped before the new page is tracked.
            mSettingsManager.getMusicPlayer().stopSinglePlayerMusicPlayer();

            if (position == 0) {
                // Leaving a playlist for the overview forgets the key, so a recreated view opens
                // on the overview.
                sLastPlaylistKey = null;
                final IAndroidLogger logger = mSettingsManager.getLogger();
                final Handler analyticsHandler = mSettingsManager.getAnalyticsHandler();
                final String screenName = "Discovery";
                AndroidUtils.sendHandlerMessage(logger, analyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(screenName));
                adjustTrackPlaylistEvent(position);
            } else {
                //When a playlist page is opened on the first run, show the Onboarding dialog
                if (SharedPreferencesManager.getInstance().isFirstRun()) {
                    final FragmentManager fragmentManager = mActivity.getFragmentManager();
                    final OnboardingDialog onboardingDialog = new OnboardingDialog();
                    onboardingDialog.show(fragmentManager, "Onboarding");
                    SharedPreferencesManager.getInstance().setFirstRun(false);
                }

                // Pages are offset by the overview; for example, position 3 gives index 2, stores
                // the key of playlists[2], and reports the screen name "Playlist3".
                final int playlistIndex = position - 1;
                sLastPlaylistKey = mAdapter.getPlaylists()[playlistIndex].getPlaylistKey();
                final IAndroidLogger logger = mSettingsManager.getLogger();
                final Handler analyticsHandler = mSettingsManager.getAnalyticsHandler();
                final String screenName = "Playlist" + (playlistIndex + 1);
                AndroidUtils.sendHandlerMessage(logger, analyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(screenName));
                adjustTrackPlaylistEvent(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public FragmentDiscovery() {

    }

    /**
     * The flag goes into the arguments Bundle so it is read back in onCreate, including when the
     * framework recreates the fragment through the empty constructor.
     */
    public static FragmentDiscovery newInstance(boolean doContentUpdate) {
        final FragmentDiscovery fragment = new FragmentDiscovery();
        final Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_DO_CONTENT_UPDATE, doContentUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The scenario is requested as soon as an activity is attached, so Adjust tracking can
        // usually send its event without waiting.
        setupScenarioSubscription();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDoContentUpdate = getArguments().getBoolean(ARGUMENT_DO_CONTENT_UPDATE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        // Views must be bound before the pager and indicator are used below, because the fields
        // are null until inject runs.
        ButterKnife.inject(this, rootView);
        mAdapter = new DiscoveryViewPagerAdapter(mActivity);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(onPageChangeListener);

        // The dots are built from the adapter, so the adapter is created and attached first; dot 0
        // is marked to match the overview page.
        mViewPagerIndicatorDots = PagerIndicatorHelper.initPageIndicatorDots(getActivity(), mPageIndicator, mAdapter);
        PagerIndicatorHelper.selectDot(0, mAdapter, getActivity(), mViewPagerIndicatorDots, mSelectedPagerIndicator, mUnselectedPagerIndicator);

        final IntentFilter refreshIntentFilter = new IntentFilter("REFRESH_PLAYLISTS");
        // Both receivers are registered here and unregistered in onDestroyView, so they are active
        // only while the view exists.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mRefreshPlaylistsBroadcastReceiver, refreshIntentFilter);

        final IntentFilter selectIntentFilter = new IntentFilter("SELECT_PLAYLIST");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mSelectPlaylistBroadcastReceiver, selectIntentFilter);

        mLogger.debug("sLastPlaylistKey = " + (sLastPlaylistKey == null ? "null" : sLastPlaylistKey));
        // Subscriptions start last because their callbacks change the visibility of the bound
        // views and fill the adapter.
        setupSubscriptions();
        return rootView;
    }

    private void setupSubscriptions() {
        setupSetDeviceOfflineOnNewConnectionInfoSubscription();
        setupPlaylistViewDetailsSubscription();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any preview still playing when the view goes away.
        mSettingsManager.getMusicPlayer().stopSinglePlayerMusicPlayer();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mRefreshPlaylistsBroadcastReceiver);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mSelectPlaylistBroadcastReceiver);

        // Each subscription is cancelled and nulled, so no callback touches views after
        // ButterKnife.reset clears them.
        if (mPlaylistViewDetailsSubscription != null) {
            mPlaylistViewDetailsSubscription.unsubscribe();
            mPlaylistViewDetailsSubscription = null;
        }
        if (mSetDeviceOfflineOnNewConnectionInfoSubscription != null) {
            mSetDeviceOfflineOnNewConnectionInfoSubscription.unsubscribe();
            mSetDeviceOfflineOnNewConnectionInfoSubscription = null;
        }
        if (mPlaylistLoadingSubscription != null) {
            mPlaylistLoadingSubscription.unsubscribe();
            mPlaylistLoadingSubscription = null;
        }
        // The adapter is detached while mPager is still set; ButterKnife.reset nulls mPager on the
        // next line, so these two steps must stay in this order.
        mPager.setAdapter(null);
        ButterKnife.reset(this);
        mAdapter = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    private void setupSetDeviceOfflineOnNewConnectionInfoSubscription() {
        // This subscription has no observeOn, so its callbacks run on whatever thread the
        // connection subject emits on.
        mSetDeviceOfflineOnNewConnectionInfoSubscription =
                ConnectionManager.getInstance().getConnectionInfoSubject()
                        .subscribe(new Observer<ConnectionInfo>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(final Throwable e) {
                                mLogger.error("mSetDeviceOfflineOnNewConnectionInfoSubscription: error = " + e.toString());
                            }

                            @Override
                            public void onNext(final ConnectionInfo connectionInfo) {
                                mLogger.debug("mSetDeviceOfflineOnNewConnectionInfoSubscription: connectionInfo = " + connectionInfo);
                                // Each connection update switches the screen between the pager and
                                // the offline message.
                                setDeviceOnline(connectionInfo.isConnected());
                            }
                        });
    }

    private void setDeviceOnline(final boolean isDeviceOnline) {
        // Stored so checkIfCanRefreshPlaylists can skip refreshes while offline.
        mIsDeviceOnline = isDeviceOnline;
        mLogger.debug("isDeviceOnline = " + mIsDeviceOnline);
        if (mIsDeviceOnline) {
            mPageIndicator.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.VISIBLE);
            mOfflineText.setVisibility(View.GONE);
        } else {
            mPageIndicator.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
            mOfflineText.setVisibility(View.VISIBLE);
        }
    }

    private void setupPlaylistViewDetailsSubscription() {
        // Results are delivered on the main thread because the handler updates the adapter and
        // pager.
        mPlaylistViewDetailsSubscription = QueenApiManager.getInstance().getPlaylistsViewDetailsCachingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PlaylistsViewDetails>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.warning("mPlaylistViewDetailsSubscription: error = " + e.toString());
                        // An error is routed through the same handler as a normal result, using
                        // the Error constant.
                        handleRefreshPlaylistsResult(PlaylistsViewDetails.Error);
                    }

                    @Override
                    public void onNext(final PlaylistsViewDetails playlistsViewDetails) {
                        final QueenPlaylistResponse playlistResponse = playlistsViewDetails.getPlaylistResponse();
                        // Logs only the result state, the playlist state, and the number of
                        // playlists.
                        mLogger.debug("mPlaylistViewDetailsSubscription: playlistsViewDetails state = " + playlistsViewDetails.getState() + ", playlists state = " + playlistResponse.getState() + ", playlists = " + playlistResponse.getContent().length);
                        handleRefreshPlaylistsResult(playlistsViewDetails);
                    }
                });
    }

    private void handleRefreshPlaylistsResult(final PlaylistsViewDetails playlistsViewDetails) {
        // Loading states are ignored, so the adapter keeps showing the previous content until a
        // final result arrives.
        if (playlistsViewDetails.getState() != ApiResponseObject.STATE.LOADING) {
            // A newer result replaces any pending combination, so only the latest playlist details
            // reach the adapter.
            if (mPlaylistLoadingSubscription != null) {
                mPlaylistLoadingSubscription.unsubscribe();
            }
            // The flag is captured now because the field is cleared below, before the combined
            // stream may emit.
            final boolean doContentUpdate = mDoContentUpdate;
            // combineLatest emits once both the scenario and the user profile have a value, and
            // again whenever either changes; the combiner only stores both in fields and returns
            // null as a trigger.
            mPlaylistLoadingSubscription = Observable.combineLatest(ScenarioManager.getInstance().getScenarioCachingObservable(), mSettingsManager.getUserManager().getUserProfileObservable(), new Func2<Scenario, UserInfoResponse, Void>() {
                @Override
                public Void call(Scenario scenario, UserInfoResponse userInfoResponse) {
                    mHasPremiumAccess = scenario.isHasPremiumAccess();
                    mUserInfo = userInfoResponse;
                    return null;
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Void>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("");
                        }

                        @Override
                        public void onError(final Throwable e) {
                            mLogger.error("mPlaylistLoadingSubscription: error = " + e.toString());
                        }

                        @Override
                        public void onNext(final Void aVoid) {
                            mLogger.debug("mPlaylistLoadingSubscription: onNext");

                            // The captured playlist details stay fixed for this subscription, so
                            // later scenario or profile changes refilter the same playlists.
                            QueenPlaylist[] playlists = playlistsViewDetails.getPlaylistResponse().getContent();

                            // Filtering applies only with premium access and at least one user
                            // subscription; otherwise every playlist from the result is shown.
                            if (mHasPremiumAccess && mUserInfo.getSubscriptions() != null
                                    && !mUserInfo.getSubscriptions().isEmpty()) {
                                List<QueenPlaylist> discoveryPlaylists = new ArrayList<QueenPlaylist>();

                                // Only the first subscription's type is used for the filter.
                                int subscriptionTypeId = ((UserSubscription) mUserInfo.getSubscriptions().get(0)).getTypeId();

                                // A playlist is kept if it allows preview for restricted users,
                                // has no restrictions, or has any restriction whose type id equals
                                // the user's; for example, with type 5, restrictions [3, 5] keep
                                // the playlist and [3] drop it.
                                for (QueenPlaylist playlist : playlists) {
                                    if (!playlist.isAllowPreviewForRestricted()) {
                                        if (playlist.getSubscriptionRestrictions().length != 0) {
                                            for (SubscriptionRestriction subscriptionRestriction : playlist.getSubscriptionRestrictions()) {
                                                if (subscriptionTypeId == subscriptionRestriction.getSubscriptionTypeId()) {
                                                    discoveryPlaylists.add(playlist);
                                                    break;
                                                }
                                            }
                                        } else {
                                            discoveryPlaylists.add(playlist);
                                        }
                                    } else {
                                        discoveryPlaylists.add(playlist);
                                    }
                                }
                                playlists = discoveryPlaylists.toArray(new QueenPlaylist[discoveryPlaylists.size()]);
                            }

                            // The dots are rebuilt after the adapter has the new playlists,
                            // because the page count may have changed; dot 0 is selected again.
                            mAdapter.setPlaylists(playlistsViewDetails, doContentUpdate, playlists);
                            mAdapter.notifyDataSetChanged();
                            mViewPagerIndicatorDots = PagerIndicatorHelper.initPageIndicatorDots(getActivity(), mPageIndicator, mAdapter);
                            PagerIndicatorHelper.selectDot(0, mAdapter, getActivity(), mViewPagerIndicatorDots, mSelectedPagerIndicator, mUnselectedPagerIndicator);

                            if (!mLoadedPlaylistOnce) {
                                mLoadedPlaylistOnce = true;
                                // The last open playlist is restored only when its key is known
                                // and this is not a content update; a key that is no longer
                                // present (-1) falls back to the overview.
                                if (sLastPlaylistKey != null && !doContentUpdate) {
                                    // This reads the adapter after it has been filled with this result's playlists.
                                    final int playlistIndex = SongUtils.indexOfPlaylistByKey(mAdapter.getPlaylists(), sLastPlaylistKey);
                                    mPager.setCurrentItem(playlistIndex == -1 ? 0 : playlistIndex + 1, false);
                                } else {
                                    mPager.setCurrentItem(0, false);
                                }
                            }
                        }
                    });

            // Cleared after the subscription was made; the captured local keeps the value for this
            // result.
            if (mDoContentUpdate) {
                mDoContentUpdate = false;
            }
        }
    }

    /**
     * Jumps to the overview without animation and then asks for a refresh, which is skipped while
     * offline; the flag stays set until the next non-loading result.
     */
    public void doContentUpdate() {
        mDoContentUpdate = true;
        mPager.setCurrentItem(0, false);
        checkIfCanRefreshPlaylists();
    }

    private void checkIfCanRefreshPlaylists() {
        if (!mIsDeviceOnline) {
            mLogger.debug("device offline, no-op");
        } else {
            mLogger.debug("refreshing...");
            // The refresh is requested with the tag "FragmentDiscovery" and a true flag.
            QueenApiManager.getInstance().refreshQueenPlaylists("FragmentDiscovery", true);
        }
    }

    /**
     * Page 0 is the overview; mPager must still be bound, so this is valid only between
     * onCreateView and onDestroyView.
     */
    public boolean isOnOverview() {
        return mPager.getCurrentItem() == 0;
    }

    public void tryNavigateToOverviewFromPlaylist() {
        if (isOnOverview()) {
            mLogger.info("already on overview");
        } else {
            // Animates back to the overview, unlike the instant jumps used elsewhere.
            mPager.setCurrentItem(0, true);
        }
    }

    private void setupScenarioSubscription() {
        // take(1) stores only the first scenario, so later scenario changes do not update
        // mScenario through this subscription.
        ScenarioManager.getInstance().getScenarioCachingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mScenario");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mScenario: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("mScenario -> onNext: scenario = " + scenario);
                        mScenario = scenario;
                    }
                });
    }

    private void adjustTrackPlaylistEvent(final int position) {
        // Tracking is skipped entirely when the adjust_enabled resource is false.
        if (getResources().getBoolean(R.bool.adjust_enabled)) {
            if(mScenario != null) {
                Adjust.trackEvent(getAdjustEvent(position));
            } else {
                // The scenario is not known yet, track once it has been loaded
                ScenarioManager.getInstance().getScenarioCachingObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .subscribe(new Observer<Scenario>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mScenario");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mScenario: error = " + e.toString());
                            }

                            @Override
                            public void onNext(Scenario scenario) {
                                mLogger.debug("mScenario -> onNext: scenario = " + scenario);
                                mScenario = scenario;
                                Adjust.trackEvent(getAdjustEvent(position));
                            }
                        });
            }
        }
    }

    /**
     * Returns the event name for the page: page 0 maps to the overview string, and page n maps to
     * entry n-1 of the string array; a page beyond the array, such as page 4 with a three-entry
     * array, leaves the result null.
     */
    private AdjustEvent getAdjustEvent(final int position) {
        AdjustEvent event = null;

        // Premium events are used only when the scenario has premium access and cannot subscribe;
        // every other combination uses the trial events.
        if (mScenario.isHasPremiumAccess() && !mScenario.isCanSubscribe()) {
            switch (position){
                case 0:
                    event = new AdjustEvent(getString(R.string.event_premium_playlists));
                    break;
                default:
                    final String[] premiumPlaylistEvents = getResources().getStringArray(R.array.events_premium_playlist);
                    if (position - 1 < premiumPlaylistEvents.length) {
                        event = new AdjustEvent(premiumPlaylistEvents[position - 1].toString());
                    }
                    break;
            }
        } else {
            switch (position){
                case 0:
                    event = new AdjustEvent(getString(R.string.event_trial_playlists));
                    break;
                default:
                    final String[] trialPlaylistEvents = getResources().getStringArray(R.array.events_trial_playlist);
                    if (position - 1 < trialPlaylistEvents.length) {
                        event = new AdjustEvent(trialPlaylistEvents[position - 1].toString());
                    }
                    break;
            }
        }
        return event;
    }
}
