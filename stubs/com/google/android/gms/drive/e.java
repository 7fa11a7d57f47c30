// Stand-in for Drive's Contents, under its shrunk name: a file's bytes, open for reading, or for writing until commit.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class e {
	private final InputStream mIn;
	private final ByteArrayOutputStream mOut;
	// the file that commit writes; null for the contents of a file not yet made
	private final String mId;

	e(InputStream in, ByteArrayOutputStream out, String id) {
		mIn = in;
		mOut = out;
		mId = id;
	}

	// getInputStream
	public InputStream b() {
		return mIn;
	}

	// getOutputStream
	public OutputStream c() {
		return mOut;
	}

	// commit
	public PendingResult<Status> a(final com.google.android.gms.common.api.d client, final o changes) {
		return PendingResult.run(() -> {
			DriveStore store = DriveStore.of(client);
			store.write(mId, mOut.toByteArray());
			if (changes != null) {
				store.update(mId, changes);
			}
			return null;
		});
	}

	byte[] bytes() {
		return mOut.toByteArray();
	}
}
