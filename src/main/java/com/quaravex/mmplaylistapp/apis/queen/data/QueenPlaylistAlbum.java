/*
 * Album model filled by Gson, with equality and hashing based on both id and title.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

public class QueenPlaylistAlbum {

  public int id = 0;
  public String title = "";

  public String toString() {
    return "QueenPlaylistAlbum(id=" + this.getId() + ", title=" + this.getTitle() + ")";
  }

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public boolean equals(Object aO) {
    if( this == aO ) return true;
    if( aO == null || getClass() != aO.getClass() ) return false;

    QueenPlaylistAlbum that = (QueenPlaylistAlbum) aO;

    if( id != that.id ) return false;
    if( !title.equals(that.title) ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the id and the title hash with the usual factor of 31, matching the fields that
    // equals compares.
    int result = id;
    result = 31 * result + title.hashCode();
    return result;
  }
}
