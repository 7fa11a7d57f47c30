// Stand-in for Drive's DrivePreferencesApi, under its shrunk name: keeps the upload network type in the client's preferences.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class h {

	// getFileUploadPreferences; 1: any network (the default), 2: Wi-Fi only
	public PendingResult<a_2> a(final com.google.android.gms.common.api.d client) {
		return PendingResult.run(new a_2(), () -> new l(client.getPreferences().getInt("network_type", 1)));
	}

	// setFileUploadPreferences
	public PendingResult<Status> a(final com.google.android.gms.common.api.d client, final l preferences) {
		return PendingResult.run(() -> client.getPreferences().edit().putInt("network_type", preferences.mNetworkType).commit());
	}

	// FileUploadPreferencesResult
	public static class a_2 extends Result<l> {
	}
}
