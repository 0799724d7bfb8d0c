/*
 * Declares the Retrofit endpoints for token issue and the app update check, each returning an
 * RxJava Observable. Both token overloads post to the same path; only the body type differs, and
 * that body's grant_type field selects the grant.
 */
package com.quaravex.mmplaylistapp.apis.police;

import com.quaravex.mmplaylistapp.apis.police.models.AppInformation;
import com.quaravex.mmplaylistapp.apis.police.models.AuthToken;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.police.models.RefreshAuthToken;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public interface IPoliceService {

    /**
     * Sends client credentials (grant_type "client_credentials") as the JSON body.
     */
    @POST("/api/auth/token")
    public Observable<PoliceAccessToken> getToken(@Body AuthToken body);

    /**
     * Shares the path above; Java picks this overload when passed a RefreshAuthToken, which
     * carries grant_type "refresh_token" plus the refresh token.
     */
    @POST("/api/auth/token")
    public Observable<PoliceAccessToken> getToken(@Body RefreshAuthToken body);

    /**
     * Sends all three values as URL query parameters on a GET, so nothing goes in a body.
     */
    @GET("/api/appVersionCheck")
    public Observable<AppInformation> checkForApplicationUpdate(
            @Query("identifier") String identifier,
            @Query("version") int version,
            @Query("osVersion") int osVersion);
}
