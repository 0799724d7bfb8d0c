/*
 * Carries a load state for an API result, starting as EMPTY. Empty is a single shared instance
 * built in the EMPTY state.
 */
package com.quaravex.mmplaylistapp.apis;

import lombok.Data;

@Data
public class ApiResponseObject {

    private STATE mState = STATE.EMPTY;
    public STATE getState() {
        return mState;
    }
    public void setState(STATE state) {
        mState = state;
    }

    public enum STATE {
        UNKNOWN,
        EMPTY,
        ERROR,
        LOADING,
        READY
    }

    public static final ApiResponseObject Empty = new ApiResponseObject(STATE.EMPTY);

    public ApiResponseObject() {}
    public ApiResponseObject(STATE state) { setState(state); }
}
