// Stand-in for the AndroidBound library (not served by any registry): inflates a layout bound to a
// view model.
package com.alterego.androidbound.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface IViewBinder {

    View inflate(Context context, Object viewModel, int layoutResId, ViewGroup parent);
}
