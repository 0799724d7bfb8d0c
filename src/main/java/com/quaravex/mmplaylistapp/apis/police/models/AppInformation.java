/*
 * Gson fills this read-only model from the update-check JSON, using the SerializedName keys, which
 * differ from the field names. It has only getters, so callers cannot change a parsed result. Any
 * key missing from the JSON leaves its field at the Java default: null, 0 or false.
 */
package com.quaravex.mmplaylistapp.apis.police.models;

import com.google.gson.annotations.SerializedName;

public class AppInformation {

    /**
     * Gson maps the JSON strings "link", "appStore" and "binaryDownload" to these constants. A
     * string that matches none of them gives null for mUrlType.
     */
    public enum UrlType {

        @SerializedName("link")
        LINK,

        @SerializedName("appStore")
        APP_STORE,

        @SerializedName("binaryDownload")
        BINARY_DOWNLOAD

    }

    /**
     * The underscore-prefixed key is read from the JSON as is; getId is declared last but returns
     * it.
     */
    @SerializedName("_id")
    private String mId;

    @SerializedName("identifier")
    private String mIdentifier;

    @SerializedName("name")
    private String mName;

    @SerializedName("versionName")
    private String mVersionName;

    @SerializedName("versionCode")
    private int mVersionCode;

    @SerializedName("forceUpdate")
    private boolean mForceUpdate;

    @SerializedName("autoUpdate")
    private boolean mAutoUpdate;

    @SerializedName("activated")
    private boolean mActivated;

    @SerializedName("urlType")
    private UrlType mUrlType;

    /**
     * This field and mMaxOSVersion are compared with nothing here; they stay as plain numbers from
     * the server and read 0 if absent.
     */
    @SerializedName("minOSVersion")
    private int mMinOSVersion;

    @SerializedName("maxOSVersion")
    private int mMaxOSVersion;

    @SerializedName("url")
    private String mUrl;

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public boolean isAutoUpdate() {
        return mAutoUpdate;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public UrlType getUrlType() {
        return mUrlType;
    }

    public int getMinOSVersion() {
        return mMinOSVersion;
    }

    public int getMaxOSVersion() {
        return mMaxOSVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getId() {
        return mId;
    }
}
