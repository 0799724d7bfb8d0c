// Stand-in for the AndroidBound library (not served by any registry): binding constants.
package com.alterego.androidbound.interfaces;

public interface IBinding {

    // Returned by a converter when it has no value to give; the binder then leaves the target alone.
    Object noValue = new Object();
}
