/*
 * String constants whose values match inspection names, so they can be passed to SuppressWarnings
 * instead of literals.
 */
package com.quaravex.mmplaylistapp.utils;

/**
 * Idea Code Inspection error and warning classes.
 */
public class IdeaInspection
{
    public static final String FIELD_CAN_BE_LOCAL = "FieldCanBeLocal";
    public static final String MISMATCHED_QUERY_AND_UPDATE_OF_COLLECTION = "MismatchedQueryAndUpdateOfCollection";
    public static final String DEPRECATION = "deprecation";
    public static final String MISMATCHED_READ_AND_WRITE_OF_ARRAY = "MismatchedReadAndWriteOfArray";
}
