/*
 * Builds the authentication URL for the lifecycle service, returned by toString. The base fields
 * come from LcmRequestUrl, and the path is always the authentication path resource. This class
 * adds a client access token and an auto-subscribe flag. toString puts together a positional
 * format string, adding each optional query part only when its value is present, then fills every
 * placeholder in one String.format call.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.helpers.commons.MMDigestUtils;

import java.util.Locale;

public class AuthRequestUrl extends LcmRequestUrl {

    private String mClientAccessToken;
    private boolean mAutoSubscribe;

    /**
     * This constructor passes null for mcc and mnc, so the URL never gets the mnc and mcc
     * parameters.
     */
    public AuthRequestUrl(Context context,
                          String lifecycleUrl,
                          String clientAccessToken,
                          String language,
                          boolean autoSubscribe,
                          String networkType) {
        this(context,
             lifecycleUrl,
             clientAccessToken,
             language,
             autoSubscribe,
             null,
             null,
             networkType);
    }

    public AuthRequestUrl(Context context,
                          String lifecycleUrl,
                          String clientAccessToken,
                          String language,
                          boolean autoSubscribe,
                          String mcc,
                          String mnc,
                          String networkType) {
        super(context, lifecycleUrl, context.getString(R.string.lifecycle_authentication_path), language, mcc, mnc, networkType);
        this.mClientAccessToken = clientAccessToken;
        this.mAutoSubscribe = autoSubscribe;
    }

    @Override
    public String toString() {
        // Positions 1 to 5 are always filled. The optional parts refer to the fixed positions 6 to
        // 9, so the argument order in the format call below must match them. access_token follows
        // the path with no separator, so the path resource has to supply the query separator.
        String baseUrl = "%1$s%2$saccess_token=%3$s&redirect=%4$s&auto=%5$s";
        String urlFormat = baseUrl + formatLanguageQuery() + formatBillingInfoQuery() + formatNetworkTypeQuery() + formatAppQuery();
        // The flag is written as the literal text true or false.
        String autosubscribeString = mAutoSubscribe ? "true" : "false";
        return String.format(Locale.US, urlFormat, mLifecycleUrl, mPath, mClientAccessToken, mRedirect, autosubscribeString,
                mLanguage, mMnc, mMcc, mNetworkType);
    }

    private String formatLanguageQuery() {
        return mLanguage != null ? "&lang=%6$s" : "";
    }

    private String formatBillingInfoQuery() {
        return !TextUtils.isEmpty(mMcc) && !TextUtils.isEmpty(mMnc) ? "&mnc=%7$s&mcc=%8$s" : "";
    }

    private String formatNetworkTypeQuery() {
        return !TextUtils.isEmpty(mNetworkType) ? "&network=%9$s" : "";
    }

    /**
     * The app parameter is the hex digest that MMDigestUtils.md5Hex returns for the application's
     * package name. It is joined into the format string itself, not passed as an argument, and an
     * empty digest drops the parameter.
     */
    private String formatAppQuery() {
        String hashString = MMDigestUtils.md5Hex(mContext.getApplicationContext().getPackageName());
        return !TextUtils.isEmpty(hashString) ? "&app=" + hashString : "";
    }
}
