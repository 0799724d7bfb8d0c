/*
 * Carries a user access token and its refresh token. Lombok's NonNull makes the generated
 * constructor reject null for either one, and toJson serializes both fields with the caller's Gson
 * instance.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.responses;

import com.google.gson.Gson;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class FacebookAuthResponse {
    @NonNull private String userAccessToken;
    @NonNull private String refreshToken;

    public String toJson(Gson gson) {
        return gson.toJson(this);
    }
}
