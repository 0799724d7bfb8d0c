/*
 * Keeps one ongoing player notification in step with the user's login status, a server-visit flag,
 * the player's current song, its play state and its playlist. The constructor builds the
 * notification once and then subscribes to five observables; each onNext caches a value or edits
 * the notification views, then calls updatePlayerVisibility. That method posts the notification
 * only when all of its conditions hold, and otherwise takes the player out of the foreground.
 * Cover art loads asynchronously, and its listener rewrites the builder and posts again. dispose
 * sets a flag that the listener checks, then unsubscribes everything.
 */
package com.quaravex.mmplaylistapp.managers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainActivity;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.interfaces.IDisposable;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerPlaylist;
import com.quaravex.mmplaylistapp.multimedia.RemoteControlReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Owns the notification builder, its custom layout and the cached song texts, and is the only
 * place here that posts or withdraws the player notification.
 */
public class NotificationsManager implements IDisposable {

    /*****************************
     * Public definitions
     ****************************/
    public static final int NOTIFICATION_PLAYER_ID = 665;

    /**
     * Each PendingIntent gets its own request code because the three media-button broadcasts share
     * one Intent that differs only in extras; extras are not part of a PendingIntent's identity,
     * so with one shared code FLAG_UPDATE_CURRENT would make every button carry the last key
     * event.
     */
    public static final int REQUEST_CODE_SHOW_APP = 0;
    public static final int REQUEST_CODE_PLAY_PAUSE = 1;
    public static final int REQUEST_CODE_NEXT = 2;
    public static final int REQUEST_CODE_PREV = 3;

    /**
     * Method name passed to RemoteViews.setBoolean, which invokes View.setEnabled(boolean) on the
     * inflated notification view.
     */
    public static final String VIEW_METHOD_NAME_SET_ENABLED = "setEnabled";
    /**
     * Empty texts used once no song is current, so the layout shows no stale title or artist.
     */
    public static final String NOTIFICATION_TITLE_DEFAULT = "";
    public static final String NOTIFICATION_TEXT_DEFAULT = "";

    /*****************************
     * Private members
     ****************************/
    private AuthenticationManager mAuthenticationManager;
    private SubscriptionsManager mSubscriptionsManager;
    /**
     * Supplies the song, state and playlist observables, answers the prev/next queries, and owns
     * the foreground state the notification is attached to.
     */
    private IPlaylistMusicPlayer mMusicPlayer;
    private Context mAppContext;
    private IAndroidLogger mLogger;


    // Visibility arguments
    private AuthenticationManager.UserStatusCode mUserStatus;
    /**
     * Defaults to false, so it does not hide the notification before its first emission, whereas
     * mUserStatus starts null and keeps it hidden until a status arrives.
     */
    private boolean mServerVisitNeeded;
    /**
     * Both null and QueenSong.Empty mean no song; every check here treats them alike.
     */
    private QueenSong mCurrentSong = null;
    /**
     * Read by the cover listener, because an image load can finish after dispose has run.
     */
    private boolean mDisposed = false;


    /**
     * Kept so dispose can unsubscribe each one.
     */
    private Subscription mUpdatePlayerVisibilityOnUserStatusChangedSubscription;
    private Subscription mUpdateSongInfoOnPlayerCurrentSongChangedSubscription;
    private Subscription mUpdatePlayControlsOnPlayerPlayingChangedSubscription;
    private Subscription mDenyAccessWhenServerVisitIsNeededSubscription;
    private Subscription mUpdateSkipControlsOnNewPlayerPlaylistSubscription;

    // Notification
    private NotificationManager mNotificationManager;
    /**
     * Reused for every post; only its fields change between builds.
     */
    private Notification.Builder mBuilder;
    /**
     * Stays null below API 16, so each method that touches it is version-guarded or null-checked.
     */
    private RemoteViews mNotificationSmallLayout;
    /**
     * Null until a song is set, and reset to null when the song is cleared.
     */
    private String mCurrentNotificationImageUri;
    /**
     * Cached so that both clearImageAndSetTexts and the cover listener can reapply the current
     * texts.
     */
    private String mCurrentNotificationTitle = NOTIFICATION_TITLE_DEFAULT;
    private String mCurrentNotificationText = NOTIFICATION_TEXT_DEFAULT;

    /*****************************
     * Constructor
     ****************************/
    public NotificationsManager(Context appContext, IAndroidLogger logger, AuthenticationManager  authenticationManager, SubscriptionsManager subscriptionsManager, IPlaylistMusicPlayer musicPlayer) {
        mAppContext = appContext;
        mLogger = logger;
        mAuthenticationManager = authenticationManager;
        mSubscriptionsManager = subscriptionsManager;
        mMusicPlayer = musicPlayer;

        // Used only when the player declines to go foreground and the notification must be posted
        // directly.
        mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The builder must exist before subscribing: if a source emits during subscribe, its
        // callback runs before setupSubscriptions returns and uses mBuilder.
        initNotification();
        setupSubscriptions();

    }

    private void setupSubscriptions() {
        // distinctUntilChanged drops repeated statuses; with no observeOn, the callbacks run on
        // whatever thread emits.
        mUpdatePlayerVisibilityOnUserStatusChangedSubscription =
                mAuthenticationManager.getUserStatus()
                        .distinctUntilChanged()
                        .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mUpdatePlayerVisibilityOnUserStatusChangedSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mUpdatePlayerVisibilityOnUserStatusChangedSubscription: error = " + e.toString());
                                // An error is treated as logged out, so the notification is
                                // withdrawn rather than left showing.
                                mUserStatus = AuthenticationManager.UserStatusCode.LOGGED_OUT;
                                updatePlayerVisibility();
                            }

                            @Override
                            public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                                mLogger.debug("mUpdatePlayerVisibilityOnUserStatusChangedSubscription: userStatusCode = " + userStatusCode);
                                mUserStatus = userStatusCode;
                                updatePlayerVisibility();
                            }
                        });

        // Emissions are moved to the main thread before they update the flag and the notification.
        mDenyAccessWhenServerVisitIsNeededSubscription =
                mSubscriptionsManager.getServerVisitNeededObservable()
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mDenyAccessWhenServerVisitIsNeededSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mDenyAccessWhenServerVisitIsNeededSubscription: error = " + e.toString());
                            }

                            @Override
                            public void onNext(Boolean serverVisitNeeded) {
                                mLogger.debug("mDenyAccessWhenServerVisitIsNeededSubscription: serverVisitNeeded = " + serverVisitNeeded);
                                mServerVisitNeeded = serverVisitNeeded;
                                updatePlayerVisibility();
                            }
                        });




        // Each distinct song refreshes the texts and cover, the skip buttons and the visibility,
        // in that order, so the posted notification already carries the new content.
        mUpdateSongInfoOnPlayerCurrentSongChangedSubscription =
                mMusicPlayer.getCurrentSongObservable()
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<QueenSong>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mUpdateSongInfoOnPlayerCurrentSongChangedSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mUpdateSongInfoOnPlayerCurrentSongChangedSubscription: error = " + e.toString());
                            }

                            @Override
                            public void onNext(QueenSong queenSong) {
                                // Builds a log label that tells null apart from QueenSong.Empty
                                // without calling toString on either.
                                String songInfo = queenSong == null ? "null" : (queenSong == QueenSong.Empty ? "empty" : queenSong.toString());
                                mLogger.debug("mUpdateSongInfoOnPlayerCurrentSongChangedSubscription: songInfo = " + songInfo);
                                mCurrentSong = queenSong;
                                setSongInfo();
                                updateNotificationSkipControls();
                                updatePlayerVisibility();

                            }
                        });


        // Pairs of song id and player state; distinctUntilChanged compares whole pairs, so a state
        // change on the same song still passes.
        mUpdatePlayControlsOnPlayerPlayingChangedSubscription =
                mMusicPlayer.getPlaylistPlayerStateObservable()
                        .distinctUntilChanged()
                        .subscribe(new Observer<Pair<Long, ISimpleMusicPlayer.PLAYER_STATE>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error(e.toString());
                            }

                            @Override
                            public void onNext(Pair<Long, ISimpleMusicPlayer.PLAYER_STATE> songIdAndPlayerStatePair) {
                                long songId = songIdAndPlayerStatePair.first;
                                ISimpleMusicPlayer.PLAYER_STATE playerState = songIdAndPlayerStatePair.second;
                                mLogger.debug("mUpdatePlayControlsOnPlayerPlayingChangedSubscription: songId = " + songId + ", playerState = " + playerState);

                                // The play flag alone picks the small icon and the play/pause
                                // drawable; the state value is not kept.
                                boolean isPlaying = playerState.isPlaying();
                                updateNotificationPlayControls(isPlaying);
                                updatePlayerVisibility();
                            }
                        });

        // subscribeOn moves the subscription work onto the main thread.
        mUpdateSkipControlsOnNewPlayerPlaylistSubscription =
                mMusicPlayer.getCurrentPlaylistObservable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<PlaylistMusicPlayerPlaylist>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("mUpdateSkipControlsOnNewPlayerPlaylistSubscription");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("mUpdateSkipControlsOnNewPlayerPlaylistSubscription, error = " + e.toString());
                            }

                            @Override
                            public void onNext(PlaylistMusicPlayerPlaylist playlistPlayerPlaylist) {

                                mLogger.debug("mUpdateSkipControlsOnNewPlayerPlaylistSubscription: playlist key = " + playlistPlayerPlaylist.getKey() + ", playlist size = " + playlistPlayerPlaylist.getSongs().size());
                                // A new playlist can change whether previous or next songs exist,
                                // so the buttons are recomputed and the notification is posted
                                // again.
                                updateNotificationSkipControls();
                                updatePlayerVisibility();
                            }

                        });
    }

    @Override
    public void dispose() {
        // Set first so that a cover load finishing during or after dispose returns early.
        mDisposed = true;

        // Releases the player's foreground state before the sources are detached.
        mMusicPlayer.stopBeingForeground();

        // Each subscription is nulled after unsubscribing, so calling dispose again skips it.
        if (mUpdateSkipControlsOnNewPlayerPlaylistSubscription != null) {
            mUpdateSkipControlsOnNewPlayerPlaylistSubscription.unsubscribe();
            mUpdateSkipControlsOnNewPlayerPlaylistSubscription = null;
        }

        if (mUpdatePlayControlsOnPlayerPlayingChangedSubscription != null) {
            mUpdatePlayControlsOnPlayerPlayingChangedSubscription.unsubscribe();
            mUpdatePlayControlsOnPlayerPlayingChangedSubscription = null;
        }

        if (mUpdateSongInfoOnPlayerCurrentSongChangedSubscription != null) {
            mUpdateSongInfoOnPlayerCurrentSongChangedSubscription.unsubscribe();
            mUpdateSongInfoOnPlayerCurrentSongChangedSubscription = null;
        }

        if (mDenyAccessWhenServerVisitIsNeededSubscription != null) {
            mDenyAccessWhenServerVisitIsNeededSubscription.unsubscribe();
            mDenyAccessWhenServerVisitIsNeededSubscription = null;
        }



        if (mUpdatePlayerVisibilityOnUserStatusChangedSubscription != null) {
            mUpdatePlayerVisibilityOnUserStatusChangedSubscription.unsubscribe();
            mUpdatePlayerVisibilityOnUserStatusChangedSubscription = null;
        }
    }

    private void initNotification() {
        // Ongoing and not auto-cancelled: the user cannot swipe it away, and tapping it does not
        // dismiss it.
        mBuilder = new Notification.Builder(mAppContext)
                .setSmallIcon(R.drawable.ic_notification_small_icon_play)
                .setContentTitle(mAppContext.getResources().getString(R.string.notification_default_title))
                .setContentText(mAppContext.getResources().getString(R.string.notification_default_text))
                .setOngoing(true)
                .setAutoCancel(false)
        ;

        // Tapping the notification opens MainActivity through its full-player intent;
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
        // code.
        Intent showFragmentIntent = MainActivity.createShowFullPlayerIntent(mAppContext);
        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, REQUEST_CODE_SHOW_APP, showFragmentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // Custom layout only from API 16; below that the notification shows the builder's default
        // icon, title and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotificationSmallLayout = new RemoteViews(mAppContext.getPackageName(), R.layout.notification_small_layout);
            setupRemoteControlButtons();
            // The placeholder and cached texts are set first, then setImage tries to load the
            // bitmap for the current URI over them.
            clearImageAndSetTexts();
            setImage();
            mBuilder.setContent(mNotificationSmallLayout);
        }
    }

    private void setupRemoteControlButtons() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // One explicit Intent to RemoteControlReceiver is reused, changing only its key event
            // before each getBroadcast; the distinct request codes keep three separate
            // PendingIntents, each with its own event.
            Intent pressIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            pressIntent.setClass(mAppContext, RemoteControlReceiver.class);
            // Only an ACTION_UP event is sent, matching a single completed button press.
            pressIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            PendingIntent buttonPressIntent = PendingIntent.getBroadcast(mAppContext, REQUEST_CODE_PLAY_PAUSE, pressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Both the button and its container get the intent, so a tap anywhere in the container
            // area fires it.
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_playPause, buttonPressIntent);
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_playPause_container, buttonPressIntent);

            pressIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
            buttonPressIntent = PendingIntent.getBroadcast(mAppContext, REQUEST_CODE_NEXT, pressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_next, buttonPressIntent);
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_next_container, buttonPressIntent);

            pressIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            buttonPressIntent = PendingIntent.getBroadcast(mAppContext.getApplicationContext(), REQUEST_CODE_PREV, pressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_prev, buttonPressIntent);
            mNotificationSmallLayout.setOnClickPendingIntent(R.id.notification_button_prev_container, buttonPressIntent);
        }
    }

    private void updatePlayerVisibility() {

        // Visible only when no server visit is needed, the user is LOGGED_IN and a real song is
        // set; for example, logged in with no visit needed but the song equal to QueenSong.Empty
        // gives false, so the player leaves the foreground.
        boolean setVisible = !mServerVisitNeeded && mUserStatus == AuthenticationManager.UserStatusCode.LOGGED_IN && mCurrentSong != null && mCurrentSong != QueenSong.Empty;
        String songInfo = mCurrentSong == null ? "null" : (mCurrentSong == QueenSong.Empty ? "empty" : mCurrentSong.toString());
        mLogger.debug("NotificationManager -> updatePlayerVisibility: setVisible = " + setVisible + ", mServerVisitNeeded = " + mServerVisitNeeded + ", mUserStatus = " + mUserStatus + ", mCurrentSong = " + songInfo);

        if (setVisible) {
            Notification notification = acquireNotification();
            // When setupAsForeground returns false, the notification is posted through
            // NotificationManager under the same id instead.
            if (!mMusicPlayer.setupAsForeground(NOTIFICATION_PLAYER_ID, notification)) {
                mNotificationManager.notify(NOTIFICATION_PLAYER_ID, notification);
            }
        }
        else {
            mMusicPlayer.stopBeingForeground();
        }
    }

    private Notification acquireNotification() {
        // getNotification serves API 15 and below; build() exists only from API 16, hence the
        // split and the TargetApi mark.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return acquireNotificationUntilApi15();
        } else {
            return acquireNotificationFromApi16();
        }
    }

    private Notification acquireNotificationUntilApi15() {
        return mBuilder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification acquireNotificationFromApi16() {
        return mBuilder.build();
    }

    private void setImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // loadImageSync blocks the calling thread until the load ends.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(mCurrentNotificationImageUri);
            mNotificationSmallLayout.setImageViewBitmap(R.id.notification_image, bitmap);
            // Reset on the builder so the next build carries the updated RemoteViews.
            mBuilder.setContent(mNotificationSmallLayout);
        }
    }

    private void clearImageAndSetTexts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Shows the placeholder while the real cover loads asynchronously.
            mNotificationSmallLayout.setImageViewResource(R.id.notification_image, R.drawable.ic_song_placeholder);
            mNotificationSmallLayout.setTextViewText(R.id.notification_title, mCurrentNotificationTitle);
            mNotificationSmallLayout.setTextViewText(R.id.notification_text, mCurrentNotificationText);
            mBuilder.setContent(mNotificationSmallLayout);
        }
    }

    private void setSongInfo() {

        // A song that is neither null nor Empty fills the texts from its data; anything else falls
        // back to the empty defaults.
        if (mCurrentSong != null && mCurrentSong != QueenSong.Empty) {

            // Asks the song for its cover URI at the "small" density key.
            mCurrentNotificationImageUri = mCurrentSong.getCoverForDensity("small");
            mCurrentNotificationTitle = mCurrentSong.getTitle();
            mCurrentNotificationText = mCurrentSong.getMainArtist().getName();

            // The texts and placeholder go in first; loadImage then runs asynchronously and
            // mCoverLoadedListener finishes the update.
            clearImageAndSetTexts();
            ImageLoader.getInstance().loadImage(mCurrentNotificationImageUri, mCoverLoadedListener);
        }
        else {
            // Clearing the URI and the texts leaves only the placeholder image and blank lines in
            // the layout.
            mCurrentNotificationImageUri = null;
            mCurrentNotificationTitle = NOTIFICATION_TITLE_DEFAULT;
            mCurrentNotificationText = NOTIFICATION_TEXT_DEFAULT;

            clearImageAndSetTexts();
        }
    }


    /**
     * Only a completed load has an effect; start, failure and cancel leave the placeholder in
     * place.
     */
    private ImageLoadingListener mCoverLoadedListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // nothing
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // nothing
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // Once disposed, a late-arriving cover must not rebuild or post the notification.
            if (mDisposed)
                return;
            // Rebuilds the notification if there is no builder before writing to it.
            if (mBuilder == null)
                initNotification();

            // The bitmap goes into the builder's large icon, and setImage also places the cover in
            // the custom layout.
            mBuilder.setContentTitle(mCurrentNotificationTitle)
                    .setContentText(mCurrentNotificationText)
                    .setLargeIcon(bitmap)
            ;
            setImage();

            // Posts through the visibility check, so a cover arriving after logout or a song clear
            // does not show the notification again.
            updatePlayerVisibility();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // nothing
        }
    };


    private void updateNotificationSkipControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Asks the player whether the playlist has a song before or after the current one.
            boolean previousEnabled = mMusicPlayer.hasPlaylistPlayerPrevious();
            boolean nextEnabled = mMusicPlayer.hasPlaylistPlayerNext();

            // Changes the layout only; the change appears on the next post, and each caller runs
            // updatePlayerVisibility right after.
            mNotificationSmallLayout.setBoolean(R.id.notification_button_prev, VIEW_METHOD_NAME_SET_ENABLED, previousEnabled);
            mNotificationSmallLayout.setBoolean(R.id.notification_button_next, VIEW_METHOD_NAME_SET_ENABLED, nextEnabled);
        }
    }


    private void updateNotificationPlayControls(boolean isPlaying) {

        // The small icon shows pause while playing and play otherwise; the caller then posts again
        // to show it.
        mBuilder.setSmallIcon(isPlaying ? R.drawable.ic_notification_small_icon_pause : R.drawable.ic_notification_small_icon_play);
        // Null below API 16, where there is no custom layout to update.
        if (mNotificationSmallLayout != null)
            mNotificationSmallLayout.setImageViewResource(R.id.notification_button_playPause, isPlaying ? R.drawable.notification_button_pause_selector : R.drawable.notification_button_play_selector);

    }

}
