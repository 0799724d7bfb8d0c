/*
 * Contract for a player that runs two playback channels side by side: a single-song player and a
 * playlist player. Each channel has its own state, error reason, current song id and progress
 * streams. Its init method hands over the context, managers, Gson, DAO session and Handler that an
 * implementation works with. Callers drive playback through the request methods and the shuffle
 * and repeat setters. They follow playback through the Rx observables, which report state,
 * progress, current song and current playlist for each channel.
 */
package com.quaravex.mmplaylistapp.interfaces;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;
import com.quaravex.mmplaylistapp.helpers.DailyAnalyticsHelper;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerPlaylist;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;

import rx.Observable;

public interface IPlaylistMusicPlayer
{
    /**
     * Pairs each playback control with a string action value; fromValue reverses the mapping.
     */
    enum PlaybackControl
    {
        PLAY_PAUSE("com.quaravex.mymixtapes.uae.multimedia.action.PLAY_PAUSE"),
        PREV("com.quaravex.mymixtapes.uae.multimedia.action.NEXT"),
        NEXT("com.quaravex.mymixtapes.uae.multimedia.action.PREV"),
        ;

        private final String value;

        public String getValue()
        {
            return value;
        }

        PlaybackControl(String value)
        {
            this.value = value;
        }

        /**
         * Scans the constants one by one and compares each stored value with v using equals. An
         * unknown string or null gives null, so callers must check the result before switching on
         * it; for example, fromValue(PLAY_PAUSE.getValue()) returns PLAY_PAUSE.
         */
        public static PlaybackControl fromValue(String v)
        {
            for (PlaybackControl playbackControl: PlaybackControl.values())
            {
                if (playbackControl.getValue().equals(v))
                {
                    return playbackControl;
                }
            }
            return null;
        }
    }

    /**
     * Read and written through getPlaylistPlayerRepeatType and setPlaylistPlayerRepeatType.
     */
    enum PLAYER_REPEAT_TYPE
    {
        NONE, SINGLE, PLAYLIST
    }

    /**
     * Passes in every collaborator at once. The other methods here take none of them, so an
     * implementation receives them only through this call.
     */
    void init(Context context, DailyAnalyticsHelper dailyAnalyticsHelper, AuthenticationManager authenticationManager, QueenApiManager queenApiManager,
              SubscriptionsManager subscriptionsManager, ScenarioManager scenarioManager, MyTracksManager mytracksManager, MusicManager musicManager,
              Gson gson, DaoSession daoSession, Handler handler);

    boolean isSinglePlayerPlayingPlaylistSong(String songId, QueenSong song);

    boolean isSinglePlayerCreated();

    boolean isPlaylistPlayerPlayingPlaylistSong(String songId, QueenSong song);

    boolean isPlaylistPlayerCreated();


    void requestSinglePlayerPause();

    void requestSinglePlayerPlayPause(String playlistKey, QueenSong queenSong, boolean playPause,
                                      boolean isRetry);

    void requestPlaylistPlayerPlaybackControl(PlaybackControl control);

    void requestPlaylistPlayerPlayPause(String reason, int songPosition, boolean urlUpdated);

    void requestPlaylistPlayerPlayPauseCurrentSongInPlaylist(final boolean playPause, final PlaybackTrigger playbackTrigger);

    boolean requestPlaylistPlayerPlayNext(PlaybackTrigger playbackTrigger);

    boolean requestPlaylistPlayerPlayPrev(PlaybackTrigger playbackTrigger);

    void requestPlaylistPlayerSeek(int progressByPercent);


    String getCurrentPlaylistKey();

    void setPlaylistPlayerPlaylistShuffled(boolean isShuffled);

    void setPlaylistPlayerRepeatType(PLAYER_REPEAT_TYPE nextPlaylistRepeatType);


    boolean setupAsForeground(int notificationId, Notification requestedNotification);

    void stopBeingForeground();

    void stopSinglePlayerMusicPlayer();


    Observable<QueenSong> getCurrentSongObservable();

    Observable<QueenSong> getPlaylistPlayerCurrentSongObservable();

    Observable<QueenSong> getSinglePlayerCurrentSongObservable();




    ISimpleMusicPlayer.ERROR_REASON getSinglePlayerErrorReason();

    ISimpleMusicPlayer.ERROR_REASON getPlaylistPlayerErrorReason();




    ISimpleMusicPlayer.PLAYER_STATE getSinglePlayerState();

    ISimpleMusicPlayer.PLAYER_STATE getPlaylistPlayerState();




    void dispose();

    PLAYER_REPEAT_TYPE getPlaylistPlayerRepeatType();

    boolean hasPlaylistPlayerPrevious();

    boolean hasPlaylistPlayerNext();



    Observable<PlaylistMusicPlayerPlaylist> getCurrentPlaylistObservable();

    /**
     * Each progress stream emits a Pair of a Long and an Integer holding either seconds or a
     * percentage, as the method name states. The state streams pair the same kind of Long with a
     * PLAYER_STATE.
     */
    Observable<Pair<Long, Integer>> getSinglePlayerProgressInPercentageObservable();

    Observable<Pair<Long, Integer>> getPlaylistPlayerProgressInSecondsObservable();

    Observable<Pair<Long, Integer>> getPlaylistPlayerProgressInPercentageObservable();

    Observable<Pair<Long, Integer>> getSinglePlayerProgressInSecondsObservable();





    Observable<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> getPlaylistPlayerStateObservable();

    Observable<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>> getSinglePlayerStateObservable();



    /**
     * Plain getters for the current song id; the matching observables below emit the same kind of
     * id over time.
     */
    long getSinglePlayerCurrentPlayingSongId();

    long getPlaylistPlayerCurrentPlayingSongId();

    Observable<Long> getSinglePlayerCurrentPlayingSongIdObservable();

    Observable<Long> getPlaylistPlayerCurrentPlayingSongIdObservable();
}
