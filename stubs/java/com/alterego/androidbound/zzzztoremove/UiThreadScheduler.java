// Stand-in for the AndroidBound library (not served by any registry): runs work on the main
// thread, at once when already there.
package com.alterego.androidbound.zzzztoremove;

import android.os.Handler;
import android.os.Looper;

public class UiThreadScheduler {

    public static final UiThreadScheduler instance = new UiThreadScheduler();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void schedule(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mHandler.post(work);
        }
    }
}
