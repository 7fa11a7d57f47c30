// Stand-in for GoogleApiClient, under its shrunk name: connecting signs in the one account named by the setting cloudpager.stubs.account; it never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class d {
	private final Context mContext;
	private final List<b> mCallbacks = new CopyOnWriteArrayList<b>();
	private volatile boolean mConnected;

	private d(Context context) {
		mContext = context.getApplicationContext();
	}

	// isConnected
	public boolean d() {
		return mConnected;
	}

	// connect: like the real client, it answers later on the main looper
	public void b() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = getPreferences();
				if (prefs.getString("account", null) == null) {
					prefs.edit().putString("account", System.getProperty("cloudpager.stubs.account", "user@example.com")).commit();
				}
				mConnected = true;
				for (b callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	// disconnect
	public void c() {
		mConnected = false;
	}

	// registerConnectionCallbacks
	public void a(b callbacks) {
		mCallbacks.add(callbacks);
	}

	// registerConnectionFailedListener: connecting never fails here, so it is never called
	public void a(c listener) {
	}

	public Context getContext() {
		return mContext;
	}

	// the signed-in account ("account") and the Drive preferences
	public SharedPreferences getPreferences() {
		return mContext.getSharedPreferences("stub.drive", Context.MODE_PRIVATE);
	}

	// ConnectionCallbacks
	public interface b {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	// OnConnectionFailedListener
	public interface c {
		void onConnectionFailed(com.google.android.gms.common.a_2 result);
	}

	// Builder
	public static class a_2 {
		private final Context mContext;

		public a_2(Context context) {
			mContext = context;
		}

		public a_2 a(Api api) {
			return this;
		}

		public a_2 a(Scope scope) {
			return this;
		}

		public d b() {
			return new d(mContext);
		}
	}
}
