// Stand-in for the AndroidBound library (not served by any registry): something that can be
// disposed.
package com.alterego.androidbound.zzzztoremove.reactive;

public interface IDisposable {

    void dispose();
}
