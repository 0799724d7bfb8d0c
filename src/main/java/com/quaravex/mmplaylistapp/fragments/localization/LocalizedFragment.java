/*
 * Base Fragment with the same locale handling as LocalizedDialogFragment: onCreate makes the
 * application apply its locale to the host activity, and configuration changes go through
 * LocaleHelper with the app_enforcedLocale string when enabled.
 */
package com.quaravex.mmplaylistapp.fragments.localization;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.utils.LocaleHelper;

public class LocalizedFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this enforces our custom locale
        MainApplication application = (MainApplication) getActivity().getApplicationContext();
        // Fails with ClassCastException unless the application context is a MainApplication.
        application.enforceAppLocale(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only this path honours app_enforceLocale; onCreate applies the locale regardless.
        if(getResources().getBoolean(R.bool.app_enforceLocale)) {
            LocaleHelper.onConfigurationChanged(getActivity(), newConfig, getResources().getString(R.string.app_enforcedLocale));
        }
        super.onConfigurationChanged(newConfig);
    }
}
