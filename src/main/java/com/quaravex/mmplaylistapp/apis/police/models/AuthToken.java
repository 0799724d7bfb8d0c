/*
 * Holds the request body for a client-credentials token request, filled from string resources.
 * Gson sends the public field names as the JSON keys.
 */
package com.quaravex.mmplaylistapp.apis.police.models;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

public class AuthToken {
    public String client_id;
    public String client_secret;
    /**
     * The field initializer sets this value, and newInstance does not change it.
     */
    public String grant_type = "client_credentials";

    public static AuthToken newInstance(Context context) {
        AuthToken auth = new AuthToken();

        auth.client_id = context.getResources().getString(R.string.client_id);
        auth.client_secret = context.getResources().getString(R.string.client_secret);

        return auth;
    }
}
