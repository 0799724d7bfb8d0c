package com.quaravex.mmplaylistapp.apis.queen.data;

import org.joda.time.DateTime;

/**
 * Pairs a playlists array with the time the set was last modified. It stores both references
 * exactly as passed.
 */
public class QueenPlaylists {
  private QueenPlaylist[] mQueenPlaylists;
  private DateTime mPlaylistsLastModified;

  public QueenPlaylists(QueenPlaylist[] aQueenPlaylists, DateTime aPlaylistsLastModified) {
    mQueenPlaylists = aQueenPlaylists;
    mPlaylistsLastModified = aPlaylistsLastModified;
  }

  public QueenPlaylist[] getQueenPlaylists() {
    return mQueenPlaylists;
  }

  public DateTime getPlaylistsLastModified() {
    return mPlaylistsLastModified;
  }
}
