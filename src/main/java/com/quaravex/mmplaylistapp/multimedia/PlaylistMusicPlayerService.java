/*
 * Runs an Android service that owns two lazily created SimpleMusicPlayer instances, one for single
 * songs and one for stepping through a playlist, and stops the playlist player before single-song
 * playback and the single player before playlist playback starts. It keeps the current playlist
 * and current song as shared state, rebuilds the playlist whenever the server playlists map or the
 * capacity-limited MyTracks list emits, and republishes both through BehaviorSubjects. Play,
 * previous and next requests from clients and from start intents go through a debounced
 * PublishSubject and are refused unless the latest Scenario grants premium access. Further
 * subscriptions stop playback when the device goes offline, on logout and when a server visit is
 * needed, and a noisy-audio receiver pauses both players. onCreate must run before init, because
 * init and the objects it builds use the logger set there, and init must run before the playlist
 * methods, because it sets the context and managers they read.
 */
package com.quaravex.mmplaylistapp.multimedia;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.dao.PlaylistPlayerDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;
import com.quaravex.mmplaylistapp.data.PlaylistInfo;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.helpers.DailyAnalyticsHelper;
import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;
import com.quaravex.mmplaylistapp.helpers.iterables.Iterables;
import com.quaravex.mmplaylistapp.helpers.iterables.Predicate;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.NotificationsManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.SongUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PlaylistMusicPlayerService extends Service implements IPlaylistMusicPlayer {

    /**
     * Passed to both SimpleMusicPlayer instances as their progress update interval, in
     * milliseconds.
     */
    public static final int PLAYER_PROGRESS_UPDATE_INTERVAL = 1000; // 1s

    /**
     * Starts as a placeholder with an empty key and no songs; the TextUtils.isEmpty checks on the
     * key treat this as "no playlist chosen yet", which lets the MyTracks subscription adopt its
     * list.
     */
    private PlaylistMusicPlayerPlaylist mCurrentPlaylist = new PlaylistMusicPlayerPlaylist("", "", new ArrayList<Object>(), false);
    /**
     * Replays the latest playlist to each new subscriber; every reassignment of mCurrentPlaylist,
     * in init and in setCurrentPlaylist, is followed by onNext here so subscribers never see a
     * stale playlist.
     */
    private BehaviorSubject<PlaylistMusicPlayerPlaylist> mCurrentPlaylistSubject = BehaviorSubject.create(mCurrentPlaylist);
    /**
     * Receives whatever SongUtils.getQueenSong returns for the current song object, including when
     * the current song is cleared to null.
     */
    private BehaviorSubject<QueenSong> mPlaylistPlayerCurrentSongSubject = BehaviorSubject.create(QueenSong.Empty);

    /**
     * Collects play/pause, previous and next requests from bound clients and from start intents,
     * so all of them pass through one debounced, main-thread pipeline.
     */
    private final PublishSubject<PlaybackControl> mPlaybackControlSubject = PublishSubject.create();
    private Subscription mPlaybackControlSubscription;

    /**
     * Read when a song completes (checkForRepeat), when moving to the next song and when the
     * capacity gate in requestPlaylistPlayerPlayPauseSong finds an index past the limit.
     */
    private PLAYER_REPEAT_TYPE mPlaylistPlayerRepeatType = PLAYER_REPEAT_TYPE.NONE;

    /**
     * Handed to every client in onBind; it gives them this service instance directly.
     */
    private final IBinder mBinder = new PlaylistMusicPlayerBinder();

    private Context mAppContext;
    private IAndroidLogger mLogger;
    /**
     * Set at the end of init so a second init call does not subscribe everything a second time.
     */
    private boolean isInitialized;

    private AuthenticationManager mAuthenticationManager;
    private SubscriptionsManager mSubscriptionsManager;
    private ScenarioManager mScenarioManager;
    private QueenApiManager mQueenApiManager;
    private MyTracksManager mMyTracksManager;
    private MusicManager mMusicManager;
    private PlaylistPlayerDaoManager mPlaylistPlayerDaoManager;

    private DailyAnalyticsHelper mDailyAnalyticsHelper;

    /**
     * Null until the first single-player getter call creates it; isSinglePlayerCreated tests this
     * field without creating it.
     */
    private ISimpleMusicPlayer mSingleSongMusicPlayer;
    /**
     * Null until getPlaylistSongMusicPlayer creates it and wires its state and current-song
     * subscriptions; isPlaylistPlayerCreated tests this field without creating it.
     */
    private ISimpleMusicPlayer mPlaylistSongMusicPlayer;

    /**
     * Mirrors whether startForeground has been called, which makes setupAsForeground and
     * stopBeingForeground safe to repeat.
     */
    private boolean isForeground;
    private NotificationsManager mNotificationsManager;

    /**
     * Keyed by playlist key and replaced on every emission of the playlists subscription; it stays
     * null until the first emission, so any lookup by key for other than MyTracks depends on it.
     */
    private Map<String, PlaylistInfo<QueenPlaylistEntry>> mPlaylists;
    /**
     * The first myTracksCapacity songs of the MyTracks list, playable or not;
     * requestPlaylistPlayerPlayPause resolves MyTracks positions against this list.
     */
    private List<SongForMyTracks> mMyPlaylist;
    /**
     * The songs of mMyPlaylist whose file status equals 2; this subset, not mMyPlaylist, becomes
     * the song list of the "MyTracks" current playlist.
     */
    private List<SongForMyTracks> mMyPlaylistPlayable;
    private PlaylistInfo<SongForMyTracks> mMyPlaylistInfo;

    /**
     * The selected song object taken from the current playlist's list (a QueenPlaylistEntry or a
     * SongForMyTracks in the branches below), or null; it is compared by reference in
     * setCurrentSong and in the decoded-file toggle check.
     */
    private Object mCurrentSong;

    private Subscription mEnforceFullAccessScenarioSubscription;

    private Subscription mStopStreamingOnOfflineSubscription;

    private Subscription mStopPlaylistPlayerOnLogoutSubscription;

    private Subscription mStopPlaylistPlayerOnServerVisitSubscription;

    private Handler mAnalyticsHandler;

    /**
     * False until the first Scenario arrives, so executePlaybackControl rejects every control
     * request until then.
     */
    private boolean mHasPremiumAccess;
    /**
     * Set from a string resource when the scenario subscription is built, then replaced by each
     * Scenario's own message.
     */
    private String mPlaySongNotAvailableMessage;

    private Subscription mMyTracksSubscription;
    private Subscription mPlaylistsSubscription;
    private Subscription mPlaylistPlayerStateSubscription;
    private Subscription mPlaylistPlayerCurrentSongSubscription;

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Wires dependencies and subscriptions once, then restores the last stored playlist.
     * Subscriptions are set up before the stored playlist is read, so if the playlists map or
     * MyTracks data has already arrived when the stored playlist is delivered, the playlist is
     * rebuilt from live data rather than from the snapshot. The restored first song is only
     * selected, never played.
     */
    @Override
    public void init(Context context,
                     DailyAnalyticsHelper dailyAnalyticsHelper,
                     AuthenticationManager authenticationManager,
                     QueenApiManager queenApiManager,
                     SubscriptionsManager subscriptionsManager,
                     ScenarioManager scenarioManager,
                     MyTracksManager myTracksManager,
                     MusicManager musicManager,
                     Gson gson,
                     DaoSession playlistSongDaoSession,
                     Handler analyticsHandler) {
        // Repeated calls return here, keeping the first set of dependencies and avoiding duplicate
        // subscriptions.
        if (isInitialized) {
            return;
        }
        // The application context is kept so the field does not hold on to whichever context the
        // caller passed.
        mAppContext = context.getApplicationContext();

        mDailyAnalyticsHelper = dailyAnalyticsHelper;
        mAuthenticationManager = authenticationManager;
        mQueenApiManager = queenApiManager;
        mSubscriptionsManager = subscriptionsManager;
        mScenarioManager = scenarioManager;
        mMyTracksManager = myTracksManager;
        mMusicManager = musicManager;

        // Uses mLogger, which is only assigned in onCreate, so init must not run before the
        // service is created.
        mPlaylistPlayerDaoManager = new PlaylistPlayerDaoManager(mLogger, gson, playlistSongDaoSession);

        mAnalyticsHandler = analyticsHandler;

        mNotificationsManager = new NotificationsManager(mAppContext, mLogger, mAuthenticationManager, mSubscriptionsManager, this);

        // Also builds the playback-control pipeline and the scenario subscription, both of which
        // read mAppContext assigned above.
        setupSubscriptions();

        // Only a stored playlist with a non-empty key and at least one song is restored; anything
        // else leaves the empty placeholder in place.
        mPlaylistPlayerDaoManager.loadStoredPlaylist().subscribe(new Observer<PlaylistMusicPlayerPlaylist>() {
            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable e) {
                mLogger.warning("loadStoredPlaylist error = " + e.getCause());
            }

            @Override
            public void onNext(PlaylistMusicPlayerPlaylist storedPlaylist) {
                String playlistKey = storedPlaylist.getKey();
                List<?> playlistSongs = storedPlaylist.getSongs();
                mLogger.info("loadStoredPlaylist: key = " + playlistKey + ", songs = " + playlistSongs.size());
                if (!TextUtils.isEmpty(playlistKey) && playlistSongs.size() != 0) {
                    // With live data for the key, setCurrentPlaylist rebuilds and re-stores the
                    // playlist; otherwise the stored snapshot is used as is. Example: a stored
                    // "MyTracks" playlist arriving before MyTracks data keeps the snapshot, and
                    // the next MyTracks emission replaces it because
                    // shallUpdateCurrentPlaylistWithMyPlaylist accepts the MyTracks key.
                    if (isPlaylistInfoAvailable(playlistKey)) {
                        setCurrentPlaylist(playlistKey);
                    } else {
                        mCurrentPlaylist = storedPlaylist;
                        mCurrentPlaylistSubject.onNext(mCurrentPlaylist);
                    }
                    // check that user didn't start another song in the meantime
                    if (mCurrentSong == null) {
                        // Selects the first stored song without starting playback, so the UI has a
                        // current song after a restart.
                        setCurrentSong(playlistSongs.get(0));
                    }
                }
            }
        });

        isInitialized = true;
    }

    /**
     * MyTracks needs both the info and the playable list, because setCurrentPlaylist reads the
     * name and shuffle flag from one and the songs from the other; other keys need an entry in
     * mPlaylists.
     */
    private boolean isPlaylistInfoAvailable(String playlistKey) {
        if (playlistKey.equals("MyTracks")) {
            return mMyPlaylistInfo != null && mMyPlaylistPlayable != null;
        }
        return mPlaylists != null && mPlaylists.get(playlistKey) != null;
    }

    private void setupSubscriptions() {
        // Runs first so mPlaySongNotAvailableMessage has its resource default before any control
        // request can be executed.
        setupEnforceFullAccessScenarioSubscription();
        setupPlaybackControlSubscription();
        setupStopStreamingOnOfflineSubscription();
        setupStopPlaylistPlayerOnLogoutSubscription();
        setupStopPlaylistPlayerOnServerVisitNeededSubscription();
        setupPlaylistsSubscription();
        setupMyTracksSubscription();
    }

    /**
     * Releases the notifications manager, every subscription and both players; onDestroy calls it
     * after unregistering the noisy-audio receiver.
     */
    @Override
    public void dispose() {
        if (mNotificationsManager != null) {
            mNotificationsManager.dispose();
        }

        if (mEnforceFullAccessScenarioSubscription != null) {
            mEnforceFullAccessScenarioSubscription.unsubscribe();
            mEnforceFullAccessScenarioSubscription = null;
        }

        if (mStopStreamingOnOfflineSubscription != null) {
            mStopStreamingOnOfflineSubscription.unsubscribe();
            mStopStreamingOnOfflineSubscription = null;
        }

        if (mStopPlaylistPlayerOnLogoutSubscription != null) {
            mStopPlaylistPlayerOnLogoutSubscription.unsubscribe();
            mStopPlaylistPlayerOnLogoutSubscription = null;
        }

        if (mStopPlaylistPlayerOnServerVisitSubscription != null) {
            mStopPlaylistPlayerOnServerVisitSubscription.unsubscribe();
            mStopPlaylistPlayerOnServerVisitSubscription = null;
        }

        if (mSingleSongMusicPlayer != null) {
            mSingleSongMusicPlayer.dispose();
        }
        if (mPlaylistSongMusicPlayer != null) {
            mPlaylistSongMusicPlayer.dispose();
        }
        if (mPlaylistPlayerStateSubscription != null) {
            mPlaylistPlayerStateSubscription.unsubscribe();
        }
        if (mPlaylistPlayerCurrentSongSubscription != null) {
            mPlaylistPlayerCurrentSongSubscription.unsubscribe();
        }
        if (mPlaybackControlSubscription != null) {
            mPlaybackControlSubscription.unsubscribe();
            mPlaybackControlSubscription = null;
        }
        if (mPlaylistsSubscription != null) {
            mPlaylistsSubscription.unsubscribe();
            mPlaylistsSubscription = null;
        }

        if (mMyTracksSubscription != null) {
            mMyTracksSubscription.unsubscribe();
        }
    }

    /**
     * The logger is fetched here, before init, because init and the objects it constructs log
     * through it.
     */
    @Override
    public void onCreate() {
        mLogger = MainApplication.getMainApplication().getSettingsManager().getLogger();
        mLogger.info("onCreate");
        // Paired with unregisterNoisyAudioStreamReceiver in onDestroy.
        registerNoisyAudioStreamReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLogger.info("Received start id " + startId + ": " + intent);
        // The intent action names a PlaybackControl; actions that fromValue does not recognise
        // return null and are ignored. Recognised ones take the same debounced path as client
        // requests.
        PlaybackControl playbackControl = PlaybackControl.fromValue(intent.getAction());
        if (playbackControl != null) {
            requestPlaylistPlayerPlaybackControl(playbackControl);
        }

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mLogger.info("onBind");
        return mBinder;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mLogger.info("onUnbind");
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        mLogger.info("onRebind");
    }

    /**
     * Unregisters the receiver first, then tears down subscriptions and players through dispose.
     */
    @Override
    public void onDestroy() {
        mLogger.info("onDestroy");
        unregisterNoisyAudioStreamReceiver();
        dispose();
    }

    /**
     * Returns true only when this call actually promoted the service; while already in the
     * foreground the new notification is ignored and false is returned.
     */
    @Override
    public boolean setupAsForeground(int notificationId, Notification notification) {
        if (!isForeground) {
            startForeground(notificationId, notification);
            isForeground = true;
            return true;
        }
        return false;
    }

    /**
     * stopForeground(true) also removes the notification that was shown with startForeground.
     */
    @Override
    public void stopBeingForeground() {
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    // singleSong

    private ISimpleMusicPlayer getSingleSongMusicPlayer() {
        // Created on first use with a null preference key, unlike the playlist player; every
        // single-player getter below goes through here and so creates the player, while
        // isSinglePlayerCreated checks without creating it.
        if (mSingleSongMusicPlayer == null) {
            mSingleSongMusicPlayer = new SimpleMusicPlayer(mAppContext, mLogger, mAnalyticsHandler, PLAYER_PROGRESS_UPDATE_INTERVAL, null);
        }
        return mSingleSongMusicPlayer;
    }

    @Override
    public boolean isSinglePlayerCreated() {
        return mSingleSongMusicPlayer != null;
    }

    /**
     * This and the following single-player methods delegate to the lazily created single player.
     */
    @Override
    public ISimpleMusicPlayer.PLAYER_STATE getSinglePlayerState() {
        return getSingleSongMusicPlayer().getPlayerState();
    }

    @Override
    public Observable<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> getSinglePlayerStateObservable() {
        return getSingleSongMusicPlayer().getPlayerStateObservable();
    }

    @Override
    public ISimpleMusicPlayer.ERROR_REASON getSinglePlayerErrorReason() {
        return getSingleSongMusicPlayer().getErrorReason();
    }

    @Override
    public Observable<QueenSong> getSinglePlayerCurrentSongObservable() {
        return getSingleSongMusicPlayer().getCurrentSongObservable();
    }

    @Override
    public long getSinglePlayerCurrentPlayingSongId() {
        return getSingleSongMusicPlayer().getCurrentPlayingSongId();
    }

    @Override
    public Observable<Long> getSinglePlayerCurrentPlayingSongIdObservable() {
        return getSingleSongMusicPlayer().getCurrentPlayingSongIdObservable();
    }

    @Override
    public Observable<Pair<Long, Integer>> getSinglePlayerProgressInPercentageObservable() {
        return getSingleSongMusicPlayer().getProgressInPercentageObservable();
    }

    @Override
    public Observable<Pair<Long, Integer>> getSinglePlayerProgressInSecondsObservable() {
        return getSingleSongMusicPlayer().getProgressInSecondsObservable();
    }

    @Override
    public boolean isSinglePlayerPlayingPlaylistSong(String playlistKey, QueenSong playlistSong) {
        return getSingleSongMusicPlayer().isPlayingPlaylistSong(playlistKey, playlistSong);
    }

    /**
     * The stop flag passed here is the same one used by every stop call in this service.
     */
    @Override
    public void stopSinglePlayerMusicPlayer() {
        getSingleSongMusicPlayer().requestStop(true);
    }

    /**
     * Stops the playlist player first so the two players do not play together; this also creates
     * the playlist player and its subscriptions if it did not exist yet.
     */
    @Override
    public void requestSinglePlayerPlayPause(String playlistKey, QueenSong queenSong, boolean pauseEnabled, boolean streamingPauseEnabled) {
        // singleSong player play/pause
        getPlaylistSongMusicPlayer().requestStop(true);
        // Single-song requests are always recorded with the USER trigger.
        getSingleSongMusicPlayer().requestPlayPauseStreaming(playlistKey, queenSong, pauseEnabled, PlaybackTrigger.USER, streamingPauseEnabled);
    }

    @Override
    public void requestSinglePlayerPause() {
        getSingleSongMusicPlayer().requestPause();
    }

    // playlistSong

    private ISimpleMusicPlayer getPlaylistSongMusicPlayer() {
        // On first creation the playlist player gets its own preference key and two subscriptions;
        // both use retry(), which resubscribes after an upstream error instead of ending the
        // subscription.
        if (mPlaylistSongMusicPlayer == null) {
            mPlaylistSongMusicPlayer = new SimpleMusicPlayer(mAppContext, mLogger, mAnalyticsHandler, PLAYER_PROGRESS_UPDATE_INTERVAL, PLAYLIST_SONG_MUSIC_PLAYER_STATE_PREFERENCE_KEY);

            // State changes go to mPlaylistPlayerStateObserver, which advances on completion and
            // shows toasts on errors.
            mPlaylistPlayerStateSubscription = mPlaylistSongMusicPlayer.getPlayerStateObservable()
                    .retry()
                    .subscribe(mPlaylistPlayerStateObserver);

            // Keeps mCurrentSong in step with the player: each QueenSong the player reports is
            // mapped back to the matching object in the current playlist and set as current on the
            // main thread.
            mPlaylistPlayerCurrentSongSubscription = mPlaylistSongMusicPlayer.getCurrentSongObservable()
                    .retry()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<QueenSong, Object>() {
                        @Override
                        public Object call(QueenSong queenSong) {
                            // The match is by song id against the current playlist's list, so the
                            // emitted object is the playlist's own entry type rather than the bare
                            // QueenSong.
                            Object song = SongUtils.findSongObjectById(mCurrentPlaylist.getSongs(), queenSong.getId());
                            mLogger.info("mPlaylistPlayerCurrentSongSubscription song transformed into = " + song.getClass());
                            return song;
                        }
                    })
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.warning("mPlaylistPlayerCurrentSongSubscription error = " + e.toString());
                        }

                        @Override
                        public void onNext(Object song) {
                            setCurrentSong(song);
                        }
                    });
        }
        return mPlaylistSongMusicPlayer;
    }

    /**
     * Passed to the playlist player; the single player receives null instead.
     */
    public static final String PLAYLIST_SONG_MUSIC_PLAYER_STATE_PREFERENCE_KEY = "PlaylistSongMusicPlayerState";

    /**
     * Reacts to playlist player state: COMPLETED moves on according to the repeat type, ERROR
     * shows a toast chosen by the error reason.
     */
    Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> mPlaylistPlayerStateObserver = new Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>>() {
        @Override
        public void onCompleted() {
            mLogger.debug("mPlaylistPlayerStateObserver");
        }

        @Override
        public void onError(Throwable e) {
            mLogger.warning("mPlaylistPlayerStateObserver: error = " + e);
        }

        @Override
        public void onNext(Pair<Long, ISimpleMusicPlayer.PLAYER_STATE> pair) {
            // Any exception is caught and logged so one bad state update does not terminate this
            // subscription.
            try {
                ISimpleMusicPlayer.PLAYER_STATE playerState = pair.second;
                mLogger.info("mPlaylistPlayerStateObserver: playerState = " + playerState);
                // Completion is the only state that advances the playlist automatically, with the
                // PLAYLIST trigger.
                if (playerState == ISimpleMusicPlayer.PLAYER_STATE.COMPLETED) {
                    boolean startedPlayingNextSong = checkForRepeat();
                    mLogger.debug("mPlaylistPlayerStateObserver: check for repeat, "
                            + "playerState = " + playerState
                            + ", startedPlayingNextSong = " + startedPlayingNextSong);
                }
                if (playerState == ISimpleMusicPlayer.PLAYER_STATE.ERROR) {
                    // The reason is read from the player after it reports ERROR, and picks the
                    // toast text below.
                    ISimpleMusicPlayer.ERROR_REASON errorReason = getPlaylistSongMusicPlayer().getErrorReason();
                    mLogger.warning("mPlaylistPlayerStateObserver: playerState = " + playerState
                            + ", errorReason = " + errorReason);
                    switch (errorReason) {
                        // A start timeout gets its own message with a 3500 ms toast; every other
                        // reason uses the no-server-response message with the default duration.
                        case PLAYBACK_START_TIMEOUT:
                            UiUtils.showSuperToastWithDuration(mAppContext,
                                    mAppContext.getResources().getString(R.string.playlistPlayer_playbackStreaming_errorTimeout),
                                    SuperToast.Icon.Dark.INFO,
                                    SuperToast.IconPosition.LEFT,
                                    3500);
                            break;
                        default:
                            UiUtils.showSuperToast(mAppContext,
                                    mAppContext.getResources().getString(R.string.playlistPlayer_playbackStreaming_errorNoServerResponse),
                                    SuperToast.Icon.Dark.INFO,
                                    SuperToast.IconPosition.LEFT);
                            break;
                    }
                }
            } catch (Exception e) {
                mLogger.warning("mPlaylistPlayerStateObserver: exception = " + e.getCause());
            }
        }
    };

    // repeat

    private boolean checkForRepeat() {
        // Decides what follows a finished song. NONE and PLAYLIST both go to
        // requestPlaylistPlayerPlayNext, which itself wraps to the first song only for PLAYLIST;
        // SINGLE replays the current song and always reports true. Any other repeat type returns
        // false without acting.
        boolean startedPlayingNextSong = false;
        if (mPlaylistPlayerRepeatType == PLAYER_REPEAT_TYPE.NONE
                || mPlaylistPlayerRepeatType == PLAYER_REPEAT_TYPE.PLAYLIST) {
            mLogger.debug("no or playlist repeat, requestPlaylistPlayerPlayNext!");
            startedPlayingNextSong = requestPlaylistPlayerPlayNext(PlaybackTrigger.PLAYLIST);
        } else if (mPlaylistPlayerRepeatType == PLAYER_REPEAT_TYPE.SINGLE) {
            mLogger.debug("repeat single");
            requestPlaylistPlayerPlayPauseCurrentSongInPlaylist(false, PlaybackTrigger.PLAYLIST);
            startedPlayingNextSong = true;
        }
        return startedPlayingNextSong;
    }

    // playlist updates

    private void setupPlaylistsSubscription() {
        // Each emission replaces the playlists map and, if a non-MyTracks playlist is current,
        // rebuilds it so its songs and shuffle flag follow the new data.
        mPlaylistsSubscription = mQueenApiManager.getQueenPlaylistsOrderedCachingObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Map<String, PlaylistInfo<QueenPlaylistEntry>>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mPlaylistsSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mPlaylistsSubscription, error = " + e.toString());
                    }

                    @Override
                    public void onNext(Map<String, PlaylistInfo<QueenPlaylistEntry>> playlists) {
                        mLogger.debug("mPlaylistsSubscription");
                        mPlaylists = playlists;
                        String currentPlaylistKey = mCurrentPlaylist.getKey();
                        // MyTracks is skipped because it is rebuilt by the MyTracks subscription;
                        // an empty key means no playlist has been chosen, so there is nothing to
                        // rebuild.
                        if (!TextUtils.isEmpty(currentPlaylistKey) && !currentPlaylistKey.equals("MyTracks")) {
                            setCurrentPlaylist(currentPlaylistKey);
                        }
                    }
                });
    }

    // myTracks updates

    private void setupMyTracksSubscription() {
        // combineLatest emits only after both the ordered MyTracks list and the capacity have
        // emitted once, then again whenever either changes, always pairing the latest of each.
        mMyTracksSubscription = Observable.combineLatest(
                mMyTracksManager.getMyTracksOrderedSubject(),
                mMyTracksManager.getMyTracksCapacityCachingObservable(),
                new Func2<PlaylistInfo<SongForMyTracks>, Integer, Pair<PlaylistInfo<SongForMyTracks>, Integer>>() {
                    @Override
                    public Pair<PlaylistInfo<SongForMyTracks>, Integer> call(PlaylistInfo<SongForMyTracks> playlistInfo, Integer myTracksCapacity) {
                        return new Pair<>(playlistInfo, myTracksCapacity);
                    }
                }
        )
                .subscribe(new Observer<Pair<PlaylistInfo<SongForMyTracks>, Integer>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMyTracksSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMyTracksSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(Pair<PlaylistInfo<SongForMyTracks>, Integer> pair) {
                        mMyPlaylistInfo = pair.first;
                        List<SongForMyTracks> myPlaylistSongs = mMyPlaylistInfo.getSongs();
                        boolean isMyPlayistShuffled = mMyPlaylistInfo.isShuffled();
                        int myTracksCapacity = pair.second;

                        // Must run before the log line below, which reads the sizes of the lists
                        // it rebuilds.
                        updateMyPlaylist(myTracksCapacity);

                        mLogger.debug("mMyTracksSubscription: myPlaylistSongs = " + myPlaylistSongs.size()
                                        + ": isShuffled = " + isMyPlayistShuffled
                                        + ", myTracksCapacity = " + myTracksCapacity
                                        + ", mMyPlaylist = " + mMyPlaylist.size()
                                        + ", mMyPlaylistPlayable = " + mMyPlaylistPlayable.size()
                        );

                        // Only an empty or MyTracks current playlist is replaced; while another
                        // playlist is current, the MyTracks lists are still refreshed but playback
                        // is not touched.
                        if (shallUpdateCurrentPlaylistWithMyPlaylist()) {
                            boolean hasToCheckIfPlaybackCanContinue = false;
                            // If the current MyTracks song is no longer in the playable list (cut
                            // by capacity, removed, or file status not 2), playback has to move to
                            // another song.
                            if (mCurrentSong instanceof SongForMyTracks) {
                                SongForMyTracks currentSong = (SongForMyTracks) mCurrentSong;
                                long currentSongId = currentSong.getSong().getId();
                                SongForMyTracks myPlaylistPlayableSong = SongUtils.findSongForMyTracksById(mMyPlaylistPlayable, currentSongId);
                                boolean isCurrentSongInPlayable = myPlaylistPlayableSong != null;
                                hasToCheckIfPlaybackCanContinue = !isCurrentSongInPlayable;
                            }
                            Object suppostedNextSong = null;
                            if (hasToCheckIfPlaybackCanContinue) {
                                // The next song is found before the playlist is replaced, because
                                // findSupposedNextSong looks up the current song's position in the
                                // old list, where it is still present.
                                suppostedNextSong = findSupposedNextSong();
                            }
                            // Replaces the current playlist with the playable list, stores it and
                            // publishes it.
                            setCurrentPlaylist("MyTracks");
                            if (hasToCheckIfPlaybackCanContinue) {
                                // Now resolves the planned next song against the new list, playing
                                // it if the player is playing or just selecting it otherwise.
                                tryContinuePlayBackWithSupposedNextSong(suppostedNextSong);
                            }
                            List<?> playlistSongs = mCurrentPlaylist.getSongs();
                            // With no current song, the first playable song is selected without
                            // starting playback.
                            if (mCurrentSong == null && playlistSongs.size() > 0) {
                                setCurrentSong(playlistSongs.get(0));
                            }
                            // An empty playable list clears the current song.
                            if (playlistSongs.size() == 0) {
                                setCurrentSong(null);
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds both MyTracks lists from the latest info. Example: 10 songs with capacity 6 keep
     * the first 6 in mMyPlaylist; if 4 of those have file status 2, mMyPlaylistPlayable holds
     * those 4 in the same order.
     */
    private void updateMyPlaylist(int myTracksCapacity) {
        List<SongForMyTracks> fullMyPlaylist = mMyPlaylistInfo.getSongs();
        // take keeps the stored order, so the capacity limit drops songs from the end of the list.
        mMyPlaylist = Iterables.monoFrom(fullMyPlaylist).take(myTracksCapacity).toList();
        mMyPlaylistPlayable = Iterables.monoFrom(mMyPlaylist).where(new Predicate<SongForMyTracks>() {
            @Override
            public Boolean call(SongForMyTracks song) {
                return song.getFileStatus().intValue() == 2;
            }
        }).toList();
    }

    /**
     * True when no playlist is chosen yet (empty key) or MyTracks is already current; false for
     * any other playlist.
     */
    private boolean shallUpdateCurrentPlaylistWithMyPlaylist() {
        boolean shallUpdateCurrentPlaylist;
        if (TextUtils.isEmpty(mCurrentPlaylist.getKey())) {
            shallUpdateCurrentPlaylist = true;
            mLogger.debug("no current playlist, update mCurrentPlaylist");
        } else if (mCurrentPlaylist.getKey().equals("MyTracks")) {
            shallUpdateCurrentPlaylist = true;
            mLogger.debug("playing my playlist, update mCurrentPlaylist");
        } else {
            shallUpdateCurrentPlaylist = false;
            mLogger.debug("not playing my playlist, not updating mCurrentPlaylist");
        }
        return shallUpdateCurrentPlaylist;
    }

    /**
     * Works on the old playlist. Example: in [A, B, C] with current B it returns C; with current C
     * and PLAYLIST repeat it returns A; otherwise null.
     */
    private Object findSupposedNextSong() {
        Object suppostedNextSong = null;
        if (hasPlaylistPlayerNext()) {
            suppostedNextSong = getNext();
        } else if (getPlaylistPlayerRepeatType() == PLAYER_REPEAT_TYPE.PLAYLIST) {
            suppostedNextSong = mCurrentPlaylist.getSongs().get(0);
            // With PLAYLIST repeat in a one-song list, the first song is the current song that is
            // being removed, so there is nothing to continue with.
            if (mCurrentSong == suppostedNextSong) {
                suppostedNextSong = null;
            }
        }
        return suppostedNextSong;
    }

    /**
     * Finds the planned song in the new list by SongUtils.indexOfSongObject; when it is no longer
     * there, the first song of the new list is used instead, and with no planned song at all
     * playback stops and the current song is cleared.
     */
    private void tryContinuePlayBackWithSupposedNextSong(Object suppostedNextSong) {
        Object nextSong = null;
        if (suppostedNextSong != null) {
            List<?> playlistSongs = mCurrentPlaylist.getSongs();
            int nextSongIndex = SongUtils.indexOfSongObject(playlistSongs, suppostedNextSong);
            if (nextSongIndex != -1) {
                nextSong = playlistSongs.get(nextSongIndex);
            } else if (playlistSongs.size() > 0) {
                // Example: planned C but C was removed as well, and the new list is [A, B], so A
                // is used.
                nextSong = playlistSongs.get(0);
            }
        }

        if (nextSong != null) {
            // If the player is playing, the replacement starts playing with the PLAYLIST trigger;
            // otherwise it only becomes the selected song.
            if (isPlaylistPlayerPlaying()) {
                requestPlaylistPlayerPlayPauseSong(nextSong,
                        false,
                        PlaybackTrigger.PLAYLIST,
                        false);
            } else {
                setCurrentSong(nextSong);
            }
        } else {
            if (isPlaylistPlayerPlaying()) {
                getPlaylistSongMusicPlayer().requestStop(true);
            }
            setCurrentSong(null);
        }
    }

    // playlistPlayer

    @Override
    public boolean isPlaylistPlayerCreated() {
        // Checks the field directly so callers can ask without creating the player.
        return mPlaylistSongMusicPlayer != null;
    }

    /**
     * Tests creation first so a status query does not create the player and its subscriptions.
     */
    private boolean isPlaylistPlayerPlaying() {
        return isPlaylistPlayerCreated() && getPlaylistSongMusicPlayer().getPlayerState().isPlaying();
    }

    // playlists

    @Override
    public Observable<PlaylistMusicPlayerPlaylist> getCurrentPlaylistObservable() {
        // Replays the latest playlist immediately on subscription.
        return mCurrentPlaylistSubject;
    }

    @Override
    public String getCurrentPlaylistKey() {
        return mCurrentPlaylist.getKey();
    }

    /**
     * Precondition: for MyTracks, mMyPlaylistInfo must be set, and for other keys mPlaylists must
     * hold the key; isPlaylistInfoAvailable checks exactly these. MyTracks uses the playable
     * subset as its songs while the name and shuffle flag come from the info.
     */
    private void setCurrentPlaylist(String playlistKey) {
        PlaylistInfo<?> playlistInfo;
        List<?> playlistSongs;
        if (playlistKey.equals("MyTracks")) {
            playlistInfo = mMyPlaylistInfo;
            playlistSongs = mMyPlaylistPlayable;
        } else {
            playlistInfo = mPlaylists.get(playlistKey);
            playlistSongs = (List<?>) playlistInfo.getSongs();
        }
        mCurrentPlaylist = new PlaylistMusicPlayerPlaylist(playlistKey, playlistInfo.getName(), playlistSongs, playlistInfo.isShuffled());
        // Each rebuilt playlist is persisted before it is published; init reads it back through
        // loadStoredPlaylist.
        mPlaylistPlayerDaoManager.storePlaylist(mCurrentPlaylist);
        mCurrentPlaylistSubject.onNext(mCurrentPlaylist);
    }

    // songs

    @Override
    public Observable<QueenSong> getCurrentSongObservable() {
        // Emits the QueenSong of the current song, replaying the latest one to new subscribers.
        return mPlaylistPlayerCurrentSongSubject;
    }

    // playlistPlayer

    @Override
    public Observable<QueenSong> getPlaylistPlayerCurrentSongObservable() {
        // Unlike getCurrentSongObservable, this is the player's own stream, which only changes
        // when the player reports a new song.
        return getPlaylistSongMusicPlayer().getCurrentSongObservable();
    }

    @Override
    public long getPlaylistPlayerCurrentPlayingSongId() {
        return getPlaylistSongMusicPlayer().getCurrentPlayingSongId();
    }

    @Override
    public Observable<Long> getPlaylistPlayerCurrentPlayingSongIdObservable() {
        return getPlaylistSongMusicPlayer().getCurrentPlayingSongIdObservable();
    }

    @Override
    public Observable<Pair<Long, Integer>> getPlaylistPlayerProgressInPercentageObservable() {
        return getPlaylistSongMusicPlayer().getProgressInPercentageObservable()
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Pair<Long, Integer>> getPlaylistPlayerProgressInSecondsObservable() {
        return getPlaylistSongMusicPlayer().getProgressInSecondsObservable()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Publishes only on a change of object reference; setting the same object again only logs, so
     * repeated selections do not re-emit.
     */
    private void setCurrentSong(Object currentSong) {
        if (mCurrentSong == currentSong) {
            mLogger.info("TOPS_PLAYBACK", "same song = " + currentSong);
        } else {
            mCurrentSong = currentSong;
            // Both playlist entry types are reduced to their QueenSong for subscribers; a null
            // song is passed on the same way.
            QueenSong queenSong = SongUtils.getQueenSong(mCurrentSong);
            if (currentSong == null) {
                mLogger.info("TOPS_PLAYBACK", "song null");
            } else if (queenSong != null) {
                mLogger.info("TOPS_PLAYBACK", "song = " + currentSong.getClass().getSimpleName() + " "
                        + queenSong.getId()
                        + " " + queenSong.getTitle()
                );
            } else {
                mLogger.warning("TOPS_PLAYBACK", "song not null and queenSong null");
            }
            mPlaylistPlayerCurrentSongSubject.onNext(queenSong);
        }
    }

    @Override
    public ISimpleMusicPlayer.PLAYER_STATE getPlaylistPlayerState() {
        return getPlaylistSongMusicPlayer().getPlayerState();
    }

    @Override
    public Observable<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> getPlaylistPlayerStateObservable() {
        return getPlaylistSongMusicPlayer().getPlayerStateObservable();
    }

    @Override
    public ISimpleMusicPlayer.ERROR_REASON getPlaylistPlayerErrorReason() {
        return getPlaylistSongMusicPlayer().getErrorReason();
    }

    private void setupEnforceFullAccessScenarioSubscription() {
        // The resource message is the default until the first Scenario replaces it.
        mPlaySongNotAvailableMessage = mAppContext.getString(R.string.playSongMessage);
        mEnforceFullAccessScenarioSubscription = mScenarioManager.getScenarioCachingObservable()
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mEnforceFullAccessScenarioSubscription onError = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("mEnforceFullAccessScenarioSubscription onNext, scenario = " + scenario.toString());
                        // Each Scenario overwrites both values, so losing premium access takes
                        // effect on the next control request.
                        mHasPremiumAccess = scenario.isHasPremiumAccess();
                        mPlaySongNotAvailableMessage = scenario.getPlaySongMessage();
                    }
                });
    }

    @Override
    public boolean isPlaylistPlayerPlayingPlaylistSong(String playlistKey, QueenSong playlistSong) {
        return getPlaylistSongMusicPlayer().isPlayingPlaylistSong(playlistKey, playlistSong);
    }

    /**
     * Only queues the request; it runs after the debounce window in
     * setupPlaybackControlSubscription, not during this call.
     */
    @Override
    public void requestPlaylistPlayerPlaybackControl(PlaybackControl playbackControl) {
        mPlaybackControlSubject.onNext(playbackControl);
    }

    public void setupPlaybackControlSubscription() {
        int mPlaybackControlDebounceMillis = mAppContext.getResources().getInteger(R.integer.playbackControlDebounceMillis);
        // debounce keeps only the last request of a burst. Example: with a configured value of
        // 500, three NEXT taps 100 ms apart run one NEXT, 500 ms after the last tap, so one song
        // is skipped rather than three. Execution is moved to the main thread.
        mPlaybackControlSubscription = mPlaybackControlSubject
                .debounce(mPlaybackControlDebounceMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PlaybackControl>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("TOPS_PLAYBACK", "mPlaybackControlSubscription error = " + e.toString());
                    }

                    @Override
                    public void onNext(PlaybackControl playbackControl) {
                        // Catching here keeps the pipeline subscribed even if one control fails.
                        try {
                            executePlaybackControl(playbackControl);
                        } catch (Exception e) {
                            mLogger.error("TOPS_PLAYBACK", "mPlaybackControlSubscription onNext exception = " + e.toString());
                        }
                    }
                });
    }

    public void executePlaybackControl(PlaybackControl playbackControl) {
        // Without premium access the control is dropped and only the scenario message is shown.
        if (!mHasPremiumAccess) {
            UiUtils.showSuperToast(mAppContext,
                    mPlaySongNotAvailableMessage,
                    R.drawable.ic_action_error,
                    SuperToast.IconPosition.LEFT);

        } else {
            switch (playbackControl) {
                // Toggles the current song with the USER trigger.
                case PLAY_PAUSE:
                    requestPlaylistPlayerPlayPauseCurrentSongInPlaylist(false, PlaybackTrigger.USER);
                    break;
                case PREV:
                    requestPlaylistPlayerPlayPrev(PlaybackTrigger.USER);
                    break;
                case NEXT:
                    requestPlaylistPlayerPlayNext(PlaybackTrigger.USER);
                    break;
                default:
                    mLogger.warning("TOPS_PLAYBACK", "not implemented PlaybackControl = " + playbackControl);
                    break;
            }
        }
    }

    // events

    public void setupStopStreamingOnOfflineSubscription() {
        // Reacts only when the connection is determined to be down; the single player is always
        // stopped, while the playlist player is stopped only when it is streaming, so local
        // MyTracks files keep playing.
        mStopStreamingOnOfflineSubscription = ConnectionManager.getInstance().getConnectionInfoSubject()
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<ConnectionInfo, Boolean>() {
                    @Override
                    public Boolean call(ConnectionInfo connectionInfo) {
                        return connectionInfo.isDeterminedNotConnected();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ConnectionInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ConnectionInfo connectionInfo) {
                        stopSinglePlayerMusicPlayer();
                        // getPlaylistSongMusicPlayer creates the player if it does not exist yet,
                        // so going offline can create it just to query it.
                        if (getPlaylistSongMusicPlayer().isPlayingStream()) {
                            getPlaylistSongMusicPlayer().requestStop(true);
                        }
                    }
                });
    }

    private void setupStopPlaylistPlayerOnLogoutSubscription() {
        // distinctUntilChanged stops the player once per transition to LOGGED_OUT, not for every
        // repeated status; only an existing playlist player is stopped, and the single player is
        // not touched.
        mStopPlaylistPlayerOnLogoutSubscription = mAuthenticationManager.getUserStatus()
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
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error(e.toString());
                    }

                    @Override
                    public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                        if (isPlaylistPlayerCreated()) {
                            getPlaylistSongMusicPlayer().requestStop(true);
                        }
                    }
                });
    }

    private void setupStopPlaylistPlayerOnServerVisitNeededSubscription() {
        // Only true values pass the filter; an existing playlist player is stopped, and the single
        // player is not touched.
        mStopPlaylistPlayerOnServerVisitSubscription = mSubscriptionsManager.getServerVisitNeededObservable()
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean serverVisitNeeded) {
                        return serverVisitNeeded;
                    }
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mStopPlaylistPlayerOnServerVisitSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Boolean serverVisitNeeded) {
                        mLogger.debug("mStopPlaylistPlayerOnServerVisitSubscription: serverVisitNeeded = " + serverVisitNeeded);
                        if (isPlaylistPlayerCreated()) {
                            getPlaylistSongMusicPlayer().requestStop(true);
                        }
                    }
                });
    }

    // playlistPlayer control

    @Override
    public void requestPlaylistPlayerPlayPauseCurrentSongInPlaylist(boolean streamingPauseEnabled, PlaybackTrigger trigger) {
        // Plays or pauses the selected song with pauseEnabled true, so a second call on the same
        // song toggles it; without a selected song it does nothing.
        if (mCurrentSong == null) {
            mLogger.warning("no current song, no-op");
            return;
        }
        mLogger.debug("requestPlaylistPlayerPlayPauseCurrentSongInPlaylist song = " + mCurrentSong.toString());
        // The single player is stopped when the playlist player is about to start playing. Both
        // players are never left playing together.
        if (!getPlaylistPlayerState().isPlaying()) {
            // getPlaylistPlayerState above also creates the playlist player if it did not exist.
            stopSinglePlayerMusicPlayer();
        }
        requestPlaylistPlayerPlayPauseSong(mCurrentSong, true, trigger, streamingPauseEnabled);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void requestPlaylistPlayerPlayPause(String playlistKey, int position, boolean pauseEnabled) {
        // -1 means no position and is ignored; any other value must be a non-negative index.
        if (position == -1) {
            return;
        }
        stopSinglePlayerMusicPlayer();
        // Choosing a song in another playlist first makes that playlist current, which also stores
        // and publishes it.
        if (!playlistKey.equals(mCurrentPlaylist.getKey())) {
            mLogger.debug("TOPS_PLAYBACK", "set playlist to " + playlistKey);
            setCurrentPlaylist(playlistKey);
        }
        Object song;
        List<?> availableSongs;
        // For MyTracks, positions index the capacity-limited list including songs that are not
        // playable, not the playable list that is the current playlist.
        if (playlistKey.equals("MyTracks")) {
            availableSongs = mMyPlaylist;
        } else {
            PlaylistInfo<QueenPlaylistEntry> playlist = mPlaylists.get(playlistKey);
            availableSongs = playlist.getSongs();
        }
        // Example: position 5 in a list of 5 songs is out of range, so song stays null and only an
        // error is logged.
        if (position < availableSongs.size()) {
            song = availableSongs.get(position);
        } else {
            song = null;
        }
        if (song == null) {
            mLogger.error("cannot play song at position " + position + " from " + playlistKey + ", song out of bounds.");
        } else {
            requestPlaylistPlayerPlayPauseSong(song, pauseEnabled, PlaybackTrigger.USER, false);
        }
    }

    /**
     * Central play path. Except for the DELETE trigger, a song at or past the capacity limit
     * either wraps to the first song (PLAYLIST repeat) or is ignored. A bare QueenSong is swapped
     * for the playlist's own object; entries are streamed, MyTracks songs are played from a
     * decoded local file.
     */
    private void requestPlaylistPlayerPlayPauseSong(Object song, boolean pauseEnabled, PlaybackTrigger trigger, boolean streamingPauseEnabled) {
        // log
        mLogger.debug("TOPS_PLAYBACK", "pauseEnabled = " + pauseEnabled
                + ", song = " + song);

        if (trigger != PlaybackTrigger.DELETE) {
            List<?> currentPlaylistSplit = mCurrentPlaylist.getSongs();
            Object split = song;
            int songIndex = SongUtils.indexOfSongObject(currentPlaylistSplit, split);
            // The capacity gate uses the song's index in the current playlist and applies to every
            // playlist, not only MyTracks. Example: capacity 5 and index 5 plays index 0 with
            // PLAYLIST repeat, otherwise returns without playing; a song not found (index -1)
            // passes the gate.
            if (songIndex >= mMusicManager.getMyTracksCapacity()) {
                if (mPlaylistPlayerRepeatType == PLAYER_REPEAT_TYPE.PLAYLIST) {
                    Object song2 = currentPlaylistSplit.get(0);
                    song = song2;
                } else {
                    return;
                }
            }
        } else {
            // DELETE skips the capacity gate and is then handed to the player as a USER trigger.
            trigger = PlaybackTrigger.USER;
        }

        // Converts a QueenSong into the matching entry of the current playlist by id, so one of
        // the instanceof branches below can handle it.
        if (song instanceof QueenSong) {
            song = SongUtils.findSongObjectById(mCurrentPlaylist.getSongs(), ((QueenSong) song).getId());
            mLogger.info("TOPS_PLAYBACK", "song " + song + " transformed into = " + song.getClass().getSimpleName());
        }

        if (song instanceof QueenPlaylistEntry) {
            QueenPlaylistEntry queenPlaylistEntry = (QueenPlaylistEntry) song;
            QueenSong queenSong = queenPlaylistEntry.getSong();
            // Selected before streaming is requested, so subscribers see the new song without
            // waiting for the player.
            setCurrentSong(song);
            mLogger.debug("TOPS_PLAYBACK", "requesting full streaming");
            // The pauseEnabled argument of this method is not forwarded here; the streaming
            // request always gets false, and only streamingPauseEnabled can vary.
            getPlaylistSongMusicPlayer().requestPlayPauseStreaming(
                    mCurrentPlaylist.getKey(),
                    queenSong,
                    false,
                    trigger,
                    streamingPauseEnabled);
        } else if (song instanceof SongForMyTracks) {
            SongForMyTracks songForMyTracks = (SongForMyTracks) song;
            String foundDecoded = DecryptingHelper.findDecodedMyPlaylistSong(mAppContext, mLogger, songForMyTracks.getSong().getId());
            // Play/pause goes straight to the player only when pausing is allowed, the song is the
            // already selected object and a decoded file already exists; otherwise the song is
            // selected and playLocalSong locates or produces the decoded file first.
            boolean canPlayDecodedSong = pauseEnabled
                    && song == mCurrentSong
                    && foundDecoded != null;
            if (canPlayDecodedSong) {
                // call play pause
                mLogger.debug("TOPS_PLAYBACK", "foundDecoded = " + foundDecoded);
                getPlaylistSongMusicPlayer().requestPlayPauseLocal(
                        songForMyTracks.getSong(),
                        foundDecoded,
                        songForMyTracks.getTicket(),
                        pauseEnabled,
                        trigger
                );
            } else {
                // play local
                setCurrentSong(song);
                playLocalSong(songForMyTracks, pauseEnabled, trigger);
            }
        } else {
            mLogger.error("playing instances of " + song.getClass().getSimpleName() + " is not supported");
        }
    }

    /**
     * Plays a MyTracks song from its decoded file: an existing decoded file is used at once,
     * otherwise the song is decrypted first through the returned observable.
     */
    private void playLocalSong(SongForMyTracks songForMyTracks, boolean pauseEnabled, PlaybackTrigger trigger) {
        String foundDecoded = DecryptingHelper.findDecodedMyPlaylistSong(mAppContext, mLogger, songForMyTracks.getSong().getId());
        if (foundDecoded != null) {
            mLogger.info("TOPS_PLAYBACK", "foundDecoded = " + foundDecoded);
            // call play pause
            getPlaylistSongMusicPlayer().requestPlayPauseLocal(
                    songForMyTracks.getSong(),
                    foundDecoded,
                    songForMyTracks.getTicket(),
                    pauseEnabled,
                    trigger
            );
        } else {
            mLogger.info("TOPS_PLAYBACK", "decoding != " + songForMyTracks.getFileName());
            // The decrypted path arrives asynchronously; the player is only asked to play once
            // onNext delivers it.
            Observable<String> decryptedSongPathObservable = DecryptingHelper.getDecryptedSongPath(
                    mAppContext, mLogger, songForMyTracks
            );
            decryptedSongPathObservable.subscribe(new Observer<String>() {
                @Override
                public void onCompleted() {
                }

                // A failed decryption shows a file-problem toast and stops the playlist player.
                @Override
                public void onError(Throwable e) {
                    // show toast
                    UiUtils.showSuperToast(mAppContext,
                            mAppContext.getString(R.string.playlistPlayer_playbackFile_errorFileProblem),
                            SuperToast.Icon.Dark.INFO,
                            SuperToast.IconPosition.LEFT);
                    // call stop
                    getPlaylistSongMusicPlayer().requestStop(true);
                    // log
                    mLogger.warning("TOPS_PLAYBACK", "playPauseLocalSong: error = " + e.getCause());
                }

                @Override
                public void onNext(String decodedSongPath) {
                    // call play pause
                    getPlaylistSongMusicPlayer().requestPlayPauseLocal(
                            songForMyTracks.getSong(),
                            decodedSongPath,
                            songForMyTracks.getTicket(),
                            pauseEnabled,
                            trigger
                    );
                }
            });
        }
    }

    /**
     * Example: in [A, B, C], B has index 1, so true; A has index 0 and a song not in the list has
     * -1, so both give false.
     */
    @Override
    public boolean hasPlaylistPlayerPrevious() {
        int currentIndex = SongUtils.indexOfSongObject(mCurrentPlaylist.getSongs(), mCurrentSong);
        mLogger.debug("TOPS_PLAYBACK", "currentIndex = " + currentIndex);
        return currentIndex != -1 && currentIndex > 0;
    }

    private Object getPrevious() {
        List<?> songs = mCurrentPlaylist.getSongs();
        int currentIndex = SongUtils.indexOfSongObject(songs, mCurrentSong);
        mLogger.debug("TOPS_PLAYBACK", "currentIndex = " + currentIndex);
        // Only valid after hasPlaylistPlayerPrevious returned true, since index 0 or -1 would read
        // outside the list.
        return songs.get(currentIndex - 1);
    }

    /**
     * Moves to the previous song, or restarts the current one when there is none; it always
     * returns true and passes pauseEnabled false.
     */
    @Override
    public boolean requestPlaylistPlayerPlayPrev(PlaybackTrigger trigger) {
        boolean hasStartedPlaying = true;
        Object song;
        mLogger.info("TOPS_PLAYBACK", "current song = " + mCurrentSong);
        if (hasPlaylistPlayerPrevious()) {
            song = getPrevious();
        } else {
            song = mCurrentSong;
        }
        requestPlaylistPlayerPlayPauseSong(song,
                false,
                trigger,
                false);
        return hasStartedPlaying;
    }

    @Override
    public boolean hasPlaylistPlayerNext() {
        List<?> songs = mCurrentPlaylist.getSongs();
        int currentIndex = SongUtils.indexOfSongObject(songs, mCurrentSong);
        mLogger.debug("TOPS_PLAYBACK", "currentIndex = " + currentIndex);
        // Example: in a list of 3 songs, indexes 0 and 1 have a next song, index 2 and a song not
        // in the list (-1) do not.
        return currentIndex != -1 && currentIndex < songs.size() - 1;
    }

    private Object getNext() {
        List<?> songs = mCurrentPlaylist.getSongs();
        int currentIndex = SongUtils.indexOfSongObject(songs, mCurrentSong);
        mLogger.debug("TOPS_PLAYBACK", "currentIndex = " + currentIndex);
        // Only valid after hasPlaylistPlayerNext returned true, since the last index would read
        // past the end.
        return songs.get(currentIndex + 1);
    }

    /**
     * Returns false only when there is no next song and the repeat type is not PLAYLIST; in that
     * case a playing player is stopped and nothing else changes.
     */
    @Override
    public boolean requestPlaylistPlayerPlayNext(PlaybackTrigger trigger) {
        boolean hasNextSong = true;
        mLogger.info("TOPS_PLAYBACK", "current song = " + mCurrentSong);
        if (hasPlaylistPlayerNext()) {
            mLogger.debug("TOPS_PLAYBACK", "going to next");
            Object next = getNext();
            requestPlaylistPlayerPlayPauseSong(next,
                    true,
                    trigger,
                    false);
        } else if (mPlaylistPlayerRepeatType == PLAYER_REPEAT_TYPE.PLAYLIST) {
            mLogger.debug("TOPS_PLAYBACK", "repeat playlist, restarting with 0th song");
            // Wraps to the first song of the current playlist; the capacity gate in
            // requestPlaylistPlayerPlayPauseSong still applies.
            requestPlaylistPlayerPlayPauseSong(mCurrentPlaylist.getSongs().get(0),
                    true,
                    trigger,
                    false);
        } else {
            hasNextSong = false;
            if (isPlaylistPlayerPlaying()) {
                mLogger.debug("TOPS_PLAYBACK", "no next song, no repeat, stop player");
                getPlaylistSongMusicPlayer().requestStop(true);
            } else {
                mLogger.debug("TOPS_PLAYBACK", "no next song, no repeat");
            }
        }
        return hasNextSong;
    }

    @Override
    public void requestPlaylistPlayerSeek(int positionInSeconds) {
        mLogger.info("positionInSeconds = " + positionInSeconds);
        getPlaylistSongMusicPlayer().requestSeek(positionInSeconds);
    }

    // repeat

    @Override
    public PLAYER_REPEAT_TYPE getPlaylistPlayerRepeatType() {
        // NONE unless a client has called setPlaylistPlayerRepeatType.
        return mPlaylistPlayerRepeatType;
    }

    @Override
    public void setPlaylistPlayerRepeatType(PLAYER_REPEAT_TYPE playlistPlayerRepeatType) {
        // Not persisted here; it takes effect at the next completion or next/previous request.
        mPlaylistPlayerRepeatType = playlistPlayerRepeatType;
    }

    // shuffle

    @Override
    public void setPlaylistPlayerPlaylistShuffled(boolean isShuffled) {
        // Does not reorder anything locally: it asks the manager that owns the current playlist to
        // shuffle, passing the current song's id (or null) as the focus track. mCurrentPlaylist is
        // only rebuilt when the playlists or MyTracks subscriptions emit again.
        QueenSong currentQueenSong = SongUtils.getQueenSong(mCurrentSong);
        Long focusTrackId = currentQueenSong != null ? currentQueenSong.getId() : null;
        if (mCurrentPlaylist.getKey().equals("MyTracks")) {
            mMyTracksManager.setMyPlaylistShuffled(isShuffled, focusTrackId);
        } else {
            QueenApiManager.getInstance().setPlaylistShuffled(mCurrentPlaylist.getKey(), isShuffled, focusTrackId);
        }

        // Every shuffle request goes through here; the helper flag limits how often the analytics
        // event is actually sent.
        sendDailyShuffleAnalytics();
    }

    private void sendDailyShuffleAnalytics() {
        // The event is sent only while the helper's shuffle flag is false, and the flag is set
        // right after, so later calls send nothing until something resets it.
        if (!mDailyAnalyticsHelper.shuffle) {
            Map<String, Object> raw = new HashMap<>();
            raw.put("&ec", "client_action");
            raw.put("&ea", "interaction");
            raw.put("&el", "shuffle");
            // Sent as a message to the analytics handler, which handles it separately from this
            // call.
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack(raw));
            mDailyAnalyticsHelper.shuffle = true;
        }
    }

    /**
     * On ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, both players are
     * paused; it reads the player fields directly so a player that was never created is not
     * created here.
     */
    private BroadcastReceiver mNoisyAudioStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                noisyPlayerPause(mPlaylistSongMusicPlayer);
                noisyPlayerPause(mSingleSongMusicPlayer);
            }
        }

        // PLAYING gets a normal pause; PREPARING and PREFETCHING get a forced pause so playback
        // does not start once preparation ends; any other state is left alone.
        private void noisyPlayerPause(ISimpleMusicPlayer player) {
            if (player != null) {
                switch (player.getPlayerState()) {
                    case PLAYING:
                        player.requestPause();
                        mLogger.debug("mNoisyAudioStreamReceiver -> noisyPlayerPause -> request pause");
                        break;
                    case PREPARING:
                    case PREFETCHING:
                        player.requestForcePause();
                        mLogger.debug("mNoisyAudioStreamReceiver -> noisyPlayerPause -> request force pause");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void registerNoisyAudioStreamReceiver() {
        final IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered in onCreate, so it is active for the whole life of the service, before and
        // after init.
        registerReceiver(mNoisyAudioStreamReceiver, intentFilter);
    }

    private void unregisterNoisyAudioStreamReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that failure is logged
            // so onDestroy can still go on to dispose.
            unregisterReceiver(mNoisyAudioStreamReceiver);
        } catch (Exception e) {
            mLogger.warning("couldn't unregister noisy audio stream receiver");
        }
    }

    /**
     * Returned by onBind; callers get the service object itself, so this works only for clients
     * running in the same process.
     */
    public class PlaylistMusicPlayerBinder extends Binder {
        public PlaylistMusicPlayerService getService() {
            return PlaylistMusicPlayerService.this; // return this instance so clients can call public methods
        }
    }
}
