/*
 * Caches one access token as JSON in a database table through a process-wide singleton. init must
 * run before either Observable is subscribed, because the logger, Gson and DAO fields stay null
 * until then. Loading emits the parsed token from the first row, or the Empty token when the table
 * has no rows. Caching replaces the table's contents and then passes the given token downstream.
 */
package com.quaravex.mmplaylistapp.dao;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.PoliceAccessTokenDaoEntry;
import com.quaravex.mmplaylistapp.PoliceAccessTokenDaoEntryDao;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class PoliceDaoManager {
    private static PoliceDaoManager instance = new PoliceDaoManager();

    private IAndroidLogger mLogger;
    private Gson mGson;
    private PoliceAccessTokenDaoEntryDao mDao;

    public static PoliceDaoManager getInstance()
    {
        return instance;
    }

    private PoliceDaoManager()
    {

    }

    public void init(IAndroidLogger logger, Gson gson, DaoSession daoSession) {
        mLogger = logger;
        mGson = gson;
        mDao = daoSession.getPoliceAccessTokenDaoEntryDao();
    }

    /**
     * Only subscribeOn is applied here, so subscribers receive the token on the IO thread and must
     * switch threads themselves before touching views.
     */
    public Observable<PoliceAccessToken> loadCachedAccessToken() {
        return Observable.create(new Observable.OnSubscribe<PoliceAccessToken>() {
            @Override
            public void call(final Subscriber<? super PoliceAccessToken> subscriber) {
                final List<PoliceAccessTokenDaoEntry> entries = mDao.loadAll();
                mLogger.info("loaded " + entries.size() + " Police token entries from database");
                if(entries.size() > 0) {
                    try {
                        final String entry = entries.get(0).getResponse_string();
                        mLogger.info("PoliceDaoManager loadStoredPoliceAccessToken loaded token");
                        subscriber.onNext(PoliceAccessToken.fromJson(mGson, entry));
                        subscriber.onCompleted();
                    } catch (final Exception e) {
                        subscriber.onError(e);
                    }
                } else {
                    subscriber.onNext(PoliceAccessToken.Empty);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Without a scheduler this runs the database work on whatever thread subscribes.
     */
    public Observable<PoliceAccessToken> cacheAccessToken(final PoliceAccessToken accessToken) {
        return Observable.create(new Observable.OnSubscribe<PoliceAccessToken>() {
            @Override
            public void call(final Subscriber<? super PoliceAccessToken> subscriber) {
                // Clearing first means a token that is not a user token leaves the cache empty,
                // and a later load then yields the Empty token.
                mDao.deleteAll();
                mLogger.info("removed all access tokens from database");
                if(accessToken.isUserToken()) {
                    final String json = accessToken.toJson(mGson);
                    // The row id is always 0, which fits the table holding at most the one row
                    // left after deleteAll.
                    final PoliceAccessTokenDaoEntry entry = new PoliceAccessTokenDaoEntry(0l, json);
                    if(mDao.insert(entry) >= 0) {
                        mLogger.info("cached access token");
                    } else {
                        mLogger.warning("failed to cache access token");
                    }
                }
                // The input token is emitted whether or not it was stored, so a failed insert only
                // shows in the warning log.
                subscriber.onNext(accessToken);
                subscriber.onCompleted();
            }
        });
    }
}
