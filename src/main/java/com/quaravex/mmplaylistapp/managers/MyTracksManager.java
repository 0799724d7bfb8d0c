/*
 * Keeps the user's personal playlist in memory, publishes it as a plain list and as an ordered
 * (optionally shuffled) playlist, and downloads each of its songs to local storage one at a time.
 * Each playlist response from QueenApiManager replaces the in-memory map and starts a sync with
 * the database of downloaded entries. Files of songs no longer in the playlist are deleted,
 * downloaded songs get their stored details, and the rest are queued. The queue is worked from its
 * head: fetch a download URL, start DownloadSongService, and on finishedDownloadingSong store the
 * entry and move on, while failures rotate the head to the end. Subscriptions made in the
 * constructor refresh or restart the queue on connectivity, token, logout and mobile-data changes,
 * and dispose tears them down.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.QueenMyPlaylistEntryFile;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackDownloaded;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackRemoved;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenArticleDownloadResponse;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenMyPlaylistResponse;
import com.quaravex.mmplaylistapp.dao.QueenMyPlaylistFileEntryDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.PlaylistInfo;
import com.quaravex.mmplaylistapp.data.PlaylistSongOrderInfo;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.helpers.iterables.Iterables;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.interfaces.IDownloadQueueReceiver;
import com.quaravex.mmplaylistapp.subscriptions.UnifiedSubscription;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.IoUtils;
import com.quaravex.mmplaylistapp.utils.SongUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * The shared map, queue and current-download fields are read and written from the callbacks below,
 * most of which are observed on the Android main thread. Subscription fields are declared next to
 * the method that fills them.
 */
public class MyTracksManager implements IDisposable {

    /**
     * Exposed unchanged through getOverflowAreaSize; nothing in this class reads it otherwise.
     */
    private static final int OVERFLOW_AREA_SIZE = 5;

    /**
     * Once mDownloadingErrorCount reaches this value, errorDownloadingSong stops restarting the
     * queue.
     */
    private static final int DOWNLOAD_ERRORS_MAX = 5;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, handed to IoUtils.checkEnoughFreeSpaceInTargetDir when
     * the folder for a new download is resolved.
     */
    private static final int MIN_DOWNLOADING_SONG_SPACE = 20 * 1024 * 1024; // Bytes

    /**
     * Together with SONG_EXTENSION_DELIMITER this builds file names such as "42.mp4" in
     * makeSongFilename and drives the storage filter.
     */
    public static final String SONG_FILE_EXTENSION = "mp4";
    public static final String SONG_EXTENSION_DELIMITER = ".";
    private static FilenameFilter songByExtensionFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Compares the text after the last dot, ignoring case: "42.mp4" gives "mp4" and
            // "a.MP4" also matches. With no dot, lastIndexOf returns -1, so the whole name is
            // compared and only a file named "mp4" would pass.
            return filename.substring(filename.lastIndexOf(SONG_EXTENSION_DELIMITER) + 1).equalsIgnoreCase(SONG_FILE_EXTENSION);
        }
    };

    /**
     * Keyed by song id, which is also used as the article id of download entries. LinkedHashMap
     * keeps the server order, and that order is the unshuffled playlist order used by moveSong and
     * refreshMyTracksOrdered.
     */
    private Map<Long, SongForMyTracks> mMyTracksMap = new LinkedHashMap<>();
    /**
     * Starts with an empty list so that new subscribers immediately receive a value. Later
     * subscribers get the latest list emitted by emitMyTracksSubject.
     */
    private BehaviorSubject<List<SongForMyTracks>> mMyTracksSubject = BehaviorSubject.create(new ArrayList<SongForMyTracks>());
    /**
     * Built while mMyTracksMap is still empty, so this starts as an identity order of size zero.
     * emitMyTracksSubject resizes it each time the list changes.
     */
    private PlaylistSongOrderInfo mMyTracksSongOrderInfo = PlaylistSongOrderInfo.createIdentity(mMyTracksMap.size());
    /**
     * Last ordered playlist built by refreshMyTracksOrdered. setMyPlaylistShuffled looks up song
     * positions in it, so positions refer to what the user currently sees.
     */
    private PlaylistInfo<SongForMyTracks> mMyTracksOrdered;
    private BehaviorSubject<PlaylistInfo<SongForMyTracks>> mMyTracksOrderedSubject;
    /**
     * Fed by the unified-subscription stream with the contingent, or 0 while that subscription is
     * not READY.
     */
    private BehaviorSubject<Integer> mMyTracksCapacitySubject = BehaviorSubject.create(0);

    private final Context mAppContext;
    private final IAndroidLogger mLogger;
    private final SettingsManager mSettingsManager;

    private final SubscriptionsManager mSubscriptionsManager;

    /**
     * The head entry is the one being downloaded. It stays in the queue until its database insert
     * succeeds, and on failure it is moved to the end rather than dropped.
     */
    private LinkedList<QueenMyPlaylistEntryFile> mQueueToDownload = new LinkedList<>();
    /**
     * Holds at most one receiver per article id; registering again for the same id replaces the
     * earlier receiver.
     */
    private LongSparseArray<IDownloadQueueReceiver> mReceiversForArticleIds = new LongSparseArray<>();

    private final Handler mAnalyticsHandler;

    private QueenMyPlaylistFileEntryDaoManager mMyPlaylistFileEntryDaoManager;
    private final String mMyPlaylistName;
    private final AuthenticationManager mAuthenticationManager;
    /**
     * Set the first time a download is held back by the internet limitation check; nothing here
     * clears it, so the Wi-Fi-only toast appears once per manager instance.
     */
    private boolean mDownloadOverWifiWarningShown = false;
    /**
     * Non-null while a download is in flight, from URL request through database insert.
     * startDownloadingQueue refuses to start another while it is set.
     */
    private QueenMyPlaylistEntryFile mCurrentlyDownloadingFile = null;
    /**
     * Read once from resources and passed to DownloadSongService as progress_update_interval.
     */
    private final int mDownloadProgressUpdateInternal;
    /**
     * Incremented by errorDownloadingSong and set back to zero only when it reaches
     * DOWNLOAD_ERRORS_MAX.
     */
    private int mDownloadingErrorCount = 0;

    /**
     * Filled by registerOriginPlaylistKeyForSongId and read when a download finishes to tag the
     * analytics event; entries are never removed here.
     */
    private Map<Long, String> mOriginPlaylistKeysForSongIds = new HashMap<>();

    public MyTracksManager(Context context,
            SettingsManager settingsManager, IAndroidLogger logger, Gson gson, DaoSession daoSession,
            Handler analyticsHandler, AuthenticationManager authenticationManager, SubscriptionsManager subscriptionsManager) {
        // Only the application context is kept, so this long-lived manager does not hold on to the
        // caller's context.
        mAppContext = context.getApplicationContext();
        mLogger = logger;
        mAnalyticsHandler = analyticsHandler;
        mSettingsManager = settingsManager;
        mAuthenticationManager = authenticationManager;
        mSubscriptionsManager = subscriptionsManager;
        mMyPlaylistName = mAppContext.getString(R.string.myPlaylist_name);
        mDownloadProgressUpdateInternal = mAppContext.getResources().getInteger(R.integer.downloadService_updateInterval);
        mMyPlaylistFileEntryDaoManager = new QueenMyPlaylistFileEntryDaoManager(
                daoSession, gson, logger
        );
        // The ordered playlist and its subject must exist before setupSubscriptions, because the
        // subscription callbacks emit into them.
        mMyTracksOrdered = new PlaylistInfo<>(mMyPlaylistName, new ArrayList<>(mMyTracksMap.values()), false);
        mMyTracksOrderedSubject = BehaviorSubject.create(mMyTracksOrdered);
        setupSubscriptions();
        // Only asks QueenApiManager to reload; the result arrives later through the playlist
        // subscription set up just above.
        requestRefreshOfMyTracks("MyTracksManager constructor");
    }

    /**
     * Each call creates new subscriptions and overwrites the stored fields, so only the latest set
     * can be released by dispose.
     */
    public void setupSubscriptions() {
        setupUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription();
        setupUpdateMyTracksOnNewQueenMyPlaylistSubscriptions();
        setupUpdateMyTracksOnConnectionInfoSubscription();
        setupCleanMyTracksOnLogoutSubscription();
        setupStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription();
        setupStartDownloadingQueueOnNewTokenAndOnlineSubscription();
    }

    @Override
    public void dispose() {
        // Completing the plain list subject tells its subscribers no more values follow. The
        // ordered and capacity subjects are not completed here.
        if (mMyTracksSubject != null) {
            mMyTracksSubject.onCompleted();
            mMyTracksSubject = null;
        }
        if (mUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription != null) {
            mUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription.unsubscribe();
            mUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription = null;
        }
        if (mUpdateMyTracksOnNewQueenMyPlaylistSubscription != null) {
            mUpdateMyTracksOnNewQueenMyPlaylistSubscription.unsubscribe();
            mUpdateMyTracksOnNewQueenMyPlaylistSubscription = null;
        }
        if (mUpdateMyTracksOnConnectionInfoSubscription != null) {
            mUpdateMyTracksOnConnectionInfoSubscription.unsubscribe();
            mUpdateMyTracksOnConnectionInfoSubscription = null;
        }
        if (mCleanMyTracksOnLogoutSubscription != null) {
            mCleanMyTracksOnLogoutSubscription.unsubscribe();
            mCleanMyTracksOnLogoutSubscription = null;
        }
        if (mDatabaseEntriesNotInMyTracksSubscription != null) {
            mDatabaseEntriesNotInMyTracksSubscription.unsubscribe();
            mDatabaseEntriesNotInMyTracksSubscription = null;
        }
        if (mDatabaseEntriesLoadedSubscription != null) {
            mDatabaseEntriesLoadedSubscription.unsubscribe();
            mDatabaseEntriesLoadedSubscription = null;
        }
        if (mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription != null) {
            mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription.unsubscribe();
            mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription = null;
        }
        if (mStartDownloadingQueueOnNewTokenAndOnlineSubscription != null) {
            mStartDownloadingQueueOnNewTokenAndOnlineSubscription.unsubscribe();
            mStartDownloadingQueueOnNewTokenAndOnlineSubscription = null;
        }
        // The in-flight download is stopped first because clearDownloadingQueue(false) only
        // empties the queue and does not touch the running service or partial file.
        stopCurrentDownload();
        clearDownloadingQueue(false);
        // Replacing the array drops every registered receiver, so no further progress or status
        // callbacks reach them.
        mReceiversForArticleIds = new LongSparseArray<>();
    }

    private void setupUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription() {
        mUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription = mSubscriptionsManager
                .getUnifiedSubscriptionObservable()
                .map(new Func1<UnifiedSubscription, Integer>() {
                    @Override
                    public Integer call(final UnifiedSubscription unifiedSubscription) {
                        // For example, a READY subscription with a contingent of 50 emits 50,
                        // while a loading or failed one emits 0, so observers never see a stale
                        // contingent.
                        return unifiedSubscription.getState() == ApiResponseObject.STATE.READY ?
                                unifiedSubscription.getContingent() : 0;
                    }
                })
                .subscribe(mMyTracksCapacitySubject)
        ;
    }

    private Subscription mUpdateMyTracksCapacityOnNewUnifiedSubscriptionSubscription;
    private Subscription mUpdateMyTracksOnNewQueenMyPlaylistSubscription;
    /**
     * The response is fetched on the io scheduler, converted to SongForMyTracks on the computation
     * scheduler, and applied on the main thread where the map and queue are changed.
     */
    private void setupUpdateMyTracksOnNewQueenMyPlaylistSubscriptions() {
        mUpdateMyTracksOnNewQueenMyPlaylistSubscription =
                QueenApiManager.getInstance().getQueenMyPlaylistCachingObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .map(new Func1<QueenMyPlaylistResponse, List<SongForMyTracks>>() {
                            @Override
                            public List<SongForMyTracks> call(final QueenMyPlaylistResponse queenMyPlaylistResponse) {
                                // Any non-READY response becomes an empty list, which clears the
                                // in-memory playlist and, through the sync, deletes downloaded
                                // files no longer listed.
                                if (queenMyPlaylistResponse.getState() != ApiResponseObject.STATE.READY) {
                                    return new ArrayList<>();
                                }
                                else {
                                    return Iterables.monoFrom(queenMyPlaylistResponse.getContent())
                                            .select(new Func1<QueenSong, SongForMyTracks>() {
                                                @Override
                                                public SongForMyTracks call(final QueenSong queenSong) {
                                                    return new SongForMyTracks(mAppContext, mLogger, MyTracksManager.this, queenSong);
                                                }
                                            })
                                            .toList();
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<SongForMyTracks>>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mUpdateMyTracksOnNewQueenMyPlaylistSubscription");
                            }

                            @Override
                            public void onError(final Throwable e) {
                                mLogger.warning("mUpdateMyTracksOnNewQueenMyPlaylistSubscription: error = " + e);
                            }

                            @Override
                            public void onNext(final List<SongForMyTracks> songForMyTracksList) {
                                mLogger.info("mUpdateMyTracksOnNewQueenMyPlaylistSubscription: songsForMyTracks size = " + songForMyTracksList.size());
                                // An empty playlist means nothing is left to download, so the
                                // in-flight download is stopped before the sync starts.
                                if (songForMyTracksList.size() == 0) {
                                    stopCurrentDownload();
                                }
                                // Passing true runs syncMyTracksWithDatabaseAndStorage instead of
                                // emitting right away; the list is emitted once the database
                                // entries have been matched.
                                setMyTracks(songForMyTracksList, true);
                            }
                        });
        ;
    }

    private Subscription mUpdateMyTracksOnConnectionInfoSubscription;
    private void setupUpdateMyTracksOnConnectionInfoSubscription() {
        // Only connected states pass the filter, so each reconnection asks for a fresh playlist
        // and a disconnect does nothing.
        mUpdateMyTracksOnConnectionInfoSubscription =
                ConnectionManager.getInstance().getConnectionInfoSubject()
                        .filter(new Func1<ConnectionInfo, Boolean>() {
                            @Override
                            public Boolean call(final ConnectionInfo connectionInfo) {
                                return connectionInfo.isConnected();
                            }
                        })
                        .subscribe(new Observer<ConnectionInfo>() {
                            @Override
                            public void onCompleted() {
                                // no-op
                            }

                            @Override
                            public void onError(final Throwable e) {
                                mLogger.error("mUpdateMyTracksOnConnectionInfoSubscription onError " + e.toString());
                            }

                            @Override
                            public void onNext(final ConnectionInfo connectionInfo) {
                                requestRefreshOfMyTracks("MyTracksManager.mUpdateMyTracksOnConnectionInfoSubscription onNext");
                            }
                        })
        ;
    }

    private Subscription mCleanMyTracksOnLogoutSubscription;
    private void setupCleanMyTracksOnLogoutSubscription() {
        mCleanMyTracksOnLogoutSubscription =
                mAuthenticationManager.getUserStatus()
                        .distinctUntilChanged()
                        .filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
                            @Override
                            public Boolean call(final AuthenticationManager.UserStatusCode userStatusCode) {
                                mLogger.debug("mCleanMyTracksOnLogoutSubscription userStatusCode = " + userStatusCode);
                                return userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_OUT;
                            }
                        })
                        .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                            @Override
                            public void onCompleted() {
                                // no-op
                            }

                            @Override
                            public void onError(final Throwable e) {
                                mLogger.error("mCleanMyTracksOnLogoutSubscription onError " + e.toString());
                            }

                            @Override
                            public void onNext(final AuthenticationManager.UserStatusCode userStatusCode) {
                                mLogger.info("mCleanMyTracksOnLogoutSubscription cleaning all");
                                cleanMyTracks();
                            }
                        })
        ;
    }

    /**
     * Returns the live map, not a copy.
     * updateDownloadedArticleDetailsFromDatabaseAndDownloadMissingArticles replaces the field with
     * a new map, so a reference kept by a caller can go stale.
     */
    public Map<Long, SongForMyTracks> getMyTracks() {
        return mMyTracksMap;
    }

    /**
     * A null list leaves the map empty. If an id appears twice, the later song replaces the value
     * but keeps the first position, because re-putting a key does not change LinkedHashMap order.
     */
    private void setMyTracks(List<SongForMyTracks> songForMyTracksList, boolean syncMyTracksWithDatabaseAndStorage) {
        mMyTracksMap.clear();
        if (songForMyTracksList != null) {
            for (SongForMyTracks songForMyTracks : songForMyTracksList) {
                mMyTracksMap.put(songForMyTracks.getSong().getId(), songForMyTracks);
            }
        }
        mLogger.debug("songForMyTracksList = " + (songForMyTracksList == null ? "null" : songForMyTracksList.size()) + ", mMyTracksMap size = " + mMyTracksMap.size() + ", syncMyTracksWithDatabaseAndStorage = " + syncMyTracksWithDatabaseAndStorage);
        if (syncMyTracksWithDatabaseAndStorage) {
            syncMyTracksWithDatabaseAndStorage();
        }
        else {
            emitMyTracksSubject();
        }
    }

    public boolean isSongInMyPlaylist(long songId) {
        return mMyTracksMap.containsKey(songId);
    }

    /**
     * Reads the contingent directly from SubscriptionsManager, without the READY check the
     * capacity subject applies.
     */
    public int getMyTracksCapacity() {
        return mSubscriptionsManager.getContingent();
    }

    public Observable<Integer> getMyTracksCapacityCachingObservable() {
        return mMyTracksCapacitySubject;
    }

    public int getOverflowAreaSize() {
        return OVERFLOW_AREA_SIZE;
    }

    public int getMyTracksSize() {
        return mMyTracksMap.size();
    }

    public Observable<List<SongForMyTracks>> getMyTracksSubject() {
        return mMyTracksSubject;
    }

    /**
     * Emits a copy of the map values, then resizes the order info to the new count before
     * rebuilding the ordered playlist, so the order never refers to more songs than exist.
     */
    private void emitMyTracksSubject() {
        mLogger.debug("emitMyTracksSubject");
        List<SongForMyTracks> songForMyTracks = new ArrayList<>(mMyTracksMap.values());
        mMyTracksSubject.onNext(songForMyTracks);
        mMyTracksSongOrderInfo.adjustToSize(songForMyTracks.size());
        refreshMyTracksOrdered();
    }

    public Observable<PlaylistInfo<SongForMyTracks>> getMyTracksOrderedSubject() {
        return mMyTracksOrderedSubject;
    }

    private void emitMyTracksOrderedSubject(PlaylistInfo<SongForMyTracks> myTracksOrdered) {
        mLogger.debug("emitMyTracksOrderedSubject");
        mMyTracksOrderedSubject.onNext(myTracksOrdered);
    }

    /**
     * Looks up songIdToFixAsFirst in the currently displayed order; an id not found there (-1)
     * becomes null, so shuffling then fixes no song first.
     */
    public void setMyPlaylistShuffled(final boolean shuffled, final Long songIdToFixAsFirst) {
        final Integer itemIndexToFixAsFirst;
        if (songIdToFixAsFirst != null) {
            final Integer itemIndexOfSongToFixAsFirst = SongUtils.indexOfSongForMyTracksById(
                    mMyTracksOrdered.getSongs(),
                    songIdToFixAsFirst
            );
            itemIndexToFixAsFirst = itemIndexOfSongToFixAsFirst == -1 ? null : itemIndexOfSongToFixAsFirst;
        }
        else {
            itemIndexToFixAsFirst = null;
        }
        // The capacity, not the current number of songs, is passed along with the flag and the
        // pinned index.
        mMyTracksSongOrderInfo.setShuffled(shuffled, getMyTracksCapacity(), itemIndexToFixAsFirst);
        refreshMyTracksOrdered();
    }

    private void refreshMyTracksOrdered() {
        // The order info is applied to the map's insertion order, so both views stay consistent
        // whenever either the map or the order changes.
        final List<SongForMyTracks> songsOrdered = mMyTracksSongOrderInfo.createOrderedPlaylist(new ArrayList<>(mMyTracksMap.values()));
        mMyTracksOrdered = new PlaylistInfo<>(mMyPlaylistName, songsOrdered, mMyTracksSongOrderInfo.isShuffled());
        emitMyTracksOrderedSubject(mMyTracksOrdered);
    }

    public void requestRefreshOfMyTracks(String triggeredBy) {
        QueenApiManager.getInstance().refreshQueenMyPlaylist(triggeredBy + " -> MyTracksManager");
    }

    /**
     * Unshuffled moves change the real order: for [A,B,C,D], moveSong(0, 2) takes A, leaves
     * [B,C,D], inserts at 2 and gives [B,C,A,D], which is then saved to the backend. Shuffled
     * moves change only the local order info and are not saved.
     */
    public void moveSong(int fromPosition, int toPosition) {
        if (!mMyTracksSongOrderInfo.isShuffled()) {
            final List<SongForMyTracks> songList = new ArrayList<>(mMyTracksMap.values());
            final SongForMyTracks songForMyTracks = songList.get(fromPosition);
            songList.remove(fromPosition);
            songList.add(toPosition, songForMyTracks);
            // Don't sync from database
            setMyTracks(songList, false);
            // The new order is sent to the backend only after the map is updated, so the UI shows
            // the move without waiting for the network.
            saveMyPlaylist(songList);
        }
        else {
            mMyTracksSongOrderInfo.move(fromPosition, toPosition);
            refreshMyTracksOrdered();
        }
    }

    private void saveMyPlaylist(final List<SongForMyTracks> songForMyTracksList) {
        // The backend receives the songs in the given list order.
        final List<QueenSong> queenSongList = Iterables.monoFrom(songForMyTracksList).select(new Func1<SongForMyTracks, QueenSong>() {
            @Override
            public QueenSong call(final SongForMyTracks song) {
                return song.getSong();
            }
        }).toList();
        QueenApiManager.getInstance().saveMyPlaylist(queenSongList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("saveMyPlaylist: saveMyPlaylist");
                    }
                    @Override
                    public void onError(final Throwable e) {
                        // On failure the user is told and a refresh is requested, so the server's
                        // order replaces the local one that could not be saved.
                        mLogger.warning("saveMyPlaylist: saveMyPlaylist onError, error = " + e);
                        UiUtils.showSuperToast(mAppContext,
                                mAppContext.getString(R.string.myPlaylist_saveUpdatedMyPlaylist_error),
                                SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                        requestRefreshOfMyTracks("MyTracksManager.saveMyPlaylist: saveMyPlaylist onError");
                    }
                    @Override
                    public void onNext(final Void aVoid) {
                        mLogger.debug("saveMyPlaylist backend updated");
                        // The local database copy is stored only after the backend confirms, so it
                        // never holds an order the server rejected.
                        final QueenSong[] queenSongArray = new QueenSong[queenSongList.size()];
                        queenSongList.toArray(queenSongArray);
                        QueenApiManager.getInstance().getQueenDaoManager().storeMyPlaylist(queenSongArray)
                                        .subscribe(new Observer<Long>() {
                                            @Override
                                            public void onCompleted() {
                                                mLogger.debug("saveMyPlaylist: saveMyPlaylist onNext storeMyPlaylist");
                                            }

                                            @Override
                                            public void onError(final Throwable e) {
                                                mLogger.error("saveMyPlaylist: saveMyPlaylist onNext storeMyPlaylist, error = " + e);
                                            }

                                            @Override
                                            public void onNext(final Long aLong) {
                                                mLogger.debug("saveMyPlaylist: saveMyPlaylist onNext storeMyPlaylist");
                                            }
                                        })
                        ;
                    }
                })
        ;
    }

    /**
     * The index is the song's position in the map's insertion order, which is what the order info
     * works on. An id not in the map yields -1, and that value is passed on unchanged.
     */
    public void prepareMyPlaylistOrderForSongRemoval(final QueenSong queenSong) {
        final List<SongForMyTracks> songForMyTracksModified = new ArrayList<>(mMyTracksMap.values());
        final int indexToRemove = SongUtils.indexOfSongForMyTracksById(songForMyTracksModified, queenSong.getId());
        mMyTracksSongOrderInfo.remove(indexToRemove);
    }

    /**
     * Runs on logout: the in-flight download is stopped, the queue emptied, and an empty list
     * emitted without a database sync, so downloaded files are not deleted by this path.
     */
    private void cleanMyTracks() {
        mLogger.info("stop and clear downloads and emit my tracks");
        try {
            stopCurrentDownload();
            clearDownloadingQueue(false);
            setMyTracks(null, false);
        } catch (final Exception e) {
            mLogger.error("exception = " + e);
        }
    }

    /**
     * Keyed by article id, which matches the song id keys of mMyTracksMap.
     */
    public Map<Long, QueenMyPlaylistEntryFile> getCachedMyPlaylistDatabaseEntries() {
        return mMyPlaylistFileEntryDaoManager.getLastMyPlaylistEntryFiles();
    }

    public Observable<List<QueenMyPlaylistEntryFile>> loadMyPlaylistDatabaseEntries() {
        return mMyPlaylistFileEntryDaoManager.loadMyPlaylistEntryFiles();
    }

    public Observable<Boolean> deleteMyPlaylistEntriesFromDatabase() {
        mLogger.verbose("deleting all entries from my playlist database");
        return QueenApiManager.getInstance().getQueenDaoManager().deleteMyPlaylist();
    }

    private Subscription mDatabaseEntriesNotInMyTracksSubscription;
    private Subscription mDatabaseEntriesLoadedSubscription;
    private void syncMyTracksWithDatabaseAndStorage() {
        // true keeps the in-flight download as the only queue entry when its song is still in the
        // new playlist; otherwise that download is stopped.
        clearDownloadingQueue(true);
        // A deletion pass still running from an earlier sync is cancelled, so only the latest
        // playlist decides which files are removed.
        if (mDatabaseEntriesNotInMyTracksSubscription != null && !mDatabaseEntriesNotInMyTracksSubscription.isUnsubscribed()) {
            mDatabaseEntriesNotInMyTracksSubscription.unsubscribe();
        }

        // The same observable is subscribed twice below: once to update details and queue
        // downloads, and once to delete entries no longer in the playlist.
        Observable<List<QueenMyPlaylistEntryFile>> stuff = mMyPlaylistFileEntryDaoManager.getMyPlaylistEntryFiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        mDatabaseEntriesLoadedSubscription = stuff.subscribe(new Observer<List<QueenMyPlaylistEntryFile>>() {
            @Override
            public void onCompleted() {
                mLogger.debug("mDatabaseEntriesLoadedSubscription");
            }

            @Override
            public void onError(final Throwable e) {
                mLogger.error("mDatabaseEntriesLoadedSubscription: error = " + e);
            }

            @Override
            public void onNext(final List<QueenMyPlaylistEntryFile> queenMyPlaylistEntryFiles) {
                mLogger.debug("mDatabaseEntriesLoadedSubscription onNext, queenMyPlaylistEntryFiles = " + queenMyPlaylistEntryFiles.size());
                // The emitted list itself is not used; the update reads the DAO manager's last
                // loaded entries instead.
                updateDownloadedArticleDetailsFromDatabaseAndDownloadMissingArticles();
            }
        });

        mDatabaseEntriesNotInMyTracksSubscription =
                stuff.flatMap(new Func1<List<QueenMyPlaylistEntryFile>, Observable<QueenMyPlaylistEntryFile>>() {
                    @Override
                    public Observable<QueenMyPlaylistEntryFile> call(final List<QueenMyPlaylistEntryFile> queenMyPlaylistEntryFiles) {
                        mLogger.debug("mMyPlaylistEntryFileDaoManager queenMyPlaylistEntryFiles size = " + queenMyPlaylistEntryFiles.size());
                        return Observable.from(queenMyPlaylistEntryFiles);
                    }
                })
                .filter(new Func1<QueenMyPlaylistEntryFile, Boolean>() {
                    @Override
                    public Boolean call(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
                        // An entry is kept for deletion only when its article id is no longer a
                        // key of the new playlist map.
                        boolean foundInMyTracks = mMyTracksMap.containsKey(queenMyPlaylistEntryFile.getMArticleId());
                        mLogger.debug("mMyPlaylistEntryFileDaoManager: foundInMyTracks = " + foundInMyTracks + ", file = " + queenMyPlaylistEntryFile );
                        return !foundInMyTracks;
                    }
                })
                .flatMap(new Func1<QueenMyPlaylistEntryFile, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
                        mLogger.debug("mMyPlaylistEntryFileDaoManager queenMyPlaylistEntryFiles deleting file = " + queenMyPlaylistEntryFile);
                        // The database row is removed whether or not the file could be deleted, so
                        // a failed delete only leaves the file, not the entry.
                        if (deleteSongFile(queenMyPlaylistEntryFile.getMFileName())) {
                            mLogger.debug("mMyPlaylistEntryFileDaoManager: physical file deleted, removing from DB, file = " + queenMyPlaylistEntryFile);
                        } else {
                            mLogger.warning("mDatabaseEntriesNotInMyTracksSubscription: physical file NOT deleted, removing from DB, file = " + queenMyPlaylistEntryFile);
                        }
                        // Reported before the row is deleted; trackRemoved itself skips entries
                        // that never got a ticket.
                        trackRemoved(queenMyPlaylistEntryFile.getMTicket());
                        return mMyPlaylistFileEntryDaoManager.deleteMyPlaylistEntryFile(queenMyPlaylistEntryFile);
                    }
                })
                .throttleWithTimeout(100, TimeUnit.MILLISECONDS)
                .subscribe(deletedDatabaseEntryObserver)
        ;
    }

    /**
     * Both onNext and onCompleted re-run the update, so details and the queue are rebuilt after
     * deletions even if the throttle drops intermediate results.
     */
    private Observer<Boolean> deletedDatabaseEntryObserver = new Observer<Boolean>() {
        @Override
        public void onCompleted() {
            mLogger.debug("deletedDatabaseEntryObserver: removed all files not in new my tracks");
            updateDownloadedArticleDetailsFromDatabaseAndDownloadMissingArticles();
        }

        @Override
        public void onError(final Throwable e) {
            mLogger.warning("deletedDatabaseEntryObserver: failed to remove files not in new my tracks, error = " + e);
        }

        @Override
        public void onNext(final Boolean rowDeleted) {
            mLogger.debug("deletedDatabaseEntryObserver: rowDeleted = " + rowDeleted);
            updateDownloadedArticleDetailsFromDatabaseAndDownloadMissingArticles();
        }
    };

    private void updateDownloadedArticleDetailsFromDatabaseAndDownloadMissingArticles() {
        mLogger.debug("");
        // Uses the entries cached by the last load rather than querying the database again.
        final Map<Long, QueenMyPlaylistEntryFile> databaseMyPlaylistEntries = mMyPlaylistFileEntryDaoManager.getLastMyPlaylistEntryFiles();
        final Map<Long, SongForMyTracks> myTracksMapClone = new LinkedHashMap<>(mMyTracksMap);
        for (Map.Entry<Long, SongForMyTracks> myTracksEntry : myTracksMapClone.entrySet()) {
            final Long articleId = myTracksEntry.getKey();
            final SongForMyTracks songForMyTracks = myTracksEntry.getValue();
            // Each song takes exactly one branch: downloaded songs get their stored details,
            // queued ones are left alone, and the rest are appended to the queue with status
            // queued.
            if (databaseMyPlaylistEntries.containsKey(articleId)) {
                mLogger.debug("file already downloaded, updating song details for id = " + articleId);
                songForMyTracks.updateSongDetails(databaseMyPlaylistEntries.get(articleId));
            }
            else if (isQueenArticleQueued(articleId)) {
                mLogger.debug("file already in the queue. id = " + articleId);
            }
            else {
                mLogger.debug("adding file to queue. id = " + articleId);
                // A new entry is created with only the article id and the queued status; the ticket, url
                // and file name are filled in once the download url response arrives.
                mQueueToDownload.offer(new QueenMyPlaylistEntryFile(songForMyTracks.getSong().getId(), SongForMyTracks.FILE_STATUS_QUEUED));
                // notify receivers of download progress
                notifyDownloadingReceiversForArticleId(
                        articleId,
                        0,
                        SongForMyTracks.FILE_STATUS_QUEUED
                );
            }
        }
        // The copy holds the same keys and song objects; it becomes the live map, and mMyTracksMap
        // changes made by the loop's callees go into the old instance.
        mMyTracksMap = myTracksMapClone;
        emitMyTracksSubject();
        // Emitting first lets the UI show stored details and queued states before the next
        // download is started.
        startDownloadingQueue();
    }

    /**
     * Any exception while resolving the folder yields an empty array; otherwise the result of
     * File.list with the song filter is returned as is.
     */
    public String[] getFileInStorageNames() {
        final String[] files;
        try {
            final File singleMyPlaylistSongsFolder = getMyPlaylistSongsFolder(mAppContext, false);
            files = singleMyPlaylistSongsFolder.list(songByExtensionFilter);
        } catch (final Exception e) {
            return new String[] {};
        }
        return files;
    }

    /**
     * Returns -1 instead of a count when the folder cannot be resolved or listed, so callers can
     * tell failure from an empty folder.
     */
    public int getFileInStorageNumber() {
        try {
            final File singleMyPlaylistSongsFolder = getMyPlaylistSongsFolder(mAppContext, false);
            final String[] files = singleMyPlaylistSongsFolder.list(songByExtensionFilter);
            return files.length;
        } catch (final Exception e) {
            return -1;
        }
    }

    private File getMyPlaylistSongsFolder(final Context context, final boolean checkEnoughFreeSpace) {
        // Both getters and downloads resolve the same application storage path, so counts,
        // deletion and downloads work on one folder.
        File storagePath = IoUtils.getApplicationStoragePath(context, true);
        // Only new downloads ask for the free-space check; the listing and deletion paths pass
        // false.
        return checkEnoughFreeSpace ? IoUtils.checkEnoughFreeSpaceInTargetDir(mLogger, storagePath, MIN_DOWNLOADING_SONG_SPACE) : storagePath;
    }

    public boolean deleteSavedMyPlaylistSongs() {
        mLogger.debug("");
        try {
            final File singleMyPlaylistSongsFolder = getMyPlaylistSongsFolder(mAppContext, false);
            // Only files matching the song filter are deleted, and the loop stops at the first
            // file that cannot be removed, returning false with later files untouched.
            for (final File fileToDelete : singleMyPlaylistSongsFolder.listFiles(songByExtensionFilter)) {
                if (!fileToDelete.delete()) {
                    mLogger.warning("could not delete file = " + fileToDelete);
                    return false;
                }
                else {
                    mLogger.debug("fileToDelete = " + fileToDelete);
                }
            }
            return true;
        }
        catch (Exception e) {
            mLogger.warning("problem deleting files, exception = " + e);
            // An exception while listing or deleting is logged and still reported as success.
            return true;
        }
    }

    private boolean deleteSongFile(String path) {
        if (path != null) {
            try {
                // Every "file:" occurrence is stripped, so "file:/data/app/42.mp4" becomes the
                // plain path "/data/app/42.mp4". A null path, such as an entry whose URL never
                // arrived, returns false.
                if (path.contains("file:")) {
                    path = path.replace("file:", "");
                }
                final File file = new File(path);
                mLogger.debug("file = " + file.toString());
                return file.delete();
            }
            catch (final Exception e) {
                mLogger.warning("exception = " + e);
                return false;
            }
        }
        return false;
    }

    private Subscription mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription;
    private void setupStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription() {
        // Only a true value passes the filter, so switching mobile data on restarts the queue
        // while switching it off does not stop a running download.
        mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription = SharedPreferencesManager.getInstance().getSyncOnMobileDataCachingObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .filter(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(final Boolean isUserAllowingCellularData) {
                    return isUserAllowingCellularData;
                }
            })
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                    mLogger.debug("mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription");
                }

                @Override
                public void onError(final Throwable e) {
                    mLogger.error("mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription: error = " + e.getMessage());
                }

                @Override
                public void onNext(final Boolean isUserAllowingCellularData) {
                    mLogger.info("mStartDownloadingQueueOnSyncOnMobileDataEnabledSubscription");
                    startDownloadingQueue();
                }
            })
        ;
    }

    private Subscription mStartDownloadingQueueOnNewTokenAndOnlineSubscription;
    private void setupStartDownloadingQueueOnNewTokenAndOnlineSubscription() {
        // Each READY token opens another inner subscription to the connection stream, and
        // connected updates from any of these restart the queue; startDownloadingQueue itself
        // ignores calls while a download is running.
        mStartDownloadingQueueOnNewTokenAndOnlineSubscription = mAuthenticationManager.getAccessTokenNonCachingObservable()
                .filter(new Func1<PoliceAccessToken, Boolean>() {
                    @Override
                    public Boolean call(final PoliceAccessToken policeAccessToken) {
                        return policeAccessToken.getState() == ApiResponseObject.STATE.READY;
                    }
                })
                .flatMap(new Func1<PoliceAccessToken, Observable<ConnectionInfo>>() {
                    @Override
                    public Observable<ConnectionInfo> call(final PoliceAccessToken policeAccessToken) {
                        return ConnectionManager.getInstance().getConnectionInfoSubject();
                    }
                })
                .filter(new Func1<ConnectionInfo, Boolean>() {
                    @Override
                    public Boolean call(ConnectionInfo connectionInfo) {
                        return connectionInfo.isConnected();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ConnectionInfo>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mStartDownloadingQueueOnNewTokenAndOnlineSubscription onCompleted");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.error("mStartDownloadingQueueOnNewTokenAndOnlineSubscription onError, error = " + e.toString());
                    }

                    @Override
                    public void onNext(final ConnectionInfo connectionInfo) {
                        mLogger.info("mStartDownloadingQueueOnNewTokenAndOnlineSubscription onNext, connectionInfo: " + connectionInfo.toString());
                        startDownloadingQueue();
                    }
                })
        ;
    }

    private boolean isQueenArticleQueued(final long articleId) {
        // Scans a snapshot of the queue and compares by article id, so a queued entry and the song
        // map stay linked through the same id.
        ArrayList<QueenMyPlaylistEntryFile> queueCopy = new ArrayList<>(mQueueToDownload);
        for (QueenMyPlaylistEntryFile queuedFile : queueCopy) {
            if (queuedFile.getMArticleId() == articleId) {
                return true;
            }
        }
        return false;
    }

    private QueenMyPlaylistEntryFile getItemToDownloadFromQueue() {
        // Peeks without removing: the entry stays at the head until updateQueueAfterDownload or
        // errorDownloadingSong moves it.
        return mQueueToDownload.size() > 0 ? mQueueToDownload.getFirst() : null;
    }

    private void removeItemToDownloadFromQueue(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
        // Matching uses contains and remove, so it depends on QueenMyPlaylistEntryFile equality;
        // the same object taken from the head is what is normally passed here.
        if (queenMyPlaylistEntryFile != null && mQueueToDownload.contains(queenMyPlaylistEntryFile)) {
            mLogger.debug("removing from queue = " + queenMyPlaylistEntryFile.toString());
            mQueueToDownload.remove(queenMyPlaylistEntryFile);
        }
        else {
            mLogger.warning("removing from queue BUT file not found!");
        }
    }

    private void putItemToDownloadToEndOfQueue(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
        // Rotating a failed head to the end lets the remaining songs be tried before the same one
        // is retried.
        if (queenMyPlaylistEntryFile != null && mQueueToDownload.contains(queenMyPlaylistEntryFile)) {
            mLogger.debug("Put the failing item to end of queue = " + queenMyPlaylistEntryFile.toString());
            mQueueToDownload.remove(queenMyPlaylistEntryFile);
            mQueueToDownload.addLast(queenMyPlaylistEntryFile);
        }
        else {
            mLogger.warning("putting to end of queue BUT file not found!");
        }
    }

    private boolean shouldStartQueue() {
        final int queueSize = mQueueToDownload.size();
        final boolean shouldStart = queueSize != 0;
        mLogger.debug("shouldStartQueue " + shouldStart + ", mQueueToDownload size = " + queueSize);
        return shouldStart;
    }

    /**
     * The checks run in order: in-flight download, login, non-empty queue, internet limitation.
     * Only when all pass is the head of the queue sent to downloadQueenArticle.
     */
    private void startDownloadingQueue() {
        if (mCurrentlyDownloadingFile != null) {
            mLogger.verbose("downloading already in progress!");
        }
        else if (!mAuthenticationManager.isUserLoggedIn()) {
            mLogger.verbose("user not logged in!");
        }
        else if (!shouldStartQueue()) {
            mLogger.verbose("download queue is empty!");
        }
        else if (!mSettingsManager.passesInternetLimitationCheck()) {
            mLogger.verbose("user requested wifi downloads only");
            // The warning toast is shown only the first time downloads are held back; later
            // blocked attempts only log.
            if (!mDownloadOverWifiWarningShown) {
                UiUtils.showSuperToast(mAppContext,
                        mAppContext.getResources().getString(R.string.myPlaylist_download_wifiOnly),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                mDownloadOverWifiWarningShown = true;
            }
        }
        else {
            mLogger.verbose("not downloading, logged in, has items in download queue, passes internet limitation, start downloading");
            downloadQueenArticle(getItemToDownloadFromQueue());
        }
    }

    private void clearDownloadingQueue(final boolean keepDownloadInProgress) {
        mLogger.debug("");
        // The queue is emptied before the in-flight entry is re-offered, so with true and a song
        // still present the queue holds exactly that one entry.
        mQueueToDownload.clear();
        if (keepDownloadInProgress && (mCurrentlyDownloadingFile != null)) {
            if (mMyTracksMap.containsKey(mCurrentlyDownloadingFile.getMArticleId())) {
                mQueueToDownload.offer(mCurrentlyDownloadingFile);
            } else {
                // The in-flight song was removed from the playlist, so its service is stopped and
                // its partial file deleted.
                stopCurrentDownload();
            }
        }
    }

    public void registerDownloadQueueReceiver(IDownloadQueueReceiver receiver, long articleId) {
        mLogger.debug("receiver = " + receiver + ", articleId = " + articleId);
        // A later registration for the same article id overwrites this receiver.
        mReceiversForArticleIds.put(articleId, receiver);
    }

    public void unregisterDownloadQueueReceiver(IDownloadQueueReceiver receiver, long articleId) {
        // Removal is by article id only; the receiver argument is not checked, so any receiver
        // registered for that id is dropped.
        mReceiversForArticleIds.remove(articleId);
    }

    public void notifyDownloadingReceiversForArticleId(final long articleId, final int progress, final int fileStatus) {
        mLogger.verbose("articleId = " + articleId);
        // Without a registered receiver nothing happens. A progress or status equal to -666 skips
        // that callback, so callers can report only one of the two.
        IDownloadQueueReceiver receiver = mReceiversForArticleIds.get(articleId);
        if (receiver != null) {
            if (progress != -666) {
                mLogger.debug("receiver = " + receiver + ", articleId = " + articleId + ", progress = " + progress);
                receiver.onDownloadingProgressUpdate(progress);
            }
            if (fileStatus != -666) {
                mLogger.debug("receiver = " + receiver + ", articleId = " + articleId + ", fileStatus = " + fileStatus);
                receiver.onDownloadingStatusUpdate(articleId, fileStatus);
            }
        }
    }

    /**
     * One shared observer handles every download URL request: a response starts the download of
     * the current entry, an error goes through errorDownloadingSong.
     */
    private Observer<QueenArticleDownloadResponse> mArticleDownloadObserver = new Observer<QueenArticleDownloadResponse>() {
        @Override
        public void onCompleted() {
            mLogger.info("mArticleDownloadObserver");
        }

        @Override
        public void onError(final Throwable e) {
            mLogger.warning("mArticleDownloadObserver: error = " + e);
            try {
                if (mCurrentlyDownloadingFile != null) {
                    errorDownloadingSong(mCurrentlyDownloadingFile.getMArticleId());
                } else {
                    // With no current entry, -1 is passed, and errorDownloadingSong then only
                    // logs.
                    errorDownloadingSong(-1L);
                }
            } catch (Exception error) {
                mLogger.error("mArticleDownloadObserver: exception = " + error.getMessage() + " receiving response = " + e.getCause());
            }
        }

        @Override
        public void onNext(final QueenArticleDownloadResponse queenArticleDownloadResponse) {
            mLogger.debug("mArticleDownloadObserver: article = " + queenArticleDownloadResponse);
            startDownloadingSong(queenArticleDownloadResponse);
        }
    };

    private void downloadQueenArticle(QueenMyPlaylistEntryFile file) {
        // The field is set even for null, so a null head also marks no download as in flight.
        mCurrentlyDownloadingFile = file;
        if (file == null) {
            mLogger.info("file = null, no-op");
        }
        else {
            mLogger.debug("file = " + file + ", getting URL...");
            // The URL request runs while mCurrentlyDownloadingFile blocks new starts; its response
            // arrives on the main thread in mArticleDownloadObserver.
            QueenApiManager.getInstance().getArticleDownloadUrl(file.getMArticleId(), true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mArticleDownloadObserver);
        }
    }

    private void startDownloadingSong(final QueenArticleDownloadResponse queenArticleDownloadResponse) {
        // If the current download was stopped before the URL arrived, the late response is
        // ignored.
        if (mCurrentlyDownloadingFile != null) {
            try {
                mLogger.verbose("mCurrentlyDownloadingFile = " + mCurrentlyDownloadingFile + ", response = " + queenArticleDownloadResponse);
                // Passing true asks for the free-space check before the target file is chosen.
                final File myPlaylistSongsDirectory = getMyPlaylistSongsFolder(mAppContext, true);
                final File songFile = new File(myPlaylistSongsDirectory, makeSongFilename(mCurrentlyDownloadingFile.getMArticleId()));
                mLogger.verbose("updating mCurrentlyDownloadingFile");
                mCurrentlyDownloadingFile.setMFileStatus(SongForMyTracks.FILE_STATUS_DOWNLOADING);
                mCurrentlyDownloadingFile.setMTicket(queenArticleDownloadResponse.getTicket());
                mCurrentlyDownloadingFile.setMUrl(queenArticleDownloadResponse.getUrl());
                // toURI gives a string such as "file:/data/app/42.mp4"; removing "file:" stores
                // "/data/app/42.mp4", which deleteSongFile can later remove.
                mCurrentlyDownloadingFile.setMFileName(songFile.toURI().toString().replace("file:", ""));
                mLogger.debug("updated mCurrentlyDownloadingFile = " + mCurrentlyDownloadingFile);
                // If the service cannot be started, the entry is dropped as current and the queue
                // retries from its head, which is still this entry.
                if (!startDownloadSongService(mCurrentlyDownloadingFile.getMArticleId(), queenArticleDownloadResponse.getUrl(), songFile.toString())) {
                    mLogger.warning("problem starting service, stopping download and starting queue");
                    stopCurrentDownload();
                    startDownloadingQueue();
                }
            } catch (final Exception e) {
                mLogger.warning("mCurrentlyDownloadingFile error = " + e);
                // Any exception while preparing the file shows an error toast, stops the download
                // and restarts the queue.
                UiUtils.showSuperToast(mAppContext,
                        mAppContext.getResources().getString(R.string.myPlaylist_download_errorSong),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                stopCurrentDownload();
                startDownloadingQueue();
            }
        }
        else {
            mLogger.warning("mCurrentlyDownloadingFile = null, no-op");
        }
    }

    private boolean startDownloadSongService(long articleIdToDownload, String urlToDownload, String filenameToDownload) {
        mLogger.info("articleIdToDownload = " + articleIdToDownload + ", urlToDownload = " + urlToDownload + ", filenameToDownload = " + filenameToDownload);
        // The service gets the URL, target path, article id, progress interval and a result
        // receiver that reports back to this manager through a Handler created on the calling
        // thread.
        final Intent downloadServiceIntent = new Intent(mAppContext, DownloadSongService.class);
        downloadServiceIntent.putExtra("url", urlToDownload);
        downloadServiceIntent.putExtra("filename", filenameToDownload);
        downloadServiceIntent.putExtra("article_id", articleIdToDownload);
        downloadServiceIntent.putExtra("progress_update_interval", mDownloadProgressUpdateInternal);
        downloadServiceIntent.putExtra("receiver", new DownloadSongServiceProgressReceiver(new Handler(), mLogger, this));
        ComponentName componentName =  mAppContext.startService(downloadServiceIntent);
        // startService returns null when the service could not be found, which is reported as
        // false.
        return componentName != null;
    }

    public void finishedDownloadingSong(final long articleId, final String decryptionKeyDH) {
        mLogger.debug("articleId = " + articleId);
        // Success needs an in-flight entry and a key other than "decryptionKeyBase64NotValid"; any
        // other case is handled as a failed download of articleId.
        if (mCurrentlyDownloadingFile != null && !decryptionKeyDH.equals("decryptionKeyBase64NotValid")) {
            // The success path works on mCurrentlyDownloadingFile; articleId is used only to look
            // up the origin playlist key for the analytics event.
            trackDownloaded(mCurrentlyDownloadingFile.getMTicket(), findOriginPlaylistKeyForSongId(articleId));
            // Downloaded is stored here; startDownloadingSong sets downloading when the service
            // starts, and errorDownloadingSong notifies receivers of a failed attempt.
            mCurrentlyDownloadingFile.setMFileStatus(SongForMyTracks.FILE_STATUS_DOWNLOADED);
            mCurrentlyDownloadingFile.setMKeyDH(decryptionKeyDH);
            // The entry leaves the queue only after its database insert succeeds in
            // updateQueueAfterDownload.
            updateQueueAfterDownload(mCurrentlyDownloadingFile);
            adjustTrackDownloadEvent();
        }
        else {
            errorDownloadingSong(articleId);
        }
    }

    private void updateQueueAfterDownload(QueenMyPlaylistEntryFile myPlaylistEntryFile) {
        mMyPlaylistFileEntryDaoManager.insertMyPlaylistEntryFile(myPlaylistEntryFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("updateQueueAfterDownload");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mLogger.error("updateQueueAfterDownload: error = " + e + ", file = " + myPlaylistEntryFile);
                        // A failed insert counts as a failed download, so the entry is rotated to
                        // the end of the queue and retried later.
                        errorDownloadingSong(myPlaylistEntryFile.getMArticleId());
                    }

                    @Override
                    public void onNext(final Boolean isSuccessful) {
                        mLogger.debug("updateQueueAfterDownload: isSuccessful = " + isSuccessful + ", file = " + myPlaylistEntryFile);
                        // Order matters: the entry leaves the queue, the song gets its details,
                        // the in-flight marker is cleared, and only then may the queue start the
                        // next head.
                        removeItemToDownloadFromQueue(myPlaylistEntryFile);
                        updateSongDetails(myPlaylistEntryFile);
                        mCurrentlyDownloadingFile = null;
                        startDownloadingQueue();
                    }
                })
        ;
    }

    /**
     * Ignores null entries and entries whose song is no longer in the playlist; otherwise it
     * copies the stored details onto the song and emits the updated list.
     */
    private void updateSongDetails(QueenMyPlaylistEntryFile myPlaylistEntryFile) {
        if (myPlaylistEntryFile == null) {
            mLogger.warning("file = null");
            return;
        }

        SongForMyTracks songForMyTracks = mMyTracksMap.get(myPlaylistEntryFile.getMArticleId());
        if (songForMyTracks == null) {
            mLogger.warning("file doesn't exist in mMyTracksMap");
            return;
        }

        mLogger.debug("file = " + myPlaylistEntryFile + ", song = " + songForMyTracks);
        songForMyTracks.updateSongDetails(myPlaylistEntryFile);
        emitMyTracksSubject();
    }

    public void errorDownloadingSong(final long articleId) {
        // A -1 id, or a call with no download in flight, only logs and leaves the queue as it is.
        if (articleId != -1L) {
            if (mCurrentlyDownloadingFile != null) {
                mLogger.debug("articleId = " + articleId);
                putItemToDownloadToEndOfQueue(mCurrentlyDownloadingFile);
                mCurrentlyDownloadingFile = null;
                // The failed entry goes to the back and the in-flight marker is cleared before
                // counting, so the next start takes a different head when one exists.
                mDownloadingErrorCount++;
                notifyDownloadingReceiversForArticleId(
                        articleId,
                        0,
                        SongForMyTracks.FILE_STATUS_FAIL
                );
                // After five consecutive failures the queue is not restarted; the counter resets
                // to zero, every still-queued article is notified with the unknown status, and downloading
                // resumes only when a later trigger calls startDownloadingQueue.
                if (mDownloadingErrorCount >= DOWNLOAD_ERRORS_MAX) {
                    mLogger.warning("mDownloadingErrorCount reached DOWNLOAD_ERRORS_MAX, skip startDownloadingQueue");
                    mDownloadingErrorCount = 0;
                    // notify all queued songs about error status
                    ArrayList<QueenMyPlaylistEntryFile> queueCopy = new ArrayList<>(mQueueToDownload);
                    for (QueenMyPlaylistEntryFile queuedFile : queueCopy) {
                        notifyDownloadingReceiversForArticleId(
                                queuedFile.getMArticleId(),
                                0,
                                SongForMyTracks.FILE_STATUS_UNKNOWN
                        );
                    }
                    // For example, the fifth counted failure shows this toast and returns without
                    // restarting; the fourth would have gone straight on to startDownloadingQueue.
                    Toast.makeText(mAppContext,
                            mAppContext.getResources().getString(R.string.myPlaylist_download_errorSongs),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                startDownloadingQueue();
                return;
            }
            mLogger.warning("articleId = " + articleId + ", mCurrentlyDownloadingFile = null");
            return;
        }
        mLogger.warning("articleId = -1");
    }

    /**
     * Stops the service and deletes the partial file of the current entry; the marker is cleared
     * even if either step throws.
     */
    public void stopCurrentDownload() {
        mLogger.debug("");
        try {
            if (mCurrentlyDownloadingFile != null) {
                stopDownloadSongService();
                deleteSongFile(mCurrentlyDownloadingFile.getMFileName());
            }
        } catch (final Exception e) {
            mLogger.warning("exception = " + e);
        }
        mCurrentlyDownloadingFile = null;
    }

    private boolean stopDownloadSongService() {
        mLogger.info("");
        final Intent downloadServiceIntent = new Intent(mAppContext, DownloadSongService.class);
        // Returns the result of stopService, true if a running service was stopped.
        return mAppContext.stopService(downloadServiceIntent);
    }

    /**
     * For example, 42 gives "42.mp4"; startDownloadingSong uses this name in the songs folder.
     */
    public static String makeSongFilename(final long queenArticleId) {
        return queenArticleId + SONG_EXTENSION_DELIMITER + SONG_FILE_EXTENSION;
    }

    public void registerOriginPlaylistKeyForSongId(final long songId, final String originPlaylistKey) {
        // A later call for the same song id replaces the key kept for it.
        mOriginPlaylistKeysForSongIds.put(songId, originPlaylistKey);
    }

    /**
     * Returns null for songs with no registered origin playlist; that null goes into the download
     * analytics event.
     */
    private String findOriginPlaylistKeyForSongId(final long songId) {
        if (mOriginPlaylistKeysForSongIds.containsKey(songId)) {
            mLogger.debug("found playlist key for id = " + songId + ", key = " + mOriginPlaylistKeysForSongIds.get(songId));
            return mOriginPlaylistKeysForSongIds.get(songId);
        }
        return null;
    }

    private void trackDownloaded(final String ticketDownloaded, final String playlistKey) {
        // The event is handed to the analytics handler rather than sent from here.
        AndroidUtils.sendHandlerMessage(
                mLogger,
                mAnalyticsHandler,
                AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION,
                new QueenAnalyticsEventTrackDownloaded(ticketDownloaded, playlistKey)
        );
    }

    private void trackRemoved(final String ticketRemoved) {
        mLogger.debug("ticketToRemove = " + ticketRemoved);
        // Entries queued but never started have no ticket, so removing them sends no removal
        // event.
        if (!TextUtils.isEmpty(ticketRemoved)) {
            AndroidUtils.sendHandlerMessage(
                    mLogger,
                    mAnalyticsHandler,
                    AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION,
                    new QueenAnalyticsEventTrackRemoved(ticketRemoved)
            );
        }
    }

    private void adjustTrackDownloadEvent() {
        // The download event is sent only when the adjust_enabled resource flag is true.
        if (mAppContext.getResources().getBoolean(R.bool.adjust_enabled)) {
            AdjustEvent adjustEvent = new AdjustEvent(mAppContext.getString(R.string.event_download_song));
            Adjust.trackEvent(adjustEvent);
        }
    }
}
