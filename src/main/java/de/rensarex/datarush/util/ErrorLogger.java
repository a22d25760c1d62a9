/*
 * Sends messages and exceptions to both logcat and Firebase Crashlytics. logTagged also stores the
 * text as a Crashlytics custom key named by the tag, so each tag keeps only its latest message.
 */
package de.rensarex.datarush.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorLogger {

	public static void reportException(Exception e) {
		if (null == e) {
			// A null argument is replaced with a placeholder exception so that a report is still
			// recorded.
			e = new Exception("handleSilentException");
		}

		FirebaseCrashlytics.getInstance().recordException(e);
	}

	public static void logException(Exception e, String sender)	{
		Log.e(sender, "Exception: " + e.getMessage());
		Log.e(sender, "Exception: " + Log.getStackTraceString(e));
	}

	public static void logTagged(String logText, String tag) {
		Log.d(tag, logText);

		FirebaseCrashlytics.getInstance().setCustomKey(tag, logText);
		FirebaseCrashlytics.getInstance().log(tag + " "+ logText);
	}

	public static void logDebug(String logText)	{
		Log.d("DataRush", logText);

		FirebaseCrashlytics.getInstance().log(logText);
	}
}
