/*
 * Starts outside activities for the about screens: viewing a URL taken from a string resource, or
 * writing a support e-mail. Both go through start, which adds the new-task flag and logs, rather
 * than throws, when no app can handle the intent.
 */
package com.mivavan.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {
	public static void openUrl(Context context, int urlResId) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlResId))));
	}

	public static void openMivaVanSupport(Context context) {
		// The subject is the app name and no body text is added.
		openMivaVanSupport(context, context.getString(R.string.app_name), null);
	}

	/**
	 * Opens an e-mail to the support address with the given subject and text.
	 */
	public static void openMivaVanSupport(Context context, String title, String report) {
		// ACTION_SENDTO with a mailto Uri offers only apps that handle mailto links.
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		if (report != null) {
			intent.putExtra(Intent.EXTRA_TEXT, report);
		}
		start(context, intent);
	}

	private static void start(Context context, Intent intent) {
		// callers may pass the application context
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A missing handler is only logged, so callers get no signal that nothing opened.
			e.printStackTrace();
		}
	}
}
