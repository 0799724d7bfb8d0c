/*
 * Base for Retrofit error handlers that logs a RetrofitError through the shared logger, including
 * the response body when one is present. UnauthorizedException is an inner class, so only a
 * handler instance can create it, and it logs its error while it is constructed.
 */
package com.quaravex.mmplaylistapp.apis;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import retrofit.RetrofitError;

public abstract class ApiErrorHandler {

    protected final IAndroidLogger mLogger;

    protected ApiErrorHandler(IAndroidLogger logger) {
        mLogger = logger;
    }

    protected void printError(RetrofitError error, final IAndroidLogger logger) {
        try {
            // Falls back to a generic line when the message, response or body is missing. If
            // reading the body fails, the catch logs error.toString() instead.
            if (error.getMessage() != null && error.getResponse() != null && error.getResponse().getBody() != null) {
                logger.error(getClass().getSimpleName() + " error = " + error.getMessage() + ", response = " + IoUtils.slurp(error.getResponse().getBody().in()));
            } else {
                logger.error(getClass().getSimpleName() + ": Dealing with bad retrofit error.");
            }
        }
        catch (Exception ignore) {
            logger.error(getClass().getSimpleName() + " error: " + error.toString());
        }
    }

    public class UnauthorizedException extends Throwable {
        public UnauthorizedException(RetrofitError error) {
            printError(error, mLogger);
        }
    }
}
