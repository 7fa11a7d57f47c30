// Stand-in for the Dropbox Sync SDK's sync status: an upload is in progress while a write stream is open.
package com.dropbox.sync.android;

public class DbxSyncStatus {
	public final Operation upload;

	DbxSyncStatus(boolean uploading) {
		upload = new Operation(uploading);
	}

	public static class Operation {
		public final boolean inProgress;

		Operation(boolean inProgress) {
			this.inProgress = inProgress;
		}
	}
}
