package com.quaravex.mmplaylistapp.subscriptions.google;

/**
 * Result of an in-app billing operation: a response code (the billing service's
 * BILLING_RESPONSE_RESULT_* or IabHelper's own IABHELPER_* codes) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message, for example "Setup successful. (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    /**
     * Only 0 is success; every IABHELPER_* code and every other service code is a failure.
     */
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + getMessage(); }
}
