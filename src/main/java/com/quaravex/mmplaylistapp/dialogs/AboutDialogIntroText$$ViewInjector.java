/*
 * Copies the intro dialog's title and intro text views from an inflated view into the dialog's
 * fields. It fails with the field description if either id is missing, and reset sets both fields
 * back to null.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;

public class AboutDialogIntroText$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.quaravex.mmplaylistapp.dialogs.AboutDialogIntroText target, Object source) {
    target.mTitleText = (TextView) finder.findRequiredView(source, R.id.aboutDialog_title, "field 'mTitleText'");
    target.mIntroText = (TextView) finder.findRequiredView(source, R.id.aboutDialog_intro, "field 'mIntroText'");
  }

  public static void reset(com.quaravex.mmplaylistapp.dialogs.AboutDialogIntroText target) {
    target.mTitleText = null;
    target.mIntroText = null;
  }
}
