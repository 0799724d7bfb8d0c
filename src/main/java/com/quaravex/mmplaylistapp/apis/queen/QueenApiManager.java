/*
 * Keeps one shared client for the Queen REST service and publishes its results as RxJava
 * BehaviorSubjects, so each subscriber gets the latest value at once. These cover config,
 * playlists, ordered playlists, a refreshing flag, combined view details and the user's own
 * playlist. init must run first: it builds the Retrofit adapter, emits playlists cached in the
 * local database, and only then subscribes to connectivity and access-token changes that drive
 * refreshes. A playlist refresh parses the raw response and reads its Last-Modified header. It
 * then checks the cache to set banderole flags, stores the result and rebuilds per-playlist song
 * order before emitting. Single calls (add, remove, save, download or streaming URL, report) are
 * built by RestCallObservableCreator classes and run through the inherited
 * executeRestCallObservable.
 */
package com.quaravex.mmplaylistapp.apis.queen;

import android.content.Context;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.zzzztoremove.reactive.IDisposable;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.Constants;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject.STATE;
import com.quaravex.mmplaylistapp.apis.BaseApiManager;
import com.quaravex.mmplaylistapp.apis.RestCallObservableCreator;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.queen.data.PlaylistsViewDetails;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticle;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticleItems;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticleReport;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylists;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.models.CreatedEntityResponse;
import com.quaravex.mmplaylistapp.apis.queen.requests.QueenArticleDownloadRequest;
import com.quaravex.mmplaylistapp.apis.queen.requests.QueenArticleStreamingRequest;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenArticleDownloadResponse;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenMyPlaylistResponse;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenPlaylistResponse;
import com.quaravex.mmplaylistapp.dao.QueenDaoManager;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.PlaylistInfo;
import com.quaravex.mmplaylistapp.data.PlaylistSongOrderInfo;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.BlurManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.utils.SongUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Profiler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Single instance reached through getInstance; the logger, Gson, authentication manager and
 * executeRestCallObservable used throughout come from BaseApiManager and are only usable after
 * init has called super.init.
 */
public class QueenApiManager extends BaseApiManager implements IDisposable {
    /**
     * Created eagerly with the private no-argument constructor, so every field set in init stays
     * null until init has run on this one instance.
     */
    private static QueenApiManager instance = new QueenApiManager();
    private Context mAppContext;
    private ConnectionManager mConnectionManager;
    private String mEndpoint;
    private GsonConverter mGsonConverter;
    private QueenApiErrorHandler mQueenApiErrorHandler;
    private QueenDaoManager mQueenDaoManager;
    private IQueenService mQueenService;
    /**
     * Read from an integer resource in init and applied as an Rx timeout, in seconds, to every
     * call built by the creator classes below.
     */
    private int mApiTimeoutSeconds;

    /**
     * Starts as Loading so combineLatest has a config value at once and toBlocking().first() in
     * refreshQueenPlaylists and refreshQueenConfig returns immediately instead of waiting.
     */
    private BehaviorSubject<QueenConfigResponse> mConfigSubject = BehaviorSubject.create(QueenConfigResponse.Loading);
    private Subscription mConfigSubscription;

    /**
     * Last playlist response; replaced only in refreshQueenPlaylistsDone, and read by
     * updateQueenPlaylistsOrdered and setPlaylistShuffled to find the current playlists.
     */
    private QueenPlaylistResponse mQueenPlaylists = QueenPlaylistResponse.Loading;
    private BehaviorSubject<QueenPlaylistResponse> mQueenPlaylistsSubject = BehaviorSubject.create(mQueenPlaylists);
    /**
     * True from the moment a playlist refresh is accepted until refreshQueenPlaylistsDone, so
     * views can show a progress state.
     */
    private BehaviorSubject<Boolean> mQueenPlaylistsRefreshingSubject = BehaviorSubject.create(false);
    /**
     * Lets only one playlist refresh run at a time: set by compareAndSet in refreshQueenPlaylists
     * and cleared as the last step of refreshQueenPlaylistsDone.
     */
    private AtomicBoolean mQueenPlaylistsRefreshRequested = new AtomicBoolean();

    /**
     * Snapshot of the playlists last loaded from or written to the local database; null when
     * loading failed, which makes calculateBanderolesIfEnabled skip the comparison.
     */
    private QueenPlaylists mCachedPlaylistsFromLocalDatabase;

    /**
     * Song order per playlist key; kept across refreshes so a shuffle set by setPlaylistShuffled
     * survives, and only resized when a playlist's entry count changes.
     */
    private Map<String, PlaylistSongOrderInfo> mQueenPlaylistsSongOrderInfo = new HashMap<>();
    /**
     * Ordered playlists keyed by playlist key; this one map instance is changed in place and
     * emitted again after each change.
     */
    private Map<String, PlaylistInfo<QueenPlaylistEntry>> mQueenPlaylistsOrdered = new HashMap<>();
    private BehaviorSubject<Map<String, PlaylistInfo<QueenPlaylistEntry>>> mQueenPlaylistsOrderedSubject = BehaviorSubject
            .create(mQueenPlaylistsOrdered);

    /**
     * Starts as Loading; fed first by the database load in init, then by the combine subscription,
     * which does not let a non-READY value replace a READY one.
     */
    private BehaviorSubject<PlaylistsViewDetails> mPlaylistsViewDetailsSubject = BehaviorSubject
            .create(PlaylistsViewDetails.Loading);
    private Subscription mPlaylistsViewDetailsSubscription;

    private Subscription mRefreshPlaylistsOnGettingOnlineSubscription;
    private Subscription mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription;

    /**
     * Created without an initial value, so subscribers receive nothing until the first emit from
     * the database or server path.
     */
    private BehaviorSubject<QueenMyPlaylistResponse> mQueenMyPlaylistSubject = BehaviorSubject.create();
    private Subscription mMyPlaylistSubscription;
    /**
     * Same one-at-a-time role as mQueenPlaylistsRefreshRequested but for the user's playlist;
     * every read and write goes through the lock object below.
     */
    private boolean mMyPlaylistRefreshRequested = false;
    private final Object mMyPlaylistRefreshRequestedLock = new Object();

    /**
     * Key for distinctUntilChanged on the config stream: only the state, the title flag and the
     * cover ratio decide whether view details must be rebuilt, so other config changes are
     * ignored.
     */
    private class ConfigPlaylistDetailsKey {
        private final STATE mState;
        private final boolean mDisplayPlaylistTitles;
        private final String mCoverRatio;

        public ConfigPlaylistDetailsKey(STATE state, boolean displayPlaylistTitles, String coverRatio) {
            mState = state;
            mDisplayPlaylistTitles = displayPlaylistTitles;
            mCoverRatio = coverRatio;
        }

        @Override
        public boolean equals(Object o) {
            // Exact class match, so only another key of this class can be equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ConfigPlaylistDetailsKey that = (ConfigPlaylistDetailsKey) o;

            if (!mState.equals(that.mState)) {
                return false;
            }
            if (mDisplayPlaylistTitles != that.mDisplayPlaylistTitles) {
                return false;
            }
            // A null ratio equals only another null ratio; one null and one non-null are unequal,
            // and two non-null ratios compare with String.equals.
            if (mCoverRatio == null && that.mCoverRatio == null) {
                return true;
            }

            return mCoverRatio != null && mCoverRatio.equals(that.mCoverRatio);
        }
    }

    /**
     * Merges the latest playlists and config into view details: READY only when both are READY,
     * Error when either is ERROR, otherwise Loading. For example config READY with playlists
     * LOADING gives Loading, and config LOADING with playlists ERROR gives Error.
     */
    private Func2<QueenPlaylistResponse, QueenConfigResponse, PlaylistsViewDetails> mConfigAndPlaylistsToPlaylistsViewDetailsCombineFunction
            = new Func2<QueenPlaylistResponse, QueenConfigResponse, PlaylistsViewDetails>() {

        @Override
        public PlaylistsViewDetails call(QueenPlaylistResponse queenPlaylistResponse, QueenConfigResponse queenConfigResponse) {
            STATE configState = queenConfigResponse.getState();
            Throwable configCause = queenPlaylistResponse.getCause();

            STATE playlistsState = queenPlaylistResponse.getState();
            // The log below reads this array's length, so every playlist response reaching here,
            // including Loading and error ones, needs a non-null content array.
            QueenPlaylist[] queenPlaylists = queenPlaylistResponse.getContent();
            Throwable playlistsCause = queenPlaylistResponse.getCause();
            mLogger.debug("mConfigAndPlaylistsToPlaylistsViewDetailsCombineFunction: config = " +
                    "(state = " + configState + ", cause = " + configCause + "), playlists = " +
                    "(state = " + playlistsState + ", playlists = " + queenPlaylists.length +
                    ", cause = " + playlistsCause + ")");

            PlaylistsViewDetails playlistsViewDetails;
            // Titles flag and cover ratio come from the server config, not from shared
            // preferences, once both sides are READY.
            if (configState == STATE.READY && playlistsState == STATE.READY) {
                boolean isDisplayPlaylistTitles = queenConfigResponse.isDisplayPlaylistTitles();
                String artworkAspectRatio = queenConfigResponse.getArtworkAspectRatio();
                playlistsViewDetails = new PlaylistsViewDetails(STATE.READY, queenPlaylistResponse,
                        isDisplayPlaylistTitles, artworkAspectRatio);
            } else if (configState == STATE.ERROR || playlistsState == STATE.ERROR) {
                playlistsViewDetails = PlaylistsViewDetails.Error;
            } else {
                playlistsViewDetails = PlaylistsViewDetails.Loading;
            }

            STATE playlistsViewDetailsState = playlistsViewDetails.getState();
            mLogger.debug("mConfigAndPlaylistsToPlaylistsViewDetailsCombineFunction: " + configState +
                    " config and " + playlistsState + " playlists from server, creating " +
                    playlistsViewDetailsState + " PlaylistsViewDetails.");
            return playlistsViewDetails;
        }
    };

    private RestCallObservableCreator<QueenConfigResponse> mGetConfigCreator = new GetConfigCreator();
    private RestCallObservableCreator<Response> mGetPlaylistsCreator = new GetPlaylistsCreator();
    private RestCallObservableCreator<QueenSong[]> mGetUserPlaylistCreator = new GetUserPlaylistCreator();

    public static QueenApiManager getInstance() {
        return instance;
    }

    public QueenDaoManager getQueenDaoManager() {
        return mQueenDaoManager;
    }

    private QueenApiManager() {
    }

    /**
     * Order matters: super.init supplies mLogger, mGson and mAuthenticationManager used below; the
     * DAO manager must exist before the cached playlists are loaded at the end.
     */
    public void init(Context appContext, IAndroidLogger logger, Gson gson,
                     DaoSession daoSession, String endpoint, AuthenticationManager authenticationManager,
                     ConnectionManager connectionManager) {
        super.init(logger, gson, authenticationManager);
        mAppContext = appContext;
        mEndpoint = endpoint;
        // Integer resource giving the per-call timeout in seconds.
        mApiTimeoutSeconds = appContext.getResources().getInteger(R.integer.APITimeout);
        mConnectionManager = connectionManager;

        // Created here because loadAndEmitCachedPlaylistsViewDetails, the banderole cache and the
        // user playlist all go through it.
        mQueenDaoManager = new QueenDaoManager(logger, gson, daoSession);

        mGsonConverter = new GsonConverter(mGson);
        mQueenApiErrorHandler = new QueenApiErrorHandler(mLogger);

        // Adds the client version header to every request sent through this Retrofit adapter;
        // calls made with the HttpURLConnection helpers do not pass through it.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("mm-client-version", "android_1.2.1");
            }
        };
        // Records the time of the last successful server exchange in shared preferences;
        // beforeCall passes no data to afterCall.
        Profiler profiler = new Profiler() {
            @Override
            public Object beforeCall() {
                return null;
            }

            @Override
            public void afterCall(RequestInformation requestInfo, long elapsedTime,
                                  int statusCode, Object beforeCallData) {
                // Counts status 200 to 299: a 204 updates the stored time, a 304 or 401 does not.
                if (statusCode >= 200 && statusCode < 300) {
                    SharedPreferencesManager.getInstance().
                            storeLastServerCommunication(DateTime.now());
                }
            }
        };
        // Enum.valueOf throws IllegalArgumentException if the resource string is not exactly the
        // name of a LogLevel constant.
        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.valueOf(mAppContext.getResources().getString(R.string.restLoggerLevel));
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(mGsonConverter)
                .setErrorHandler(mQueenApiErrorHandler)
                .setProfiler(profiler)
                .setLogLevel(logLevel)
                .setLog(new AndroidLog("QueenApiManager"))
                .build();

        // Retrofit proxy used by the creator classes; its calls share the converter, error
        // handler, profiler and logging configured above.
        mQueenService = restAdapter.create(IQueenService.class);

        // Subscriptions start only after the cache load finished, so cached READY details are
        // already in the subject; the combine subscription then keeps that READY value when it
        // first computes Loading.
        loadAndEmitCachedPlaylistsViewDetails(new Action0() {
            @Override
            public void call() {
                setupSubscriptions();
            }
        });
    }

    private void setupSubscriptions() {
        setupRefreshPlaylistsOnGettingOnlineSubscription();
        createPlaylistsViewDetailsSubscription();
        // Every READY access token triggers a refresh of config, playlists and the user's
        // playlist; tokens in any other state are filtered out.
        mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription = mAuthenticationManager.getAccessTokenCachingObservable()
                .filter(new Func1<PoliceAccessToken, Boolean>() {

                    @Override
                    public Boolean call(PoliceAccessToken policeAccessToken) {
                        return policeAccessToken.getState() == STATE.READY;
                    }
                })
                .subscribe(new Observer<PoliceAccessToken>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(PoliceAccessToken accessToken) {
                        mLogger.info("mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription, token state = " + accessToken.getState());
                        refreshQueenConfig("QueenApiManager.mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription");
                        // false because config is refreshed on the line above, so forcing a config
                        // refresh from the playlist path would start a second one.
                        refreshQueenPlaylists("QueenApiManager.mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription", false);
                        refreshQueenMyPlaylist("QueenApiManager.mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription");
                    }
                });
    }

    /**
     * Unsubscribes each held subscription and nulls it so a second dispose does nothing; the
     * playlist refresh subscription is not held and is not cancelled here.
     */
    @Override
    public void dispose() {
        if (mConfigSubscription != null) {
            mConfigSubscription.unsubscribe();
            mConfigSubscription = null;
        }
        if (mMyPlaylistSubscription != null) {
            mMyPlaylistSubscription.unsubscribe();
            mMyPlaylistSubscription = null;
        }
        if (mPlaylistsViewDetailsSubscription != null) {
            mPlaylistsViewDetailsSubscription.unsubscribe();
            mPlaylistsViewDetailsSubscription = null;
        }
        if (mRefreshPlaylistsOnGettingOnlineSubscription != null) {
            mRefreshPlaylistsOnGettingOnlineSubscription.unsubscribe();
            mRefreshPlaylistsOnGettingOnlineSubscription = null;
        }
        if (mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription != null) {
            mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription.unsubscribe();
            mRefreshConfigPlaylistMyPlaylistsOnNewTokenSubscription = null;
        }

        // With the subjects nulled, the getters return null and the emit methods can no longer be
        // used; init does not recreate them.
        mConfigSubject = null;
        mQueenPlaylistsSubject = null;
        mPlaylistsViewDetailsSubject = null;
        mQueenMyPlaylistSubject = null;
    }


    /**
     * BehaviorSubject returned as an Observable, so new subscribers immediately receive the latest
     * view details and cannot push values themselves.
     */
    public Observable<PlaylistsViewDetails> getPlaylistsViewDetailsCachingObservable() {
        return mPlaylistsViewDetailsSubject;
    }


    private void emitPlaylistsViewDetails(PlaylistsViewDetails playlistsViewDetails) {
        mPlaylistsViewDetailsSubject.onNext(playlistsViewDetails);
    }

    private void createPlaylistsViewDetailsSubscription() {
        // Uses ConfigPlaylistDetailsKey.equals to compare successive keys, so a config that
        // differs only in fields outside the key produces no new view details.
        Observable<QueenConfigResponse> configKeysSubject = mConfigSubject
                .distinctUntilChanged(new Func1<QueenConfigResponse, ConfigPlaylistDetailsKey>() {

                    // Only select the Config relevant for providing the playlists with details to the
                    //     playlist views. We don't want to update the views just because of some change
                    //     that is not Playlist View details relevant.
                    @Override
                    public ConfigPlaylistDetailsKey call(QueenConfigResponse queenConfigResponse) {
                        return new ConfigPlaylistDetailsKey(queenConfigResponse.getState(),
                                queenConfigResponse.isDisplayPlaylistTitles(),
                                queenConfigResponse.getArtworkAspectRatio());
                    }
                });

        // combineLatest emits only once both inputs have emitted; both start with a Loading value,
        // so a first result arrives as soon as this subscribes.
        mPlaylistsViewDetailsSubscription = Observable.combineLatest(
                mQueenPlaylistsSubject,
                configKeysSubject,
                mConfigAndPlaylistsToPlaylistsViewDetailsCombineFunction
        )
                .subscribe(
                        new Observer<PlaylistsViewDetails>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mPlaylistsViewDetailsSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mPlaylistsViewDetailsSubscription: error = " + e);
                            }

                            @Override
                            public void onNext(PlaylistsViewDetails newPlaylistsViewDetails) {
                                STATE newState = newPlaylistsViewDetails.getState();
                                mLogger.debug("mPlaylistsViewDetailsSubscription: state = " + newState);

                                // READY is always forwarded; a non-READY result is forwarded only
                                // if the subject does not already hold READY, so a failed refresh
                                // after a cache hit keeps showing the cached playlists.
                                if (newState == STATE.READY) {
                                    emitPlaylistsViewDetails(newPlaylistsViewDetails);
                                } else {
                                    // Returns at once because the subject always holds a value
                                    // since its creation.
                                    PlaylistsViewDetails latestPlaylistsViewDetails = mPlaylistsViewDetailsSubject
                                            .toBlocking().first();
                                    STATE latestState = latestPlaylistsViewDetails.getState();

                                    if (latestState != STATE.READY) {
                                        emitPlaylistsViewDetails(newPlaylistsViewDetails);
                                    } else {
                                        mLogger.debug("mPlaylistsViewDetailsSubscription: emit latest, " +
                                                "latest = " + latestState + ", current = " + newState);
                                        // Re-emits the stored READY details, so subscribers get a
                                        // fresh notification with unchanged content instead of
                                        // Loading or Error.
                                        emitPlaylistsViewDetails(latestPlaylistsViewDetails);
                                    }
                                }
                            }
                        }
                );
    }

    public Observable<QueenConfigResponse> getConfigCachingObservable() {
        return mConfigSubject;
    }


    /**
     * Each call starts a new config request and overwrites mConfigSubscription; the token
     * subscription, refreshQueenPlaylists and outside callers may all start one.
     */
    public void refreshQueenConfig(String requester) {
        mLogger.debug("requester = " + requester + ", token state = " + mAuthenticationManager.getAccessToken().getState());

        mConfigSubscription = executeRestCallObservable(mGetConfigCreator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenConfigResponse>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("refreshQueenConfig");
                        mConfigSubscription.unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("refreshQueenConfig: error = " + e);
                        // An error only replaces a config that is not READY, so a working config
                        // stays in place when a later refresh fails.
                        QueenConfigResponse currentQueenConfigResponse = mConfigSubject.toBlocking().first();
                        if (currentQueenConfigResponse.getState() != STATE.READY) {
                            QueenConfigResponse queenConfigResponse = QueenConfigResponse.newError(e);
                            mConfigSubject.onNext(queenConfigResponse);
                        }
                    }

                    @Override
                    public void onNext(QueenConfigResponse queenConfigResponse) {
                        mLogger.info("refreshQueenConfig: queenConfigResponse = " + queenConfigResponse);
                        boolean displayPlaylistTitles = queenConfigResponse.isDisplayPlaylistTitles();
                        // Saved to shared preferences so loadAndEmitCachedPlaylistsViewDetails can
                        // build view details on the next start before the server answers.
                        SharedPreferencesManager.getInstance().saveDisplayPlaylistTitles(displayPlaylistTitles);
                        String coverAspectRatio = queenConfigResponse.getArtworkAspectRatio();
                        SharedPreferencesManager.getInstance().saveCoverAspectRatio(coverAspectRatio);
                        // Marked READY before emitting because both the combine function and the
                        // distinctUntilChanged key compare on the state.
                        queenConfigResponse.setState(STATE.READY);
                        mConfigSubject.onNext(queenConfigResponse);
                    }
                });
    }

    public Observable<QueenPlaylistResponse> getQueenPlaylistsCachingObservable() {
        return mQueenPlaylistsSubject;
    }

    private void emitQueenPlaylists() {
        // The response is serialised to JSON for the debug log on every emit.
        mLogger.debug("mQueenPlaylists = " + mQueenPlaylists.toJson(mGson));
        mQueenPlaylistsSubject.onNext(mQueenPlaylists);
    }

    public Observable<Boolean> getQueenPlaylistsRefreshingCachingObservable() {
        return mQueenPlaylistsRefreshingSubject;
    }

    private void emitQueenPlaylistsRefreshing(boolean isQueenPlaylistsRefreshing) {
        mLogger.debug("isQueenPlaylistsRefreshing = " + isQueenPlaylistsRefreshing);
        mQueenPlaylistsRefreshingSubject.onNext(isQueenPlaylistsRefreshing);
    }

    /**
     * Emits cached view details from the database, then runs onCompletedAction from onNext or
     * onError, not from onCompleted. An empty database emits nothing, so the subject stays Loading
     * until the server answers.
     */
    private void loadAndEmitCachedPlaylistsViewDetails(final Action0 onCompletedAction) {
        mQueenDaoManager.loadPlaylists().subscribe(new Observer<QueenPlaylists>() {
            @Override
            public void onCompleted() {
                mLogger.debug("loadAndEmitCachedPlaylistsViewDetails");
            }

            @Override
            public void onError(Throwable e) {
                mLogger.error("loadAndEmitCachedPlaylistsViewDetails, error = " + e.toString());
                // A failed load emits Empty and nulls the cache, so the next playlist refresh
                // stores its result without computing banderoles.
                emitPlaylistsViewDetails(PlaylistsViewDetails.Empty);
                mCachedPlaylistsFromLocalDatabase = null;
                onCompletedAction.call();
            }

            @Override
            public void onNext(QueenPlaylists loadedQueenPlaylists) {
                QueenPlaylist[] queenPlaylists = loadedQueenPlaylists.getQueenPlaylists();
                mLogger.debug("loadAndEmitCachedPlaylistsViewDetails, loaded playlists = " + queenPlaylists.length);

                // Kept even when empty: with no stored playlists every server playlist is then
                // marked new by comparePlaylistsAndSetBanderoles.
                mCachedPlaylistsFromLocalDatabase = loadedQueenPlaylists;

                if (queenPlaylists.length == 0) {
                    mLogger.info("loadAndEmitCachedPlaylistsViewDetails: loaded no playlists from database");
                    onCompletedAction.call();
                } else {
                    QueenPlaylistResponse queenPlaylistResponse = QueenPlaylistResponse.newReady(queenPlaylists);
                    // Values written by the last successful config refresh, read here because no
                    // config has been fetched yet in this run.
                    boolean isDisplayPlaylistTitles = SharedPreferencesManager.getInstance().
                            loadDisplayPlaylistTitles();
                    String coverAspectRatio = SharedPreferencesManager.getInstance().
                            loadCoverAspectRatio();
                    PlaylistsViewDetails playlistsViewDetails = new PlaylistsViewDetails(
                            STATE.READY, queenPlaylistResponse, isDisplayPlaylistTitles, coverAspectRatio
                    );
                    emitPlaylistsViewDetails(playlistsViewDetails);
                    onCompletedAction.call();
                }
            }
        });
    }

    /**
     * Refreshes playlists each time the connection becomes connected; distinctUntilChanged with
     * the ConnectionInfo key selector drops repeated reports of the same state before the
     * connected filter.
     */
    private void setupRefreshPlaylistsOnGettingOnlineSubscription() {
        mRefreshPlaylistsOnGettingOnlineSubscription = mConnectionManager.getConnectionInfoSubject()
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged(ConnectionInfo.COMPARATOR_KEY_SELECTOR)
                .filter(new Func1<ConnectionInfo, Boolean>() {
                    @Override
                    public Boolean call(ConnectionInfo connectionInfo) {
                        return connectionInfo.isConnected();
                    }
                })
                .subscribe(new Observer<ConnectionInfo>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mRefreshPlaylistsOnGettingOnlineSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mRefreshPlaylistsOnGettingOnlineSubscription");
                    }

                    @Override
                    public void onNext(ConnectionInfo connectionInfo) {
                        mLogger.debug("mRefreshPlaylistsOnGettingOnlineSubscription: connectionInfo = " + connectionInfo.toString());
                        // true so that a config still missing or in error is fetched again
                        // together with the playlists.
                        refreshQueenPlaylists("QueenApiManager.mRefreshPlaylistsOnGettingOnlineSubscription", true);
                    }
                });
    }

    /**
     * Does nothing without a READY token; the token subscription calls this again once a READY
     * token arrives.
     */
    public void refreshQueenPlaylists(String requester, boolean forceRefreshQueenConfigIfNotReady) {
        if (mAuthenticationManager.getAccessToken().getState() != STATE.READY) {
            mLogger.debug("called by " + requester + ", no READY token, " +
                    "forceRefreshQueenConfigIfNotReady = " + forceRefreshQueenConfigIfNotReady +
                    ", token state = " + mAuthenticationManager.getAccessToken().getState());
            return;
        }

        // Only the caller that flips the flag from false to true continues; a request made while
        // another refresh is running is dropped, not queued.
        boolean numberShouldIncrease = mQueenPlaylistsRefreshRequested.compareAndSet(false, true);
        mLogger.debug("called by " + requester + ", mQueenPlaylistsRefreshRequested was set now = " +
                numberShouldIncrease + ", forceRefreshQueenConfigIfNotReady = " +
                forceRefreshQueenConfigIfNotReady + ", token state = " +
                mAuthenticationManager.getAccessToken().getState());

        if (!numberShouldIncrease) {
            return;
        }

        // Signalled before the optional config refresh and the network call, and cleared only in
        // refreshQueenPlaylistsDone.
        emitQueenPlaylistsRefreshing(true);

        if (forceRefreshQueenConfigIfNotReady) {
            // Returns at once since mConfigSubject always holds a value; the config refresh
            // started below runs alongside the playlist call and is not awaited.
            QueenConfigResponse queenConfigResponse = mConfigSubject.toBlocking().first();
            STATE queenConfigState = queenConfigResponse.getState();
            if (queenConfigState != STATE.READY) {
                mLogger.debug("configState = " + queenConfigState + ", try refresh config");
                refreshQueenConfig("QueenApiManager.refreshQueenPlaylists");
            }
        }

        // The subscription is not stored, so dispose does not cancel a playlist refresh in
        // progress.
        executeRestCallObservable(mGetPlaylistsCreator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("refreshQueenPlaylists");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("refreshQueenPlaylists: error = " + e);
                        // On failure the error response replaces mQueenPlaylists; the combine
                        // subscription still keeps any READY details already shown.
                        QueenPlaylistResponse queenPlaylistResponse = QueenPlaylistResponse.newError(e);
                        refreshQueenPlaylistsDone(queenPlaylistResponse);
                        return;
                    }

                    @Override
                    public void onNext(Response response) {
                        mLogger.info("refreshQueenPlaylists");
                        QueenPlaylist[] queenPlaylists;
                        try {
                            // The body is converted by hand because this call returns the raw
                            // Response, whose headers are needed for Last-Modified; a conversion
                            // failure ends the refresh as an error.
                            queenPlaylists = (QueenPlaylist[]) mGsonConverter.fromBody(response.getBody(),
                                    QueenPlaylist[].class);
                        } catch (ConversionException e) {
                            mLogger.error("TOPS_BANDEROLE", "refreshQueenPlaylists: exception = " + e);
                            QueenPlaylistResponse queenPlaylistResponse = QueenPlaylistResponse.newError(e);
                            refreshQueenPlaylistsDone(queenPlaylistResponse);
                            return;
                        }
                        mLogger.debug("TOPS_BANDEROLE", "refreshQueenPlaylists: playlist = " + queenPlaylists.length);

                        // Warms the image cache for the new covers before banderoles are computed,
                        // whichever playlist set ends up emitted.
                        preCachePlaylistsCovers(queenPlaylists);
                        DateTime lastModifiedDateTime = findResponseLastModifiedDate(response);
                        mLogger.debug("TOPS_BANDEROLE", "refreshQueenPlaylists: Last-Modified = " + lastModifiedDateTime);

                        // May return the cached playlists instead of the parsed ones; see
                        // calculateBanderolesIfEnabled.
                        QueenPlaylistResponse queenPlaylistResponse = calculateBanderolesIfEnabled(queenPlaylists,
                                lastModifiedDateTime);
                        refreshQueenPlaylistsDone(queenPlaylistResponse);
                    }

                });
    }

    /**
     * For each playlist, requests its cover and, for each song, one cover per density listed in
     * the constants; loadImage with no listener only fills the image loader's cache.
     */
    private void preCachePlaylistsCovers(QueenPlaylist[] queenPlaylists) {
        for (QueenPlaylist queenPlaylist : queenPlaylists) {
            ImageLoader.getInstance().loadImage(queenPlaylist.getCoverUrl(), null);

            QueenPlaylistEntry[] queenPlaylistEntries = queenPlaylist.getEntities();
            for (QueenPlaylistEntry queenPlaylistEntry : queenPlaylistEntries) {
                QueenSong queenSong = queenPlaylistEntry.getSong();

                for (String density : Constants.OFFLINE_COVER_SIZES_PLAYLISTS_SONG) {
                    ImageLoader.getInstance().loadImage(
                            queenSong.getCoverForDensity(density),
                            null);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void preBlurPlaylistsCoversIfBlursEnabled(QueenPlaylist[] queenPlaylists) {
        boolean blurEnabled = mAppContext.getResources().getBoolean(
                R.bool.discovery_playlist_header_cover_blur);

        if (blurEnabled) {
            int blurRadius = mAppContext.getResources().getInteger(
                    R.integer.discovery_playlist_header_cover_blurRadius);

            for (QueenPlaylist queenPlaylist : queenPlaylists) {
                BlurManager.getInstance().getBlur(
                        queenPlaylist.getCoverUrl(),
                        R.drawable.ic_song_placeholder,
                        blurRadius,
                        null);
            }
        }
    }

    /** @return Parsed "Last-Modified" response header, mapped from UTC to device-timezone, or null if not available.
     */
    private DateTime findResponseLastModifiedDate(Response serverResponse) {
        DateTime lastModifiedDateTime = null;

        // Takes the first header named exactly Last-Modified; the name comparison is
        // case-sensitive, so a header sent in lower case is not matched.
        for (Header header : serverResponse.getHeaders()) {
            if (header.getName() != null && header.getName().equals("Last-Modified")) {
                // Pattern is weekday, month, day, year, time, the literal GMT followed by a zone
                // offset, then the literal (UTC).
                DateTimeFormatter formatter = DateTimeFormat.
                        forPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'Z '(UTC)'").
                        withLocale(Locale.US);
                // parseDateTime throws IllegalArgumentException on a value that does not fit the
                // pattern; nothing here catches it.
                lastModifiedDateTime = formatter.parseDateTime(header.getValue());
                break;
            }
        }

        return lastModifiedDateTime;
    }

    /**
     * @return Playlists with set banderole flags (if enabled, else same as input)
     */
    private QueenPlaylistResponse calculateBanderolesIfEnabled(QueenPlaylist[] newQueenPlaylists,
                                                               DateTime playlistsLastModified) {
        // Three outcomes: banderoles disabled returns the server playlists unchanged and touches
        // neither cache nor database; no cache stores the server playlists without flags;
        // otherwise the dates decide between the cached copy and freshly flagged server playlists.
        QueenPlaylistResponse queenPlaylistResponse;

        boolean tracksBanderolesEnabledRaw =
                mAppContext.getResources().getBoolean(R.bool.discovery_playlist_banderoles);

        // Boolean resource switching the whole banderole feature.
        if (!tracksBanderolesEnabledRaw) {
            queenPlaylistResponse = QueenPlaylistResponse.newReady(newQueenPlaylists);
        } else {
            // The cache stays null on this path, so each later refresh also stores without
            // comparing until the app reloads the database.
            if (mCachedPlaylistsFromLocalDatabase == null) {
                mLogger.warning("TOPS_BANDEROLE", "Load cached playlists failed, " +
                        "store and emit w/o calculating banderoles.");

                QueenPlaylists currentPlaylists = new QueenPlaylists(newQueenPlaylists, playlistsLastModified);
                storeNewPlaylistsInLocalDatabase(currentPlaylists);
                queenPlaylistResponse = QueenPlaylistResponse.newReady(newQueenPlaylists);
            } else {
                mLogger.debug("TOPS_BANDEROLE", "Load cached playlists succeeded.");
                QueenPlaylist[] oldQueenPlaylists = mCachedPlaylistsFromLocalDatabase.getQueenPlaylists();
                DateTime oldPlaylistsLastModified = mCachedPlaylistsFromLocalDatabase.getPlaylistsLastModified();

                // Server playlists that are not newer than the cached ones are replaced by the
                // cached copy. That copy keeps its banderole flags and is not stored again. If the
                // cache or the response has no date, the server playlists are treated as newer.
                if (oldPlaylistsLastModified != null && playlistsLastModified != null
                        && !playlistsLastModified.isAfter(oldPlaylistsLastModified)) {
                    mLogger.debug("TOPS_BANDEROLE", "Playlists are NOT newer than the stored ones.");
                    // Example: stored date equal to the response date is not after it, so the
                    // cached copy with its existing flags is emitted.
                    queenPlaylistResponse = QueenPlaylistResponse.newReady(oldQueenPlaylists);
                } else {
                    mLogger.debug("TOPS_BANDEROLE", "Playlists are newer than the stored ones.");
                    // Sets the flags on the new playlist objects in place, so the stored and
                    // emitted playlists both carry them.
                    comparePlaylistsAndSetBanderoles(newQueenPlaylists, oldQueenPlaylists);

                    // Replaces the cache so the next refresh compares against this set and its
                    // date.
                    mCachedPlaylistsFromLocalDatabase = new QueenPlaylists(newQueenPlaylists, playlistsLastModified);
                    storeNewPlaylistsInLocalDatabase(mCachedPlaylistsFromLocalDatabase);
                    queenPlaylistResponse = QueenPlaylistResponse.newReady(newQueenPlaylists);
                }
            }
        }

        return queenPlaylistResponse;
    }

    /**
     * Writes to the database without waiting; the subscriber only logs, so a failed write does not
     * change the response that gets emitted.
     */
    private void storeNewPlaylistsInLocalDatabase(QueenPlaylists currentPlaylists) {
        mLogger.debug("TOPS_BANDEROLE", "deleting playlists content in database, saving new content");

        mQueenDaoManager.storePlaylists(currentPlaylists).subscribe(new Observer<Long>() {
            @Override
            public void onCompleted() {
                mLogger.debug("TOPS_BANDEROLE", "Caching onCompleted");
            }

            @Override
            public void onError(Throwable t) {
                mLogger.error("TOPS_BANDEROLE", "Caching onError, error = " + t.toString());
            }

            @Override
            public void onNext(Long rowId) {
                mLogger.debug("TOPS_BANDEROLE", "Caching onNext, rowId = " + rowId);
            }
        });
    }

    /**
     * For each new playlist, a linear search finds the old one with the same key; a match compares
     * tracks, no match marks the playlist and all its tracks new. Old playlists missing from the
     * new set are ignored. Example: new A, B and old A, C compares A, marks B new and drops C.
     */
    private void comparePlaylistsAndSetBanderoles(QueenPlaylist[] newQueenPlaylists,
                                                  QueenPlaylist[] oldQueenPlaylists) {
        for (QueenPlaylist newQueenPlaylist : newQueenPlaylists) {
            QueenPlaylist oldQueenPlaylist = null;
            for (QueenPlaylist curOldQueenPlaylist : oldQueenPlaylists) {
                if (newQueenPlaylist.getPlaylistKey().equals(curOldQueenPlaylist.getPlaylistKey())) {
                    oldQueenPlaylist = curOldQueenPlaylist;
                    break;
                }
            }

            if (oldQueenPlaylist != null) {
                mLogger.debug("TOPS_BANDEROLE", "Found playlist " + oldQueenPlaylist.getPlaylistKey() + " in old playlists, comparing the tracks of the two versions...");
                newQueenPlaylist.comparePlaylistsAndSetNew(oldQueenPlaylist);
            } else {
                mLogger.debug("TOPS_BANDEROLE", "Playlist " + newQueenPlaylist.getPlaylistKey() + " NOT found in old playlists.");
                newQueenPlaylist.setPlaylistAndAllTracksNew();
            }
        }
    }

    /**
     * Order matters: the ordered map is rebuilt before both emits so subscribers see matching
     * data, and the refresh flag is cleared last so a new refresh cannot start before the state is
     * consistent.
     */
    private void refreshQueenPlaylistsDone(
            QueenPlaylistResponse newQueenPlaylistResponse
    ) {
        mQueenPlaylists = newQueenPlaylistResponse;
        updateQueenPlaylistsOrdered();
        emitQueenPlaylists();
        emitQueenPlaylistsOrdered();
        emitQueenPlaylistsRefreshing(false);
        mQueenPlaylistsRefreshRequested.set(false);
    }

    public Observable<QueenMyPlaylistResponse> getQueenMyPlaylistCachingObservable() {
        return mQueenMyPlaylistSubject;
    }

    private void emitQueenMyPlaylist(QueenMyPlaylistResponse queenMyPlaylistResponse) {
        mQueenMyPlaylistSubject.onNext(queenMyPlaylistResponse);
    }

    /**
     * Returns true only to the caller that changed the flag from false to true; a second caller
     * gets false while it is set.
     */
    private boolean testAndSetMyPlaylistRefreshRequested() {
        synchronized (mMyPlaylistRefreshRequestedLock) {
            if (!mMyPlaylistRefreshRequested) {
                mMyPlaylistRefreshRequested = true;
                return true;
            } else {
                return false;
            }
        }
    }

    private void unsetMyPlaylistRefreshRequested() {
        synchronized (mMyPlaylistRefreshRequestedLock) {
            mMyPlaylistRefreshRequested = false;
        }
    }

    /**
     * Load offline myPlaylist and eventually refresh.
     */
    public void refreshQueenMyPlaylist(final String requester) {
        // Local database first: a non-empty stored list is emitted as READY and no server call is
        // made. An empty list triggers a server fetch only for a user token; otherwise nothing is
        // emitted and the flag is cleared.
        boolean wasRequested = testAndSetMyPlaylistRefreshRequested();
        mLogger.debug("called by " + requester + ": myPlaylistRefreshRequested was set now = " + wasRequested);
        if (!wasRequested) {
            return;
        }

        // The database read runs on the io scheduler and results are handled on the main thread.
        mQueenDaoManager.loadMyPlaylist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenSong[]>() {
                    @Override
                    public void onCompleted() {
                        unsetMyPlaylistRefreshRequested();
                    }

                    @Override
                    public void onError(Throwable t) {
                        mLogger.error("refreshQueenMyPlaylist called by " + requester + ": error = " + t);
                        unsetMyPlaylistRefreshRequested();
                    }

                    @Override
                    public void onNext(QueenSong[] queenSongs) {
                        mLogger.debug("refreshQueenMyPlaylist called by " + requester + ": queenSongs = " + queenSongs.length);
                        // Covers are requested before the emit so images are likely cached when
                        // the playlist is shown.
                        if (queenSongs.length > 0) {
                            preCacheMyPlaylistCovers(queenSongs);
                            QueenMyPlaylistResponse queenMyPlaylistResponse = new QueenMyPlaylistResponse(STATE.READY);
                            queenMyPlaylistResponse.setContent(queenSongs);
                            emitQueenMyPlaylist(queenMyPlaylistResponse);
                            unsetMyPlaylistRefreshRequested();
                        } else {
                            // Only a user token leads to the server call; any other token ends the
                            // request with nothing emitted.
                            if (mAuthenticationManager.getAccessToken().isUserToken()) {
                                getUserPlaylistFromServer();
                            } else {
                                unsetMyPlaylistRefreshRequested();
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the user's playlist from the server: non-empty emits READY and stores it, empty
     * emits EMPTY, failure emits ERROR; each path clears the request flag.
     */
    private void getUserPlaylistFromServer() {
        mLogger.debug("");
        mMyPlaylistSubscription = executeRestCallObservable(mGetUserPlaylistCreator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenSong[]>() {

                    @Override
                    public void onCompleted() {
                        mLogger.debug("getUserPlaylistFromServer");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("getUserPlaylistFromServer: error = " + e);
                        unsetMyPlaylistRefreshRequested();
                        QueenMyPlaylistResponse queenMyPlaylistResponse = new QueenMyPlaylistResponse(STATE.ERROR);
                        emitQueenMyPlaylist(queenMyPlaylistResponse);
                    }

                    @Override
                    public void onNext(QueenSong[] queenSongs) {
                        mLogger.info("getUserPlaylistFromServer");
                        unsetMyPlaylistRefreshRequested();
                        if (queenSongs.length > 0) {
                            preCacheMyPlaylistCovers(queenSongs);
                            QueenMyPlaylistResponse queenMyPlaylistResponse = new QueenMyPlaylistResponse(STATE.READY);
                            queenMyPlaylistResponse.setContent(queenSongs);
                            emitQueenMyPlaylist(queenMyPlaylistResponse);
                            // Stored so the next refreshQueenMyPlaylist finds it in the database
                            // and skips the server.
                            mQueenDaoManager.storeMyPlaylist(queenSongs).subscribe();
                        } else {
                            QueenMyPlaylistResponse queenMyPlaylistResponse = new QueenMyPlaylistResponse(STATE.EMPTY);
                            emitQueenMyPlaylist(queenMyPlaylistResponse);
                        }
                    }
                });
    }

    /**
     * Same cache warming as for playlists but with the density list meant for the user's playlist.
     */
    private void preCacheMyPlaylistCovers(QueenSong[] queenSongs) {
        for (QueenSong queenSong : queenSongs) {
            for (String density : Constants.OFFLINE_COVER_SIZES_MY_PLAYLIST_SONG) {
                ImageLoader.getInstance().loadImage(
                        queenSong.getCoverForDensity(density),
                        null);
            }
        }
    }

    /**
     * Returns the call for the caller to subscribe to; nothing here refreshes the user's playlist
     * afterwards, so callers must call refreshQueenMyPlaylist themselves if they need the new
     * state.
     */
    public Observable<Void> addArticleToMyPlaylist(long articleId) {
        RestCallObservableCreator<Void> addArticleToMyPlaylistCreator = new AddArticleToMyPlaylistCreator(
                new QueenArticle(articleId)
        );
        return executeRestCallObservable(addArticleToMyPlaylistCreator);
    }

    /**
     * Sends the playlist key through the Retrofit service; like the other mutating calls it
     * returns Void and does not touch any subject.
     */
    public Observable<Void> addPlaylistToMyPlaylist(String playlistKey) {
        RestCallObservableCreator<Void> addPlaylistToMyPlaylistCreator = new AddPlaylistToMyPlaylistCreator(
                playlistKey
        );
        return executeRestCallObservable(addPlaylistToMyPlaylistCreator);
    }

    /**
     * The article id is passed as-is to the service call.
     */
    public Observable<Void> removeArticleFromMyPlaylist(long articleId) {
        RestCallObservableCreator<Void> removeArticleFromMyPlaylistCreator = new RemoveArticleFromMyPlaylistCreator(
                articleId
        );
        return executeRestCallObservable(removeArticleFromMyPlaylistCreator);
    }

    /**
     * Wraps the songs in QueenArticleItems; the request body is built as JSON only when the
     * creator's create method runs.
     */
    public Observable<Void> saveMyPlaylist(List<QueenSong> queenPlaylistItems) {
        RestCallObservableCreator<Void> saveMyPlaylistCreator = new SaveMyPlaylistCreator(
                new QueenArticleItems(queenPlaylistItems)
        );
        return executeRestCallObservable(saveMyPlaylistCreator);
    }

    /**
     * Subscribers receive the same mutable map on every emission, so they see later in-place
     * changes too.
     */
    public Observable<Map<String, PlaylistInfo<QueenPlaylistEntry>>> getQueenPlaylistsOrderedCachingObservable() {
        return mQueenPlaylistsOrderedSubject;
    }

    private void emitQueenPlaylistsOrdered() {
        mLogger.debug("mQueenPlaylistsOrdered = " + mGson.toJson(mQueenPlaylistsOrdered));
        mQueenPlaylistsOrderedSubject.onNext(mQueenPlaylistsOrdered);
    }

    /**
     * Rebuilds ordered lists only where needed: a new key gets an identity order sized to its
     * entry count, an existing key is rebuilt only when adjustToSize reports a change. Example: a
     * new playlist with 5 entries gets identity order 0 to 4 and an ordered list.
     */
    private void updateQueenPlaylistsOrdered() {
        for (QueenPlaylist queenPlaylist : mQueenPlaylists.getContent()) {
            boolean update = false;
            String playlistKey = queenPlaylist.getPlaylistKey();
            PlaylistSongOrderInfo playlistSongOrderInfo = mQueenPlaylistsSongOrderInfo.get(playlistKey);
            // Keys of playlists that left the response keep their entries in both maps.
            if (playlistSongOrderInfo == null) {
                PlaylistSongOrderInfo newPlaylistSongOrderInfo = PlaylistSongOrderInfo
                        .createIdentity(queenPlaylist.getEntities().length);
                mQueenPlaylistsSongOrderInfo.put(playlistKey, newPlaylistSongOrderInfo);
                update = true;
            } else {
                if (playlistSongOrderInfo.adjustToSize(queenPlaylist.getEntities().length)) {
                    update = true;
                }
            }
            if (update) {
                updateQueenPlaylistOrdered(queenPlaylist);
            }
        }
    }

    /**
     * Needs an order info for the key to exist already; it applies that order to the entries and
     * stores the result with the playlist name and shuffle flag.
     */
    private void updateQueenPlaylistOrdered(QueenPlaylist queenPlaylist) {
        String playlistKey = queenPlaylist.getPlaylistKey();
        PlaylistSongOrderInfo playlistSongOrderInfo = mQueenPlaylistsSongOrderInfo.get(playlistKey);
        List<QueenPlaylistEntry> orderedPlaylist = playlistSongOrderInfo.createOrderedPlaylist(
                Arrays.asList(queenPlaylist.getEntities())
        );
        boolean orderedPlaylistShuffled = playlistSongOrderInfo.isShuffled();
        PlaylistInfo<QueenPlaylistEntry> orderedQueenPlaylist = new PlaylistInfo<>(
                queenPlaylist.getPlaylistName(), orderedPlaylist, orderedPlaylistShuffled);
        mQueenPlaylistsOrdered.put(playlistKey, orderedQueenPlaylist);
    }

    /**
     * Throws IllegalArgumentException when the key is not in the current playlists. The playing
     * song id becomes its index, or null when absent or not found; only that playlist is rebuilt
     * and emitted. Example: id at position 3 passes 3; unknown id passes null.
     */
    public void setPlaylistShuffled(String playlistKey, boolean shuffled,
                                    Long currentlyPlayingSongId) {
        QueenPlaylist queenPlaylist = SongUtils
                .findPlaylistByKey(mQueenPlaylists.getContent(), playlistKey);
        if (queenPlaylist == null) {
            throw new IllegalArgumentException("Cannot set order of unknown playlist " + playlistKey);
        }
        Integer currentlyPlayingSongIndex = null;
        if (currentlyPlayingSongId != null) {
            currentlyPlayingSongIndex = queenPlaylist.indexOfSong(currentlyPlayingSongId);
            if (currentlyPlayingSongIndex == -1) {
                currentlyPlayingSongIndex = null;
            }
        }
        // The second argument is always null from here.
        mQueenPlaylistsSongOrderInfo.get(playlistKey).setShuffled(
                shuffled, null, currentlyPlayingSongIndex
        );
        updateQueenPlaylistOrdered(queenPlaylist);
        emitQueenPlaylistsOrdered();
    }

    /**
     * Every creator builds one call with the token as bearer value, adds the timeout and
     * subscribes on the io scheduler; describeRestCall gives the text used to describe the call.
     */
    private class GetConfigCreator implements RestCallObservableCreator<QueenConfigResponse> {

        @Override
        public Observable<QueenConfigResponse> create(PoliceAccessToken accessToken) {
            return mQueenService.getConfig(accessToken.toBearerToken())
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = config";
        }

    }

    /**
     * Returns the raw Response instead of parsed playlists so refreshQueenPlaylists can read its
     * headers.
     */
    private class GetPlaylistsCreator implements RestCallObservableCreator<Response> {

        @Override
        public Observable<Response> create(PoliceAccessToken accessToken) {
            return mQueenService.getPlaylists(accessToken.toBearerToken())
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = getPlaylists";
        }
    }

    /**
     * Result is the array handled in getUserPlaylistFromServer.
     */
    private class GetUserPlaylistCreator implements RestCallObservableCreator<QueenSong[]> {

        @Override
        public Observable<QueenSong[]> create(PoliceAccessToken accessToken) {
            return mQueenService.getUserPlaylist(accessToken.toBearerToken())
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = getUserPlaylist";
        }
    }

    /**
     * Holds the article wrapper built from the id; the description reads its id field.
     */
    private class AddArticleToMyPlaylistCreator implements RestCallObservableCreator<Void> {

        final QueenArticle mArticle;

        public AddArticleToMyPlaylistCreator(QueenArticle article) {
            this.mArticle = article;
        }

        @Override
        public Observable<Void> create(PoliceAccessToken accessToken) {
            return mQueenService.addArticleToUserPlaylist(accessToken.toBearerToken(), mArticle)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = addSongToMyPlaylist, article = " + mArticle.id;
        }
    }

    /**
     * Holds only the playlist key, used for both the request and the description.
     */
    private class AddPlaylistToMyPlaylistCreator implements RestCallObservableCreator<Void> {

        final String mPlaylistKey;

        public AddPlaylistToMyPlaylistCreator(String playlistKey) {
            this.mPlaylistKey = playlistKey;
        }

        @Override
        public Observable<Void> create(PoliceAccessToken accessToken) {
            return mQueenService.addPlaylistToUserPlaylist(accessToken.toBearerToken(), mPlaylistKey)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = addPlaylistToMyPlaylist, playlist = " + mPlaylistKey;
        }
    }

    /**
     * Holds the article id passed to the service call.
     */
    private class RemoveArticleFromMyPlaylistCreator implements RestCallObservableCreator<Void> {

        final long mArticleId;

        public RemoveArticleFromMyPlaylistCreator(long mSongId) {
            this.mArticleId = mSongId;
        }

        @Override
        public Observable<Void> create(PoliceAccessToken accessToken) {
            return mQueenService.removeArticleFromUserPlaylist(accessToken.toBearerToken(), mArticleId)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = removeSongFromMyPlaylist, article = " + String.valueOf(mArticleId);
        }
    }

    /**
     * Sends through the base helper rather than the Retrofit service, so the version header and
     * profiler configured in init are not applied to it.
     */
    private class SaveMyPlaylistCreator implements RestCallObservableCreator<Void> {

        final QueenArticleItems mPlaylist;

        public SaveMyPlaylistCreator(QueenArticleItems playlist) {
            this.mPlaylist = playlist;
        }

        @Override
        public Observable<Void> create(PoliceAccessToken accessToken) {
            // Serialised on each create, so the body reflects the list object's state when the
            // call is built.
            String playlistJson = mGson.toJson(mPlaylist);
            return putWithHttpUrlConnection(mEndpoint, "/user/playlist",
                    accessToken, playlistJson, Void.class, mGsonConverter, mQueenApiErrorHandler)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = saveMyPlaylist, playlist = " + mPlaylist.toJson(mGson);
        }
    }

    /**
     * Request object goes to the Retrofit service, which converts it with the adapter's Gson
     * converter.
     */
    private class GetArticleDownloadUrlCreator implements RestCallObservableCreator<QueenArticleDownloadResponse> {

        final QueenArticleDownloadRequest mDownloadRequest;

        public GetArticleDownloadUrlCreator(QueenArticleDownloadRequest downloadRequest) {
            this.mDownloadRequest = downloadRequest;
        }


        @Override
        public Observable<QueenArticleDownloadResponse> create(PoliceAccessToken accessToken) {

            return mQueenService.getArticleDownloadUrl(accessToken.toBearerToken(), mDownloadRequest)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = getArticleDownloadUrl, request = " + mDownloadRequest.toJson(mGson);
        }

    }

    /**
     * The second argument is passed into the request object unchanged.
     */
    public Observable<QueenArticleDownloadResponse> getArticleDownloadUrl(long articleId, boolean needSmil) {
        QueenArticleDownloadRequest queenArticleDownloadRequest = new QueenArticleDownloadRequest(articleId, needSmil);
        return executeRestCallObservable(new GetArticleDownloadUrlCreator(queenArticleDownloadRequest));
    }

    /**
     * Posts the JSON form of the request to the streaming path through the base helper and decodes
     * the reply as QueenArticleDownloadResponse.
     */
    private class GetQueenStreamingArticleCreator implements RestCallObservableCreator<QueenArticleDownloadResponse> {

        final QueenArticleStreamingRequest mDownloadRequest;

        public GetQueenStreamingArticleCreator(QueenArticleStreamingRequest downloadRequest) {
            this.mDownloadRequest = downloadRequest;
        }


        @Override
        public Observable<QueenArticleDownloadResponse> create(PoliceAccessToken accessToken) {
            String downloadRequest = mDownloadRequest.toJson(mGson);
            return postWithHttpUrlConnection(mEndpoint, "/article/streaming",
                    accessToken, downloadRequest, QueenArticleDownloadResponse.class,
                    mGsonConverter, mQueenApiErrorHandler)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = getArticleStreaming, request = " + mDownloadRequest.toJson(mGson);
        }

    }

    public Observable<QueenArticleDownloadResponse> getArticleStreamingUrl(long articleId, boolean needSmil) {
        QueenArticleStreamingRequest queenArticleDownloadRequest = new QueenArticleStreamingRequest(articleId, needSmil);
        return executeRestCallObservable(new GetQueenStreamingArticleCreator(queenArticleDownloadRequest));
    }

    /**
     * Builds the path by appending the given string to /article/report/ without encoding; for a
     * value abc the path is /article/report/abc.
     */
    private class SendArticleReportCreator implements RestCallObservableCreator<CreatedEntityResponse> {

        final String mTicket;
        final QueenArticleReport mReport;

        public SendArticleReportCreator(String ticket, QueenArticleReport report) {
            this.mTicket = ticket;
            this.mReport = report;
        }

        @Override
        public Observable<CreatedEntityResponse> create(PoliceAccessToken accessToken) {
            String url = "/article/report/" + mTicket;
            String data = mReport.toJson(mGson);
            return postWithHttpUrlConnection(mEndpoint, url,
                    accessToken, data, CreatedEntityResponse.class, mGsonConverter, mQueenApiErrorHandler)
                    .timeout(mApiTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public String describeRestCall() {
            return "call = sendArticleReport, ticket = " + mTicket + ", report = " + mReport.toJson(mGson);
        }

    }

    /**
     * Both arguments are passed unchanged to the creator; the reply is decoded as
     * CreatedEntityResponse.
     */
    public Observable<CreatedEntityResponse> sendArticleReport(String reportTicket, QueenArticleReport articleReport) {
        return executeRestCallObservable(new SendArticleReportCreator(reportTicket, articleReport));
    }

}
