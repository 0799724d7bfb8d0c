package com.quaravex.mmplaylistapp.helpers.iterables;

import rx.functions.Func1;

/**
 * A condition on an item; being a Func1 it also serves as an Rx filter.
 */
public interface Predicate<T> extends Func1<T, Boolean> {
}
