/*
 * Keeps playlist cover URLs and carries out changes to the user's "My tracks" playlist across the
 * local database, the backend and MyTracksManager. At construction it subscribes to three streams:
 * ready playlist responses fill a key-to-cover-URL map, "My tracks" emissions rebuild a signed
 * mix-image URL under the key "MyTracks", and logout transitions clear the local entries. The add
 * and remove methods chain asynchronous database and backend calls and end in
 * requestRefreshOfMyTracks. dispose ends these subscriptions and also disposes the injected
 * MyTracksManager.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.Context;
import android.widget.Toast;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenPlaylistResponse;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.data.SongForPlaylist;
import com.quaravex.mmplaylistapp.helpers.commons.MMBase64;
import com.quaravex.mmplaylistapp.helpers.commons.MMDigestUtils;
import com.quaravex.mmplaylistapp.helpers.iterables.Iterables;
import com.quaravex.mmplaylistapp.helpers.iterables.Predicate;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.utils.SongUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements IDisposable so its owner can end the three subscriptions started in the constructor
 * once it no longer needs this manager.
 */
public class MusicManager implements IDisposable {

    /**
     * Application context, not the caller's, because the manager keeps it for resource strings and
     * toasts for as long as it lives.
     */
    private final Context mAppContext;
    private final IAndroidLogger mLogger;

    private final AuthenticationManager mAuthenticationManager;
    private final QueenApiManager mQueenApiManager;
    private final MyTracksManager mMyTracksManager;

    /**
     * Maps a playlist key to its cover URL; only the "MyTracks" entry is a template with {width}
     * and {height} placeholders, filled in by getPlaylistCoverUrl.
     */
    private Map<String, String> mPlaylistCovers = new HashMap<>();
    private Subscription mPlaylistCoversSubscription;
    private Subscription mMyTracksCoverSubscription;

    private Subscription mLogoutSubscription;

    /**
     * The three values below are read once from string resources and combined only in
     * getPlaceboMixImageUrl to form the mix-image URL.
     */
    private final String mPlaceboUrl;
    private final String mPlaceboMixImageRequest;
    private final String mPlaceboMixImageSharedSecret;

    public MusicManager(Context appContext, IAndroidLogger logger, AuthenticationManager authenticationManager,
                        QueenApiManager queenApiManager, MyTracksManager myTracksManager) {
        // Subscriptions start at the end of the constructor, so every field they use must already
        // be set by then.
        mAppContext = appContext.getApplicationContext();

        mLogger = logger;
        mAuthenticationManager = authenticationManager;
        mQueenApiManager = queenApiManager;
        mMyTracksManager = myTracksManager;

        mPlaceboUrl = mAppContext.getString(R.string.api_placebo_server);
        mPlaceboMixImageRequest = mAppContext.getString(R.string.api_placebo_miximage_request);
        mPlaceboMixImageSharedSecret = mAppContext.getString(R.string.api_placebo_miximage_shared_secret);

        setupSubscriptions();
    }

    /**
     * Order matters only in that all three subscriptions are created here; after this the covers
     * map can start filling as soon as the upstream observables emit.
     */
    private void setupSubscriptions() {
        // ready playlists responses feed the playlist covers
        setupPlaylistCoversSubscription();

        // setup of my tracks cover subscription
        setupMyTracksCoverSubscription();

        // setup subscription to logout actions
        // by listening to logout, we will ensure to clean all songs from our table
        mLogoutSubscription = mAuthenticationManager.getUserStatus().distinctUntilChanged().filter(new Func1<AuthenticationManager.UserStatusCode, Boolean>() {
            @Override
            public Boolean call(AuthenticationManager.UserStatusCode userStatusCode) {
                // With distinctUntilChanged before this filter, repeated LOGGED_OUT values count
                // once per transition, so LOGGED_IN, LOGGED_OUT, LOGGED_OUT, LOGGED_IN, LOGGED_OUT
                // calls cleanAll twice.
                return (userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_OUT);
            }
        }).subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                mLogger.error(e.toString());
            }

            @Override
            public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                // The status value is not needed here; reaching onNext already means the user just
                // logged out.
                cleanAll();
            }
        });

    }

    /**
     * After dispose no more covers are recorded and logouts no longer clear the database;
     * mMyTracksManager is disposed too, so this manager should not be used afterwards.
     */
    @Override
    public void dispose() {
        if (mPlaylistCoversSubscription != null) {
            mPlaylistCoversSubscription.unsubscribe();
            mPlaylistCoversSubscription = null;
        }

        if (mMyTracksCoverSubscription != null) {
            mMyTracksCoverSubscription.unsubscribe();
            mMyTracksCoverSubscription = null;
        }

        if (mLogoutSubscription != null) {
            mLogoutSubscription.unsubscribe();
        }

        if (mMyTracksManager != null) {
            mMyTracksManager.dispose();
        }
    }

    /**
     * Subscribes to the caching observable of QueenPlaylistResponse, so a response emitted before
     * this subscription can still reach this subscriber.
     */
    private void setupPlaylistCoversSubscription() {
        // simple filter to pick only the ready state from the API
        mPlaylistCoversSubscription = mQueenApiManager.getQueenPlaylistsCachingObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<QueenPlaylistResponse>() {
                    @Override
                    public Boolean call(QueenPlaylistResponse queenPlaylists) {
                        // States other than READY are dropped, so only READY responses reach
                        // onNext and give covers.
                        return (queenPlaylists.getState() == ApiResponseObject.STATE.READY);
                    }
                })
                .subscribe(new Observer<QueenPlaylistResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mPlaylistCoversSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mPlaylistCoversSubscription, error = " + e.toString());
                    }

                    @Override
                    public void onNext(QueenPlaylistResponse queenPlaylists) {
                        mLogger.debug("mPlaylistCoversSubscription");
                        // storing the cover url of each playlist
                        for (QueenPlaylist playlist : queenPlaylists.getContent()) {
                            // A later response with the same key replaces the earlier URL; entries
                            // whose key or URL is null are skipped by putPlaylistCoverUrl.
                            putPlaylistCoverUrl(playlist.getPlaylistKey(), playlist.getCoverUrl());
                        }
                    }
                });
    }

    /**
     * Each list emitted by the "My tracks" subject replaces the "MyTracks" cover, so the cover
     * follows the current content of that playlist.
     */
    private void setupMyTracksCoverSubscription() {
        mMyTracksCoverSubscription = mMyTracksManager.getMyTracksSubject()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<List<SongForMyTracks>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMyTracksCoverSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMyTracksCoverSubscription, error = " + e.toString());
                    }

                    @Override
                    public void onNext(List<SongForMyTracks> songsForMyTracks) {
                        mLogger.debug("mMyTracksCoverSubscription");
                        setMyTracksCoverUrl(songsForMyTracks);
                    }

                });
    }

    /**
     * Returns null when the key is null or has no stored cover, so callers must handle a missing
     * cover.
     */
    public String getPlaylistCoverUrl(String playlistKey, int width, int height) {
        String ret = null;
        if (playlistKey == null) {
            mLogger.warning("cover not found, playlistKey null!");
        } else if (!mPlaylistCovers.containsKey(playlistKey)) {
            mLogger.warning("cover not set for playlistKey = " + playlistKey);
        } else {
            ret = mPlaylistCovers.get(playlistKey);
            // Only the "MyTracks" URL holds placeholders; with width 300 and height 200 its
            // "{width}x{height}" part becomes "300x200". Other covers come back as stored,
            // whatever size is asked for.
            if (playlistKey.equals("MyTracks")) {
                ret = ret.replace("{width}", String.valueOf(width));
                ret = ret.replace("{height}", String.valueOf(height));
            }
        }
        return ret;
    }

    /**
     * A null key or URL is ignored and leaves any earlier value for that key in place, whereas an
     * empty URL is stored.
     */
    public void putPlaylistCoverUrl(String playlistKey, String playlistCoverUrl) {
        if (playlistKey != null && playlistCoverUrl != null) {
            mLogger.debug("saving cover for playlistKey = " + playlistKey);
            mPlaylistCovers.put(playlistKey, playlistCoverUrl);
        }
    }

    /**
     * Turns the current "My tracks" songs into the "MyTracks" cover URL and stores it.
     */
    public void setMyTracksCoverUrl(List<SongForMyTracks> songsForMyTracks) {
        // An empty playlist stores "" instead of removing the key, so getPlaylistCoverUrl then
        // returns "" and not null.
        if (songsForMyTracks.size() == 0) {
            mLogger.info("my tracks is empty, setting url cover to empty");
            putPlaylistCoverUrl("MyTracks", "");
        } else {
            try {
                // Takes each song's release id; a song without a song or release throws here and
                // is caught by the outer catch, leaving the earlier "MyTracks" cover unchanged.
                List<Integer> articleIds = Iterables.monoFrom(songsForMyTracks).select(new Func1<SongForMyTracks, Integer>() {
                    @Override
                    public Integer call(SongForMyTracks songForMyTracks) {
                        return songForMyTracks.getSong().getRelease().getId();
                    }
                }).toList();

                try {
                    // Any failure while building the URL, hashing or encoding included, is only
                    // logged, so the earlier "MyTracks" cover stays in place.
                    String url = getPlaceboMixImageUrl(articleIds);
                    putPlaylistCoverUrl("MyTracks", url);
                } catch (Throwable th) {
                    // nothing happens and avoids to crash the app over a cover issue!
                    mLogger.warning("failed to generate mix image for my tracks, error = " + th.toString());
                }
            } catch (Exception e) {
                mLogger.warning("exception = " + e.getMessage());
            }
        }
    }

    /**
     * Builds a mix-image URL from release ids; an empty or null list gives "". The
     * getBytes("ASCII") call is where UnsupportedEncodingException is declared.
     */
    public String getPlaceboMixImageUrl(List<Integer> articleIds) throws UnsupportedEncodingException {
        String ret;
        if (articleIds == null || articleIds.size() == 0) {
            mLogger.warning("no article ids to calculate cover present!");
            ret = "";
        } else {
            // sort the ids so the same mix gives the same url; at most 16 ids are sent
            Collections.sort(articleIds);
            // Collections.sort works in place, so the caller's list ends up sorted; a subList of
            // the first 16 is a view of that same list.
            List<Integer> sortedArticleIds =
                    (articleIds.size() > 16) ? articleIds.subList(0, 16) : articleIds;
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            for (int id : sortedArticleIds) {
                // Zero ids are skipped, and the first flag keeps commas only between ids that were
                // written. Example: [30, 0, 12] sorts to [0, 12, 30] and writes "12,30".
                if (id != 0) {
                    if (!first) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(id);
                    first = false;
                }
            }
            // only the first 12 characters of the hash are used
            String hash = MMDigestUtils.md5Hex(stringBuilder.toString() + mPlaceboMixImageSharedSecret);
            hash = hash.substring(0, 12);
            // The text that gets encoded is the id list, a semicolon and the short hash, for
            // example "12,30;" followed by 12 hex characters.
            stringBuilder.append(";").append(hash);
            // and now we build the url
            String urlInfo = stringBuilder.toString();
            // URL-safe Base64 keeps the encoded text usable as a path segment of the URL.
            String urlEncodedInfo = MMBase64.encodeBase64URLSafeString(urlInfo.getBytes("ASCII"));
            // Gives server URL plus request path plus "{width}x{height}/" plus the encoded text
            // plus ".jpeg"; the placeholders stay literal for getPlaylistCoverUrl to fill.
            ret = String.format(Locale.ENGLISH, "%1$s%2$s{width}x{height}/%3$s.jpeg", mPlaceboUrl, mPlaceboMixImageRequest, urlEncodedInfo);
        }
        return ret;
    }

    // My tracks related

    public int getMyTracksCapacity() {
        // Passes through to MyTracksManager; the capacity alone does not include the overflow
        // area.
        return mMyTracksManager.getMyTracksCapacity();
    }

    public int getMyPlaylistFreeSpace() {
        // Free space also counts the overflow area, for example capacity 50 plus overflow 5 minus
        // 53 songs gives 2; the result can be negative when the stored songs exceed both.
        return mMyTracksManager.getMyTracksCapacity() + mMyTracksManager.getOverflowAreaSize() - mMyTracksManager.getMyTracksSize();
    }

    /**
     * True only while getMyPlaylistFreeSpace is positive, so a result of 0 or below blocks adding.
     */
    public boolean canAddSongToMyPlaylist() {
        return getMyPlaylistFreeSpace() > 0;
    }

    /**
     * Sends the whole playlist to the backend and, in parallel, inserts at most maxSize songs not
     * yet saved into the database. The two calls are not ordered relative to each other.
     */
    public void addPlaylistToMyPlaylist(List<SongForPlaylist> songsInPlaylist, final int maxSize, final String playlistKey) {
        // A synchronous exception while building either call is caught below and leads to a
        // refresh, so the displayed tracks are reloaded.
        try {
            // first ask the backend to add the full playlist
            QueenApiManager.getInstance().addPlaylistToMyPlaylist(playlistKey)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Void>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("addPlaylistToMyPlaylist");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("addPlaylistToMyPlaylist backend, playlist = " + playlistKey + ", error = " + e);
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            mLogger.info("addPlaylistToMyPlaylist backend, playlist = " + playlistKey);
                        }
                    });
            // and also prepare the songs for the database:
            // only songs not yet in my tracks, at most maxSize of them
            List<QueenSong> filteredSongs = Iterables.monoFrom(songsInPlaylist).where(new Predicate<SongForPlaylist>() {
                @Override
                public Boolean call(SongForPlaylist songForPlaylist) {
                    return !songForPlaylist.isSongSavedInMyTracks();
                }
            }).take(maxSize)
                    .select(new Func1<SongForPlaylist, QueenSong>() {
                        @Override
                        public QueenSong call(SongForPlaylist songForPlaylist) {
                            QueenSong song = songForPlaylist.getPlaylistEntry().getSong();
                            // The origin playlist key is registered for a song while the list is
                            // being built, so it is in place before the database insert and the
                            // refresh that follows it.
                            mMyTracksManager.registerOriginPlaylistKeyForSongId(song.getId(), playlistKey);
                            return song;
                        }
                    }).toList();
            // add the selected songs to the database
            QueenApiManager.getInstance().getQueenDaoManager().addSongsToMyPlaylist(filteredSongs)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("addPlaylistToMyPlaylist");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("addPlaylistToMyPlaylist database, playlist = " + playlistKey + ", error = " + e);
                        }

                        @Override
                        public void onNext(Boolean succeeded) {
                            mLogger.info("addPlaylistToMyPlaylist database, playlist = " + playlistKey + ", succeeded = " + succeeded);
                            // The refresh runs once the database reports back, whatever the value
                            // of succeeded; a database error is only logged and triggers no
                            // refresh.
                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.addPlaylistToMyPlaylist database onNext");
                        }
                    });
        } catch (Exception e) {
            mLogger.error("exception, playlist = " + playlistKey + ", exception = " + e);
            // The refresh here reloads "My tracks" after a synchronous exception, whatever part of
            // the work already took place.
            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.addPlaylistToMyPlaylist exception");
        }
    }

    /**
     * Removes the saved songs of a playlist locally, then sends the backend the full remaining "My
     * tracks" list instead of deleting songs one by one.
     */
    public void removePlaylistFromMyPlaylist(final List<SongForPlaylist> songsToRemove) {
        mLogger.info("");
        try {
            // Only songs already saved are removed; unsaved entries in songsToRemove would have
            // nothing to delete.
            List<QueenSong> queenSongsToRemove = Iterables.monoFrom(songsToRemove).where(new Predicate<SongForPlaylist>() {
                @Override
                public Boolean call(SongForPlaylist songForPlaylist) {
                    return songForPlaylist.isSongSavedInMyTracks();
                }
            }).select(new Func1<SongForPlaylist, QueenSong>() {
                @Override
                public QueenSong call(SongForPlaylist songForPlaylist) {
                    return songForPlaylist.getPlaylistEntry().getSong();
                }
            }).toList();
            mLogger.debug("queenSongsToRemove = " + queenSongsToRemove.size());
            // prepare the order id of each of the songs to remove
            for (QueenSong queenSong : queenSongsToRemove) {
                // Runs for every song before the database removal is requested, so MyTracksManager
                // has its order data ready when the deletion happens.
                mMyTracksManager.prepareMyPlaylistOrderForSongRemoval(queenSong);
            }
            // 1. request to remove them from the database
            QueenApiManager.getInstance().getQueenDaoManager().removeSongsFromMyPlaylist(queenSongsToRemove)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                            mLogger.debug("removePlaylistFromMyPlaylist database");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.debug("removePlaylistFromMyPlaylist database, error = " + e);
                            // if something goes wrong, request a refresh of my tracks
                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.removePlaylistFromMyPlaylist database onError");
                        }

                        @Override
                        public void onNext(Boolean succeeded) {
                            // The next steps run whatever the value of succeeded; only onError
                            // skips the backend update.
                            mLogger.debug("removePlaylistFromMyPlaylist database, succeeded = " + succeeded);
                            // 2. filter the songs from the my tracks that are not affected by the removal of the full playlist
                            Collection<SongForMyTracks> songsForMyTracks = mMyTracksManager.getMyTracks().values();
                            List<QueenSong> queenSongs = Iterables.monoFrom(songsForMyTracks)
                                    .where(new Predicate<SongForMyTracks>() {
                                        @Override
                                        public Boolean call(SongForMyTracks songForMyTracks) {
                                            // Checks against all of songsToRemove, not only the
                                            // saved ones, so no song of the removed playlist stays
                                            // in the list sent to the backend.
                                            SongForPlaylist songForPlaylist = SongUtils.findSongForPlaylistById(songsToRemove, songForMyTracks.getSong().getId());
                                            // keep only songs that are not among the removed ones
                                            return (songForPlaylist == null);
                                        }
                                    })
                                    .select(new Func1<SongForMyTracks, QueenSong>() {
                                        @Override
                                        public QueenSong call(SongForMyTracks songForMyTracks) {
                                            return songForMyTracks.getSong();
                                        }
                                    }).toList();
                            // The list comes from the in-memory "My tracks" map, not from the
                            // database after the deletion.
                            mLogger.debug("removePlaylistFromMyPlaylist: updated playlist size = " + queenSongs.size());
                            // 3. send the filtered list to the backend
                            QueenApiManager.getInstance().saveMyPlaylist(queenSongs)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Void>() {
                                        @Override
                                        public void onCompleted() {
                                            mLogger.debug("removePlaylistFromMyPlaylist");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            mLogger.error("removePlaylistFromMyPlaylist database onNext backend, error = " + e);
                                        }

                                        @Override
                                        public void onNext(Void aVoid) {
                                            mLogger.debug("removePlaylistFromMyPlaylist database onNext backend onNext");
                                            // A refresh follows only a backend success; a backend
                                            // error is just logged, so the local and backend lists
                                            // can then differ until the next refresh.
                                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.removePlaylistFromMyPlaylist database onNext backend onNext");
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            mLogger.error("exception = " + e.toString());
            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.removePlaylistFromMyPlaylist exception");
        }
    }

    /**
     * Writes one song to the database first, and sends it to the backend only after the database
     * call emits a value.
     */
    public void addSongToMyPlaylist(final QueenSong songToAdd, final String playlistKey) {
        try {
            // songToAdd must not be null, since getId is called before the try block can help and
            // again in the catch block.
            mLogger.debug("id = " + songToAdd.getId());
            // update the origin playlist key
            mMyTracksManager.registerOriginPlaylistKeyForSongId(songToAdd.getId(), playlistKey);
            // and add the song
            QueenApiManager.getInstance().getQueenDaoManager().addSongToMyPlaylist(songToAdd)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }
                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("addSongToMyPlaylist database, id = " + songToAdd.getId() + ", error = " + e);
                            // Callbacks are delivered on the main thread, so this toast is shown
                            // from there.
                            Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.discovery_playlist_addSong_error), Toast.LENGTH_SHORT).show();
                            // refresh the whole list of songs
                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.addSongToMyPlaylist database onError");
                        }

                        @Override
                        public void onNext(Boolean attempted) {
                            // The backend add and the refresh start together, so the refresh does
                            // not wait for the backend call; its outcome is only logged.
                            mLogger.info("addSongToMyPlaylist database, id = " + songToAdd.getId() + ", succeeded = " + attempted);
                            // 1. add the song to the backend
                            QueenApiManager.getInstance().addArticleToMyPlaylist(songToAdd.getId())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Void>() {
                                        @Override
                                        public void onCompleted() {
                                            mLogger.debug("addSongToMyPlaylist database onNext backend");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            mLogger.error("addSongToMyPlaylist database onNext backend, id = " + songToAdd.getId() + ", error = " + e.toString());
                                        }

                                        @Override
                                        public void onNext(Void aVoid) {
                                            mLogger.info("addSongToMyPlaylist database onNext backend, id = " + songToAdd.getId());
                                        }
                                    });
                            // 2. refresh my tracks
                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.addSongToMyPlaylist database onNext");
                        }
                    });
        } catch (Exception e) {
            mLogger.error("exception, id = " + songToAdd.getId() + ", exception = " + e);
        }
    }

    /**
     * Unlike the other changes there is no try/catch, so an exception thrown while setting up the
     * calls reaches the caller.
     */
    public void removeSongFromMyPlaylist(final QueenSong songToRemove) {
        // prepareMyPlaylistOrderForSongRemoval runs before the database delete, the same order
        // used in removePlaylistFromMyPlaylist.
        mLogger.debug("id = " + songToRemove.getId());
        // prepare the order id of the item to remove
        mMyTracksManager.prepareMyPlaylistOrderForSongRemoval(songToRemove);
        // remove the song from the database
        QueenApiManager.getInstance().getQueenDaoManager().removeSongFromMyPlaylist(songToRemove)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("removeSongFromMyPlaylist database");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("removeSongFromMyPlaylist database onError, id = " + songToRemove.getId() + ", error = " + e.toString());
                        // show an error toast
                        Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.discovery_playlist_removeSong_error), Toast.LENGTH_SHORT).show();
                        // refresh my tracks - just in case something went wrong
                        mMyTracksManager.requestRefreshOfMyTracks("MusicManager.removeSongFromMyPlaylist database onError");
                    }

                    @Override
                    public void onNext(Boolean deleted) {
                        mLogger.info("removeSongFromMyPlaylist database onNext, id = " + songToRemove.getId() + ", succeeded = " + deleted);
                        // When the database reports no deletion, only a toast is shown: the
                        // backend is not asked and no refresh is requested.
                        if (!deleted) {
                            Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.discovery_playlist_removeSong_error), Toast.LENGTH_SHORT).show();
                        } else {
                            // 1. Request the removal to the backend
                            QueenApiManager.getInstance().removeArticleFromMyPlaylist(songToRemove.getId())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Void>() {
                                        @Override
                                        public void onCompleted() {
                                            mLogger.debug("removeSongFromMyPlaylist backend");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            mLogger.error("removeSongFromMyPlaylist backend onError, id = " + songToRemove.getId() + ", error = " + e.toString());
                                            // Something went wrong so request a refresh of my tracks
                                            mMyTracksManager.requestRefreshOfMyTracks("addSongToMyPlaylist database onNext backend onError");
                                        }

                                        @Override
                                        public void onNext(Void aVoid) {
                                            // A refresh follows both a backend success and a
                                            // backend error, so the list is reloaded whatever the
                                            // backend result.
                                            mLogger.info("removeSongFromMyPlaylist backend onNext, id = " + songToRemove.getId());
                                            // 2. refresh my tracks
                                            mMyTracksManager.requestRefreshOfMyTracks("addSongToMyPlaylist database onNext backend onNext");
                                        }
                                    });
                        }
                    }
                });
    }

    public boolean isSongInMyPlaylist(long songId) {
        // A logged-out user is always told no, even if MyTracksManager still holds the song.
        return mAuthenticationManager.isUserLoggedIn() && mMyTracksManager.isSongInMyPlaylist(songId);
    }

    // removes all my playlist entries from the database and then requests a refresh
    private void cleanAll() {
        // Called from the logout subscription, so it runs once per transition to LOGGED_OUT.
        mLogger.debug("removing entries from database, requesting refresh");
        try {
            mMyTracksManager.deleteMyPlaylistEntriesFromDatabase()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Boolean>() {
                        // The refresh is requested only in onCompleted, so a failed deletion is
                        // logged and leaves the displayed list as it was.
                        @Override
                        public void onCompleted() {
                            mLogger.debug("cleanAll - calling requestRefreshMyPlaylistContent");
                            mMyTracksManager.requestRefreshOfMyTracks("MusicManager.cleanAll deleteMyPlaylistEntriesFromDatabase onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mLogger.error("cleanAll, error = " + e);
                        }

                        // A false result is only logged; onCompleted still requests the refresh
                        // when the stream completes.
                        @Override
                        public void onNext(Boolean succeeded) {
                            mLogger.debug("cleanAll, succeeded = " + succeeded);
                        }
                    });
        } catch (Exception e) {
            mLogger.error("exception = " + e);
        }
    }

}
