/*
 * Downloads one song file over HTTP to a local path on an IntentService worker thread and reports
 * progress through a ResultReceiver supplied in the intent. Each request reads its URL, target
 * filename, article id, progress interval and receiver from the extras. It then asks
 * DecryptingHelper whether the server supplied a decryption key, and that answer decides where the
 * expected length comes from. Bytes are copied in 8 KB chunks while percentage updates go out, and
 * the received total is then checked against the expected length. The attempt ends with one
 * finished or error message whose bundle carries the article id, a status or percentage, and
 * either the key or a placeholder string.
 */
package com.quaravex.mmplaylistapp.managers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadSongService extends IntentService {


    public static final String PARAMETER_URL = "url";
    public static final String PARAMETER_FILENAME = "filename";
    public static final String PARAMETER_ARTICLE_ID = "article_id";
    public static final String PARAMETER_PROGRESS_UPDATE_INTERVAL = "progress_update_interval";
    public static final String PARAMETER_RECEIVER = "receiver";

    /**
     * Sent as the ResultReceiver result code for every message;
     * DownloadSongServiceProgressReceiver ignores any other code.
     */
    public static final int MESSAGE_CODE_UPDATE_PROGRESS = 95689;

    public DownloadSongService() {
        super("DownloadSongService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        String url = intent.getStringExtra(PARAMETER_URL);
        String filename = intent.getStringExtra(PARAMETER_FILENAME);
        // A missing article id defaults to -1, and a missing interval defaults to 10 percentage
        // points.
        long articleId = intent.getLongExtra(PARAMETER_ARTICLE_ID, -1);
        int progressUpdateInterval = intent.getIntExtra(PARAMETER_PROGRESS_UPDATE_INTERVAL, 10);
        ResultReceiver receiver = intent.getParcelableExtra(PARAMETER_RECEIVER);


        boolean keepTryingToDownload = true;
        HttpURLConnection urlConnection = null;
        while (keepTryingToDownload) {
            try {
                // Started is sent before the URL is parsed or opened, so the receiver hears of the
                // attempt even when a malformed URL sends the error message straight after.
                updateProgress(receiver, articleId, DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_STARTED, DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID);

                URL file = new URL(url);
                urlConnection = (HttpURLConnection) file.openConnection();

                // A non-null key marks an encrypted download, whose expected length comes from
                // DecryptingHelper instead of the Content-Length header; the key itself is passed
                // on only in the finished message.
                String decryptionKeyBase64 = DecryptingHelper.getDecryptionKey(urlConnection);

                int fileLength;
                if (decryptionKeyBase64 != null) {
                    Log.i("TOPS", "DownloadSongService decryptionKeyBase64 received");
                    fileLength = DecryptingHelper.getEncryptedContentLength(urlConnection);
                } else {
                    Log.d("TOPS", "DownloadSongService no decryptionKeyBase64, unencrypted download");
                    // getContentLength returns -1 when the header is absent, and the final length
                    // check treats that as an unknown length.
                    fileLength = urlConnection.getContentLength();
                    urlConnection.connect();
                }
                Log.d("TOPS", "DownloadSongService fileLength = " + fileLength);

                // The encrypted branch makes no connect() call here; getInputStream opens the
                // connection implicitly if it is not yet open.
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                OutputStream output = new FileOutputStream(filename);

                byte data[] = new byte[8192];
                long total = 0;
                int count;
                int lastProgress = (int) (total * 100 / fileLength);
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                    int newProgress = (int) (total * 100 / fileLength);

                    // The comparison is strictly greater: with the default interval of 10, a jump
                    // from 0 to 10 sends nothing, while 0 to 11 sends 11 and makes 11 the new
                    // baseline.
                    if ((newProgress - lastProgress) > progressUpdateInterval) {
                        lastProgress = newProgress;
                        updateProgress(receiver, articleId, newProgress, DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID);
                    }
                }

                output.flush();
                output.close();
                input.close();

                if (decryptionKeyBase64 != null) {
                    // Encrypted payloads only need to land strictly within 10% of the reported
                    // length: with fileLength 1000, totals from 901 to 1099 succeed, while 900 or
                    // 1100 fail.
                    keepTryingToDownload =
                            !((fileLength * 0.9 < total) && (total < fileLength * 1.1));
                } else {
                    // Unencrypted downloads must match the reported content length exactly; a
                    // length of -1 from the server means unknown, so any total is accepted.
                    keepTryingToDownload = fileLength >= 0 && !(total == fileLength);
                }

                if (keepTryingToDownload) {
                    Log.w("TOPS", "DownloadSongService Total filesize != fileLength or not in the allowed offset");
                    updateProgress(receiver, articleId, DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_ERROR, DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID);
                } else {
                    // Success carries the key for encrypted files or DECRYPTION_KEY_NOT_PRESENT
                    // for plain ones, so the receiver can tell the two apart; every other message
                    // carries DECRYPTION_KEY_NOT_VALID.
                    updateProgress(receiver, articleId, DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_FINISHED, decryptionKeyBase64 != null ? decryptionKeyBase64 : DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_PRESENT);
                }
                // a single attempt is made, whatever the outcome
                keepTryingToDownload = false;
            } catch (IOException e) {
                Log.w("TOPS", "DownloadSongService Error writing " + filename + " from url = " + url, e);
                keepTryingToDownload = false;
                updateProgress(receiver, articleId, DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_ERROR, DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID);
            } catch (Exception e) {
                Log.w("TOPS", "DownloadSongService exception from url = " + url, e);
                keepTryingToDownload = false;
                updateProgress(receiver, articleId, DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_ERROR, DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID);
            } finally {
                // Runs after the attempt whether it succeeded or threw, releasing the connection.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Packs the article id, the status or percentage, and the key string into a Bundle under the
     * receiver's keys, then sends it with MESSAGE_CODE_UPDATE_PROGRESS; newProgress is either a
     * percentage or one of the receiver's STATUS_ codes.
     */
    private void updateProgress(ResultReceiver receiver, long articleId, int newProgress, String decryptionKeyBase64) {
        Log.i("TOPS", "DownloadSongService updateProgress = " + newProgress);
        Bundle data = new Bundle();
        data.putLong(DownloadSongServiceProgressReceiver.BUNDLE_KEY_ARTICLE_ID, articleId);
        data.putInt(DownloadSongServiceProgressReceiver.BUNDLE_KEY_PROGRESS, newProgress);
        data.putString(DownloadSongServiceProgressReceiver.BUNDLE_KEY_DECRYPTION_KEY_BASE64, decryptionKeyBase64);
        receiver.send(MESSAGE_CODE_UPDATE_PROGRESS, data);
    }
}
