/*
 * Callback that receives per-song status codes and progress updates from a download queue.
 */
package com.quaravex.mmplaylistapp.interfaces;

public interface IDownloadQueueReceiver
{
    void onDownloadingStatusUpdate(long songId, int status);

    void onDownloadingProgressUpdate(int progress);
}
