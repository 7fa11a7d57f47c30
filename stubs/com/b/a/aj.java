// Stand-in for the Live SDK's finished download (LiveDownloadOperation), under its shrunk name.
package com.b.a;

import java.io.InputStream;

public class aj {
	private final InputStream mStream;

	aj(InputStream stream) {
		mStream = stream;
	}

	public InputStream a() {
		return mStream;
	}
}
