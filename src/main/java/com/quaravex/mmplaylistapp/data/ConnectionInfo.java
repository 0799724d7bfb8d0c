package com.quaravex.mmplaylistapp.data;

import android.net.NetworkInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import rx.functions.Func1;

/**
 * Equality compares the connection type only, so two infos on different Android networks still
 * count as equal.
 */
@ToString
public class ConnectionInfo
{
    public enum ConnectionType
    {
        /**
         * No network access can be determined at the moment
         */
        UNKNOWN,

        /**
         * Determined that no network access is currently available
         */
        NONE,

        /**
         * Determined that Wi-Fi is currently available
         */
        WIFI,

        /**
         * Determined that cellular is currently available
         */
        MOBILE
    }

    @Getter
    @Setter
    private ConnectionType mConnectionType;

    @Getter
    @Setter
    private NetworkInfo mActiveAndroidNetwork;

    public ConnectionInfo()
    {
        // A new instance is unknown rather than NONE, so isDeterminedNotConnected stays false
        // until a type is actually set.
        mConnectionType = ConnectionType.UNKNOWN;
    }

    /**
     * Whether a connection to the Internet is currently in place
     * @return True if a connection to the Internet is in place, otherwise false
     */
    public boolean isConnected()
    {
        // Both UNKNOWN and NONE count as not connected; only WIFI or MOBILE make this true.
        return (mConnectionType != ConnectionType.UNKNOWN) && (mConnectionType != ConnectionType.NONE);
    }

    /**
     * Whether it is determined that a connection to the Internet is not in place
     * @return True if it is determined that a connection to the Internet is not in place, otherwise false (possible unknown whether connected)
     */
    public boolean isDeterminedNotConnected()
    {
        return mConnectionType == ConnectionType.NONE;
    }

    /**
     * Two connection infos are equal when they have the same connection type
     */
    @Override
    public boolean equals(Object o)
    {
        // The exact class is compared, so a subclass instance is never equal to a ConnectionInfo.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        // hashCode is not overridden alongside this equals, so equal infos may hash differently in
        // hash-based collections.
        ConnectionInfo info = (ConnectionInfo) o;
        return mConnectionType == info.mConnectionType;
    }

    /**
     * Key selector for Rx operators that compare successive infos by connection type, matching
     * equals.
     */
    public static class ComparatorKeySelector implements Func1<ConnectionInfo, ConnectionType>
    {
        @Override
        public ConnectionType call(ConnectionInfo info)
        {
            return info.mConnectionType;
        }
    }

    /**
     * Shared instance; the selector holds no state, so one instance serves all callers.
     */
    public static final ComparatorKeySelector COMPARATOR_KEY_SELECTOR = new ComparatorKeySelector();
}
