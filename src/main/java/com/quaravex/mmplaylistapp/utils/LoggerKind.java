package com.quaravex.mmplaylistapp.utils;

/**
 * This enum is used for various logger kinds.
 */
public enum LoggerKind
{
    /**
     * NONE means no logging.
     */
    NONE,
    SIMPLE,
    DETAILED
}
