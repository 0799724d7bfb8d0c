/*
 * Integer message codes, one per analytics operation: start and stop logging, track an action,
 * track an event, and de-initialise.
 */
package com.quaravex.mmplaylistapp.analytics;

/**
 * Handler messages for analytics.
 */
public class AnalyticsHandlerMessages {
    public static final int STATISTICS_LOGGING_START            = 10;
    public static final int STATISTICS_LOGGING_STOP             = 11;
    public static final int STATISTICS_LOGGING_TRACKACTION      = 50;
    public static final int STATISTICS_LOGGING_TRACKEVENT       = 51;
    public static final int STATISTICS_LOGGING_DEINIT           = 99;
}
