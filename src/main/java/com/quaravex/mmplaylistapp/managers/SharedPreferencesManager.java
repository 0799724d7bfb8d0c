/*
 * Stores and reads the app's settings and cached server config in the default SharedPreferences,
 * all through one eagerly built instance. init must run before any other method, because the
 * preferences handle, application context, logger and sync subject are all null until then. Each
 * write goes through a fresh io-scheduler worker and is fire-and-forget: failures are only logged,
 * and the worker is released afterwards. As a result, a read made right after a store may still
 * see the old value. Reads are either plain synchronous getters or cold Observables that touch
 * storage only when subscribed. The sync-on-mobile-data flag is also mirrored in a BehaviorSubject
 * that each successful save updates.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;

import info.metadude.android.typedpreferences.BooleanPreference;
import info.metadude.android.typedpreferences.IntPreference;
import info.metadude.android.typedpreferences.LongPreference;
import info.metadude.android.typedpreferences.StringPreference;
import info.metadude.android.typedpreferences.StringSetPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class SharedPreferencesManager {

    /**
     * These strings are the keys already persisted on devices. Renaming one orphans the stored
     * value, and the matching load falls back to its default.
     */
    private final static String PREF_FIRST_RUN = "FIRST_RUN";
    private static final String PREF_SEND_USAGE_STATISTICS = "SEND_USAGE_STATISTICS";
    private static final String PREF_SYNC_ON_MOBILE_DATA = "SYNC_ON_3G";
    private static final String PREF_KEY_LAST_SERVER_COMMUNICATION = "LAST_SERVER_COMMUNICATION";
    private static final String PREF_KEY_PLAYER_STATE = "PLAYER_STATE";
    private static final String PREF_COVER_ASPECT_RATIO = "PREF_COVER_ASPECT_RATIO";
    private static final String PREF_DISPLAY_PLAYLIST_TITLES = "ENABLE_PLAYLIST_TITLES";
    private static final String PREF_INSTALLATION_UUID = "INSTALLATION_UUID";
    private static final String PREF_KEY_LIFECYCLE_URL = "LIFECYCLE_URL";
    private static final String PREF_KEY_LIFECYCLE_SUPPORTED_LANGUAGES = "LIFECYCLE_SUPPORTED_LANGUAGES";
    private static final String PREF_KEY_LIFECYCLE_DEFAULT_LANGUAGE = "LIFECYCLE_DEFAULT_LANGUAGE";
    private static final String PREF_KEY_LIFECYCLE_API_OPERATOR = "LIFECYCLE_API_OPERATOR";

    /**
     * Built when the class loads, so getInstance never returns null, but the instance is unusable
     * until init has been called.
     */
    private static SharedPreferencesManager instance = new SharedPreferencesManager();

    protected SharedPreferences mSharedPreferences;
    /**
     * Seeded in init with the stored value and pushed to after every successful save, so a late
     * subscriber still gets the current flag at once.
     */
    private BehaviorSubject<Boolean> mSyncOnMobileDataSubject;
    private Context mAppContext;
    private IAndroidLogger mLogger;


    // Singleton
    private SharedPreferencesManager() {
    }

    public static SharedPreferencesManager getInstance() {
        return instance;
    }

    /**
     * Call once, early, before any load or store. Keeping the application context rather than the
     * passed one stops this long-lived singleton from holding an Activity. The subject is created
     * last because loadSyncOnMobileData needs both mAppContext and mSharedPreferences already set.
     */
    public void init(Context context, IAndroidLogger logger) {
        mAppContext = context.getApplicationContext();
        mLogger = logger;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        mSyncOnMobileDataSubject = BehaviorSubject.create(loadSyncOnMobileData());
    }

    //FIRST_RUN
    public boolean isFirstRun() {
        // Defaults to true, so a fresh install reports a first run until a setFirstRun(false)
        // write has actually completed on its worker.
        BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_FIRST_RUN, true);
        return pref.get();
    }

    public void setFirstRun(final boolean firstRun) {
        // Each call gets its own worker, and nothing here orders two calls against each other, so
        // rapid saves of the same key may land in either order.
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_FIRST_RUN);
                    pref.set(firstRun);
                } catch (Throwable throwable) {
                    mLogger.error("setFirstRun: error = " + throwable.toString());
                } finally {
                    // Unsubscribing in finally releases the worker whether the write succeeded or
                    // threw; without it every call would leave a worker held.
                    worker.unsubscribe();
                }
            }
        });
    }

    /**
     * Serializes the whole list to one JSON string under a single key, replacing any earlier list;
     * loadLifecycleApiOperator reverses this.
     */
    public void storeLifecycleApiOperator(final ArrayList<QueenConfigResponse.LifecycleApiOperator> lifecycleApiOperator) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    Gson gson = new Gson();
                    // The List type token gives Gson the element type, which erasure would
                    // otherwise hide from it.
                    Type type = new TypeToken<List<QueenConfigResponse.LifecycleApiOperator>>() {}.getType();
                    String operators =  gson.toJson(lifecycleApiOperator, type);
                    StringPreference preference = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_API_OPERATOR, "");
                    preference.set(operators);
                } catch (Throwable throwable) {
                    mLogger.error("storeLifecycleUrl: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public Observable<ArrayList<QueenConfigResponse.LifecycleApiOperator>> loadLifecycleApiOperator() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<QueenConfigResponse.LifecycleApiOperator>>() {
            @Override
            public void call(Subscriber<? super ArrayList<QueenConfigResponse.LifecycleApiOperator>> subscriber) {
                // With a null default and nothing stored, Gson's fromJson returns null for null
                // input, so subscribers receive null rather than an empty list. There is no
                // subscribeOn, so reading and parsing run on whichever thread subscribes.
                StringPreference preference = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_API_OPERATOR, null);
                String jsonOperators = preference.get();
                // Assigning the result to ArrayList works because Gson builds an ArrayList for a
                // List target type.
                ArrayList<QueenConfigResponse.LifecycleApiOperator> operators = new Gson().fromJson(jsonOperators, new TypeToken<List<QueenConfigResponse.LifecycleApiOperator>>() {}.getType());
                subscriber.onNext(operators);
                subscriber.onCompleted();
            }
        });
    }

    public void storeLifecycleUrl(final String url) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    StringPreference preference = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_URL, "");
                    preference.set(url);
                } catch (Throwable throwable) {
                    mLogger.error("storeLifecycleUrl: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public Observable<String> loadLifecycleUrl() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Emits null when no URL has been stored yet, on the subscribing thread.
                StringPreference pref = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_URL, null);
                String uuid = pref.get();
                subscriber.onNext(uuid);
                subscriber.onCompleted();
            }
        });
    }

    public void storeLifecycleSupportedLanguages(final String [] supportedLanguages) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    // The HashSet drops duplicate codes and keeps no order, so the loader may
                    // return them in a different order than given. A null array makes
                    // Arrays.asList throw, which is only logged.
                    Set<String> values = new HashSet<>(Arrays.asList(supportedLanguages));
                    StringSetPreference preference = new StringSetPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_SUPPORTED_LANGUAGES);
                    preference.set(values);
                } catch (Throwable throwable) {
                    mLogger.error("storeLifecycleSupportedLanguages: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public Observable<String[]> loadLifecycleSupportedLanguages() {

        return Observable.create(new Observable.OnSubscribe<String[]>() {
            @Override
            public void call(Subscriber<? super String[]> subscriber) {
                StringSetPreference preference
                        = new StringSetPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_SUPPORTED_LANGUAGES, new HashSet());
                Set<String> stringSet = preference.get();
                subscriber.onNext(stringSet.toArray(new String[stringSet.size()]));
                subscriber.onCompleted();
            }
        });
    }

    public void storeLifecycleDefaultLanguage(final String language) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    StringPreference preference = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_DEFAULT_LANGUAGE, "");
                    preference.set(language);
                } catch (Throwable throwable) {
                    mLogger.error("storeLifecycleDefaultLanguage: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public Observable<String> loadLifecycleDefaultLanguage() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Emits null when no default language has been stored.
                StringPreference pref = new StringPreference(mSharedPreferences, PREF_KEY_LIFECYCLE_DEFAULT_LANGUAGE, null);
                String language = pref.get();
                subscriber.onNext(language);
                subscriber.onCompleted();
            }
        });
    }

    public void storeLastServerCommunication(final DateTime lastServerCommunication) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    // The stored long is milliseconds since the epoch, as getMillis returns. The
                    // loader hands it back to the millisecond DateTime constructor, so the pair
                    // round-trips.
                    long epochSeconds = lastServerCommunication.getMillis();
                    LongPreference preference = new LongPreference(mSharedPreferences, PREF_KEY_LAST_SERVER_COMMUNICATION);
                    preference.set(epochSeconds);
                } catch (Throwable throwable) {
                    mLogger.error("storeLastServerCommunication: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });

    }

    /**
     * Unlike most loaders here, this one catches failures and reports them through onError. It
     * subscribes on the io scheduler, so results arrive on an io thread unless the caller adds
     * observeOn.
     */
    public Observable<DateTime> loadLastServerCommunicationDateTime() {
        return Observable.create(new Observable.OnSubscribe<DateTime>() {
            @Override
            public void call(Subscriber<? super DateTime> subscriber) {
                try {
                    LongPreference preference = new LongPreference(mSharedPreferences, PREF_KEY_LAST_SERVER_COMMUNICATION);
                    long millis = preference.get();
                    DateTime dateTime = new DateTime(millis);
                    subscriber.onNext(dateTime);
                    subscriber.onCompleted();
                } catch (Exception exception) {
                    subscriber.onError(exception);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public void removeLastServerCommunication() {
        // Runs synchronously on the caller's thread, unlike the stores. A
        // storeLastServerCommunication still queued on a worker could run after this and write the
        // key back.
        LongPreference preference = new LongPreference(mSharedPreferences, PREF_KEY_LAST_SERVER_COMMUNICATION);
        preference.delete();
    }


    /**
     * Returns the subject itself, typed as Observable. New subscribers get the latest value
     * straight away and then every later successful save.
     */
    public Observable<Boolean> getSyncOnMobileDataCachingObservable() {
        return mSyncOnMobileDataSubject;
    }

    public boolean loadSyncOnMobileData() {
        // The fallback comes from a boolean resource, so the default can differ per resource
        // configuration.
        boolean defaultValue = mAppContext.getResources().getBoolean(R.bool.default_sync_on_mobile_data);
        BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_SYNC_ON_MOBILE_DATA, defaultValue);
        return pref.get();
    }


    public void saveSyncOnMobileData(final boolean syncOnMobileData) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_SYNC_ON_MOBILE_DATA);
                    pref.set(syncOnMobileData);
                    // Emitted only after the write returned, and from the io thread, so observers
                    // that touch views need observeOn to the main thread. If the write throws, the
                    // subject keeps its old value.
                    mSyncOnMobileDataSubject.onNext(syncOnMobileData);
                } catch (Throwable throwable) {
                    mLogger.error("saveSyncOnMobileData: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    /**
     * Reads synchronously on the caller's thread, taking the default from a boolean resource when
     * the key is absent.
     */
    public boolean loadEnableUsageStatistics() {
        boolean defaultValue = mAppContext.getResources().getBoolean(R.bool.default_enable_usage_statistics);
        BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_SEND_USAGE_STATISTICS, defaultValue);
        return pref.get();
    }

    public void saveEnableUsageStatistics(final boolean enableUsageStatistics) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    BooleanPreference pref1 = new BooleanPreference(mSharedPreferences, PREF_SEND_USAGE_STATISTICS);
                    pref1.set(enableUsageStatistics);
                } catch (Throwable throwable) {
                    mLogger.error("saveEnableUsageStatistics: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    /**
     * Emits the raw int written by storePlayerState; mapping it back to PLAYER_STATE is left to
     * the caller. Work runs on io and delivery on the main thread.
     */
    public Observable<Integer> loadPlayerState() {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                IntPreference pref = new IntPreference(mSharedPreferences, PREF_KEY_PLAYER_STATE);
                int displayAreaState = pref.get();
                subscriber.onNext(displayAreaState);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Cold: nothing is written until something subscribes. It emits isSet(), which reports the key
     * present once the write has gone through. A null playerState or a failed write ends in
     * onError with the cause wrapped.
     */
    public Observable<Boolean> storePlayerState(final ISimpleMusicPlayer.PLAYER_STATE playerState) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    IntPreference displayAreaStatePref = new IntPreference(mSharedPreferences, PREF_KEY_PLAYER_STATE);
                    displayAreaStatePref.set(playerState.getValue());
                    subscriber.onNext(displayAreaStatePref.isSet());
                    subscriber.onCompleted();
                } catch (Exception exception) {
                    subscriber.onError(new Throwable("Failed to store player state.", exception));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Synchronous read on the caller's thread. No default is passed, so a missing key yields
     * whatever the two-argument StringPreference constructor supplies.
     */
    public String loadCoverAspectRatio() {
        StringPreference coverAspectRatioPref = new StringPreference(mSharedPreferences, PREF_COVER_ASPECT_RATIO);
        return coverAspectRatioPref.get();
    }

    public void saveCoverAspectRatio(final String albumCoverRatio) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    StringPreference coverAspectRatioPref = new StringPreference(mSharedPreferences, PREF_COVER_ASPECT_RATIO);
                    coverAspectRatioPref.set(albumCoverRatio);
                } catch (Throwable throwable) {
                    mLogger.error("saveCoverAspectRatio: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public void saveDisplayPlaylistTitles(final boolean displayPlaylistTitles) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    BooleanPreference playlistTitlePref = new BooleanPreference(mSharedPreferences, PREF_DISPLAY_PLAYLIST_TITLES);
                    playlistTitlePref.set(displayPlaylistTitles);
                } catch (Throwable throwable) {
                    mLogger.error("saveDisplayPlaylistTitles: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }

    public boolean loadDisplayPlaylistTitles() {
        // Synchronous read. A missing key likewise yields the two-argument BooleanPreference
        // constructor's default, not a resource value.
        BooleanPreference pref = new BooleanPreference(mSharedPreferences, PREF_DISPLAY_PLAYLIST_TITLES);
        return pref.get();
    }

    /**
     * Nothing here generates the UUID; whatever string is passed is stored as given, and a later
     * call overwrites it.
     */
    public void storeInstallationUuid(final String uuid) {
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    StringPreference pref = new StringPreference(mSharedPreferences, PREF_INSTALLATION_UUID);
                    pref.set(uuid);
                } catch (Throwable throwable) {
                    mLogger.error("storeInstallationUuid: error = " + throwable.toString());
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }


    /**
     * Returns null until storeInstallationUuid's background write has landed, so a caller that
     * stores a UUID and reads it back at once can still get null.
     */
    public String loadInstallationUuid() {
        StringPreference pref = new StringPreference(mSharedPreferences, PREF_INSTALLATION_UUID, null);
        return pref.get();
    }
}
