// Stand-in for Drive's DriveId: names an item of the Drive stand-in's folder by its resource id.
package com.google.android.gms.drive;

public class DriveId {
	private static final String PREFIX = "DriveId:";

	private final String mResourceId;

	DriveId(String resourceId) {
		mResourceId = resourceId;
	}

	// decodeFromString
	public static DriveId b(String s) {
		if (!s.startsWith(PREFIX)) {
			throw new IllegalArgumentException("not a DriveId: " + s);
		}
		return new DriveId(s.substring(PREFIX.length()));
	}

	// encodeToString
	public String b() {
		return PREFIX + mResourceId;
	}

	// getResourceId
	public String a() {
		return mResourceId;
	}
}
