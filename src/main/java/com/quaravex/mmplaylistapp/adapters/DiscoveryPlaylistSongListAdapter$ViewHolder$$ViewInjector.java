/*
 * Binds the eight fixed views of a discovery playlist song row to the song list adapter's
 * ViewHolder by resource id. inject looks up each required view and casts it where the field has a
 * narrower type; reset nulls all eight fields.
 */
package com.quaravex.mmplaylistapp.adapters;

import com.quaravex.mmplaylistapp.R;

public class DiscoveryPlaylistSongListAdapter$ViewHolder$$ViewInjector
{
  public static void inject(final butterknife.ButterKnife.Finder finder, final com.quaravex.mmplaylistapp.adapters.DiscoveryPlaylistSongListAdapter.ViewHolder target, final Object source)
  {
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.discovery_playlist_song_title, "field 'title'");
    target.artist = (android.widget.TextView) finder.findRequiredView(source, R.id.discovery_playlist_song_artist, "field 'artist'");
    target.coverImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_playlist_song_cover, "field 'coverImage'");
    target.coverBanderoleImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_playlist_song_cover_banderole, "field 'coverBanderoleImage'");
    target.previewPlayImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_playlist_song_play, "field 'previewPlayImage'");
    target.previewPauseImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_playlist_song_pause, "field 'previewPauseImage'");
    // playingIndicator is declared as a plain View, so no cast is needed here.
    target.playingIndicator = finder.findRequiredView(source, R.id.discovery_playlist_song_playingIndicator, "field 'playingIndicator'");
    target.saveImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_playlist_song_save, "field 'saveImage'");
  }

  /**
   * Only the fields filled by inject are cleared here; the preview progress views, which the
   * holder looks up itself, are not touched.
   */
  public static void reset(final com.quaravex.mmplaylistapp.adapters.DiscoveryPlaylistSongListAdapter.ViewHolder target)
  {
    target.title = null;
    target.artist = null;
    target.coverImage = null;
    target.coverBanderoleImage = null;
    target.previewPlayImage = null;
    target.previewPauseImage = null;
    target.playingIndicator = null;
    target.saveImage = null;
  }
}
