// Stand-in for Drive's DriveFile, under its shrunk name.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

public class f extends j {

	f(DriveId id) {
		super(id);
	}

	// openContents: read-only mode gives the file's bytes, any other mode takes new bytes until commit
	public PendingResult<d.a_2> a(final com.google.android.gms.common.api.d client, final int mode, Object listener) {
		return PendingResult.run(new d.a_2(), () -> {
			File file = DriveStore.of(client).content(mId.a());
			return mode == ParcelFileDescriptor.MODE_READ_ONLY ? new e(new FileInputStream(file), null, null) : new e(null, new ByteArrayOutputStream(), mId.a());
		});
	}

	// setParents
	public PendingResult<Status> a(final com.google.android.gms.common.api.d client, final Set<?> parents) {
		return PendingResult.run(() -> {
			DriveStore.of(client).setParents(mId.a(), parents);
			return null;
		});
	}
}
