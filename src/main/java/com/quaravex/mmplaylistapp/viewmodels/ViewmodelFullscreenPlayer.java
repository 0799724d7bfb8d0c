/*
 * Backs a data-bound fullscreen music player screen. It subscribes to the shared music player's
 * playlist, current-song and progress streams and keeps title, artist, times, repeat and shuffle
 * state as bindable properties. It also mirrors the playlist as one or two cover galleries. Data
 * flows from the player observables into fields, then out through raisePropertyChanged and through
 * direct calls on views found in the attached layout. User input flows the other way: page swipes
 * and cover-flow clicks push positions into a debounced subject that asks the player to play that
 * song, while seek-bar releases and the repeat, shuffle and add/remove actions call the player or
 * the music manager directly. The layout is optional: setView attaches or swaps it, and dispose
 * ends all four subscriptions.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.SeekBar;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewModel;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.CoverFlowAdapter;
import com.quaravex.mmplaylistapp.adapters.FullScreenPlayerImagePagerAdapter;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.helpers.DailyAnalyticsHelper;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.managers.BlurManager;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerPlaylist;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.DateTimeConversions;
import com.quaravex.mmplaylistapp.utils.SongUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * The constructor starts listening to the player at once, so dispose is the only way to stop
 * updates. Seek-bar and gallery work is skipped until setView supplies a layout.
 */
public class ViewmodelFullscreenPlayer extends ViewModel implements IDisposable {
    //region Interface

    public interface Interface {
        /**
         * Called by doClose; the host is expected to hide the player panel.
         */
        void hideFullscreenPlayer();

        /**
         * Checked on every cover pager page selection. While it returns false, page changes never
         * become play requests, so paging a hidden player stays silent.
         */
        boolean isFullPlayerVisible();
    }

    //endregion Interface

    //region Interface provider

    public interface InterfaceProvider {
        /**
         * Implemented by hosts that hand out the Interface this view model takes in its
         * constructor.
         */
        Interface getFullPlayerInterface();
    }

    //endregion Interface provider

    //region Fields


    private Interface mInterface;
    private Activity mActivity;
    private View mView;
    private SettingsManager mSettingsManager;
    private IAndroidLogger mLogger;
    private DailyAnalyticsHelper mDailyAnalyticsHelper;
    private MusicManager mMusicManager;
    private IPlaylistMusicPlayer mMusicPlayer;
    /**
     * Playlist entries kept as untyped objects, resolved through SongUtils by id and cover. The
     * list is replaced, not mutated, whenever a non-empty playlist arrives.
     */
    private List<Object> mSongs = new ArrayList<>();
    /**
     * Large cover URLs, one per entry of mSongs at the same index; cleared and refilled in place
     * by setupCoversUrls.
     */
    private List<String> mCoversUrls = new ArrayList<>();
    /**
     * Medium cover URLs for the cover-flow strip, filled only while cover flow is enabled.
     */
    private List<String> mFancyCoversUrls = new ArrayList<>();
    private boolean mIsShuffleEnabled;
    private boolean mIsCoverFlowEnabled;
    private final DisplayImageOptions mDisplayImageOptions;
    private ViewPager mCoverGalleryPager;
    private FullScreenPlayerImagePagerAdapter mCoverGalleryAdapter;
    private FancyCoverFlow mFancyCoverFlowGallery;
    private CoverFlowAdapter mFancyCoverFlowAdapter;
    private Subscription mRequestPlaySubscription;
    private Subscription mMusicPlayerCurrentProgressSubscription;
    private Subscription mMusicPlayerCurrentSongSubscription;
    private Subscription mMusicPlayerCurrentPlaylistSubscription;
    /**
     * Key of the playlist now playing. It is passed back to the player and the music manager so
     * their requests target that playlist.
     */
    private String mCurrentPlaylistKey;
    private String mSongTitle;
    private String mSongAuthor;
    private QueenSong mCurrentSong;
    /**
     * Index of the current song inside mSongs. It starts at 0 and changes only through
     * updateCurrentSongPosition, which never stores -1.
     */
    private int mCurrentSongPosition;
    /**
     * Bound as IsAddOrRemoveSongPossible; false only while the playlist keyed "MyTracks" is
     * playing.
     */
    private boolean IsAddOrRemoveSongPossible;
    private boolean mIsSongSavedInMyTracks;
    private boolean mIsShuffled;
    private String mElapsedTime;
    private String mTotalTime;
    /**
     * Taken from the attached layout; its max and progress are both in whole seconds.
     */
    private SeekBar mSeekBar;
    private Drawable mBackground;
    private String mPlaylistName;
    private Drawable mRepeatButtonIcon;
    private boolean mRepeatOneVisible;
    private boolean mRepeatSelected;

    //endregion Fields

    //region Getters

    public View getView() {
        return mView;
    }

    /**
     * Bound as "Background". It stays null until a blur callback in setupBackground delivers a
     * drawable, and stays null for good while the blur resource flag is false.
     */
    public Drawable getBackground() {
        return mBackground;
    }

    public String getPlaylistName() {
        return mPlaylistName;
    }

    /**
     * Property names raised by the setters match these getters without the get or is prefix, for
     * example "SongTitle" here and "RepeatOneVisible" for isRepeatOneVisible. Keep both in step
     * when renaming.
     */
    public String getSongTitle() {
        return mSongTitle;
    }

    public String getSongAuthor() {
        return mSongAuthor;
    }

    /**
     * Chosen by setRepeatState from the player's repeat type.
     */
    public Drawable getRepeatButtonIcon() {
        return mRepeatButtonIcon;
    }

    /**
     * True only for the SINGLE repeat type.
     */
    public boolean isRepeatOneVisible() {
        return mRepeatOneVisible;
    }

    /**
     * True for SINGLE and PLAYLIST, false for NONE.
     */
    public boolean isRepeatSelected() {
        return mRepeatSelected;
    }

    /**
     * Formatted text, not seconds; the seek-bar max is set separately in setTotalTime(int).
     */
    public String getTotalTime() {
        return mTotalTime;
    }

    public String getElapsedTime() {
        return mElapsedTime;
    }

    //endregion Getters

    //region Constructor

    public ViewmodelFullscreenPlayer(Activity activity, Interface iface) {
        // Logger, managers and player all come from the app-wide settings manager, so this view
        // model drives the same player as the rest of the app.
        mActivity = activity;
        mInterface = iface;
        mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
        mDailyAnalyticsHelper = mSettingsManager.getDailyAnalyticsHelper();
        mMusicManager = mSettingsManager.getMusicManager();
        mMusicPlayer = mSettingsManager.getMusicPlayer();
        // Both resource flags are read once per instance. While the cover-flow flag is false,
        // every cover-flow step below is skipped.
        mIsShuffleEnabled = mActivity.getResources().getBoolean(R.bool.mediaPlayback_shuffle_enabled);
        mIsCoverFlowEnabled = mActivity.getResources().getBoolean(R.bool.fullscreenPlayer_coverFlowEnabled);

        // Cover images show the song placeholder for empty URLs and failed loads and are cached in
        // memory and on disk. They are decoded as RGB_565, which uses half the bytes per pixel of
        // ARGB_8888, and fade in over 300 ms.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_song_placeholder)
                .showImageOnFail(R.drawable.ic_song_placeholder)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Repeat state is read before the subscriptions start, so the bound repeat properties are
        // valid from the first binding.
        setRepeatState();
        // This works in the constructor because field initializers, including RequestPlaySubject
        // and the listeners declared further down, run before the constructor body.
        setupSubscriptions();
    }

    private void setupSubscriptions() {
        // The playlist stream is subscribed first. If both streams deliver a value on subscribe,
        // mSongs is already filled when the current song's position is looked up.
        setupMusicPlayerCurrentPlaylistSubscription();
        setupMusicPlayerCurrentSongSubscription();
        setupMusicPlayerCurrentProgressSubscription();
        setupRequestPlaySubscription();
    }

    @Override
    public void dispose() {
        // Each subscription is nulled after unsubscribing, so calling dispose a second time skips
        // it.
        if (mRequestPlaySubscription != null) {
            mRequestPlaySubscription.unsubscribe();
            mRequestPlaySubscription = null;
        }
        if (mMusicPlayerCurrentProgressSubscription != null) {
            mMusicPlayerCurrentProgressSubscription.unsubscribe();
            mMusicPlayerCurrentProgressSubscription = null;
        }
        if (mMusicPlayerCurrentSongSubscription != null) {
            mMusicPlayerCurrentSongSubscription.unsubscribe();
            mMusicPlayerCurrentSongSubscription = null;
        }
        if (mMusicPlayerCurrentPlaylistSubscription != null) {
            mMusicPlayerCurrentPlaylistSubscription.unsubscribe();
            mMusicPlayerCurrentPlaylistSubscription = null;
        }
        // The host reference is released, and nothing in this class sets it again.
        mInterface = null;
    }

    public void setView(View view) {
        // Passing the view already attached is a no-op, so listeners and galleries are not
        // rebuilt.
        if (view == mView) {
            return;
        }

        // When leaving an old layout, the seek-bar listener is detached and the cached gallery
        // views and adapters are dropped. The lazy getters then look them up again in the new
        // layout.
        if (mView != null) {
            mSeekBar.setOnSeekBarChangeListener(null);
            mCoverGalleryPager = null;
            mCoverGalleryAdapter = null;
            mFancyCoverFlowGallery = null;
            mFancyCoverFlowAdapter = null;
        }

        mView = view;

        if (mView != null) {
            // The new layout must contain R.id.seekBar. Progress and elapsed time start at zero
            // until the next progress tick arrives.
            mSeekBar = (SeekBar) mView.findViewById(R.id.seekBar);
            mSeekBar.setProgress(0);
            setElapsedTime(DateTimeConversions.secondsToTime(mActivity, 0));
            mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
            // Song info, background and galleries are replayed from cached state, so a layout
            // attached late still shows the song that is already playing.
            setSongInfo(mCurrentSong);
            setupBackground(mCurrentSong);
            resetGalleriesAndAdapters();
        }
    }

    public void updateContentsOnFullPlayerShown() {
        // Runs when the player panel expands. Text, background and cover position are refreshed
        // from mCurrentSong, and a "FullPlayer" page view goes to the analytics handler.
        mLogger.debug("mSlidingUpPanelLayoutListener onPanelExpanded");
        setSongInfo(mCurrentSong);
        setupBackground(mCurrentSong);
        // Needs an attached layout, since the gallery getters look views up in mView. The position
        // is found by song identity in mSongs rather than taken from mCurrentSongPosition.
        setCoverGalleriesPosition(SongUtils.indexOfQueenSong(mSongs, mCurrentSong));
        AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(
                "FullPlayer"));
    }

    private void setupBackground(QueenSong song) {
        // Does nothing while the blur resource flag is false, leaving mBackground as it was.
        if (mActivity.getResources().getBoolean(R.bool.fullPlayer_background_blur)) {
            String url = null;
            // A null song and QueenSong.Empty both pass a null URL, together with the placeholder
            // resource.
            if (song != null && song != QueenSong.Empty) {
                url = song.getCoverForDensity("large");
            }
            int blurRadius = mActivity.getResources().getInteger(R.integer.fullPlayer_background_blurRadius);
            BlurManager.getInstance().getBlur(url, R.drawable.ic_song_placeholder, blurRadius, new BlurManager.BlurListener() {
                @Override
                public void onBlurFailed(@Nullable String url, @DrawableRes int fallbackDrawableResId) {
                    mLogger.warning("setupBackground: failed to blur cover, url = " + url + ", fallbackDrawableResId = " + fallbackDrawableResId);
                    // Any blur failure shows the fixed header drawable, not the fallback id
                    // reported to the callback.
                    mBackground = ContextCompat.getDrawable(mActivity, R.drawable.discovery_playlist_header);
                    raisePropertyChanged("Background");
                }

                @Override
                public void onBlurReady(@NonNull BitmapDrawable coverDrawable) {
                    mBackground = coverDrawable;
                    raisePropertyChanged("Background");
                }
            });
        }
    }
    //endregion Constructor

    //region Actions

    //region Action: Close

    public boolean canClose() {
        // Always true, so the close command is never disabled.
        return true;
    }

    public void doClose(View v) {
        // Uses the Interface given to the constructor; dispose clears it.
        mInterface.hideFullscreenPlayer();
    }

    //endregion Action: Close

    //region Action: Playlist

    private void setupMusicPlayerCurrentPlaylistSubscription() {
        mMusicPlayerCurrentPlaylistSubscription = mMusicPlayer.getCurrentPlaylistObservable()
                .filter(new Func1<PlaylistMusicPlayerPlaylist, Boolean>() {
                    @Override
                    public Boolean call(PlaylistMusicPlayerPlaylist playerPlaylist) {
                        // Empty playlists are dropped here, so the last non-empty playlist stays
                        // shown.
                        return playerPlaylist.getSongs().size() > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PlaylistMusicPlayerPlaylist>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMusicPlayerCurrentPlaylistSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mMusicPlayerCurrentPlaylistSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(PlaylistMusicPlayerPlaylist playerPlaylist) {
                        String playlistKey = playerPlaylist.getKey();
                        List<?> songs = playerPlaylist.getSongs();
                        mLogger.debug("mMusicPlayerCurrentPlaylistSubscription: playlistKey = " + playlistKey + ", playlist = " + songs);
                        mCurrentPlaylistKey = playlistKey;
                        // Fields and galleries are updated from this callback, which runs on the
                        // main thread because of the observeOn above.
                        setPlaylistInfo(playerPlaylist.getName());

                        // Only the "MyTracks" key disables adding or removing; every other key
                        // allows it.
                        setIsAddOrRemoveSongPossible(!playlistKey.equals("MyTracks"));

                        // Copied into a fresh ArrayList, so later changes to the player's list do
                        // not reach mSongs.
                        mSongs = new ArrayList<>(songs);
                        setIsShuffled(playerPlaylist.isShuffled());
                        // The position is recomputed against the new list before the galleries are
                        // rebuilt, so the pager is set to an index from the same list.
                        updateCurrentSongPosition("mMusicPlayerCurrentPlaylistSubscription");
                        resetGalleriesAndAdapters();
                    }
                });
    }

    private void setPlaylistInfo(String playlistName) {
        mPlaylistName = playlistName;
        raisePropertyChanged("PlaylistName");
    }

    //endregion Action: Playlist

    //region Action: Add or remove song

    public boolean canAddOrRemoveSong() {
        return true;
    }

    /**
     * Toggles the current song in My Tracks. A saved song is removed. Otherwise the song is added
     * with the source playlist key, but only when the manager reports room; if not, a "full" toast
     * shows and the state stays. The bound flag is set locally rather than re-read from the
     * manager.
     */
    public void doAddOrRemoveSong(View v) {
        if (mIsSongSavedInMyTracks) {
            mMusicManager.removeSongFromMyPlaylist(mCurrentSong);
            UiUtils.showSuperToast(mActivity, mActivity.getString(R.string.discovery_playlist_removeSong_message), R.drawable.ic_action_done, SuperToast.IconPosition.LEFT);
            setSongSavedInMyTracks(false);
        } else {
            if (mMusicManager.canAddSongToMyPlaylist()) {
                mMusicManager.addSongToMyPlaylist(mCurrentSong, mCurrentPlaylistKey);
                UiUtils.showSuperToast(mActivity, mActivity.getString(R.string.discovery_playlist_addSong_message), R.drawable.ic_action_done, SuperToast.IconPosition.LEFT);
                setSongSavedInMyTracks(true);
            } else {
                UiUtils.showSuperToast(mActivity, mActivity.getString(R.string.discovery_playlist_myPlaylist_full), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
            }
        }
    }

    private void setSongInfo(QueenSong song) {
        // A null song and QueenSong.Empty both reset the properties to blank text, zero time and
        // not-saved.
        if (song != null && song != QueenSong.Empty) {
            setSongTitle(song.getTitle());
            setSongAuthor(song.getMainArtist().getName());
            setTotalTime(song.getDuration());
            // The long overload asks the music manager whether this id is saved.
            setSongSavedInMyTracks(song.getId());
        } else {
            setSongTitle("");
            setSongAuthor("");
            setTotalTime(0);
            setSongSavedInMyTracks(false);
        }
    }

    private void setSongTitle(String songTitle) {
        mSongTitle = songTitle;
        raisePropertyChanged("SongTitle");
    }

    private void setSongAuthor(String songAuthor) {
        mSongAuthor = songAuthor;
        raisePropertyChanged("SongAuthor");
    }

    public boolean getIsAddOrRemoveSongPossible() {
        return IsAddOrRemoveSongPossible;
    }

    public void setIsAddOrRemoveSongPossible(boolean isAddOrRemoveSongPossible) {
        IsAddOrRemoveSongPossible = isAddOrRemoveSongPossible;
        raisePropertyChanged("IsAddOrRemoveSongPossible");
    }

    public boolean getIsSongSavedInMyTracks() {
        return mIsSongSavedInMyTracks;
    }

    public void setSongSavedInMyTracks(long queenSongId) {
        // Looks up the saved state by song id, then forwards to the boolean overload, which raises
        // the bound property.
        boolean isSongSavedInMyTracks = mMusicManager.isSongInMyPlaylist(queenSongId);
        mLogger.debug("queenSongId = " + queenSongId
                + ", isSongSavedInMyTracks = " + isSongSavedInMyTracks
        );
        setSongSavedInMyTracks(isSongSavedInMyTracks);
    }

    public void setSongSavedInMyTracks(boolean isSongSavedInMyTracks) {
        mIsSongSavedInMyTracks = isSongSavedInMyTracks;
        raisePropertyChanged("IsSongSavedInMyTracks");
    }

    //endregion Action: Add or remove song

    //region Action: Repeat

    private void setRepeatState() {
        // Maps each repeat type to its icon. The two booleans below are derived from the same
        // player value.
        switch (mMusicPlayer.getPlaylistPlayerRepeatType()) {
            case NONE:
                mRepeatButtonIcon = ContextCompat.getDrawable(mActivity, R.drawable.media_playlist_repeat);
                break;

            case SINGLE:
                mRepeatButtonIcon = ContextCompat.getDrawable(mActivity, R.drawable.media_playlist_repeat1_selected);
                break;

            case PLAYLIST:
                mRepeatButtonIcon = ContextCompat.getDrawable(mActivity, R.drawable.media_playlist_repeat_selected);
                break;
        }
        mRepeatOneVisible = mMusicPlayer.getPlaylistPlayerRepeatType() == IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.SINGLE;
        mRepeatSelected = mMusicPlayer.getPlaylistPlayerRepeatType() != IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.NONE;

        // All three properties are raised together, so binding sees one consistent repeat state.
        raisePropertyChanged("RepeatButtonIcon");
        raisePropertyChanged("RepeatOneVisible");
        raisePropertyChanged("RepeatSelected");
    }

    public boolean canRepeat() {
        return true;
    }

    public void doRepeat() {
        // The analytics event is sent before the player's repeat type changes.
        sendDailyRepeatAnalytics();
        // Cycles NONE to SINGLE to PLAYLIST and back to NONE. For example, a tap in SINGLE sets
        // PLAYLIST, and setRepeatState then shows the repeat_selected icon with RepeatOneVisible
        // false and RepeatSelected true.
        switch (mMusicPlayer.getPlaylistPlayerRepeatType()) {
            case NONE:
                mMusicPlayer.setPlaylistPlayerRepeatType(IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.SINGLE);
                break;

            case SINGLE:
                mMusicPlayer.setPlaylistPlayerRepeatType(IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.PLAYLIST);
                break;

            case PLAYLIST:
                mMusicPlayer.setPlaylistPlayerRepeatType(IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.NONE);
                break;
        }
        // State is re-read from the player rather than from the switch, so the UI shows whatever
        // type the player ended up with.
        setRepeatState();
    }

    private void sendDailyRepeatAnalytics() {
        // Sends the repeat event only while the helper's repeat flag is false, then sets the flag.
        // Repeated taps produce a single event until the flag is reset.
        if (!mSettingsManager.getDailyAnalyticsHelper().repeat) {
            Map<String, Object> map = new HashMap<>();
            map.put("&ec", "client_action");
            map.put("&ea", "interaction");
            map.put("&el", "repeat");

            AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack(map));
            mSettingsManager.getDailyAnalyticsHelper().repeat = true;
        }
    }

    //endregion Action: Repeat

    //region Action: Shuffle

    public boolean getIsShuffleEnabled() {
        return mIsShuffleEnabled;
    }

    public boolean getIsShuffled() {
        return mIsShuffled;
    }

    private void setIsShuffled(boolean isShuffled) {
        mIsShuffled = isShuffled;
        raisePropertyChanged("IsShuffled");
    }

    public boolean canShuffle() {
        // Follows the resource flag only, not the current shuffle state.
        return mIsShuffleEnabled;
    }

    public void doShuffle(Object obj) {
        // Asks the player to flip shuffle. mIsShuffled changes only when the player publishes the
        // resulting playlist, so the bound IsShuffled lags until then.
        mMusicPlayer.setPlaylistPlayerPlaylistShuffled(!mIsShuffled);
    }

    //endregion Action: Shuffle

    //region Action: Times

    private void setElapsedTime(String mElapsedTime) {
        this.mElapsedTime = mElapsedTime;
        raisePropertyChanged("ElapsedTime");
    }

    private void setTotalTime(int lengthInSeconds) {
        // Sets the formatted text and, with a layout attached, the seek-bar max in seconds, so
        // progress in seconds maps one to one. For example, a 215-second song gives max 215, and
        // progress 100 puts the thumb just under halfway.
        setTotalTime(DateTimeConversions.secondsToTime(mActivity, lengthInSeconds));
        if (mView != null) {
            mLogger.debug("setting seek bar max = " + lengthInSeconds);
            mSeekBar.setMax(lengthInSeconds);
        }
    }

    private void setTotalTime(String mTotalTime) {
        // Text only; the seek-bar max is left untouched.
        this.mTotalTime = mTotalTime;
        raisePropertyChanged("TotalTime");
    }

    //endregion Action: Times

    //region Action: Current Song

    private void setupMusicPlayerCurrentSongSubscription() {
        mMusicPlayerCurrentSongSubscription = mMusicPlayer.getCurrentSongObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenSong>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMusicPlayerCurrentSongSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMusicPlayerCurrentSongSubscription error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(QueenSong queenSong) {
                        mLogger.debug("mMusicPlayerCurrentSongSubscription: queenSong = " + ((queenSong == null) ? "null" : queenSong.toString()));
                        // The previous song is kept for an identity comparison after the position
                        // update.
                        QueenSong previousSong = mCurrentSong;
                        mCurrentSong = queenSong;
                        // True only when the song is found in mSongs at an index different from
                        // the stored one.
                        boolean updated = updateCurrentSongPosition("mMusicPlayerCurrentSongSubscription");
                        // Galleries move only with a layout attached and a real position change.
                        // mCurrentSongPosition is already updated, so the page selection this
                        // causes matches it and requestPlayPause ignores it.
                        if (updated && (mView != null)) {
                            setCoverGalleriesPosition(mCurrentSongPosition);
                            // This is a reference comparison: progress is zeroed only when a
                            // different song object arrives.
                            if (previousSong != mCurrentSong) {
                                // As song changed, set progress to zero
                                mSeekBar.setProgress(0);
                            }
                        }

                        // Text and background are refreshed on every emission, even when the
                        // position did not change or the song is not in mSongs.
                        setSongInfo(mCurrentSong);
                        setupBackground(mCurrentSong);
                    }
                });
    }

    private void setupMusicPlayerCurrentProgressSubscription() {
        // Progress
        mMusicPlayerCurrentProgressSubscription = mMusicPlayer.getPlaylistPlayerProgressInSecondsObservable()
                .subscribe(new Observer<Pair<Long, Integer>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMusicPlayerCurrentProgressSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mMusicPlayerCurrentProgressSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(Pair<Long, Integer> songIdAndProgressInSeconds) {
                        long songId = songIdAndProgressInSeconds.first;
                        int progressInSeconds = songIdAndProgressInSeconds.second;
                        mLogger.debug("mMusicPlayerCurrentProgressSubscription: songId = " + songId + ", progressInSeconds = " + progressInSeconds);
                        // The seek bar is touched only with a layout attached, while the
                        // elapsed-time text is always updated.
                        if (mView != null) {
                            mSeekBar.setProgress(progressInSeconds);
                        }
                        setElapsedTime(DateTimeConversions.secondsToTime(mActivity, progressInSeconds));
                        // Refresh the total time during the first seconds of playback
                        if (progressInSeconds < 10 && mCurrentSong != null) {
                            // Uses the text-only overload, so the seek-bar max set by setSongInfo
                            // stays. For example, ticks at 0 to 9 seconds refresh the total text,
                            // and ticks from 10 seconds on do not.
                            setTotalTime(DateTimeConversions.secondsToTime(mActivity, mCurrentSong.getDuration()));
                        }
                    }
                });
    }

    //endregion Action: Current Song

    //endregion Actions

    //region Song

    private void setupCoversUrls(List<Object> songs) {
        // Both URL lists are cleared and refilled in place, keeping index i matched to mSongs
        // index i. The medium list is left alone while cover flow is off.
        mCoversUrls.clear();
        if (mIsCoverFlowEnabled) {
            mFancyCoversUrls.clear();
        }
        for (Object obj : songs) {
            mCoversUrls.add(SongUtils.getSongCover(obj, "large"));
            if (mIsCoverFlowEnabled) {
                mFancyCoversUrls.add(SongUtils.getSongCover(obj, "medium"));
            }
        }
    }

    //endregion Song

    //region Cover Galleries

    private void resetGalleriesAndAdapters() {
        // URLs are rebuilt even without a layout, so they are ready when one attaches.
        setupCoversUrls(mSongs);

        if (mView != null) {
            // The pager is fetched first, so it exists before an adapter is set on it.
            getCoverGalleryPager();
            // On first use, the getter creates the adapter over mCoversUrls and sets it on the
            // pager; afterwards, the existing adapter receives the refreshed URLs.
            if (mCoverGalleryAdapter == null) {
                getCoverGalleryAdapter();
            } else {
                getCoverGalleryAdapter().setUrls(mCoversUrls);
            }

            if (mIsCoverFlowEnabled) {
                getFancyCoverFlowGallery();
                if (mFancyCoverFlowAdapter == null) {
                    getFancyCoverFlowAdapter();
                } else {
                    getFancyCoverFlowAdapter().setUrls(mFancyCoversUrls);
                }
            }

            // The index defaults to 0 with no songs or no current song; otherwise it is the
            // current song's index, found by id.
            int index = 0;
            if (mSongs.size() > 0 && mCurrentSong != null) {
                Object currentSongObj = SongUtils.findSongObjectById(mSongs, mCurrentSong.getId());
                index = mSongs.indexOf(currentSongObj);
            }

            mLogger.debug("resetGalleriesAndAdapters: mSongs = " + mSongs.size() + ", mCurrentSong = " + ((mCurrentSong != null) ? mCurrentSong.getId() : "null") + ", position = " + index);
            setCoverGalleriesPosition(index);
        }
    }

    private void setCoverGalleriesPosition(int position) {
        // Moving the pager can fire onPageSelected, which becomes a play request only while the
        // full player is visible.
        getCoverGalleryPager().setCurrentItem(position);
        if (mIsCoverFlowEnabled) {
            getFancyCoverFlowGallery().setSelection(position);
        }
    }

    //region Cover Galleries: Listeners

    private ViewTreeObserver.OnPreDrawListener mCoverGalleryPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Keeps the pager as tall as its width minus the horizontal padding on both sides; for
            // example, width 1080 and padding 60 give height 960. Returning false cancels this
            // frame so the new layout params apply, and once the heights match the listener
            // removes itself and lets drawing proceed.
            int actualHeight = mCoverGalleryPager.getHeight();
            int paddingHorizontal = mActivity.getResources().getDimensionPixelOffset(R.dimen.fragment_fullscreenPlayer_coverGallery_item_image_paddingHorizontal);
            int expectedHeight = mCoverGalleryPager.getWidth() - paddingHorizontal * 2;
            if (actualHeight == expectedHeight) {
                mCoverGalleryPager.getViewTreeObserver().removeOnPreDrawListener(mCoverGalleryPreDrawListener);
                return true;
            } else {
                ViewGroup.LayoutParams layoutParams = mCoverGalleryPager.getLayoutParams();
                layoutParams.height = expectedHeight;
                mCoverGalleryPager.setLayoutParams(layoutParams);
                return false;
            }
        }
    };

    private ViewPager.OnPageChangeListener mCoverGalleryPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mLogger.debug("mCoverGalleryPagerListener: position = " + position);
            // Selections while the player is hidden, such as those from setCurrentItem, produce no
            // play request and no analytics.
            if (mInterface.isFullPlayerVisible()) {
                // The position goes through the debounced subject, not straight to the player, so
                // fast swipes end in a single request.
                RequestPlaySubject.onNext(position);
                sendDailyCoverGalleryAnalytics();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private AdapterView.OnItemClickListener mFancyCoverFlowItemClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Cover-flow clicks skip the visibility check that the pager listener applies.
            RequestPlaySubject.onNext(position);
            sendDailyFancyCoverGalleryAnalytics();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks only when the finger lifts, using progress in seconds; dragging itself sends
            // nothing.
            mMusicPlayer.requestPlaylistPlayerSeek(seekBar.getProgress());
        }
    };

    //endregion Cover Galleries: Listeners

    //region Cover Gallery

    private ViewPager getCoverGalleryPager() {
        // Created lazily: the first call finds R.id.cover_gallery in mView and configures it.
        // setView clears the cache, so the next call uses the new layout.
        if (mCoverGalleryPager == null) {
            mCoverGalleryPager = (ViewPager) mView.findViewById(R.id.cover_gallery);

            Resources resources = mActivity.getResources();
            int paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.fragment_fullscreenPlayer_coverGallery_item_image_paddingHorizontal);
            int itemGap = resources.getDimensionPixelOffset(R.dimen.fragment_fullscreenPlayer_coverGallery_item_gap);
            // The negative margin pulls neighbouring pages over each other's padding, leaving
            // itemGap between images; for example, padding 40 and gap 10 give a margin of -70.
            int pageMargin = -2 * paddingHorizontal + itemGap;
            mCoverGalleryPager.setPageMargin(pageMargin);
            // The offscreen limit is half the playlist size at creation, for example 4 for 9
            // songs. It is not recomputed when a new playlist arrives.
            mCoverGalleryPager.setOffscreenPageLimit(mSongs.size() / 2);
            mCoverGalleryPager.getViewTreeObserver().addOnPreDrawListener(mCoverGalleryPreDrawListener);
            mCoverGalleryPager.setOnPageChangeListener(mCoverGalleryPagerListener);
        }
        return mCoverGalleryPager;
    }

    private FullScreenPlayerImagePagerAdapter getCoverGalleryAdapter() {
        if (mCoverGalleryAdapter == null) {
            mCoverGalleryAdapter = new FullScreenPlayerImagePagerAdapter(mActivity, mCoversUrls, mDisplayImageOptions);
            getCoverGalleryPager().setAdapter(mCoverGalleryAdapter);
            // A new adapter starts on the stored current-song index.
            getCoverGalleryPager().setCurrentItem(mCurrentSongPosition);
        }
        return mCoverGalleryAdapter;
    }

    private void sendDailyCoverGalleryAnalytics() {
        // Same once-per-flag pattern as the repeat event, using the big_cover_swipe flag.
        if (!mDailyAnalyticsHelper.big_cover_swipe) {
            Map<String, Object> map = new HashMap<>();
            map.put("&ec", "client_action");
            map.put("&ea", "interaction");
            map.put("&el", "big_cover_swipe");
            AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack(map));
            mDailyAnalyticsHelper.big_cover_swipe = true;
        }
    }

    //endregion Cover Gallery

    //region Fancy Cover Flow Gallery

    private FancyCoverFlow getFancyCoverFlowGallery() {
        // Returns null without touching the layout while cover flow is disabled, so callers check
        // mIsCoverFlowEnabled first.
        if (mIsCoverFlowEnabled) {
            if (mFancyCoverFlowGallery == null) {
                // With cover flow enabled, the layout must contain R.id.coverFlow.
                mFancyCoverFlowGallery = (FancyCoverFlow) mView.findViewById(R.id.coverFlow);
                mFancyCoverFlowGallery.setOnItemClickListener(mFancyCoverFlowItemClickedListener);
                // Unselected covers stay fully opaque but are drawn at half scale and 30 percent
                // saturation, with no rotation.
                mFancyCoverFlowGallery.setUnselectedAlpha(1.0f);
                mFancyCoverFlowGallery.setUnselectedSaturation(0.3f);
                mFancyCoverFlowGallery.setUnselectedScale(0.5f);
                mFancyCoverFlowGallery.setSpacing(1);
                mFancyCoverFlowGallery.setMaxRotation(0);
                mFancyCoverFlowGallery.setScaleDownGravity(0.5f);
                mFancyCoverFlowGallery.setActionDistance(Integer.MAX_VALUE);
            }
        }
        return mFancyCoverFlowGallery;
    }

    private CoverFlowAdapter getFancyCoverFlowAdapter() {
        if (mIsCoverFlowEnabled) {
            if (mFancyCoverFlowAdapter == null) {
                // The adapter is built over mFancyCoversUrls, the list refilled by
                // setupCoversUrls.
                mFancyCoverFlowAdapter = new CoverFlowAdapter(mActivity, mFancyCoversUrls);
                getFancyCoverFlowGallery().setAdapter(mFancyCoverFlowAdapter);
            }
        }
        return mFancyCoverFlowAdapter;
    }

    private void sendDailyFancyCoverGalleryAnalytics() {
        // Sends the small_cover_swipe event once while its flag is false, then sets the flag.
        if (!mDailyAnalyticsHelper.small_cover_swipe) {
            Map<String, Object> map = new HashMap<>();
            map.put("&ec", "client_action");
            map.put("&ea", "interaction");
            map.put("&el", "small_cover_swipe");
            AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack(map));
            mDailyAnalyticsHelper.small_cover_swipe = true;
        }
    }

    //endregion Fancy Cover Flow Gallery

    //endregion Cover Galleries

    private boolean updateCurrentSongPosition(String method) {
        // Stays -1 for a null song or QueenSong.Empty, and also when the song's object is not in
        // mSongs.
        int currentSongPosition = -1;
        if (mCurrentSong != null && mCurrentSong != QueenSong.Empty) {
            Object currentSongObj = SongUtils.findSongObjectById(mSongs, mCurrentSong.getId());
            currentSongPosition = mSongs.indexOf(currentSongObj);
        }

        mLogger.debug("by " + method + ": mCurrentSongPosition = " + mCurrentSongPosition + ", requestedPosition = " + currentSongPosition);
        // For example, with 2 stored: found 5 returns true and stores 5; found 2 returns false;
        // found -1 returns false and keeps 2.
        boolean shouldFullSync = currentSongPosition > -1 && mCurrentSongPosition != currentSongPosition;
        if (shouldFullSync) {
            mCurrentSongPosition = currentSongPosition;
        }
        return shouldFullSync;
    }

    //region Request song play or pause

    private final PublishSubject<Integer> RequestPlaySubject = PublishSubject.create();

    private void setupRequestPlaySubscription() {
        // Each new position restarts the wait, so only a position followed by debounceMillis of
        // quiet is emitted. The result is then moved to the main thread before it touches the
        // player.
        int debounceMillis = mActivity.getResources().getInteger(R.integer.playbackControlDebounceMillis);
        mRequestPlaySubscription = RequestPlaySubject
                .debounce(debounceMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("TOPS_PLAYBACK", "mRequestPlaySubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("TOPS_PLAYBACK", "mRequestPlaySubscription: error = " + e);
                    }

                    @Override
                    public void onNext(Integer position) {
                        mLogger.debug("TOPS_PLAYBACK", "mRequestPlaySubscription: position = " + position);
                        // Exceptions are logged here instead of escaping onNext, which under
                        // RxJava would end this subscription and drop later requests.
                        try {
                            requestPlayPause(position);
                        } catch (Exception e) {
                            mLogger.error("TOPS_PLAYBACK", "mRequestPlaySubscription: exception = " + e);
                        }
                    }
                });
    }

    private void requestPlayPause(Integer position) {
        // Positions at or above getMyTracksCapacity are ignored, as is any request while no songs
        // are loaded; for example, with capacity 50, position 50 does nothing.
        if (position < mMusicManager.getMyTracksCapacity() && !mSongs.isEmpty()) {
            // The current index is ignored, so this path never toggles the song already playing.
            if (mCurrentSongPosition != position) {
                mLogger.debug("TOPS_PLAYBACK", "different song selected, mCurrentSongPosition = " + mCurrentSongPosition + ", position = " + position);
                mMusicPlayer.requestPlaylistPlayerPlayPause(mCurrentPlaylistKey, position, true);
            }
        }
    }

    //endregion Request song play or pause
}
