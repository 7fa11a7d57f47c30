// Stand-in for the Box SDK's item, under its shrunk name: a file or folder of the store, read off the file system.
package com.box.a.b;

import java.io.File;
import java.util.Date;

public class s extends af {
	private final String mId;
	private final String mName;
	private final String mType;
	private final Long mSize;
	private final Date mModified;

	public s(String id, File f) {
		mId = id;
		mName = f.getName();
		mType = f.isDirectory() ? "folder" : "file";
		mSize = size(f);
		mModified = new Date(f.lastModified());
	}

	private static long size(File f) {
		File[] children = f.listFiles();
		if (children == null) {
			return f.length();
		}
		long size = 0;
		for (File child : children) {
			size += size(child);
		}
		return size;
	}

	// id
	public String a() {
		return mId;
	}

	// name
	public String b() {
		return mName;
	}

	// size: a folder's is the sum of what it holds
	public Long c() {
		return mSize;
	}

	// type
	public String f() {
		return mType;
	}

	// created at: java.io keeps no creation time, so the last change stands for it
	public Date h() {
		return mModified;
	}

	// modified at
	public Date j() {
		return mModified;
	}
}
