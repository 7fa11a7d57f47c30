// Stand-in for the Dropbox Sync SDK's DbxAccountManager: links one local account (property cloudpager.stubs.account), no server.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
	private final SharedPreferences mPrefs;
	private final File mDir;

	private DbxAccountManager(SharedPreferences prefs, File dir) {
		mPrefs = prefs;
		mDir = dir;
	}

	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		String root = System.getProperty("cloudpager.stubs.dir");
		File dir = new File(root != null ? new File(root) : new File(context.getFilesDir(), "stubs"), "dropbox");
		return new DbxAccountManager(context.getSharedPreferences("stub.dropbox", Context.MODE_PRIVATE), dir);
	}

	public boolean hasLinkedAccount() {
		return getLinkedAccount() != null;
	}

	public DbxAccount getLinkedAccount() {
		String userId = mPrefs.getString("account", null);
		return userId == null ? null : new DbxAccount(mPrefs, mDir, userId);
	}

	/**
	 * Links the account before the link screen opens, with no user consent or server step; in the
	 * real SDK the account is linked only after the user approves.
	 */
	public void startLink(Activity activity, int requestCode) {
		mPrefs.edit().putString("account", System.getProperty("cloudpager.stubs.account", "user@example.com")).commit();
		activity.startActivityForResult(new Intent(activity, DbxLinkActivity.class), requestCode);
	}
}
