/*
 * Saves and restores the player's current playlist as a single database row whose content is the
 * song list serialized to JSON. storePlaylist clears the table before inserting, so
 * loadStoredPlaylist only reads the first row. Both methods return Observables that do nothing
 * until subscribed, then run the database work on the IO scheduler and deliver results on the
 * Android main thread.
 */
package com.quaravex.mmplaylistapp.dao;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.DaoSession;
import com.quaravex.mmplaylistapp.PlaylistPlayerPlaylist;
import com.quaravex.mmplaylistapp.PlaylistPlayerPlaylistDao;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.data.SongForPlaylist;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerPlaylist;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlaylistPlayerDaoManager {

    private final IAndroidLogger mLogger;
    private final Gson mGson;
    private final PlaylistPlayerPlaylistDao mDao;

    public PlaylistPlayerDaoManager(final IAndroidLogger logger, final Gson gson, final DaoSession daoSession) {
        mLogger = logger;
        mGson = gson;
        mDao = daoSession.getPlaylistPlayerPlaylistDao();
    }

    public Observable<PlaylistMusicPlayerPlaylist> loadStoredPlaylist() {
        return Observable.create(new Observable.OnSubscribe<PlaylistMusicPlayerPlaylist>() {
            @Override
            public void call(final Subscriber<? super PlaylistMusicPlayerPlaylist> subscriber) {
                final List<PlaylistPlayerPlaylist> entries = mDao.loadAll();
                // An empty table completes the stream without emitting, so subscribers must handle
                // "no playlist" as a plain completion.
                if (entries.size() == 0) {
                    subscriber.onCompleted();
                    return;
                }
                try {
                    final String playlistKey = entries.get(0).getPlaylist_key();
                    final String playlistContent = entries.get(0).getPlaylist_content();
                    List songs;
                    // The key, compared without case, picks the element type Gson parses into,
                    // because "MyTracks" entries are stored as a different song class.
                    if (playlistKey.equalsIgnoreCase("MyTracks")) {
                        songs = Arrays.asList(mGson.fromJson(playlistContent, SongForMyTracks[].class));
                    } else {
                        songs = Arrays.asList(mGson.fromJson(playlistContent, SongForPlaylist[].class));
                    }
                    final PlaylistMusicPlayerPlaylist playlist = new PlaylistMusicPlayerPlaylist(playlistKey, "", songs, false);
                    subscriber.onNext(playlist);
                    subscriber.onCompleted();
                } catch (final Exception e) {
                    // JSON parsing errors and a null key both arrive here and are reported through
                    // onError instead of being thrown.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Void> storePlaylist(final PlaylistMusicPlayerPlaylist playlistMusicPlayerPlaylist) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                // The table is cleared even when the key or songs turn out to be null, so a store
                // with incomplete data leaves no saved playlist at all.
                mDao.deleteAll();
                final String key = playlistMusicPlayerPlaylist.getKey();
                final List songList = playlistMusicPlayerPlaylist.getSongs();
                if (key != null && songList != null) {
                    final String songs = mGson.toJson(songList);
                    mLogger.debug("TOPS_PLAYBACK", "PlaylistPlayerDaoManager -> storePlaylist: key = " + key + ", songs = " + songs);
                    // Masking with Long.MAX_VALUE clears the sign bit so the random id is never
                    // negative, and Math.max lifts a zero result to 1; for example nextLong()
                    // returning -1 gives Long.MAX_VALUE.
                    final PlaylistPlayerPlaylist playlist = new PlaylistPlayerPlaylist(Math.max(1L, new Random().nextLong() & Long.MAX_VALUE), key, songs);
                    // A positive row id counts as success; anything else is reported through
                    // onError, not thrown.
                    if (mDao.insert(playlist) > 0) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Throwable("Unable to store playlist"));
                    }
                } else {
                    mLogger.debug("TOPS_PLAYBACK", "PlaylistPlayerDaoManager -> storePlaylist: playlist key or songs NULL!");
                    // Missing data completes without onNext, so callers cannot tell this case
                    // apart from a successful store unless they watch for the emitted item.
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
