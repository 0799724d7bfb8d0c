package com.quaravex.mmplaylistapp.subscriptions.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product as the billing service lists them (getSkuDetails' DETAILS_LIST entries).
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing key gives an empty string; only JSON that does not parse throws.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }
}
