// Stand-in for the AndroidBound library (not served by any registry): an object that reports the
// names of its changed properties.
package com.alterego.androidbound.interfaces;

import com.alterego.androidbound.zzzztoremove.reactive.IDisposable;
import com.alterego.androidbound.zzzztoremove.reactive.IObservable;

public interface INotifyPropertyChanged extends IDisposable {

    IObservable<String> onPropertyChanged();
}
