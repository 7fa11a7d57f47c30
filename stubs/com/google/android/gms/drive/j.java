// Stand-in for Drive's DriveResource, under its shrunk name: the common part of a file (f) and a folder (g).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public abstract class j {
	final DriveId mId;

	j(DriveId id) {
		mId = id;
	}

	// getDriveId
	public DriveId a() {
		return mId;
	}

	// getMetadata
	public PendingResult<a_2> b(final com.google.android.gms.common.api.d client) {
		return PendingResult.run(new a_2(), () -> DriveStore.of(client).metadata(mId.a()));
	}

	// updateMetadata
	public PendingResult<a_2> b(final com.google.android.gms.common.api.d client, final o changes) {
		return PendingResult.run(new a_2(), () -> {
			DriveStore store = DriveStore.of(client);
			store.update(mId.a(), changes);
			return store.metadata(mId.a());
		});
	}

	// MetadataResult
	public static class a_2 extends Result<m> {
	}
}
