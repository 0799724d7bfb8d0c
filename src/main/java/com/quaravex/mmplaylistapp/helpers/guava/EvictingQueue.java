package com.quaravex.mmplaylistapp.helpers.guava;

import java.util.ArrayDeque;

/**
 * A queue of at most maxSize items: offering to a full queue drops its oldest item first.
 */
public class EvictingQueue<E> {

    private final int mMaxSize;
    private final ArrayDeque<E> mItems = new ArrayDeque<>();

    public EvictingQueue(int maxSize) {
        mMaxSize = maxSize;
    }

    public boolean offer(E item) {
        // A maximum of 0 keeps nothing: every offer is accepted and dropped.
        if (mMaxSize == 0) {
            return true;
        }
        // Full: remove the head (the oldest item) first, so the size stays at the maximum.
        if (mItems.size() == mMaxSize) {
            mItems.poll();
        }
        return mItems.offer(item);
    }

    public boolean contains(Object item) {
        return mItems.contains(item);
    }
}
