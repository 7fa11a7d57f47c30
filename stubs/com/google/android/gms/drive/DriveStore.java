// Stand-in helper: one account's Drive in a folder of this machine, each item as <id>.properties (title, mimeType, parents, starred, trashed, modified) beside <id> (a file's bytes); "root" is the root folder.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class DriveStore {
	static final String ROOT = "root";
	static final String FOLDER = "application/vnd.google-apps.folder";

	private final File mDir;

	public DriveStore(File accountDir) {
		mDir = accountDir;
	}

	// <cloudpager.stubs.dir, else the app's files/stubs>/drive/<account>
	public static File accountDir(Context context, String account) {
		String root = System.getProperty("cloudpager.stubs.dir");
		return new File(new File(root != null ? new File(root) : new File(context.getFilesDir(), "stubs"), "drive"), account);
	}

	// the store of the account that the client signed in
	static DriveStore of(com.google.android.gms.common.api.d client) {
		String account = client.d() ? client.getPreferences().getString("account", null) : null;
		if (account == null) {
			throw new IllegalStateException("the client is not connected");
		}
		return new DriveStore(accountDir(client.getContext(), account));
	}

	m metadata(String id) throws IOException {
		return new m(id, load(id), new File(mDir, id).length());
	}

	// the file of a file's bytes
	File content(String id) throws IOException {
		if (metadata(id).g()) {
			throw new FileNotFoundException("not a file: " + id);
		}
		return new File(mDir, id);
	}

	// the items in a folder that match query (null: all)
	List<m> children(String folderId, Query query) throws IOException {
		folder(folderId);
		List<m> children = new ArrayList<m>();
		for (String id : ids()) {
			m item = metadata(id);
			if (parents(item.mItem).contains(folderId) && (query == null || query.matches(item.mItem))) {
				children.add(item);
			}
		}
		return children;
	}

	// makes a file with content, or a folder where content is null, in a folder; returns its id
	String create(String parentId, o changes, byte[] content) throws IOException {
		folder(parentId);
		String id = UUID.randomUUID().toString().replace("-", "");
		Properties item = new Properties();
		item.setProperty("title", "");
		item.setProperty("mimeType", "application/octet-stream");
		item.setProperty("starred", "false");
		item.setProperty("trashed", "false");
		item.putAll(changes.mChanges);
		item.setProperty("parents", parentId);
		if (content == null) {
			item.setProperty("mimeType", FOLDER);
		} else {
			write(new File(mDir, id), content);
		}
		save(id, item);
		return id;
	}

	void update(String id, o changes) throws IOException {
		Properties item = load(id);
		item.putAll(changes.mChanges);
		save(id, item);
	}

	void write(String id, byte[] content) throws IOException {
		write(content(id), content);
		save(id, load(id));
	}

	void setParents(String id, Set<?> parents) throws IOException {
		Properties item = load(id);
		List<String> ids = new ArrayList<String>();
		for (Object parent : parents) {
			folder(((DriveId) parent).a());
			ids.add(((DriveId) parent).a());
		}
		item.setProperty("parents", String.join(",", ids));
		save(id, item);
	}

	// Deletes an item for good, and with a folder the items that are in no other folder; false if there is no such item.
	public boolean delete(String id) throws IOException {
		if (id.equals(ROOT) || !exists(id)) {
			return false;
		}
		new File(mDir, id + ".properties").delete();
		new File(mDir, id).delete();
		for (String child : ids()) {
			if (!exists(child)) {
				continue;
			}
			Properties item = load(child);
			List<String> parents = parents(item);
			if (!parents.remove(id)) {
				continue;
			}
			if (parents.isEmpty()) {
				delete(child);
			} else {
				item.setProperty("parents", String.join(",", parents));
				save(child, item);
			}
		}
		return true;
	}

	private boolean exists(String id) {
		return id.matches("\\w+") && new File(mDir, id + ".properties").isFile();
	}

	private void folder(String id) throws IOException {
		if (!metadata(id).g()) {
			throw new FileNotFoundException("not a folder: " + id);
		}
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<String>();
		String[] names = mDir.list();
		for (String name : names == null ? new String[0] : names) {
			if (name.endsWith(".properties")) {
				ids.add(name.substring(0, name.length() - ".properties".length()));
			}
		}
		return ids;
	}

	private static List<String> parents(Properties item) {
		return new ArrayList<String>(Arrays.asList(item.getProperty("parents", "").split(",")));
	}

	private Properties load(String id) throws IOException {
		Properties item = new Properties();
		if (exists(id)) {
			try (InputStream in = new FileInputStream(new File(mDir, id + ".properties"))) {
				item.load(in);
			}
		} else if (id.equals(ROOT)) {
			item.setProperty("mimeType", FOLDER);
		} else {
			throw new FileNotFoundException("no such item: " + id);
		}
		return item;
	}

	private void save(String id, Properties item) throws IOException {
		item.setProperty("modified", String.valueOf(System.currentTimeMillis()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		item.store(bytes, null);
		write(new File(mDir, id + ".properties"), bytes.toByteArray());
	}

	// through a temporary file, so that a reader never sees half of it
	private void write(File file, byte[] bytes) throws IOException {
		mDir.mkdirs();
		File tmp = File.createTempFile(file.getName(), ".tmp", mDir);
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write(bytes);
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("cannot write " + file);
		}
	}
}
