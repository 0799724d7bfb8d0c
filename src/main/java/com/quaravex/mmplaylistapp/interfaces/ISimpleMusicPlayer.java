/*
 * Contract for one media player that plays a song from a local path or as a stream. It seeks by
 * percentage, pauses, stops and releases. It reports its state, error reason, current song and
 * progress through getters and Rx observables.
 */
package com.quaravex.mmplaylistapp.interfaces;

import android.util.Pair;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;

import java.util.EnumSet;

import rx.Observable;

public interface ISimpleMusicPlayer
{
    void requestPlayPauseLocal(QueenSong queenSong, String playlistKey, String path, boolean playPause, PlaybackTrigger playbackTrigger);

    void requestPlayPauseStreaming(String playlistKey, QueenSong queenSong, boolean playPause, PlaybackTrigger playbackTrigger,
                                   boolean forceCreate);
    void requestSeek(int progressByPercent);

    void requestForcePause();

    void requestPause();

    boolean releaseMediaPlayer();

    boolean isPlayingPlaylistSong(String playlistKey, QueenSong queenSong);

    boolean requestStop(boolean skipTransition);

    boolean isPlayingStream();

    void dispose();

    enum PLAYER_STATE
    {
        /**
         * Each constant's int value equals its declaration position, from 0 to 7.
         */
        IDLE(0), ERROR(1), PREFETCHING(2), PREPARING(3), PLAYING(4), STOPPED(5), COMPLETED(6), PAUSED(7);

        /**
         * Only these three states count as playing, so PAUSED, STOPPED, COMPLETED, IDLE and ERROR
         * all make isPlaying return false.
         */
        private static EnumSet<PLAYER_STATE> sPlayingStates = EnumSet.of(PLAYER_STATE.PREFETCHING, PLAYER_STATE.PREPARING,
                                                                         PLAYER_STATE.PLAYING);
        private final int   value;

        PLAYER_STATE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean isPlaying()
        {
            return sPlayingStates.contains(this);
        }
    }

    Observable<QueenSong> getCurrentSongObservable();

    Observable<Pair<Long, PLAYER_STATE>> getPlayerStateObservable();

    PLAYER_STATE getPlayerState();


    ERROR_REASON getErrorReason();

    /**
     * Returned by getErrorReason; NONE, DEFAULT and PLAYBACK_START_TIMEOUT are the only values.
     */
    enum ERROR_REASON
    {
        NONE, DEFAULT, PLAYBACK_START_TIMEOUT,
    }

    Observable<Pair<Long, Integer>> getProgressInSecondsObservable();

    Observable<Pair<Long, Integer>> getProgressInPercentageObservable();

    Observable<Long> getCurrentPlayingSongIdObservable();

    long getCurrentPlayingSongId();
}
