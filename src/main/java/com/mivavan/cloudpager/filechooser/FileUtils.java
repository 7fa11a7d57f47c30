/*
 * Helpers for the file chooser: one turns a picked Uri into a local path, the other gets a file's
 * MIME type from its name.
 */
package com.mivavan.cloudpager.filechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;

import java.io.File;

public class FileUtils {

	/**
	 * The local path of a file:// Uri, or of a content:// Uri whose provider gives its data
	 * column; null otherwise.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only the data column is requested; a provider without it gives index -1, and the
				// method falls through to null.
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Throwable e) {
				// Query errors are logged, not thrown, and the finally block closes the cursor on
				// every path.
				Logging.print(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public static String getMimeType(File file) {
		// Only the file name goes to FileUtil; the file itself is not opened or read.
		return FileUtil.getMimeType(file.getName());
	}

}
