/*
 * Shows a translucent, title-less, cancelable dialog with a formatted title and an HTML intro text
 * whose addresses become clickable. It takes no arguments. onCreateView fills both views each time
 * the view is built, and onResume sizes the window from dimension resources unless the fullscreen
 * flag is set.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;

public class AboutDialogIntroText extends LocalizedDialogFragment {

    @InjectView(R.id.aboutDialog_title) TextView mTitleText;
    @InjectView(R.id.aboutDialog_intro) TextView mIntroText;

    public static AboutDialogIntroText newInstance () {
        AboutDialogIntroText fragment = new AboutDialogIntroText();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // note - no title for this dialog style
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);

        View v = inflater.inflate(R.layout.fragment_about_dialog_intro_text, container, false);
        ButterKnife.inject(this, v);

        // The format string receives three arguments in this order: the app name, a literal string
        // and an integer.
        mTitleText.setText(getString(R.string.aboutDialog_title_format,
                getString(R.string.app_name), "1.2.1", Integer.valueOf(238)));
        // Html.fromHtml turns the markup into styled text first; Linkify then scans that text for
        // web, email, phone and map addresses.
        mIntroText.setText(Html.fromHtml(getString(R.string.aboutDialog_intro)));
        Linkify.addLinks(mIntroText, Linkify.ALL);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window exists by now, so the fixed size is applied on each resume.
        if (!getResources().getBoolean(R.bool.settingsPageDialog_fullscreen)) {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_aboutDialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_aboutDialog_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
