/*
 * Linear search that tells whether an array holds an element, matching null only against null
 * entries and anything else by equals.
 */
package com.quaravex.mmplaylistapp.utils;

public class ArrayUtils {

    public static <T> boolean contains(T[] aHauystack, T aNeedle) {
        if (aNeedle == null) {
            for (T tmp : aHauystack) {
                if (tmp == null) {
                    return true;
                }
            }
        } else {
            for (T tmp : aHauystack) {
                if (aNeedle.equals(tmp)) {
                    return true;
                }
            }
        }
        return false;
    }

}
