// Stand-in for the Dropbox Sync SDK's DbxFileInfo: metadata read from the stored file or folder.
package com.dropbox.sync.android;

import java.io.File;
import java.util.Date;

public class DbxFileInfo {
	public final DbxPath path;
	public final boolean isFolder;
	public final Date modifiedTime;
	public final long size;

	DbxFileInfo(DbxPath path, File file) {
		this.path = path;
		isFolder = file.isDirectory();
		modifiedTime = new Date(file.lastModified());
		size = isFolder ? 0 : file.length();
	}
}
