/*
 * Wraps the Google purchase entry DAO in three RxJava observables: one inserts an entry, one loads
 * every stored entry and one deletes them all. Each observable is created with Observable.create,
 * so nothing touches the database until it is subscribed, and every new subscription repeats the
 * operation. Each emits exactly one value and then completes, or passes the caught exception to
 * onError instead. The class imposes no order among the three calls, and all of them share the DAO
 * taken from the session.
 */
package com.quaravex.mmplaylistapp.dao;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.GooglePurchaseEntry;
import com.quaravex.mmplaylistapp.GooglePurchaseEntryDao;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Database access to the Google purchase reports that wait to be sent to LCM. The observables run
 * on the subscribing thread; callers choose the scheduler.
 */
public class GooglePurchaseDaoManager {

    private final IAndroidLogger mLogger;
    /**
     * Taken once from the session in the constructor and shared by all three observables.
     */
    private final GooglePurchaseEntryDao mDao;

    public GooglePurchaseDaoManager(DaoSession daoSession, IAndroidLogger logger) {
        mLogger = logger;
        mDao = daoSession.getGooglePurchaseEntryDao();
    }

    /**
     * Emits the row id of the stored entry; an insert failure goes to onError.
     */
    public Observable<Long> store(final GooglePurchaseEntry entry) {
        // The insert happens on each subscription, so subscribing twice to the same returned
        // observable stores the entry twice.
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    long rowId = mDao.insert(entry);
                    mLogger.debug("GooglePurchaseDaoManager stored entry, rowId = " + rowId);
                    subscriber.onNext(rowId);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    public Observable<List<GooglePurchaseEntry>> readFromDatabase() {
        return Observable.create(new Observable.OnSubscribe<List<GooglePurchaseEntry>>() {
            @Override
            public void call(Subscriber<? super List<GooglePurchaseEntry>> subscriber) {
                try {
                    // An empty table still produces one onNext with an empty list, so subscribers
                    // can treat "nothing pending" like any other result.
                    List<GooglePurchaseEntry> entries = mDao.loadAll();
                    mLogger.debug("GooglePurchaseDaoManager loaded entries = " + entries.size());
                    subscriber.onNext(entries);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    public Observable<Void> deleteAllFromDatabase() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // deleteAll removes every row in the table, including any entry stored after
                    // the last read.
                    mDao.deleteAll();
                    mLogger.debug("GooglePurchaseDaoManager deleted all entries");
                    // Void has no instances, so a single null item is the signal that the delete
                    // finished, followed by onCompleted.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }
}
