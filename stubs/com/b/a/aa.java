// Stand-in for the Live SDK's REST client (LiveConnectClient), under its shrunk name: answers Live-shaped JSON from a folder of this machine.
package com.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aa {
	private static final String ROOT = "me/skydrive";
	private static final Object LOCK = new Object();

	private final File mDir;
	private final File mIndexFile;
	private final String mAccount;
	// item id -> path under mDir, so that ids stay the same across renames and moves
	private final Properties mIds = new Properties();

	/**
	 * Unlike the Live SDK, which talks to the OneDrive service, this stub keeps each item in the
	 * onedrive folder under the session's root and keeps item ids in onedrive.ids beside it.
	 */
	public aa(ah session) {
		mDir = new File(session.mRoot, "onedrive");
		mIndexFile = new File(session.mRoot, "onedrive.ids");
		mAccount = session.mAccount;
		mDir.mkdirs();
	}

	// get: "me", "<id>/files" or "<id>"
	public al c(String path) {
		synchronized (LOCK) {
			load();
			if (path.equals("me")) {
				// The me answer holds only emails.account with the stub's signed-in name, whereas
				// the service returns the whole profile.
				return new al(json("emails", json("account", mAccount)));
			}
			if (path.endsWith("/files")) {
				File folder = find(path.substring(0, path.length() - "/files".length()));
				if (folder == null || !folder.isDirectory()) {
					return notFound(path);
				}
				JSONArray data = new JSONArray();
				for (File child : folder.listFiles()) {
					data.put(item(child));
				}
				return new al(json("data", data));
			}
			File f = find(path);
			return f == null ? notFound(path) : new al(item(f));
		}
	}

	// post: a new folder, named in body, inside the folder path
	public al a(String path, JSONObject body) {
		synchronized (LOCK) {
			load();
			File parent = find(path);
			if (parent == null || !parent.isDirectory()) {
				return notFound(path);
			}
			File f = new File(parent, body.optString("name"));
			if (f.exists()) {
				throw new am("resource_already_exists: " + f.getName());
			}
			if (!f.mkdir()) {
				return error("request_failed", "cannot create " + f.getName());
			}
			return new al(item(f));
		}
	}

	// put: renames the item to the name in body
	public al b(String path, JSONObject body) {
		synchronized (LOCK) {
			load();
			File f = find(path);
			if (f == null || f.equals(mDir)) {
				return notFound(path);
			}
			return relocate(f, new File(f.getParentFile(), body.optString("name", f.getName())));
		}
	}

	// move: the item into the folder destination
	public al a(String path, String destination) {
		synchronized (LOCK) {
			load();
			File f = find(path);
			File folder = find(destination);
			if (f == null || f.equals(mDir) || folder == null || !folder.isDirectory()) {
				return notFound(path + " or " + destination);
			}
			return relocate(f, new File(folder, f.getName()));
		}
	}

	// delete, with all that a folder holds
	public al a(String path) {
		synchronized (LOCK) {
			load();
			File f = find(path);
			if (f == null || f.equals(mDir)) {
				return notFound(path);
			}
			String rel = rel(f);
			deleteTree(f);
			for (String id : mIds.stringPropertyNames()) {
				String p = mIds.getProperty(id);
				if (p.equals(rel) || p.startsWith(rel + "/")) {
					mIds.remove(id);
				}
			}
			save();
			return new al(new JSONObject());
		}
	}

	// download: "<id>/content"
	public aj b(String path) {
		synchronized (LOCK) {
			load();
			File f = path.endsWith("/content") ? find(path.substring(0, path.length() - "/content".length())) : null;
			if (f == null || !f.isFile()) {
				throw new am("resource_not_found: " + path);
			}
			try {
				return new aj(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				throw new am(e.getMessage());
			}
		}
	}

	// upload: the stream as fileName inside the folder path
	public al a(String path, String fileName, InputStream in, ax option) {
		synchronized (LOCK) {
			load();
			File folder = find(path);
			if (folder == null || !folder.isDirectory()) {
				return notFound(path);
			}
			File f = new File(folder, fileName);
			if (f.isDirectory() || (f.exists() && option == ax.DoNotOverwrite)) {
				return error("resource_already_exists", fileName + " exists");
			}
			try {
				OutputStream out = new FileOutputStream(f);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new am(e.getMessage());
			}
			return new al(item(f));
		}
	}

	private al relocate(File from, File to) {
		if (to.equals(from)) {
			return new al(item(from));
		}
		if (to.exists()) {
			return error("resource_already_exists", to.getName() + " exists");
		}
		String oldRel = rel(from);
		if (to.getPath().startsWith(from.getPath() + "/") || !from.renameTo(to)) {
			return error("request_failed", "cannot move " + from.getName());
		}
		String newRel = rel(to);
		for (String id : mIds.stringPropertyNames()) {
			String p = mIds.getProperty(id);
			if (p.equals(oldRel) || p.startsWith(oldRel + "/")) {
				mIds.setProperty(id, newRel + p.substring(oldRel.length()));
			}
		}
		save();
		return new al(item(to));
	}

	private JSONObject item(File f) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		// client_updated_time comes from the file's last change time, and fields the service also
		// returns, such as created_time or link, are left out.
		return json("id", idOf(f), "name", f.getName(), "type", f.isDirectory() ? "folder" : "file",
				"size", size(f), "parent_id", f.equals(mDir) ? null : idOf(f.getParentFile()),
				"client_updated_time", time.format(new Date(f.lastModified())));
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
		// The service gives out item ids; this stub instead makes one from a random UUID the first
		// time it sees an item and saves it at once.
		String id = (f.isDirectory() ? "folder." : "file.") + UUID.randomUUID().toString().replace("-", "");
		mIds.setProperty(id, rel);
		save();
		return id;
	}

	private File find(String id) {
		if (id.equals(ROOT)) {
			return mDir;
		}
		String rel = mIds.getProperty(id);
		File f = rel == null ? null : new File(mDir, rel);
		return f != null && f.exists() ? f : null;
	}

	private String rel(File f) {
		return f.getPath().substring(mDir.getPath().length() + 1);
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
				throw new am(e.getMessage());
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
			throw new am(e.getMessage());
		}
	}

	private static al notFound(String path) {
		return error("resource_not_found", path + " not found");
	}

	private static al error(String code, String message) {
		return new al(json("error", json("code", code, "message", message)));
	}

	private static JSONObject json(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new am(e.getMessage());
		}
		return o;
	}
}
