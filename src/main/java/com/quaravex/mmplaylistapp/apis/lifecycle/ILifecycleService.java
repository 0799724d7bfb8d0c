/*
 * Declares the lifecycle REST endpoints as a Retrofit interface whose methods return RxJava
 * observables, along with header names and result and request string constants shared with
 * callers. Every method except autoLogin sends the caller's bearer token in the Authorization
 * header. autoLogin instead identifies the device through the IMSI and UUID headers and puts a
 * token in the URL path.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.FacebookAccessToken;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.GooglePurchaseSubscription;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.SubscriptionType;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.AutoLoginResponse;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.FacebookAuthResponse;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

public interface ILifecycleService {

    final static String HEADER_AUTHORIZATION = "Authorization";
    final static String HEADER_IMSI = "X-IMSI";
    final static String HEADER_UUID = "X-UUID";

    final static String ACCESS_TOKEN = "accessToken";

    final static String RESULT_ERROR_CODE_CANT_RETRIEVE_TOKEN = "CANT_RETRIEVE_TOKEN";
    final static String RESULT_ERROR_CODE_ALREADY_SUBSCRIBED = "SUBSCRIPTION_ALREADY_SUBSCRIBED";
    final static String RESULT_ERROR_CODE_NOT_SUBSCRIBED = "NOT_SUBSCRIBED";
    final static String RESULT_ERROR_CODE = "errorCode";

    final static String RESULT_STATUS = "status";
    final static String RESULT_STATUS_ERROR = "ERROR";
    final static String RESULT_STATUS_CANCELLED = "CANCELLED";
    final static String RESULT_STATUS_SUBSCRIBE = "SUBSCRIBE";
    final static String RESULT_STATUS_SUCCESS = "SUCCESS";
    final static String RESULT_STATUS_FACEBOOK_SIGN_IN = "FACEBOOK_SIGN_IN";
    final static String RESULT_STATUS_SUBSCRIBE_SUBSCRIPTION_TYPE_ID = "subscriptionTypeId";

    /**
     * Key for the auto-subscribe-on-login flag, with its two values written as the strings true
     * and false.
     */
    final static String REQUEST_AUTO_SUBSCRIBE_ON_LOGIN = "auto";
    final static String REQUEST_AUTO_SUBSCRIBE_ON_LOGIN_YES = "true";
    final static String REQUEST_AUTO_SUBSCRIBE_ON_LOGIN_NO = "false";

    @GET("/api/user/info")
    Observable<UserInfoResponse> refreshUserInfo(@Header(HEADER_AUTHORIZATION) String bearerToken);

    /**
     * relativePath fills the {relativePath} segment, so one method can reach different
     * subscription sub-paths under /api/subscription.
     */
    @GET("/api/subscription/{relativePath}")
    Observable<List<SubscriptionType>> getSubscriptionTypes(
            @Path("relativePath") String relativePath,
            @Header(HEADER_AUTHORIZATION) String bearerToken
    );

    /**
     * The Void type carries no response data; callers learn only whether the PUT succeeded or
     * failed.
     */
    @PUT("/api/inapp/google")
    Observable<Void> sendGooglePurchaseSubscription(
            @Header(HEADER_AUTHORIZATION) String bearerToken,
            @Body GooglePurchaseSubscription googlePurchaseSubscription
    );

    /**
     * Takes the same purchase body as sendGooglePurchaseSubscription, but the reply is a new
     * PoliceAccessToken.
     */
    @PUT("/api/inapp/google/token/user/anonymous")
    Observable<PoliceAccessToken> loginAnonymously(
            @Header(HEADER_AUTHORIZATION) String bearerToken,
            @Body GooglePurchaseSubscription googlePurchaseSubscription
    );

    @POST("/api/auth/facebook")
    Observable<FacebookAuthResponse> authenticateViaFacebook(
            @Header(HEADER_AUTHORIZATION) String bearerToken,
            @Body FacebookAccessToken facebookAccessToken
    );

    /**
     * The template becomes /api/user/autologin/{accessToken} by concatenation; unlike the other
     * methods, no Authorization header is sent.
     */
    @GET("/api/user/autologin/{" + ACCESS_TOKEN + "}")
    Observable<AutoLoginResponse> autoLogin(
            @Header(HEADER_IMSI) String imsi,
            @Header(HEADER_UUID) String uuid,
            @Path(ACCESS_TOKEN) String accessToken
    );
}
