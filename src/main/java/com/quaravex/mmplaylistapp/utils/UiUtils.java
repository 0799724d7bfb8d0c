/*
 * Shows a SuperToast with text, an icon and a duration, but only when the context can still
 * display it.
 */
package com.quaravex.mmplaylistapp.utils;

import android.app.Activity;
import android.content.Context;

import com.github.johnpersano.supertoasts.SuperToast;

public class UiUtils
{
    public static void showSuperToast(Context context, String toastMsg, int iconRes, SuperToast.IconPosition position)
    {
        // Uses 2000 ms as the default duration.
        showSuperToastWithDuration(context, toastMsg, iconRes, position, 2000);
    }

    public static void showSuperToastWithDuration(Context context, String toastMsg, int iconRes, SuperToast.IconPosition position, int duration)
    {
        // A null context shows nothing. A non-Activity context always shows, and an Activity shows
        // only while it is not finishing.
        if ((context != null) &&
            ((!(context instanceof Activity)) || !(((Activity) context).isFinishing())))
        {
            SuperToast superToast = new SuperToast(context);
            superToast.setText(toastMsg);
            superToast.setIcon(iconRes, position);
            superToast.setDuration(duration);
            superToast.show();
        }
    }
}
