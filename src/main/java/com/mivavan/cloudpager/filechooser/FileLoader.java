/*
 * Background loader that reads one folder's entries, filters and sorts them, and caches the list.
 * A restarted loader can then redeliver the list without reading the disk again. A content change
 * or an empty cache forces a new read.
 */
package com.mivavan.cloudpager.filechooser;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder, folders first and then by name; hidden entries are left out, and files too
 * when a folder is to be chosen.
 */
public class FileLoader extends AsyncTaskLoader<List<File>> {

	private final String mPath;
	private final boolean mSelectFolder;
	private List<File> mData;

	public FileLoader(Context context, String path, boolean selectFolder) {
		super(context);
		mPath = path;
		mSelectFolder = selectFolder;
	}

	@Override
	public List<File> loadInBackground() {
		ArrayList<File> list = new ArrayList<File>();
		// listFiles returns null for a missing or unreadable path, which yields an empty list.
		File[] files = new File(mPath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.isHidden() && (!mSelectFolder || file.isDirectory())) {
					list.add(file);
				}
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					// Example: the file a.txt and the folder Z sort as Z then a.txt; the folders b
					// and A sort as A then b, since case is ignored.
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return list;
	}

	@Override
	public void deliverResult(List<File> data) {
		// Results arriving after reset are dropped; results arriving while stopped are cached and
		// delivered on the next start.
		if (isReset()) {
			return;
		}
		mData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mData = null;
	}

}
