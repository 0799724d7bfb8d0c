package com.quaravex.mmplaylistapp.dao;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.QueenMyPlaylistEntryFile;
import com.quaravex.mmplaylistapp.QueenMyPlaylistEntryFileDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The purpose of this class is to offer database-related access to the Playlist file entries.
 *
 * One of the strong points is that the play list file entries are cached in memory in
 * order not to query the SQLite DB every time we want to load all entries.
 */
public class QueenMyPlaylistFileEntryDaoManager {

    private final QueenMyPlaylistEntryFileDao mMyDao;
    private final Gson mGson;
    private final IAndroidLogger mLogger;

    // cached file entries, keyed by article id
    private Map<Long, QueenMyPlaylistEntryFile> mLastMyPlaylistEntryFiles;

    /**
     * Starts with an empty ConcurrentHashMap, so reads from other threads are possible while an io
     * thread rewrites the map.
     */
    public QueenMyPlaylistFileEntryDaoManager(DaoSession daoSession, Gson gson, IAndroidLogger logger) {

        mLastMyPlaylistEntryFiles = new ConcurrentHashMap<>();

        mMyDao = daoSession.getQueenMyPlaylistEntryFileDao();
        mGson = gson;
        mLogger = logger;
    }

    /**
     * Returns the live map, not a copy, so callers see later changes and can change the cache
     * themselves.
     */
    public Map<Long, QueenMyPlaylistEntryFile> getLastMyPlaylistEntryFiles() {
        return mLastMyPlaylistEntryFiles;
    }

    /**
     * Loads the file entries from SQLite database and caches them.
     */
    public Observable<List<QueenMyPlaylistEntryFile>> loadMyPlaylistEntryFiles() {
        Observable<List<QueenMyPlaylistEntryFile>> observable =
                Observable.create(new Observable.OnSubscribe<List<QueenMyPlaylistEntryFile>>() {
                    @Override
                    public void call(Subscriber<? super List<QueenMyPlaylistEntryFile>> subscriber) {
                        try {
                            List<QueenMyPlaylistEntryFile> fileEntries = mMyDao.loadAll();
                            mLogger.info("QueenMyPlaylistEntryFileDaoManager loadMyPlaylistEntryFiles size = " + fileEntries.size());
                            // A load always replaces the whole cache with the DB contents.
                            setLastMyPlaylistEntryFiles(fileEntries);
                            subscriber.onNext(fileEntries);
                            subscriber.onCompleted();
                        } catch (Exception ex) {
                            subscriber.onError(ex);
                        }
                    }
                });

        // No scheduler is set, so the DB read runs on the subscribing thread.
        return observable;
    }

    public void setLastMyPlaylistEntryFiles(List<QueenMyPlaylistEntryFile> lastMyPlaylistEntryFiles) {
        // The cache is cleared before refilling, so other readers can briefly see it empty.
        mLastMyPlaylistEntryFiles.clear();
        // null only clears the cache
        if (lastMyPlaylistEntryFiles == null) {
            return;
        }
        for (QueenMyPlaylistEntryFile mQueenMyPlaylistEntryFile : lastMyPlaylistEntryFiles) {
            mLastMyPlaylistEntryFiles.put(mQueenMyPlaylistEntryFile.getMArticleId(), mQueenMyPlaylistEntryFile);
        }
    }

    /**
     * Loads the file entries from in-memory cache or from SQLite database. The selection depends on
     * the availability of the cached entries: if the cached entries do not yet exist, then they are
     * loaded from SQLite database and cached.
     */
    public Observable<List<QueenMyPlaylistEntryFile>> getMyPlaylistEntryFiles() {
        // An empty cache is treated as not loaded, so an empty table is queried again on each
        // call.
        if (mLastMyPlaylistEntryFiles != null && mLastMyPlaylistEntryFiles.size() != 0) {
            Observable<List<QueenMyPlaylistEntryFile>> observable =
                    Observable.create(new Observable.OnSubscribe<List<QueenMyPlaylistEntryFile>>() {
                        @Override
                        public void call(Subscriber<? super List<QueenMyPlaylistEntryFile>> subscriber) {
                            mLogger.debug("getMyPlaylistEntryFiles mLastMyPlaylistEntryFiles size = " + mLastMyPlaylistEntryFiles.size());
                            // Emits a snapshot copy of the values in hash-map order, not insertion
                            // order.
                            subscriber.onNext(new ArrayList<>(getLastMyPlaylistEntryFiles().values()));
                            subscriber.onCompleted();
                        }
                    });

            return observable;
        } else {
            return loadMyPlaylistEntryFiles();
        }
    }

    /**
     * Stores entries in in-memory cache and in SQLite. The callback response is always done on
     * the main thread.
     */
    public Observable<Boolean> storeMyPlaylistEntryFiles(final List<QueenMyPlaylistEntryFile> queenMyPlaylistEntryFiles) {

        // The subject is hot and the delete runs as soon as this method is called, before anyone
        // subscribes. Because the delete result arrives on the main thread, a subscriber that
        // attaches right after this call still gets it.
        final PublishSubject<Boolean> storeMyPlaylistSubject = PublishSubject.create();

        // delete existing entries if any are stored and store the new ones
        deleteMyPlaylistEntryFiles().subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                setLastMyPlaylistEntryFiles(null);
                storeMyPlaylistSubject.onError(new Throwable("Cannot delete stored entries"));
            }

            @Override
            public void onNext(Boolean success) {
                try {
                    // insert entries
                    mMyDao.insertOrReplaceInTx(queenMyPlaylistEntryFiles);
                    mLogger.info("QueenMyPlaylistEntryFileDaoManager stored file entries = "
                            + queenMyPlaylistEntryFiles.toString());

                    // cache entries
                    setLastMyPlaylistEntryFiles(queenMyPlaylistEntryFiles);
                    storeMyPlaylistSubject.onNext(true);

                } catch (Exception ex) {
                    setLastMyPlaylistEntryFiles(null);
                    // On failure, false is emitted before the error. The subject never completes
                    // on either path.
                    storeMyPlaylistSubject.onNext(false);
                    storeMyPlaylistSubject.onError(ex);
                }
            }
        });

        return storeMyPlaylistSubject;
    }

    /**
     * Inserts or replaces a single entry and caches it. The callback response is always done on
     * the main thread.
     */
    public Observable<Boolean> insertMyPlaylistEntryFile(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
        Observable<Boolean> observable =
                Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // A cached entry with the same article id is deleted before the
                            // insert, so the DB keeps one row per article. This relies on the
                            // cache being loaded; an id that is missing from the cache gets no
                            // delete.
                            if (getLastMyPlaylistEntryFiles().containsKey(queenMyPlaylistEntryFile.getMArticleId()))
                                mMyDao.delete(getLastMyPlaylistEntryFiles().get(queenMyPlaylistEntryFile.getMArticleId()));

                            // A row id of zero counts as success here, unlike the
                            // greater-than-zero checks elsewhere. Errors become false, and the
                            // stream never completes.
                            if (mMyDao.insert(queenMyPlaylistEntryFile) >= 0) {
                                getLastMyPlaylistEntryFiles().put(queenMyPlaylistEntryFile.getMArticleId(), queenMyPlaylistEntryFile);
                                subscriber.onNext(true);
                            } else {
                                subscriber.onNext(false);
                            }
                        } catch (Exception ex) {
                            subscriber.onNext(false);
                        }
                    }
                });

        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Deletes a single entry and removes it from cache. The callback response is always done on
     * the main thread.
     */
    public Observable<Boolean> deleteMyPlaylistEntryFile(final QueenMyPlaylistEntryFile queenMyPlaylistEntryFile) {
        Observable<Boolean> observable =
                Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // Only cached entries can be deleted; an entry that is only in the DB
                            // reports false.
                            if (getLastMyPlaylistEntryFiles().containsKey(queenMyPlaylistEntryFile.getMArticleId())) {
                                mLogger.debug("deleteMyPlaylistEntryFile file found, deleting");
                                mMyDao.delete(getLastMyPlaylistEntryFiles().get(queenMyPlaylistEntryFile.getMArticleId()));
                                getLastMyPlaylistEntryFiles().remove(queenMyPlaylistEntryFile.getMArticleId());
                                subscriber.onNext(true);
                            } else {
                                mLogger.info("deleteMyPlaylistEntryFile file not found, not deleted");
                                subscriber.onNext(false);
                            }
                        } catch (Exception ex) {
                            subscriber.onNext(false);
                        }
                    }
                });

        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Deletes all stored entries in {@link QueenMyPlaylistEntryFileDao} and removes them from cache.
     * The callback response is always done on the main thread.
     */
    private Observable<Boolean> deleteMyPlaylistEntryFiles() {
        Observable<Boolean> observable =
                Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // The cache is cleared before deleteAll, so it is empty even if the DB
                            // delete then fails.
                            setLastMyPlaylistEntryFiles(null);
                            mMyDao.deleteAll();
                            Thread.sleep(100);
                            subscriber.onNext(true);
                        } catch (Exception ex) {
                            subscriber.onNext(false);
                        }

                        // The stream always emits exactly one Boolean and then completes; an
                        // exception turns into false, not an error.
                        subscriber.onCompleted();
                    }
                });

        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
