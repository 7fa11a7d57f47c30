/*
 * Stores the app's files on Box, with names and contents encrypted by a caller-supplied password.
 * Sign-in comes first: authenticate builds a client, stores it in CloudPagerApp and saves the
 * token data as JSON in CONFIG.BOX, which authenticateFromSavedAuth later reads back. Each file
 * operation first checks connectivity through CommonUtils and, when offline, hands off to the
 * matching BaseHelper method on the local copy. Online, it takes the client from the app, stops
 * when that client is null or its b() check fails, and calls the library's file, folder or item
 * managers.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.box.a.b.af;
import com.box.a.b.ag;
import com.box.a.b.n;
import com.box.a.d.b;
import com.box.a.h.d;
import com.box.a.h.e;
import com.box.a.i.a.c;
import com.box.a.j.s;
import com.box.a.j.t;
import com.box.a.j.v;
import com.box.boxandroidlibv2.a_2;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class BoxHelper extends BaseHelper {

	/**
	 * Launches the library's OAuth activity. The result comes back to this activity's
	 * onActivityResult under request code 1007.
	 */
	public static void startAuth(Activity mActivity) {
		Intent intent = OAuthActivity.a(mActivity, "YOUR_BOX_CLIENT_ID",
				"YOUR_BOX_CLIENT_SECRET", false);
		mActivity.startActivityForResult(intent, 1007);
	}

	public static boolean authenticate(CloudPagerApp mApp,
			BoxAndroidOAuthData data) {
		// Without an app there is nowhere to keep the client, so nothing is built or saved and
		// false is returned.
		if (mApp == null) {
			return false;
		}
		a_2 client = new a_2("YOUR_BOX_CLIENT_ID",
				"YOUR_BOX_CLIENT_SECRET", null, null, null);
		// The token data is given to the new client before the client is stored on the app and the
		// data is persisted, so the stored client already carries it.
		client.a(data);
		mApp.setBoxAndroidClient(client);
		saveAuth(mApp.getApplicationContext(), data);
		return true;
	}

	public static boolean authenticateFromSavedAuth(CloudPagerApp app)
			throws b, IOException {
		BoxAndroidOAuthData authInfo = loadSavedAuth(app
				.getApplicationContext());
		// With no saved token string, no client is built and false is returned; parse failures
		// propagate as the declared exceptions.
		if (authInfo != null) {
			return authenticate(app, authInfo);
		}
		return false;
	}

	public static BoxAndroidOAuthData loadSavedAuth(Context context)
			throws b, IOException {

		String auth = CONFIG.BOX.getAuthKey(context);
		// The stored string is parsed only when StringUtils.isNotBlank accepts it; otherwise null is
		// returned.
		if (StringUtils.isNotBlank(auth)) {
			return getJSONParser().b(auth,
					BoxAndroidOAuthData.class);

		}

		return null;
	}

	public static void saveAuth(Context context, BoxAndroidOAuthData oAuthData) {
		try {
			// The data is serialized with the same parser that loadSavedAuth uses, so the stored
			// string can be read back. Any failure while serializing or storing is swallowed, and
			// the method returns normally.
			CONFIG.BOX.setAuthKey(context,
					getJSONParser().b(oAuthData));
		} catch (Exception e) {

		}
	}

	private static e getResourceHub() {
		return new com.box.boxandroidlibv2.b.a_2();
	}

	/**
	 * A new parser and resource hub are created on every call; neither is cached.
	 */
	private static d getJSONParser() {
		return new com.box.a.h.b(getResourceHub());
	}

	public static void saveBoxUser(Context ctx, a_2 client)
			throws com.box.a.d.d, com.box.b.b.a_2 {
		com.box.b.d.a_2 request = new com.box.b.d.a_2();
		// Only the login and id fields are requested. The user's a() and b() values are then
		// stored in CONFIG.BOX as the user id and the email.
		request.b().a("login").a("id");
		ag user = client.h().a(request);
		CONFIG.BOX.setUserId(ctx, user.a());
		CONFIG.BOX.setEmail(ctx, user.b());
	}

	public static List list(CloudPagerApp app, byte[] password, String rootId,
			String folderName) throws com.box.a.d.a_2,
			com.box.b.b.a_2, JSONException {
		List list = new ArrayList();

		a_2 client = app.getBoxClient();
		// Connectivity picks the source: with no network, the local copy is listed instead of Box.
		if (!CommonUtils.isConnnectedNetwork(app.getApplicationContext())) {
			list = listOffline(app, password, rootId, folderName);
		} else {
			// Online but without a usable client, the result is an empty list rather than an
			// error.
			if (client == null || !client.b()) {
				return list;
			}
			com.box.a.i.a.e config = com.box.a.i.a.e.a(1000, 0);
			// The request asks only for the id, timestamps, size, name and type of each item.
			config.b().a("id").a("created_at").a("modified_at").a("size")
					.a("name").a("type");
			try {
				ArrayList<? extends af> items = client.g()
						.a(rootId, config).b();
				for (af item : items) {
					// Items that are neither folders nor files are skipped. Each kept item is
					// tagged with the folder id and name the caller passed, so it is shown under
					// that parent.
					CloudInfo cloudInfo = null;
					if (item instanceof BoxAndroidFolder) {
						cloudInfo = new CloudInfo((BoxAndroidFolder) item,
								password);

					} else if (item instanceof BoxAndroidFile) {
						cloudInfo = new CloudInfo((BoxAndroidFile) item,
								password);
					}
					if (cloudInfo != null) {
						cloudInfo.parentTitle = folderName;
						cloudInfo.parentUniqueId = rootId;
						list.add(cloudInfo);
					}
				}
			} catch (com.box.b.b.a_2 e) {
				Logging.print(e);
				throw e;
			} catch (com.box.a.d.d e) {
				// This failure is only logged, and the method returns the items gathered so far,
				// which is none if the fetch itself failed.
				Logging.print(e);
			} catch (com.box.a.d.a_2 e) {
				Logging.print(e);
				throw e;
			}

		}
		return list;
	}

	@SneakyThrows
	public static void delete(CloudPagerApp app, byte[] password,
			String parentId, String uniqueId, boolean isFolder) {
		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();
		if (!CommonUtils.isConnnectedNetwork(context)) {
			// Offline deletion succeeds only for ids under the local root; otherwise BaseHelper
			// throws.
			deleteOffline(app, password, parentId, uniqueId, isFolder);
		} else {
			if (client == null || !client.b()) {
				throw new Throwable(
						context.getString(R.string.can_not_connect_to_box));
			}
			try {
				// Folders and files go through different managers, so isFolder must match the kind
				// of item; any failure is rethrown unchanged.
				if (isFolder) {
					t folder = client.g();
					folder.a(uniqueId, com.box.a.i.a.b
							.a(true));
				} else {
					s fileItem = client.d();
					fileItem.a(uniqueId,
							new com.box.b.d.a_2());
				}
			} catch (Exception e) {

				throw e;
			}
		}

	}

	@SneakyThrows
	public static CloudInfo queryById(Context context, a_2 client,
			byte[] password, String uniqueId, boolean isFolder) {
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}
		try {

			// The item type given to the lookup comes from isFolder, and no field filter is
			// passed.
			com.box.a.b.s boxItem = client
					.e()
					.a(uniqueId,
							(com.box.b.d.a_2) null,
							(isFolder ? com.box.a.b.aa.FOLDER
									: com.box.a.b.aa.FILE));
			return new CloudInfo(boxItem, password);

		} catch (Exception e) {

			throw e;
		}
	}

	@SneakyThrows
	public static CloudInfo queryByEncryptedName(Context context,
			a_2 client, byte[] password, String parentId,
			String encryptedName, boolean isFolder) {
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}
		try {
			t folder = client.g();
			// The parent's children are listed without a field filter, so all of them are fetched
			// and scanned in order.
			ArrayList<? extends af> items = folder.a(
					parentId, (com.box.a.i.a.e) null).b();
			String type = "";
			if (isFolder) {
				type = "folder";
			} else {
				type = "file";
			}
			// The first child whose name equals encryptedName and whose type string is "folder" or
			// "file", as isFolder selects, is returned; if none matches, the result is null.
			for (af item : items) {
				com.box.a.b.s boxItem = (com.box.a.b.s) item;
				if (boxItem.b().equals(encryptedName)
						&& boxItem.f().equals(type)) {
					return new CloudInfo(boxItem,
							password);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	@SneakyThrows
	public static CloudInfo newFile(CloudPagerApp app, byte[] password,
			String parentId, String title, boolean isFolder,
			boolean overwrite, byte[] content) {

		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();
		// Offline, the entry is created in the local copy together with the supplied content.
		if (!CommonUtils.isConnnectedNetwork(context)) {
			return newFileOffline(app, password, parentId, title, isFolder,
					content);
		}

		String type = FileUtil.getMimeType(title);
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}
		String encryptedName = title;
		// With a null password the title is sent as is. Otherwise Box receives the encoded name,
		// which is the value queryByEncryptedName later compares against.
		if (password != null) {
			encryptedName = CryptUtil.BASE64Helper.encodeFileName(title,
					password);
		}

		CloudInfo newFile = new CloudInfo();
		try {
			// new folder
			if (isFolder) {
				// The parent folder is fetched first because the create parameters carry the
				// parent object itself, not just its id.
				c queryBuilder = new c();
				t fItem = client.g();
				n parentFolder = fItem.a(
						parentId, queryBuilder);

				c createFolderParameters = new c();
				createFolderParameters.a("name", encryptedName);
				createFolderParameters.a("parent", parentFolder);

				n newFolder;
				try {
					newFolder = fItem.a(createFolderParameters);
				} catch (com.box.a.d.d e) {
					// With overwrite set, the folder with the same encoded name in this parent is
					// looked up and deleted, and creation is retried once. Without overwrite, or
					// if the retry fails, the exception propagates.
					if (overwrite) {
						CloudInfo folderInfo = queryByEncryptedName(context,
								client, password, parentId, encryptedName,
								isFolder);
						if (folderInfo != null
								&& !TextUtils.isEmpty(folderInfo.uniqueId)) {
							delete(app, password, folderInfo.parentUniqueId,
									folderInfo.uniqueId, isFolder);

						}
						newFolder = fItem
								.a(createFolderParameters);
					} else {
						throw e;
					}

				}
				newFile = new CloudInfo((BoxAndroidFolder) newFolder, password);
			} else {
				// new file

				File insertfile = new File(
						FileUtil.getTempDirectory(context),
						FileUtil.createTimeStamp());
				// The upload source is a temporary file named by a timestamp. Any file already at
				// that path is removed and an empty one written, so a zero-byte file is uploaded.
				if (insertfile.exists()) {
					insertfile.delete();
				}

				FileWriter tempWriter = new FileWriter(insertfile);

				tempWriter.write("");
				tempWriter.flush();
				tempWriter.close();

				com.box.b.d.b fileInput = com.box.b.d.b
						.a(parentId, encryptedName,
								insertfile);

				s api = client.d();
				com.box.a.b.l newFileEntry = null;
				try {
					newFileEntry = api.a(fileInput);

				} catch (com.box.b.b.a_2 e) {
					Logging.print(e);
					throw e;
				} catch (com.box.a.d.a_2 e) {
					Logging.print(e);
					throw e;
				} catch (InterruptedException e) {
					Logging.print(e);
					throw e;
				} catch (com.box.a.d.d e) {
					// With overwrite set, the existing file with the same encoded name is looked
					// up, and the upload is sent against its id; with no such file (a folder of
					// that name) the conflict stands.
					if (overwrite) {
						CloudInfo fileInfo = queryByEncryptedName(context,
								client, password, parentId, encryptedName,
								isFolder);
						if (fileInfo == null) {
							throw e;
						}
						newFileEntry = api.a(fileInfo.uniqueId, fileInput);

					} else {
						throw e;
					}

				} finally {
					// The temp file is removed whether the upload succeeds or throws.
					insertfile.delete();
				}
				newFile = new CloudInfo((BoxAndroidFile) newFileEntry, password);
				// The parent id comes from the argument rather than from the returned entry.
				newFile.parentUniqueId = parentId;
			}

		} catch (Exception e) {
			throw e;
		}
		return newFile;
	}

	@SneakyThrows
	public static CloudInfo update(CloudPagerApp app, byte[] password,
			String title, String parentId, String uniqueId, byte[] content) {

		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();
		if (!CommonUtils.isConnnectedNetwork(context)) {
			// Offline, the local copy is updated instead, with the same title and content.
			return updateOffline(app, password, title, parentId, uniqueId,
					content);
		}
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}
		// Unlike newFile, update always encodes the name and encrypts the content with the
		// password. The ciphertext goes to a timestamped temp file, which is uploaded against
		// uniqueId.
		String encyryptedName = CryptUtil.BASE64Helper
				.encodeFileName(title, password);
		byte[] cipherContent = CryptUtil.AES.encrypt(password, content);

		File file = new File(FileUtil.getTempDirectory(context),
				FileUtil.createTimeStamp());
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream out = new FileOutputStream(file);
		out.write(cipherContent, 0, cipherContent.length);
		out.flush();
		// The stream is closed before the upload so every ciphertext byte is on disk when the
		// library reads the file.
		out.close();

		s api = client.d();
		com.box.b.d.b fileInput = com.box.b.d.b
				.a(encyryptedName, file);
		com.box.a.b.l newFileEntry = null;
		try {
			newFileEntry = api.a(uniqueId, fileInput);

		} catch (com.box.b.b.a_2 e) {
			Logging.print(e);
			throw e;
		} catch (com.box.a.d.d e) {
			Logging.print(e);
			throw e;
		} catch (com.box.a.d.a_2 e) {
			Logging.print(e);
			throw e;
		} catch (InterruptedException e) {
			Logging.print(e);
			throw e;
		} finally {
			// The ciphertext temp file is deleted whether the upload succeeds or throws.
			file.delete();
		}

		return new CloudInfo(newFileEntry, password);
	}

	@SneakyThrows
	public static CloudInfo move(CloudPagerApp app, String uniqueId,
			String newParent, byte[] password) {
		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();

		if (!CommonUtils.isConnnectedNetwork(context)) {
			return moveOffline(app, password, uniqueId, newParent);
		}
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}

		com.box.a.b.s item;
		s api = client.d();
		// Both attempts share one parameter object holding only the new parent id, and an error
		// from the folder attempt propagates.
		com.box.a.i.a.a_2 parameters = new com.box.a.i.a.a_2();
		parameters.a(newParent);
		try {
			item = api.a(uniqueId, parameters);
		} catch (com.box.a.d.d e) {
			// not a file: a folder moves through the items manager
			item = client.e().a(uniqueId, parameters, com.box.a.b.aa.FOLDER);
		}

		CloudInfo file = new CloudInfo(item, password);
		// The parent is set from newParent, so callers see the item under its destination.
		file.parentUniqueId = newParent;

		return file;
	}

	@SneakyThrows
	public static byte[] getFileContent(CloudPagerApp app, byte[] password,
			String uniqueId) {
		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();

		if (!CommonUtils.isConnnectedNetwork(context)) {
			return getFileContentOffline(app, password, uniqueId);
		}
		if (client == null || !client.b()) {
			throw new Throwable(
					context.getString(R.string.can_not_connect_to_box));
		}
		InputStream cipherStream = null;
		ByteArrayOutputStream plainStream = null;
		try {
			s api = client.d();
			// The download stream is decrypted straight into memory, and toByteArray returns a
			// copy of the whole plaintext buffer.
			cipherStream = api.b(uniqueId, null);
			plainStream = new ByteArrayOutputStream();
			CryptUtil.AES.decryptStream(password, cipherStream,
					plainStream);
			return plainStream.toByteArray();
		} finally {
			// Errors while closing are ignored, so they cannot replace the returned bytes or the
			// exception already thrown.
			try {
				if (cipherStream != null) {
					cipherStream.close();
				}

				if (plainStream != null) {
					plainStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@SneakyThrows
	public static void rename(CloudPagerApp app, byte[] password,
			String uniqueId, String title, boolean isFolder) {
		a_2 client = app.getBoxClient();
		Context context = app.getApplicationContext();
		if (!CommonUtils.isConnnectedNetwork(context)) {
			// Offline renaming succeeds only for ids under the local root.
			renameOffline(app, password, title, uniqueId, isFolder);
		} else {
			if (client == null || !client.b()) {
				throw new Throwable(
						context.getString(R.string.can_not_connect_to_box));
			}
			// The new title is encoded with the password the same way newFile encodes names, so
			// queryByEncryptedName can find the item by its new title.
			String encryptedTitle = CryptUtil.BASE64Helper
					.encodeFileName(title, password);

			v uItem = client.e();

			com.box.a.i.a.d update = new com.box.a.i.a.a_2();
			update.a("name", encryptedTitle);

			// The item is updated as FOLDER or FILE according to isFolder, so the flag must match
			// the item.
			uItem.a(uniqueId, update,
					(isFolder ? com.box.a.b.aa.FOLDER : com.box.a.b.aa.FILE));

		}

	}

}
