/*
 * Stores two kinds of data through one DAO session: fetched playlists, kept as one JSON row whose
 * key is the playlists' last-modified time, and the user's own song list, kept as one JSON row
 * plus an in-memory copy in mLastMyPlaylist. Each public method returns an Observable built with
 * Observable.create, so no database work happens until it is subscribed. Every operation on the
 * user's list synchronizes on mMyDaoLock. Edits load the current list from the cache or the
 * database, change a resizable copy, and then rewrite storage by deleting all rows and inserting a
 * single new one.
 */
package com.quaravex.mmplaylistapp.dao;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.QueenMyPlaylistDaoEntry;
import com.quaravex.mmplaylistapp.QueenMyPlaylistDaoEntryDao;
import com.quaravex.mmplaylistapp.QueenPlaylistDaoEntry;
import com.quaravex.mmplaylistapp.QueenPlaylistDaoEntryDao;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylists;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenPlaylistResponse;
import com.quaravex.mmplaylistapp.utils.SongUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The purpose of this class is to offer database-related access to Playlist and MyPlaylist entries.
 */
public class QueenDaoManager {

    private final IAndroidLogger mLogger;
    private final Gson mGson;

    // regarding My Playlist DB methods
    private final Object mMyDaoLock = new Object();
    private final QueenMyPlaylistDaoEntryDao mMyDao;
    /**
     * Cached copy of the user's song list. Null marks it as not loaded or invalidated, and an
     * empty array is treated the same way by loadMyPlaylistPrimitive, so both force a database
     * read. It is read and written only inside mMyDaoLock on the public paths.
     */
    private QueenSong[] mLastMyPlaylist;

    /**
     * Assigned only in the constructor, although it is not final.
     */
    private QueenPlaylistDaoEntryDao mDao;

    public QueenDaoManager(IAndroidLogger logger, Gson gson, DaoSession daoSession) {
        mLogger = logger;
        mGson = gson;
        mDao = daoSession.getQueenPlaylistDaoEntryDao();
        mMyDao = daoSession.getQueenMyPlaylistDaoEntryDao();
    }

    public Observable<QueenPlaylists> loadPlaylists() {

        Observable<QueenPlaylists> observable =
            Observable.create(new Observable.OnSubscribe<QueenPlaylists>() {
                @Override
                public void call(Subscriber<? super QueenPlaylists> subscriber) {
                    QueenPlaylist[] queenPlaylists;
                    DateTime lastUpdated = null;
                    // All rows are loaded but only the first is used; storePlaylists deletes every
                    // row before it inserts, so normally at most one exists.
                    List<QueenPlaylistDaoEntry> daoEntries = mDao.loadAll();
                    if (daoEntries.size() > 0) {
                        mLogger.debug("loadPlaylists, loaded playlists = " + daoEntries.size());
                        String json = daoEntries.get(0).getResponse_string();
                        queenPlaylists = QueenPlaylistResponse.newReady(mGson, json).getContent();
                        // The row id holds the last-modified millis written by insertPlaylists, so
                        // it is turned back into a timestamp here; for example, an id of 1000
                        // gives the instant 1000 ms after the epoch.
                        lastUpdated = new DateTime(daoEntries.get(0).getId());
                    } else {
                        mLogger.debug("loadPlaylists, loaded playlists = " + daoEntries.size());
                        // An empty table yields an empty array with a null lastUpdated rather than
                        // an error.
                        queenPlaylists = new QueenPlaylist[0];
                    }

                    subscriber.onNext(new QueenPlaylists(queenPlaylists, lastUpdated));
                    subscriber.onCompleted();
                }
            });

        // There is no observeOn, so the result arrives on an io thread.
        return observable.subscribeOn(Schedulers.io());
    }

    /*
* store fetched playlists in DB
* */
    public Observable<Long> storePlaylists(final QueenPlaylists queenPlaylists) {

        // concatMap starts the insert only after the delete has emitted its one item, so the two
        // steps never overlap; if the insert then fails, the table is left empty.
        return deleteAllPlaylists().concatMap(new Func1<Void, Observable<? extends Long>>() {
            @Override
            public Observable<? extends Long> call(Void aVoid) {
                return insertPlaylists(queenPlaylists);
            }
        }).subscribeOn(Schedulers.io());
    }

    private Observable<Void> deleteAllPlaylists() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                mDao.deleteAll();
                // A null item is emitted only to trigger concatMap in storePlaylists; its value is
                // ignored.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    private Observable<Long> insertPlaylists(final QueenPlaylists queenPlaylists) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                QueenPlaylistDaoEntry entry =
                       new QueenPlaylistDaoEntry(queenPlaylists.getPlaylistsLastModified().getMillis(),
                            mGson.toJson(queenPlaylists.getQueenPlaylists()));

                long rowId = mDao.insert(entry);
                // Only a positive row id counts as success; anything else ends the stream with
                // onError and no onCompleted.
                if (rowId > 0) {
                    subscriber.onNext(rowId);
                    subscriber.onCompleted();
                }
                else
                    subscriber.onError(new Throwable("Cannot store playlists"));
            }
        });
    }

    /**
     * Callers must hold mMyDaoLock, since this reads and writes mLastMyPlaylist without locking. A
     * non-empty cache is returned as is; otherwise the first stored row is parsed from JSON, or an
     * empty array is cached when there are no rows.
     */
    private QueenSong[] loadMyPlaylistPrimitive() {

        if (mLastMyPlaylist == null || mLastMyPlaylist.length == 0) {
            List<QueenMyPlaylistDaoEntry> daoEntries = mMyDao.loadAll();
            if (daoEntries.size() > 0) {
                mLastMyPlaylist = mGson.fromJson(daoEntries.get(0).getResponse_string(), QueenSong[].class);
                mLogger.info("songs loaded from DB, size = " + mLastMyPlaylist.length);
            } else {
                mLastMyPlaylist = new QueenSong[0];
                mLogger.info("no songs loaded from DB, size 0!");
            }
        } else {
            mLogger.info("using cached songs in mLastMyPlaylist, size = " + mLastMyPlaylist.length);
        }

        return mLastMyPlaylist;
    }

    public Observable<QueenSong[]> loadMyPlaylist() {

        Observable<QueenSong[]> observable =
            Observable.create(new Observable.OnSubscribe<QueenSong[]>() {
                @Override
                public void call(Subscriber<? super QueenSong[]> subscriber) {
                    // The lock keeps this read from interleaving with a concurrent store, delete
                    // or edit of the same row and cache.
                    synchronized (mMyDaoLock){
                        try {
                            QueenSong[] songs = loadMyPlaylistPrimitive();
                            subscriber.onNext(songs);
                            subscriber.onCompleted();
                        } catch (Exception ex) {
                            subscriber.onError(ex);
                        }
                    }
                }
            });

        // No scheduler is set, so the database read runs on whichever thread subscribes.
        return observable;
    }

    /**
     * Replaces the stored list with a delete-all followed by one insert. The cache takes the new
     * array only when the insert returns a positive id. On a failed insert or an exception it is
     * set to null, so the next load goes back to the database. Exceptions are rethrown after the
     * cache is cleared.
     */
    private long storeMyPlaylistPrimitive(QueenSong[] myPlaylist) throws Exception {

        long rowId = -1;
        try {
            // delete the current My Playlist entry
            boolean success = deleteMyPlaylistPrimitive();

            String json = mGson.toJson(myPlaylist);
            mLogger.debug("deleteMyPlaylistPrimitive result. succeeded = " + success + ", playlist = " + json);

            // store the new one as a single row
            rowId = insertMyPlaylistPrimitive(new QueenMyPlaylistDaoEntry(null, json));
            if (rowId > 0) {
                mLogger.info("storing songs, row = " + rowId + ", playlist = " + json);
                // The cache keeps a reference to the caller's array, not a copy, so later changes
                // to that array also show up through the cache.
                mLastMyPlaylist = myPlaylist;
            } else
                mLastMyPlaylist = null;
        } catch (Exception ex) {
            mLastMyPlaylist = null;
            throw ex;
        }

        return rowId;
    }

    public Observable<Long> storeMyPlaylist(final QueenSong[] myPlaylist) {

        Observable<Long> observable =
            Observable.create(new Observable.OnSubscribe<Long>() {
                @Override
                public void call(Subscriber<? super Long> subscriber) {

                    synchronized (mMyDaoLock) {
                        try {
                            long rowId = storeMyPlaylistPrimitive(myPlaylist);
                            // A row id of zero or less, including the -1 that
                            // insertMyPlaylistPrimitive returns on an exception, is reported as an
                            // error.
                            if (rowId > 0) {
                                subscriber.onNext(rowId);
                            } else {
                                subscriber.onError(new Throwable("Cannot store playlist."));
                            }
                        } catch (Exception ex) {
                            subscriber.onError(ex);
                        }

                        subscriber.onCompleted();
                    }
                }
            });

        // The work runs on an io thread and the result is delivered on the Android main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Catches any insert exception and returns -1 instead, so callers detect failure only through
     * a row id that is not positive.
     */
    private long insertMyPlaylistPrimitive(QueenMyPlaylistDaoEntry myPlaylistEntry) {
        long rowId = -1;
        try {
            rowId = mMyDao.insert(myPlaylistEntry);
        } catch (Exception ex) {
            mLogger.error("failed to insert my playlist. my playlist = " + myPlaylistEntry);
        }

        return rowId;
    }

    private boolean deleteMyPlaylistPrimitive() {
        try {
            // The cache is cleared before the loop, so an exception partway through leaves it null
            // and the next load re-reads whatever rows remain.
            mLastMyPlaylist = null;
            for (QueenMyPlaylistDaoEntry entry : mMyDao.loadAll()) {
                mMyDao.delete(entry);
                // Rows are deleted one at a time with a 100 ms pause each, so three rows take at
                // least 300 ms; an interruption during the sleep is caught below and reported as
                // false.
                Thread.sleep(100);
            }

            // An empty array, like null, makes loadMyPlaylistPrimitive query the database again on
            // the next load.
            mLastMyPlaylist = new QueenSong[0];
            return true;
        } catch (Exception ex) {
            mLogger.warning(ex.toString());
            return false;
        }
    }

    public Observable<Boolean> deleteMyPlaylist() {

        Observable<Boolean> observable =
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    synchronized (mMyDaoLock) {
                        // Failures arrive as a false item rather than through onError, because
                        // deleteMyPlaylistPrimitive catches its own exceptions.
                        subscriber.onNext(deleteMyPlaylistPrimitive());
                        subscriber.onCompleted();
                    }
                }
            });

        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    // adds one song to entry and stores as single entry
    public Observable<Boolean> addSongToMyPlaylist(final QueenSong songToAdd) {

        // Adds the song unless the id lookup already finds a song with that id, then rewrites the
        // stored row even when nothing changed. It emits true when the new row's id is positive.
        // There is no subscribeOn, so the work runs on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                synchronized (mMyDaoLock) {
                    try {
                        QueenSong[] mPlaylist = loadMyPlaylistPrimitive();
                        // The array is copied into an ArrayList because Arrays.asList returns a
                        // fixed-size list, and add would throw UnsupportedOperationException on
                        // it.
                        List<QueenSong> songs = new ArrayList<>(Arrays.asList(mPlaylist));

                        QueenSong song = SongUtils.findQueenSongById(songs, songToAdd.getId());
                        if (song == null) {
                            mLogger.debug("adding song with id = " + songToAdd.getId());
                            songs.add(songToAdd);
                        } else {
                            mLogger.debug("song with id = " + songToAdd.getId() + " found in list ");
                        }

                        mLogger.info("total songs = " + songs.size());
                        QueenSong[] playlistResult = new QueenSong[songs.size()];
                        // The array is sized exactly to the list, so toArray fills it in place and
                        // returns that same array.
                        songs.toArray(playlistResult);
                        long rowId = storeMyPlaylistPrimitive(playlistResult);
                        mLogger.debug("rowId = " + rowId);
                        subscriber.onNext(rowId > 0);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        mLogger.debug("unknown error. song = " + songToAdd.getId() + ", error = " + ex);
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }

    // adds one or more song to entry and stores as single entry
    public Observable<Boolean> addSongsToMyPlaylist(final List<QueenSong> songsToAdd) {

        // Each song is checked against the list as it grows, so repeats inside songsToAdd are
        // added only once. For example, a stored [A] plus [B, B, A] becomes [A, B]. An empty
        // songsToAdd still rewrites the row with the unchanged list.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                synchronized (mMyDaoLock) {
                    try {
                        QueenSong[] mPlaylist = loadMyPlaylistPrimitive();
                        List<QueenSong> songs = new ArrayList<>(Arrays.asList(mPlaylist));

                        for (QueenSong songToAdd : songsToAdd) {
                            QueenSong song = SongUtils.findQueenSongById(songs, songToAdd.getId());
                            if (song == null) {
                                mLogger.debug("adding song with id = " + songToAdd.getId());
                                songs.add(songToAdd);
                            } else {
                                mLogger.debug("song with id = " + songToAdd.getId() + " found in list ");
                            }
                        }

                        mLogger.info("total songs = " + songs.size());
                        QueenSong[] playlistResult = new QueenSong[songs.size()];
                        songs.toArray(playlistResult);
                        long rowId = storeMyPlaylistPrimitive(playlistResult);
                        mLogger.debug("rowId = " + rowId);
                        subscriber.onNext(rowId > 0);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        mLogger.debug("unknown error. songs count = " + songsToAdd.size() + ", error = " + ex);
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }

    // removes one song from entry and stores as single entry
    public Observable<Boolean> removeSongFromMyPlaylist(final QueenSong songToRemove) {

        // Presence is checked by id, but the removal itself uses List.remove(Object), which
        // matches by equals and removes only the first equal element. The list is stored again
        // even when nothing was removed.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                synchronized (mMyDaoLock) {
                    try {
                        QueenSong[] mPlaylist = loadMyPlaylistPrimitive();
                        List<QueenSong> songs = new ArrayList<>(Arrays.asList(mPlaylist));

                        QueenSong song = SongUtils.findQueenSongById(songs, songToRemove.getId());
                        if (song != null) {
                            mLogger.debug("removing song with id = " + songToRemove.getId());
                            // If equals finds no element even though the id lookup did, the list
                            // is left unchanged and still stored.
                            songs.remove(songToRemove);
                        } else {
                            mLogger.debug("song with id = " + songToRemove.getId() + " not found in list");
                        }

                        mLogger.info("remaining total songs = " + songs.size());
                        QueenSong[] playlistResult = new QueenSong[songs.size()];
                        songs.toArray(playlistResult);
                        long rowId = storeMyPlaylistPrimitive(playlistResult);
                        mLogger.debug("rowId = " + rowId);
                        subscriber.onNext(rowId > 0);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        mLogger.debug("unknown error. song = " + songToRemove.getId() + ", error = " + ex);
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }


    // removes one or more songs from entry and stores as single entry
    public Observable<Boolean> removeSongsFromMyPlaylist(final List<QueenSong> songsToRemove) {

        // Applies the same id check and equals-based removal once per requested song, then writes
        // the remaining list as one row. For example, a stored [A, B, C] with [B, D] removes B,
        // logs that D is missing, and stores [A, C].
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                synchronized (mMyDaoLock) {
                    try {

                        QueenSong[] mPlaylist = loadMyPlaylistPrimitive();
                        List<QueenSong> songs = new ArrayList<>(Arrays.asList(mPlaylist));

                        for (QueenSong songToRemove : songsToRemove) {
                            QueenSong song = SongUtils.findQueenSongById(songs, songToRemove.getId());
                            if (song != null) {
                                mLogger.debug("removing song with id = " + songToRemove.getId());
                                songs.remove(songToRemove);
                            } else {
                                mLogger.debug("song with id = " + songToRemove.getId() + " not found in list");
                            }
                        }

                        mLogger.info("remaining total songs = " + songs.size());
                        QueenSong[] playlistResult = new QueenSong[songs.size()];
                        songs.toArray(playlistResult);
                        long rowId = storeMyPlaylistPrimitive(playlistResult);
                        mLogger.debug("rowId = " + rowId);
                        subscriber.onNext(rowId > 0);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        mLogger.debug("unknown error. songs count = " + songsToRemove.size() + ", error = " + ex);
                        // Every failure path is logged and then passed to onError, and the lock is
                        // released when the synchronized block exits.
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }

}
