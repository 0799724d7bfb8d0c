/*
 * Static Android helpers: they map screen density to a drawable bucket name, post a message to a
 * Handler, and start view intents to install a package file or open an app store page or web link.
 * Each of the three intent launchers catches any Throwable and logs it, so a missing handler app
 * never reaches the caller.
 */
package com.quaravex.mmplaylistapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;

import java.io.File;
import java.util.Locale;

public class AndroidUtils {

	private static final String MIME_ANDROID_PACKAGE_ARCHIVE = "application/vnd.android.package-archive";

	/**
	 * Get value of current device density. This value is compatible with Android internal formula and refers to drawable
	 * folder name.
	 * 
	 * @return One of following value - ldpi, mdpi, hdpi or xhdpi
	 */
	public static String getDeviceDensity() {
		// Get density
		WindowManager windowManager = (WindowManager) MainApplication.getMainApplication().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Determine resources to use
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		} else {
			return "xhdpi";
		}
	}

	/**
	 * Send message to the given handler.
	 * <p/>
	 * Without an object, an empty message with the given what id is sent.
	 */
	public static void sendHandlerMessage(IAndroidLogger aLogger, Handler aHandler, int aMessageWhatId, Object aObject) {
		// Takes a pooled message; in the empty branch it goes unused, and sendEmptyMessage carries
		// only the what id.
		Message msg = Message.obtain();
		msg.what = aMessageWhatId;
		if (aObject != null) {
			msg.obj = aObject;
			aLogger.info("sending message = " + aObject.toString());
			aHandler.sendMessage(msg);
		} else {
			aLogger.info("sending empty message = " + aMessageWhatId);
			aHandler.sendEmptyMessage(aMessageWhatId);

		}
	}

	public static void installApp(Context aContext, IAndroidLogger aLogger, File aTargetFile) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type lets the system offer its installer for this file Uri.
			intent.setDataAndType(Uri.fromFile(aTargetFile), MIME_ANDROID_PACKAGE_ARCHIVE);
			aContext.startActivity(intent);
		} catch (Throwable t) {
			aLogger.error(String.format(Locale.US, "Failed to install apk %1$s. Error: %2$s.", aTargetFile, t.toString()));
		}
	}

	public static void openAppStore(Context aContext, IAndroidLogger aLogger) {
		try {
			// The market scheme needs an installed store app; without one startActivity throws and
			// the error is only logged.
			String marketLink = "market://details?id=com.quaravex.mymixtapes.uae";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(marketLink));
			aContext.startActivity(intent);
		} catch (Throwable t) {
			aLogger.error(String.format(Locale.US, "Failed to open app store for app. Error: %1$s.", t.toString()));
		}
	}

	public static void openLinkInBrowser(Context aContext, IAndroidLogger aLogger, String aLink) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aLink));
			aContext.startActivity(browserIntent);
		} catch (Throwable t) {
			aLogger.error(String.format(Locale.US, "Failed to open browser for URL %1$s. Error: %2$s.", aLink, t.toString()));
		}
	}

}
