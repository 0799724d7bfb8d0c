// Stand-in for the AndroidBound library (not served by any registry): a source of values; the
// returned IDisposable ends the subscription.
package com.alterego.androidbound.zzzztoremove.reactive;

import rx.functions.Action1;

public interface IObservable<T> {

    IDisposable subscribe(Action1<T> onNext);
}
