/*
 * Tags each analytics data row with the backend it targets.
 */
package com.quaravex.mmplaylistapp.analytics;

public enum AnalyticsHandlerType {
    QUEEN,
    GOOGLE,
    MOBILE_APP_TRACKING,
}
