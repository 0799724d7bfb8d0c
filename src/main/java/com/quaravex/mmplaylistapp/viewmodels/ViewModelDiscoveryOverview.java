package com.quaravex.mmplaylistapp.viewmodels;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.DiscoveryOverviewPlaylistGridAdapter;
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
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.ui.SmartGridView;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;

/**
 * ViewModel for the Widget 'DiscoveryOverview'.
 * The widget shows various playlists in grid format
 */
public class ViewModelDiscoveryOverview implements SwipeRefreshLayout.OnRefreshListener {
    // Members
    private Activity mActivity;
    /**
     * Shared singleton that both supplies the refreshing-state stream and is looked up once per
     * instance.
     */
    private QueenApiManager mQueenApiManager;
    private IAndroidLogger mLogger;
    private SettingsManager mSettingsManager;
    private Handler mAnalyticsHandler;

    /**
     * Unfiltered playlists from the last displayPlaylists call. It is replaced wholesale, never
     * edited in place, because Arrays.asList gives a fixed-size list.
     */
    private List<QueenPlaylist> mPlaylists = new ArrayList<>();

    @InjectView(R.id.discovery_overview_playlistGridSwipeRefresh)
    SwipeRefreshLayout mPlaylistGridSwipeRefresh;

    @InjectView(R.id.discovery_overview_playlistGrid)
    SmartGridView mPlaylistGrid;

    @InjectView(R.id.discovery_overview_noContent_message)
    TextView mNoContentMessage;

    private DiscoveryOverviewPlaylistGridAdapter mAdapter;

    // Keeping track of 'mDisplayPlaylistsRefreshingSubscription' subscription related data.
    private Subscription mDisplayPlaylistsRefreshingSubscription;
    /**
     * Last value from the refreshing stream, mirrored onto the swipe spinner.
     */
    private boolean mIsPlaylistsRefreshing;

    // Keeping track of 'mPlaylistLoadingSubscription' subscription related data.
    private Subscription mPlaylistLoadingSubscription;
    /**
     * Written by the combineLatest function and read in onNext. Both values are overwritten on
     * every scenario or profile emission.
     */
    private boolean mHasPremiumAccess = false;
    private UserInfoResponse mUserInfo;

    // Ensuring we only restore scroll position once.
    private boolean mLastScrollStateRestored = false;

    // The scroll state is shared across all instances of this view model.
    private static SmartGridView.ScrollState sLastScrollState = null;

    // View model members
    private View mView;

    public View getView() {
        return mView;
    }

    /**
     * Construction
     */
    public ViewModelDiscoveryOverview(Activity activity,
                                      ViewGroup viewGroup) {
        mActivity = activity;
        mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
        mAnalyticsHandler = mSettingsManager.getAnalyticsHandler();
        mQueenApiManager = QueenApiManager.getInstance();

        // The view must be inflated and injected before the subscription starts, because its first
        // onNext may already drive the swipe spinner.
        createView(viewGroup);

        // Setup the subscriptions that drive updates to our display.
        setupDisplayPlaylistsRefreshingSubscription();
    }

    /**
     * Creation
     */
    private void createView(ViewGroup viewGroup) {
        // attachToRoot is false, so the caller adds mView to its parent.
        mView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_discovery_overview, viewGroup, false);
        ButterKnife.inject(this, mView);

        // The spinner colours come from resources, so theming changes need no code change here.
        mPlaylistGridSwipeRefresh.setProgressBackgroundColorSchemeResource(R.color.discovery_overview_playlistGridSwipeRefresh_background);
        mPlaylistGridSwipeRefresh.setColorSchemeResources(R.color.discovery_overview_playlistGridSwipeRefresh_1,
                R.color.discovery_overview_playlistGridSwipeRefresh_2,
                R.color.discovery_overview_playlistGridSwipeRefresh_3,
                R.color.discovery_overview_playlistGridSwipeRefresh_4);
        mPlaylistGridSwipeRefresh.setOnRefreshListener(this);

        // The adapter starts with the empty list. The filtered list reaches it later through
        // setPlaylists.
        mAdapter = new DiscoveryOverviewPlaylistGridAdapter(mActivity, mPlaylists);
        mPlaylistGrid.setAdapter(mAdapter);
    }

    /**
     * Destruction
     */
    public void dispose() {
        // Ensure we maintain the latest 'sLastScrollState' value for future restore.
        sLastScrollState = mPlaylistGrid.saveScrollState();

        // Tidy up resources.
        if (mDisplayPlaylistsRefreshingSubscription != null) {
            // Unsubscribing stops later emissions from touching views that ButterKnife.reset is
            // about to null.
            mDisplayPlaylistsRefreshingSubscription.unsubscribe();
            mDisplayPlaylistsRefreshingSubscription = null;
        }

        // Dropping this subscription releases the combined scenario and profile streams held for
        // this instance.
        if (mPlaylistLoadingSubscription != null) {
            mPlaylistLoadingSubscription.unsubscribe();
            mPlaylistLoadingSubscription = null;
        }

        // Runs after saveScrollState above, because reset sets mPlaylistGrid to null.
        ButterKnife.reset(this);
        mView = null;
    }

    /**
     * Event handling
     */
    @Override
    public void onRefresh() {
        // Kick off a broadcast so other components can react.
        Intent intent = new Intent("REFRESH_PLAYLISTS");
        // The spinner is not cleared here. It follows the refreshing stream, which stops only when
        // some receiver of this broadcast reloads the data.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Setup
     */
    private void setupDisplayPlaylistsRefreshingSubscription() {
        mDisplayPlaylistsRefreshingSubscription = mQueenApiManager.getQueenPlaylistsRefreshingCachingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mDisplayPlaylistsRefreshingSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Boolean isPlaylistsRefreshing) {
                        mIsPlaylistsRefreshing = isPlaylistsRefreshing;
                        mLogger.debug("mDisplayPlaylistsRefreshingSubscription: mIsPlaylistsRefreshing = " + mIsPlaylistsRefreshing);
                        // setRefreshingPlaylists checks for null views, so an emission arriving
                        // after reset does nothing.
                        setRefreshingPlaylists(mIsPlaylistsRefreshing);
                    }
                });
    }

    /**
     * Display
     */
    public void displayPlaylists(PlaylistsViewDetails playlistsViewDetails, boolean clear) {
        // The content array is read only when the state is READY, because && short-circuits.
        ApiResponseObject.STATE state = playlistsViewDetails.getState();
        QueenPlaylistResponse playlistResponse = playlistsViewDetails.getPlaylistResponse();

        // Work out whether we have content to display
        boolean hasContent = ((state == ApiResponseObject.STATE.READY) && (playlistResponse.getContent().length != 0));

        if (hasContent) {
            boolean displayTitles = playlistsViewDetails.isDisplayPlaylistTitles();
            QueenPlaylist[] playlists = playlistResponse.getContent();
            mAdapter.displayPlaylistTitles(displayTitles);
            // The list is backed by the response array, so changes to that array show up here.
            mPlaylists = Arrays.asList(playlists);
        } else {
            mPlaylists = new ArrayList<>();
        }

        // Create a composite observable that combines the scenario and user profile observable.
        Observable<Void> playlistLoadingObservable = Observable.combineLatest(
                ScenarioManager.getInstance().getScenarioCachingObservable(),
                mSettingsManager.getUserManager().getUserProfileObservable(),
                new Func2<Scenario, UserInfoResponse, Void>() {
                    @Override
                    public Void call(Scenario scenario, UserInfoResponse userInfo) {
                        // Returning null is fine here. The Void result only signals that the
                        // cached fields changed.
                        mHasPremiumAccess = scenario.isHasPremiumAccess();
                        mUserInfo = userInfo;
                        return null;
                    }
                });

        // Filter the displayed playlists on scenario + user profile changes.
        if (mPlaylistLoadingSubscription != null) {
            mPlaylistLoadingSubscription.unsubscribe();
        }
        mPlaylistLoadingSubscription = playlistLoadingObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mPlaylistLoadingSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Void args) {
                        mLogger.debug("mPlaylistLoadingSubscription: onNext");

                        // Compose the list of playlists for this user's access level.
                        List<QueenPlaylist> userPlaylists = new ArrayList<QueenPlaylist>();

                        // If the user has premium access and has at least one subscription
                        if (mHasPremiumAccess && mUserInfo.getSubscriptions() != null
                                && !mUserInfo.getSubscriptions().isEmpty()) {
                            // get first subscription
                            int subType = ((UserSubscription) mUserInfo.getSubscriptions().get(0)).getTypeId();
                            // Parse through each QueenPlaylist
                            for (QueenPlaylist playlist : mPlaylists) {
                                // Add playlist to userPlaylists if preview allowed
                                // for restricted, or no list of restrictions
                                // or contained in the list of restrictions
                                if (playlist.isAllowPreviewForRestricted()) {
                                    userPlaylists.add(playlist);
                                } else if (playlist.getSubscriptionRestrictions().length == 0) {
                                    userPlaylists.add(playlist);
                                } else {
                                    for (SubscriptionRestriction restriction : playlist.getSubscriptionRestrictions()) {
                                        if (subType == restriction.getSubscriptionTypeId()) {
                                            userPlaylists.add(playlist);
                                            // The break stops a playlist that matches several
                                            // restrictions from being added more than once.
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // user isn't premium or has no subscription, so show all playlists
                            userPlaylists.addAll(mPlaylists);
                        }

                        // The adapter shows the filtered list, while mPlaylists keeps the
                        // unfiltered one.
                        mAdapter.setPlaylists(userPlaylists);
                        mAdapter.notifyDataSetChanged();
                    }
                });

        // On the first display only, the scroll position saved by any earlier instance is
        // restored. When clear is true it is skipped, because the content is new.
        if (!mLastScrollStateRestored) {
            // Ensure we only restore the last sLastScrollState once when the view is created.
            mLastScrollStateRestored = true;

            // Is there a scroll state to restore
            if ((sLastScrollState != null) && (!clear)) {
                mPlaylistGrid.restoreScrollState(sLastScrollState);
            }
        } else if (clear) {
            // The view has previously been displayed and we're displaying new content, so scroll to the top.
            mPlaylistGrid.smoothScrollToPositionFromTop(0, 0);
        }

        // Display based on presence of content.
        mNoContentMessage.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        mPlaylistGrid.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        // The swipe layout stays visible even with no content, so pull-to-refresh still works on
        // the empty message.
        mPlaylistGridSwipeRefresh.setVisibility(View.VISIBLE);
    }

    public void setRefreshingPlaylists(boolean refreshing) {
        // The view is null after dispose resets it.
        if (mPlaylistGridSwipeRefresh != null) {
            mPlaylistGridSwipeRefresh.setRefreshing(refreshing);
        }
    }

    /**
     * Playlist selection
     */
    @OnItemClick({R.id.discovery_overview_playlistGrid})
    public void doSelectPlaylist(int position) {
        // position is looked up in the adapter's filtered list, the one the grid shows. The key
        // must be non-empty, or charAt(0) throws.
        String selectedPlaylistKey = ((QueenPlaylist) mAdapter.getItem(position)).getPlaylistKey();
        mLogger.debug("selectedPlaylistKey = " + selectedPlaylistKey);

        // convert playlistKey into valid google analytics 'action' string
        String action = Character.toUpperCase(selectedPlaylistKey.charAt(0)) + selectedPlaylistKey.substring(1);

        // Inform Google analytics.
        AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(action));

        // Kick off a broadcast to ensure other UI selects the playlist as well.
        Intent intent = new Intent("SELECT_PLAYLIST");
        // Receivers get the same grid position that was used to look up the key above.
        intent.putExtra("POSITION", position);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
