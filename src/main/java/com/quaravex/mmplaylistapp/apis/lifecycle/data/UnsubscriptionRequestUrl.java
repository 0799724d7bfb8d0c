/*
 * Builds the unsubscription request URL by handing the unsubscription path, read from the app's
 * string resources, to the shared subscription-URL base class. The shorter constructor delegates
 * to the longer one with null country and language codes.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

/**
 * Holds and creates the URL which is needed to unsubscribe the subscriber.
 */

public class UnsubscriptionRequestUrl extends BaseSubscriptionRequestUrl {

    public UnsubscriptionRequestUrl(Context context, String commonId, String subscriptionId,
                                    String accessToken, String reason) {
        this(context, commonId, subscriptionId, accessToken, null, null, reason);
    }

    public UnsubscriptionRequestUrl(Context context, String commonId, String subscriptionId,
                                    String apiHostUrl, String countryCode, String languageCode,
                                    String reason) {
        // The path is resolved from the context before the base class runs, so the context must
        // not be null here.
        super(context, commonId, context.getString(R.string.lifecycle_unsubscription_path),
                subscriptionId, apiHostUrl, countryCode, languageCode, reason);
    }
}
