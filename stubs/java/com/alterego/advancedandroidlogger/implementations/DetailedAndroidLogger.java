// Stand-in for the AdvancedAndroidLogger library (not served by any registry): like AndroidLogger,
// but each message starts with the calling class and method.
package com.alterego.advancedandroidlogger.implementations;

public class DetailedAndroidLogger extends AndroidLogger {

    public DetailedAndroidLogger(String tag, LoggingLevel level) {
        super(tag, level);
    }

    @Override
    protected String format(String msg) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = stack.length - 1;
        while (i > 0 && !stack[i - 1].getClassName().startsWith("com.alterego.advancedandroidlogger.")) {
            i--;
        }
        return stack[i].getClassName() + "." + stack[i].getMethodName() + "(): " + msg;
    }
}
