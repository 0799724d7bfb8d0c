// Stand-in for Google Play services' GooglePlayServicesUtil, a host not served here.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        // Fixed text; Play services returns its licence notices.
        return "Google Play services is not part of this build.";
    }
}
