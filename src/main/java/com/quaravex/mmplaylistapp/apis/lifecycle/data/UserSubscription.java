/*
 * Models one user subscription as deserialized by Gson, with each field bound to a JSON key
 * through SerializedName. Lombok generates getters, equality and toString for all fields, and
 * setters only for the fields annotated with Setter. Two helpers classify the subscription: one
 * compares its type id with a fixed trial constant, and the other scans its attributes for a
 * voucher flag.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class UserSubscription {

    /**
     * This is compared with mTypeId, not mId, in isTrialV1.
     */
    public static final int SUBSCRIPTION_ID_TRIAL = 6001;

    @Setter
    @SerializedName("id")
    private int mId;

    @Setter
    @SerializedName("typeId")
    private int mTypeId;

    @Setter
    @SerializedName("active")
    private boolean mActive;

    @Setter
    @SerializedName("canceled")
    private boolean mCanceled;

    @Setter
    @SerializedName("taggedForCancellation")
    private boolean mTaggedForCancellation;

    @Setter
    @SerializedName("created")
    private DateTime mCreated;

    @Setter
    @SerializedName("startDate")
    private DateTime mStartDate;

    @Setter
    @SerializedName("trialEndDate")
    private DateTime mTrialEndDate;

    @Setter
    @SerializedName("endDate")
    private DateTime mEndDate;

    @SerializedName("lastModified")
    private DateTime mLastModified;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    @Setter
    @SerializedName("contingent")
    private int mContingent;

    @SerializedName("price")
    private Price mPrice;

    /**
     * The list starts out empty, so on an instance built with new, isVoucher iterates without a
     * null check.
     */
    @SerializedName("attributes")
    private List<Attribute> mAttributes = new ArrayList<Attribute>();

    @SerializedName("billingCycle")
    private BillingCycle mBillingCycle;

    @SerializedName("partnerReferenceId")
    private String mPartnerReferenceId;


    /**
     * Checks whether this is a V1 trial subscription.
     * @return True, when this subscription is a V1 trial subscription.
     */
    public boolean isTrialV1() {
        return mTypeId == SUBSCRIPTION_ID_TRIAL;
    }

    /**
     * Is this a voucher?
     * @return True if this subscription comes from a voucher.
     */
    public boolean isVoucher() {
        boolean isVoucher = false;

        // An empty attribute list skips the loop and returns false.
        for(Attribute tmpAttribute : mAttributes) {
            // Both comparisons are exact and case-sensitive, so "True" or "Voucher" do not count,
            // and the first matching attribute ends the scan.
            if (tmpAttribute.getKey().equals("voucher") &&
                    tmpAttribute.getValue().equals("true")) {
                isVoucher = true;
                break;
            }
        }

        return isVoucher;
    }
}
