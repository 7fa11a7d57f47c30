/*
 * Handles four app and system broadcasts: deleting the temp folder, reacting to a network change,
 * running the app-start steps, and deleting the Google Drive trash table. When the network comes
 * up, it refreshes GCM config if due, resumes sync, starts offline sync when not signed in
 * locally, runs the app-start steps and sends an import broadcast. The app-start steps start
 * ObserverService when its preference is on and check the working folder.
 */
package com.mivavan.cloudpager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.util.PrefUtils;

import java.io.File;

public class Receiver extends BroadcastReceiver {

	/**
	 * Starts WorkingService on the working folder as soon as one entry in it has a database record
	 * marked checked. A null, empty or unreadable folder starts nothing.
	 */
	private void checkWorkingDir(Context c) {
		File dir = CONFIG.WORKING_DIR.getWorkingFolder(c);
		if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (File file : files) {
					CloudInfo info = DBHelper.getInstance(c).getWorkingFileId(file.getAbsolutePath());
					if (info.isChecked) {
						WorkingService.start(c, dir.getAbsolutePath());
						break;
					}
				}
			}
		}
	}
	
	private void onAppStarted(Context context, Intent intent) {
		if (PrefUtils.getBoolean(context, R.string.pre_file_observer_enable, false))
			ObserverService.start(context);
		
		checkWorkingDir(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivavan.cloudpager.const.ACTION_DELETE_TEMP".equalsIgnoreCase(action)) {
			FileUtil.deleteTempDir(context);

		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// A missing extra defaults to false, so the intent counts as having network.
			boolean hasNetwork = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (hasNetwork) {
				if (CONFIG.GCM.shouldUpdateConfig(context))
					CONFIG.GCM.updateConfig(context);

				if (CONFIG.CLOUD.shoudResumeSync(context)) {
					TaskIntentService.local2Cloud(context, CONFIG.AESKeyIns.getAESKey(), CONFIG.AESKeyIns.getAESKey());
				}

				if (!CONFIG.LOCAL.isSignin(context)) {
					TaskIntentService.start(context, "com.mivavan.cloudpager.ACTION_SYNC_OFFLINE");
				}
				
				// The app-start steps also run on every reconnect, so the working folder is
				// checked again each time.
				onAppStarted(context, intent);
				
				CONFIG.BROADCAST.sendImport(context, true, "");
			}

		} else if("com.mivavan.cloudpager.ACTION_APP_START".equals(action)) {
			Logging.print("onReceive.onAppStart");
			onAppStarted(context, intent);
		} else if("com.mivavan.cloudpager.const.ACTION_DELETE_GOOGLE_DRIVE_TRASH_DB".equals(action)) {
			DBHelper.getInstance(context).deleteGoogleDriveTrashTable();
		}

	}

}
