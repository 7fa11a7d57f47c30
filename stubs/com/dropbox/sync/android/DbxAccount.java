// Stand-in for the Dropbox Sync SDK's DbxAccount: the linked local account; its user id is the account name.
package com.dropbox.sync.android;

import android.content.SharedPreferences;

import java.io.File;

public class DbxAccount {
	private final SharedPreferences mPrefs;
	final File mDir;
	private final String mUserId;

	DbxAccount(SharedPreferences prefs, File dir, String userId) {
		mPrefs = prefs;
		mDir = dir;
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void unlink() {
		mPrefs.edit().remove("account").commit();
	}

	public DbxAccountInfo getAccountInfo() {
		return new DbxAccountInfo(mUserId);
	}

	boolean isLinked() {
		return mUserId.equals(mPrefs.getString("account", null));
	}
}
