// Stand-in for Drive's FileUploadPreferences, under its shrunk name.
package com.google.android.gms.drive;

public class l {
	int mNetworkType;

	l(int networkType) {
		mNetworkType = networkType;
	}

	// setNetworkTypePreference
	public void a(int networkType) {
		mNetworkType = networkType;
	}
}
