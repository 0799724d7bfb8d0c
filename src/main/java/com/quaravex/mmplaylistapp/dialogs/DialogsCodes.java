/*
 * Six distinct integer codes, one to six, naming dialog cases around subscriptions, login and
 * playlist space.
 */
package com.quaravex.mmplaylistapp.dialogs;

public class DialogsCodes {
    public static final int NO_SUBSCRIPTION = 1;
    public static final int LOGIN = 2;
    public static final int SUBSCRIPTION_UPGRADE = 3;
    public static final int MY_PLAYLIST_FULL = 4;
    public static final int MY_PLAYLIST_FREESPACE = 5;
    public static final int DO_SUBSCRIPTION = 6;
}
