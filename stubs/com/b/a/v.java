// Stand-in for the Live SDK's auth client (LiveAuthClient), under its shrunk name: signs one local account in and out, no server.
package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class v {
	private final SharedPreferences mPrefs;
	private final File mRoot;

	public v(Context context, String clientId) {
		mPrefs = context.getSharedPreferences("stub.onedrive", Context.MODE_PRIVATE);
		String root = System.getProperty("cloudpager.stubs.dir");
		mRoot = root != null ? new File(root) : new File(context.getFilesDir(), "stubs");
	}

	// initialize: connected while an account is signed in
	public void a(Iterable<String> scopes, z listener) {
		String account = mPrefs.getString("account", null);
		if (account != null) {
			listener.onAuthComplete(ao.CONNECTED, new ah(mRoot, account), null);
		} else {
			listener.onAuthComplete(ao.NOT_CONNECTED, null, null);
		}
	}

	// login
	public void a(Activity activity, Iterable<String> scopes, z listener) {
		mPrefs.edit().putString("account", System.getProperty("cloudpager.stubs.account", "user@example.com")).commit();
		a(scopes, listener);
	}

	// logout
	public void a(z listener) {
		mPrefs.edit().remove("account").commit();
		if (listener != null) {
			listener.onAuthComplete(ao.NOT_CONNECTED, null, null);
		}
	}
}
