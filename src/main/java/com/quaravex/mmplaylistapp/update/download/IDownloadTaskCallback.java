/*
 * Callback told when an update download ends without a usable file, including user cancellation.
 */
package com.quaravex.mmplaylistapp.update.download;

public interface IDownloadTaskCallback {

	void onDownloadFailed();
}
