// Stand-in for the Box SDK's file upload request, under its shrunk name: a file of this machine to upload.
package com.box.b.d;

import java.io.File;

public class b {
	public final String parentId;
	public final String name;
	public final File file;

	private b(String parentId, String name, File file) {
		this.parentId = parentId;
		this.name = name;
		this.file = file;
	}

	// a new file named name in the folder parentId
	public static b a(String parentId, String name, File file) {
		return new b(parentId, name, file);
	}

	// a new version of a file
	public static b a(String name, File file) {
		return new b(null, name, file);
	}
}
