/*
 * Parses a purchase JSON string from the service once in the constructor, keeping the raw string
 * and signature beside the parsed fields. The state constructor instead makes an instance with no
 * purchase data, used for the four shared constants. Equality comes from Lombok over these fields
 * and the superclass, leaving out the attached SkuDetails.
 */
package com.quaravex.mmplaylistapp.subscriptions.google;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.EqualsAndHashCode;

/**
 * A purchase as the billing service reports it (INAPP_PURCHASE_DATA JSON and its signature), or one
 * of the shared state-only instances that stand for "no Google purchase" states.
 */
@EqualsAndHashCode(callSuper = true, exclude = "mSkuDetails")
public class Purchase extends ApiResponseObject {

    /**
     * Their purchase fields stay unset; only the state given to the superclass constructor tells
     * them apart.
     */
    public final static Purchase Unknown = new Purchase(STATE.UNKNOWN);
    public final static Purchase Empty = new Purchase(STATE.EMPTY);
    public final static Purchase Error = new Purchase(STATE.ERROR);
    public final static Purchase Loading = new Purchase(STATE.LOADING);

    String mItemType;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    String mToken;
    String mOriginalJson;
    String mSignature;
    /**
     * Not read from the JSON; it is attached later through setSkuDetails.
     */
    SkuDetails mSkuDetails;

    public Purchase(STATE state) {
        super(state);
    }

    /**
     * optString and optLong give "" and 0 for missing keys instead of throwing, so only malformed
     * JSON throws JSONException.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }

    public String getOrderId() { return mOrderId; }

    public String getSku() { return mSku; }

    public long getPurchaseTime() { return mPurchaseTime; }

    public String getToken() { return mToken; }

    public String getOriginalJson() { return mOriginalJson; }

    public SkuDetails getSkuDetails() { return mSkuDetails; }

    public void setSkuDetails(SkuDetails skuDetails) { mSkuDetails = skuDetails; }
}
