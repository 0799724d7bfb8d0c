/*
 * Backs the discovery screen for one playlist. It builds a song list with a parallax header, fills
 * it with the playlist's songs, and lets the user play, preview, shuffle and save single songs or
 * the whole playlist to My Tracks. The constructor wires everything in order: view creation, a
 * one-shot display of the first cached playlist map, then Rx subscriptions to login status,
 * scenario, My Tracks, server-visit state, config, user profile, playlist updates and both music
 * players. Those subscriptions keep a set of flags (logged in, premium, restricted, server visit
 * needed) that each user action checks before doing anything, and they raise property changes for
 * the bound views. dispose saves the list scroll state per playlist key and unsubscribes.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewModel;
import com.alterego.androidbound.interfaces.IViewBinder;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.DiscoveryPlaylistSongListAdapter;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.data.SubscriptionRestriction;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;
import com.quaravex.mmplaylistapp.data.PlaylistInfo;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.data.SongForPlaylist;
import com.quaravex.mmplaylistapp.dialogs.PopupDialog;
import com.quaravex.mmplaylistapp.fragments.FragmentDiscoveryPlaylistFlavorImpl;
import com.quaravex.mmplaylistapp.fragments.PremiumOverlayFragment;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleDialogListener;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.BlurManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SubscriptionsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.ui.SmartParallaxListView;
import com.quaravex.mmplaylistapp.utils.DateTimeConversions;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.util.ArrayList;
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
 * Each name passed to raisePropertyChanged matches a public getter here with the get prefix
 * dropped, so renaming a getter means renaming the string too.
 */
@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class ViewModelDiscoveryPlaylist extends ViewModel {
    // Flavor behaviour shared with the song list adapter; it also decides whether preview progress
    // is tracked.
    private FragmentDiscoveryPlaylistFlavorImpl mFlavor = new FragmentDiscoveryPlaylistFlavorImpl();
    private Activity mActivity;
    private SettingsManager mSettingsManager;
    private IAndroidLogger mLogger;
    private QueenApiManager mQueenApiManager;
    private SubscriptionsManager mSubscriptionsManager;
    private MyTracksManager mMyTracksManager;
    private MusicManager mMusicManager;
    private IPlaylistMusicPlayer mMusicPlayer;

    private SmartParallaxListView mSongList;
    private DiscoveryPlaylistSongListAdapter mSongListAdapter;

    // Access flags written by the subscriptions; updateRestrictionFlags derives mIsRestricted and
    // mShowInfoMessage from them, so each change to one of these is followed by a call to it.
    private boolean mIsLoggedIn;
    private boolean mHasPremiumAccess;
    // Set to true once the first subscription in the user's profile has a type id that matches one
    // of the playlist's restrictions.
    private boolean mHasSubscriptionTypeId;
    // True only when premium access and the shuffle resource flag both hold.
    private boolean mIsShuffleAvailable;
    private Scenario mScenario;
    private Subscription mScenarioSubscription;
    private Subscription mQueenConfigSubscription;

    private Subscription mUserStatusSubscription;
    private Subscription mMyTracksSubscription;
    private Subscription mDisplayServerVisitNeededSubscription;
    private Subscription mPlaylistSubscription;
    private Subscription mDisplayPlaylistOnceSubscription;
    private Subscription mUserProfileSubscription;

    // Set from the subscriptions manager; while it is true, starring, playing and shuffling show a
    // toast instead of acting.
    private boolean mServerVisitNeeded;

    // True only when the entry list is non-empty and every entry is saved in My Tracks; it decides
    // whether the header save action adds or removes.
    private boolean mIsPlaylistSavedInMyTracks;
    private QueenPlaylist mPlaylist;
    // Restriction text chosen in the config subscription; it is empty when the playlist has no
    // restrictions.
    private String mInfoMessage;
    private String mStarringNotAvailableMessage;

    // Lets the playlist subscription drop the first map it receives, because displayPlaylistOnce
    // renders that one.
    private boolean mIsFirstPlaylistUpdate = true;
    // Replaced as a whole by displayPlaylist, and the new list is handed to the adapter each time.
    private List<SongForPlaylist> mPlaylistEntries = new ArrayList<>();
    @SuppressWarnings("FieldCanBeLocal")
    private int mPlaylistDuration;
    // Read once from resources; when it is false, songs are only previewed through the single
    // player, even with premium access.
    private final boolean mFullStreamingPlayingEnabled;
    private boolean mIsShuffleEnabled;
    private boolean mIsShuffled;

    // True when the user has premium access, no subscription type of theirs matches the playlist's
    // restrictions, and the playlist allows preview for restricted users; it blocks saving and
    // full playback.
    private boolean mIsRestricted;
    private boolean mShowInfoMessage;


    private View mView;
    private Drawable mPlaylistHeaderBackground;
    // Public field set from playlist.isNewPlaylist() in the constructor, with a matching property
    // change.
    public boolean IsPlaylistBanderoleVisible;

    private Subscription mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription;
    private Subscription mUpdatePreviewSongOnSinglePlayerStateSubscription;
    private Subscription mUpdatePreviewProgressOnSinglePlayerProgressSubscription;
    // Id of the song the playlist player is playing from this playlist, or -1 when it is not
    // playing anything here; passed as the current song when shuffle is toggled.
    private long mPlaylistPlayerSongId;

    // song list states per playlist key, restored when the playlist is displayed again
    private static Map<String, Parcelable> sSongListStates = new HashMap<>();

    public IAndroidLogger getLogger() {
        return mLogger;
    }

    // mPlaylist must be assigned before the banner and header background read it. createView must
    // run before displayPlaylistOnce, because that method restores state into mSongList and feeds
    // the adapter. The subscriptions come last, since several of them push into the adapter that
    // createView creates.
    public ViewModelDiscoveryPlaylist(IViewBinder binder, Activity activity, QueenPlaylist playlist) {
        mIsLoggedIn = false;
        mHasPremiumAccess = false;
        mIsPlaylistSavedInMyTracks = false;

        mActivity = activity;
        // The managers come from the application's settings manager; only the Queen API manager is
        // a separate singleton.
        mSettingsManager = MainApplication.getMainApplication().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
        setLogger(mLogger);

        mQueenApiManager = QueenApiManager.getInstance();
        mSubscriptionsManager = mSettingsManager.getSubscriptionsManager();
        mMyTracksManager = mSettingsManager.getMyTracksManager();
        mMusicManager = mSettingsManager.getMusicManager();
        mMusicPlayer = mSettingsManager.getMusicPlayer();

        // Both flags are resource values that are read once here and do not change for the life of
        // this instance.
        mFullStreamingPlayingEnabled = mActivity.getResources().getBoolean(R.bool.full_streaming_playing);
        mIsShuffleEnabled = mActivity.getResources().getBoolean(R.bool.mediaPlayback_shuffle_enabled);

        mPlaylist = playlist;
        setIsPlaylistBanderoleVisible(playlist.isNewPlaylist());
        setupPlaylistHeaderBackground();

        createView(binder);
        displayPlaylistOnce();
        setupSubscriptions();
    }

    public View getView() {
        return mView;
    }

    public Drawable getPlaylistHeaderBackground() {
        return mPlaylistHeaderBackground;
    }

    // Both layouts are inflated through the binder with this view model as the source, so bindings
    // in the header resolve against this class as well. The adapter receives the current entry
    // list (empty at this point) and the flavor. ButterKnife.inject then attaches the header save
    // click handler; a view that is required but absent makes it throw.
    private void createView(IViewBinder binder) {
        mView = binder.inflate(mActivity, this, R.layout.fragment_discovery_playlist, null);
        View v;

        // song list
        mSongList = (SmartParallaxListView) mView.findViewById(R.id.discovery_playlist_songList);
        v = binder.inflate(mActivity, this, R.layout.fragment_discovery_playlist_header, null);
        mSongList.addParallaxedHeaderView(v);

        mSongListAdapter = new DiscoveryPlaylistSongListAdapter(mActivity, this, mFlavor);
        mSongListAdapter.setSongs(mPlaylistEntries);
        mSongList.setAdapter(mSongListAdapter);

        ButterKnife.inject(this, mView);
    }

    // Every observer here receives on the main thread, so the flags it writes are read and written
    // on one thread. Errors are only logged; an error ends that Rx subscription, and the related
    // flags keep their last values.
    private void setupSubscriptions() {
        mUserStatusSubscription = mSettingsManager.getAuthenticationManager().getUserStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("UserStatusSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("UserStatusSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                        mLogger.debug("UserStatusSubscription: userStatusCode = " + userStatusCode);
                        // Any status other than LOGGED_IN counts as logged out.
                        mIsLoggedIn = (userStatusCode == AuthenticationManager.UserStatusCode.LOGGED_IN);
                        updateRestrictionFlags();
                    }
                });

        mScenarioSubscription = ScenarioManager.getInstance().getScenarioCachingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mScenarioSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mScenarioSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        mLogger.debug("mScenarioSubscription: scenario = " + scenario);
                        mScenario = scenario;

                        // The scenario decides premium access, which in turn gates shuffle and
                        // feeds the restriction flags.
                        mHasPremiumAccess = scenario.isHasPremiumAccess();
                        mStarringNotAvailableMessage = scenario.getStarSongMessage();

                        mIsShuffleAvailable = mHasPremiumAccess && mIsShuffleEnabled;
                        raisePropertyChanged("IsShuffleAvailable");

                        updateRestrictionFlags();
                    }
                });

        // distinctUntilChanged skips equal consecutive lists. On each new list the saved state is
        // recomputed from the entries' own flags; the received songs are used only for the log.
        mMyTracksSubscription = mMyTracksManager.getMyTracksSubject()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Observer<List<SongForMyTracks>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mMyTracksSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mMyTracksSubscription: error = " + e.getMessage());
                    }

                    @Override
                    public void onNext(List<SongForMyTracks> songs) {
                        mLogger.info("mMyTracksSubscription: received songs size = " + songs.size());
                        setIsPlaylistSavedInMyTracks();
                    }
                });
        // Only stores the flag; it takes effect on the next user action.
        mDisplayServerVisitNeededSubscription = mSubscriptionsManager.getServerVisitNeededObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() { mLogger.debug("mDisplayServerVisitNeededSubscription");}

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mDisplayServerVisitNeededSubscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(final Boolean serverVisitNeeded) {
                        mLogger.debug("mDisplayServerVisitNeededSubscription: serverVisitNeeded = " + serverVisitNeeded);
                        mServerVisitNeeded = serverVisitNeeded;
                    }
                });


        // The config is fetched on the io scheduler and delivered on the main thread, where it
        // only selects mInfoMessage.
        mQueenConfigSubscription = mQueenApiManager.getConfigCachingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenConfigResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mQueenConfigSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mQueenConfigSubscription : error = " + e.toString());
                    }

                    @Override
                    public void onNext(QueenConfigResponse queenConfig) {
                        mLogger.debug("mQueenConfigSubscription, queenConfig = " + queenConfig);

                        // The info message key of the first restriction is compared with every
                        // other key. Differing keys, an empty key, a key missing from the text
                        // resources, or a missing language all fall back to the generic restricted
                        // string. For example, keys "a" and "a" with a resource of {"en": text} on
                        // an English device yield text, while keys "a" and "b" yield the fallback.
                        if (mPlaylist.getSubscriptionRestrictions().length > 0) {
                            String infoMessage = mPlaylist.getSubscriptionRestrictions()[0].getInfoMessage();
                            boolean infoMessagesAreDifferent = false;
                            for(SubscriptionRestriction restriction : mPlaylist.getSubscriptionRestrictions() ) {
                                if (!infoMessage.equals(restriction.getInfoMessage())) {
                                    infoMessagesAreDifferent = true;
                                    break;
                                }
                            }
                            if (infoMessagesAreDifferent) {
                                infoMessage = "";
                            }
                            if (infoMessage.isEmpty()) {
                                mInfoMessage = mActivity.getString(R.string.discovery_playlist_restrictedInfoMessage);
                            } else {
                                if (queenConfig.getTextResources().containsKey(infoMessage)) {
                                    QueenConfigResponse.TextResource textResource = (QueenConfigResponse.TextResource) queenConfig.getTextResources().get(infoMessage);
                                    // Locale.getLanguage gives a lowercase language code such as
                                    // "en", which is the key used in the text resource.
                                    if (textResource.containsKey(Locale.getDefault().getLanguage())) {
                                        mInfoMessage = textResource.get(Locale.getDefault().getLanguage());
                                    } else {
                                        mInfoMessage = mActivity.getString(R.string.discovery_playlist_restrictedInfoMessage);
                                    }
                                } else {
                                    mInfoMessage = mActivity.getString(R.string.discovery_playlist_restrictedInfoMessage);
                                }
                            }
                        } else {
                            // With no restrictions the message is empty, yet ShowInfoMessage can
                            // still be true for a logged-out user.
                            mInfoMessage = "";
                        }
                        raisePropertyChanged("InfoMessage");
                    }
                });


        // Only the first subscription in the profile is checked: its type id is compared with each
        // restriction's subscription type id, and a match sets mHasSubscriptionTypeId. With no
        // subscriptions the flag keeps its value. The restriction flags are recomputed in either
        // case.
        mUserProfileSubscription = mSettingsManager.getUserManager().getUserProfileObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mUserProfileSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mUserProfileSubscription : error = " + e.toString());
                    }

                    @Override
                    public void onNext(UserInfoResponse userInfoResponse) {
                        mLogger.debug("mUserProfileSubscription, userInfoResponse = " + userInfoResponse);
                        if (userInfoResponse.getSubscriptions() != null && !userInfoResponse.getSubscriptions().isEmpty()) {
                            int userSubscriptionTypeId = ((UserSubscription) userInfoResponse.getSubscriptions().get(0)).getTypeId();
                            SubscriptionRestriction[] restrictions = mPlaylist.getSubscriptionRestrictions();
                            for (SubscriptionRestriction r : restrictions) {
                                if (userSubscriptionTypeId == r.getSubscriptionTypeId()) {
                                    mHasSubscriptionTypeId = true;
                                    break;
                                }
                            }
                        }

                        updateRestrictionFlags();
                    }
                });

        // These three subscriptions push into mSongListAdapter, which createView has already
        // created.
        setupPlaylistSubscription();

        setupSinglePlayerSubscriptions();
        setupUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription();
    }

    // Called whenever one of its input flags changes. For example, premium access with no matching
    // subscription type, on a playlist that allows preview for restricted users, makes
    // mIsRestricted true, so the info message shows even when the user is logged in. A logged-out
    // user always sees it. Only ShowInfoMessage is raised, because mIsRestricted has no getter.
    private void updateRestrictionFlags() {
        mIsRestricted = mHasPremiumAccess && !mHasSubscriptionTypeId && mPlaylist.isAllowPreviewForRestricted();
        mShowInfoMessage = !mIsLoggedIn || mIsRestricted;
        raisePropertyChanged("ShowInfoMessage");
    }

    // Saves the list's scroll state under the playlist key before the list is dropped, so a later
    // view model for the same playlist can restore it in displayPlaylistOnce; the state map is
    // static and outlives this instance. The Rx subscriptions are then cancelled so that no
    // callback reaches the adapter or the view after they are nulled at the end.
    @Override
    public void dispose() {
        super.dispose();
        if (mSongList != null) {
            Parcelable songListState = mSongList.onSaveInstanceState();
            sSongListStates.put(mPlaylist.getPlaylistKey(), songListState);
        }

        if (mUserStatusSubscription != null) {
            mUserStatusSubscription.unsubscribe();
        }
        if (mUserProfileSubscription != null) {
            mUserProfileSubscription.unsubscribe();
        }
        if (mScenarioSubscription != null) {
            mScenarioSubscription.unsubscribe();
        }
        if (mMyTracksSubscription != null) {
            mMyTracksSubscription.unsubscribe();
        }
        if (mDisplayServerVisitNeededSubscription != null) {
            mDisplayServerVisitNeededSubscription.unsubscribe();
            mDisplayServerVisitNeededSubscription = null;
        }
        if (mPlaylistSubscription != null) {
            mPlaylistSubscription.unsubscribe();
            mPlaylistSubscription = null;
        }
        if (mDisplayPlaylistOnceSubscription != null) {
            mDisplayPlaylistOnceSubscription.unsubscribe();
            mDisplayPlaylistOnceSubscription = null;
        }
        if(mQueenConfigSubscription != null){
            mQueenConfigSubscription.unsubscribe();
            mQueenConfigSubscription = null;
        }

        disposeSinglePlayerSubscriptions();
        if (mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription != null) {
            mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription.unsubscribe();
            mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription = null;
        }

        // After the reset the view references are released; displayPlaylist checks mView before it
        // uses the adapter.
        ButterKnife.reset(this);
        mSongListAdapter = null;
        mSongList = null;
        mView = null;
    }

    // Counts the entities of the playlist passed to the constructor, not the loaded entries, so
    // the result does not change when updates arrive.
    public boolean getPlaylistContentAvailable() {
        return mPlaylist.getEntities().length > 0;
    }

    public String getPlaylistKey() {
        return mPlaylist.getPlaylistKey();
    }

    public String getPlaylistName() {
        return mPlaylist.getPlaylistName();
    }

    // Runs only when the blur resource flag is set. It asks BlurManager for a blurred cover, using
    // the placeholder as fallback and the configured radius. The result arrives in a callback,
    // possibly after construction, so each outcome raises PlaylistHeaderBackground; on failure a
    // fixed header drawable is used instead. With blur disabled the background stays null.
    private void setupPlaylistHeaderBackground() {
        if (mActivity.getResources().getBoolean(R.bool.discovery_playlist_header_cover_blur)){
            int blurRadius = mActivity.getResources().getInteger(R.integer.discovery_playlist_header_cover_blurRadius);
            BlurManager
                    .getInstance()
                    .getBlur(mPlaylist.getCoverUrl(),
                            R.drawable.ic_song_placeholder,
                            blurRadius,
                            new BlurManager.BlurListener() {
                                @Override
                                public void onBlurReady(@NonNull BitmapDrawable drawable) {
                                    mPlaylistHeaderBackground = drawable;
                                    raisePropertyChanged("PlaylistHeaderBackground");
                                }

                                @Override
                                public void onBlurFailed(@Nullable String imageUrl, @DrawableRes int fallbackImageRes) {
                                    mLogger.warning("setupPlaylistHeaderBackground: failed to blur cover, url = " + imageUrl + ", fallbackDrawableResId = " + fallbackImageRes);
                                    mPlaylistHeaderBackground = ContextCompat.getDrawable(mActivity, R.drawable.discovery_playlist_header);
                                    raisePropertyChanged("PlaylistHeaderBackground");
                                }
                            });
        }
    }


    public String getCoverUrl() {
        return mPlaylist.getCoverUrl();
    }

    private void setIsPlaylistBanderoleVisible(boolean isPlaylistBanderoleVisible) {
        IsPlaylistBanderoleVisible = isPlaylistBanderoleVisible;
        raisePropertyChanged("IsPlaylistBanderoleVisible");
    }

    // Reads the current entry count; setPlaylistSize only raises the change so that the bindings
    // call this method again.
    public String getPlaylistSize() {
        return DateTimeConversions.getPlaylistSizeString(mActivity, mPlaylistEntries.size());
    }
    private void setPlaylistSize() {
        raisePropertyChanged("PlaylistSize");
    }


    public String getPlaylistDuration() {
        return DateTimeConversions.getPlaylistDurationString(mActivity, mPlaylistDuration, mActivity.getResources().getBoolean(R.bool.discovery_playlist_durationLongFormat));
    }
    // Sums the durations of the loaded entries; for example, songs of 180, 200 and 220 give 600.
    // The total is stored and both the duration and the combined size-and-duration properties are
    // notified.
    private void setPlaylistDuration() {
        int duration = 0;
        for (SongForPlaylist e : mPlaylistEntries) {
            duration += e.getPlaylistEntry().getSong().getDuration();
        }
        setPlaylistDuration(duration);
    }
    private void setPlaylistDuration(int playlistDuration) {
        mPlaylistDuration = playlistDuration;
        raisePropertyChanged("PlaylistDuration");
        raisePropertyChanged("PlaylistSizeAndDuration");
    }

    // Uses the same long-format resource flag as getPlaylistDuration, together with the current
    // entry count.
    public String getPlaylistSizeAndDuration() {
        return DateTimeConversions.getPlaylistSizeAndDurationString(mActivity, mPlaylistEntries.size(), mPlaylistDuration, mActivity.getResources().getBoolean(R.bool.discovery_playlist_durationLongFormat));
    }


    public String getInfoMessage() {
        return mInfoMessage;
    }

    public boolean getShowInfoMessage() {
        return mShowInfoMessage;
    }



    public boolean getIsShuffleAvailable() {
        return mIsShuffleAvailable;
    }

    public boolean getIsShuffled() {
        return mIsShuffled;
    }
    private void setIsShuffled(boolean isShuffled) {
        mIsShuffled = isShuffled;
        raisePropertyChanged("IsShuffled");
    }

    public boolean getIsPlaylistSavedInMyTracks() {
        return mIsPlaylistSavedInMyTracks;
    }

    // Counts the entries flagged as saved and reports the playlist as saved only when all of them
    // are; an empty list counts as not saved. For example, 4 saved out of 5 gives false, and 5 out
    // of 5 gives true.
    public void setIsPlaylistSavedInMyTracks() {
        boolean isSaved = false;

        if (mPlaylistEntries.size() != 0) {
            int i = 0;
            for (SongForPlaylist e : mPlaylistEntries) {
                i = e.isSongSavedInMyTracks() ? i + 1 : i;
            }
            mLogger.debug("saved songs in playlist = " + i + " for playlist = " + mPlaylist.getPlaylistName());
            if (i == mPlaylistEntries.size()) {
                isSaved = true;
            }
        }


        setIsPlaylistSavedInMyTracks(isSaved);
    }
    // Stores the value and notifies without looking at the entries; callers use it when they
    // already know the result.
    public void setIsPlaylistSavedInMyTracks(boolean savedInMyTracks) {
        this.mIsPlaylistSavedInMyTracks = savedInMyTracks;
        raisePropertyChanged("IsPlaylistSavedInMyTracks");
    }


    // Takes only the first map from the cached playlists observable and renders it, then applies
    // any scroll state that dispose saved for this playlist key. The state is applied only once
    // the adapter holds the songs it refers to. There is no observeOn here, so onNext runs on
    // whatever thread the observable emits on.
    private void displayPlaylistOnce() {
        mDisplayPlaylistOnceSubscription = mQueenApiManager.getQueenPlaylistsOrderedCachingObservable()
                .take(1)
                .subscribe(new Observer<Map<String, PlaylistInfo<QueenPlaylistEntry>>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("displayPlaylistOnce");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("displayPlaylistOnce: error = " + e);
                    }

                    @Override
                    public void onNext(Map<String, PlaylistInfo<QueenPlaylistEntry>> playlistsMap) {
                        mLogger.debug("displayPlaylistOnce");
                        displayPlaylist(playlistsMap);

                        // restore song list state after displaying data
                        Parcelable savedSongListState = sSongListStates.get(mPlaylist.getPlaylistKey());
                        if (savedSongListState != null) {
                            mSongList.onRestoreInstanceState(savedSongListState);
                        }
                    }
                });

    }

    // Receives every later map so that the list follows changes such as a new shuffle order. The
    // filter clears mIsFirstPlaylistUpdate on its first call, so exactly the first map is dropped
    // and all later ones pass. The filter runs before observeOn, on the emitting thread.
    private void setupPlaylistSubscription() {
        mPlaylistSubscription = mQueenApiManager.getQueenPlaylistsOrderedCachingObservable()
                .filter(new Func1<Map<String, PlaylistInfo<QueenPlaylistEntry>>, Boolean>() {
                    @Override
                    public Boolean call(Map<String, PlaylistInfo<QueenPlaylistEntry>> playlistsMap) {
                        // skip the first playlist map update since it is handled by displayPlaylistOnce
                        boolean isNotFirstPlaylistUpdate = !mIsFirstPlaylistUpdate;
                        mIsFirstPlaylistUpdate = false;
                        if (!isNotFirstPlaylistUpdate) {
                            mLogger.debug("mPlaylistSubscription: skipped first playlist update");
                        }
                        return isNotFirstPlaylistUpdate;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, PlaylistInfo<QueenPlaylistEntry>>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mPlaylistSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mPlaylistSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(Map<String, PlaylistInfo<QueenPlaylistEntry>> playlistsMap) {
                        mLogger.debug("mPlaylistSubscription");
                        displayPlaylist(playlistsMap);
                    }
                });
    }

    // Looks up this playlist by key and rebuilds the entries, flagging each song that the music
    // manager already reports as in My Tracks. The list is assigned before size, duration and
    // saved state are recomputed, because all three read mPlaylistEntries. The shuffled state
    // comes from the playlist info. After dispose mView is null, so the adapter is not touched.
    private void displayPlaylist(Map<String, PlaylistInfo<QueenPlaylistEntry>> playlistsMap) {
        PlaylistInfo<QueenPlaylistEntry> playlist = playlistsMap.get(mPlaylist.getPlaylistKey());
        List<SongForPlaylist> songs = new ArrayList<>();

        for (QueenPlaylistEntry entity : playlist.getSongs()) {
            boolean isSongSavedInMyTracks = mMusicManager.isSongInMyPlaylist(entity.getSong().getId());
            songs.add(new SongForPlaylist(entity, isSongSavedInMyTracks));
        }
        mPlaylistEntries = songs;
        setPlaylistSize();
        setPlaylistDuration();
        setIsPlaylistSavedInMyTracks();
        setIsShuffled(playlist.isShuffled());
        if (mView != null) {
            mSongListAdapter.setSongs(mPlaylistEntries);
        }
    }




    // Returns true unconditionally, so this check never disables the header save action.
    public boolean canAddOrRemoveWholePlaylistMyTracks() {
        return true;
    }

    // Checks run in this order. A pending server visit blocks everything. Without premium access,
    // resource flags choose the premium overlay, a popup dialog (code 2 with a login button when
    // login is enabled and the user is logged out, otherwise code 6) or a toast. A restricted
    // playlist shows mInfoMessage. Only after these does the action toggle: a fully saved playlist
    // is removed; otherwise free space is checked and songs are added.
    @OnClick(R.id.discovery_playlist_header_save)
    public void doAddOrRemoveWholePlaylistMyTracks() {
        if (mServerVisitNeeded) {
            UiUtils.showSuperToast(mActivity,
                    mActivity.getString(R.string.discovery_playlist_serverVisitNeeded_star_playlists),
                    R.drawable.ic_action_error,
                    SuperToast.IconPosition.LEFT);
        } else {
            if (!mHasPremiumAccess) {
                if (mActivity.getResources().getBoolean(R.bool.discovery_launchSubscribeWhenNoSubscription)) {
                    if (mActivity.getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
                        showPremiumDialog();

                    } else {
                        if (mSettingsManager.isLoginLogoutEnabled() && !mIsLoggedIn) {
                            // The activity is cast to ISimpleDialogListener, so the hosting
                            // activity must implement it or this throws ClassCastException.
                            PopupDialog.newInstance(mActivity, (ISimpleDialogListener) mActivity,
                                    2,
                                    mStarringNotAvailableMessage,
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_login),
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_cancel)).show();
                        } else {
                            PopupDialog.newInstance(mActivity, (ISimpleDialogListener) mActivity,
                                    6,
                                    mStarringNotAvailableMessage,
                                    mActivity.getString(R.string.discovery_noSubscriptionDialog_yesButton),
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_cancel)).show();
                        }
                    }
                } else {
                    if (mActivity.getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
                        showPremiumDialog();

                    } else {
                        UiUtils.showSuperToast(mActivity,
                                mStarringNotAvailableMessage,
                                SuperToast.Icon.Dark.INFO,
                                SuperToast.IconPosition.LEFT);
                    }
                }
            } else {
                if (mIsRestricted) {
                    UiUtils.showSuperToast(mActivity,
                            mInfoMessage,
                            SuperToast.Icon.Dark.INFO,
                            SuperToast.IconPosition.LEFT);
                } else {
                    if (getIsPlaylistSavedInMyTracks()) {
                        // Removal also clears the flag on every local entry, so the refreshed
                        // adapter shows the change without waiting for a My Tracks emission.
                        mMusicManager.removePlaylistFromMyPlaylist(mPlaylistEntries);
                        setIsPlaylistSavedInMyTracks(false);
                        for (SongForPlaylist e : mPlaylistEntries) {
                            e.setSongSavedInMyTracks(false);
                        }
                        mSongListAdapter.notifyDataSetChanged();

                        UiUtils.showSuperToast(mActivity,
                                mActivity.getString(R.string.discovery_playlist_removePlaylist_message),
                                R.drawable.ic_action_done,
                                SuperToast.IconPosition.LEFT);
                    } else {
                        checkFreeSpaceAndAddPlaylist();
                    }
                }
            }
        }
    }

    private void checkFreeSpaceAndAddPlaylist() {
        int freeSpace = mMusicManager.getMyPlaylistFreeSpace();
        // A full list is refused outright. Otherwise only the first freeSpace entries not yet saved
        // are added. The whole playlist is marked saved only if all of those fit. For example, free
        // space 2 with 3 unsaved entries saves the first two of them and leaves the playlist unsaved.
        if (freeSpace <= 0) {
            UiUtils.showSuperToast(mActivity, mActivity.getString(R.string.discovery_playlist_myPlaylist_full), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        } else {
            // The success toast appears before the add call, whether or not every song fits.
            UiUtils.showSuperToast(mActivity, mActivity.getString(R.string.discovery_playlist_addPlaylist_message), R.drawable.ic_action_done, SuperToast.IconPosition.LEFT);

            mMusicManager.addPlaylistToMyPlaylist(mPlaylistEntries, freeSpace, mPlaylist.getPlaylistKey());

            int unsaved = 0;
            for (SongForPlaylist entry : mPlaylistEntries) {
                // The post-increment runs for every unsaved entry, so unsaved ends as the total
                // number of unsaved entries. With freeSpace 2 and unsaved A, B, C the checks are
                // 0<2, 1<2 and 2<2, so C stays unflagged and unsaved ends at 3.
                if (!entry.isSongSavedInMyTracks() && unsaved++ < freeSpace) {
                    entry.setSongSavedInMyTracks(true);
                }
            }
            if (unsaved <= freeSpace) {
                setIsPlaylistSavedInMyTracks(true);
            }
            mSongListAdapter.notifyDataSetChanged();
        }
    }

    // Chooses the player. With premium access, full streaming enabled and no restriction, the
    // playlist player plays the song within this playlist; otherwise the single player previews
    // it. Clicking the song that is already playing toggles play/pause without a connection check.
    // Starting a different song needs a connection; offline, an error toast is shown instead.
    public void onSongClicked(SongForPlaylist song) {
        QueenSong queenSong = song.getPlaylistEntry().getSong();
        mLogger.info("song = " + queenSong.getId() + " " + queenSong.getTitle() + ", mHasPremiumAccess = " + mHasPremiumAccess + ", mFullStreamingPlayingEnabled + " + mFullStreamingPlayingEnabled);
        if (mServerVisitNeeded) {
            UiUtils.showSuperToast(mActivity,
                    mActivity.getString(R.string.discovery_playlist_serverVisitNeeded_play_songs),
                    R.drawable.ic_action_error,
                    SuperToast.IconPosition.LEFT);
        } else {
            if (mHasPremiumAccess && mFullStreamingPlayingEnabled && !mIsRestricted) {

                if (mMusicPlayer.getPlaylistPlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PLAYING
                        && mMusicPlayer.isPlaylistPlayerPlayingPlaylistSong(mPlaylist.getPlaylistKey(), queenSong)) {

                    mMusicPlayer.requestPlaylistPlayerPlayPauseCurrentSongInPlaylist(true, PlaybackTrigger.USER);

                } else {
                    if (isDeviceOnline()) {
                        // indexOf matches with equals against mPlaylistEntries, and that position
                        // is passed to the playlist player together with the playlist key.
                        int songIndex = mPlaylistEntries.indexOf(song);
                        mMusicPlayer.requestPlaylistPlayerPlayPause(mPlaylist.getPlaylistKey(), songIndex, true);
                    } else {
                        UiUtils.showSuperToast(mActivity,
                                mActivity.getString(R.string.discovery_playlist_playbackStreaming_errorOnlyOnline),
                                R.drawable.ic_action_error,
                                SuperToast.IconPosition.LEFT);
                    }
                }
            } else {
                if (mMusicPlayer.getSinglePlayerState().isPlaying() && mMusicPlayer.isSinglePlayerPlayingPlaylistSong(mPlaylist.getPlaylistKey(), queenSong)) {

                    mMusicPlayer.requestSinglePlayerPlayPause(mPlaylist.getPlaylistKey(), queenSong, true, true);

                } else {
                    if (isDeviceOnline()) {
                        mMusicPlayer.requestSinglePlayerPlayPause(mPlaylist.getPlaylistKey(), queenSong, true, false);
                    } else {
                        UiUtils.showSuperToast(mActivity,
                                mActivity.getString(R.string.discovery_playlist_playbackStreamingPreview_errorOnlyOnline),
                                R.drawable.ic_action_error,
                                SuperToast.IconPosition.LEFT);
                    }
                }
            }
        }
    }

    public boolean isDeviceOnline() {
        return ConnectionManager.getInstance().isOnline();
    }


    // Returns the song's saved state after the action. It stays unchanged when any check blocks
    // the action or My Tracks is full, and it flips when the song is removed or added. The checks
    // match doAddOrRemoveWholePlaylistMyTracks. This method does not change the flag on song
    // itself; only the return value reports the new state.
    public boolean onSongSave(SongForPlaylist song) {
        boolean isSavedInMyTracks = song.isSongSavedInMyTracks();

        if (mServerVisitNeeded) {
            UiUtils.showSuperToast(mActivity,
                    mActivity.getString(R.string.discovery_playlist_serverVisitNeeded_star_songs),
                    R.drawable.ic_action_error,
                    SuperToast.IconPosition.LEFT);
        } else {
            if (!mHasPremiumAccess) {
                if (mActivity.getResources().getBoolean(R.bool.discovery_launchSubscribeWhenNoSubscription)) {
                    if (mActivity.getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
                        showPremiumDialog();

                    } else {
                        if (mSettingsManager.isLoginLogoutEnabled() && !mIsLoggedIn) {
                            PopupDialog.newInstance(mActivity, (ISimpleDialogListener) mActivity,
                                    2,
                                    mStarringNotAvailableMessage,
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_login),
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_cancel)).show();
                        } else {
                            PopupDialog.newInstance(mActivity, (ISimpleDialogListener) mActivity,
                                    6,
                                    mStarringNotAvailableMessage,
                                    mActivity.getString(R.string.discovery_noSubscriptionDialog_yesButton),
                                    mActivity.getString(R.string.discovery_notLoggedInDialog_button_cancel)).show();
                        }
                    }
                } else {
                    if (mActivity.getResources().getBoolean(R.bool.app_displayPremiumBanner)) {
                        showPremiumDialog();

                    } else {
                        UiUtils.showSuperToast(mActivity,
                                mStarringNotAvailableMessage,
                                SuperToast.Icon.Dark.INFO,
                                SuperToast.IconPosition.LEFT);
                    }
                }
            } else {
                if (mIsRestricted) {
                    UiUtils.showSuperToast(mActivity,
                            mInfoMessage,
                            SuperToast.Icon.Dark.INFO,
                            SuperToast.IconPosition.LEFT);
                } else {


                    QueenSong queenSong = song.getPlaylistEntry().getSong();

                    if (isSavedInMyTracks) {
                        mMusicManager.removeSongFromMyPlaylist(queenSong);
                        isSavedInMyTracks = false;

                        UiUtils.showSuperToast(mActivity,
                                mActivity.getString(R.string.discovery_playlist_removeSong_message),
                                R.drawable.ic_action_done,
                                SuperToast.IconPosition.LEFT);

                        // Once one song is removed the playlist can no longer be fully saved, so
                        // the flag is cleared directly.
                        setIsPlaylistSavedInMyTracks(false);
                    } else {
                        if (mMusicManager.canAddSongToMyPlaylist()) {
                            mMusicManager.addSongToMyPlaylist(queenSong, mPlaylist.getPlaylistKey());
                            isSavedInMyTracks = true;

                            UiUtils.showSuperToast(mActivity,
                                    mActivity.getString(R.string.discovery_playlist_addSong_message),
                                    R.drawable.ic_action_done,
                                    SuperToast.IconPosition.LEFT);

                            // Adding a song may complete the playlist, so the saved state is
                            // recomputed from the entries' flags.
                            setIsPlaylistSavedInMyTracks();
                        } else {
                            UiUtils.showSuperToast(mActivity,
                                    mActivity.getString(R.string.discovery_playlist_myPlaylist_full),
                                    SuperToast.Icon.Dark.INFO,
                                    SuperToast.IconPosition.LEFT);
                        }
                    }
                }
            }
        }
        return isSavedInMyTracks;
    }


    public boolean canShuffle() {
        return mIsShuffleAvailable;
    }

    // Asks the API manager to flip the shuffle state. It passes the current playlist song id, or
    // null when -1 shows that nothing from this playlist is playing. mIsShuffled is not changed
    // here; displayPlaylist sets it from the playlist info.
    public void doShuffle() {
        if (mServerVisitNeeded) {
            UiUtils.showSuperToast(mActivity,
                    mActivity.getString(R.string.discovery_playlist_serverVisitNeeded_shuffle_songs),
                    R.drawable.ic_action_error,
                    SuperToast.IconPosition.LEFT);
        } else {
            Long currentSongId = (mPlaylistPlayerSongId == -1L) ? null : mPlaylistPlayerSongId;
            mQueenApiManager.setPlaylistShuffled(mPlaylist.getPlaylistKey(), !mIsShuffled, currentSongId);
        }
    }



    // Preview state is always tracked; preview progress is tracked only when the flavor uses it,
    // so the progress subscription can stay null.
    private void setupSinglePlayerSubscriptions() {
        setupUpdatePreviewSongOnSinglePlayerStateSubscription();
        if (mFlavor.usesSongPreviewProgress()) {
            setupUpdatePreviewProgressOnSinglePlayerProgressSubscription();
        }
    }
    // distinctUntilChanged drops repeats of the same song id and state pair. Every change updates
    // the adapter's preview song. An ERROR state shows the online-only toast only for
    // PLAYBACK_START_TIMEOUT; other reasons show nothing.
    private void setupUpdatePreviewSongOnSinglePlayerStateSubscription() {
        mUpdatePreviewSongOnSinglePlayerStateSubscription = mMusicPlayer.getSinglePlayerStateObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.verbose("mUpdatePreviewSongOnSinglePlayerStateSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mUpdatePreviewSongOnSinglePlayerStateSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(Pair<Long, ISimpleMusicPlayer.PLAYER_STATE> songIdAndPlayerStatePair) {
                        long songId = songIdAndPlayerStatePair.first;
                        ISimpleMusicPlayer.PLAYER_STATE playerState = songIdAndPlayerStatePair.second;
                        mLogger.debug("mUpdatePreviewSongOnSinglePlayerStateSubscription: songId = " + songId + ", playerState = " + playerState);

                        mSongListAdapter.setPreviewSong(songId, playerState);


                        if (playerState == ISimpleMusicPlayer.PLAYER_STATE.ERROR) {
                            ISimpleMusicPlayer.ERROR_REASON errorReason = mMusicPlayer.getSinglePlayerErrorReason();
                            switch (errorReason) {
                                case PLAYBACK_START_TIMEOUT:
                                    UiUtils.showSuperToast(mActivity,
                                            mActivity.getString(R.string.discovery_playlist_playbackStreamingPreview_errorOnlyOnline),
                                            SuperToast.Icon.Dark.INFO,
                                            SuperToast.IconPosition.LEFT);
                                    break;
                            }
                        }
                    }
                });
    }
    // Passes only the percentage to the adapter; the song id is logged but not compared, so
    // progress is not filtered by song here.
    private void setupUpdatePreviewProgressOnSinglePlayerProgressSubscription() {
        mUpdatePreviewProgressOnSinglePlayerProgressSubscription = mMusicPlayer.getSinglePlayerProgressInPercentageObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Long, Integer>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mUpdatePreviewProgressOnSinglePlayerProgressSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.warning("mUpdatePreviewProgressOnSinglePlayerProgressSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(Pair<Long, Integer> songIdAndProgressPair) {
                        long songId = songIdAndProgressPair.first;
                        int progressPercentage = songIdAndProgressPair.second;
                        mLogger.debug("mUpdatePreviewProgressOnSinglePlayerProgressSubscription: songId = " + songId + " progressPercentage = " + progressPercentage);
                        mSongListAdapter.setPreviewProgress(progressPercentage);
                    }
                });
    }
    // Each field is nulled after unsubscribing, so a second call does nothing.
    private void disposeSinglePlayerSubscriptions() {
        if (mUpdatePreviewSongOnSinglePlayerStateSubscription != null) {
            mUpdatePreviewSongOnSinglePlayerStateSubscription.unsubscribe();
            mUpdatePreviewSongOnSinglePlayerStateSubscription = null;
        }
        if (mUpdatePreviewProgressOnSinglePlayerProgressSubscription != null) {
            mUpdatePreviewProgressOnSinglePlayerProgressSubscription.unsubscribe();
            mUpdatePreviewProgressOnSinglePlayerProgressSubscription = null;
        }
    }

    // Tracks which song of this playlist the playlist player is playing. For example, if the
    // current playlist key equals this one and the state is playing with song 42,
    // mPlaylistPlayerSongId becomes 42. Any other key, or a state that is not playing, gives -1.
    // The value is passed on to the adapter each time.
    private void setupUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription() {
        mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription = mMusicPlayer.getPlaylistPlayerStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription: error = " + e);
                    }

                    @Override
                    public void onNext(Pair<Long, ISimpleMusicPlayer.PLAYER_STATE> songIdAndPlayerStatePair) {
                        long songId = songIdAndPlayerStatePair.first;
                        ISimpleMusicPlayer.PLAYER_STATE playerState = songIdAndPlayerStatePair.second;
                        mLogger.debug("mUpdatePlayingPlaylistSongOnPlaylistPlayerStateSubscription: playlistPlayerSongId = " + songId + ", playlistPlayerState = " + playerState);
                        boolean isCurrentPlaylistPlaying = mMusicPlayer.getCurrentPlaylistKey().equals(mPlaylist.getPlaylistKey()) && playerState.isPlaying();
                        mPlaylistPlayerSongId = isCurrentPlaylistPlaying ? songId : -1;
                        mSongListAdapter.setPlayingPlaylistSongId(mPlaylistPlayerSongId);
                    }
                });
    }

    // Shows the premium overlay through the activity's fragment manager with an empty tag.
    private void showPremiumDialog() {
        PremiumOverlayFragment.newInstance(true).show(mActivity.getFragmentManager(), "");
    }
}
