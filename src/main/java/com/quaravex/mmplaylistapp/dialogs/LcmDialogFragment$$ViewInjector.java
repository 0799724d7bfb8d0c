/*
 * Copies the web dialog's five views from an inflated view into the fragment's fields: the content
 * container, the close button with its container, the web view and the progress bar. Both
 * containers stay plain views, with no cast. A missing id fails with the field description. reset
 * sets all five back to null, and the fragment's progress and dismiss code checks for exactly that
 * once the view is gone.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.ui.SmartWebView;

public class LcmDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.quaravex.mmplaylistapp.dialogs.LcmDialogFragment target, Object source) {
    target.mWebViewAndTopBarContainer = finder.findRequiredView(source, R.id.fragment_lcm_dialog_webViewWithTopBarContainer, "field 'mWebViewAndTopBarContainer'");
    target.mCloseButtonContainer = finder.findRequiredView(source, R.id.fragment_lcm_dialog_close_container, "field 'mCloseButtonContainer'");
    target.mCloseButton = (Button) finder.findRequiredView(source, R.id.fragment_lcm_dialog_close, "field 'mCloseButton'");
    target.mWebView = (SmartWebView) finder.findRequiredView(source, R.id.fragment_lcm_dialog_webView, "field 'mWebView'");
    target.mProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.fragment_lcm_dialog_progressBar, "field 'mProgressBar'");
  }

  public static void reset(com.quaravex.mmplaylistapp.dialogs.LcmDialogFragment target) {
    target.mWebViewAndTopBarContainer = null;
    target.mCloseButtonContainer = null;
    target.mCloseButton = null;
    target.mWebView = null;
    target.mProgressBar = null;
  }
}
