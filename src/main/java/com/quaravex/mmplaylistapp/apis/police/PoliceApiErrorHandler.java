/*
 * Turns Retrofit failures into specific Throwable subtypes so subscribers can tell auth errors
 * apart. A network error whose cause is a SocketTimeoutException becomes a timeout exception. An
 * HTTP 400 or 403 is classified by its response reason phrase, not by the body. Each subtype calls
 * the inherited printError in its constructor, so building one also logs it. Any other failure is
 * passed to printError and returned unchanged.
 */
package com.quaravex.mmplaylistapp.apis.police;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.apis.ApiErrorHandler;

import java.net.SocketTimeoutException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PoliceApiErrorHandler extends ApiErrorHandler implements ErrorHandler  {

    public PoliceApiErrorHandler(IAndroidLogger logger) {
        super(logger);
    }

    /**
     * The timeout case assigns to finalized and falls through, while every matched HTTP case
     * returns at once. Only unmatched errors reach printError in the else branch, so no error goes
     * through printError twice.
     */
    @Override public Throwable handleError(RetrofitError retrofitError) {
        Throwable finalized = retrofitError;

        if (retrofitError.isNetworkError() && retrofitError.getCause() instanceof SocketTimeoutException) {
            finalized = new PoliceTimeoutConnectionException(retrofitError);
        } else {
            // A network error without a timeout cause usually has no response, so it skips
            // classification and is only logged.
            Response r = retrofitError.getResponse();

            if (r != null) {
                // A 400 whose reason is none of these four strings falls through to printError and
                // comes back as the original RetrofitError.
                if(r.getStatus() == 400) {
                    if("invalid_request".equals(r.getReason())) {
                        return new PoliceInvalidRequestException(retrofitError);
                    } else if("invalid_client".equals(r.getReason())) {
                        return new PoliceInvalidClientException(retrofitError);
                    } else if("invalid_grant".equals(r.getReason())) {
                        return new PoliceInvalidGrantException(retrofitError);
                    } else if("Bad Request".equals(r.getReason())) {
                        return new PoliceBadRequestException(retrofitError);
                    }
                } else if(r.getStatus() == 403) {
                    if("invalid_grant".equals(r.getReason())) {
                        return new PoliceInvalidGrantException(retrofitError);
                    } else {
                        return new PoliceForbiddenException(retrofitError);
                    }
                }
            }
            printError(retrofitError, mLogger);
        }

        return finalized;
    }

    /**
     * These classes are inner (non-static), so their constructors read mLogger from the enclosing
     * handler and only that handler can create them.
     */
    private class PoliceTimeoutConnectionException extends Throwable {
        public PoliceTimeoutConnectionException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }

    private class PoliceInvalidRequestException extends Throwable {
        public PoliceInvalidRequestException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }

    private class PoliceInvalidClientException extends Throwable {
        public PoliceInvalidClientException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }

    private class PoliceInvalidGrantException extends Throwable {
        public PoliceInvalidGrantException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }

    private class PoliceBadRequestException extends Throwable {
        public PoliceBadRequestException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }

    /**
     * This is the one public subtype, so it is the only one code outside this class can test with
     * instanceof.
     */
    public class PoliceForbiddenException extends Throwable {
        public PoliceForbiddenException(RetrofitError retrofitError) {
            printError(retrofitError, mLogger);
        }
    }
}
