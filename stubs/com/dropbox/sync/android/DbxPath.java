// Stand-in for the Dropbox Sync SDK's DbxPath: a normalised "/"-rooted path in the account's store.
package com.dropbox.sync.android;

public class DbxPath {
	public static final DbxPath ROOT = new DbxPath("/");

	private final String mPath;

	public DbxPath(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		mPath = p;
	}

	public String getName() {
		return mPath.substring(mPath.lastIndexOf('/') + 1);
	}

	public DbxPath getParent() {
		return mPath.equals("/") ? null : new DbxPath(mPath.substring(0, mPath.lastIndexOf('/')));
	}

	@Override
	public String toString() {
		return mPath;
	}
}
