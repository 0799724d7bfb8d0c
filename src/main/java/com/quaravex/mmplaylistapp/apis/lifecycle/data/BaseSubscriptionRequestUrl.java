/*
 * Builds a lifecycle URL for a path the caller supplies, adding a user access token. toString
 * joins the pieces by plain string concatenation. The optional parts are added only when present,
 * in a fixed order: language, then mnc and mcc, then network type, then the app hash.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.mmplaylistapp.helpers.commons.MMDigestUtils;

public class BaseSubscriptionRequestUrl extends LcmRequestUrl {

    private String mUserAccessToken;

    public BaseSubscriptionRequestUrl(Context context,
                                      String lifecycleUrl,
                                      String path,
                                      String userAccessToken,
                                      String language,
                                      String mcc,
                                      String mnc,
                                      String networkType) {
        super(context, lifecycleUrl, path, language, mcc, mnc, networkType);
        this.mUserAccessToken = userAccessToken;
    }

    @Override
    public String toString() {
        // mPath is joined straight to access_token, so the path must already end with the query
        // separator. A null token or redirect would appear as the text null.
        String urlString = mLifecycleUrl +
                mPath +
                "access_token=" + mUserAccessToken +
                "&redirect=" + mRedirect +
                formatLanguageQuery() +
                formatBillingInfoQuery() +
                formatNetworkTypeQuery() +
                formatAppQuery();
        return urlString;
    }

    private String formatLanguageQuery() {
        return mLanguage != null ? "&lang=" + mLanguage : "";
    }

    private String formatBillingInfoQuery() {
        // Both codes must be non-empty, so if only one is known neither is sent. mnc is written
        // before mcc.
        return !TextUtils.isEmpty(mMcc) && !TextUtils.isEmpty(mMnc) ? "&mnc=" + mMnc + "&mcc=" + mMcc : "";
    }

    private String formatNetworkTypeQuery() {
        return !TextUtils.isEmpty(mNetworkType) ? "&network=" + mNetworkType : "";
    }

    private String formatAppQuery() {
        // An empty digest leaves out the app parameter completely.
        String hashString = MMDigestUtils.md5Hex(mContext.getApplicationContext().getPackageName());
        return !TextUtils.isEmpty(hashString) ? "&app=" + hashString : "";
    }
}
