/*
 * Turns Queen article-report actions into SongAnalyticsEntry rows, stores them through the DAO,
 * and uploads every stored row once the settings' connection check passes and an access token
 * exists. An upload attempt starts after each successful insert and on each ConnectionInfo that
 * the connection subject emits. The entriesInProgress list is shared by these attempts and is
 * locked on itself, so overlapping database reads do not send the same row twice while a request
 * is pending. A row is deleted after a non-null server response or a QueenNotFoundException. init
 * must run before trackAction can do anything, and deInit stops both subscriptions.
 */
package com.quaravex.mmplaylistapp.analytics.queen;

import android.text.TextUtils;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.SongAnalyticsEntry;
import com.quaravex.mmplaylistapp.SongAnalyticsEntryDao;
import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.IAnalyticsPlugin;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiErrorHandler;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticleReport;
import com.quaravex.mmplaylistapp.apis.queen.models.CreatedEntityResponse;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.helpers.guava.EvictingQueue;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class QueenAnalyticsPlugin implements IAnalyticsPlugin {
    /**
     * This is the capacity of the recent-entries queue. That queue only decides whether
     * trackAction logs an entry as original or duplicate; the entry is stored either way.
     */
    public static final int LAST_ANALYTICS_QUEUE_SIZE = 5;


    /**
     * trackAction accepts only this action, compared ignoring case, and the three event classes
     * all set it.
     */
    public static final String QUEEN_ARTICLE_REPORT_ACTION = "queen_article_report";
    /**
     * These parameter keys are shared between the event constructors and
     * convertAnalyticsDataToSongAnalyticsEntry.
     */
    public static final String QUEEN_ARTICLE_REPORT_TICKET = "queen_article_report_ticket";
    public static final String QUEEN_ARTICLE_REPORT_MAXUSAGE = "queen_article_report_maxusage";
    public static final String QUEEN_ARTICLE_REPORT_USAGE = "queen_article_report_usage";
    public static final String QUEEN_ARTICLE_PLAYLIST_KEY = "queen_article_playlist_key";
    public static final String QUEEN_ARTICLE_TRIGGER = "queen_article_trigger";
    public static final String QUEEN_ARTICLE_OFFLINE = "queen_article_offline";


    /**
     * This flag is set by init and cleared by deInit. While it is false, trackAction ignores every
     * action.
     */
    private boolean isInitialized = false;

    private IAndroidLogger mLogger;

    SettingsManager mSettingsManager;

    private SongAnalyticsEntryDao mDao;

    private EvictingQueue<SongAnalyticsEntry> mLastSongAnalyticsEntries;

    /**
     * This field is overwritten on each processSavedEntries call, so deInit can only unsubscribe
     * the most recent database read.
     */
    private Subscription mDatabaseReadSubscription;

    private Subscription mConnectionAvailableSubscription;

    /**
     * This list holds the rows whose upload request has not yet succeeded or hit
     * QueenNotFoundException. It is created in init, so nothing may read from the database before
     * init.
     */
    private List<SongAnalyticsEntry> entriesInProgress;

    /**
     * This observer receives every stored row on each database read. For each row not already
     * pending, it sends one article report keyed by the row's ticket.
     */
    private Observer<List<SongAnalyticsEntry>> databaseAnalyticsRowsObserver = new Observer<List<SongAnalyticsEntry>>() {
        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            mLogger.error("databaseAnalyticsRowsObserver, error: " + e.toString());
        }

        @Override
        public void onNext(List<SongAnalyticsEntry> entries) {
            for (final SongAnalyticsEntry entry : entries) {
                boolean alreadyInProgress;
                // The check and the add share one lock, so two reads running at once cannot both
                // find the row unmarked and send it twice.
                synchronized (entriesInProgress) {
                    alreadyInProgress = isEntryInProgress(entry);
                    if (!alreadyInProgress) {
                        // Marked before subscribing, since a response may arrive synchronously.
                        entriesInProgress.add(entry);
                    }
                }
                if(!alreadyInProgress) {
                    QueenApiManager.getInstance().sendArticleReport(entry.getTicket(),
                            new QueenArticleReport(entry))
                            .filter(new Func1<CreatedEntityResponse, Boolean>() {
                                @Override
                                public Boolean call(CreatedEntityResponse createdEntityResponse) {
                                    return createdEntityResponse != null;
                                }
                            }).subscribe(new Observer<CreatedEntityResponse>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    mLogger.warning("TOPS_ANALYTICS", "QueenAnalyticsPlugin sendEntryObserver error = " + e.toString() + ", msg = " + e.getMessage());

                                    // This error is treated as meaning the server already holds
                                    // the report, so the row is deleted and its mark released just
                                    // as on success.
                                    if(e instanceof QueenApiErrorHandler.QueenNotFoundException) {
                                        getDao().delete(entry);
                                        synchronized (entriesInProgress) {
                                            entriesInProgress.remove(entry);
                                        }
                                        mLogger.warning("TOPS_ANALYTICS", "Entry removed from DB, already exists on server.");
                                    }
                                }

                                @Override
                                public void onNext(CreatedEntityResponse createdEntityResponse) {
                                    mLogger.verbose("TOPS_ANALYTICS", "QueenAnalyticsPlugin sendEntryObserver Song " + entry.getTicket() + " successfully reported, deleting from database");
                                    // The row is deleted before the mark is released. Releasing it
                                    // first would let a read running in between load the row and
                                    // send it again.
                                    getDao().delete(entry);
                                    synchronized (entriesInProgress) {
                                        entriesInProgress.remove(entry);
                                    }
                                }
                            });
                }
            }
        }
    };

    public enum QUEEN_ARTICLE_REPORT_EVENTS {
        downloaded, removed, listened
    }

    public SongAnalyticsEntryDao getDao() {
        return mDao;
    }

    /**
     * The connection subscription is set up last, after the logger, DAO, queue and in-progress
     * list exist, because its onNext calls processSavedEntries, which uses them.
     */
    @Override
    public void init(SettingsManager settingsManager) {
        this.mSettingsManager = settingsManager;

        isInitialized = true;
        mLogger = this.mSettingsManager.getLogger();
        mDao = this.mSettingsManager.getDaoSession().getSongAnalyticsEntryDao();
        mLastSongAnalyticsEntries = new EvictingQueue<>(LAST_ANALYTICS_QUEUE_SIZE);
        entriesInProgress = new ArrayList<>();

        setupConnectionAvailableSubscription();
    }

    /**
     * This is a linear scan that matches on getId(). The caller must hold the entriesInProgress
     * lock.
     */
    private boolean isEntryInProgress(SongAnalyticsEntry entry) {
        boolean inProgress = false;

        for(SongAnalyticsEntry currentEntry : entriesInProgress) {

            if(entry.getId() == currentEntry.getId()) {
                inProgress = true;
                break;
            }
        }
        return inProgress;
    }

    /**
     * Every ConnectionInfo emitted by the ConnectionManager subject leads to an upload attempt,
     * which is how rows stored while offline get sent later.
     */
    private void setupConnectionAvailableSubscription() {
        mConnectionAvailableSubscription = ConnectionManager.getInstance().getConnectionInfoSubject()
                .subscribeOn(Schedulers.io()).subscribe(new Observer<ConnectionInfo>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("QueenAnalyticsPlugin -> mConnectionAvailableSubscription -> onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("QueenAnalyticsPlugin -> mConnectionAvailableSubscription -> onError: error = " + e.toString());
                    }

                    @Override
                    public void onNext(ConnectionInfo connectionInfo) {
                        mLogger.debug("QueenAnalyticsPlugin -> mConnectionAvailableSubscription -> onNext: connectionInfo = " + connectionInfo.toString());

                        processSavedEntries(connectionInfo);
                    }
                });
    }

    @Override
    public void startTracking() {

    }

    @Override
    public void stopTracking() {

    }

    /**
     * This plugin records nothing from events; only trackAction stores data.
     */
    @Override
    public void trackEvent(AnalyticsData analyticsData) {

    }

    /**
     * Repeated calls do nothing because of the flag. Upload requests already started are not held
     * in fields and are not cancelled here.
     */
    @Override
    public void deInit() {
        if (isInitialized) {
            mSettingsManager.getLogger().debug("deInitTracking");

            isInitialized = false;

            if (mDatabaseReadSubscription != null && !mDatabaseReadSubscription.isUnsubscribed()) {
                mDatabaseReadSubscription.unsubscribe();
            }

            if (mConnectionAvailableSubscription != null && !mConnectionAvailableSubscription.isUnsubscribed()) {
                mConnectionAvailableSubscription.unsubscribe();
            }
        }
    }

    /**
     * Conversion can throw on wrongly typed parameters or a missing action, and the catch below
     * logs these instead of passing them to the caller.
     */
    @Override
    public void trackAction(AnalyticsData analyticsData) {
        try {
            if (isInitialized && analyticsData.getAction().equalsIgnoreCase(QUEEN_ARTICLE_REPORT_ACTION)) {
                mSettingsManager.getLogger().debug("TOPS_ANALYTICS", "trackAction action = " + analyticsData.getAction() +
                        ", event = " + analyticsData.getEvent() +
                        ", params = " + analyticsData.getParameters().toString());

                final SongAnalyticsEntry songAnalyticsEntry = convertAnalyticsDataToSongAnalyticsEntry(analyticsData);

                // This duplicate check only affects logging. The store call that follows runs in
                // both branches.
                if (!mLastSongAnalyticsEntries.contains(songAnalyticsEntry)) {
                    mLogger.info("original, added songAnalyticsEntry = " + songAnalyticsEntry.toString());
                    mLastSongAnalyticsEntries.offer(songAnalyticsEntry);
                } else {
                    mLogger.warning("duplicate, did not add songAnalyticsEntry = " + songAnalyticsEntry.toString());
                }

                // The insert runs on the io scheduler, and its result arrives on the main thread.
                // A successful insert starts an upload using the current connection info, so a
                // fresh row is sent right away when the checks allow.
                store(songAnalyticsEntry)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onCompleted() {
                                mLogger.verbose("finished storing trackAction = " + songAnalyticsEntry.toString());
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.warning("error storing trackAction = " + e.getMessage());
                            }

                            @Override
                            public void onNext(Long aLong) {
                                // If data is stored, process saved entries
                                processSavedEntries(ConnectionManager.getInstance().getConnectionInfo());
                            }
                        });
            }
        } catch (Exception e) {
            mLogger.warning("error reporting trackAction = " + e.getMessage());
        }
    }

    /**
     * The ticket is cast to String. usage and maxUsage are unboxed Integers that become 0 when
     * their key is absent, but a key present with a null value throws on unboxing. For example, a
     * removed event that carries only a ticket becomes usage 0, maxUsage 0, playlistKey
     * "MyTracks", trigger null and offline false.
     */
    private SongAnalyticsEntry convertAnalyticsDataToSongAnalyticsEntry(AnalyticsData analyticsData) {
        String ticket = (String) analyticsData.getParameters().get(QUEEN_ARTICLE_REPORT_TICKET);

        int maxUsage = analyticsData.getParameters().containsKey(QUEEN_ARTICLE_REPORT_MAXUSAGE) ? (int) analyticsData.getParameters().get(QUEEN_ARTICLE_REPORT_MAXUSAGE) : 0;
        int usage = analyticsData.getParameters().containsKey(QUEEN_ARTICLE_REPORT_USAGE) ? (int) analyticsData.getParameters().get(QUEEN_ARTICLE_REPORT_USAGE) : 0;

        String playlistKey = analyticsData.getParameters().containsKey(QUEEN_ARTICLE_PLAYLIST_KEY) ? (String) analyticsData.getParameters().get(QUEEN_ARTICLE_PLAYLIST_KEY) : "";
        if (TextUtils.isEmpty(playlistKey)) {
            playlistKey = "MyTracks";
        }

        Object triggerObj = analyticsData.getParameters().get(QUEEN_ARTICLE_TRIGGER);

        String trigger = triggerObj != null ? triggerObj.toString() : null;

        Object offlineObj = analyticsData.getParameters().get(QUEEN_ARTICLE_OFFLINE);

        // The comparison is case-sensitive, so a boxed true or the string "true" gives true, while
        // "TRUE" or a missing key gives false.
        boolean offline = offlineObj != null ? offlineObj.toString().equals("true") : false;

        return new SongAnalyticsEntry(usage, maxUsage, ticket, analyticsData.getDateTime().toDate(), analyticsData.getEvent(), playlistKey, "app", trigger, offline, new Random().nextLong());
    }

    /**
     * Both gates must pass before anything is read. A failed connection check returns silently;
     * only a missing token is logged.
     */
    private void processSavedEntries(ConnectionInfo connectionInfo) {
        if (mSettingsManager.passesInternetLimitationCheck(connectionInfo)) {

            if (mSettingsManager.getAuthenticationManager().getAccessToken().hasAccessToken()) {
                mLogger.verbose("QueenAnalyticsPlugin processSavedEntries processing");

                // Each call starts a fresh read of every row. Rows already pending from an earlier
                // read are skipped by the observer rather than filtered out here.
                mDatabaseReadSubscription = readFromDatabase()
                        .subscribeOn(Schedulers.io())
                        .subscribe(databaseAnalyticsRowsObserver);
            } else {
                mLogger.verbose("QueenAnalyticsPlugin processSavedEntries not sending any reports, no token");
            }
        }
    }

    /**
     * Store the user's song analytics to database.
     */
    private Observable<Long> store(final SongAnalyticsEntry entry) {
        // This Observable is cold, so the insert runs once per subscription. It emits the DAO's
        // insert result and then completes, and any exception is routed to onError.
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    mLogger.verbose("Storing " + String.valueOf(entry));
                    subscriber.onNext(getDao().insert(entry));
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    /**
     * Read all entries from database
     */
    private Observable<List<SongAnalyticsEntry>> readFromDatabase() {
        // Every call loads the whole table in a single list, and the observer then walks it row by
        // row.
        return Observable.create(new Observable.OnSubscribe<List<SongAnalyticsEntry>>() {
            @Override
            public void call(Subscriber<? super List<SongAnalyticsEntry>> subscriber) {
                try {
                    List<SongAnalyticsEntry> rows = getDao().loadAll();

                    mLogger.verbose("readFromDatabase, entries number = " + rows.size());

                    subscriber.onNext(rows);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }
}
