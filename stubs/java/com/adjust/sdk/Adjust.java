// Stand-in for the Adjust SDK (com.adjust.sdk), a host not served here: events are dropped.
package com.adjust.sdk;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
    }
}
