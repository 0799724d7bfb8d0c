/*
 * Holds one saved song with its downloaded file's details and download state, and mirrors that
 * state onto a list row while one is bound. The constructor registers the object with
 * MyTracksManager under the song's id, after which download callbacks change status and progress,
 * and updateSongDetails copies file details from a stored entry. setRowView takes over a recycled
 * row's ViewHolder and pushes the full current state into it. Later updates write to the row only
 * while it stays bound, so state gathered while unbound appears at the next bind.
 */
package com.quaravex.mmplaylistapp.data;

import android.content.Context;
import android.view.View;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.QueenMyPlaylistEntryFile;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.MyPlaylistListViewAdapter;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.interfaces.IDownloadQueueReceiver;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import lombok.Getter;

public class SongForMyTracks implements IDownloadQueueReceiver {

    /**
     * Status codes kept in mFileStatus: QUEUED, DOWNLOADING and FAIL show the progress bar, and
     * only DOWNLOADED selects the downloaded text colors.
     */
    public static final int FILE_STATUS_UNKNOWN = -1;
    public static final int FILE_STATUS_QUEUED = 0;
    public static final int FILE_STATUS_DOWNLOADING = 1;
    public static final int FILE_STATUS_DOWNLOADED = 2;
    public static final int FILE_STATUS_FAIL = 3;

    @Getter
    private QueenSong mSong = QueenSong.Empty;
    @Getter
    private String mFileName = "";
    @Getter
    private String mTicket = "";
    @Getter
    private Integer mFileStatus = FILE_STATUS_UNKNOWN;
    @Getter
    private String mDecryptingKeyBase64 = "";
    /**
     * Last progress reported, kept so setRowView can restore the bar after the row is rebound.
     */
    private int mDownloadProgress = 0;
    @Getter
    private transient boolean mIsSongPlaying = false;
    private final Context mAppContext;
    private IAndroidLogger mLogger;
    /**
     * Null until setRowView runs, and again once another model takes over the row; every UI update
     * checks for null, so callbacks that arrive while unbound only update the fields.
     */
    private transient MyPlaylistListViewAdapter.ViewHolder mViewHolder;

    @Override
    public String toString() {
        return "SongForMyTracks(mAppContext=" + mAppContext + ", mLogger=" + mLogger + ", mSong=" + getSong()
                + ", mFileName=" + getFileName() + ", mTicket=" + getTicket() + ", mFileStatus=" + getFileStatus()
                + ", mDecryptingKeyBase64=" + getDecryptingKeyBase64() + ", mDownloadProgress=" + mDownloadProgress
                + ", mIsSongPlaying=" + isSongPlaying() + ", mViewHolder=" + mViewHolder + ")";
    }

    /**
     * Keeps the application context rather than the caller's; once registration runs, download
     * callbacks for queenSong's id are delivered to this object.
     */
    public SongForMyTracks(Context context, IAndroidLogger logger, MyTracksManager myTracksManager, QueenSong queenSong) {
        mAppContext = context.getApplicationContext();
        mLogger = logger;
        mSong = queenSong;

        myTracksManager.registerDownloadQueueReceiver(this, queenSong.getId());
    }

    /**
     * Copies file name, ticket, status and key from the stored entry. Only DOWNLOADED or UNKNOWN
     * statuses go through onDownloadingStatusUpdate, which redraws bar visibility and colors;
     * other statuses are stored without touching the row until a later callback or bind.
     */
    public void updateSongDetails(QueenMyPlaylistEntryFile myPlaylistFile) {

        mLogger.debug("songId = " + mSong.getId() + ", file = " + myPlaylistFile);

        mFileName = myPlaylistFile.getMFileName();
        mTicket = myPlaylistFile.getMTicket();
        mFileStatus = myPlaylistFile.getMFileStatus();
        mDecryptingKeyBase64 = myPlaylistFile.getMKeyDH();
        if (mFileStatus == FILE_STATUS_DOWNLOADED || mFileStatus == FILE_STATUS_UNKNOWN) {
            onDownloadingStatusUpdate(myPlaylistFile.getMArticleId(), mFileStatus);
        }
    }

    /**
     * Returns false only when the key field holds one of the two marker strings, compared
     * case-insensitively; any other value counts as encrypted.
     */
    public boolean isSongEncrypted() {
        return !(mDecryptingKeyBase64.equalsIgnoreCase("decryptionKeyNotPresent") || mDecryptingKeyBase64.equalsIgnoreCase("decryptionKeyBase64NotValid"));
    }

    public void setRowView(View view) {

        // The view's tag must be a MyPlaylistListViewAdapter.ViewHolder, or this cast throws.
        mViewHolder = (MyPlaylistListViewAdapter.ViewHolder) view.getTag();

        // A recycled row is released by the model that showed it before.
        SongForMyTracks previousOwner = mViewHolder.boundSong;
        // The identity check on previousOwner.mViewHolder keeps a model that has already moved to
        // another row from losing that row; only the old owner of this exact holder is detached.
        if (previousOwner != null && previousOwner != this && previousOwner.mViewHolder == mViewHolder) {
            previousOwner.mViewHolder = null;
        }
        mViewHolder.boundSong = this;

        mViewHolder.title.setText(getSong().getTitle());
        mViewHolder.artist.setText(getSong().getMainArtist().getName());
        // Restores stored progress, colors, playing indicator and bar visibility so the recycled
        // row shows this song's state rather than the previous song's.
        mViewHolder.downloadProgressBar.setProgress(mDownloadProgress);
        setSongTextColor();

        updateDragHandleAndPlayingIndicatorVisibility();

        String coverUrl = getSong().getCoverForDensity("tiny");
        ImageLoader.getInstance().displayImage(coverUrl, mViewHolder.coverImage);
        setIsSongDownloadingProgressVisible();
    }

    public void setSongPlaying(boolean isPlaying) {

        mIsSongPlaying = isPlaying;
        updateDragHandleAndPlayingIndicatorVisibility();
    }

    private void updateDragHandleAndPlayingIndicatorVisibility() {

        if (mViewHolder != null) {

            // Handle and indicator swap: while playing the indicator shows and the handle hides;
            // INVISIBLE keeps the layout space of both.
            mViewHolder.dragHandle.setVisibility(!mIsSongPlaying ? View.VISIBLE : View.INVISIBLE);
            mViewHolder.playingIndicator.setVisibility(!mIsSongPlaying ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setIsSongDownloadingProgressVisible() {

        if (mViewHolder != null) {

            // DOWNLOADED, UNKNOWN and any unlisted status hide the bar.
            int isVisible = (mFileStatus == FILE_STATUS_DOWNLOADING || mFileStatus == FILE_STATUS_FAIL || mFileStatus == FILE_STATUS_QUEUED ? View.VISIBLE : View.INVISIBLE);
            mViewHolder.downloadProgressBar.setVisibility(isVisible);
        }
    }

    public void setDownloadingProgress(int progress) {

        if (mViewHolder != null) {
            mViewHolder.downloadProgressBar.setProgress(progress);
        }
        // Stored even while unbound so the next setRowView shows it.
        mDownloadProgress = progress;
    }

    private void setSongTextColor() {

        if (mViewHolder != null) {

            int songTitleColor;
            int songArtistColor;
            // Any status other than DOWNLOADED, failed included, gets the downloading colors.
            if (mFileStatus == FILE_STATUS_DOWNLOADED) {
                songTitleColor = mAppContext.getResources().getColor(R.color.myTracks_song_title_downloaded);
                songArtistColor = mAppContext.getResources().getColor(R.color.myTracks_song_author_downloaded);
            } else {
                songTitleColor = mAppContext.getResources().getColor(R.color.myTracks_song_title_downloading);
                songArtistColor = mAppContext.getResources().getColor(R.color.myTracks_song_author_downloading);
            }

            mViewHolder.title.setTextColor(songTitleColor);
            mViewHolder.artist.setTextColor(songArtistColor);
        }
    }

    @Override
    public void onDownloadingProgressUpdate(int progress) {

        // Only positive progress counts: it moves the status to DOWNLOADING and makes the bar
        // determinate, while zero or negative values only re-evaluate visibility. Example: status
        // QUEUED and progress 40 give a visible bar at 40 and status DOWNLOADING.
        if (progress > 0) {
            setDownloadingProgress(progress);
            mFileStatus = FILE_STATUS_DOWNLOADING;
            if (mViewHolder != null) {
                mViewHolder.downloadProgressBar.setIndeterminate(false);
            }
        }

        setIsSongDownloadingProgressVisible();
    }

    @Override
    public void onDownloadingStatusUpdate(long articleId, int fileStatus) {

        mLogger.debug("SongForMyTracks -> onDownloadingStatusUpdate: articleId = " + articleId + ", fileStatus = " + fileStatus);

        mFileStatus = fileStatus;
        setIsSongDownloadingProgressVisible();
        setSongTextColor();
    }

}
