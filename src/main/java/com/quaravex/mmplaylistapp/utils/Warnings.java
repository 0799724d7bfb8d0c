package com.quaravex.mmplaylistapp.utils;

/**
 * Android Studio Code Inspections supported warnings
 */
public class Warnings
{
    /**
     * Used as the value for SuppressWarnings("unused").
     */
    public static final String UNUSED = "unused";
}
