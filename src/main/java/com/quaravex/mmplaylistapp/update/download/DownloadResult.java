/*
 * Holds the outcome of an update download: the result kind and, when the download succeeded, the
 * downloaded file; both stay changeable after construction.
 */
package com.quaravex.mmplaylistapp.update.download;

import java.io.File;

public class DownloadResult {

	private DownloadResultKind mKind;
	private File mFile;

	public DownloadResultKind getKind() {
		return mKind;
	}

	public void setKind(DownloadResultKind aKind) {
		mKind = aKind;
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File aFile) {
		mFile = aFile;
	}

	public DownloadResult(DownloadResultKind aKind, File aFile) {
		super();
		mKind = aKind;
		mFile = aFile;
	}

}
