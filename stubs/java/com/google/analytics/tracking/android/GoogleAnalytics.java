// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), a host not served here:
// it lets the app's calls run and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        // A new tracker per call; v3 reuses one per id.
        return new Tracker();
    }
}
