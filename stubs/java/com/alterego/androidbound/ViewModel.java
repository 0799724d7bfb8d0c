// Stand-in for the AndroidBound library (not served by any registry): base of the bound view
// models; raisePropertyChanged tells the binder to re-read a property.
package com.alterego.androidbound;

import com.alterego.advancedandroidlogger.implementations.NullAndroidLogger;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.interfaces.INotifyPropertyChanged;
import com.alterego.androidbound.zzzztoremove.reactive.IObservable;
import com.alterego.androidbound.zzzztoremove.reactive.ISubject;
import com.alterego.androidbound.zzzztoremove.reactive.Subject;

public class ViewModel implements INotifyPropertyChanged {

    private IAndroidLogger mLogger = NullAndroidLogger.instance;
    private final ISubject<String> mPropertyChanged = new Subject<>();

    public void setLogger(IAndroidLogger logger) {
        mLogger = logger;
    }

    @Override
    public IObservable<String> onPropertyChanged() {
        return mPropertyChanged;
    }

    protected void raisePropertyChanged(String property) {
        mLogger.verbose("raisePropertyChanged " + property);
        mPropertyChanged.onNext(property);
    }

    @Override
    public void dispose() {
        mPropertyChanged.dispose();
    }
}
