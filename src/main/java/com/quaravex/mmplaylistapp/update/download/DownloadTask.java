/*
 * Downloads an update package over HTTP into a subfolder of app storage while a horizontal
 * progress dialog, shown in onPreExecute, tracks the percentage. doInBackground returns a
 * DownloadResult that onPostExecute hands to processResult. On success that finishes the activity
 * and starts the package installer; on an error it shows an alert whose button reports failure to
 * the callback. Cancelling the dialog cancels the task and sends a CANCELLED result through the
 * same processResult path. The dialog field is created before the background work starts and is
 * shared by the progress updates and both exit paths.
 */
package com.quaravex.mmplaylistapp.update.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads file from given URL and shows a horizontal progress dialog while waiting for full file. Result is file,
 * what can be installed.
 */
public class DownloadTask extends AsyncTask<String, Void, DownloadResult> {

	/**
	 * Owns the dialogs, supplies the context for the storage path and the installer, and is
	 * finished once a download succeeds.
	 */
	private final Activity mActivity;
	private IAndroidLogger mLogger;
	private IDownloadTaskCallback mCallback;
	private ProgressDialog mDownloadDialog;
	/**
	 * Last percentage pushed to the dialog; starting at -2 matches no real value, so the first
	 * update at 0 always goes through.
	 */
	private int mLastProgress = -2;

	private static final String HOST = "Host";
	private static final String USER_AGENT = "User-Agent";

	/**
	 * Runs when the progress dialog is cancelled, for example by the back button;
	 * prepareProgressDialog keeps taps outside from triggering it.
	 */
	private DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface aDialog) {
			mLogger.debug("Canceled progress dialog of app update.");

			// cancel download task
			cancel(true);

			// close dialog
			dismissProgressDialog();

			// A cancelled AsyncTask does not call onPostExecute, so the CANCELLED result is
			// processed here to still notify the callback.
			processResult(new DownloadResult(DownloadResultKind.CANCELLED, null));
		}
	};

	public DownloadTask(Activity aActivity, IAndroidLogger aLogger, IDownloadTaskCallback aDownloadFailedCallback) {
		super();
		mActivity = aActivity;
		mLogger = aLogger;
		mCallback = aDownloadFailedCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// show app update dialog
		prepareProgressDialog();
		// The dialog must exist before doInBackground starts, because publishProgress writes to
		// it.
		mDownloadDialog.show();
	}

	@Override
	protected DownloadResult doInBackground(String... aParams) {
		DownloadResult result = null;
		// Expects two parameters: the download URL first, then the name of the subfolder under
		// application storage that receives the file.
		String url = aParams[0];

		mLogger.debug("Downloading app update from " + url);
		BufferedInputStream in = null;
		OutputStream out = null;

		try {
			URL urlObj = new URL(url);
			String fileName = IoUtils.extractFileName(url);

			// open connection to target file
			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.addRequestProperty(USER_AGENT, System.getProperty("http.agent"));
			connection.addRequestProperty(HOST, urlObj.getHost());
			// Connecting and reading each give up after 10 seconds; the resulting exception ends
			// up as ERROR_OTHER.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();

			// check response code
			int responseCode = connection.getResponseCode();
			// Any status other than 200 is treated as a generic error; returning here still runs
			// the finally block.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				mLogger.error("Downloading " + url + " resulted " + responseCode + ", expected " + HttpURLConnection.HTTP_OK);
				return new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
			}

			int fileLength = connection.getContentLength();

			// check there is enough free space in target dir
			File destinationDir = new File(IoUtils.getApplicationStoragePath(mActivity, false), aParams[1]);
			IoUtils.ensureDirectoryExists(mLogger, destinationDir);
			// A null result from the free-space check is taken to mean there is no room for
			// fileLength bytes.
			if (IoUtils.checkEnoughFreeSpaceInTargetDir(mLogger, destinationDir, fileLength) == null) {
				return new DownloadResult(DownloadResultKind.ERROR_NO_SPACE_LEFT, null);
			}

			// start downloading
			File destinationFile = new File(destinationDir, fileName);
			mLogger.debug("Downloading app update from " + url + " to " + destinationFile.getAbsolutePath());

			out = new FileOutputStream(destinationFile);
			in = new BufferedInputStream(connection.getInputStream());
			// Copies in 1 KB chunks; count can be smaller than the buffer, so only that many bytes
			// are written each time.
			byte data[] = new byte[1024];
			int count;
			long total = 0;
			publishProgress(0);

			// write content to file
			while ((count = in.read(data)) != -1) {
				total += count;

				// allow canceling with back button
				if (isCancelled()) {
					mLogger.debug("App update download task cancel request processed.");
					return result;
				}

				// publishing the progress....
				int currentProgress = (int) (total * 100 / fileLength);
				publishProgress(currentProgress);
				out.write(data, 0, count);
			}

			publishProgress(100);
			result = new DownloadResult(DownloadResultKind.OK, destinationFile);
		} catch (FileNotFoundException e) {
			mLogger.debug("Failed to create output file.");
			result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
		} catch (IOException e) {
			mLogger.debug("Failed to download due to IO problems.");
			result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
		} catch (Exception e) {
			mLogger.debug("Failed to download due to unknown error.");
			result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
		} finally {
			closeStreams(in, out);
		}

		return result;
	}

	/**
	 * Updates the dialog only when the percentage changes, so a download of many chunks logs and
	 * redraws at most once per value.
	 */
	private void publishProgress(int aCurrentProgress) {
		if (aCurrentProgress != mLastProgress) {
			mLastProgress = aCurrentProgress;
			mLogger.debug("Downloading app update progress is " + aCurrentProgress);
			mDownloadDialog.setProgress(aCurrentProgress);
		}
	}

	/**
	 * Closes each stream on its own, so a failure on the input side still lets the output be
	 * flushed and closed.
	 */
	private void closeStreams(BufferedInputStream in, OutputStream out) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				mLogger.error("Closing input stream failed!", e.toString());
			}
		}
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				mLogger.error("Closing output stream failed!", e.toString());
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mLogger.info("Canceled app update download task.");
	}

	@Override
	protected void onPostExecute(DownloadResult aResult) {
		super.onPostExecute(aResult);

		// The progress dialog is dismissed before an error alert appears or the activity finishes.
		dismissProgressDialog();
		processResult(aResult);
	}

	/**
	 * Shared by normal completion and the cancel listener; the two error kinds report failure only
	 * after the user confirms the alert, while CANCELLED reports it at once.
	 */
	private void processResult(DownloadResult aResult) {
		switch (aResult.getKind()) {
		case OK:
			mActivity.finish();
			AndroidUtils.installApp(mActivity, mLogger, aResult.getFile());
			break;
		case CANCELLED:
			raiseDownloadFailed();
			break;
		case ERROR_NO_SPACE_LEFT:
			new AlertDialog.Builder(mActivity).setTitle(R.string.splashActivity_downloadTask_errorDialog_title)
					.setMessage(R.string.splashActivity_downloadTask_errorDialog_message_noSpaceLeft)
					.setPositiveButton(R.string.splashActivity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							raiseDownloadFailed();
						}
					}).show();
			break;
		case ERROR_OTHER:
			new AlertDialog.Builder(mActivity).setTitle(R.string.splashActivity_downloadTask_errorDialog_title)
					.setMessage(R.string.splashActivity_downloadTask_errorDialog_message_other)
					.setPositiveButton(R.string.splashActivity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							raiseDownloadFailed();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	private void prepareProgressDialog() {
		mDownloadDialog = new ProgressDialog(mActivity);
		mDownloadDialog.setTitle(R.string.splashActivity_downloadTask_progressDialog_title);
		mDownloadDialog.setMessage(mActivity.getString(R.string.splashActivity_downloadTask_progressDialog_message));
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The bar's range matches the 0 to 100 percentages that publishProgress sends.
		mDownloadDialog.setMax(100);
		mDownloadDialog.setCancelable(true);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.setOnCancelListener(mProgressDialogOnCancelListener);
	}

	private void dismissProgressDialog() {
		// Both the cancel listener and onPostExecute can reach this, so it only dismisses a dialog
		// that exists and is still showing.
		if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
			mDownloadDialog.dismiss();
		}
	}

	private void raiseDownloadFailed() {
		if (mCallback != null) {
			mCallback.onDownloadFailed();
		}
	}

}
