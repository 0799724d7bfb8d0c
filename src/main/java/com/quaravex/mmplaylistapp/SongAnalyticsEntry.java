/*
 * Plain data holder for one row of SONG_ANALYTICS_ENTRY. SongAnalyticsEntryDao binds its getters
 * into insert and update statements and fills it back from cursors, through either the
 * ten-argument constructor or the setters. The date must be non-null before the entry is written,
 * because the DAO stores it as epoch milliseconds. The id stays null until the first insert, when
 * the DAO sets it to the new SQLite row id.
 */
package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table SONG_ANALYTICS_ENTRY.
 * A Queen article report waiting to be sent; the id is the last column.
 */
public class SongAnalyticsEntry {

    private int usageDuration;
    private int maxUsageDuration;
    private String ticket;
    /**
     * Stored as milliseconds in a NOT NULL column. A null date cannot be written, since bindValues
     * calls getTime() on it.
     */
    private java.util.Date date;
    private String type;
    private String source;
    private String realm;
    private String trigger;
    /**
     * Stored as 1 or 0 and read back as true for any non-zero value.
     */
    private boolean offline;
    /**
     * Null marks an entry that has not been inserted yet; updateKeyAfterInsert fills it in with
     * the row id.
     */
    private Long id;

    public SongAnalyticsEntry() {
    }

    /**
     * The parameter order matches the column order 0 to 9, and readEntity depends on that when it
     * passes cursor values by position. Reordering fields here without changing the DAO would put
     * values into the wrong fields.
     */
    public SongAnalyticsEntry(int usageDuration, int maxUsageDuration, String ticket, java.util.Date date, String type, String source, String realm, String trigger, boolean offline, Long id) {
        this.usageDuration = usageDuration;
        this.maxUsageDuration = maxUsageDuration;
        this.ticket = ticket;
        this.date = date;
        this.type = type;
        this.source = source;
        this.realm = realm;
        this.trigger = trigger;
        this.offline = offline;
        this.id = id;
    }

    public int getUsageDuration() {
        return usageDuration;
    }

    public void setUsageDuration(int usageDuration) {
        this.usageDuration = usageDuration;
    }

    public int getMaxUsageDuration() {
        return maxUsageDuration;
    }

    public void setMaxUsageDuration(int maxUsageDuration) {
        this.maxUsageDuration = maxUsageDuration;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
