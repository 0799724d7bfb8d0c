/*
 * Supplies Joda-Time with zones taken from java.util.TimeZone data, each reduced to one fixed
 * offset. The offset is the raw offset plus DST savings if the zone is in daylight time at the
 * moment of the call. A zone at +1 hour during its summer time therefore yields a fixed +2 hours.
 */
package com.quaravex.mmplaylistapp.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

public class FastDateTimeZoneProvider implements Provider
{
    /**
     * Filled once at class load with every ID that java.util.TimeZone reports.
     */
    public static final Set<String> AVAILABLE_IDS = new HashSet<>();

    static {
        AVAILABLE_IDS.addAll(
                Arrays.asList(TimeZone.getAvailableIDs())
        );
    }

    @Override
    public DateTimeZone getZone(String id) {

        // A null ID maps to UTC rather than throwing.
        if (id == null)
            return DateTimeZone.UTC;

        TimeZone timeZone = TimeZone.getTimeZone(id);

        if (timeZone == null)
            return DateTimeZone.UTC;

        int offset = timeZone.getRawOffset();
        if (timeZone.inDaylightTime(new Date()))
            offset += timeZone.getDSTSavings();

        return DateTimeZone.forOffsetMillis(offset);
    }

    @Override
    public Set getAvailableIDs() {
        return AVAILABLE_IDS;
    }
}
