/*
 * Shared state for the lifecycle URL builders: the base URL, the path, the language, the redirect,
 * and optional mcc, mnc and network type. Subclasses read these protected fields in their own
 * toString.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

public class LcmRequestUrl {

    protected Context mContext;
    protected String mLifecycleUrl;
    protected String mPath;
    protected String mRedirect;
    protected String mLanguage;
    protected String mMcc;
    protected String mMnc;
    protected String mNetworkType;

    public LcmRequestUrl(Context context,
                         String lifecycleUrl,
                         String path,
                         String language) {
        this.mContext = context;
        this.mLifecycleUrl = lifecycleUrl;
        this.mPath = path;
        this.mLanguage = language;
        // The redirect always comes from a string resource, so every builder sends the same
        // redirect value.
        this.mRedirect = context.getString(R.string.lifecycle_redirect);
    }

    public LcmRequestUrl(Context context,
                         String lifecycleUrl,
                         String path,
                         String language,
                         String mcc,
                         String mnc,
                         String networkType) {
        // Delegating keeps the redirect lookup in one place. The three extra fields stay null when
        // the four-argument constructor is used.
        this(context, lifecycleUrl, path, language);
        this.mMcc = mcc;
        this.mMnc = mnc;
        this.mNetworkType = networkType;
    }
}
