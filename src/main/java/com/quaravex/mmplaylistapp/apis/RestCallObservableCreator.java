/*
 * Lets executeRestCallObservable rebuild one call with a new token and label it in logs.
 */
package com.quaravex.mmplaylistapp.apis;

import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;

import rx.Observable;

public interface RestCallObservableCreator<T> {
    Observable<T> create(PoliceAccessToken accessToken);
    String describeRestCall();
}
