/*
 * Drives a drag-sortable list of the user's tracks in which the first mMyTracksCapacity songs are
 * playable, then, only when there are more songs, one divider row followed by the overflow songs.
 * UI positions after the divider are shifted down by one to index mSongs, and getView, getItemId,
 * remove and drop all go through getSong or calculateDataPositionFromUiPosition for this. Taps on
 * playable rows feed a debounced subject that requests play/pause on the main thread, while taps
 * on overflow rows may open an upgrade dialog. Swipe removal swaps a row into undo/delete
 * controls. The drag callbacks build a bitmap float view, keep it on its own side of the divider
 * and move the song in both mSongs and MyTracksManager, and the tap subscription lasts until
 * dispose is called.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.zzzztoremove.reactive.IDisposable;
import com.mobeta.android.dslv.DragSortListView;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.dialogs.PopupDialog;
import com.quaravex.mmplaylistapp.helpers.DailyAnalyticsHelper;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleDialogListener;
import com.quaravex.mmplaylistapp.managers.MusicManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.SongUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Implements the DragSortListView callbacks, so the list asks this adapter for drag-scroll speed,
 * the floating view, drops and removals.
 */
public class MyPlaylistListViewAdapter extends BaseAdapter implements IDisposable,
        DragSortListView.DragScrollProfile, DragSortListView.DropListener,
        DragSortListView.FloatViewManager, DragSortListView.RemoveListener {

    /**
     * Row kinds returned by getItemViewType; every value must stay below getViewTypeCount(), which
     * returns 3.
     */
    private static final int SECTION_NORMAL = 0;
    private static final int SECTION_DIVIDER = 1;
    private static final int SECTION_OVERFLOW = 2;

    private static final int FLOATING_BG_COLOR = Color.BLACK;

    private final Activity mActivity;
    private final IAndroidLogger mLogger;
    private final Handler mAnalyticsHandler;
    private final DailyAnalyticsHelper mDailyAnalyticsHelper;
    private final MyTracksManager mMyTracksManager;
    private final MusicManager mMusicManager;
    private final IPlaylistMusicPlayer mMusicPlayer;

    /**
     * Background for overflow rows, read once from resources in the constructor.
     */
    private int mOverflowSongBackgroundColor;

    private final ListView mListView;
    /**
     * Backing list shared with the caller: setSongs only swaps the reference without calling
     * notifyDataSetChanged, and the delete button and drop change this list in place.
     */
    private List<SongForMyTracks> mSongs;
    /**
     * Number of leading songs that can be played; it is also the UI position of the divider row,
     * so a capacity of 5 puts the divider at position 5.
     */
    private int mMyTracksCapacity;

    public List<SongForMyTracks> getSongs() {
        return mSongs;
    }

    public void setSongs(List<SongForMyTracks> songs) {
        mSongs = songs;
    }

    public int getMyTracksCapacity() {
        return mMyTracksCapacity;
    }

    public void setMyTracksCapacity(int MyTracksCapacity) {
        mMyTracksCapacity = MyTracksCapacity;
    }

    /**
     * Receives the song of each tap on a playable row; setupSubscriptions attaches the debounced
     * consumer.
     */
    private PublishSubject<SongForMyTracks> SongClickedSubject = PublishSubject.create();
    private Subscription mSongClickedSubscription;

    public MyPlaylistListViewAdapter(Activity activity, SettingsManager settingsManager,
            ListView listView, List<SongForMyTracks> songs, int MyTracksCapacity) {
        mActivity = activity;
        mLogger = settingsManager.getLogger();
        mAnalyticsHandler = settingsManager.getAnalyticsHandler();
        mDailyAnalyticsHelper = settingsManager.getDailyAnalyticsHelper();
        mMyTracksManager = settingsManager.getMyTracksManager();
        mMusicManager = settingsManager.getMusicManager();
        mMusicPlayer = settingsManager.getMusicPlayer();
        mOverflowSongBackgroundColor = mActivity.getResources().getColor(
                R.color.myTracks_song_overflow_bg);
        mListView = listView;
        mSongs = songs;
        mMyTracksCapacity = MyTracksCapacity;
        // Runs last because onNext reads mSongs, mMyTracksCapacity and mMusicPlayer, which are
        // assigned above.
        setupSubscriptions();
    }

    private void setupSubscriptions() {
        final int playbackControlDebounceMillis = mActivity.getResources().getInteger(
                R.integer.playbackControlDebounceMillis);

        // With debounce only the last tap inside the configured window is delivered, so a burst of
        // taps gives a single play/pause request; the result is handled on the main thread.
        mSongClickedSubscription = SongClickedSubject
                .debounce(playbackControlDebounceMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SongForMyTracks>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(SongForMyTracks song) {
                        long songId = song.getSong().getId();
                        mLogger.info("TOPS_PLAYBACK", "SongClickedSubject: song = "
                                + songId + " " + song.getSong().getTitle());
                        // The index is looked up again by id in the current mSongs because the
                        // list may have been reordered or shortened during the debounce delay. A
                        // song that now sits outside positions 0 to capacity - 1 is ignored.
                        int songIndex = SongUtils.indexOfSongForMyTracksById(mSongs,
                                songId);
                        if (songIndex >= 0 && songIndex < mMyTracksCapacity) {
                            mMusicPlayer.requestPlaylistPlayerPlayPause("MyTracks", songIndex, false);
                        }
                    }
                });

    }

    @Override
    public void dispose() {
        // Clearing the field makes a second dispose call do nothing.
        if (mSongClickedSubscription != null) {
            mSongClickedSubscription.unsubscribe();
            mSongClickedSubscription = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides the layout: the divider row shows queue counts, and other rows show a
        // song.
        int type = getItemViewType(position);
        ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // The row currently showing the remove controls keeps its view
        if (convertView == null || position != mRemovingPosition) {
            // Both text views are filled from the overflow count, mSongs.size() -
            // mMyTracksCapacity; for example, 7 songs with a capacity of 5 give 2.
            if (type == SECTION_DIVIDER) {
                convertView = inflater.inflate(R.layout.fragment_myplaylist_listview_section_div,
                        parent, false);

                // Arabic uses a dedicated dual form when exactly two tracks are queued

                TextView tracksQueued = (TextView) convertView
                        .findViewById(R.id.section_div_tracks_queued);
                Boolean langArabic = mActivity.getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("ar");
                // Only the dual string gets an empty first argument; the other branch passes the
                // count itself.
                if (langArabic && ((mSongs.size() - mMyTracksCapacity) == 2)) {
                    tracksQueued.setText(
                            mActivity.getString(
                                    R.string.myPlaylist_sectionDividerTracksQueuedDual,
                                    "",
                                    mActivity.getResources().getQuantityString(
                                            R.plurals.trackPlurals,
                                            mSongs.size() - mMyTracksCapacity))
                    );
                } else {
                    tracksQueued.setText(
                            mActivity.getString(
                                    R.string.myPlaylist_sectionDividerTracksQueued,
                                    mSongs.size() - mMyTracksCapacity,
                                    mActivity.getResources().getQuantityString(
                                            R.plurals.trackPlurals,
                                            mSongs.size() - mMyTracksCapacity))
                    );
                }
                ((TextView) convertView.findViewById(R.id.section_div_access_info))
                        .setText(mActivity.getString(
                                R.string.myPlaylist_sectionDividerAccessInfo,
                                mMyTracksCapacity));

                // With a capacity of 0 the inflated divider is dropped and an empty View takes its
                // place, so the texts set above are never shown.
                if (mMyTracksCapacity == 0) {
                    convertView = new View(mActivity);
                }

            } else {
                // Song rows are inflated anew whenever they are not the row being removed, and a
                // ViewHolder with the child views is stored as the tag.
                convertView = inflater.inflate(R.layout.fragment_myplaylist_song, parent,
                        false);

                holder = new ViewHolder();

                if (convertView != null) {
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.artist = (TextView) convertView.findViewById(R.id.artist);
                    holder.coverImage = (ImageView) convertView
                            .findViewById(R.id.cover_image);
                    holder.downloadProgressBar = (ProgressBar) convertView
                            .findViewById(R.id.download_progress_bar);
                    holder.dragHandle = (ImageView) convertView
                            .findViewById(R.id.my_playlist_song_dragHandle);
                    holder.playingIndicator = (ImageView) convertView
                            .findViewById(R.id.my_playlist_song_playingIndicator);

                    convertView.setTag(holder);
                }
            }
        }

        // Divider rows get no song or listeners; only song rows are bound below.
        if (type != SECTION_DIVIDER) {
            final int pos = position;
            // getSong maps the UI position past the divider to its data index and yields null when
            // no song exists there.
            final SongForMyTracks song = getSong(position);

            if (song != null) {
                // The song keeps a reference to the row view now showing it.
                song.setRowView(convertView);

                if (convertView != null
                        && convertView.findViewById(R.id.myPlaylist_song_normalLayout) != null) {
                    convertView.findViewById(R.id.myPlaylist_song_normalLayout)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // pos is captured when the row is bound; rows before the
                                    // capacity push the song into the debounced subject.
                                    if (pos < mMyTracksCapacity) {
                                        SongClickedSubject.onNext(song);
                                    } else {

                                        if (mActivity.getResources().getBoolean(R.bool.upgrade_dialog)) {
                                            // When the upgrade_dialog flag is set, the activity
                                            // must implement ISimpleDialogListener, or this cast
                                            // throws ClassCastException.
                                            android.app.AlertDialog upgradeDialog = PopupDialog.newInstance(
                                                    mActivity,
                                                    (ISimpleDialogListener) mActivity,
                                                    3,
                                                    mActivity.getString(R.string.upgradeSubscriptionDialog_message),
                                                    mActivity.getString(R.string.upgradeSubscriptionDialog_button_upgrade),
                                                    mActivity.getString(R.string.upgradeSubscriptionDialog_button_cancel));
                                            upgradeDialog.show();
                                        }
                                    }

                                }
                            });
                }

                // Overflow rows are tinted to set them apart from playable rows.
                if (type == SECTION_OVERFLOW) {
                    if (convertView != null) {
                        convertView.findViewById(R.id.myPlaylist_song)
                                .setBackgroundColor(mOverflowSongBackgroundColor);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // One extra row is counted for the divider only when songs exceed the capacity; for
        // example, 7 songs and a capacity of 5 give 8 rows, while 5 songs give 5 rows and no
        // divider.
        return mSongs.size() > mMyTracksCapacity ? mSongs.size() + 1 : mSongs.size();
    }

    @Override
    public SongForMyTracks getItem(int position) {
        // The divider position yields null instead of a song.
        return position == mMyTracksCapacity ? null : getSong(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        SongForMyTracks song = getSong(position);
        // When getSong finds no song, the negated position is used as the id.
        return song != null ? song.getSong().getId() : -position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Makes the divider row not clickable, which is why areAllItemsEnabled returns false.
        return position != mMyTracksCapacity;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With a capacity of 5, positions 0 to 4 are normal, 5 is the divider and 6 onward are
        // overflow rows.
        if (position == mMyTracksCapacity) {
            return SECTION_DIVIDER;
        } else if (position < mMyTracksCapacity) {
            return SECTION_NORMAL;
        } else {
            return SECTION_OVERFLOW;
        }
    }

    /**
     * -1 means no row is showing its remove controls; mRemovingPositionView is the row whose
     * layouts were swapped.
     */
    private int mRemovingPosition = -1;
    private View mRemovingPositionView;

    @Override
    public void remove(int removePosition) {
        // Converts the list position to a child index among the visible children; for example,
        // position 7 with 1 header and first visible position 3 gives child 5.
        remove(removePosition, mListView.getChildAt(removePosition + mListView.getHeaderViewsCount()
                - mListView.getFirstVisiblePosition()));
    }

    public void remove(int removePosition, View removeView) {
        // The divider cannot be removed, so its view, which the swipe hid, is shown again.
        if (removePosition == mMyTracksCapacity) {
            // Cannot remove section divider
            removeView.setVisibility(View.VISIBLE);

        } else {
            // Only one row at a time shows the remove controls, so a row swiped earlier is
            // restored to its normal layout first.
            if (mRemovingPosition != removePosition && mRemovingPositionView != null) {
                View removingNormalLayout = mRemovingPositionView
                        .findViewById(R.id.myPlaylist_song_normalLayout);
                View removingDragHandleContainer = mRemovingPositionView
                        .findViewById(R.id.my_playlist_song_dragHandle_container);
                mRemovingPositionView.findViewById(R.id.myPlaylist_song_removeLayout)
                        .setVisibility(View.GONE);
                removingNormalLayout.setVisibility(View.VISIBLE);
                removingDragHandleContainer.setVisibility(View.VISIBLE);
            }

            mRemovingPosition = removePosition;
            mRemovingPositionView = removeView;

            // The song is captured now, so the buttons below act on this object even if positions
            // change before they are tapped.
            final SongForMyTracks song = getSong(removePosition);

            if (song != null) {
                mLogger.debug("Going to remove song = " + song.getSong().getId() + " "
                        + song.getSong().getTitle());
                mRemovingPositionView.setVisibility(View.VISIBLE);
                final View normalLayout = mRemovingPositionView
                        .findViewById(R.id.myPlaylist_song_normalLayout);
                final View dragHandleContainer = mRemovingPositionView
                        .findViewById(R.id.my_playlist_song_dragHandle_container);
                final View removeLayout = mRemovingPositionView
                        .findViewById(R.id.myPlaylist_song_removeLayout);
                normalLayout.setVisibility(View.GONE);
                dragHandleContainer.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
                // Undo only restores the layouts; the song stays in the list.
                removeLayout.findViewById(R.id.button_undo).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetRemoveView(removeLayout, normalLayout,
                                        dragHandleContainer);
                                mLogger.debug("Undoing song = "
                                        + song.getSong().getId() + " "
                                        + song.getSong().getTitle());
                            }
                        });

                removeLayout.findViewById(R.id.button_delete).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mLogger.debug("Removing song = " + song.getSong().getId()
                                        + " " + song.getSong().getTitle());
                                resetRemoveView(removeLayout, normalLayout,
                                        dragHandleContainer);
                                // Order: the local list is changed and the list redrawn, then the
                                // manager is told and the delete event is tracked.
                                mSongs.remove(song);
                                notifyDataSetChanged();
                                mMusicManager.removeSongFromMyPlaylist(song.getSong());
                                adjustTrackDeleteEvent();
                            }
                        });
            }
        }
    }

    /**
     * Puts the row back into its normal look and clears the remove state, so getView stops
     * treating any position as the removing row.
     */
    private void resetRemoveView(View removeLayout, View normalLayout,
            View dragHandleContainer) {
        removeLayout.setVisibility(View.GONE);
        normalLayout.setVisibility(View.VISIBLE);
        dragHandleContainer.setVisibility(View.VISIBLE);
        mRemovingPosition = -1;
        mRemovingPositionView = null;
    }

    @Override
    public float getSpeed(float w, long t) {
        // w is the drag-scroll fraction from DragSortListView. Above 0.8 the speed is count /
        // 0.001, for example 8 rows give 8000. Below that it grows linearly, for example w = 0.5
        // gives 5.
        if (w > 0.8f) {
            // Traverse all views in a millisecond
            return ((float) getCount()) / 0.001f;
        } else {
            return 10.0f * w;
        }
    }

    /**
     * The list position of the item that is currently being dragged.
     */
    private int mFloatingPosition;
    private ImageView mFloatingImageView;
    private Bitmap mFloatingBitmap;
    /**
     * Height of the first float view, set on the first onDragFloatView call and kept for later
     * drags; -1 means not yet measured.
     */
    private int mFloatingOriginalHeight = -1;

    /**
     * Called on drag start. We return an `ImageView` showing a snapshot of the
     * dragged row to be used as the floating View.
     *
     * @param position position in the `ListView` from which the drag movement 
     * started
     * @return snapshot `ImageView` as the floating `View`
     */
    @Override
    public View onCreateFloatView(int position) {
        View v = null;
        // Stored so onDragFloatView knows which side of the divider the drag started on.
        mFloatingPosition = position;

        // Uses the same position-to-child mapping as remove(int); a row that is not on screen
        // yields no float view.
        View item = mListView.getChildAt(position + mListView.getHeaderViewsCount()
                - mListView.getFirstVisiblePosition());

        if (item == null) {
            v = null;

        } else {
            // Sets the item as not pressed before taking the snapshot.
            item.setPressed(false);

            // Create a copy of the drawing cache so that it does not get
            // recycled by the framework when the list tries to clean up
            // memory
            item.setDrawingCacheEnabled(true);
            mFloatingBitmap = Bitmap.createBitmap(item.getDrawingCache());
            item.setDrawingCacheEnabled(false);

            // One ImageView is created once and reused for every drag, with only its bitmap and
            // size updated.
            if (mFloatingImageView == null) {
                mFloatingImageView = new ImageView(mListView.getContext());
            }
            mFloatingImageView.setBackgroundColor(FLOATING_BG_COLOR);
            mFloatingImageView.setPadding(0, 0, 0, 0);
            mFloatingImageView.setImageBitmap(mFloatingBitmap);
            mFloatingImageView.setLayoutParams(new ViewGroup.LayoutParams(item.getWidth(),
                    item.getHeight()));
            v = mFloatingImageView;
        }
        return v;
    }

    /**
     * Called when the floating View should move to the coordinate specified in `location`.
     * The floating view is kept on its own side of the section divider by using the
     * divider's bottom/top as a threshold, and it grows when the user drags to the right.
     *
     * @param floatView  the `View` returned by this adapter's 
     * {@link #onCreateFloatView(int)} method
     * @param location   the "desired" position of the floating `View`
     * @param touchPoint the point (relative to the top-left of the floating 
     * `View`) that the user first touched
     */
    @Override
    public void onDragFloatView(View floatView, Point location, Point touchPoint) {
        int first = mListView.getFirstVisiblePosition();
        int listDivHeight = mListView.getDividerHeight();

        // Captured only once, so the growth below scales from the unstretched height instead of
        // compounding.
        if (mFloatingOriginalHeight == -1) {
            mFloatingOriginalHeight = floatView.getHeight();
        }

        // section divider row, used as the boundary for the floating item
        View item = mListView.getChildAt(mMyTracksCapacity - first);
        // let's increase the floating item if user drags right
        if (touchPoint.x > mListView.getWidth() / 2) {
            // Example with a list 1000 px wide and touch x 800: p = 300 / 200 = 1.5, so the height
            // becomes 1.5 times the original. At x 600, p = 0.5 and Math.max keeps the original
            // height.
            float p = (float) (touchPoint.x - mListView.getWidth() / 2)
                    / (mListView.getWidth() / 5);

            ViewGroup.LayoutParams lp = floatView.getLayoutParams();
            if (lp != null) {
                lp.height = Math.max(mFloatingOriginalHeight,
                        (int) (p * mFloatingOriginalHeight));
            }

            // Applied even when lp is null.
            floatView.setLayoutParams(lp);

        }

        // The divider is clamped against only while its row is on screen; otherwise location is
        // left as given.
        if (item != null) {
            // A row dragged from the overflow part cannot rise above the divider's bottom plus the
            // list divider height.
            if (mFloatingPosition > mMyTracksCapacity) {
                int limit = item.getBottom() + listDivHeight;
                if (location.y < limit) {
                    location.y = limit;
                }
            } else {
                // A playable row stops above the divider; for example, divider top 500, divider
                // height 2 and float height 100 give a limit of 398.
                int limit = item.getTop() - listDivHeight - floatView.getHeight();
                if (location.y > limit) {
                    location.y = limit;
                }
            }
        }
    }

    /**
     * Called when the floating `View` is dropped or otherwise removed to free
     * up any used resources.
     *
     * @param floatView floating `View` that was returned by
     * {@link #onCreateFloatView(int)}
     */
    @Override
    public void onDestroyFloatView(View floatView) {
        // The drawable is cleared before recycle so the ImageView never draws a recycled bitmap.
        if (floatView != null && mFloatingBitmap != null) {
            ((ImageView) floatView).setImageDrawable(null);
            mFloatingBitmap.recycle();
            mFloatingBitmap = null;
        }
    }

    // --------------------------- BEGIN DROP LISTENER METHODS ---------------------------

    /**
     * Converts the UI positions to data positions and moves the song.
     */
    @Override
    public void drop(int from, int to) {
        // For example, with a capacity of 5, UI 7 becomes data 6 and UI 2 stays 2; the divider
        // position 5 maps to data 5.
        from = calculateDataPositionFromUiPosition(from);
        to = calculateDataPositionFromUiPosition(to);

        if (from != to) {
            // Remove then insert moves the song; the insert index is a data index in the list
            // already shortened by one.
            SongForMyTracks temp = mSongs.get(from);
            mSongs.remove(from);
            mSongs.add(to, temp);
            notifyDataSetChanged();
            // The manager gets the same data indexes as the local move.
            mMyTracksManager.moveSong(from, to);
            sendDailyDragAnalytics();
        }
    }

    // --------------------------- END  DROP LISTENER METHODS ---------------------------

    private void sendDailyDragAnalytics() {
        // The event is sent only while the helper's flag is false, and the flag is then set, so
        // later drops skip it. The &ec, &ea and &el keys are the Google Analytics event category,
        // action and label.
        if (!mDailyAnalyticsHelper.mytracks_reordering) {
            Map<String, Object> eventParameters = new HashMap<String, Object>();
            eventParameters.put("&ec", "client_action");
            eventParameters.put("&ea", "interaction");
            eventParameters.put("&el", "mytracks_reordering");
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler,
                    AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION,
                    new GoogleAnalyticsEventTrack(eventParameters));
            mDailyAnalyticsHelper.mytracks_reordering = true;
        }
    }

    private SongForMyTracks getSong(int position) {
        // Returns null for an empty list or a mapped index outside mSongs.
        if (mSongs.size() > 0) {
            int dataPosition = calculateDataPositionFromUiPosition(position);
            if (dataPosition >= 0 && mSongs.size() > dataPosition) {
                return mSongs.get(dataPosition);
            }
        }
        return null;
    }

    private int calculateDataPositionFromUiPosition(int position) {
        // Only positions after the divider shift down; for example, with a capacity of 5,
        // positions 4 and 5 stay the same and position 6 becomes 5.
        return position > mMyTracksCapacity ? position - 1 : position;
    }

    // track adjust
    private void adjustTrackDeleteEvent() {
        // The event is tracked only when the adjust_enabled resource flag is true.
        if (mActivity.getResources().getBoolean(R.bool.adjust_enabled)) Adjust
                .trackEvent(new AdjustEvent(
                        mActivity.getString(R.string.event_delete_song)));
    }

    /**
     * Holds a song row's child views; getView stores it as the row's tag.
     */
    public static class ViewHolder {

        public TextView title;
        public TextView artist;
        public ImageView coverImage;
        public ProgressBar downloadProgressBar;
        public ImageView dragHandle;
        public ImageView playingIndicator;
        /** The model that this row shows now. */
        public SongForMyTracks boundSong;
    }

}
