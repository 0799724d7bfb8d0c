/*
 * Declares the Retrofit interface for the playlist backend. Each method is one HTTP call, and each
 * takes the API token, which is sent as the Authorization header. Each returns an RxJava
 * Observable that carries the parsed body or the error. Retrofit builds the implementation at
 * runtime from these annotations. Methods typed Observable<Void> tell the caller only whether the
 * call succeeded or failed.
 */
package com.quaravex.mmplaylistapp.apis.queen;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticle;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticleItems;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenArticleReport;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.apis.queen.models.CreatedEntityResponse;
import com.quaravex.mmplaylistapp.apis.queen.requests.QueenArticleDownloadRequest;
import com.quaravex.mmplaylistapp.apis.queen.requests.QueenArticleStreamingRequest;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenArticleDownloadResponse;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

public interface IQueenService {

  /**
   * Returns the raw Response instead of a parsed type, so the caller reads and parses the body
   * (and any headers) itself.
   */
  @GET("/playlist")
  Observable<Response> getPlaylists(@Header("Authorization") String aApiToken);

  @GET("/config")
  Observable<QueenConfigResponse> getConfig(@Header("Authorization") String aApiToken);

  @GET("/user/playlist")
  Observable<QueenSong[]> getUserPlaylist(@Header("Authorization") String aApiToken);

  @POST("/user/playlist/article")
  Observable<Void> addArticleToUserPlaylist(@Header("Authorization") String aApiToken, @Body
      QueenArticle aArticle);

  /**
   * The key is put into the URL path, not the body; only the playlist key and the token are sent.
   */
  @POST("/user/playlist/{playlistKey}")
  Observable<Void> addPlaylistToUserPlaylist(@Header("Authorization") String aApiToken,
      @Path("playlistKey") String aPlaylistKey);

  /**
   * The numeric article id is turned into text for the path segment.
   */
  @DELETE("/user/playlist/article/{id}")
  Observable<Void> removeArticleFromUserPlaylist(@Header("Authorization") String aApiToken,
      @Path("id") long aArticleId);

  /**
   * Sends the whole playlist in one PUT, as a QueenArticleItems body that carries only song ids.
   */
  @PUT("/user/playlist")
  Observable<Void> saveUserPlaylist(@Header("Authorization") String aApiToken, @Body
      QueenArticleItems aArticles);

  /**
   * The download and streaming calls both return QueenArticleDownloadResponse; only the request
   * body type and the path differ.
   */
  @POST("/article/download")
  Observable<QueenArticleDownloadResponse> getArticleDownloadUrl(@Header("Authorization")
  String aApiToken, @Body
      QueenArticleDownloadRequest aArticleBody);

  @POST("/article/streaming")
  Observable<QueenArticleDownloadResponse> getArticleStreamingUrl(@Header("Authorization")
  String aApiToken, @Body
      QueenArticleStreamingRequest aArticleBody);

  /**
   * The ticket goes into the path and the report into the JSON body; Retrofit binds by annotation,
   * so argument order does not affect the request.
   */
  @POST("/article/report/{ticket}")
  Observable<CreatedEntityResponse> sendArticleReport(@Header("Authorization") String aApiToken, @Body QueenArticleReport aQueenArticleReport, @Path("ticket") String aTicket);

}
