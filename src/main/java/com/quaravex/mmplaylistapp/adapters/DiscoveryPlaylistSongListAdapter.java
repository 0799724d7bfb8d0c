/*
 * Renders the songs of a discovery playlist, each row with title, artist, small cover, a
 * new-in-playlist banner, preview play/pause icons, a playing indicator and a save star. Row state
 * comes from the song list plus the shared preview state (song id, player state, progress) and the
 * id of the song currently playing, each set by its own setter that redraws the list. Clicks are
 * forwarded to the parent view model, which handles song selection and saving. The flavor decides
 * whether preview progress views exist and which ids they use, so the holder and getView check it
 * before touching them.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.SongForPlaylist;
import com.quaravex.mmplaylistapp.fragments.FragmentDiscoveryPlaylistFlavor;
import com.quaravex.mmplaylistapp.fragments.FragmentDiscoveryPlaylistFlavorImpl;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer.PLAYER_STATE;
import com.quaravex.mmplaylistapp.ui.ProgressWheel;
import com.quaravex.mmplaylistapp.viewmodels.ViewModelDiscoveryPlaylist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryPlaylistSongListAdapter extends BaseAdapter {

	private final ViewModelDiscoveryPlaylist	mParentViewModel;
	private final Context						mAppContext;

	/**
	 * Supplies the flavor choice of whether preview progress is shown and the ids of those views.
	 */
	private FragmentDiscoveryPlaylistFlavorImpl	mFlavor					= null;

	private List<SongForPlaylist>				mSongs					= new ArrayList<SongForPlaylist>();
	/**
	 * -1 means no preview song; setPreviewSong sets it together with the player state so rows
	 * agree on which song shows preview icons.
	 */
	private long								mPreviewSongId			= -1;
	private PLAYER_STATE						mPreviewPlayerState		= PLAYER_STATE.IDLE;
	/**
	 * Preview progress in percent, later scaled to degrees on the progress wheel.
	 */
	private int									mPreviewProgress;

	private long								mPlayingPlaylistSongId	= -1;

	public DiscoveryPlaylistSongListAdapter(final Context context, final ViewModelDiscoveryPlaylist viewModelDiscoveryPlaylist, final FragmentDiscoveryPlaylistFlavorImpl flavor) {
		super();
		mAppContext = context.getApplicationContext();
		mParentViewModel = viewModelDiscoveryPlaylist;
		mFlavor = flavor;
	}

	public void setSongs(final List<SongForPlaylist> songs) {
		mSongs = songs;
		notifyDataSetChanged();
	}

	public void setPreviewSong(final long songId, final PLAYER_STATE playerState) {
		mPreviewSongId = songId;
		mPreviewPlayerState = playerState;
		notifyDataSetChanged();
	}

	public void setPreviewProgress(final int songProgress) {
		// Progress updates are dropped when the flavor has no progress views, which avoids
		// redrawing the list for nothing.
		if (!mFlavor.usesSongPreviewProgress()) {
			return;
		}
		mPreviewProgress = songProgress;
		notifyDataSetChanged();
	}

	public void setPlayingPlaylistSongId(final long playlistSongId) {
		mPlayingPlaylistSongId = playlistSongId;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSongs.size();
	}

	@Override
	public Object getItem(final int position) {
		return mSongs.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the song's id, the same id compared against the preview and playing ids in
		// getView.
		return mSongs.get(position).getPlaylistEntry().getSong().getId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		// Uses the application context kept by the constructor for inflation.
		final LayoutInflater layoutInflater = LayoutInflater.from(mAppContext);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.fragment_discovery_playlist_song, parent, false);
			holder = new ViewHolder(convertView, mFlavor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SongForPlaylist song = mSongs.get(position);
		final QueenPlaylistEntry playlistEntry = song.getPlaylistEntry();
		final QueenSong queenSong = playlistEntry.getSong();

		holder.title.setText(queenSong.getTitle());
		holder.artist.setText(queenSong.getMainArtist().getName());
		final String imageUrlTiny = queenSong.getCoverForDensity("tiny");
		ImageLoader.getInstance().displayImage(imageUrlTiny, holder.coverImage);
		holder.coverBanderoleImage.setVisibility(playlistEntry.isNewInPlaylist() ? View.VISIBLE : View.GONE);

		// Final copy of the holder so the save click listener below can update this row's star.
		final ViewHolder viewHolder = holder;
		// A new listener is set on every bind, so a recycled row always forwards the song now
		// shown in it.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mParentViewModel.getLogger().debug("");
				mParentViewModel.onSongClicked(song);
			}
		});

		// Preview play/pause icons and preview song
		// progress
		if (mPreviewSongId == queenSong.getId()) {
			// Play is shown when the preview is paused, stopped or completed; in other states,
			// such as preparing, neither play nor pause may be visible.
			final boolean paused = (mPreviewPlayerState == PLAYER_STATE.PAUSED) || (mPreviewPlayerState == PLAYER_STATE.STOPPED) || (mPreviewPlayerState == PLAYER_STATE.COMPLETED);
			holder.previewPlayImage.setVisibility(paused ? View.VISIBLE : View.GONE);

			final boolean playing = mPreviewPlayerState.isPlaying();
			holder.previewPauseImage.setVisibility(playing ? View.VISIBLE : View.GONE);

			// Progress views exist in the holder only when the flavor uses preview progress, so
			// they are touched only under this check.
			if (mFlavor.usesSongPreviewProgress()) {
				final boolean previewPreparing = (mPreviewPlayerState == PLAYER_STATE.PREPARING) || (mPreviewPlayerState == PLAYER_STATE.PREFETCHING);
				holder.previewPreparingProgressBar.setVisibility(previewPreparing ? View.VISIBLE : View.GONE);

				final boolean previewPlaying = (mPreviewPlayerState == PLAYER_STATE.PLAYING) || (mPreviewPlayerState == PLAYER_STATE.PAUSED);
				holder.previewPlayingProgressWheel.setVisibility(previewPlaying ? View.VISIBLE : View.GONE);
				// Maps percent to degrees, for example progress 25 gives 25 / 100 * 360 = 90.
				holder.previewPlayingProgressWheel.setProgress((int) ((((double) mPreviewProgress / (double) 100) * (double) 360)));
			}
		} else {
			holder.previewPlayImage.setVisibility(View.GONE);
			holder.previewPauseImage.setVisibility(View.GONE);

			if (mFlavor.usesSongPreviewProgress()) {
				holder.previewPreparingProgressBar.setVisibility(View.GONE);
				holder.previewPlayingProgressWheel.setVisibility(View.GONE);
			}
		}

		// Playing indicator
		holder.playingIndicator.setVisibility(mPlayingPlaylistSongId == queenSong.getId() ? View.VISIBLE : View.GONE);

		// Song save icon
		holder.saveImage.setImageResource(song.isSongSavedInMyTracks() ? R.drawable.ic_star_selected : R.drawable.ic_star_unselected);
		// Saving goes through the view model, whose returned state is stored on the song and shown
		// on the star at once without redrawing the whole list.
		holder.saveImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final boolean songSaved = mParentViewModel.onSongSave(song);
				song.setSongSavedInMyTracks(songSaved);
				viewHolder.saveImage.setImageResource(songSaved ? R.drawable.ic_star_selected : R.drawable.ic_star_unselected);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		@InjectView(R.id.discovery_playlist_song_title)
		TextView	title;
		@InjectView(R.id.discovery_playlist_song_artist)
		TextView	artist;
		@InjectView(R.id.discovery_playlist_song_cover)
		ImageView	coverImage;
		@InjectView(R.id.discovery_playlist_song_cover_banderole)
		ImageView	coverBanderoleImage;
		@InjectView(R.id.discovery_playlist_song_play)
		ImageView	previewPlayImage;
		@InjectView(R.id.discovery_playlist_song_pause)
		ImageView	previewPauseImage;
		/**
		 * Not bound by ButterKnife; filled in the constructor only when the flavor uses preview
		 * progress, otherwise left null.
		 */
		ProgressBar	previewPreparingProgressBar;
		ProgressWheel	previewPlayingProgressWheel;
		@InjectView(R.id.discovery_playlist_song_playingIndicator)
		View	playingIndicator;
		@InjectView(R.id.discovery_playlist_song_save)
		ImageView	saveImage;

		ViewHolder(final View view, final FragmentDiscoveryPlaylistFlavor flavor) {
			ButterKnife.inject(this, view);

			// The flavor supplies the view ids for both progress views, so their layout ids can
			// differ between flavors.
			if (flavor.usesSongPreviewProgress()) {
				previewPreparingProgressBar = (ProgressBar) view.findViewById(flavor.getSongPreviewPreparingProgressBarId());
				previewPlayingProgressWheel = (ProgressWheel) view.findViewById(flavor.getSongPreviewPlayingProgressWheelId());
			}
		}
	}
}
