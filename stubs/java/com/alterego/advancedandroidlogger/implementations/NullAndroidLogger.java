// Stand-in for the AdvancedAndroidLogger library (not served by any registry): a logger that drops
// everything.
package com.alterego.advancedandroidlogger.implementations;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;

public class NullAndroidLogger implements IAndroidLogger {

    public static final NullAndroidLogger instance = new NullAndroidLogger();

    @Override
    public String getLoggingTag(Object caller) { return ""; }

    @Override
    public void verbose(String msg) { }

    @Override
    public void verbose(String tag, String msg) { }

    @Override
    public void debug(String msg) { }

    @Override
    public void debug(String tag, String msg) { }

    @Override
    public void info(String msg) { }

    @Override
    public void info(String tag, String msg) { }

    @Override
    public void warning(String msg) { }

    @Override
    public void warning(String tag, String msg) { }

    @Override
    public void error(String msg) { }

    @Override
    public void error(String tag, String msg) { }
}
