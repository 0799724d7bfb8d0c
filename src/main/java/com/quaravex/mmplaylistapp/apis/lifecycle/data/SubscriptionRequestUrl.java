/*
 * A subscription URL builder that fixes the path to the subscription path resource. All formatting
 * is left to BaseSubscriptionRequestUrl.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

public class SubscriptionRequestUrl extends BaseSubscriptionRequestUrl {
    /**
     * This constructor passes null for mcc and mnc, so the URL never gets the billing parameters.
     */
    public SubscriptionRequestUrl(Context context,
                                  String lifecycleUrl,
                                  String userAccessToken,
                                  String language,
                                  String networkType) {
        this(context, lifecycleUrl, userAccessToken, language, null, null, networkType);
    }

    public SubscriptionRequestUrl(Context context,
                                  String lifecycleUrl,
                                  String userAccessToken,
                                  String language,
                                  String mcc,
                                  String mnc,
                                  String networkType) {
        super(context, lifecycleUrl, context.getString(R.string.lifecycle_subscription_path), userAccessToken, language, mcc, mnc, networkType);
    }
}
