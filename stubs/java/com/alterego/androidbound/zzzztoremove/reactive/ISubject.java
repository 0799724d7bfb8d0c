// Stand-in for the AndroidBound library (not served by any registry): an observable that is fed
// by onNext.
package com.alterego.androidbound.zzzztoremove.reactive;

public interface ISubject<T> extends IObservable<T>, IDisposable {

    void onNext(T value);
}
