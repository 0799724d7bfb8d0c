/*
 * Wires the header save button of the discovery playlist layout to ViewModelDiscoveryPlaylist:
 * inject looks up the required view in source and forwards each click to
 * doAddOrRemoveWholePlaylistMyTracks, while reset leaves the target untouched.
 */
package com.quaravex.mmplaylistapp.viewmodels;

import android.view.View;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;

public class ViewModelDiscoveryPlaylist$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ViewModelDiscoveryPlaylist target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discovery_playlist_header_save, "method 'doAddOrRemoveWholePlaylistMyTracks'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.doAddOrRemoveWholePlaylistMyTracks();
        }
      });
  }

  public static void reset(ViewModelDiscoveryPlaylist target) {
  }
}
