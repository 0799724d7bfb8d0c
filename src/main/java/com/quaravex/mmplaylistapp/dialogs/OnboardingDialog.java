/*
 * Shows an onboarding overlay in a translucent dialog with no title bar, which closes when its
 * bubbles area is tapped.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;

public class OnboardingDialog extends LocalizedDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, before the dialog is created, for it to take
        // effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View content = inflate.inflate(R.layout.fragment_onboarding, container);

        ((RelativeLayout)content.findViewById(R.id.bubbles_container)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allowing state loss lets the tap dismiss the overlay even after the host's state
                // has been saved.
                dismissAllowingStateLoss();
            }
        });

        return content;
    }
}
