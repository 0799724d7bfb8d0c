/*
 * Holds an OAuth-style access token returned by the token endpoint and carries its state from
 * ApiResponseObject. It is built in one of three ways: by Gson through fromJson, by
 * constructToken, or from a Parcel. The Parcel path must read the fields in the same order
 * writeToParcel writes them. The four static instances are shared state markers, and the helper
 * methods check the token's prefix and whether it is present.
 */
package com.quaravex.mmplaylistapp.apis.police.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;

import org.joda.time.DateTime;

public class PoliceAccessToken extends ApiResponseObject implements Parcelable {

    public PoliceAccessToken(STATE s) {
        super(s);
    }

    /**
     * These are single shared objects with public mutable fields, so a change made through one is
     * seen by everyone who holds it.
     */
    public static final PoliceAccessToken Empty = new PoliceAccessToken(STATE.EMPTY);
    public static final PoliceAccessToken Error = new PoliceAccessToken(STATE.ERROR);
    public static final PoliceAccessToken Ready = new PoliceAccessToken(STATE.READY);
    public static final PoliceAccessToken Loading = new PoliceAccessToken(STATE.LOADING);

    public String access_token = "";
    public String refresh_token = "";
    public String token_type = "";
    public DateTime expires;
    public int expires_in = 0;
    public DateTime created;

    @Override
    public String toString() {
        return "PoliceAccessToken(access_token=" + this.access_token + ", refresh_token=" + this.getRefresh_token() + ", token_type=" + this.getToken_type() + ", expires=" + this.getExpires() + ", expires_in=" + this.getExpires_in() + ", created=" + this.getCreated() + ")";
    }

    /**
     * A token built here has token_type "client-constructed" and a created time of now. Its
     * expires stays null and its expires_in stays 0, so it carries no expiry details.
     */
    public static PoliceAccessToken constructToken(String accessToken, String refreshToken) {
        PoliceAccessToken token = new PoliceAccessToken(STATE.READY);

        token.access_token = accessToken;
        token.refresh_token = refreshToken;
        token.token_type = "client-constructed";
        token.created = new DateTime();

        return token;
    }

    public String getRefresh_token() {
        return this.refresh_token;
    }

    public String getToken_type() {
        return this.token_type;
    }

    public DateTime getExpires() {
        return this.expires;
    }

    public int getExpires_in() {
        return this.expires_in;
    }

    public DateTime getCreated() {
        return this.created;
    }

    public String toJson(Gson gson) {

        return gson.toJson(this);
    }

    /**
     * The class has no no-argument constructor, so Gson builds the object without running one;
     * setState then marks it READY. A null or empty JSON string makes fromJson return null, and
     * the setState call then throws NullPointerException.
     */
    public static PoliceAccessToken fromJson(Gson gson, String json) {
        PoliceAccessToken token = gson.fromJson(json, PoliceAccessToken.class);
        token.setState(STATE.READY);
        return token;
    }

    public String getAccessToken() {
        return access_token;
    }

    public boolean hasAccessToken() {
        // Both null and "" count as absent, so both hasAccessToken and the prefix checks return
        // false for either.
        return access_token != null && !"".equals(access_token);
    }

    public boolean isUserToken() {
        // Whether a token is classified as user or client depends only on its first character:
        // "U…" counts as user and "C…" as client; any other token is neither.
        return hasAccessToken() && access_token.startsWith("U");
    }

    public boolean isClientToken() {
        return hasAccessToken() && access_token.startsWith("C");
    }

    public boolean hasRefreshToken() {
        return refresh_token != null && !"".equals(refresh_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(refresh_token);
        dest.writeString(token_type);
        // Joda DateTime is Serializable, so writeSerializable works here; a null expires is
        // written as null and read back as null.
        dest.writeSerializable(expires);
        dest.writeInt(expires_in);
        dest.writeSerializable(created);
    }

    /**
     * This constructor restores only the six token fields; it passes no state argument.
     */
    private PoliceAccessToken(Parcel in) {
        access_token = in.readString();
        refresh_token = in.readString();
        token_type = in.readString();
        expires = (DateTime) in.readSerializable();
        expires_in = in.readInt();
        created = (DateTime) in.readSerializable();
    }

    public static final Creator<PoliceAccessToken> CREATOR = new Creator<PoliceAccessToken>() {
        @Override
        public PoliceAccessToken createFromParcel(Parcel in) {
            return new PoliceAccessToken(in);
        }

        @Override
        public PoliceAccessToken[] newArray(int size) {
            return new PoliceAccessToken[size];
        }
    };

    public String toBearerToken() {
        // With an empty access token this returns "Bearer ", a header with no token after it.
        return "Bearer " + access_token;
    }
}
