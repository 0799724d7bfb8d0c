/*
 * Artist model filled by Gson. Two artists are equal only when both id and name match.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

public class QueenPlaylistArtist {

  public long id = 0;
  public String name = "";

  public String toString() {
    return "QueenPlaylistArtist(id=" + this.getId() + ", name=" + this.getName() + ")";
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object aO) {
    if( this == aO ) return true;
    if( aO == null || getClass() != aO.getClass() ) return false;

    QueenPlaylistArtist that = (QueenPlaylistArtist) aO;

    if( id != that.id ) return false;
    if( !name.equals(that.name) ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR-ing its high and low halves, the same way
    // Long.hashCode does, and then mixes in the name.
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + name.hashCode();
    return result;
  }
}
