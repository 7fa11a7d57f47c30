/*
 * Offline fallbacks for cloud file operations, working on an encrypted local copy kept in a folder
 * inside the app's storage. Each method resolves the absolute path of that folder through
 * FileUtil.getDirectory. It treats an id as local when the id contains that path, builds a
 * LocalModel with the caller's password and runs one operation on it. Creates, deletes, renames
 * and updates are then mirrored into the hierarchy table kept by DBHelper. BoxHelper extends this
 * class and calls these methods whenever no network is available.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.content.Context;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.model.LocalModel;
import com.mivavan.cloudpager.utils.FileUtil;
import com.b.a.am;
import com.box.a.d.a_2;
import com.dropbox.sync.android.DbxException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.json.JSONException;

public class BaseHelper {
	/**
	 * Every method uses this one name both to resolve the local root directory and to construct
	 * LocalModel, so the two always point at the same folder.
	 */
	public static String getOfflineFolderName() {
		return "OfflineMivaVanSafeBox";
	}

	/**
	 * An id counts as local when its text contains the absolute path of the offline root, so a
	 * cloud id without that substring gives false. A null id throws NullPointerException from
	 * contains.
	 */
	public static boolean isLocalId(Context context, String id) {
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		return id.contains(offlineRootPath);
	}

	public static List listOffline(CloudPagerApp app, byte[] password, String rootId, String folderName) throws a_2, com.box.b.b.a_2,
	        JSONException {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		// An id outside the offline root, such as a cloud folder id, is replaced by the root path.
		// Listing then shows the top of the local copy instead of failing.
		if (!rootId.contains(offlineRootPath)) {
			rootId = offlineRootPath;
		}
		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		return localModel.list(rootId, folderName);
	}

	@SneakyThrows
	public static void deleteOffline(CloudPagerApp app, byte[] password, String parentUniqueId, String uniqueId, boolean isFolder) {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		// Only local ids can be deleted offline. Any other id aborts before LocalModel or the
		// database is touched, and @SneakyThrows lets the Throwable pass without being declared.
		if (!uniqueId.contains(offlineRootPath)) {
			throw new Throwable(context.getString(R.string.can_not_connect_to_box));
		}
		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		// The local copy is changed first and the hierarchy row second, so if LocalModel.delete
		// throws, the row is left as it was.
		localModel.delete(parentUniqueId, uniqueId, isFolder);

		// delete from database
		DBHelper.getInstance(context).deleteHiearichyFile(uniqueId);

	}

	@SneakyThrows
	public static void renameOffline(CloudPagerApp app, byte[] password, String title, String uniqueId, boolean isFolder) {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		// This is the same guard as in deleteOffline: the id must lie under the offline root.
		if (!uniqueId.contains(offlineRootPath)) {
			throw new Throwable(context.getString(R.string.can_not_connect_to_box));
		}

		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		localModel.rename(uniqueId, title, isFolder);

		// save to db
		CloudInfo cloudInfo = new CloudInfo();
		// Only isFolder, title and uniqueId are filled in, and every other CloudInfo field keeps
		// its default when the row is updated.
		cloudInfo.isFolder = isFolder;
		cloudInfo.title = title;
		cloudInfo.uniqueId = uniqueId;
		DBHelper.getInstance(context).updateHiearichyFile(cloudInfo);

	}

	@SneakyThrows
	public static CloudInfo moveOffline(CloudPagerApp app, byte[] password, String uniqueId, String newParent) {
		Context context = app.getApplicationContext();
		// Moving needs a connection, so this always throws with the connect_to_internet_require
		// text and never returns a CloudInfo.
		throw new Throwable(context.getString(R.string.connect_to_internet_require));
	}

	public static CloudInfo newFileOffline(CloudPagerApp app, byte[] password, String parentUniqueId, String title, boolean isFolder,
	        byte[] content) throws DbxException.NotFound {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		String targetParentId = parentUniqueId;
		// The root path is substituted only when creating the local entry. The record then gets
		// the caller's parentUniqueId back, so for a parent "abc" the file is made at the root but
		// the inserted row stores "abc".
		if (!parentUniqueId.contains(offlineRootPath)) {
			targetParentId = offlineRootPath;
		}
		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		CloudInfo cloudInfo = localModel.newEmptyFile(targetParentId, title, isFolder, false, content);
		cloudInfo.parentUniqueId = parentUniqueId;

		// insert into database
		DBHelper.getInstance(context).insertHierichyFile(cloudInfo);
		return cloudInfo;
	}

	public static CloudInfo updateOffline(CloudPagerApp app, byte[] password, String title, String parentUniqueId, String uniqueId,
	        byte[] newContent) throws am, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
	        IllegalBlockSizeException, NoSuchPaddingException {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		if (!parentUniqueId.contains(offlineRootPath)) {
			parentUniqueId = offlineRootPath;
		}
		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		CloudInfo cloudInfo = localModel.update(title, parentUniqueId, uniqueId, newContent);
		// Before the row is updated, the returned record has its parent cleared and its size taken
		// from newContent.length; for example, 2048 bytes of content gives size 2048.
		cloudInfo.parentUniqueId = null;
		cloudInfo.size = newContent.length;
		DBHelper.getInstance(context).updateHiearichyFile(cloudInfo);

		return cloudInfo;
	}

	@SneakyThrows
	public static byte[] getFileContentOffline(CloudPagerApp app, byte[] password, String uniqueId) {
		Context context = app.getApplicationContext();
		File offlineRoot = FileUtil.getDirectory(context, getOfflineFolderName());
		String offlineRootPath = offlineRoot.getAbsolutePath();
		// Reading offline works only for ids under the offline root, and LocalModel.download
		// returns the bytes using the given password.
		if (!uniqueId.contains(offlineRootPath)) {
			throw new Throwable(context.getString(R.string.can_not_connect_to_box));
		}
		LocalModel localModel = new LocalModel(app, password, context, getOfflineFolderName());
		return localModel.download(uniqueId);

	}

}
