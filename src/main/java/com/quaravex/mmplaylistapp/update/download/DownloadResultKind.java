/*
 * Outcomes a download can end with: no free space, other failure, user cancellation or success.
 */
package com.quaravex.mmplaylistapp.update.download;

public enum DownloadResultKind {

	ERROR_NO_SPACE_LEFT, ERROR_OTHER, CANCELLED, OK
}
