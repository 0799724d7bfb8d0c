/*
 * Holds a fixed list of SIM country and network code pairs, each built as a SimInfo.
 */
package com.quaravex.mmplaylistapp.data;

public class CarrierBillingSetup
{
    public static final SimInfo[] ENABLED_CARRIERS = new SimInfo[]
    {
        new SimInfo("424", "03"),
        new SimInfo("431", "02"),
        new SimInfo("424", "02"),
        new SimInfo("430", "02"),
        new SimInfo("419", "03"),
    };
}
