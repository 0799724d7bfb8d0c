/*
 * Shared plumbing for API managers. init sets the logger, Gson and AuthenticationManager, and the
 * methods below rely on the logger and manager, so init must run first. executeRestCallObservable
 * runs a call built by a RestCallObservableCreator with the current token; after an
 * ApiErrorHandler.UnauthorizedException it revives the token and runs the call again, and every
 * outcome is forwarded into one PublishSubject. doMethodWithHttpUrlConnection, reached through the
 * POST and PUT wrappers, sends a JSON body over HttpURLConnection. readResponse wraps the reply as
 * a Retrofit Response, and non-2xx replies and exceptions are mapped through the caller's
 * ErrorHandler.
 */
package com.quaravex.mmplaylistapp.apis;

import android.support.annotation.NonNull;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public abstract class BaseApiManager {
    protected IAndroidLogger mLogger;
    protected Gson mGson;
    protected AuthenticationManager mAuthenticationManager;

    protected void init(IAndroidLogger logger, Gson gson, AuthenticationManager authenticationManager) {
        mLogger = logger;
        mAuthenticationManager = authenticationManager;
        mGson = gson;
    }

    protected <T> Observable<T> executeRestCallObservable(final RestCallObservableCreator<T> observableCreator) {
        // A PublishSubject delivers only to subscribers present when an item arrives, and the
        // first try is subscribed before this method returns. The caller therefore sees results
        // only if the created observable emits after the caller subscribes, for example on another
        // scheduler.
        final PublishSubject<T> resultSubject = PublishSubject.create();
        // The first attempt is built with the current token and subscribed right here, not when
        // the caller subscribes to the returned subject.
        Observable<T> firstTryObservable = observableCreator.create(mAuthenticationManager.getAccessToken());
        final String restCallDescription = observableCreator.describeRestCall();

        mLogger.debug("executing " + restCallDescription);
        firstTryObservable.subscribe(new Observer<T>() {
            @Override public void onCompleted() {
                mLogger.debug("executeRestCallObservable first-try onCompleted, " + restCallDescription);
                resultSubject.onCompleted();
            }

            @Override
            public void onError(final Throwable restCallError) {
                mLogger.warning("executeRestCallObservable first-try onError, "
                                        + restCallDescription
                                        + ", error = "
                                        + restCallError.toString());
                // Only ApiErrorHandler.UnauthorizedException leads to a token revive and retry.
                // Any other first-try error goes straight to the subject.
                if (restCallError instanceof ApiErrorHandler.UnauthorizedException) {
                    Observable<PoliceAccessToken> reviveTokenObservable = mAuthenticationManager.reviveToken();
                    reviveTokenObservable.subscribe(new Observer<PoliceAccessToken>() {
                        @Override public void onCompleted() {
                            mLogger.debug("executeRestCallObservable reviveToken onCompleted, " + restCallDescription);
                        }

                        @Override public void onError(Throwable e) {
                            mLogger.error("executeRestCallObservable reviveToken onError, "
                                                  + restCallDescription
                                                  + ", error = "
                                                  + e.toString());
                            // Don't propagate the reviveToken error because we want to repropagate the original error from the REST call
                            resultSubject.onError(restCallError);
                        }

                        @Override public void onNext(PoliceAccessToken token) {
                            mLogger.debug("executeRestCallObservable reviveToken onNext, "
                                                  + restCallDescription);
                            // The retry uses the token emitted by reviveToken, not a new
                            // getAccessToken call. Each token emitted starts its own second try.
                            Observable<T> secondTryObservable = observableCreator.create(token);
                            secondTryObservable.subscribe(new Observer<T>() {
                                @Override public void onCompleted() {
                                    mLogger.debug("executeRestCallObservable second-try onCompleted, " + restCallDescription);
                                    resultSubject.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    mLogger.error("executeRestCallObservable second-try onError, "
                                                          + restCallDescription
                                                          + ", error = "
                                                          + e.toString());
                                    // A second-try failure is forwarded as it is and never
                                    // triggers another revive.
                                    resultSubject.onError(e);
                                }

                                @Override public void onNext(T o) {
                                    mLogger.debug("executeRestCallObservable second-try onNext, " + restCallDescription);
                                    resultSubject.onNext(o);
                                }
                            });
                        }
                    });
                } else {
                    resultSubject.onError(restCallError);
                }
            }

            @Override public void onNext(T result) {
                mLogger.debug("executeRestCallObservable first-try onNext, " + restCallDescription);
                resultSubject.onNext(result);
            }
        });
        return resultSubject;
    }

    public <T> Observable<T> postWithHttpUrlConnection(String standardEndpoint, String path, PoliceAccessToken accessToken, String body, Class<T> responseClass, Converter converter, ErrorHandler errorHandler) {
        // POST and PUT differ only in the method string passed on.
        return doMethodWithHttpUrlConnection("POST", standardEndpoint, path, accessToken, body, responseClass, converter, errorHandler);
    }

    public <T> Observable<T> putWithHttpUrlConnection(String standardEndpoint, String path, PoliceAccessToken accessToken, String body, Class<T> responseClass, Converter converter, ErrorHandler errorHandler) {
        return doMethodWithHttpUrlConnection("PUT", standardEndpoint, path, accessToken, body, responseClass, converter, errorHandler);
    }

    public <T> Observable<T> doMethodWithHttpUrlConnection(final String method, final String standardEndpoint, final String path, final PoliceAccessToken accessToken, final String body, final Class<T> responseClass, final Converter converter, final ErrorHandler errorHandler) {
        // Nothing is sent until subscription, and each subscription opens a new connection and
        // sends the body again. The blocking I/O runs on the subscribing thread. On Android's main
        // thread the network call throws, and the catch below routes that to the ErrorHandler.
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override public void call(Subscriber<? super T> subscriber) {
                HttpURLConnection urlConnection = null;
                BufferedReader reader = null;
                String responseString = null;
                DataOutputStream outputStream = null;
                String endpoint = standardEndpoint;
                String requestPath = endpoint + path;
                try {
                    URL url = new URL(requestPath);
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod(method);
                    // accessToken and body must be non-null. A null throws inside the try and
                    // reaches the subscriber as an unexpected error through safeHandleError.
                    urlConnection.setRequestProperty("Authorization", accessToken.toBearerToken());
                    urlConnection.setRequestProperty("mm-client-version", "android_1.2.1");
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    mLogger.debug("doMethodWithHttpUrlConnection: request path = " + requestPath + ", body = " + body);

                    // Output must be enabled before getOutputStream, or writing the body fails.
                    urlConnection.setDoOutput(true);
                    outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    // The body is encoded as UTF-8, matching the declared charset.
                    outputStream.write(body.getBytes("UTF-8"));
                    // The getResponseCode call in readResponse waits for the server's reply after
                    // the body is written.
                    Response response = readResponse(urlConnection);
                    int statusCode = response.getStatus();
                    mLogger.debug("doMethodWithHttpUrlConnection: request path = " + requestPath + ", statusCode = " + statusCode);
                    // Only 200 to 299 count as success. A 204 with no body gives an empty response
                    // string, which Gson turns into null, so onNext receives null.
                    if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < 300) {
                        // if back properly, read the succeed response body
                        reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                    } else {
                        // Whatever the caller's ErrorHandler returns for the HTTP error is
                        // emitted, and executeRestCallObservable retries only if that is an
                        // ApiErrorHandler.UnauthorizedException. If handleError throws, the catch
                        // below passes that throwable back through the handler as an unexpected or
                        // network error. The early return still runs the finally block.
                        Throwable error = errorHandler.handleError(RetrofitError.httpError(requestPath, response, converter, null));
                        subscriber.onError(error);
                        mLogger.error("doMethodWithHttpUrlConnection: error = " + error.toString());
                        return;
                    }
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing.
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    responseString = responseBuilder.toString();
                    mLogger.debug("doMethodWithHttpUrlConnection: response = " + responseString);
                    // Parses with a new default Gson, so type adapters registered on mGson are not
                    // used here.
                    T responseObject = new Gson().fromJson(responseString, responseClass);
                    subscriber.onNext(responseObject);
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    // Connection failures, body read errors and JSON parse errors all end here as
                    // a single onError.
                    Throwable propagatedThrowable = safeHandleError(errorHandler, requestPath, t);
                    mLogger.error("doMethodWithHttpUrlConnection -> exception: error = " + t.toString() + ", propagatedThrowable = " + propagatedThrowable.toString());
                    subscriber.onError(propagatedThrowable);
                } finally {
                    // Runs on every exit, including the early return after an HTTP error. Either
                    // stream may still be null at that point.
                    IoUtils.closeSilently(outputStream);
                    IoUtils.closeSilently(reader);
                }
            }
        });
    }

    /**
     * Wraps the failure the way Retrofit classifies it before the handler chooses what to
     * propagate. A SocketTimeoutException is an IOException and becomes networkError, while a
     * JsonSyntaxException from parsing becomes unexpectedError.
     */
    @NonNull private Throwable safeHandleError(@NonNull final ErrorHandler errorHandler, @NonNull final String requestPath, @NonNull Throwable t) {
        // If handleError itself throws, that throwable is propagated instead
        Throwable propagatedThrowable;
        try {
            if (t instanceof java.io.IOException) {
                propagatedThrowable = errorHandler.handleError(RetrofitError.networkError(requestPath, (java.io.IOException)t));
            } else {
                 propagatedThrowable = errorHandler.handleError(RetrofitError.unexpectedError(requestPath, t));
            }
        } catch (Throwable ignored) {
            propagatedThrowable = ignored;
        }
        return propagatedThrowable;
    }

    // Builds a Retrofit Response from the connection's status, headers and body
    private Response readResponse(HttpURLConnection connection) throws IOException {
      // getResponseCode completes the exchange and throws IOException when the server cannot be
      // reached, which upstream becomes a network error.
      int status = connection.getResponseCode();
      String reason = connection.getResponseMessage();
      if (reason == null) reason = ""; // HttpURLConnection treats empty reason as null.

      List<Header> headers = new ArrayList<>();
      // Each value of a multi-valued header becomes its own Header. The map from HttpURLConnection
      // also holds the status line under a null key, so one Header gets a null name.
      for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
        String name = field.getKey();
        for (String value : field.getValue()) {
          headers.add(new Header(name, value));
        }
      }

      String mimeType = connection.getContentType();
      // getContentLength returns -1 when the length is unknown.
      int length = connection.getContentLength();
      // getInputStream throws for codes 400 and up, so the error stream is used there instead, and
      // it can be null when the server sent no body. Codes 300 to 399 still read the input stream.
      InputStream stream = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
      TypedInput body = new TypedInputStream(mimeType, length, stream);

      return new Response(connection.getURL().toString(), status, reason, headers, body);
    }

    /**
     * Wraps the already open connection stream. in() returns that same stream every time, so the
     * body can be read only once across all readers, an ErrorHandler included.
     */
    private class TypedInputStream implements TypedInput {
        private final String mimeType;
        private final long length;
        private final InputStream stream;

        private TypedInputStream(String mimeType, long length, InputStream stream) {
            this.mimeType = mimeType;
            this.length = length;
            this.stream = stream;
        }

        @Override public String mimeType() {
            return mimeType;
        }

        @Override public long length() {
            return length;
        }

        @Override
        public InputStream in() throws IOException {
            return stream;
        }
    }
}
