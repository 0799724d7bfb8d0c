/*
 * Looks up the swipe-refresh container, playlist grid and empty-content message in a layout and
 * stores them in the fields of a ViewModelDiscoveryOverview, and clears those fields again in
 * reset. inject must run before the target uses the fields, as the target's createView does right
 * after inflating.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.ui.SmartGridView;

public class ViewModelDiscoveryOverview$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final ViewModelDiscoveryOverview target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discovery_overview_playlistGridSwipeRefresh, "field 'mPlaylistGridSwipeRefresh'");
    target.mPlaylistGridSwipeRefresh = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.discovery_overview_playlistGrid, "field 'mPlaylistGrid' and method 'doSelectPlaylist'");
    target.mPlaylistGrid = (SmartGridView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // Only the clicked position is passed on; the target maps it through its adapter's
          // filtered list.
          target.doSelectPlaylist(position);
        }
      });
    view = finder.findRequiredView(source, R.id.discovery_overview_noContent_message, "field 'mNoContentMessage'");
    target.mNoContentMessage = (TextView) view;
  }

  /**
   * After this, the target's setRefreshingPlaylists does nothing, because it checks its refresh
   * field for null.
   */
  public static void reset(ViewModelDiscoveryOverview target) {
    target.mPlaylistGridSwipeRefresh = null;
    target.mPlaylistGrid = null;
    target.mNoContentMessage = null;
  }
}
