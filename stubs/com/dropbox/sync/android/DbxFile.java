// Stand-in for the Dropbox Sync SDK's DbxFile: an open file of the store, read and written in place.
package com.dropbox.sync.android;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbxFile {
	private final DbxFileSystem mFileSystem;
	final DbxPath mPath;
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

	public interface Listener {
		void onFileChange(DbxFile file);
	}

	DbxFile(DbxFileSystem fileSystem, DbxPath path) {
		mFileSystem = fileSystem;
		mPath = path;
		fileSystem.mOpenFiles.add(this);
	}

	public FileInputStream getReadStream() {
		try {
			return new FileInputStream(mFileSystem.file(mPath));
		} catch (FileNotFoundException e) {
			throw new DbxException.NotFound(mPath + " not found");
		}
	}

	/**
	 * Writes straight into the stored file and reports an upload only until close; in the real SDK
	 * the upload to the server comes after close.
	 */
	public FileOutputStream getWriteStream() {
		FileOutputStream out;
		try {
			out = new FileOutputStream(mFileSystem.file(mPath)) {
				private boolean mClosed;

				@Override
				public void close() throws IOException {
					super.close();
					if (!mClosed) {
						mClosed = true;
						mFileSystem.mWriting.decrementAndGet();
						mFileSystem.changed(mPath);
					}
				}
			};
		} catch (FileNotFoundException e) {
			throw new DbxException.NotFound(mPath + " not found");
		}
		mFileSystem.mWriting.incrementAndGet();
		return out;
	}

	public DbxFileInfo getInfo() {
		return mFileSystem.getFileInfo(mPath);
	}

	public void close() {
		mListeners.clear();
		mFileSystem.mOpenFiles.remove(this);
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	void changed() {
		for (final Listener listener : mListeners) {
			mFileSystem.post(new Runnable() {
				@Override
				public void run() {
					listener.onFileChange(DbxFile.this);
				}
			});
		}
	}
}
