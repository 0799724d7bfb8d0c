/*
 * A Parcelable price with an amount, a currency and an integer VAT rate. Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class   Price implements Parcelable {

    private float amount = 0;
    private String currency = "";
    private int vatRate = 0;

    /**
     * Stores the values as given; currency is not checked for null.
     */
    public Price(float amount, String currency, int vatRate) {
        this.amount = amount;
        this.currency = currency;
        this.vatRate = vatRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(amount);
        dest.writeString(currency);
        dest.writeInt(vatRate);
    }

    /**
     * The field order here must match writeToParcel: amount, then currency, then VAT rate.
     */
    private Price(Parcel in) {
        this.amount = in.readFloat();
        this.currency = in.readString();
        this.vatRate = in.readInt();
    }

    public static final Creator<Price> CREATOR = new Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel source) {
            return new Price(source);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };
}
