/*
 * Describes one file or folder in a shape shared by every storage source. There is one constructor
 * per source: a local File, the Box folder and file types, the Dropbox file info, two other
 * library types, and a JSON object. When a non-empty key is passed, each constructor decodes the
 * name through CryptUtil first, and the mime type is then derived from the decoded title. Equality
 * is a case-insensitive match on uniqueId, and hashCode follows it. The folder loader fills
 * firstChildType and firstChildrendDownload to point at a child used as the folder's preview.
 */
package com.mivavan.cloudpager.cloud;

import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.box.a.b.s;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.dropbox.sync.android.DbxFileInfo;
import com.google.android.gms.drive.m;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CloudInfo {
	public boolean isFolder;
	public String title;
	public String uniqueId;
	public String parentUniqueId;
	public String parentTitle;
	public long modifiedTime;
	public String modifiedTimeString;
	public long size;
	public String mimeType;
	public boolean isChecked;
	/**
	 * This holds the uniqueId of the child picked for a folder's preview, set together with
	 * firstChildType.
	 */
	public String firstChildrendDownload;
    public static int IMAGE = 10;
    public static int TEXT = 11;
    /**
     * The value -1 means no preview child has been recorded; IMAGE or TEXT is set by the setters
     * below.
     */
    public int firstChildType = -1;
    public int firstVisiblePosition = 0;

	public CloudInfo() {
	}

	public CloudInfo(File child, byte[] key) {
		isFolder = child.isDirectory();
		modifiedTime = child.lastModified();
		// The display string is formatted once, at construction, with the shared CONFIG.FORMATER.
		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
		title = child.getName();
		// Decoding runs only for a non-null, non-empty key, so a null or zero-length key keeps the
		// stored name.
		if (key != null && key.length > 0) {
			title = CryptUtil.BASE64Helper.decodeFileName(title, key);
		}
		uniqueId = child.getAbsolutePath();
		// The parent id and title come from the file's parent directory.
		parentUniqueId = child.getParentFile().getAbsolutePath();
		parentTitle = child.getParentFile().getName();

		size = child.length();
		mimeType = FileUtil.getMimeType(title);
	}

	public CloudInfo(BoxAndroidFolder childFolder, byte key[]) {
		isFolder = true;
		title = childFolder.b();
		if (key != null && key.length > 0) {
			title = CryptUtil.BASE64Helper.decodeFileName(title, key);
		}
		uniqueId = childFolder.a();

		// When no size is given, size stays 0, and the list adapter then shows the empty-file
		// warning.
		if (childFolder.c() != null) {
			size = childFolder.c();
		}

		mimeType = FileUtil.getMimeType(title);
		// Time comes from the first accessor, or else from the second. If both throw, modifiedTime
		// stays 0 and the string shows that instant.
		try {
			modifiedTime = childFolder.j().getTime();
		} catch (Throwable t) {
			try {
				modifiedTime = childFolder.h().getTime();
			} catch (Throwable e) {
			}

		}

		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
	}

	public CloudInfo(BoxAndroidFile childFile, byte key[]) {
		isFolder = false;
		title = childFile.b();
		if (key != null && key.length > 0) {
			title = CryptUtil.BASE64Helper.decodeFileName(title, key);
		}
		uniqueId = childFile.a();
		if (childFile.c() != null) {
			size = childFile.c();
		}

		mimeType = FileUtil.getMimeType(title);
		try {
			modifiedTime = childFile.j().getTime();
		} catch (Throwable t) {
			try {
				modifiedTime = childFile.h().getTime();
			} catch (Throwable e) {
			}
		}
		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
	}

	public CloudInfo(m metadata, byte[] key) {
		isFolder = metadata.g();
		modifiedTime = metadata.e().getTime();

		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
		title = metadata.f();
		if (key != null && key.length > 0) {
			title = CryptUtil.BASE64Helper.decodeFileName(title, key);
		}

		uniqueId = metadata.b().b();
		// For this source, the parent fields are set to the item's own id and title.
		parentUniqueId = uniqueId;
		parentTitle = title;
		size = metadata.c();
		mimeType = FileUtil.getMimeType(title);
	}

	public CloudInfo(DbxFileInfo info, byte[] key) {
		isFolder = info.isFolder;
		modifiedTime = info.modifiedTime.getTime();
		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
		title = info.path.getName();
		if (key != null && key.length > 0) {
			title = CryptUtil.BASE64Helper.decodeFileName(title, key);
		}

		uniqueId = info.path.toString();
		parentUniqueId = info.path.getParent().toString();
		parentTitle = info.path.getParent().getName();
		size = info.size;
		mimeType = FileUtil.getMimeType(title);
	}

    public CloudInfo(s itemInfo, byte[] key) {
        // An item is a folder when this type string equals "folder", ignoring case.
        isFolder = itemInfo.f().equalsIgnoreCase("folder");
        title = itemInfo.b();
        if (key != null && key.length > 0) {
            title = CryptUtil.BASE64Helper.decodeFileName(title, key);
        }
        uniqueId = itemInfo.a();
        if (itemInfo.c() != null)
            size = itemInfo.c();
        mimeType = FileUtil.getMimeType(title);

        try {
            modifiedTime = itemInfo.j().getTime();
        } catch (Throwable t) {
            try {
                modifiedTime = itemInfo.h().getTime();
            } catch (Throwable e) {
            }
        }

        modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));
    }

	public CloudInfo(JSONObject json, byte[] key) {

		// Each JSON field is read in its own try block, so a missing key leaves that field at its
		// default: false, 0 or null.
		try {
			isFolder = json.getString("type").equalsIgnoreCase("folder");
		} catch (Throwable t) {
		}
		try {
			// Size is read only for non-folders, which needs isFolder to have been parsed just
			// above.
			if (!isFolder)
				size = json.getLong("size");
		} catch (Throwable t) {
		}

		try {
			title = json.getString("name");
			if (key != null && key.length > 0) {
				title = CryptUtil.BASE64Helper.decodeFileName(title, key);
			}
			mimeType = FileUtil.getMimeType(title);
		} catch (Throwable t) {
		}
		try {
			uniqueId = json.getString("id");
		} catch (Throwable t) {
		}
		try {
			parentUniqueId = json.getString("parent_id");
		} catch (Throwable t) {
		}

		try {
			String stime = json.getString("client_updated_time");

			// A value such as "2014-03-05T10:20:30+0000" is parsed as an instant in UTC.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			modifiedTime = sdf.parse(stime).getTime();

		} catch (Throwable e) {
			// A missing or unparsable time becomes the current time, unlike the constructors
			// above, which leave 0.
			modifiedTime = System.currentTimeMillis();
		}

		modifiedTimeString = CONFIG.FORMATER.format(new Date(modifiedTime));

	}

	@Override
	public boolean equals(Object o) {

		if (o != null) {
			CloudInfo c = (CloudInfo) o;
			// Ids such as "/A/b.txt" and "/a/B.TXT" are equal; when ids differ, the result falls
			// back to identity.
			if (uniqueId.equalsIgnoreCase(c.uniqueId)) {
				return true;
			}
		}

		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Ids equal ignoring case hash alike, as equals asks.
		return uniqueId == null ? 0 : uniqueId.toLowerCase(Locale.US).hashCode();
	}
    
	public boolean isFristChildImage() {
        return firstChildType == IMAGE ;
    }
	public boolean isFristChildText() {
        return firstChildType == TEXT;
    }
	public void setFristChildImage() {
        firstChildType = IMAGE ;
    }
	public void setFristChildText() {
        firstChildType = TEXT;
    }
}
