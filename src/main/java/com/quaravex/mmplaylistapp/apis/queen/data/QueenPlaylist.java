/*
 * Playlist model filled by Gson. Field defaults mean keys missing from the JSON give empty strings
 * and arrays instead of nulls. After loading, the new-flags are set in one of two ways:
 * setPlaylistAndAllTracksNew marks everything new, and comparePlaylistsAndSetNew compares against
 * an earlier copy of the playlist. indexOfSong finds an entry by song id.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import java.util.Arrays;

public class QueenPlaylist {
  private String playlistKey = "";
  private String playlistDescription = "";
  private String playlistName = "";
  private String configKey = "";
  private String coverUrl = "";
  private boolean newPlaylist = false;
  private QueenPlaylistEntry[] entities = new QueenPlaylistEntry[0];
  private SubscriptionRestriction[] subscriptionRestrictions = new SubscriptionRestriction[0];
  /**
   * Package-private and without an initializer, so it is false when the JSON lacks the key.
   */
  boolean allowPreviewForRestricted;

  public String toString() {
    return "QueenPlaylist(playlistKey=" + this.getPlaylistKey() + ", playlistDescription=" + this.getPlaylistDescription() + ", playlistName=" + this.getPlaylistName() + ", configKey=" + this.getConfigKey() + ", coverUrl=" + this.getCoverUrl() + ", newPlaylist=" + this.isNewPlaylist() + ", entities=" + Arrays.deepToString(this.getEntities()) + ", subscriptionRestrictions=" + Arrays.deepToString(this.getSubscriptionRestrictions()) + ", allowPreviewForRestricted=" + this.isAllowPreviewForRestricted() + ")";
  }

  public String getPlaylistKey() {
    return this.playlistKey;
  }

  public String getPlaylistDescription() {
    return this.playlistDescription;
  }

  public String getPlaylistName() {
    return this.playlistName;
  }

  public String getConfigKey() {
    return this.configKey;
  }

  public String getCoverUrl() {
    return this.coverUrl;
  }

  public boolean isNewPlaylist() {
    return this.newPlaylist;
  }

  public void setNewPlaylist(boolean aNewPlaylist) {
    newPlaylist = aNewPlaylist;
  }

  public QueenPlaylistEntry[] getEntities() {
    return this.entities;
  }

  public SubscriptionRestriction[] getSubscriptionRestrictions() {
    return this.subscriptionRestrictions;
  }

  public boolean isAllowPreviewForRestricted() {
    return this.allowPreviewForRestricted;
  }

  /**
   * Marks every entry and the playlist itself as new, with no comparison against another playlist.
   */
  public void setPlaylistAndAllTracksNew() {
    for( QueenPlaylistEntry entity : entities ) {
      entity.setNewInPlaylist(true);
    }
    newPlaylist = true;
  }

  /**
   * Tracks are matched by song id only, and each new entry is checked against every old one.
   * Example: new entries A, B, C against old entries A, D. A is not new, while B and C are new.
   * existingTrackCount ends at 1, so newPlaylist is false.
   */
  public void comparePlaylistsAndSetNew(QueenPlaylist aOldPlaylist) {
    // mark every track that is missing from the old playlist as new;
    // the playlist itself counts as new when none of its tracks were in the old one
    int existingTrackCount = 0;
    for( QueenPlaylistEntry newEntity : entities ) {
      boolean isNewTrack = true;
      for( QueenPlaylistEntry oldEntity : aOldPlaylist.entities ) {
        if( newEntity.getSong().getId() == oldEntity.getSong().getId() ) {
          isNewTrack = false;
          break;
        }
      }
      newEntity.setNewInPlaylist(isNewTrack);

      if( !isNewTrack ) {
        existingTrackCount += 1;
      }
    }

    // An empty entities array also leaves the count at 0, so the playlist is marked new.
    newPlaylist = existingTrackCount == 0;
  }

  /**
   * Returns the index of the first entry whose song id matches, so with duplicates the earliest
   * wins. Returns -1 when there is no match.
   */
  public int indexOfSong( long aSongId ) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i].getSong().getId() == aSongId) return i;
    }
    return -1;
  }

}
