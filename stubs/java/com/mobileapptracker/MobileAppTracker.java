// Stand-in for MobileAppTracker (com.mobileapptracker), a host not served here: nothing is measured
// or sent, and the response listener is never called.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        return new MobileAppTracker();
    }

    public void setMATResponse(MATResponse response) {
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }

    public void measureEvent(MATEvent event) {
    }
}
