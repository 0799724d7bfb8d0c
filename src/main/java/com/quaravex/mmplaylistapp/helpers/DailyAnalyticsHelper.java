/*
 * Holds one public flag per player interaction, each starting false; the class has no methods, so
 * callers set and read the flags directly.
 */
package com.quaravex.mmplaylistapp.helpers;

public class DailyAnalyticsHelper {


    public boolean mytracks_reordering = false;
    public boolean shuffle = false;
    public boolean repeat = false;
    public boolean big_cover_swipe = false;
    public boolean small_cover_swipe = false;
    public boolean play_button = false;
    public boolean next_button = false;
    public boolean previous_button  = false;


}
