// Stand-in for the Dropbox Sync SDK's DbxFileSystem: the account's files and folders kept in a folder of this machine.
package com.dropbox.sync.android;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DbxFileSystem {
	private static final Map<String, DbxFileSystem> sInstances = new HashMap<String, DbxFileSystem>();

	private final File mDir;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Object[]> mPathListeners = new CopyOnWriteArrayList<Object[]>();
	final List<DbxFile> mOpenFiles = new CopyOnWriteArrayList<DbxFile>();
	final AtomicInteger mWriting = new AtomicInteger();

	public interface PathListener {
		void onPathChange(DbxFileSystem fileSystem, DbxPath path, Mode mode);

		enum Mode {
			PATH_OR_CHILD
		}
	}

	private DbxFileSystem(File dir) {
		mDir = dir;
		dir.mkdirs();
	}

	/**
	 * Keeps one instance per account folder, so every caller for the same account shares its
	 * listeners and open files; unlike the real SDK, nothing here syncs with a server.
	 */
	public static DbxFileSystem forAccount(DbxAccount account) {
		if (!account.isLinked()) {
			throw new DbxException.Unauthorized(account.getUserId() + " is not linked");
		}
		synchronized (sInstances) {
			DbxFileSystem fs = sInstances.get(account.mDir.getAbsolutePath());
			if (fs == null) {
				fs = new DbxFileSystem(account.mDir);
				sInstances.put(account.mDir.getAbsolutePath(), fs);
			}
			return fs;
		}
	}

	File file(DbxPath path) {
		return new File(mDir, path.toString());
	}

	private File existing(DbxPath path) {
		File f = file(path);
		if (!f.exists()) {
			throw new DbxException.NotFound(path + " not found");
		}
		return f;
	}

	public DbxFile open(DbxPath path) {
		if (existing(path).isDirectory()) {
			throw new DbxException.InvalidOperation(path + " is a folder");
		}
		return new DbxFile(this, path);
	}

	public DbxFile create(DbxPath path) {
		File f = file(path);
		if (f.exists()) {
			throw new DbxException.Exists(path + " exists");
		}
		f.getParentFile().mkdirs();
		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new DbxException(e.getMessage());
		}
		changed(path);
		return new DbxFile(this, path);
	}

	public void createFolder(DbxPath path) {
		File f = file(path);
		if (f.exists()) {
			throw new DbxException.Exists(path + " exists");
		}
		if (!f.mkdirs()) {
			throw new DbxException("cannot create " + path);
		}
		changed(path);
	}

	public void delete(DbxPath path) {
		if (path.getParent() == null) {
			throw new DbxException.InvalidOperation("cannot delete the root");
		}
		deleteTree(existing(path));
		changed(path);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		f.delete();
	}

	public boolean exists(DbxPath path) {
		return file(path).exists();
	}

	public List<DbxFileInfo> listFolder(DbxPath path) {
		File[] children = existing(path).listFiles();
		if (children == null) {
			throw new DbxException.InvalidOperation(path + " is not a folder");
		}
		List<DbxFileInfo> list = new ArrayList<DbxFileInfo>();
		for (File child : children) {
			list.add(new DbxFileInfo(new DbxPath(path + "/" + child.getName()), child));
		}
		return list;
	}

	public DbxFileInfo getFileInfo(DbxPath path) {
		return new DbxFileInfo(path, existing(path));
	}

	public void move(DbxPath from, DbxPath to) {
		File src = existing(from);
		File dst = file(to);
		if (from.getParent() == null || (to + "/").startsWith(from + "/")) {
			throw new DbxException.InvalidOperation("cannot move " + from + " to " + to);
		}
		if (dst.exists()) {
			throw new DbxException.Exists(to + " exists");
		}
		dst.getParentFile().mkdirs();
		if (!src.renameTo(dst)) {
			throw new DbxException("cannot move " + from + " to " + to);
		}
		changed(from);
		changed(to);
	}

	/**
	 * Reports an upload only while a write stream is open; downloads and the real SDK's pending
	 * server sync have no counterpart here.
	 */
	public DbxSyncStatus getSyncStatus() {
		return new DbxSyncStatus(mWriting.get() > 0);
	}

	public void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
		mPathListeners.add(new Object[] { listener, path, mode });
	}

	public void removePathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
		for (Object[] entry : mPathListeners) {
			if (entry[0] == listener && entry[1].toString().equals(path.toString()) && entry[2] == mode) {
				mPathListeners.remove(entry);
			}
		}
	}

	// listeners hear of a change to their path or to one of its children, on the main thread
	void changed(DbxPath path) {
		DbxPath parent = path.getParent();
		for (final Object[] entry : mPathListeners) {
			String watched = entry[1].toString();
			if (watched.equals(path.toString()) || (parent != null && watched.equals(parent.toString()))) {
				post(new Runnable() {
					@Override
					public void run() {
						((PathListener) entry[0]).onPathChange(DbxFileSystem.this, (DbxPath) entry[1],
								(PathListener.Mode) entry[2]);
					}
				});
			}
		}
		for (DbxFile file : mOpenFiles) {
			if (file.mPath.toString().equals(path.toString())) {
				file.changed();
			}
		}
	}

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
