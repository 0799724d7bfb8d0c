/*
 * Bundles a playlist response with the load state from ApiResponseObject and two display options:
 * whether to show playlist titles, and the cover aspect ratio. The three shared constants pair
 * each state with the matching QueenPlaylistResponse sentinel. A view can therefore be handed an
 * empty, loading or error placeholder without building a new object.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenPlaylistResponse;

public class PlaylistsViewDetails extends ApiResponseObject {
  private QueenPlaylistResponse mPlaylistResponse;
  private boolean mDisplayPlaylistTitles;
  private String mCoverAspectRatio;

  public PlaylistsViewDetails(STATE aState, QueenPlaylistResponse aPlaylistResponse) {
    super(aState);
    mPlaylistResponse = aPlaylistResponse;
  }

  public PlaylistsViewDetails(STATE aState, QueenPlaylistResponse aPlaylistResponse, boolean aDisplayPlaylistTitles, String aCoverAspectRatio) {
    this(aState, aPlaylistResponse);
    mDisplayPlaylistTitles = aDisplayPlaylistTitles;
    mCoverAspectRatio = aCoverAspectRatio;
  }

  public QueenPlaylistResponse getPlaylistResponse() {
    return mPlaylistResponse;
  }

  public boolean isDisplayPlaylistTitles() {
    return mDisplayPlaylistTitles;
  }

  public String getCoverAspectRatio() {
    return mCoverAspectRatio;
  }

  /**
   * The constants use the two-argument constructor, so titles are off and the aspect ratio is
   * null. The class has no setters, so these shared instances keep those values.
   */
  public final static PlaylistsViewDetails Empty = new PlaylistsViewDetails(STATE.EMPTY, QueenPlaylistResponse.Empty);

  public final static PlaylistsViewDetails Loading = new PlaylistsViewDetails(STATE.LOADING, QueenPlaylistResponse.Loading);

  public final static PlaylistsViewDetails Error = new PlaylistsViewDetails(STATE.ERROR, QueenPlaylistResponse.Error);

}
