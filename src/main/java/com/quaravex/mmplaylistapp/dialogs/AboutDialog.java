/*
 * Shows a translucent, title-less, cancelable dialog with a title supplied by the caller above an
 * expandable list of library entries. The title travels in the fragment arguments from newInstance
 * to onCreate, which also loads the library list. onCreateView inflates the layout, binds the
 * views and hands the list to a new adapter. onResume sizes the window unless the fullscreen flag
 * is set.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.AboutDialogLibrariesAdapter;
import com.quaravex.mmplaylistapp.data.LibraryInfo;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;

import java.util.List;

public class AboutDialog extends LocalizedDialogFragment {
    private static final String ARGUMENT_TITLE = "TITLE";

    @InjectView(R.id.aboutDialog_title) TextView mTitleText;
    @InjectView(R.id.aboutDialog_libraries) ExpandableListView mLibrariesList;

    private String mTitle;
    private List<LibraryInfo> mLibrariesInfo;

    /**
     * The title goes into the arguments bundle so that onCreate can read it back, including when
     * the fragment is rebuilt from saved state.
     */
    public static AboutDialog newInstance(String title) {
        AboutDialog fragment = new AboutDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs the bundle set by newInstance; a dialog created any other way has no
        // arguments here, and this call fails.
        mTitle = getArguments().getString(ARGUMENT_TITLE);

        // note - no title for this dialog style
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar);

        // The list is loaded once per fragment instance, so every later view creation reuses the
        // same list.
        mLibrariesInfo = LibraryInfo.getLibrariesInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);

        View v = inflater.inflate(R.layout.fragment_about_dialog, container, false);
        ButterKnife.inject(this, v);

        mTitleText.setText(mTitle);

        AboutDialogLibrariesAdapter adapter = new AboutDialogLibrariesAdapter(getActivity());
        adapter.setLibrariesInfo(mLibrariesInfo);
        mLibrariesList.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window exists by onResume, so the fixed size is applied here on each resume; in
        // fullscreen the window is left as the theme sizes it.
        if (!getResources().getBoolean(R.bool.settingsPageDialog_fullscreen)) {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_aboutDialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_aboutDialog_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
