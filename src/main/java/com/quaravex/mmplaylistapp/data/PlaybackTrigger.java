package com.quaravex.mmplaylistapp.data;

/**
 * The string values are the lower-case names used when the trigger is reported.
 */
public enum PlaybackTrigger
{
    /**
     * User-initiated manual song switching
     */
    USER("user"),

    /**
     * User-initiated song switching from playlist
     */
    PLAYLIST("playlist"),

    /**
     * User-initiated song switching by deleting current song
     */
    DELETE("delete");

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String mValue;

    public String getValue()
    {
        return mValue;
    }

    PlaybackTrigger(String value)
    {
        mValue = value;
    }
}
