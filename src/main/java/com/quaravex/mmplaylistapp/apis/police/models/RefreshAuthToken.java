/*
 * Holds the body for a refresh-token grant, sent through the refreshToken method of
 * PoliceApiManager to the same endpoint as the first token request. newInstance sets the client
 * credentials from resources and stores the given refresh token.
 */
package com.quaravex.mmplaylistapp.apis.police.models;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

public class RefreshAuthToken {
    public String client_id = "";
    public String client_secret = "";
    public String grant_type = "refresh_token";

    /**
     * This field has no default, so it stays null unless newInstance or a caller sets it.
     */
    public String refresh_token;
    
    public static RefreshAuthToken newInstance(Context context, String refreshToken) {
        RefreshAuthToken auth = new RefreshAuthToken();

        auth.client_id = context.getResources().getString(R.string.client_id);
        auth.client_secret = context.getResources().getString(R.string.client_secret);
        auth.refresh_token = refreshToken;
        
        return auth;
    }
}
