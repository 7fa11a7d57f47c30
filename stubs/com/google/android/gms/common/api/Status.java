// Stand-in for Play services' Status: success, or a failure with its message.
package com.google.android.gms.common.api;

public class Status {
	private final String mFailure;

	// null: success
	Status(String failure) {
		mFailure = failure;
	}

	// getStatus
	public Status a() {
		return this;
	}

	// getStatusMessage
	public String c() {
		return mFailure;
	}

	// isSuccess
	public boolean e() {
		return mFailure == null;
	}
}
