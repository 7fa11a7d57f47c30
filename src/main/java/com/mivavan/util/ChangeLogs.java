/*
 * Shows a change-log dialog once after each app upgrade by comparing the installed versionCode
 * with the last one stored in preferences; any failure inside show is swallowed.
 */
package com.mivavan.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageInfo;

import com.mivavan.analytics.AnalyticApp;

import it.gmariotti.changelibs.library.a_2;

public class ChangeLogs {
	private static final String PREF_CHANGE_LOG = "pref_change_logs";

	public static void show(Activity activity, boolean bigIcon, boolean force) {
		if (AnalyticApp.API14)
			try {
				ChangeLogs changeLogs = new ChangeLogs();
				changeLogs.showChangeLog(activity, bigIcon, force);
			} catch (Throwable e) {
			}

	}

	public void showChangeLog(Activity context, boolean bigIcon, boolean force) {

		int oldVersion = PrefUtils.getInt(context, PREF_CHANGE_LOG, -1);
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Example: stored 5 and installed 6 stores 6 and shows the dialog; on a first run the
			// stored value is -1, so the version is recorded but nothing is shown, even when force
			// is set.
			if (force || pInfo.versionCode != oldVersion) {
				PrefUtils.setInt(context, PREF_CHANGE_LOG, pInfo.versionCode);
				if (oldVersion != -1) {
					FragmentManager fm = context.getFragmentManager();
					a_2 changeLog = new a_2();
					changeLog.show(fm, "fragment_change_logs");
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
