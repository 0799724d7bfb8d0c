/*
 * Turns Retrofit failures into typed Throwables so callers can tell failure kinds apart. Network
 * errors are split into socket timeouts and other connection failures. HTTP failures are split by
 * status code: 400, 401, 404 and 409. Any other failure is returned unchanged as the original
 * RetrofitError. Each wrapper logs the error through the inherited printError and mLogger as soon
 * as it is constructed.
 */
package com.quaravex.mmplaylistapp.apis.queen;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.apis.ApiErrorHandler;

import java.net.SocketTimeoutException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QueenApiErrorHandler extends ApiErrorHandler implements ErrorHandler {

  QueenApiErrorHandler(IAndroidLogger aLogger) {
    super(aLogger);
  }


  @Override
  public Throwable handleError(RetrofitError aCause) {
    Throwable resultError = aCause;
    // A network error carries no HTTP response, so the status checks are reached only for the
    // other error kinds.
    if (aCause.isNetworkError()) {
      if (aCause.getCause() instanceof SocketTimeoutException) {
        resultError = new QueenTimeoutConnectionException(aCause);
      } else {
        resultError = new QueenConnectionException(aCause);
      }
    } else {
      Response response = aCause.getResponse();
      // With no response, or with a status other than the four below (for example 500),
      // resultError stays the original RetrofitError.
      if (response != null) {
        if (response.getStatus() == 400) {
          resultError = new QueenBadRequestException(aCause);
        } else if (response.getStatus() == 401) {
          resultError = new UnauthorizedException(aCause);
        } else if (response.getStatus() == 404) {
          resultError = new QueenNotFoundException(aCause);
        } else if (response.getStatus() == 409) {
          resultError = new QueenArticleConflictException(aCause);
        }
      }
    }
    return resultError;
  }

  /**
   * The wrappers are inner, non-static classes so their constructors can reach the handler's
   * mLogger. This means they can only be created through a handler instance.
   */
  public class QueenConnectionException extends Throwable {
    public QueenConnectionException(RetrofitError aError) {
      printError(aError, mLogger);
    }
  }

  public class QueenTimeoutConnectionException extends Throwable {
    public QueenTimeoutConnectionException(RetrofitError aError) {
      printError(aError, mLogger);
    }
  }

  public class QueenBadRequestException extends Throwable {
    public QueenBadRequestException(RetrofitError aError) {
      printError(aError, mLogger);
    }
  }

  public class QueenNotFoundException extends Throwable {
    public QueenNotFoundException(RetrofitError aError) {
      printError(aError, mLogger);
    }
  }

  public class QueenArticleConflictException extends Throwable {
    public QueenArticleConflictException(RetrofitError aError) {
      printError(aError, mLogger);
    }
  }

}
