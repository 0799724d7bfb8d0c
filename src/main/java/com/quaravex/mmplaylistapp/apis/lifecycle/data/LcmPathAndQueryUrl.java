/*
 * Builds a lifecycle URL for any path the caller passes in, with a slash added in front. The path
 * is followed by the client access token, the redirect, and optional language, billing and network
 * parameters. toString builds a positional format string and fills it in one String.format call.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class LcmPathAndQueryUrl extends LcmRequestUrl {

    private String mClientAccessToken;

    public LcmPathAndQueryUrl(Context context,
                              String lifecycleUrl,
                              String clientAccessToken,
                              String path,
                              String language,
                              String networkType) {
        this(context, lifecycleUrl, clientAccessToken, path, language, null, null, networkType);
    }

    public LcmPathAndQueryUrl(Context context,
                              String lifecycleUrl,
                              String clientAccessToken,
                              String path,
                              String language,
                              String mcc,
                              String mnc,
                              String networkType) {
        // For example, path a/b becomes /a/b, which is appended directly to lifecycleUrl.
        super(context, lifecycleUrl, "/" + path, language, mcc, mnc, networkType);
        this.mClientAccessToken = clientAccessToken;
    }

    @Override
    public String toString() {
        // access_token is joined right after the path with an ampersand, so the query separator
        // must come from the path itself. The optional parts use the fixed positions 5 to 8, which
        // must match the argument order below.
        String baseUrl = "%1$s%2$s&access_token=%3$s&redirect=%4$s";
        String urlString = baseUrl + formatLanguageQuery() + formatBillingInfoQuery() + formatNetworkTypeQuery();
        return String.format(Locale.US, urlString, mLifecycleUrl, mPath, mClientAccessToken, mRedirect, mLanguage, mMnc, mMcc, mNetworkType);
    }

    private String formatLanguageQuery() {
        return mLanguage != null ? "&lang=%5$s" : "";
    }

    private String formatBillingInfoQuery() {
        return !TextUtils.isEmpty(mMcc) && !TextUtils.isEmpty(mMnc) ? "&mnc=%6$s&mcc=%7$s" : "";
    }

    private String formatNetworkTypeQuery() {
        return !TextUtils.isEmpty(mNetworkType) ? "&network=%8$s" : "";
    }
}
