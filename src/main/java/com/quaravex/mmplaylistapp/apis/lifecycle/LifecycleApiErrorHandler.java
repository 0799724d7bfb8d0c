/*
 * Maps Retrofit failures from the lifecycle API to app-specific throwables: a network error caused
 * by SSLException becomes a LifecycleSSLException, an HTTP 401 becomes an UnauthorizedException,
 * and anything else is returned unchanged.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.apis.ApiErrorHandler;

import javax.net.ssl.SSLException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LifecycleApiErrorHandler extends ApiErrorHandler
        implements ErrorHandler {

    public LifecycleApiErrorHandler(IAndroidLogger logger) {
        super(logger);
    }

    public Throwable handleError(RetrofitError cause) {

        Throwable throwable = cause;

        // Non-SSL network errors also reach the else branch, but they have no response, so they
        // keep the original error.
        if (cause.isNetworkError() && cause.getCause() instanceof SSLException)
            throwable = new LifecycleSSLException(cause);
        else {
            Response response = cause.getResponse();

            if (response != null) {

                int status = response.getStatus();

                if (status == 401) {
                    throwable = new UnauthorizedException(cause);
                }
            }
        }

        return throwable;
    }

    private class LifecycleSSLException extends Throwable {

        public LifecycleSSLException(RetrofitError cause) {
            // Logs the failure through the base class's printError as soon as the exception is
            // created.
            printError(cause, mLogger);
        }
    }
}
