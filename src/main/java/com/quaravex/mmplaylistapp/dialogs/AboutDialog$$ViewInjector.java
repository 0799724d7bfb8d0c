/*
 * Copies the about dialog's title text view and expandable libraries list from an inflated view
 * into the dialog's fields. It fails with the given field description if either id is missing, and
 * reset sets both fields back to null.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;

public class AboutDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.quaravex.mmplaylistapp.dialogs.AboutDialog target, Object source) {
    target.mTitleText = (TextView) finder.findRequiredView(source, R.id.aboutDialog_title, "field 'mTitleText'");
    target.mLibrariesList = (ExpandableListView) finder.findRequiredView(source, R.id.aboutDialog_libraries, "field 'mLibrariesList'");
  }

  public static void reset(com.quaravex.mmplaylistapp.dialogs.AboutDialog target) {
    target.mTitleText = null;
    target.mLibrariesList = null;
  }
}
