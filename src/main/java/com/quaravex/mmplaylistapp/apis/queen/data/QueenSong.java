/*
 * Song model filled by Gson, with defaults for every field so missing JSON keys leave no nulls.
 * The cover map links a density key to an image URL. getCoverForDensity looks up that URL and adds
 * a scheme when one is missing. equals and hashCode cover every field except genres and
 * additionalArtists.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.TreeMap;

public class QueenSong {

  private long id = 0;
  private String title = "";
  private int duration = 0;
  private QueenPlaylistArtist mainArtist = new QueenPlaylistArtist();
  private QueenPlaylistAlbum release = new QueenPlaylistAlbum();
  private String[] genres = new String[0];
  private QueenPlaylistArtist[] additionalArtists = new QueenPlaylistArtist[0];
  private boolean streamable = false;
  private boolean bundleOnly = false;
  /**
   * A TreeMap keeps the density keys sorted, so toString and equals do not depend on insertion
   * order.
   */
  private TreeMap<String, String> cover = new TreeMap<String, String>();

  public String toString() {
    return "QueenSong(id=" + this.getId() + ", title=" + this.getTitle() + ", duration=" + this.getDuration() + ", mainArtist=" + this.getMainArtist() + ", release=" + this.getRelease() + ", genres=" + Arrays.deepToString(this.getGenres()) + ", additionalArtists=" + Arrays.deepToString(this.getAdditionalArtists()) + ", streamable=" + this.isStreamable() + ", bundleOnly=" + this.isBundleOnly() + ", cover=" + this.getCover() + ")";
  }

  public long getId() {
    return this.id;
  }

  public String getTitle() {
    return this.title;
  }

  public int getDuration() {
    return this.duration;
  }

  public QueenPlaylistArtist getMainArtist() {
    return this.mainArtist;
  }

  public QueenPlaylistAlbum getRelease() {
    return this.release;
  }

  public String[] getGenres() {
    return this.genres;
  }

  public QueenPlaylistArtist[] getAdditionalArtists() {
    return this.additionalArtists;
  }

  public boolean isStreamable() {
    return this.streamable;
  }

  public boolean isBundleOnly() {
    return this.bundleOnly;
  }

  public TreeMap<String, String> getCover() {
    return this.cover;
  }

  /**
   * Shared instance holding all defaults: id 0, empty strings, and empty arrays and map.
   */
  public final static QueenSong Empty = new QueenSong();

  public String toJson(Gson gson) {
    return gson.toJson(this);
  }

  /**
   * Unlike QueenPlaylistEntry.fromJson this has no guard. Gson returns null for null or empty
   * input and throws on malformed JSON.
   */
  public static QueenSong fromJson(Gson gson, String aJsonString) {
    return gson.fromJson(aJsonString, QueenSong.class);
  }

  /**
   * genres and additionalArtists are not compared, so two songs that differ only in those fields
   * are equal.
   */
  @Override
  public boolean equals(Object aO) {
    if( this == aO ) return true;
    if( aO == null || getClass() != aO.getClass() ) return false;

    QueenSong that = (QueenSong) aO;

    if( id != that.id ) return false;
    if( !title.equals(that.title) ) return false;
    if( duration != that.duration ) return false;
    if( !mainArtist.equals(that.mainArtist) ) return false;
    if( !release.equals(that.release) ) return false;
    if( streamable != that.streamable ) return false;
    if( bundleOnly != that.bundleOnly ) return false;
    if( !cover.equals(that.cover) ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal songs hash equally.
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + title.hashCode();
    result = 31 * result + duration;
    result = 31 * result + mainArtist.hashCode();
    result = 31 * result + release.hashCode();
    result = 31 * result + (streamable ? 1 : 0);
    result = 31 * result + (bundleOnly ? 1 : 0);
    result = 31 * result + cover.hashCode();
    return result;
  }

  /**
   * Returns null when no cover exists for the density. A value without a scheme that starts with
   * "//" gets "http:" prepended. Values that already start with "http", which includes "https",
   * are returned as they are.
   */
  public String getCoverForDensity(String aDensityString){
    String strippedProtocol = cover.get(aDensityString);

    if( strippedProtocol == null ) {
      return null;
    }

    if( !strippedProtocol.startsWith("http") ) {
      strippedProtocol = "http:" + strippedProtocol;
    }

    return strippedProtocol;
  }

}
