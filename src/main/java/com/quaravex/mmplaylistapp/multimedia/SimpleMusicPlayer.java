/*
 * Plays one song at a time, streamed from a URL fetched through QueenApiManager or read from a
 * local decrypted file, around a single MediaPlayer that is rebuilt for each song. The public
 * request methods switch on the current PLAYER_STATE to choose between pausing, continuing,
 * seeking, stopping and loading a new song. Streaming runs resetSongDataAndDownloadArticle, then
 * articleDownloadObserver, requestPlayArticle, playUrlOrFile and getMediaPlayer; local files run
 * requestPlayLocal into playUrlOrFile. State, current song, song id and progress are published
 * through Rx subjects, and the state may be persisted to shared preferences. Listening statistics
 * build up in a SongAnalytics object and are posted to the analytics handler when playback of a
 * song is left.
 */
package com.quaravex.mmplaylistapp.multimedia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackListened;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenArticleDownloadResponse;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;
import com.quaravex.mmplaylistapp.data.SongAnalytics;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Also acts as its own audio focus listener, registered in requestAudioFocus, so focus changes
 * duck, pause or resume the same player.
 */
public class SimpleMusicPlayer implements AudioManager.OnAudioFocusChangeListener, ISimpleMusicPlayer {

    /**
     * Tag for the full Wi-Fi lock held while a stream plays, so the radio stays up for network
     * playback.
     */
    private static final String WIFI_LOCK_TAG = "com.quaravex.mymixtapes.uae.WifiLock";
    /**
     * Song id used before any song has been chosen; after errors and timeouts -1 is published
     * instead.
     */
    public static final int INIT_SONG_ID_VALUE = -999;

    /**
     * Polling subscription that reads the player position; it is unsubscribed on pause, completion
     * and release, and recreated only when null or unsubscribed.
     */
    private Subscription mInternalProgressInMillisecondsSubscription;

    /**
     * Pending request for a streaming URL; it is unsubscribed before each new request, so a late
     * answer for an earlier song is no longer delivered.
     */
    private Subscription mArticleDownloadSubscription;

    /**
     * Pending player creation; the start timeout unsubscribes it, and onNext clears it once the
     * player is accepted.
     */
    private Subscription mGetMediaPlayerSubscription;
    private final Context mAppContext;
    private IAndroidLogger mLogger;
    private MediaPlayer mMediaPlayer;
    /**
     * Period of the progress poll in milliseconds.
     */
    private int mProgressUpdateInterval;
    /**
     * True after requestPlayPauseStreaming, false after requestPlayPauseLocal; getMediaPlayer uses
     * it to take or drop the Wi-Fi lock.
     */
    private boolean mPlayingStream;
    /**
     * An empty key turns off persisting the state and makes wasPlayingBefore report false.
     */
    private String mPlayerStatePreferencesKey = "";

    /**
     * Playlist key of the current song, set by setCurrentSong; local files use "MyTracks".
     */
    private String mCurrentSongPlaylistKey;

    private QueenSong mCurrentSong = QueenSong.Empty;
    private PublishSubject<QueenSong> MediaPlayerCurrentSongSubject = PublishSubject.create();
    /**
     * Streaming response for the song being played, holding its URL and the ticket sent with its
     * statistics; null means no stream is loaded, so a request for the same id downloads again.
     */
    private QueenArticleDownloadResponse mCurrentlyPlayingSongData;
    /**
     * Id of the song being loaded or played; downloads and player creations whose id no longer
     * matches it are dropped.
     */
    private long mCurrentlyPlayingSongId = INIT_SONG_ID_VALUE;

    private PublishSubject<Long> MediaPlayerSongIdSubject = PublishSubject.create();
    /**
     * Pairs of song id and progress in percent, derived in the progress observer from milliseconds
     * over duration.
     */
    private PublishSubject<Pair<Long, Integer>> mPlayerProgressInPercentage = PublishSubject.create();


    /**
     * Pairs of song id and progress in whole seconds.
     */
    private PublishSubject<Pair<Long, Integer>> mPlayerProgressInSeconds = PublishSubject.create();

    private ISimpleMusicPlayer.PLAYER_STATE mCurrentPlayerState = ISimpleMusicPlayer.PLAYER_STATE.IDLE;
    /**
     * A BehaviorSubject, so a new subscriber gets the latest state at once; it starts with the
     * initial id and IDLE.
     */
    private BehaviorSubject<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> mMediaPlayerStateSubject =
            BehaviorSubject.create(new Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>
                    (mCurrentlyPlayingSongId, ISimpleMusicPlayer.PLAYER_STATE.IDLE));

    private ISimpleMusicPlayer.ERROR_REASON mCurrentErrorReason = ISimpleMusicPlayer.ERROR_REASON.NONE;

    /**
     * Set for preview streams; getDuration falls back to 30000 ms when the player reports zero for
     * one.
     */
    private boolean mPlayingPreview;
    /**
     * Last position in milliseconds delivered by the progress poll; it is used as the analytics
     * chunk end on pause, seek, stop and song change.
     */
    private int mCurrentProgress;
    /**
     * Set by requestForcePause; the next player that becomes ready stays paused instead of
     * starting, and the flag is cleared there.
     */
    private boolean mForcePause = false;

    /**
     * Bound to the main looper, so the start timeout runs on the main thread.
     */
    private Handler mPlaybackStartTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler mAnalyticsHandler;
    /**
     * Statistics of the current song, created by initStatistics when playback really starts and
     * cleared after a report.
     */
    private SongAnalytics mCurrentSongAnalytics;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Duration cached when playback starts; the error listener compares the position against it.
     */
    private int mSongDuration = 0;

    /**
     * mTrigger is the trigger of the latest request and mLastTrigger the one before it; each
     * request writes mLastTrigger into the current analytics before the song changes.
     */
    private PlaybackTrigger mTrigger = PlaybackTrigger.PLAYLIST;
    private PlaybackTrigger mLastTrigger = PlaybackTrigger.USER;

    public SimpleMusicPlayer(Context context,
                             IAndroidLogger androidLogger,
                             Handler analyticsHandler,
                             int progressUpdateInterval,
                             String playerStatePreferencesKey) {


        // The application context is kept, so a player living longer than a screen holds no
        // reference to it.
        mAppContext = context.getApplicationContext();
        mLogger = androidLogger;
        mAnalyticsHandler = analyticsHandler;
        mProgressUpdateInterval = progressUpdateInterval;
        mPlayerStatePreferencesKey = playerStatePreferencesKey;

        WifiManager wm = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
        // Created once and reused; every acquire and release goes through isHeld checks.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
    }


    @Override
    public void dispose(){
        // Releases the player, progress poll and Wi-Fi lock, then cancels any pending URL request.
        releaseMediaPlayer();
        if (mArticleDownloadSubscription != null)
            mArticleDownloadSubscription.unsubscribe();
    }


    /**
     * Builds and configures a MediaPlayer for the URI on the io scheduler and delivers it with its
     * song id on the main thread, so the caller can drop players for songs replaced meanwhile. A
     * pending forced pause keeps PREPARING from overwriting the PAUSED state set by
     * requestForcePause.
     */
    private Observable<Pair<Long, MediaPlayer>> getMediaPlayer(final long songId, final Uri path) {
        return Observable.create(new Observable.OnSubscribe<Pair<Long, MediaPlayer>>() {
            @Override
            public void call(Subscriber<? super Pair<Long, MediaPlayer>> subscriber) {
                mLogger.info("getMediaPlayer begin");

                if (!mForcePause) {
                    setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PREPARING, ERROR_REASON.NONE);
                }

                // Streams keep the Wi-Fi lock for the whole playback; local files drop a lock left
                // over from an earlier stream.
                if (mPlayingStream) {
                    mWifiLock.acquire();
                } else {
                    if (mWifiLock.isHeld()) {
                        mWifiLock.release();
                    }
                }

                try {
                    // MediaPlayer.create prepares synchronously, which is why this runs on the io
                    // scheduler; it returns null on failure, and the next call then throws into
                    // the catch and onError.
                    MediaPlayer player = MediaPlayer.create(mAppContext, path);


                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setLooping(false);
                    player.setOnCompletionListener(mOnCompletionListener);
                    player.setOnErrorListener(mOnErrorListener);
                    // A partial wake lock keeps the CPU running for playback with the screen off.
                    player.setWakeMode(mAppContext, PowerManager.PARTIAL_WAKE_LOCK);

                    // Stored before the unsubscribe check, so releaseMediaPlayer can free it when
                    // nobody listens any more.
                    mMediaPlayer = player;

                    if (subscriber.isUnsubscribed()) {
                        releaseMediaPlayer();
                    } else {
                        subscriber.onNext(new Pair<>(songId, mMediaPlayer));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Emits zero on both progress streams under the current id, so progress displays reset on
     * stop, release and completion.
     */
    private void zeroingProgressSubjects(){
        mPlayerProgressInPercentage.onNext(new Pair<Long, Integer>(mCurrentlyPlayingSongId, 0));
        mPlayerProgressInSeconds.onNext(new Pair<Long, Integer>(mCurrentlyPlayingSongId, 0));
    }

    /**
     * Returns 0 with no player or in ERROR, and when the position query throws.
     */
    public int getCurrentPlayerPosition(){
        int currentPlayerPosition = 0;
        if (mMediaPlayer != null && mCurrentPlayerState != PLAYER_STATE.ERROR) {
            try {
                currentPlayerPosition = mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {

            }
        }
        return currentPlayerPosition;
    }

    /**
     * Real duration in ms only in states where the player has been prepared; otherwise 100.
     * Example: a preview whose player reports 0 while PLAYING yields 30000.
     */
    public int getDuration(){
        if (mMediaPlayer == null || !EnumSet.of(
                PLAYER_STATE.PLAYING,
                PLAYER_STATE.PAUSED,
                PLAYER_STATE.STOPPED,
                PLAYER_STATE.COMPLETED).contains(mCurrentPlayerState)) {
            return 100;
        } else {
            int duration = mMediaPlayer.getDuration();
            if (duration == 0 && mPlayingPreview){
                duration = 30000;
            }
            return duration;
        }
    }

    @Override
    public boolean releaseMediaPlayer() {
        boolean result = true;
        if (mMediaPlayer != null) {
            try {
                mLogger.info("releasing");
                mMediaPlayer.release();
                zeroingProgressSubjects();
                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.IDLE, ISimpleMusicPlayer.ERROR_REASON.NONE);
            } catch (Exception e) {
                result = false;
            }
        }

        if (mInternalProgressInMillisecondsSubscription != null) {
            mLogger.info("unsubscribe mInternalProgressInMillisecondsSubscription");
            mInternalProgressInMillisecondsSubscription.unsubscribe();
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        return result;
    }

    /**
     * Wraps releaseMediaPlayer as a one-shot Observable on the io scheduler; a failed release
     * becomes onError.
     */
    public Observable<Boolean> releaseMediaPlayerObservable() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (releaseMediaPlayer()) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Throwable("MediaPlayer " + mMediaPlayer.hashCode() + " cannot be released"));
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Needs both the id and the playlist key to match, so the same song started from another
     * playlist counts as a different one.
     */
    public boolean isPlayingPlaylistSong(String playlistKey, QueenSong song) {
        return mCurrentlyPlayingSongId == song.getId() &&
                mCurrentSongPlaylistKey.equals(playlistKey);
    }

    public Observable<QueenSong> getCurrentSongObservable() {
        return MediaPlayerCurrentSongSubject;
    }

    public long getCurrentPlayingSongId() {
        return mCurrentlyPlayingSongId;
    }

    public Observable<Long> getCurrentPlayingSongIdObservable() {
        return MediaPlayerSongIdSubject;
    }


    public Observable<Pair<Long, Integer>> getProgressInPercentageObservable() {
        return mPlayerProgressInPercentage;
    }


    public Observable<Pair<Long, Integer>> getProgressInSecondsObservable() {
        return mPlayerProgressInSeconds;
    }


    /**
     * The playlist key is always updated, but the song is emitted only when it is a different
     * object, so repeated requests with the same object do not re-emit.
     */
    private void setCurrentSong(String playlistKey, QueenSong newSong) {
        mCurrentSongPlaylistKey = playlistKey;
        if (mCurrentSong != newSong) {
            mLogger.info("TOPS_PLAYBACK",
                    "setCurrentSong " + newSong.getId() + " " + newSong.getTitle());
            mCurrentSong = newSong;
            MediaPlayerCurrentSongSubject.onNext(mCurrentSong);
        }
    }

    /**
     * Emits on every call, even when the id has not changed.
     */
    private void setCurrentPlayingSongId(long newId) {
        mCurrentlyPlayingSongId = newId;
        mLogger.info("TOPS_PLAYBACK", "emitting MediaPlayerSongIdSubject = " + mCurrentlyPlayingSongId);
        MediaPlayerSongIdSubject.onNext(mCurrentlyPlayingSongId);
    }

    public PLAYER_STATE getPlayerState() {
        return mCurrentPlayerState;
    }

    public ERROR_REASON getErrorReason() {
        return mCurrentErrorReason;
    }

    public Observable<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> getPlayerStateObservable() {
        return mMediaPlayerStateSubject;
    }

    /**
     * Each state change updates the fields, optionally persists the state, then emits it paired
     * with the current song id.
     */
    private void setPlayerState(ISimpleMusicPlayer.PLAYER_STATE newState, ISimpleMusicPlayer.ERROR_REASON errorReason) {
        mLogger.info("TOPS_PLAYBACK",
                "playerState = " + newState + ", errorReason = " + errorReason);
        mCurrentPlayerState = newState;
        mCurrentErrorReason = errorReason;

        if (shouldStorePlayerStateToPreferences()) {
            mLogger.debug("saving state to preferences");
            // subscribe() with no observer starts the write without handling its result.
            SharedPreferencesManager.getInstance().storePlayerState(mCurrentPlayerState).subscribe();
        }

        mMediaPlayerStateSubject.onNext(new Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>(mCurrentlyPlayingSongId, newState));
    }


    /**
     * isPlaying throws on a player in an illegal state; that case counts as not playing, and the
     * player is stopped and released.
     */
    private boolean isPlaying(){
        boolean result;
        try {
            result = mMediaPlayer!=null && mMediaPlayer.isPlaying();
            mLogger.debug(String.valueOf(result));
        } catch (Exception e){
            mLogger.debug("exception = " + e.toString());
            requestStop(true);
            result = false;
        }
        return result;
    }

    public boolean isPlayingStream() {
        return mPlayingStream;
    }

    /**
     * Tapping the song that is playing or paused toggles pause and continue; another song stops
     * and releases the player and loads the new one. PREPARING and PREFETCHING have no case, so
     * requests during loading are ignored.
     */
    public void requestPlayPauseStreaming(
            final String playlistKey,
            final QueenSong song,
            final boolean playPreview,
            PlaybackTrigger trigger,
            final boolean isAutoPlay) {

        mLogger.info("TOPS_PLAYBACK",
                "playlistKey = " + playlistKey + ", song = " + song.getId() + ", state = " + mCurrentPlayerState);

        // The trigger is shifted before the analytics update, so the statistics of the song being
        // left get the trigger that started it.
        mLastTrigger = mTrigger;
        mTrigger = trigger;

        if(mCurrentSongAnalytics != null){
            mCurrentSongAnalytics.setTrigger(mLastTrigger);
        }

        mPlayingStream = true;
        mPlayingPreview = playPreview;


        switch (mCurrentPlayerState) {
            case ERROR:
                setCurrentSong(playlistKey, song);
                // After an error the URL is fetched again, unless a response for this id is still
                // held.
                resetSongDataAndDownloadArticle(song.getId());
                break;
            case PLAYING:
                if (isPlayingPlaylistSong(playlistKey, song)) {
                    requestPause();
                } else {
                    // An autoplay request for another song is ignored while one is playing.
                    if (!isAutoPlay) {
                        // requestStop reports true only when a player was stopped; otherwise
                        // nothing new is loaded.
                        if (requestStop(false)) {
                            releaseMediaPlayer();
                            setCurrentSong(playlistKey, song);
                            resetSongDataAndDownloadArticle(song.getId());
                        }
                    }

                }
                break;
            case PAUSED:
                if (isPlayingPlaylistSong(playlistKey, song)) {
                    requestContinue();
                } else {
                    if (requestStop(false)) {
                        releaseMediaPlayer();
                        setCurrentSong(playlistKey, song);
                        resetSongDataAndDownloadArticle(song.getId());
                    }
                }
                break;
            case IDLE:
            case STOPPED:
            case COMPLETED:
                // Replays the stream already downloaded without a new URL request; for example, a
                // COMPLETED song tapped again starts from its stored response.
                if (isPlayingPlaylistSong(playlistKey, song) && mCurrentlyPlayingSongData != null) {
                    setCurrentSong(playlistKey, song);
                    requestPlayArticle(mCurrentlyPlayingSongData, mCurrentlyPlayingSongId);
                } else {
                    setCurrentSong(playlistKey, song);
                    resetSongDataAndDownloadArticle(song.getId());
                }
                break;
        }
    }

    /**
     * No-op when this id already has a response. Otherwise reports the previous stream's
     * statistics, publishes the new id, cancels the earlier URL request and subscribes to a new
     * one, whose answer continues in articleDownloadObserver.
     */
    private void resetSongDataAndDownloadArticle(long newId){
        try {
            if (mCurrentlyPlayingSongId == newId && mCurrentlyPlayingSongData != null) {
                mLogger.info("TOPS_PLAYBACK", "no-op, already in progress for id = " + newId);
            } else {
                mLogger.info("TOPS_PLAYBACK", "subscribing, newId = " + newId +
                        ", mCurrentlyPlayingSongData = "
                        +(mCurrentlyPlayingSongData == null ? "null" : mCurrentlyPlayingSongData.toString()));
                if (mCurrentlyPlayingSongData != null) {
                    // Statistics go first, because the ticket comes from the response cleared on
                    // the next line.
                    updateAndSendCurrentSongStatistics(
                            mCurrentSongAnalytics,
                            mCurrentlyPlayingSongData.getTicket(),
                            mCurrentSongPlaylistKey);
                }
                mCurrentlyPlayingSongData = null;
                // The id is published before subscribing, so the observer's id check accepts the
                // answer for this song.
                setCurrentPlayingSongId(newId);
                if (mArticleDownloadSubscription != null) {
                    mArticleDownloadSubscription.unsubscribe();
                    mArticleDownloadSubscription = null;
                }
                mArticleDownloadSubscription =
                        QueenApiManager.getInstance()
                                .getArticleStreamingUrl(newId, mPlayingPreview)
                                .subscribe(articleDownloadObserver);
                if (!mForcePause) {
                    setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PREFETCHING, ISimpleMusicPlayer.ERROR_REASON.NONE);
                }
            }

        } catch (Exception e) {
            mLogger.warning("TOPS_PLAYBACK", "newId = " + newId + ", error = " + e);
            // Any exception while starting the request leaves the player in ERROR with the default
            // reason.
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
        }
    }

    /**
     * Runs when a URL download fails: reports and clears any loaded stream, publishes -1 so late
     * answers match no song, and sets ERROR.
     */
    private void resetPlayingData() {
        mLogger.info("TOPS_PLAYBACK_AND_ANALYTICS", "");
        if (mCurrentlyPlayingSongData != null) {
            updateAndSendCurrentSongStatistics(
                    mCurrentSongAnalytics,
                    mCurrentlyPlayingSongData.getTicket(),
                    mCurrentSongPlaylistKey);
            mCurrentlyPlayingSongData = null;
            mCurrentSongAnalytics = null;
        }
        setCurrentPlayingSongId(-1L);
        setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
    }

    /**
     * Reports the statistics of the stream being replaced, stores the new response and plays its
     * URL with the start timeout armed.
     */
    private void requestPlayArticle(QueenArticleDownloadResponse result, long songId) {
        mLogger.info("TOPS_PLAYBACK_AND_ANALYTICS", "songId = " + songId + ", songData = " + result);
        if (mCurrentlyPlayingSongData != null) {
            updateAndSendCurrentSongStatistics(
                    mCurrentSongAnalytics,
                    mCurrentlyPlayingSongData.getTicket(),
                    mCurrentSongPlaylistKey);
        }
        mCurrentlyPlayingSongData = result;
        playUrlOrFile(Uri.parse(result.getUrl()), songId, false);
    }

    /**
     * Local files use the "MyTracks" key. In IDLE, STOPPED, COMPLETED, ERROR, PREPARING and
     * PREFETCHING the player is stopped, released and the file played. For the same song, PLAYING
     * pauses when shouldPause is set and restarts otherwise; PAUSED continues only when
     * shouldPause is set. Example: PAUSED, same song, shouldPause false, so the file is stopped,
     * released and played from the start.
     */
    public void requestPlayPauseLocal(final QueenSong song,
                                      final String decryptedFilePath,
                                      final String licenseTicket,
                                      boolean shouldPause,
                                      PlaybackTrigger trigger) {

        mLogger.info("TOPS_PLAYBACK",
                "song = " + song.getId() + " " + song.getTitle() + ", state = " + mCurrentPlayerState);
        mLastTrigger = mTrigger;
        mTrigger = trigger;

        if(mCurrentSongAnalytics != null){
            mCurrentSongAnalytics.setTrigger(mLastTrigger);
        }

        // Local playback is never a preview and needs no Wi-Fi lock.
        mPlayingStream = false;
        mPlayingPreview = false;
        switch (mCurrentPlayerState) {
            case IDLE:
            case STOPPED:
            case COMPLETED:
                requestStop(true);
                setCurrentSong("MyTracks", song);
                requestPlayLocal(song, decryptedFilePath, licenseTicket);
                break;
            case ERROR:
                requestStop(true);
                setCurrentSong("MyTracks", song);
                requestPlayLocal(song, decryptedFilePath, licenseTicket);
                break;
            case PREPARING:
                requestStop(true);
                setCurrentSong("MyTracks", song);
                requestPlayLocal(song, decryptedFilePath, licenseTicket);
                break;
            case PREFETCHING:
                requestStop(true);
                setCurrentSong("MyTracks", song);
                requestPlayLocal(song, decryptedFilePath, licenseTicket);
                break;
            case PLAYING:
                if (isPlayingPlaylistSong("MyTracks", song)) {
                    if (shouldPause) {
                        requestPause();
                    } else {
                        // requestSeek(0) seeks to 100 ms, near the start.
                        requestSeek(0);
                    }
                } else {
                    requestStop(true);
                    setCurrentSong("MyTracks", song);
                    requestPlayLocal(song, decryptedFilePath, licenseTicket);
                }
                break;
            case PAUSED:
                if (isPlayingPlaylistSong("MyTracks", song) && shouldPause) {
                    requestContinue();
                } else {
                    requestStop(true);
                    setCurrentSong("MyTracks", song);
                    requestPlayLocal(song, decryptedFilePath, licenseTicket);
                }
                break;
        }
    }

    /**
     * Reports the pending statistics with the given license ticket, releases the player on the io
     * scheduler and, back on the main thread, clears any stream response and plays the file. A
     * failed release only logs in onError, so nothing is played then.
     */
    private void requestPlayLocal(final QueenSong song, final String decryptedFilePath, final String licenseTicket) {
        mLogger.debug("TOPS_PLAYBACK", "requestPlayLocal QueenSong SongId: "+song.getId() + " " + song.getTitle());
        updateAndSendCurrentSongStatistics(
                mCurrentSongAnalytics,
                licenseTicket,
                mCurrentSongPlaylistKey);
        releaseMediaPlayerObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("requestPlayLocal");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("requestPlayLocal: failed to release MediaPlayer, error = " + e);
                    }

                    @Override
                    public void onNext(Boolean success) {
                        mLogger.debug("requestPlayLocal: succeeded = " + success);
                        mCurrentlyPlayingSongData = null;
                        playUrlOrFile(Uri.parse(decryptedFilePath), song.getId(), true);
                    }
                });
    }

    /**
     * The id is published first, so onNext can tell whether a newer request has replaced this one.
     */
    private void playUrlOrFile(final Uri uriToPlay,
                               final long songId,
                               final boolean isLocal) {
        setCurrentPlayingSongId(songId);

        mLogger.info("TOPS_PLAYBACK", "playUrlOrFile " + mCurrentlyPlayingSongId + " " + uriToPlay.toString());

        if (!isLocal) {
            // Cancelled before being armed, since removeCallbacks drops every pending post of the
            // runnable, so only one timeout is pending.
            cancelPlaybackStartTimeout();
            startPlaybackStartTimeout();
        }

        mGetMediaPlayerSubscription = getMediaPlayer(songId, uriToPlay)
                .subscribe(
                        new Observer<Pair<Long, MediaPlayer>>() {
                            @Override
                            public void onCompleted() {
                                mLogger.info("TOPS_PLAYBACK","playUrlOrFile getMediaPlayer creation completed");
                                // Runs after onNext for each delivered player, whether it was kept
                                // or dropped.
                                adjustTrackPlayEvent();
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.warning("TOPS_PLAYBACK", "playUrlOrFile getMediaPlayer onError = " + e.getMessage());
                                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
                                releaseMediaPlayer();
                            }

                            @Override
                            public void onNext(Pair<Long, MediaPlayer> pair) {
                                mLogger.info("TOPS_PLAYBACK","playUrlOrFile getMediaPlayer onNext " + mCurrentlyPlayingSongId + " " + uriToPlay.toString());
                                // A player built for a song that has since been replaced is not
                                // started.
                                if (mCurrentlyPlayingSongId == pair.first) {

                                    cancelPlaybackStartTimeout();

                                    mGetMediaPlayerSubscription = null;

                                    // A resource flag decides whether audio focus is requested
                                    // before starting.
                                    if (mAppContext.getResources().getBoolean(R.bool.audio_focus)) {
                                        requestAudioFocus();
                                    }
                                    try{
                                        startMediaPlayerAndEnsureProgressUpdate();
                                    } catch (IllegalStateException e){
                                        setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
                                    }
                                } else {
                                    mLogger.warning("TOPS_PLAYBACK", "playUrlOrFile getMediaPlayer song id changed in the meantime, abandoning player!");
                                }
                            }
                        });
    }

    /**
     * The delay in ms comes from resources; if the player is not ready by then, the runnable marks
     * a PLAYBACK_START_TIMEOUT error.
     */
    private void startPlaybackStartTimeout() {
        long playbackStartTimeout =
                mAppContext.getResources().getInteger(R.integer.playbackStartTimeout);
        mLogger.debug("started playback start timeout with "+playbackStartTimeout+" ms");
        mPlaybackStartTimeoutHandler.postDelayed(
                mPlaybackStartTimeoutRunnable, playbackStartTimeout);
    }

    private void cancelPlaybackStartTimeout() {
        mLogger.debug("cancelled playback start timeout");
        mPlaybackStartTimeoutHandler.removeCallbacks(mPlaybackStartTimeoutRunnable);
    }

    /**
     * Used for the first start and for resume. A pending forced pause is consumed here and
     * reported as PAUSED without starting. Otherwise the player is started and checked with
     * isPlaying; on success it caches the duration, sets PLAYING, prepares statistics and starts
     * the poll, which requires PLAYING to be set first.
     */
    private void startMediaPlayerAndEnsureProgressUpdate() {
        mLogger.debug("");
        if(mForcePause){
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PAUSED, ISimpleMusicPlayer.ERROR_REASON.NONE);
            mForcePause = false;
        } else {



            mMediaPlayer.start();

            if(!mMediaPlayer.isPlaying()){
                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
            } else {

                try{
                    // Guarded, since the duration query can throw for a player in an unexpected
                    // state.
                    mSongDuration = getDuration();
                } catch (Throwable e){
                    mLogger.warning("failed to get duration, exception = " + e);
                }

                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PLAYING, ISimpleMusicPlayer.ERROR_REASON.NONE);

                // Analytics are recreated only when the song changed, so a resume keeps adding to
                // the same object.
                initStatistics();

                ensureInternalProgressInMillisecondsSubscription();
            }
        }
    }

    /**
     * At most one poll runs: it subscribes only in PLAYING with a player and no live subscription.
     * Observable.interval ticks on RxJava's computation scheduler; ticks while the player is not
     * playing are skipped, each other tick maps to song id and non-negative position, and
     * distinctUntilChanged emits a stalled position only once.
     */
    private void ensureInternalProgressInMillisecondsSubscription() {
        if (mCurrentPlayerState == ISimpleMusicPlayer.PLAYER_STATE.PLAYING &&
                mMediaPlayer != null &&
                (mInternalProgressInMillisecondsSubscription == null || mInternalProgressInMillisecondsSubscription.isUnsubscribed())) {
            mLogger.info("ensureInternalProgressInMillisecondsSubscription subscribing, mCurrentSong = "
                            + mCurrentSong.getId() + " " + mCurrentSong.getTitle());

            mInternalProgressInMillisecondsSubscription = Observable.interval(mProgressUpdateInterval, TimeUnit.MILLISECONDS)
                    .filter(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long aLong) {
                            boolean doUpdate =
                                    mMediaPlayer != null &&
                                            mMediaPlayer.isPlaying();
                            mLogger.debug("mInternalProgressInMillisecondsSubscription: doProgressUpdate = " + doUpdate);
                            return doUpdate;
                        }
                    })
                    .map(new Func1<Long, Pair<Long, Integer>>() {
                        @Override
                        public Pair<Long, Integer> call(Long aLong) {
                            int currentPosition = Math.min(Math.max(0, getCurrentPlayerPosition()), getDuration() * 1000);
                            return new Pair<>(mCurrentlyPlayingSongId, currentPosition);
                        }
                    }).distinctUntilChanged()
                    .subscribe(InternalProgressInMillisecondsObserver);
        }
    }

    /**
     * newProgress is in seconds: 42 seeks to 42000 ms, 0 seeks to 100 ms and negatives are
     * ignored. While PLAYING, the current analytics chunk is closed at the last polled position
     * first.
     */
    public void requestSeek(int newProgress) {
        mLogger.debug("requestSeek position = " + newProgress);

        if (mCurrentPlayerState == ISimpleMusicPlayer.PLAYER_STATE.PLAYING && mCurrentSongAnalytics != null) {

            mCurrentSongAnalytics.setChunkEnd(mCurrentProgress);
            mCurrentSongAnalytics.updateLongestPlayTime();
            mCurrentSongAnalytics.updateTotalUsage();

        }
        if (newProgress == 0) {
            seekTo(100);
        } else if (newProgress > 0) {
            seekTo(newProgress * 1000);
        }
    }

    /**
     * Seeks only when the player has been prepared; in any other state the player is released.
     * After a seek, a new analytics chunk opens at mCurrentProgress.
     */
    private void seekTo(int newProgress) {
        if (EnumSet.of(
                PLAYER_STATE.PLAYING,
                PLAYER_STATE.PAUSED,
                PLAYER_STATE.COMPLETED).contains(mCurrentPlayerState)) {
            mLogger.debug("seekTo msec = " + newProgress);
            mMediaPlayer.seekTo(newProgress);

            if (mCurrentSongAnalytics != null) {
                mCurrentSongAnalytics.setChunkStart(mCurrentProgress);
            }

        } else {
            mLogger.debug("seekTo releaseMediaPlayer");
            releaseMediaPlayer();
        }
    }

    /**
     * In PLAYING or PAUSED it closes the analytics chunk, pauses, stops the poll and drops the
     * Wi-Fi lock; other states release the player. An exception sets ERROR and releases.
     */
    public void requestPause(){
        mLogger.debug("requestPause mCurrentPlayerState = " + mCurrentPlayerState);
        try {
            if (EnumSet.of(
                    PLAYER_STATE.PLAYING,
                    PLAYER_STATE.PAUSED).contains(mCurrentPlayerState)) {
                if (mCurrentSongAnalytics != null) {

                    mCurrentSongAnalytics.setChunkEnd(mCurrentProgress);
                    mCurrentSongAnalytics.updateLongestPlayTime();
                    mCurrentSongAnalytics.updateTotalUsage();

                }
                mMediaPlayer.pause();
                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PAUSED, ISimpleMusicPlayer.ERROR_REASON.NONE);

                if (mInternalProgressInMillisecondsSubscription != null) {
                    mInternalProgressInMillisecondsSubscription.unsubscribe();
                }

                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }

            } else {
                releaseMediaPlayer();
            }
        } catch (Exception e) {
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
            releaseMediaPlayer();
        }
    }

    /**
     * Only marks the state and flag without touching the player; the next start consumes the flag,
     * and PREPARING or PREFETCHING will not overwrite PAUSED while it is set.
     */
    public void requestForcePause(){
        setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.PAUSED, ISimpleMusicPlayer.ERROR_REASON.NONE);
        mForcePause = true;
    }

    /**
     * Resumes from PLAYING, PAUSED or COMPLETED and opens an analytics chunk at the current
     * position; MediaPlayer restarts a completed track from its beginning. Any other state is
     * reported as ERROR and the player released.
     */
    private void requestContinue(){
        mLogger.debug("requestContinue mCurrentPlayerState = " + mCurrentPlayerState);

        if (EnumSet.of(
                PLAYER_STATE.PLAYING,
                PLAYER_STATE.PAUSED,
                PLAYER_STATE.COMPLETED).contains(mCurrentPlayerState)) {

            try {
                if (mCurrentSongAnalytics != null) {
                    mCurrentSongAnalytics.setChunkStart(getCurrentPlayerPosition());
                }
                startMediaPlayerAndEnsureProgressUpdate();
            } catch (Exception e) {
                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
                releaseMediaPlayer();
            }
        } else {
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
            releaseMediaPlayer();
        }
    }

    /**
     * Returns true only when a player in PLAYING, PREPARING, PAUSED or COMPLETED was stopped. For
     * streams the statistics are reported and cleared first. The finally block releases even when
     * stop threw, and a successful release then publishes IDLE after STOPPED or ERROR.
     */
    public boolean requestStop(boolean releaseAfterStop) {
        boolean result = false;

        mLogger.debug("TOPS_PLAYBACK_AND_ANALYTICS","requestStop " + mCurrentlyPlayingSongId + " " + mCurrentPlayerState);
        try {
            if (EnumSet.of(
                    PLAYER_STATE.PLAYING,
                    PLAYER_STATE.PREPARING,
                    PLAYER_STATE.PAUSED,
                    PLAYER_STATE.COMPLETED).contains(mCurrentPlayerState)) {
                if (mCurrentlyPlayingSongData != null) {
                    updateAndSendCurrentSongStatistics(
                            mCurrentSongAnalytics,
                            mCurrentlyPlayingSongData.getTicket(),
                            mCurrentSongPlaylistKey);
                    mCurrentSongAnalytics = null;
                }

                cancelPlaybackStartTimeout();


                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    zeroingProgressSubjects();
                    setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.STOPPED, ISimpleMusicPlayer.ERROR_REASON.NONE);
                    result = true;
                }

            }
        } catch (Exception e) {
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
        } finally {
            if (releaseAfterStop) {
                releaseMediaPlayer();
            }
        }
        return result;
    }



    /**
     * A refused focus request is only logged; playback goes on.
     */
    private void requestAudioFocus() {
        try {
            AudioManager am = (AudioManager) mAppContext.getSystemService(
                    Context.AUDIO_SERVICE);
            int focusRequestResult =
                    am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
            if (focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mLogger.warning("Can't acquire audio focus");
            }
        } catch (Exception e) {
            mLogger.warning("requestAudioFocus exception = " + e.toString());
        }
    }

    /**
     * A duckable loss lowers volume to 10%; a transient loss pauses; focus gain resumes when the
     * persisted state says the player was playing and restores full volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        mLogger.debug("Audio focus change");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mLogger.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (isPlaying()) {
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mLogger.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                // The current state is stored, then requestPause persists PAUSED through
                // setPlayerState, so PLAYING is written afterwards to let focus gain resume.
                SharedPreferencesManager.getInstance().storePlayerState(mCurrentPlayerState).subscribe();
                if (isPlaying()) {
                    requestPause();
                    SharedPreferencesManager.getInstance().storePlayerState(PLAYER_STATE.PLAYING).subscribe();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mLogger.debug("AUDIOFOCUS_LOSS");
                if (!isPlaying()) {
                    requestStop(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mLogger.debug("AUDIOFOCUS_GAIN");
                // Resumes only when the stored state was PREPARING or PLAYING; with no preferences
                // key wasPlayingBefore gives false.
                if (!isPlaying() && mMediaPlayer != null) {
                    wasPlayingBefore().filter(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean shouldBePlayed) {
                            return shouldBePlayed;
                        }
                    }).subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error(e.toString());
                        }

                        @Override
                        public void onNext(Boolean shouldBePlayed) {
                            requestContinue();
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                        }
                    });
                }
                if (isPlaying()) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
        }
    }


    /**
     * Closes the analytics chunk at the full duration, resets progress and cached duration,
     * reports COMPLETED and stops the poll. The player is kept, so continue and seek can start it
     * again.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mLogger.debug("mOnCompletionListener");
                    if (mCurrentSongAnalytics != null) {

                        mCurrentSongAnalytics.setChunkEnd(getDuration());

                    }

                    zeroingProgressSubjects();
                    mSongDuration = 0;
                    setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.COMPLETED, ISimpleMusicPlayer.ERROR_REASON.NONE);
                    if (mInternalProgressInMillisecondsSubscription != null)
                        mInternalProgressInMillisecondsSubscription.unsubscribe();
                }
            };

    /**
     * Errors other than MEDIA_ERROR_UNKNOWN at a position within the cached duration are handled
     * here: statistics are reported, the player set to ERROR and released, and the id set to -1;
     * true stops the player from calling the completion listener. Returning false lets MediaPlayer
     * call the completion listener.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String errorExplanation = "current position = " +
                    getCurrentPlayerPosition() + ", duration = " +
                    mSongDuration + ", what = " + what + ", extra = " + extra;

            if ((what != MediaPlayer.MEDIA_ERROR_UNKNOWN) &&
                    getCurrentPlayerPosition() <= mSongDuration) {
                mLogger.warning("mOnErrorListener: error = " + errorExplanation);
                if (mCurrentlyPlayingSongData != null) {
                    updateAndSendCurrentSongStatistics(
                            mCurrentSongAnalytics,
                            mCurrentlyPlayingSongData.getTicket(),
                            mCurrentSongPlaylistKey);
                    mCurrentlyPlayingSongData = null;
                    mCurrentSongAnalytics = null;
                }
                setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.DEFAULT);
                releaseMediaPlayer();
                mSongDuration = 0;

                setCurrentPlayingSongId(-1L);
                return true;
            } else {
                mLogger.debug("mOnErrorListener: this is probably NOT an error = " + errorExplanation);
                return false;
            }
        }
    };

    /**
     * One observer serves every URL request. onNext plays only a response that is a new object,
     * has a non-zero id and matches the current song id, so answers for a replaced song are
     * dropped; onError goes to resetPlayingData.
     */
    private Observer<QueenArticleDownloadResponse> articleDownloadObserver =
            new Observer<QueenArticleDownloadResponse>() {
                @Override
                public void onCompleted() {
                    if (mArticleDownloadSubscription != null && mArticleDownloadSubscription.isUnsubscribed()) {
                        mLogger.debug("TOPS_PLAYBACK","articleDownloadObserver: unsubscribing");
                        mArticleDownloadSubscription.unsubscribe();
                    } else {
                        mLogger.debug("TOPS_PLAYBACK","articleDownloadObserver");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    mLogger.warning("TOPS_PLAYBACK","articleDownloadObserver: error = " + e);
                    resetPlayingData();
                }

                @Override
                public void onNext(QueenArticleDownloadResponse result) {
                    if (result != mCurrentlyPlayingSongData &&
                            result.getId() != 0 &&
                            result.getId() == mCurrentlyPlayingSongId) {
                        mLogger.debug("TOPS_PLAYBACK_AND_ANALYTICS","articleDownloadObserver: received response for mCurrentlyPlayingSongId, article = " + result);
                        requestPlayArticle(result, mCurrentlyPlayingSongId);
                    } else {
                        mLogger.warning("TOPS_PLAYBACK_AND_ANALYTICS","articleDownloadObserver: received response for not mCurrentlyPlayingSongId, mCurrentlyPlayingSongId = " + mCurrentlyPlayingSongId + ", article = " + result);
                    }
                }
            };

    /**
     * Cancels a pending player creation so no player is delivered, reports ERROR with
     * PLAYBACK_START_TIMEOUT and publishes -1 so late results match no song.
     */
    private Runnable mPlaybackStartTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mLogger.debug("mPlaybackStartTimeoutRunnable: playback start timeout fired");
            if (mGetMediaPlayerSubscription != null &&
                    !mGetMediaPlayerSubscription.isUnsubscribed()) {
                mGetMediaPlayerSubscription.unsubscribe();
                mGetMediaPlayerSubscription = null;
            }
            setPlayerState(ISimpleMusicPlayer.PLAYER_STATE.ERROR, ISimpleMusicPlayer.ERROR_REASON.PLAYBACK_START_TIMEOUT);
            mSongDuration = 0;
            setCurrentPlayingSongId(-1L);
        }
    };


    /**
     * Stores each polled position, extends the current analytics chunk and publishes percent and
     * seconds. Example: 45000 ms of 180000 gives 25% and 45 s. Exceptions are caught so one bad
     * tick does not end the poll.
     */
    Observer<Pair<Long, Integer>> InternalProgressInMillisecondsObserver = new Observer<Pair<Long, Integer>>() {
        @Override
        public void onCompleted() {
            mLogger.debug("InternalProgressInMillisecondsObserver");
        }

        @Override
        public void onError(Throwable e) {
            mLogger.warning("InternalProgressInMillisecondsObserver: error = " + e);

        }

        @Override
        public void onNext(Pair<Long, Integer> pair) {
            long currentSongId = pair.first;
            mCurrentProgress = pair.second;
            mLogger.verbose("InternalProgressInMillisecondsObserver: currentSongId = " + currentSongId + ", mCurrentProgress = " + mCurrentProgress);
            try{
                if (mCurrentSongAnalytics != null) {
                    mCurrentSongAnalytics.setChunkEnd(mCurrentProgress);
                }

                int currentPercentage = (int)(((float) mCurrentProgress / (float)getDuration() ) * 100);
                mPlayerProgressInPercentage.onNext(new Pair<>(currentSongId, currentPercentage));
                int currentSeconds = mCurrentProgress / 1000;
                mPlayerProgressInSeconds.onNext(new Pair<>(currentSongId, currentSeconds));
            }catch (Exception e){
                mLogger.warning("InternalProgressInMillisecondsObserver: exception = " + e);
            }

        }
    };


    /**
     * Persisting is on only when a non-empty key was passed to the constructor.
     */
    private boolean shouldStorePlayerStateToPreferences() {
        return !TextUtils.isEmpty(mPlayerStatePreferencesKey);
    }


    /**
     * Compares the stored integer with the values of PREPARING and PLAYING.
     */
    private Observable<Boolean> wasPlayingBefore() {
        if(!shouldStorePlayerStateToPreferences()){
            return Observable.just(false);
        } else {
            return SharedPreferencesManager
                    .getInstance()
                    .loadPlayerState()
                    .map(new Func1<Integer, Boolean>() {
                        @Override
                        public Boolean call(Integer previousPlayerState) {
                            boolean wasPlaying =
                                    previousPlayerState == PLAYER_STATE.PREPARING.getValue() ||
                                            previousPlayerState == PLAYER_STATE.PLAYING.getValue();
                            mLogger.debug(
                                    "wasPlayingBefore: previousPlayerState = " + previousPlayerState +
                                            ", wasPlayingBefore = " + wasPlaying);
                            return wasPlaying;
                        }
                    });
        }
    }

    /**
     * Creates statistics when none exist or they belong to another song id; the trigger starts as
     * USER and is later replaced through setTrigger, and the offline flag is taken from the
     * connection state at this moment.
     */
    private void initStatistics() {
        mLogger.debug("TOPS_ANALYTICS","mPlayingPreview = " + mPlayingPreview);
        try {
            if ( mCurrentSongAnalytics == null ||
                    ( mCurrentSong!=null &&  mCurrentSongAnalytics.getSongId() != mCurrentSong.getId() )
                    ) {

                mCurrentSongAnalytics =
                        new SongAnalytics(
                                mCurrentSong.getId(),
                                PlaybackTrigger.USER,
                                !ConnectionManager.getInstance().isOnline());
            }
        } catch (Throwable e) {
            mLogger.warning("exception = " + e);
        }
    }

    /**
     * Closes the chunk at the last polled position and updates longest play time and total usage,
     * then posts a track-listened event to the analytics handler only when total usage exceeds 1.
     * In both branches, when a stream response is loaded, it and the current analytics field are
     * cleared; the passed object is still used for the event. For local songs no response is
     * loaded, so nothing is cleared here.
     */
    private void updateAndSendCurrentSongStatistics(SongAnalytics currentSongAnalytics, String ticket, String currentSongPlaylistKey) {

        if (currentSongAnalytics == null) {
            mLogger.warning("TOPS_ANALYTICS","updateAndSendCurrentSongStatistics: currentSongAnalytics null, ticket = " + ticket + ", currentSongPlaylistKey = " + currentSongPlaylistKey);
        } else {
            mLogger.debug("TOPS_ANALYTICS","updateAndSendCurrentSongStatistics: currentSongAnalytics = " + currentSongAnalytics.toString());
            try {

                currentSongAnalytics.setChunkEnd(mCurrentProgress);
                currentSongAnalytics.updateLongestPlayTime();
                currentSongAnalytics.updateTotalUsage();
                mLogger.info("TOPS_ANALYTICS","updateAndSendCurrentSongStatistics updated = " + currentSongAnalytics.toString());
                if (currentSongAnalytics.getTotalUsage() > 1) {
                    if (mCurrentlyPlayingSongData != null) {
                        mCurrentlyPlayingSongData = null;
                        mCurrentSongAnalytics = null;
                    }
                    AndroidUtils.sendHandlerMessage(mLogger,
                            mAnalyticsHandler,
                            AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION,
                            new QueenAnalyticsEventTrackListened(
                                    ticket,
                                    currentSongAnalytics.getLongestPlayTime(),
                                    currentSongAnalytics.getTotalUsage(),
                                    currentSongPlaylistKey,
                                    currentSongAnalytics.getTrigger().getValue(),
                                    currentSongAnalytics.isOffline()));
                } else {
                    mLogger.warning("TOPS_PLAYBACK_AND_ANALYTICS","currentSongAnalytics.getTotalUsage() > 1, no need to send report with such usage data, deleting playing song and analytics data.");
                    if (mCurrentlyPlayingSongData != null) {
                        mCurrentlyPlayingSongData = null;
                        mCurrentSongAnalytics = null;
                    }
                }
            } catch (Exception e) {
                mLogger.warning("updateAndSendCurrentSongStatistics error = " + e.toString());
            }
        }
    }

    /**
     * Runs only when the resource flag enables it; it takes the first cached scenario and tracks a
     * premium event when the user has premium access and cannot subscribe, or a trial event
     * otherwise.
     */
    private void adjustTrackPlayEvent() {
        if (mAppContext.getResources().getBoolean(R.bool.adjust_enabled)) {

            ScenarioManager.getInstance().getScenarioCachingObservable()
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("adjustTrackPlayEvent");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("adjustTrackPlayEvent: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("adjustTrackPlayEvent: scenario = " + scenario);

                        AdjustEvent adjustEvent;

                        if (scenario.isHasPremiumAccess() && !scenario.isCanSubscribe()) {
                            adjustEvent = new AdjustEvent(mAppContext.getString(R.string.event_premium_play_song));
                        } else {
                            adjustEvent = new AdjustEvent(mAppContext.getString(R.string.event_trial_play_song));
                        }

                        Adjust.trackEvent(adjustEvent);
                    }
                });
        }
    }
}
