/*
 * Holds app-wide constants: log tags, a playlist key, HTTP timeouts, the cover size names used by
 * each screen, local intent action and extra names, and the sets of cover sizes kept for offline
 * use. The two offline sets are final references to mutable HashSets. setupOfflineCoverSizes adds
 * sizes to the my-playlist set based on boolean resources, so code that reads that set should run
 * after it.
 */
package com.quaravex.mmplaylistapp;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Constants {
    public static final String LOG_TAG = "TOPS";
    public static final String LOG_TAG_PLAYBACK = "TOPS_PLAYBACK";
    public static final String LOG_TAG_BILLING = "TOPS_BILLING";
    public static final String LOG_TAG_ANALYTICS = "TOPS_ANALYTICS";
    public static final String LOG_TAG_PLAYBACK_AND_ANALYTICS = "TOPS_PLAYBACK_AND_ANALYTICS";
    public static final String LOG_TAG_BANDEROLE = "TOPS_BANDEROLE";
    public static final String LOG_TAG_MAT = "TOPS_MAT";

    public static final String PLAYLIST_KEY_MY_TRACKS = "MyTracks";
    public static final int    PLAYLIST_UNLIMITED_CAPACITY = 10000;
    public static final int    HTTP_CONNECT_TIMEOUT_DEFAULT = 10000;
    public static final int    HTTP_READ_TIMEOUT_DEFAULT = 10000;
    public static final String APP_UPDATES_DIRECTORY_NAME = "app_updates";

    public static final String COVER_SIZE_DISCOVERY_PLAYLIST_SONG          = "tiny";
    public static final String COVER_SIZE_MY_PLAYLIST_SONG                 = "tiny";
    public static final String COVER_SIZE_FULL_PLAYER_BACKGROUND_BLUR      = "large";
    public static final String COVER_SIZE_FULL_PLAYER_COVER_FLOW           = "medium";
    public static final String COVER_SIZE_FULL_PLAYER_GALLERY              = "large";
    public static final String COVER_SIZE_NOTIFICATION_PLAYER              = "small";
    public static final String COVER_SIZE_FOOTER_PLAYER_CURRENT_SONG       = "medium";

    /**
     * Wrapping in a HashSet is what allows later add calls, since the collections from
     * Collections.singleton and Arrays.asList reject adds.
     */
    public static final Set<String> OFFLINE_COVER_SIZES_PLAYLISTS_SONG = new HashSet<>(Collections.singleton(COVER_SIZE_DISCOVERY_PLAYLIST_SONG));
    /**
     * Starts as {tiny, medium, large}, because three size constants share those values.
     */
    public static final Set<String> OFFLINE_COVER_SIZES_MY_PLAYLIST_SONG = new HashSet<>(Arrays.asList(COVER_SIZE_MY_PLAYLIST_SONG, COVER_SIZE_FULL_PLAYER_COVER_FLOW, COVER_SIZE_FULL_PLAYER_GALLERY));

    public static final String LOCAL_INTENT_SELECT_PLAYLIST_ACTION = "SELECT_PLAYLIST";
    public static final String LOCAL_INTENT_REFRESH_PLAYLISTS_ACTION = "REFRESH_PLAYLISTS";
    public static final String LOCAL_INTENT_NOTIFICATIONS_ACTION = "NOTIFICATION_CLICKED";
    public static final String LOCAL_INTENT_SELECT_PLAYLIST_POSITION = "POSITION";

    /**
     * Each add does nothing when the size is already present. With both flags true, "large" and
     * "medium" are already in the set, so only "small" from the notification size is new, giving
     * {tiny, medium, large, small}. Calling this again changes nothing.
     */
    public static void setupOfflineCoverSizes(Context context){
        if (context.getResources().getBoolean(R.bool.fullPlayer_background_blur)) {
            Constants.OFFLINE_COVER_SIZES_MY_PLAYLIST_SONG.add(Constants.COVER_SIZE_FULL_PLAYER_BACKGROUND_BLUR);
        }

        if (context.getResources().getBoolean(R.bool.fullscreenPlayer_coverFlowEnabled)) {
            Constants.OFFLINE_COVER_SIZES_MY_PLAYLIST_SONG.add(Constants.COVER_SIZE_FULL_PLAYER_COVER_FLOW);
        }

        Constants.OFFLINE_COVER_SIZES_MY_PLAYLIST_SONG.add(Constants.COVER_SIZE_NOTIFICATION_PLAYER);
    }
}
