/*
 * Backs the "MyTracks" playlist screen: it keeps the trimmed song list, the header texts and
 * images, and a choice of which screen to show. It also marks which song is playing. The
 * constructor takes its managers from SettingsManager and reads resource flags. It then subscribes
 * to five observables, each run on the io scheduler and delivered on the main thread. Track-list,
 * scenario and server-visit emissions all end in selectVisibleScreen, which picks one Screen and
 * raises a change for each bound flag. Player emissions re-mark the playing song. setView attaches
 * a DragSortListView and its adapter, and dispose must be called to end the subscriptions.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewModel;
import com.mobeta.android.dslv.DragSortListView;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.MyPlaylistListViewAdapter;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.PlaylistInfo;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.BlurManager;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.DateTimeConversions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class ViewmodelMyPlaylist extends ViewModel  {

    // <editor-fold desc="Properties">
    private final Activity mActivity;

    private final IAndroidLogger mLogger;
    private final AuthenticationManager mAuthenticationManager;
    private final MyTracksManager mMyTracksManager;
    private final SubscriptionsManager mSubscriptionsManager;
    private final SettingsManager mSettingsManager;
    private final MusicManager mMusicManager;
    private final IPlaylistMusicPlayer mMusicPlayer;

    /**
     * Created in setupSubscriptions during construction; dispose unsubscribes each one and sets it
     * to null.
     */
    private Subscription mMyTracksSubscription;
    private Subscription mMusicPlayerCurrentSongSubscription;
    private Subscription mMusicPlayerPlayingSubscription;
    private Subscription mScenarioSubscription;
    private Subscription mDenyAccessWhenServerVisitNeededSubscription;

    private View mView;
    private DragSortListView mListView;
    private MyPlaylistListViewAdapter mListViewAdapter;
    /**
     * Starts empty so that the getters, selectVisibleScreen and checkPlayingSong work before the
     * first track-list emission; afterwards it holds a subList view of the emitted song list.
     */
    private List<SongForMyTracks> mPlaylistSongs = new ArrayList<>();
    /**
     * Zero until the first track-list emission; -1 from the manager is stored as 10000, and
     * setView passes this value to any new adapter.
     */
    private int mMyPlaylistCapacity;
    /**
     * Id of the player's current song while the player's playlist key is "MyTracks", otherwise 0;
     * checkPlayingSong compares song ids against it and doShuffle passes it on.
     */
    private long mCurrentMyPlaylistSongId;
    /**
     * Static, so one saved list state is shared by all instances and outlives any single view
     * model; setView writes it when a view is detached.
     */
    private static Parcelable sSongListState;
    /**
     * Limits restoring sSongListState to the first view this instance attaches.
     */
    private boolean mSongListStateRestored = false;

    private Scenario mScenario;
    private boolean mServerVisitNeeded;
    private boolean mShowRefreshSubscriptionsButton;
    private boolean mShowRefreshSubscriptionsProgress;
    private String mSubscriptionScenarioMessage;
    /**
     * Null until selectVisibleScreen first runs, so every Show getter returns false until then.
     */
    private Screen mVisibleScreen;

    private boolean mIsShuffled;
    private boolean mIsShuffleEnabled;
    private boolean mUseDurationLongFormat;
    private boolean mHasEmptySongListScreen;

    /**
     * Implemented by the host; doSubscribe calls it instead of opening the subscription dialog
     * when Google billing anonymous mode is enabled.
     */
    public interface Interface {
        void onMyTracksPerformAnonymousSubscribe();
    }
    private Interface mInterface;

    /**
     * selectVisibleScreen sets exactly one of these; the getters below turn it into the boolean
     * flags the layout binds to.
     */
    enum Screen {
        LOGGED_OUT,
        NO_SUBSCRIPTION,
        NO_SUBSCRIPTION_NO_SUBSCRIBE,
        EMPTY_SONG_LIST,
        CONTENT,
        SERVER_VISIT_NEEDED;
    }

    // GETTERS
    public boolean getShowServerVisitNeeded() { return mVisibleScreen == Screen.SERVER_VISIT_NEEDED; }
    public boolean isShowRefreshSubscriptionsButton() { return mShowRefreshSubscriptionsButton; }
    public boolean isShowRefreshSubscriptionsProgress() { return mShowRefreshSubscriptionsProgress; }
    public boolean getShowLoggedOut() { return mVisibleScreen == Screen.LOGGED_OUT; }
    /**
     * Both no-subscription screens show the same panel; getSubscribeEnabled tells them apart by
     * enabling subscribe only for NO_SUBSCRIPTION.
     */
    public boolean getShowNoSubscription() { return mVisibleScreen == Screen.NO_SUBSCRIPTION || mVisibleScreen == Screen.NO_SUBSCRIPTION_NO_SUBSCRIBE; }
    public boolean getSubscribeEnabled() { return mVisibleScreen == Screen.NO_SUBSCRIPTION; }
    public String getSubscriptionScenarioMessage() { return mSubscriptionScenarioMessage; }
    public boolean getShowEmptySongList() { return mVisibleScreen == Screen.EMPTY_SONG_LIST; }
    public boolean getShowContent() { return mVisibleScreen == Screen.CONTENT; }

    /**
     * These values are recomputed on each track-list emission and are null before the first one.
     */
    public String getCoverUrl() { return mCoverUrl; }
    public Drawable getPlaylistHeaderBackground() { return mPlaylistHeaderBackground; }
    public String getPlaylistCapacity() { return mPlaylistCapacity; }
    public String getPlaylistSize() { return mPlaylistSize; }
    public String getPlaylistDuration() { return mPlaylistDuration; }
    public String getPlaylistSizeAndDuration() { return mPlaylistSizeAndDuration; }
    private String mCoverUrl;
    private Drawable mPlaylistHeaderBackground;
    private String mPlaylistCapacity;
    private String mPlaylistSize;
    private String mPlaylistDuration;
    private String mPlaylistSizeAndDuration;
    
    public boolean getIsShuffleEnabled() { return mIsShuffleEnabled; }
    public boolean getIsShuffled() { return mIsShuffled; }
    /**
     * Fed from the shuffled flag of each PlaylistInfo emission, so a doShuffle request shows up
     * here once the manager emits again.
     */
    private void setIsShuffled(boolean isShuffled) {
        mIsShuffled = isShuffled;
        raisePropertyChanged("IsShuffled");
    }

    // </editor-fold>

    public ViewmodelMyPlaylist(Activity activity, Interface iface, SettingsManager settingsManager)  {
        mActivity = activity;
        mInterface = iface;
        mSettingsManager = settingsManager;

        mLogger = mSettingsManager.getLogger();
        mAuthenticationManager = mSettingsManager.getAuthenticationManager();
        mSubscriptionsManager = mSettingsManager.getSubscriptionsManager();
        mMusicManager = mSettingsManager.getMusicManager();
        mMyTracksManager = mSettingsManager.getMyTracksManager();
        mMusicPlayer = mSettingsManager.getMusicPlayer();

        mIsShuffleEnabled = mActivity.getResources().getBoolean(R.bool.mediaPlayback_shuffle_enabled);
        mUseDurationLongFormat = mActivity.getResources().getBoolean(R.bool.myPlaylist_useDurationLongFormat);
        mHasEmptySongListScreen = mActivity.getResources().getBoolean(R.bool.myPlaylist_hasEmptySongListScreen);

        // Gives selectVisibleScreen a non-null scenario before the scenario observable delivers
        // its first value.
        mScenario = ScenarioManager.getInstance().getDefaultScenario();

        setupSubscriptions();
    }

    //region ViewModel implementation methods
    public List<SongForMyTracks> getPlaylistSongs() {
        return mPlaylistSongs;
    }

    private void setupSubscriptions() {
        // combineLatest emits once both the ordered tracks and the capacity have emitted, then
        // again whenever either of them changes, pairing each with the latest value of the other.
        mMyTracksSubscription = Observable.combineLatest(
                mMyTracksManager.getMyTracksOrderedSubject(),
                mMyTracksManager.getMyTracksCapacityCachingObservable(),
                new Func2<PlaylistInfo<SongForMyTracks>, Integer, Pair<PlaylistInfo<SongForMyTracks>, Integer>>() {
                    @Override
                    public Pair<PlaylistInfo<SongForMyTracks>, Integer> call(PlaylistInfo<SongForMyTracks> playlistSongs, Integer myPlaylistCapacity) {
                        return new Pair<>(playlistSongs, myPlaylistCapacity);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<PlaylistInfo<SongForMyTracks>, Integer>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMyTracksSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mMyTracksSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(Pair<PlaylistInfo<SongForMyTracks>, Integer> pair) {

                        final PlaylistInfo<SongForMyTracks> playlistInfo = pair.first;
                        mMyPlaylistCapacity = pair.second;
                        // -1 means unlimited; use a large virtual capacity instead
                        if (mMyPlaylistCapacity == -1)
                            mMyPlaylistCapacity = 10000;

                        List<SongForMyTracks> playlistSongs = playlistInfo.getSongs();
                        // Keeps capacity plus the overflow area: with capacity 50, overflow 5 and
                        // 70 songs it keeps 55; with 30 songs it keeps all 30.
                        final int overflowAreaSize = mMyTracksManager.getOverflowAreaSize();
                        int sizeToKeep = Math.min(playlistSongs.size(), mMyPlaylistCapacity + overflowAreaSize);
                        // subList returns a view backed by the emitted list, not a copy.
                        mPlaylistSongs = playlistSongs.subList(0, sizeToKeep);
                        setIsShuffled(playlistInfo.isShuffled());

                        mLogger.debug("mMyTracksSubscription: mPlaylistSongs = " + mPlaylistSongs.size() + ", mIsShuffled = " + mIsShuffled + ", mMyPlaylistCapacity = " + mMyPlaylistCapacity);

                        // setCoverUrl runs before setPlaylistHeaderBackground because the blur
                        // reads mCoverUrl; selectVisibleScreen runs after mPlaylistSongs is
                        // replaced so the empty-list check sees the new size.
                        setCoverUrl();
                        setPlaylistHeaderBackground();
                        setPlaylistCapacity(mMyPlaylistCapacity);
                        setPlaylistSizeAndDuration();
                        selectVisibleScreen();

                        // mListViewAdapter is only set while a view is attached; without one,
                        // setView later builds the adapter from the stored songs and capacity.
                        if (mListViewAdapter != null) {
                            mListViewAdapter.setSongs(mPlaylistSongs);
                            mListViewAdapter.setMyTracksCapacity(mMyPlaylistCapacity);
                            mListViewAdapter.notifyDataSetChanged();
                        }
                        // The new song objects carry no playing mark yet, so it is set again from
                        // the player's current state.
                        checkPlayingSong(mMusicPlayer.getPlaylistPlayerState());
                    }
                });

        mMusicPlayerCurrentSongSubscription = mMusicPlayer
                .getCurrentSongObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenSong>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMusicPlayerCurrentSongSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMusicPlayerCurrentSongSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(QueenSong currentSong) {

                        mLogger.info("mMusicPlayerCurrentSongSubscription");

                        // When another playlist is playing, or there is no current song, the id
                        // becomes 0, which checkPlayingSong then compares against each song's id.
                        mCurrentMyPlaylistSongId = (mMusicPlayer.getCurrentPlaylistKey().equals("MyTracks") && (currentSong != null)) ? currentSong.getId(): 0;

                        checkPlayingSong(mMusicPlayer.getPlaylistPlayerState());
                    }
                });

        mMusicPlayerPlayingSubscription = mMusicPlayer
                .getPlaylistPlayerStateObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMusicPlayerPlayingSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMusicPlayerPlayingSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Pair<Long, ISimpleMusicPlayer.PLAYER_STATE> playerState) {
                        // Only the state in the pair is used; the current-song id is taken from
                        // mCurrentMyPlaylistSongId, which the current-song observer keeps.
                        checkPlayingSong(playerState.second);
                    }
                });

        mScenarioSubscription = ScenarioManager.getInstance()
                .getScenarioCachingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mScenarioSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mScenarioSubscription -> onError: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("mScenarioSubscription -> onNext: scenario = " + scenario);

                        // The new scenario changes the message and the login and premium checks,
                        // so the screen is chosen again.
                        mScenario = scenario;
                        setSubscriptionScenarioMessage(mScenario.getMyTracksMessage());
                        selectVisibleScreen();
                    }
        });

        mDenyAccessWhenServerVisitNeededSubscription = mSubscriptionsManager.getServerVisitNeededObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    public void onCompleted() {
                        mLogger.debug("mDenyAccessWhenServerVisitNeededSubscription");
                    }

                    public void onError(Throwable e) {
                        mLogger.error("mDenyAccessWhenServerVisitNeededSubscription: error = " + e.toString());
                    }

                    public void onNext(Boolean serverVisitNeeded) {
                        mLogger.debug("mDenyAccessWhenServerVisitNeededSubscription: serverVisitNeeded = " + serverVisitNeeded);

                        // Any new value ends a refresh started by doRefreshSubscriptions: the
                        // progress indicator is hidden, and the refresh button is shown again
                        // while a visit is still needed.
                        mServerVisitNeeded = serverVisitNeeded;
                        mShowRefreshSubscriptionsButton = serverVisitNeeded;
                        mShowRefreshSubscriptionsProgress = false;
                        selectVisibleScreen();
                    }
                });
    }

    @Override
    public void dispose() {
        super.dispose();

        if (mMyTracksSubscription != null) {
            mMyTracksSubscription.unsubscribe();
            mMyTracksSubscription = null;
        }
        if (mMusicPlayerCurrentSongSubscription != null) {
            mMusicPlayerCurrentSongSubscription.unsubscribe();
            mMusicPlayerCurrentSongSubscription = null;
        }
        if (mMusicPlayerPlayingSubscription != null) {
            mMusicPlayerPlayingSubscription.unsubscribe();
            mMusicPlayerPlayingSubscription = null;
        }
        if (mScenarioSubscription != null) {
            mScenarioSubscription.unsubscribe();
            mScenarioSubscription = null;
        }
        if (mDenyAccessWhenServerVisitNeededSubscription != null) {
            mDenyAccessWhenServerVisitNeededSubscription.unsubscribe();
            mDenyAccessWhenServerVisitNeededSubscription = null;
        }
    }

    /**
     * Passing the view that is already attached does nothing; passing null detaches the current
     * view, and passing a new view replaces it.
     */
    public void setView(View view) {
        if (view != mView) {
            final boolean disposingSetView = mView != null;
            if (disposingSetView) {
                // Must save song list state before dispose
                sSongListState = mListView.onSaveInstanceState();

                // Dispose of resources
                mListViewAdapter.dispose();
                mListViewAdapter = null;

                // Clear objects pointing to GUI
                mListView = null;
            }

            // Setup GUI
            mView = view;
            if (mView != null) {
                mListView = (DragSortListView)view.findViewById(R.id.fragment_myPlaylist_songs);
                // The adapter starts from the songs and capacity already stored, so a view
                // attached after emissions shows current data; the same adapter also acts as the
                // list's float view manager, drop, remove and drag-scroll listener.
                mListViewAdapter = new MyPlaylistListViewAdapter(mActivity, mSettingsManager, mListView, mPlaylistSongs, mMyPlaylistCapacity);
                mListView.setFloatViewManager(mListViewAdapter);
                mListView.setDropListener(mListViewAdapter);
                mListView.setRemoveListener(mListViewAdapter);
                mListView.setDragScrollProfile(mListViewAdapter);
                mListView.setAdapter(mListViewAdapter);

                // Later attachments skip the restore, so the saved position is applied to the
                // first view only.
                if (!mSongListStateRestored) {
                    mSongListStateRestored = true;

                    // Restore song list state after adapter has been set
                    if (sSongListState != null) {
                        mListView.onRestoreInstanceState(sSongListState);
                    }
                }
            }
        }
    }

    /**
     * The first matching rule wins. If a server visit is needed, that screen is shown even when
     * logged out. With premium access and an empty list, it is EMPTY_SONG_LIST when
     * mHasEmptySongListScreen is true and CONTENT when it is false.
     */
    private void selectVisibleScreen() {
        if (mServerVisitNeeded) {
            mVisibleScreen = Screen.SERVER_VISIT_NEEDED;

        } else if (mSettingsManager.isLoginLogoutEnabled() && !mScenario.isLoggedIn()) {
            mVisibleScreen = Screen.LOGGED_OUT;

        } else if (!mScenario.isHasPremiumAccess()) {
            if (mSettingsManager.isSubscribeEnabled()) {
                mVisibleScreen = Screen.NO_SUBSCRIPTION;
            } else {
                mVisibleScreen = Screen.NO_SUBSCRIPTION_NO_SUBSCRIBE;
            }

        } else if (mHasEmptySongListScreen && mPlaylistSongs.size() == 0) {
            mVisibleScreen = Screen.EMPTY_SONG_LIST;

        } else {
            mVisibleScreen = Screen.CONTENT;
        }

        mLogger.info("mVisibleScreen = " + mVisibleScreen);

        // All six flags are raised because a change of mVisibleScreen can switch one flag off and
        // another on.
        raisePropertyChanged("ShowServerVisitNeeded");
        raisePropertyChanged("ShowLoggedOut");
        raisePropertyChanged("ShowNoSubscription");
        raisePropertyChanged("SubscribeEnabled");
        raisePropertyChanged("ShowEmptySongList");
        raisePropertyChanged("ShowContent");

        // Refresh these as well
        setShowRefreshSubscriptionsButton(mShowRefreshSubscriptionsButton);
        setShowRefreshSubscriptionsProgress(mShowRefreshSubscriptionsProgress);
    }
    //endregion

    ///////////////////////////////////////////////////////////////////////////
    //region User interactions
    ///////////////////////////////////////////////////////////////////////////

    public boolean canLogin() {
        // Login is offered while the authentication manager reports no logged-in user.
        return !mAuthenticationManager.isUserLoggedIn();
    }

    public void doLogin() {
        // The dialog result is read, but every value falls to the empty default case.
        AuthenticationManager.OpenLoginDialogResult result = mAuthenticationManager.openLoginDialog(mActivity);
        switch (result) {
            default:
                break;
        }
    }

    public boolean canSubscribe() {
        // Subscribing is offered only while a user is logged in.
        return mAuthenticationManager.isUserLoggedIn();
    }

    public void doSubscribe(@Nullable Object sender) {
        // The scenario's can-subscribe flag decides between the subscribe path and the unsubscribe
        // path.
        final boolean canSubscribe = mScenario.isCanSubscribe();
        mLogger.debug("canSubscribe = " + canSubscribe);

        if (canSubscribe) {
            if (mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
                mInterface.onMyTracksPerformAnonymousSubscribe();

            } else {
                SubscriptionsManager.OpenSubscriptionDialogResult result = mSubscriptionsManager.openSubscriptionDialog(mActivity);
                switch (result) {
                    default:
                        break;
                }
            }

        } else if (mSettingsManager.isUnsubscribeEnabled()){
            SubscriptionsManager.OpenUnsubscriptionDialogResult result = mSubscriptionsManager.openUnsubscriptionDialog(mActivity);
            switch (result) {
                default:
                    break;
            }
        }
    }

    private void setShowRefreshSubscriptionsButton(boolean showRefreshSubscriptionsButton) {
        mShowRefreshSubscriptionsButton = showRefreshSubscriptionsButton;
        raisePropertyChanged("ShowRefreshSubscriptionsButton");
    }

    public void doRefreshSubscriptions() {
        // The button is hidden and progress shown before the refresh starts; both stay that way
        // until the server-visit observable emits again.
        mShowRefreshSubscriptionsButton = false;
        mShowRefreshSubscriptionsProgress = true;
        selectVisibleScreen();

        mSubscriptionsManager.refreshSubscriptionInfo();
    }

    private void setShowRefreshSubscriptionsProgress(boolean showRefreshSubscriptionsProgress) {
        mShowRefreshSubscriptionsProgress = showRefreshSubscriptionsProgress;
        raisePropertyChanged("ShowRefreshSubscriptionsProgress");
    }

    private void setSubscriptionScenarioMessage(String message) {
        mSubscriptionScenarioMessage = message;
        raisePropertyChanged("SubscriptionScenarioMessage");
    }

    private void setCoverUrl() {
        // The requested cover size comes from dimension resources in pixels, so the URL asks for
        // an image of that size.
        final int requestedWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.fragment_myplaylist_cover_mixImage_requestedWidth);
        final int requestedHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fragment_myplaylist_cover_mixImage_requestedHeight);
        mCoverUrl = mMusicManager.getPlaylistCoverUrl("MyTracks", requestedWidth, requestedHeight);
        raisePropertyChanged("CoverUrl");
    }

    private void setPlaylistHeaderBackground() {
        // When blurring is turned off, the header background keeps its previous value, which is
        // null until a blur has finished.
        if (mActivity.getResources().getBoolean(R.bool.myPlaylist_header_cover_blur)) {
            int blurRadius = mActivity.getResources().getInteger(R.integer.myPlaylist_header_cover_blurRadius);

            BlurManager.getInstance().getBlur(mCoverUrl, R.drawable.ic_song_placeholder, blurRadius, new BlurManager.BlurListener() {
                @Override
                public void onBlurFailed(@Nullable String url, @DrawableRes int fallbackDrawableResId) {
                    mLogger.warning("setPlaylistHeaderBackground: failed to blur cover, url = " + url + ", fallbackDrawableResId = " + fallbackDrawableResId);
                    // On failure it uses the mytracks_header drawable rather than the fallback id
                    // passed to the callback.
                    mPlaylistHeaderBackground = ContextCompat.getDrawable(mActivity, R.drawable.mytracks_header);
                    raisePropertyChanged("PlaylistHeaderBackground");
                }

                @Override
                public void onBlurReady(@NonNull BitmapDrawable drawable) {
                    mLogger.debug("setPlaylistHeaderBackground: blur ready");
                    mPlaylistHeaderBackground = drawable;
                    raisePropertyChanged("PlaylistHeaderBackground");
                }
            });
        }
    }

    private void setPlaylistCapacity(int capacity) {
        // The virtual capacity for an unlimited playlist is not shown
        if (capacity != 10000) {
            mPlaylistCapacity = mActivity.getString(R.string.myPlaylist_capacity_format, capacity);
            raisePropertyChanged("PlaylistCapacity");
        }
    }

    private void setPlaylistSizeAndDuration() {
        final int size = mPlaylistSongs.size();
        // The durations are summed in an int: songs of 180, 200 and 220 give 600, in whatever unit
        // getDuration returns.
        int duration = 0;
        for (SongForMyTracks songForMyTracks: mPlaylistSongs) {
            duration += songForMyTracks.getSong().getDuration();
        }

        // All three strings come from the same size and total duration, so they stay consistent
        // with each other.
        setPlaylistSize(DateTimeConversions.getPlaylistSizeString(mActivity, size));
        setPlaylistDuration(DateTimeConversions.getPlaylistDurationString(mActivity, duration, mUseDurationLongFormat));
        setPlaylistSizeAndDuration(DateTimeConversions.getPlaylistSizeAndDurationString(mActivity, size, duration, mUseDurationLongFormat));
    }

    private void setPlaylistSize(String playlistSize) {
        mPlaylistSize = playlistSize;
        raisePropertyChanged("PlaylistSize");
    }

    private void setPlaylistDuration(String playlistDuration) {
        mPlaylistDuration = playlistDuration;
        raisePropertyChanged("PlaylistDuration");
    }

    private void setPlaylistSizeAndDuration(String playlistSizeAndDuration) {
        mPlaylistSizeAndDuration = playlistSizeAndDuration;
        raisePropertyChanged("PlaylistSizeAndDuration");
    }

    /**
     * A song is marked playing only when the player is playing and its id equals
     * mCurrentMyPlaylistSongId; every other song is cleared. If several songs share that id, all
     * of them are marked. playerState must not be null.
     */
    private void checkPlayingSong(ISimpleMusicPlayer.PLAYER_STATE playerState) {
        if (mPlaylistSongs != null) {
            final boolean playing = playerState.isPlaying();
            for (SongForMyTracks songForMyTracks: mPlaylistSongs)
                songForMyTracks.setSongPlaying(playing && mCurrentMyPlaylistSongId == songForMyTracks.getSong().getId());
        }
    }

    public boolean canShuffle() {
        // Both the shuffle button and canShuffle follow the mediaPlayback_shuffle_enabled resource
        // read in the constructor.
        return mIsShuffleEnabled;
    }
    public void doShuffle() {
        mLogger.info("");
        // It asks the manager for the opposite of the last shuffled state and passes the current
        // song id; mIsShuffled changes only when the manager emits a new track list.
        mMyTracksManager.setMyPlaylistShuffled(!mIsShuffled, mCurrentMyPlaylistSongId);
    }
    // #endregion

}
