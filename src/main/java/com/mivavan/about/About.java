/*
 * Shows a dialog with the app icon, the app name as title, the installed version name and a line
 * saying whether the free or premium edition is running.
 */
package com.mivavan.about;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The about screen: the app's name, version and edition.
 */
public class About {
	public static void show(Activity activity, boolean notUpgraded) {
		String version = "";
		// If the package lookup fails, the version stays empty and the dialog still shows.
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		String message = activity.getString(R.string.about_version, version) + "\n"
				+ activity.getString(notUpgraded ? R.string.about_free : R.string.about_premium);
		new AlertDialog.Builder(activity)
				.setIcon(activity.getApplicationInfo().icon)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
