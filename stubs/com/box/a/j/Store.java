// Not a Box SDK class: the stand-in managers' store, the account's files and folders in a folder of this machine.
package com.box.a.j;

import com.box.a.b.aa;
import com.box.a.b.af;
import com.box.a.b.s;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

class Store {
	// Box's id of the account's top folder
	private static final String ROOT = "0";
	private static final Object LOCK = new Object();

	private final File mDir;
	private final File mIndexFile;
	// item id -> path under mDir, so that ids stay the same across renames and moves
	private final Properties mIds = new Properties();

	Store(File dir) {
		mDir = dir;
		mIndexFile = new File(dir.getPath() + ".ids");
		mDir.mkdirs();
	}

	s get(String id, aa type) {
		synchronized (LOCK) {
			load();
			return item(find(id, type));
		}
	}

	// a page of the folder's entries, by name
	ArrayList<af> list(String folderId, int limit, int offset) {
		synchronized (LOCK) {
			load();
			File[] children = find(folderId, aa.FOLDER).listFiles();
			Arrays.sort(children);
			ArrayList<af> entries = new ArrayList<af>();
			for (int i = offset; i < children.length && entries.size() < limit; i++) {
				entries.add(item(children[i]));
			}
			return entries;
		}
	}

	s createFolder(String parentId, String name) {
		synchronized (LOCK) {
			load();
			File f = free(parentId, name);
			if (!f.mkdir()) {
				throw new com.box.b.b.a_2("cannot create " + name);
			}
			return item(f);
		}
	}

	s upload(String parentId, String name, File source) {
		synchronized (LOCK) {
			load();
			File f = free(parentId, name);
			copy(source, f);
			return item(f);
		}
	}

	// a new version replaces the file's contents under the same id
	s uploadNewVersion(String fileId, File source) {
		synchronized (LOCK) {
			load();
			File f = find(fileId, aa.FILE);
			copy(source, f);
			return item(f);
		}
	}

	InputStream download(String fileId) {
		synchronized (LOCK) {
			load();
			try {
				return new FileInputStream(find(fileId, aa.FILE));
			} catch (IOException e) {
				throw new com.box.b.b.a_2(e.toString());
			}
		}
	}

	void delete(String id, aa type, boolean recursive) {
		synchronized (LOCK) {
			load();
			File f = find(id, type);
			String[] children = f.list();
			if (f.equals(mDir) || (!recursive && children != null && children.length > 0)) {
				throw new com.box.a.d.d("cannot delete " + id);
			}
			String rel = rel(f);
			deleteTree(f);
			for (String key : mIds.stringPropertyNames()) {
				String p = mIds.getProperty(key);
				if (p.equals(rel) || p.startsWith(rel + "/")) {
					mIds.remove(key);
				}
			}
			save();
		}
	}

	// renames the item to fields' "name" and moves it into fields' "parent"
	s update(String id, aa type, Map<String, Object> fields) {
		synchronized (LOCK) {
			load();
			File from = find(id, type);
			if (from.equals(mDir)) {
				throw new com.box.a.d.d("cannot change the top folder");
			}
			Object parent = fields.get("parent");
			File folder = parent == null ? from.getParentFile()
					: find(parent instanceof s ? ((s) parent).a() : (String) parent, aa.FOLDER);
			Object name = fields.get("name");
			File to = new File(folder, name == null ? from.getName() : (String) name);
			if (to.equals(from)) {
				return item(from);
			}
			if (to.exists()) {
				throw new com.box.a.d.d("item_name_in_use: " + to.getName());
			}
			String oldRel = rel(from);
			if (to.getPath().startsWith(from.getPath() + "/") || !from.renameTo(to)) {
				throw new com.box.a.d.d("cannot move " + id);
			}
			String newRel = rel(to);
			for (String key : mIds.stringPropertyNames()) {
				String p = mIds.getProperty(key);
				if (p.equals(oldRel) || p.startsWith(oldRel + "/")) {
					mIds.setProperty(key, newRel + p.substring(oldRel.length()));
				}
			}
			save();
			return item(to);
		}
	}

	// the path for a new item, refused when the folder holds the name already
	private File free(String parentId, String name) {
		File f = new File(find(parentId, aa.FOLDER), name);
		if (f.exists()) {
			throw new com.box.a.d.d("item_name_in_use: " + name);
		}
		return f;
	}

	private s item(File f) {
		return f.isDirectory() ? new BoxAndroidFolder(idOf(f), f) : new BoxAndroidFile(idOf(f), f);
	}

	private String idOf(File f) {
		if (f.equals(mDir)) {
			return ROOT;
		}
		String rel = rel(f);
		for (String id : mIds.stringPropertyNames()) {
			if (mIds.getProperty(id).equals(rel)) {
				return id;
			}
		}
		// Box gives out numeric ids, while this stub makes a random 32-character hex id and keeps
		// it in the .ids file beside the folder.
		String id = UUID.randomUUID().toString().replace("-", "");
		mIds.setProperty(id, rel);
		save();
		return id;
	}

	// the item of that id and type (null: any type)
	private File find(String id, aa type) {
		String rel = id == null ? null : mIds.getProperty(id);
		File f = ROOT.equals(id) ? mDir : rel == null ? null : new File(mDir, rel);
		if (f == null || !f.exists() || (type != null && f.isDirectory() != (type == aa.FOLDER))) {
			throw new com.box.a.d.d("not_found: " + id);
		}
		return f;
	}

	private String rel(File f) {
		return f.getPath().substring(mDir.getPath().length() + 1);
	}

	private static void copy(File source, File target) {
		try {
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new com.box.b.b.a_2(e.toString());
		}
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

	private void load() {
		mIds.clear();
		if (mIndexFile.exists()) {
			try {
				InputStream in = new FileInputStream(mIndexFile);
				try {
					mIds.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new com.box.b.b.a_2(e.toString());
			}
		}
	}

	private void save() {
		try {
			OutputStream out = new FileOutputStream(mIndexFile);
			try {
				mIds.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new com.box.b.b.a_2(e.toString());
		}
	}
}
