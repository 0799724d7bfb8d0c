/*
 * One playlist entry: a type string, the song, and a flag for whether the song is new in its
 * playlist. It converts to and from JSON with Gson. fromJson never throws: it falls back to the
 * shared Empty entry. Equality covers all three fields, so the new-flag takes part in equals and
 * hashCode.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import android.text.TextUtils;

import com.google.gson.Gson;

public class QueenPlaylistEntry {

  public QueenPlaylistEntry() { }

  public String type = "" ;
  /**
   * Starts as the shared QueenSong.Empty, so getSong is non-null unless the JSON holds an explicit
   * null.
   */
  public QueenSong song = QueenSong.Empty;
  /**
   * Gson serializes private fields too, so toJson writes this flag and fromJson restores it.
   */
  private boolean isNewInPlaylist;

  public String toString() {
    return "QueenPlaylistEntry(type=" + this.getType() + ", song=" + this.getSong() + ", isNewInPlaylist=" + this.isNewInPlaylist() + ")";
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public QueenSong getSong() {
    return this.song;
  }

  public void setSong(QueenSong song) {
    this.song = song;
  }

  public boolean isNewInPlaylist() {
    return this.isNewInPlaylist;
  }

  public void setNewInPlaylist(boolean isNewInPlaylist) {
    this.isNewInPlaylist = isNewInPlaylist;
  }

  public final static QueenPlaylistEntry Empty = new QueenPlaylistEntry();

  /**
   * A null or empty string, or any parse failure, returns the same shared Empty object each time.
   * A valid string returns a new entry.
   */
  public static QueenPlaylistEntry fromJson(Gson gson, String aJsonString) {
    if( !TextUtils.isEmpty(aJsonString) ) {
      try {
        return gson.fromJson(aJsonString, QueenPlaylistEntry.class);
      } catch (Exception e) {
        return Empty;
      }
    }
    return Empty;
  }

  public String toJson(Gson gson) {
    return gson.toJson(this);
  }

  @Override
  public boolean equals(Object aO) {
    if( this == aO ) return true;
    if( aO == null || getClass() != aO.getClass() ) return false;

    QueenPlaylistEntry that = (QueenPlaylistEntry) aO;

    if( !song.equals(that.song) ) return false;
    // type may be null, for example after setType(null), so it is compared null-safely, unlike
    // song.
    if( type != null ? !type.equals(that.type) : that.type != null ) return false;
    if( isNewInPlaylist != that.isNewInPlaylist ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + song.hashCode();
    result = 31 * result + (isNewInPlaylist ? 1 : 0);
    return result;
  }
}
