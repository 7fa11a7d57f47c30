// Stand-in for Drive's Metadata, under its shrunk name: read from an item's properties in the Drive stand-in's folder.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public class m {
	private final String mId;
	final Properties mItem;
	private final long mSize;

	m(String id, Properties item, long size) {
		mId = id;
		mItem = item;
		mSize = size;
	}

	// getDriveId
	public DriveId b() {
		return new DriveId(mId);
	}

	// getFileSize
	public long c() {
		return mSize;
	}

	// getModifiedDate
	public Date e() {
		return new Date(Long.parseLong(mItem.getProperty("modified", "0")));
	}

	// getTitle
	public String f() {
		return mItem.getProperty("title", "");
	}

	// isFolder
	public boolean g() {
		return DriveStore.FOLDER.equals(mItem.getProperty("mimeType"));
	}

	// isTrashed
	public boolean h() {
		return Boolean.parseBoolean(mItem.getProperty("trashed"));
	}
}
