// Stand-in for the AndroidBound library (not served by any registry): hands each value to the
// current subscribers; dispose drops them all.
package com.alterego.androidbound.zzzztoremove.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

public class Subject<T> implements ISubject<T> {

    private final List<Action1<T>> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public IDisposable subscribe(final Action1<T> onNext) {
        mObservers.add(onNext);
        return new IDisposable() {
            @Override
            public void dispose() {
                mObservers.remove(onNext);
            }
        };
    }

    @Override
    public void onNext(T value) {
        for (Action1<T> observer : mObservers) {
            observer.call(value);
        }
    }

    @Override
    public void dispose() {
        mObservers.clear();
    }
}
