/*
 * Builds a plain AlertDialog through a static factory, so the PopupDialog fragment itself is not
 * created here.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;
import com.quaravex.mmplaylistapp.interfaces.ISimpleDialogListener;

public class PopupDialog extends LocalizedDialogFragment {

  /**
   * Returns the dialog unshown, so the caller must call show(). A button is added only for a
   * non-null label, and each click passes requestCode back to the listener. The listener therefore
   * must be non-null whenever a label is given.
   */
  public static AlertDialog newInstance(
    Activity activity,
    final ISimpleDialogListener listener,
    final int requestCode,
    String message,
    String positive,
    String negative) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setMessage(message);

    if (positive !=null) {
      builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            listener.onPositiveButtonClicked(requestCode);
          }
        });
    }

    if (negative != null) {
      builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            listener.onNegativeButtonClicked(requestCode);
          }
        });
    }

    return builder.create();
  }

}
