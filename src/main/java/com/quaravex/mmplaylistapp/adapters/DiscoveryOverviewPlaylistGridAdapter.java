/*
 * Fills the discovery overview grid with one cell per playlist, showing its cover, a banner when
 * the playlist is new, its name and its description. Cells are recycled through a ViewHolder whose
 * views are bound by ButterKnife. Title visibility is a flag set by displayPlaylistTitles, and
 * setPlaylists replaces the grid content in place before redrawing.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscoveryOverviewPlaylistGridAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private final IAndroidLogger	mLogger;

	private final Activity			mActivity;
	private final LayoutInflater	mLayoutInflater;

	private final SettingsManager	mSettingsManager;

	/**
	 * Holds the same list object passed to the constructor; setPlaylists clears and refills it
	 * rather than replacing it, so that object must be mutable.
	 */
	private List<QueenPlaylist>		mQueenPlaylists			= null;
	private boolean					mDisplayPlaylistTitles	= false;

	public DiscoveryOverviewPlaylistGridAdapter(final Activity activity, final List<QueenPlaylist> queenPlaylists) {
		super();
		mActivity = activity;
		mLayoutInflater = LayoutInflater.from(mActivity);
		mQueenPlaylists = queenPlaylists;

		mSettingsManager = MainApplication.getMainApplication().getSettingsManager();
		mLogger = mSettingsManager.getLogger();
	}

	@Override
	public int getCount() {
		return mQueenPlaylists.size();
	}

	@Override
	public Object getItem(final int position) {
		return mQueenPlaylists.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids come from the hash of the playlist key, so the same playlist keeps its id after the
		// list is reordered.
		return mQueenPlaylists.get(position).getPlaylistKey().hashCode();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.fragment_discovery_overview_playlist, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		QueenPlaylist playlist = null;
		playlist = mQueenPlaylists.get(position);
		ImageLoader.getInstance().displayImage(playlist.getCoverUrl(), holder.image);
		// The new-playlist banner becomes INVISIBLE rather than GONE, so its space is kept and
		// cell layout does not change between new and old playlists.
		holder.banderole.setVisibility(playlist.isNewPlaylist() ? View.VISIBLE : View.INVISIBLE);
		holder.title.setText(playlist.getPlaylistName());
		// Hidden titles are GONE, so the description moves up into their space.
		holder.title.setVisibility(mDisplayPlaylistTitles ? View.VISIBLE : View.GONE);
		holder.description.setText(playlist.getPlaylistDescription());
		return convertView;
	}

	/**
	 * Only stores the flag without notifying the grid, so it applies to cells bound after the next
	 * redraw.
	 */
	public void displayPlaylistTitles(final boolean displayPlaylistTitles) {
		mDisplayPlaylistTitles = displayPlaylistTitles;
	}

	static class ViewHolder {
		@InjectView(R.id.discovery_overview_playlistGrid_item_image)
		ImageView	image;
		@InjectView(R.id.discovery_overview_playlistGrid_item_banderole)
		ImageView	banderole;
		@InjectView(R.id.discovery_overview_playlistGrid_item_title)
		TextView	title;
		@InjectView(R.id.discovery_overview_playlistGrid_item_description)
		TextView	description;

		ViewHolder(final View itemView) {
			ButterKnife.inject(this, itemView);
		}
	}

	/**
	 * Copies the new playlists into the existing list and then notifies the grid to redraw.
	 */
	public void setPlaylists(final List<QueenPlaylist> queenPlaylists) {
		mQueenPlaylists.clear();
		mQueenPlaylists.addAll(queenPlaylists);
		notifyDataSetChanged();
	}
}
