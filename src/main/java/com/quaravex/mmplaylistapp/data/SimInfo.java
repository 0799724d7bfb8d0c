/*
 * Pairs a mobile country code with a mobile network code.
 */
package com.quaravex.mmplaylistapp.data;

import android.support.annotation.NonNull;

import lombok.Getter;

public class SimInfo
{
    @Getter
    @NonNull
    String mMobileCountryCode;

    @Getter
    @NonNull
    String mMobileNetworkCode;

    public SimInfo(@NonNull String mobileCountryCode, @NonNull String mobileNetworkCode)
    {
        mMobileCountryCode = mobileCountryCode;
        mMobileNetworkCode = mobileNetworkCode;
    }

    /**
     * Concatenates the two codes with no separator; for example, "123" and "45" give "12345".
     */
    public String toSimOperator()
    {
        return mMobileCountryCode + mMobileNetworkCode;
    }
}
