/*
 * Receives the progress messages sent by DownloadSongService and forwards them to MyTracksManager.
 * The integer in each message serves as either a percentage or a status code. A switch on that
 * value decides whether to report the start, a percentage, completion with the decryption key, or
 * an error. As with any ResultReceiver, callbacks run on the Handler given to the constructor.
 */
package com.quaravex.mmplaylistapp.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;

public class DownloadSongServiceProgressReceiver extends ResultReceiver {

	//percentage progress, so from 0 to 100, otherwise use the status codes
	public static final int STATUS_DOWNLOAD_STARTED = 0;
	/**
	 * The status codes lie outside 1 to 100 so they cannot be mistaken for a percentage; STARTED
	 * shares 0 with the bottom of the range.
	 */
	public static final int STATUS_DOWNLOAD_FINISHED = -1;
	public static final int STATUS_DOWNLOAD_ERROR = 666;
	/**
	 * DownloadSongService never sends this value; if it does arrive, it is only logged as a
	 * warning.
	 */
	public static final int STATUS_NOT_VALID = -666;

	public static final String BUNDLE_KEY_ARTICLE_ID = "articleId";
	public static final String BUNDLE_KEY_PROGRESS = "progress";
	public static final String BUNDLE_KEY_DECRYPTION_KEY_BASE64 = "decryptionKeyBase64";

	/**
	 * These placeholder strings fill the key slot of the bundle, separating a finished plain
	 * download from messages that carry no usable key.
	 */
	public static final String DECRYPTION_KEY_NOT_PRESENT = "decryptionKeyNotPresent";
	public static final String DECRYPTION_KEY_NOT_VALID = "decryptionKeyBase64NotValid";

	private final IAndroidLogger mLogger;
	private final MyTracksManager mMyTracksManager;

	public DownloadSongServiceProgressReceiver(Handler handler, IAndroidLogger logger, MyTracksManager myTracksManager) {
		super(handler);
		this.mLogger = logger;
		mMyTracksManager = myTracksManager;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if (resultCode == DownloadSongService.MESSAGE_CODE_UPDATE_PROGRESS) {
			long articleId = resultData.getLong(BUNDLE_KEY_ARTICLE_ID);
			int progress = resultData.getInt(BUNDLE_KEY_PROGRESS);
			String decryptionKeyBase64 = resultData.getString(BUNDLE_KEY_DECRYPTION_KEY_BASE64);

			mLogger.verbose("downloading progress = " + progress + " for article id = " + articleId);

			switch (progress) {
				case STATUS_NOT_VALID:
					mLogger.warning("invalid progress value STATUS_NOT_VALID received from DownloadSongService");
					break;
				case STATUS_DOWNLOAD_ERROR:
					mLogger.info("error downloading for article id = " + articleId);
					// An error reports 0 percent to listeners before MyTracksManager records the
					// failure.
					mMyTracksManager.notifyDownloadingReceiversForArticleId(articleId, 0, -1);
					mMyTracksManager.errorDownloadingSong(articleId);
					break;
				case STATUS_DOWNLOAD_FINISHED:
					mLogger.info("downloading finished for article id = " + articleId);
					// A finished download reports 100 percent whatever was last sent, then hands
					// over the key or DECRYPTION_KEY_NOT_PRESENT.
					mMyTracksManager.notifyDownloadingReceiversForArticleId(articleId, 100, 2);
					mMyTracksManager.finishedDownloadingSong(articleId, decryptionKeyBase64);
					break;
				case STATUS_DOWNLOAD_STARTED:
					mLogger.info("downloading started for article id = " + articleId);
					mMyTracksManager.notifyDownloadingReceiversForArticleId(articleId, progress, 1);
					break;
				default:
					// Any other value, such as a 1 to 100 percentage, is forwarded unchanged.
					mMyTracksManager.notifyDownloadingReceiversForArticleId(articleId, progress, -666);
					break;
			}
		}
	}
}
