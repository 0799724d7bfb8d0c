// Stand-in for the Adjust SDK's AdjustEvent: it only holds the event token.
package com.adjust.sdk;

public class AdjustEvent {
    private final String mEventToken;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }
}
