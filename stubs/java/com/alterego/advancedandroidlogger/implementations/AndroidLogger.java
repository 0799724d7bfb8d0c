// Stand-in for the AdvancedAndroidLogger library (not served by any registry): writes to
// android.util.Log under its tag, dropping messages below its level.
package com.alterego.advancedandroidlogger.implementations;

import android.util.Log;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;

public class AndroidLogger implements IAndroidLogger {

    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    private final String mTag;
    private final LoggingLevel mLevel;

    public AndroidLogger(String tag, LoggingLevel level) {
        mTag = tag;
        mLevel = level;
    }

    @Override
    public String getLoggingTag(Object caller) {
        return mTag;
    }

    protected String format(String msg) {
        return msg;
    }

    private void log(LoggingLevel level, String tag, String msg) {
        if (level.compareTo(mLevel) >= 0) {
            Log.println(PRIORITIES[level.ordinal()], tag, format(msg));
        }
    }

    @Override
    public void verbose(String msg) { log(LoggingLevel.VERBOSE, mTag, msg); }

    @Override
    public void verbose(String tag, String msg) { log(LoggingLevel.VERBOSE, tag, msg); }

    @Override
    public void debug(String msg) { log(LoggingLevel.DEBUG, mTag, msg); }

    @Override
    public void debug(String tag, String msg) { log(LoggingLevel.DEBUG, tag, msg); }

    @Override
    public void info(String msg) { log(LoggingLevel.INFO, mTag, msg); }

    @Override
    public void info(String tag, String msg) { log(LoggingLevel.INFO, tag, msg); }

    @Override
    public void warning(String msg) { log(LoggingLevel.WARNING, mTag, msg); }

    @Override
    public void warning(String tag, String msg) { log(LoggingLevel.WARNING, tag, msg); }

    @Override
    public void error(String msg) { log(LoggingLevel.ERROR, mTag, msg); }

    @Override
    public void error(String tag, String msg) { log(LoggingLevel.ERROR, tag, msg); }
}
