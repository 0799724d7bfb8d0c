// Stand-in for the AdvancedAndroidLogger library (not served by any registry): the logger
// interface, with only the members the app calls.
package com.alterego.advancedandroidlogger.interfaces;

public interface IAndroidLogger {

    enum LoggingLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    String getLoggingTag(Object caller);

    void verbose(String msg);

    void verbose(String tag, String msg);

    void debug(String msg);

    void debug(String tag, String msg);

    void info(String msg);

    void info(String tag, String msg);

    void warning(String msg);

    void warning(String tag, String msg);

    void error(String msg);

    void error(String tag, String msg);
}
