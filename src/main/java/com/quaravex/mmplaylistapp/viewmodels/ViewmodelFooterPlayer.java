/*
 * Drives the footer player and decides whether the full player may open. The constructor takes its
 * managers from the settings provider and then subscribes to the scenario, user status, current
 * playlist, current song, progress and player state streams. Their handlers update fields and
 * raise property changed notifications for data binding. Footer button commands and song pager
 * swipes go into two debounced subjects, whose handlers ask the music player to change playback.
 * The host, through Interface, shows and hides the real full player, while this class keeps its
 * own visibility flag, flips the show/hide button and explains by dialog or toast why the full
 * player is unavailable.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.FooterPlayerSongPagerAdapter;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.animations.FlipAnimation;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.PlaybackTrigger;
import com.quaravex.mmplaylistapp.dialogs.PopupDialog;
import com.quaravex.mmplaylistapp.fragments.FragmentFooterPlayerFlavour;
import com.quaravex.mmplaylistapp.fragments.FragmentFooterPlayerFlavourImpl;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleDialogListener;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer.PLAYER_STATE;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager.UserStatusCode;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerPlaylist;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.SongUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The strings given to raisePropertyChanged match the getter or public field names here, such as
 * "Progress" for getProgress, so renaming one means renaming the other.
 */
public class ViewmodelFooterPlayer
	extends ViewModel
{
	private View mView;

	private final Activity mActivity;
	/**
	 * The flavour decides whether a song pager exists and which view id it has; every pager access
	 * below checks usesSongPager first.
	 */
	private FragmentFooterPlayerFlavour mFlavour = new FragmentFooterPlayerFlavourImpl ();
	private final SettingsManager mSettingsManager;
	private final IAndroidLogger mLogger;
	private final AuthenticationManager mAuthenticationManager;
	private final ScenarioManager mScenarioManager;
	private final MusicManager mMusicManager;
	/**
	 * Source of all the playlist, song, progress and state streams, and the target of every
	 * playback request made here.
	 */
	private IPlaylistMusicPlayer mMusicPlayer;

	public ViewmodelFooterPlayer (Activity activity, Interface itfc, boolean showFullPlayerInitially)
	{
		// The host interface stored here is cleared again by dispose.
		mActivity = activity;
		mInterface = itfc;
		mShowFullPlayerInitially = showFullPlayerInitially;

		mSettingsManager = MainApplication.getSettingsProvider ().getSettingsManager ();
		mLogger = mSettingsManager.getLogger ();
		mAuthenticationManager = mSettingsManager.getAuthenticationManager ();
		mScenarioManager = ScenarioManager.getInstance ();
		mMusicManager = mSettingsManager.getMusicManager ();
		mMusicPlayer = mSettingsManager.getMusicPlayer ();

		// Square cover size in pixels, passed as both width and height when the playlist cover URL
		// is built.
		mPlaylistCoverSize = mActivity.getResources ().getDimensionPixelSize (R.dimen.fragment_footerplayer_cover_size);
		mCombinedPlaylistSongCoverAndFullPlayerButton = mActivity.getResources ().getBoolean (R.bool.footerPlayer_combinedPlaylistSongCoverAndFullPlayerButton);
		// Default text for the unavailable dialogs and toasts until a scenario supplies its own
		// message.
		mPlaySongNotAvailableMessage = mActivity.getString (R.string.playSongMessage);

		// Subscribing comes last because the handlers read the managers, player and resource
		// values assigned above, and a stream that emits during subscribe would otherwise see them
		// unset.
		setupSubscriptions ();
	}

	/**
	 * Values pushed by the prev, next and play/pause commands into the debounced button subject.
	 */
	public enum FooterButton
	{
		PREV,
		NEXT,
		PLAY_PAUSE
	}

	/**
	 * Why the full player can or cannot open; updateFullPlayerAvailability chooses the value and
	 * showFullPlayerUnavailableDialog maps a failing value to a dialog or toast.
	 */
	private enum FullPlayerAvailabilityKind
	{
		AVAILABLE,
		LOGIN_REQUIRED,
		NO_SUBSCRIPTION,
		NO_DOWNLOADED_SONGS,
		EMPTY_SONG_LIST
	}

	/**
	 * Implemented by the host, which owns the real full player view; doOpenFullPlayer and
	 * showFullPlayer ask isFullPlayerVisible here rather than trusting the local flag.
	 */
	public interface Interface
	{
		void hideFullPlayer ();

		boolean isFullPlayerVisible ();

		void openMyPlaylistMenu ();

		void showFullPlayer ();
	}

	private Interface mInterface;

	public View getView ()
	{
		return mView;
	}

	private final int mPlaylistCoverSize;
	private final boolean mCombinedPlaylistSongCoverAndFullPlayerButton;

	/**
	 * Local mirror of the full player's visibility; within this class it is written only through
	 * setIsFullPlayerVisible, so the two combined flags below stay in step with it.
	 */
	public boolean IsFullPlayerVisible;
	/**
	 * Request to open the full player once the first playlist with songs arrives, set from the
	 * constructor argument or by recordAppInvokedFromNotificationAreaPlayer.
	 */
	private boolean mShowFullPlayerInitially;
	/**
	 * Set when that request has been acted on and never reset, so the initial open fires at most
	 * once per instance.
	 */
	private boolean mShowFullPlayerInitiallyProcessed;
	/**
	 * Derived in updateFullPlayerAvailableAndVisibleFlags: available and hidden gives false here
	 * and true in IsFullPlayerAvailableAndInvisible, while unavailable gives false for both.
	 */
	public boolean IsFullPlayerAvailableAndVisible;
	public boolean IsFullPlayerAvailableAndInvisible;

	public boolean getIsFullPlayerAvailable ()
	{
		return mFullPlayerAvailabilityKind == FullPlayerAvailabilityKind.AVAILABLE;
	}

	/**
	 * Both flags start false, so until a scenario and a user status arrive the availability checks
	 * fail.
	 */
	private boolean mIsLoggedIn;
	private boolean mHasPremiumAccess;
	private String mPlaySongNotAvailableMessage;
	/**
	 * Starts at LOGIN_REQUIRED, so getIsFullPlayerAvailable is false until
	 * updateFullPlayerAvailability first runs.
	 */
	private FullPlayerAvailabilityKind mFullPlayerAvailabilityKind = FullPlayerAvailabilityKind.LOGIN_REQUIRED;
	private String mPlaylistKey = "";
	/**
	 * Replaced wholesale by each playlist emission; its size drives availability and the
	 * empty-playlist branch of the playlist handler.
	 */
	private List<?> mSongs = new ArrayList<> ();

	// Play/Pause button:
	private Drawable mPlayPauseButton;
	/**
	 * Large variant for the full player; both drawables are swapped together in
	 * setPlayPauseButton.
	 */
	private Drawable mPlayPauseButtonFull;

	public Drawable getPlayPauseButton ()
	{
		return mPlayPauseButton;
	}

	public Drawable getPlayPauseButtonFull ()
	{
		return mPlayPauseButtonFull;
	}

	// Song pager:
	private ViewPager mSongPager;
	private FooterPlayerSongPagerAdapter mSongPagerAdapter;

	/**
	 * Index of mCurrentSong in mSongs; starts at 0 and is moved only by updateCurrentSongPosition,
	 * so it keeps its old value when the song is not found.
	 */
	private int mCurrentSongPosition;
	private QueenSong mCurrentSong;
	/**
	 * Cover URL bound to the footer button; refreshed by setCurrentSongCover while the full player
	 * is hidden.
	 */
	private String mCurrentSongCover = null;

	public String getCurrentSongCover ()
	{
		return mCurrentSongCover;
	}

	public String getPlaylistCover ()
	{
		return PlaylistCover;
	}

	public void setPlaylistCover (String value)
	{
		mLogger.debug ("cover = " + value);

		PlaylistCover = value;
		raisePropertyChanged ("PlaylistCover");
	}

	/**
	 * Bound value; setPlaylistCover logs and announces it, while showFullPlayer reads it directly
	 * to load a bitmap.
	 */
	private String PlaylistCover;

	/**
	 * Bitmaps loaded synchronously through ImageLoader for the flip animation; the playlist one is
	 * loaded when first needed and then reused.
	 */
	private Bitmap mCurrentSongCoverBitmap;
	private Bitmap mPlaylistCoverBitmap;

	/**
	 * Each of these subscriptions is released in dispose.
	 */
	private Subscription mUpdateFullPlayerAvailableOnScenarioSubscription;
	private Subscription mUpdateFullPlayerAvailableOnUserStatusSubscription;
	private Subscription mCurrentPlaylistSubscription;
	private Subscription mCurrentSongSubscription;
	private Subscription mPlayPauseButtonSubscription;
	private Subscription mPlayerErrorSubscription;
	private Subscription mPlayerProgressPercentageSubscription;

	private void setupSubscriptions ()
	{
		// Update full player availability when scenario is ready:
		this.mUpdateFullPlayerAvailableOnScenarioSubscription = mScenarioManager
			.getScenarioCachingObservable ()
			.distinctUntilChanged ()
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<Scenario> ()
			{
				@Override
				public void onCompleted ()
				{
					mLogger.debug ("mUpdateFullPlayerAvailableOnScenarioSubscription");
				}

				@Override
				public void onError (Throwable error)
				{
					mLogger.error ("mUpdateFullPlayerAvailableOnScenarioSubscription: error = " + error);
				}

				@Override
				public void onNext (Scenario scenario)
				{
					mLogger.debug ("mUpdateFullPlayerAvailableOnScenarioSubscription: scenario = " + scenario);

					// The scenario decides premium access and replaces the unavailable message,
					// then availability is recomputed from the new values.
					ViewmodelFooterPlayer.this
						.mHasPremiumAccess = scenario.isHasPremiumAccess ();
					ViewmodelFooterPlayer.this
						.mPlaySongNotAvailableMessage = scenario.getPlaySongMessage ();

					updateFullPlayerAvailability ();
				}
			});

		// Update full player availability on user status changes:
		this.mUpdateFullPlayerAvailableOnUserStatusSubscription = mAuthenticationManager
			.getUserStatus ()
			.distinctUntilChanged ()
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<AuthenticationManager.UserStatusCode> ()
			{
				@Override
				public void onCompleted ()
				{
					mLogger.debug ("mUpdateFullPlayerAvailableOnUserStatusSubscription");
				}

				@Override
				public void onError (Throwable e)
				{
					mLogger.error ("mUpdateFullPlayerAvailableOnUserStatusSubscription: error = " + e);
				}

				@Override
				public void onNext (UserStatusCode userStatusCode)
				{
					mLogger.debug ("mUpdateFullPlayerAvailableOnUserStatusSubscription: userStatusCode = " + userStatusCode);

					// Only LOGGED_IN counts; any other status code makes mIsLoggedIn false.
					ViewmodelFooterPlayer.this
						.mIsLoggedIn = userStatusCode == UserStatusCode.LOGGED_IN;

					updateFullPlayerAvailability ();
				}
			});

		// Current playlist changes:
		this.mCurrentPlaylistSubscription = mMusicPlayer.getCurrentPlaylistObservable ()
			.subscribeOn (Schedulers.computation ())
			.distinctUntilChanged ()
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<PlaylistMusicPlayerPlaylist> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable error)
				{
					mLogger.error ("mCurrentPlaylistSubscription -> onError: error = " + error.toString ());
				}

				@Override
				public void onNext (PlaylistMusicPlayerPlaylist playlist)
				{
					// Key, songs, cover and pager are updated before the branches below read
					// mSongs.
					setCurrentPlaylist (playlist);

					// A playlist with songs recomputes availability and may trigger the one-time
					// initial open; an empty one clears the current song and zeroes progress
					// first.
					if (mSongs.size () > 0)
					{
						updateFullPlayerAvailability ();

						if (!IsFullPlayerVisible)
						{
							// Show the current song cover on the footer
							setCurrentSongCover ();
						}

						mLogger.debug ("mShowFullPlayerInitially = " + mShowFullPlayerInitially
							+ ", mShowFullPlayerInitiallyProcessed = " + mShowFullPlayerInitiallyProcessed);

						if (mShowFullPlayerInitially && !mShowFullPlayerInitiallyProcessed)
						{
							// The processed flag is set before showFullPlayer, so showFullPlayer
							// no longer treats the request as pending and shows the unavailable
							// dialog if the player still cannot open.
							mShowFullPlayerInitiallyProcessed = true;

							showFullPlayer ();
						}
					}
					else
					{
						// With mCurrentSong null, setProgress keeps forcing 0, so later progress
						// ticks also stay at 0 until a new song arrives.
						mCurrentSong = null;
						setProgress (0);

						updateFullPlayerAvailability ();
					}
				}
			});

		// Current song:
		this.mCurrentSongSubscription = mMusicPlayer.getCurrentSongObservable ()
			.distinctUntilChanged ()
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<QueenSong> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable error)
				{
					mLogger.error ("mCurrentSongSubscription -> onError: error = " + error.getMessage ());
				}

				@Override
				public void onNext (QueenSong song)
				{
					setCurrentSong (song);
				}
			});

		// Player progress:
		this.mPlayerProgressPercentageSubscription = mMusicPlayer
			.getPlaylistPlayerProgressInPercentageObservable ()
			.subscribe (new Observer<Pair<Long, Integer>> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable error)
				{
					mLogger.error ("mPlayerProgressPercentageSubscription -> onError: error = " + error.getMessage ());
				}

				@Override
				public void onNext (Pair<Long, Integer> songTimeAndProgress)
				{
					// No observeOn on this chain, so setProgress runs on whichever thread the
					// player emits progress on; the second pair element is the percentage.
					setProgress (songTimeAndProgress.second);
				}
			});

		// Update Play/Pause button when player playing state changes:
		this.mPlayPauseButtonSubscription = mMusicPlayer
			.getPlaylistPlayerStateObservable ()
			.observeOn (AndroidSchedulers.mainThread ())
			.map (new Func1<Pair<Long, PLAYER_STATE>, Boolean> ()
			{
				@Override
				public Boolean call (Pair<Long, PLAYER_STATE> songTimeAndState)
				{
					// Each state is reduced to a playing flag before distinctUntilChanged, so the
					// drawables are replaced only when playing flips, not on every state or time
					// change.
					return songTimeAndState.second.isPlaying ();
				}
			})
			.distinctUntilChanged ()
			.subscribe (new Observer<Boolean> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable error)
				{
					mLogger.error ("mPlayPauseButtonSubscription -> onError: error = " + error.getMessage ());
				}

				@Override
				public void onNext (Boolean isPlaying)
				{
					setPlayPauseButton (isPlaying);
				}
			});

		// Handle player state errors:
		this.mPlayerErrorSubscription = mMusicPlayer
			.getPlaylistPlayerStateObservable ()
			.distinctUntilChanged ()
			.observeOn (AndroidSchedulers.mainThread ())
			.filter (new Func1<Pair<Long, PLAYER_STATE>, Boolean> ()
			{
				@Override
				public Boolean call (Pair<Long, PLAYER_STATE> playerState)
				{
					// The distinctUntilChanged above compares the whole pair, so an ERROR with a
					// new time still passes; each ERROR resets the buttons to the play icons.
					return playerState.second == PLAYER_STATE.ERROR;
				}
			})
			.subscribe (new Observer<Pair<Long, PLAYER_STATE>> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable e)
				{
					mLogger.error ("mPlayerErrorSubscription -> onError: error = " + e.toString ());
				}

				@Override
				public void onNext (Pair<Long, PLAYER_STATE> timeStateTostate)
				{
					setPlayPauseButton (false);
				}
			});

		// These two debounced subscriptions are also released by dispose.
		setupFooterButtonsPushedSubscription ();

		setupRequestPlaySubscription ();
	}

	@Override
	public void dispose ()
	{
		// Each non-null subscription is unsubscribed, which stops its handler from running after
		// the view model is gone.
		if (mFooterButtonsPushedSubscription != null)
		{
			mFooterButtonsPushedSubscription.unsubscribe ();
			mFooterButtonsPushedSubscription = null;
		}

		if (mRequestPlaySubscription != null)
		{
			mRequestPlaySubscription.unsubscribe ();
			mRequestPlaySubscription = null;
		}

		if (mPlayerErrorSubscription != null)
		{
			mPlayerErrorSubscription.unsubscribe ();
			mPlayerErrorSubscription = null;
		}

		if (mPlayerProgressPercentageSubscription != null)
		{
			mPlayerProgressPercentageSubscription.unsubscribe ();
			mPlayerProgressPercentageSubscription = null;
		}

		if (mCurrentSongSubscription != null)
		{
			mCurrentSongSubscription.unsubscribe ();
			mCurrentSongSubscription = null;
		}

		if (mPlayPauseButtonSubscription != null)
		{
			mPlayPauseButtonSubscription.unsubscribe ();
			mPlayPauseButtonSubscription = null;
		}

		if (mCurrentPlaylistSubscription != null)
		{
			mCurrentPlaylistSubscription.unsubscribe ();
			mCurrentPlaylistSubscription = null;
		}

		if (mUpdateFullPlayerAvailableOnUserStatusSubscription != null)
		{
			mUpdateFullPlayerAvailableOnUserStatusSubscription.unsubscribe ();
			mUpdateFullPlayerAvailableOnUserStatusSubscription = null;
		}

		if (mUpdateFullPlayerAvailableOnScenarioSubscription != null)
		{
			mUpdateFullPlayerAvailableOnScenarioSubscription.unsubscribe ();
		}

		// Once cleared, doOpenMyPlaylist sees null and does nothing.
		mInterface = null;
	}

	/**
	 * Called with the inflated footer view or with null; a null view makes later cover and pager
	 * code skip view access, and each non-null view gets a fresh pager adapter.
	 */
	public void setView (View view)
	{
		mView = view;

		if (!IsFullPlayerVisible)
		{
			setCurrentSongCover ();
		}

		if (view != null)
		{
			initSongPager ();
		}
	}

	public void updatePlayerBackground ()
	{
		// Relies on IsFullPlayerVisible already being updated, which is why show and hide call
		// this after setIsFullPlayerVisible.
		if (mActivity.getResources ().getBoolean (R.bool.fullPlayer_background_blur))
		{
			// With background blur enabled, the player background is set explicitly on full player open/close
			mView.findViewById (R.id.player)
				.setBackgroundResource (IsFullPlayerVisible ? android.R.color.transparent : R.color.footerPlayer_bg);
		}
	}

	private void initSongPager ()
	{
		if (mFlavour.usesSongPager ())
		{
			mSongPager = (ViewPager) mView.findViewById (mFlavour.getSongPagerId ());

			// The listener is attached before the adapter so page selections after setup reach
			// RequestPlaySubject.
			mSongPager.setOnPageChangeListener (mSongPagerPageChangeListener);
			mSongPagerAdapter = new FooterPlayerSongPagerAdapter (mActivity, mFlavour);
			mSongPager.setAdapter (mSongPagerAdapter);
		}
	}

	private void setCurrentPlaylist (PlaylistMusicPlayerPlaylist playlist)
	{
		mPlaylistKey = playlist.getKey ();
		mSongs = playlist.getSongs ();

		mLogger.info ("mPlaylistKey = " + mPlaylistKey
			+ ", mSongs = " + mSongs.size ());

		// An empty key leaves the previous playlist cover in place.
		if (!TextUtils.isEmpty (mPlaylistKey))
		{
			// The cover URL is requested as a square; for example a 96 pixel dimension asks for 96
			// by 96.
			String playlistImage = mMusicManager.getPlaylistCoverUrl (mPlaylistKey, mPlaylistCoverSize, mPlaylistCoverSize);

			setPlaylistCover (playlistImage);

			if (mCombinedPlaylistSongCoverAndFullPlayerButton)
			{
				Glide
					.with (mActivity)
					.load (playlistImage);
			}
		}

		// The position is updated before the pager moves, so the onPageSelected echo from
		// setCurrentItem equals mCurrentSongPosition and requestPlayPause ignores it.
		updateCurrentSongPosition ("setCurrentPlaylist");

		// The adapter exists only after setView with a non-null view, which is what the mView
		// check relies on.
		if (mFlavour.usesSongPager () && mView != null)
		{
			mSongPagerAdapter.setSongs (mSongs);
			mSongPager.setCurrentItem (mCurrentSongPosition);
		}
	}

	private void setCurrentSong (QueenSong song)
	{
		// Runs on the main thread from the song stream; any exception is logged as a warning
		// instead of escaping into the subscription.
		try
		{
			mCurrentSong = song;

			// While the full player is shown the footer cover is left alone; hideFullPlayer flips
			// a song cover bitmap onto the button instead.
			if (!IsFullPlayerVisible)
			{
				setCurrentSongCover ();
			}

			String songCover = SongUtils
				.getSongCover (mCurrentSong, "medium");

			Glide
				.with (mActivity)
				.load (songCover)
				.listener (new RequestListener<String, GlideDrawable> ()
				{
					@Override
					public boolean onException (Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
					{
						return false;
					}

					@Override
					public boolean onResourceReady (GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
					{
						mLogger.debug ("resource class", resource.getCurrent ().getClass ().toString ());
						return false;
					}
				});

			if (mFlavour.usesSongPager ())
			{
				// The pager scrolls, animated, only when updateCurrentSongPosition reports a
				// changed index; a song moving from index 2 to 3 scrolls once, and the same song
				// again does nothing.
				if (updateCurrentSongPosition ("setCurrentSong update song pager"))
				{
					if (mView != null)
					{
						mSongPager.setCurrentItem (mCurrentSongPosition, true);
					}
				}
			}
		}
		catch (Exception e)
		{
			mLogger.warning ("setCurrentSong exception = " + e.getMessage ());
		}
	}

	private void setCurrentSongCover ()
	{
		// With a view and no song the button shows the placeholder; otherwise the cover URL is
		// recomputed and announced to bindings.
		if (mView != null && mCurrentSong == null)
		{
			((ImageView) mView.findViewById (R.id.show_hide_btn)).setImageResource (R.drawable.ic_song_placeholder);
		}
		else
		{
			mCurrentSongCover = SongUtils.getSongCover (mCurrentSong, "medium");

			raisePropertyChanged ("CurrentSongCover");
		}
	}

	public void recordAppInvokedFromNotificationAreaPlayer ()
	{
		// Open the full player as soon as a playlist with songs arrives
		mShowFullPlayerInitially = true;
	}

	private void updateFullPlayerAvailability ()
	{
		mLogger.debug ("mIsLoggedIn = " + mIsLoggedIn
			+ ", mHasPremiumAccess = " + mHasPremiumAccess
			+ ", mSongs = " + mSongs.size ());

		// Checks run in priority order and the first failing one wins; the login check applies
		// only when login/logout is enabled. For example, logged in with premium access but 0
		// songs gives NO_DOWNLOADED_SONGS, while no premium access gives NO_SUBSCRIPTION whatever
		// the song count.
		if (mSettingsManager.isLoginLogoutEnabled () && !mIsLoggedIn)
		{
			mFullPlayerAvailabilityKind = FullPlayerAvailabilityKind.LOGIN_REQUIRED;
		}
		else if (!mHasPremiumAccess)
		{
			mFullPlayerAvailabilityKind = FullPlayerAvailabilityKind.NO_SUBSCRIPTION;
		}
		else if (mSongs.size () == 0)
		{
			mFullPlayerAvailabilityKind = FullPlayerAvailabilityKind.NO_DOWNLOADED_SONGS;
		}
		else
		{
			mFullPlayerAvailabilityKind = FullPlayerAvailabilityKind.AVAILABLE;
		}

		raisePropertyChanged ("IsFullPlayerAvailable");

		// A full player that becomes unavailable while shown is closed, which also flips the
		// footer button back.
		if (!getIsFullPlayerAvailable () && IsFullPlayerVisible)
		{
			hideFullPlayer ();
		}

		updateFullPlayerAvailableAndVisibleFlags ();
	}

	private void showFullPlayerUnavailableDialog ()
	{
		mLogger.info ("mFullPlayerAvailabilityKind = " + mFullPlayerAvailabilityKind);

		// AVAILABLE shows nothing. The dialogs cast the activity to ISimpleDialogListener, so the
		// hosting activity must implement it or the cast throws ClassCastException.
		switch (mFullPlayerAvailabilityKind)
		{
			case AVAILABLE:
				break;
			case LOGIN_REQUIRED:
				PopupDialog
					.newInstance (
						mActivity,
						(ISimpleDialogListener) mActivity,
						2,
						mPlaySongNotAvailableMessage,
						mActivity.getString (R.string.notLoggedInDialog_button_login),
						mActivity.getString (R.string.notLoggedInDialog_button_cancel))
					.show ();
				break;

			case NO_SUBSCRIPTION:
				// A resource flag picks between a dialog with a subscribe button and a plain error
				// toast.
				if (mActivity.getResources ().getBoolean (R.bool.footerPlayer_launchSubscribeWhenNoSubscription))
				{
					PopupDialog
						.newInstance (
							mActivity,
							(ISimpleDialogListener) mActivity,
							6,
							mPlaySongNotAvailableMessage,
							mActivity.getString (R.string.footerPlayer_noSubscriptionDialog_yesButton),
							mActivity.getString (R.string.notLoggedInDialog_button_cancel))
						.show ();
				}
				else
				{
					UiUtils.showSuperToast (mActivity, mPlaySongNotAvailableMessage, R.drawable.ic_action_error, SuperToast.IconPosition.LEFT);
				}

				break;

			case NO_DOWNLOADED_SONGS:
				UiUtils.showSuperToast (mActivity, mActivity.getString (R.string.myPlaylist_download_wifiOnly), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
				break;

			case EMPTY_SONG_LIST:
				UiUtils.showSuperToast (mActivity, mActivity.getString (R.string.footerPlayer_playback_errorNoSongs), SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
				break;

			default:
				mLogger.warning ("unknown FullPlayerAvailabilityKind = " + mFullPlayerAvailabilityKind);
				break;
		}
	}

	private void setIsFullPlayerVisible (boolean value)
	{
		// Keeps the field and both derived flags consistent and notifies bindings of all three.
		IsFullPlayerVisible = value;

		raisePropertyChanged ("IsFullPlayerVisible");

		updateFullPlayerAvailableAndVisibleFlags ();
	}

	private void updateFullPlayerAvailableAndVisibleFlags ()
	{
		IsFullPlayerAvailableAndVisible = getIsFullPlayerAvailable () && IsFullPlayerVisible;
		raisePropertyChanged ("IsFullPlayerAvailableAndVisible");

		IsFullPlayerAvailableAndInvisible = getIsFullPlayerAvailable () && !IsFullPlayerVisible;
		raisePropertyChanged ("IsFullPlayerAvailableAndInvisible");
	}

	/**
	 * Commands come in can/do pairs; every can method here returns true, so any gating happens
	 * inside the do methods or later.
	 */
	public boolean canOpenMyPlaylist ()
	{
		return true;
	}

	public void doOpenMyPlaylist (Object param)
	{
		if (mInterface != null)
		{
			mInterface.openMyPlaylistMenu ();
		}
	}

	public boolean canOpenFullPlayer ()
	{
		return true;
	}

	public void doOpenFullPlayer (Object param)
	{
		// Toggles by the host's visibility, not by IsFullPlayerVisible.
		if (mInterface.isFullPlayerVisible ())
		{
			hideFullPlayer ();
		}
		else
		{
			showFullPlayer ();
		}
	}

	public void showFullPlayer ()
	{
		// Full player unavailable: tell the user why instead of opening it
		if (!getIsFullPlayerAvailable ())
		{
			// While an initial open is still pending the dialog is suppressed, so a call made
			// before the first playlist with songs arrives returns silently.
			if (!mShowFullPlayerInitially || mShowFullPlayerInitiallyProcessed)
			{
				showFullPlayerUnavailableDialog ();
			}

			return;
		}

		// Needs mInterface set. If the host already shows the player nothing changes; otherwise
		// the host opens first, then the local flag, background and button follow.
		if (!mInterface.isFullPlayerVisible ())
		{
			mInterface.showFullPlayer ();

			setIsFullPlayerVisible (true);

			if (mView != null)
			{
				updatePlayerBackground ();

				ImageView footerShowHideBtn = (ImageView) mView.findViewById (R.id.show_hide_btn);

				if (mCombinedPlaylistSongCoverAndFullPlayerButton)
				{
					// Image may not be loaded at app start:
					if (mPlaylistCoverBitmap == null && PlaylistCover != null)
					{
						mPlaylistCoverBitmap = ImageLoader.getInstance ().loadImageSync (PlaylistCover);
					}

					// The flip runs for 300 ms and leaves the playlist cover on the button.
					new FlipAnimation (mActivity).setDuration (300).rotateBitmapOnY (footerShowHideBtn, mPlaylistCoverBitmap);
				}
				else
				{
					new FlipAnimation (mActivity).setDuration (300).rotateDrawableOnY (footerShowHideBtn, R.drawable
						.ic_footerplayer_action_showplayer);
				}
			}
		}
	}

	public void hideFullPlayer ()
	{
		// Mirrors showFullPlayer without the availability check; it uses mView and mInterface
		// directly, so both must be set.
		setIsFullPlayerVisible (false);

		updatePlayerBackground ();

		ImageView footerShowHideBtn = (ImageView) mView.findViewById (R.id.show_hide_btn);

		// Without a cached bitmap the first song's cover stands in, or nothing if the playlist is
		// empty; once a bitmap exists the current song's cover is reloaded whenever there is a
		// current song.
		if (mCurrentSongCoverBitmap == null)
		{
			// The playlist may still be empty:
			if (mSongs.size () > 0)
			{
				String songCover = SongUtils.getSongCover (mSongs.get (0), "medium");
				mCurrentSongCoverBitmap = ImageLoader.getInstance ().loadImageSync (songCover);
			}
		}
		else if (mCurrentSong != null)
		{
			String songCover = SongUtils.getSongCover (mCurrentSong, "medium");
			mCurrentSongCoverBitmap = ImageLoader.getInstance ().loadImageSync (songCover);
		}

		new FlipAnimation (mActivity).setDuration (300).rotateBitmapOnY (footerShowHideBtn, mCurrentSongCoverBitmap);

		// The host is told last, after the local flag and the animation.
		mInterface.hideFullPlayer ();
	}

	private void setPlayPauseButton (boolean isPlaying)
	{
		// The pause icons show while playing and the play icons otherwise, for both footer and
		// full player.
		mPlayPauseButton = mActivity
			.getResources ()
			.getDrawable (isPlaying
				? R.drawable.ic_footerplayer_action_pause_button
				: R.drawable.ic_footerplayer_action_play_button);

		mPlayPauseButtonFull = mActivity
			.getResources ()
			.getDrawable (isPlaying
				? R.drawable.ic_fullplayer_action_pause_button
				: R.drawable.ic_fullplayer_action_play_button);

		raisePropertyChanged ("PlayPauseButton");
		raisePropertyChanged ("PlayPauseButtonFull");
	}

	public int getProgress ()
	{
		return Progress;
	}

	private int Progress;

	private void setProgress (int value)
	{
		// Progress is pinned to 0 whenever there is no current song, so ticks arriving after an
		// empty playlist do not show.
		if (mCurrentSong != null)
		{
			Progress = value;
		}
		else
		{
			Progress = 0;
		}

		raisePropertyChanged ("Progress");
	}

	public boolean canRequestPrev ()
	{
		return true;
	}

	public void doRequestPrev (Object param)
	{
		// Presses go through the debounced subject rather than straight to the player.
		mFooterButtonsPushedSubject.onNext (FooterButton.PREV);
	}

	public boolean canRequestNext ()
	{
		return true;
	}

	public void doRequestNext (Object param)
	{
		mFooterButtonsPushedSubject.onNext (FooterButton.NEXT);
	}

	public boolean canRequestPlayPause ()
	{
		return true;
	}

	public void doRequestPlayPause (Object p)
	{
		mFooterButtonsPushedSubject.onNext (FooterButton.PLAY_PAUSE);
	}

	private Subscription mFooterButtonsPushedSubscription;
	/**
	 * onNext emits on the caller's thread; the debounce below decides which presses reach
	 * requestPlaybackControl.
	 */
	private PublishSubject<FooterButton> mFooterButtonsPushedSubject = PublishSubject.create ();

	private void setupFooterButtonsPushedSubscription ()
	{
		// Only the last press of a burst passes. For example, with a 500 ms window, NEXT at 0 ms,
		// NEXT at 200 ms and PREV at 400 ms give a single PREV at about 900 ms.
		int debounceTimeInMilliSeconds = mActivity.getResources ().getInteger (R.integer.playbackControlDebounceMillis);

		// Debounce rapid prev/next/play-pause presses:
		mFooterButtonsPushedSubscription = mFooterButtonsPushedSubject
			.debounce (debounceTimeInMilliSeconds, TimeUnit.MILLISECONDS)
			.subscribeOn (Schedulers.io ())
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<FooterButton> ()
			{
				@Override
				public void onCompleted ()
				{
				}

				@Override
				public void onError (Throwable e)
				{
					mLogger.error ("mFooterButtonsPushedSubscription onError = " + e.toString ());
				}

				@Override
				public void onNext (FooterButton footerButton)
				{
					// Exceptions are caught so a failing request is only logged and the
					// subscription keeps receiving presses.
					try
					{
						requestPlaybackControl (footerButton);
					}
					catch (Exception e)
					{
						mLogger.error ("TOPS_PLAYBACK", "mFooterButtonsPushedSubscription onNext exception = " + e.toString ());
					}
				}
			});
	}

	private void requestPlaybackControl (FooterButton footerButton)
	{
		mLogger.debug ("TOPS_PLAYBACK", "footerButton = " + footerButton
			+ ", mFullPlayerAvailabilityKind = " + mFullPlayerAvailabilityKind);

		// Full player unavailable: tell the user why instead of controlling playback
		if (!getIsFullPlayerAvailable ())
		{
			showFullPlayerUnavailableDialog ();

			return;
		}

		switch (footerButton)
		{
			case PREV:
				mMusicPlayer.requestPlaylistPlayerPlayPrev (PlaybackTrigger.USER);

				sendDailyPrevAnalytics ();
				break;

			case NEXT:
				mMusicPlayer.requestPlaylistPlayerPlayNext (PlaybackTrigger.USER);

				sendDailyNextAnalytics ();
				break;

			case PLAY_PAUSE:
				mMusicPlayer.requestPlaylistPlayerPlayPauseCurrentSongInPlaylist (false, PlaybackTrigger.USER);

				sendDailyPlayAnalytics ();
				break;
		}
	}

	private void sendDailyPlayAnalytics ()
	{
		// Sends the play event at most once while the daily helper's flag is false, then sets the
		// flag; the prev and next methods below do the same with their own flags. "&ec", "&ea" and
		// "&el" are the event category, action and label parameters.
		if (!mSettingsManager.getDailyAnalyticsHelper ().play_button)
		{
			Map<String, Object> extras = new HashMap<> ();
			extras.put ("&ec", "client_action");
			extras.put ("&ea", "interaction");
			extras.put ("&el", "play_button");

			AndroidUtils.sendHandlerMessage (mLogger, mSettingsManager.getAnalyticsHandler (), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack (extras));

			mSettingsManager.getDailyAnalyticsHelper ().play_button = true;
		}
	}

	private void sendDailyPrevAnalytics ()
	{
		if (!mSettingsManager.getDailyAnalyticsHelper ().previous_button)
		{
			Map<String, Object> extras = new HashMap<> ();
			extras.put ("&ec", "client_action");
			extras.put ("&ea", "interaction");
			extras.put ("&el", "previous_button");

			AndroidUtils.sendHandlerMessage (mLogger, mSettingsManager.getAnalyticsHandler (), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack (extras));

			mSettingsManager.getDailyAnalyticsHelper ().previous_button = true;
		}
	}
	
	private void sendDailyNextAnalytics ()
	{
		if (!mSettingsManager.getDailyAnalyticsHelper ().next_button)
		{
			Map<String, Object> extras = new HashMap<> ();
			extras.put ("&ec", "client_action");
			extras.put ("&ea", "interaction");
			extras.put ("&el", "next_button");

			AndroidUtils.sendHandlerMessage (mLogger, mSettingsManager.getAnalyticsHandler (), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION, new GoogleAnalyticsEventTrack (extras));

			mSettingsManager.getDailyAnalyticsHelper ().next_button = true;
		}
	}

	private Subscription mRequestPlaySubscription;
	/**
	 * Page positions from the song pager; debounced so a quick run of swipes requests only the
	 * final page.
	 */
	private final PublishSubject<Integer> RequestPlaySubject = PublishSubject.create ();

	private void setupRequestPlaySubscription ()
	{
		// Uses the same resource window as the footer buttons.
		int debounceTimeInMilliSeconds = mActivity.getResources ().getInteger (R.integer.playbackControlDebounceMillis);

		mRequestPlaySubscription = RequestPlaySubject
			.debounce (debounceTimeInMilliSeconds, TimeUnit.MILLISECONDS)
			.observeOn (AndroidSchedulers.mainThread ())
			.subscribe (new Observer<Integer> ()
			{
				@Override
				public void onCompleted ()
				{
					mLogger.debug ("TOPS_PLAYBACK", "mRequestPlaySubscription");
				}

				@Override
				public void onError (Throwable e)
				{
					mLogger.error ("TOPS_PLAYBACK", "mRequestPlaySubscription: error = " + e);
				}

				@Override
				public void onNext (Integer position)
				{
					// requestPlayPause compares against the current position, so a page change
					// that merely follows the player is ignored.
					mLogger.debug ("TOPS_PLAYBACK", "mRequestPlaySubscription: position = " + position);

					try
					{
						requestPlayPause (position);
					}
					catch (Exception e)
					{
						mLogger.error ("TOPS_PLAYBACK", "mRequestPlaySubscription: exception = " + e);
					}
				}
			});
	}

	/**
	 * Only onPageSelected matters; it forwards every selected page, whether from a swipe or from
	 * setCurrentItem.
	 */
	private ViewPager.OnPageChangeListener mSongPagerPageChangeListener = new ViewPager.OnPageChangeListener ()
	{
		@Override
		public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected (int position)
		{
			mLogger.debug ("mSongPagerPageChangeListener: position = " + position);

			RequestPlaySubject.onNext (position);
		}

		@Override
		public void onPageScrollStateChanged (int state)
		{
		}
	};

	private void requestPlayPause (Integer position)
	{
		// Only start playback when a different song than the current one was selected
		if (position < mMusicManager.getMyTracksCapacity () && !mSongs.isEmpty () && mCurrentSongPosition != position)
		{
			mLogger.debug ("TOPS_PLAYBACK", "different song selected, mCurrentSongPosition = " + mCurrentSongPosition + ", position = " + position);
			mMusicPlayer.requestPlaylistPlayerPlayPause (mPlaylistKey, position, true);
		}
	}

	private boolean updateCurrentSongPosition (String from)
	{
		// Returns true only when the index actually changes; a null or Empty song, or one missing
		// from mSongs, yields -1 and leaves the old index. For example, index 1 with the song now
		// at 3 becomes 3 and returns true, while an absent song keeps 1 and returns false.
		boolean isSetCurrentSongPositionRequested = false;

		int requestedPosition;

		// Look the current song up by its ID rather than by instance:
		if (mCurrentSong != null && mCurrentSong != QueenSong.Empty)
		{
			// Matched by ID so the streamed song finds its list entry even though mSongs holds
			// other objects.
			Object songStructure = SongUtils.findSongObjectById (mSongs, mCurrentSong.getId ());
			requestedPosition = mSongs.indexOf (songStructure);
		}
		else
		{
			requestedPosition = -1;
		}

		mLogger.debug ("by " + from
			+ ", mCurrentSongPosition = " + mCurrentSongPosition
			+ ", requestedPosition = " + requestedPosition);

		if (requestedPosition > -1 && mCurrentSongPosition != requestedPosition)
		{
			mCurrentSongPosition = requestedPosition;

			isSetCurrentSongPositionRequested = true;
		}

		return isSetCurrentSongPositionRequested;
	}
}
