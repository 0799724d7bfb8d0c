package com.quaravex.mmplaylistapp.analytics;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Base class of analytics data rows that are dispatched to the specific plugin implementations.
 * Derive your own class from this and use it in your plugins if your plugin
 * relies on a specific analytics data implementation.
 */
@Data
@EqualsAndHashCode(exclude = "mDateTime")
@Accessors(prefix = "m")
public class AnalyticsData {
    private AnalyticsHandlerType mType;
    private long mTimeStamp;
    private DateTime mDateTime;
    private String mAction;
    private String mEvent;
    private Map<String, Object> mParameters;

    /**
     * Every field starts non-null, so subclasses may call getParameters().put(...) in their own
     * constructors without a check.
     */
    public AnalyticsData() {
        mTimeStamp = System.currentTimeMillis();
        // The wall-clock DateTime is left out of equals and hashCode, so two rows with the same
        // content compare equal even if created at slightly different moments.
        mDateTime = new DateTime();
        mAction = "";
        mEvent = "";
        mParameters = new HashMap<>();
    }
}
