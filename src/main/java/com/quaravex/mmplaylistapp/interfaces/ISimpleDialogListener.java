package com.quaravex.mmplaylistapp.interfaces;

/**
 * Button callbacks carry the requestCode so one listener can serve several dialogs.
 */
public interface ISimpleDialogListener
{
    void onPositiveButtonClicked(int requestCode);
    void onNegativeButtonClicked(int requestCode);
}
