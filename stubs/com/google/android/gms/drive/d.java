// Stand-in for Drive's DriveApi, under its shrunk name, over the Drive stand-in's folder (DriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;

public class d {

	// getRootFolder
	public g b(com.google.android.gms.common.api.d client) {
		return new g(new DriveId(DriveStore.ROOT));
	}

	// getFolder
	public g b(com.google.android.gms.common.api.d client, DriveId id) {
		return new g(id);
	}

	// getFile
	public f a(com.google.android.gms.common.api.d client, DriveId id) {
		return new f(id);
	}

	// newContents: the bytes of a file that createFile makes
	public PendingResult<a_2> a(com.google.android.gms.common.api.d client) {
		return PendingResult.run(new a_2(), () -> new e(null, new ByteArrayOutputStream(), null));
	}

	// fetchDriveId
	public PendingResult<b> a(final com.google.android.gms.common.api.d client, final String resourceId) {
		return PendingResult.run(new b(), () -> DriveStore.of(client).metadata(resourceId).b());
	}

	// requestSync: the folder is the Drive itself, always in step
	public PendingResult<Status> c(com.google.android.gms.common.api.d client) {
		return PendingResult.run(() -> null);
	}

	// ContentsResult
	public static class a_2 extends Result<e> {
	}

	// DriveIdResult
	public static class b extends Result<DriveId> {
	}

	// MetadataBufferResult
	public static class c extends Result<n> {
	}
}
