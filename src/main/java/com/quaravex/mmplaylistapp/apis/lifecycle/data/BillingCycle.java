/*
 * A Parcelable billing period, given as an amount and a unit name. Lombok generates the accessors,
 * equals, hashCode and toString. toDays turns the period into a number of days.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class BillingCycle implements Parcelable {

    public int amount;
    public String unit;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(amount);
        dest.writeString(unit);
    }

    public BillingCycle() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two methods must change
     * together.
     */
    private BillingCycle(Parcel in) {
        this.amount = in.readInt();
        this.unit = in.readString();
    }

    public static final Creator<BillingCycle> CREATOR = new Creator<BillingCycle>() {
        @Override
        public BillingCycle createFromParcel(Parcel source) {
            return new BillingCycle(source);
        }

        @Override
        public BillingCycle[] newArray(int size) {
            return new BillingCycle[size];
        }
    };

    /**
     * The unit is matched in any case, singular or plural, and a month counts as 31 days. For
     * example, amount 2 with unit Months gives 62. Any other unit returns defaultValue, and unit
     * must not be null because toLowerCase is called on it.
     */
    public int toDays(int defaultValue) {
        int result = defaultValue;
        switch (unit.toLowerCase()) {
            case "day":
            case "days":
                result = amount;
                break;
            case "week":
            case "weeks":
                result = amount * 7;
                break;
            case "month":
            case "months":
                result = amount * 31;
                break;
        }
        return result;
    }
}
