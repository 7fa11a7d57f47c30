// Stand-in for the analytics service: makes trackers that send nothing anywhere.
package com.google.android.gms.b;

import android.content.Context;

public class c {

	private static c sInstance;

	public static synchronized c a(Context context) {
		if (sInstance == null) {
			sInstance = new c();
		}
		return sInstance;
	}

	public g a(String trackingId) {
		return new g();
	}

	public g a(int configResId) {
		return new g();
	}

	// the user's usage-analytics choice; with nothing sent there is nothing to switch
	public void b(boolean enabled) {
	}
}
