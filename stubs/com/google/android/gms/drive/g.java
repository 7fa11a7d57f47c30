// Stand-in for Drive's DriveFolder, under its shrunk name.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

/**
 * Folder handle whose listing, querying and creation all go through the client's DriveStore;
 * createFile stores the bytes written into contents.
 */
public class g extends j {

	g(DriveId id) {
		super(id);
	}

	// listChildren
	public PendingResult<d.c> a(com.google.android.gms.common.api.d client) {
		return a(client, (Query) null);
	}

	// queryChildren
	public PendingResult<d.c> a(final com.google.android.gms.common.api.d client, final Query query) {
		return PendingResult.run(new d.c(), () -> new n(DriveStore.of(client).children(mId.a(), query)));
	}

	// createFolder
	public PendingResult<b> a(final com.google.android.gms.common.api.d client, final o changes) {
		return PendingResult.run(new b(), () -> new g(new DriveId(DriveStore.of(client).create(mId.a(), changes, null))));
	}

	// createFile, with the bytes written to contents
	public PendingResult<a_2> a(final com.google.android.gms.common.api.d client, final o changes, final e contents) {
		return PendingResult.run(new a_2(), () -> new f(new DriveId(DriveStore.of(client).create(mId.a(), changes, contents.bytes()))));
	}

	// DriveFileResult
	public static class a_2 extends Result<f> {
	}

	// DriveFolderResult
	public static class b extends Result<g> {
	}
}
