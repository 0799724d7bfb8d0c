/*
 * Holds a content group id and an amount. Gson fills it from JSON, and it can be passed in a
 * Parcel.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Contingent implements Parcelable {

    /**
     * The SerializedName values map the plain JSON keys onto the m-prefixed field names.
     */
    @SerializedName("contentGroupId")
    private int mContentGroupId;

    @SerializedName("amount")
    private int mAmount;

    public int getContentGroupId() {
        return mContentGroupId;
    }

    public void setContentGroupId(int contentGroupId) {
        this.mContentGroupId = contentGroupId;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(int amount) {
        this.mAmount = amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mContentGroupId);
        dest.writeInt(mAmount);
    }

    /**
     * Reads the two ints in the order writeToParcel writes them: group id first, then amount. This
     * is the only constructor declared, and it is private.
     */
    private Contingent(Parcel in) {
        mContentGroupId = in.readInt();
        mAmount = in.readInt();
    }

    public static final Creator<Contingent> CREATOR = new Creator<Contingent>() {
        @Override
        public Contingent createFromParcel(Parcel source) {
            return new Contingent(source);
        }

        @Override
        public Contingent[] newArray(int size) {
            return new Contingent[size];
        }
    };
}
