/*
 * Copies the source once in monoFrom, then each of where, select and take walks the current list
 * and wraps its output in a new instance. Every step therefore runs at once, and an earlier chain
 * stays usable after later steps.
 */
package com.quaravex.mmplaylistapp.helpers.iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Func1;

/**
 * Small eager query chain over a copy of the given items: monoFrom(items).where(...).select(...)
 * .take(n).toList(). Each step returns a new chain and leaves the source untouched.
 */
public class Iterables<T> {

    private final List<T> mItems;

    private Iterables(List<T> items) {
        mItems = items;
    }

    public static <T> Iterables<T> monoFrom(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return new Iterables<>(list);
    }

    public static <T> Iterables<T> monoFrom(T[] items) {
        return new Iterables<>(new ArrayList<>(Arrays.asList(items)));
    }

    public Iterables<T> where(Predicate<T> predicate) {
        List<T> list = new ArrayList<>();
        for (T item : mItems) {
            if (predicate.call(item)) {
                list.add(item);
            }
        }
        return new Iterables<>(list);
    }

    public <R> Iterables<R> select(Func1<T, R> selector) {
        List<R> list = new ArrayList<>();
        for (T item : mItems) {
            list.add(selector.call(item));
        }
        return new Iterables<>(list);
    }

    public Iterables<T> take(int count) {
        // The count is clamped to 0..size, so take(-1) gives an empty chain and take(10) on 3
        // items keeps all 3. The subList view is copied, so the new chain does not share storage
        // with this one.
        return new Iterables<>(new ArrayList<>(mItems.subList(0, Math.min(Math.max(count, 0), mItems.size()))));
    }

    /** A new, modifiable list. */
    public List<T> toList() {
        return new ArrayList<>(mItems);
    }
}
