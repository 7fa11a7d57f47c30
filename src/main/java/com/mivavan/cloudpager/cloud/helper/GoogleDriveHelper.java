/*
 * Performs Google Drive file operations through the app's shared API client, encrypting file
 * contents with a caller-supplied AES key and encoding names with it. newFile, update, rename,
 * getFileContent and move hand off to offline counterparts when the client is null or its d()
 * check fails. update, rename and getFileContent also do so when BaseHelper.isLocalId accepts the
 * ID, and delete instead decides by network connectivity and isLocalId. Listings are cached
 * through DBHelper: list serves the cached hierarchy and refreshes it on a background thread, and
 * listOnline writes each kept entry back while skipping IDs that delete recorded as trashed.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.google.android.gms.auth.e;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.a_2;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.n;
import com.google.android.gms.drive.o;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.b;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GoogleDriveHelper extends BaseHelper {
	/**
	 * Searches the folder parentUniqueId for entries that match encryptedFileName, with the b.c
	 * criterion set to false and, when folderOnly is set, the Drive folder MIME type. Callers must
	 * pass a name that is already encoded, such as the title newFile builds with encodeFileName.
	 * Returns the first entry whose g() check passes, or null when none does.
	 */
	public static CloudInfo queryByEncryptedName(Context context, d googleApiClient, final byte[] aes, final String parentUniqueId, final String encryptedFileName, boolean folderOnly) throws Throwable {

		// Unlike the write methods, the query methods throw here instead of falling back to
		// offline storage.
		if (googleApiClient == null || !googleApiClient.d()) {
			throw new Throwable(context.getString(R.string.can_not_connected_to_google_drive_please_try_again));
		}

		g driveFolder = a_2.h.b(googleApiClient, DriveId.b(parentUniqueId));
		Query.a_2 builder = new Query.a_2().a(com.google.android.gms.drive.query.a_2.a(b.a, encryptedFileName)).a(com.google.android.gms.drive.query.a_2.a(b.c, false));

		if (folderOnly) {
			builder = builder.a(com.google.android.gms.drive.query.a_2.a(b.b, "application/vnd.google-apps.folder"));
		}

		com.google.android.gms.drive.d.c mdResult = driveFolder.a(googleApiClient, builder.a()).b();
		if (mdResult.a().e()) {
			CloudInfo info = null;
			n mdResultBuffer = mdResult.b();

			for (m md : mdResultBuffer) {
				if (md.g()) {
					info = new CloudInfo(md, aes);
					break;
				}
			}

			mdResultBuffer.c();
			mdResultBuffer.a();

			return info;

		} else {
			// A failed query result throws rather than returning null, so null means only that no
			// matching entry passed the g() check.
			throw new Throwable(mdResult.a().c());
		}
	}

	/**
	 * Creates an empty file or folder whose Drive title is the encoded name. A null app throws
	 * common_error, and an unusable client delegates to newFileOffline with content. The returned
	 * CloudInfo holds the plain fileName as title; parentUniqueId is set only for files.
	 */
	public static CloudInfo newFile(CloudPagerApp app, Context context, final byte[] aes, final String parentUniqueId, final String fileName, boolean isFolder, byte[] content) throws Throwable {
		d googleApiClient;

		CloudInfo info = null;

		if (app != null) {
			googleApiClient = app.getGoogleApiClient();

			if (googleApiClient == null || !googleApiClient.d()) {
			    return newFileOffline(app, aes, parentUniqueId, fileName, isFolder, content);
            }

		} else {
			throw new Throwable(context.getString(R.string.common_error));
		}

		o.a_2 metadataChangeSetbuilder = new o.a_2();

		// Only the encoded name goes to Drive as the title. To look this entry up later through
		// queryByEncryptedName, the caller must pass that encoded form.
		metadataChangeSetbuilder.a(true).b(CryptUtil.BASE64Helper.encodeFileName(fileName, aes));

		info = new CloudInfo();

		info.isFolder = isFolder;
		// The MIME type comes from the plain fileName and is applied only in the file branch,
		// because a folder always gets the Drive folder type.
		String mimeType = FileUtil.getMimeType(fileName);
		info.title = fileName;

		com.google.android.gms.drive.d.a_2 contentsResult = null;
		com.google.android.gms.drive.g.a_2 mdResult = null;
		com.google.android.gms.drive.g.b folderResult = null;
		g parentFolder = a_2.h.b(googleApiClient, DriveId.b(parentUniqueId));
		if (isFolder) {
			folderResult = parentFolder.a(googleApiClient, metadataChangeSetbuilder.a()).b();
			if (folderResult.a().e()) {
				info.uniqueId = folderResult.b().a().b();
				info.mimeType = "application/vnd.google-apps.folder";
			} else
				throw new Throwable(folderResult.a().c());
		} else {
			// Creating a file takes two steps: new contents are obtained first, and then the file
			// is created under parentFolder with the metadata and those contents. A failure at
			// either step throws, and the file is not created.
			contentsResult = a_2.h.a(googleApiClient).b();

			if (contentsResult.a().e()) {
				metadataChangeSetbuilder = metadataChangeSetbuilder.a(mimeType);
				mdResult = parentFolder.a(googleApiClient, metadataChangeSetbuilder.a(), contentsResult.b()).b();
				if (mdResult.a().e()) {
					info.uniqueId = mdResult.b().a().b();
					info.mimeType = mimeType;
					info.parentUniqueId = parentUniqueId;
				} else
					throw new Throwable(mdResult.a().c());
			} else
				throw new Throwable(contentsResult.a().c());
		}

		return info;
	}

	/**
	 * Update file in GoogleDrive
	 */
	public static CloudInfo update(CloudPagerApp app, byte[] aes, final String title, final String parentUniqueId, final String uniqueId, byte[] newContent) throws Throwable {
		d googleApiClient;
		CloudInfo info = null;

		googleApiClient = app.getGoogleApiClient();

		// For an online, non-local ID the file is opened write-only and the encrypted newContent
		// is written and committed. The metadata is then fetched again so the returned CloudInfo
		// comes from Drive. IDs that isLocalId accepts use updateOffline even when the client is
		// usable.
		if (googleApiClient != null && googleApiClient.d()) {
            if (BaseHelper.isLocalId(app.getApplicationContext(), uniqueId)) {
                info = updateOffline(app, aes, title, parentUniqueId, uniqueId, newContent);
            } else {
                DriveId id = DriveId.b(uniqueId);
                f file = a_2.h.a(googleApiClient, id);
                // open contents in write-only mode
                com.google.android.gms.drive.d.a_2 contentsResult = file.a(googleApiClient, ParcelFileDescriptor.MODE_WRITE_ONLY, null).b();
                if (contentsResult.a().e()) {
                    com.google.android.gms.drive.e contents = contentsResult.b();
                    OutputStream outputStream = contents.c();
                    // The whole body is encrypted in memory and written in one call before the
                    // commit.
                    outputStream.write(CryptUtil.AES.encrypt(aes, newContent));

                    // commit content file
                    Status status = contents.a(googleApiClient, null).b();
                    if (status.a().e()) {
                        // The metadata is fetched only after the commit reports success, so a
                        // failed commit throws and returns no info.
                        com.google.android.gms.drive.j.a_2 gmbResult = file.b(googleApiClient).b();
                        info = new CloudInfo(gmbResult.b(), aes);

                    } else {
                        throw new Throwable(status.a().c());
                    }

                } else {
                    throw new Throwable(contentsResult.a().c());
                }
            }

		} else {
			info = updateOffline(app, aes, title, parentUniqueId, uniqueId, newContent);
		}

        return info;
	}

	/**
	 * Rename file
	 */
	public static void rename(CloudPagerApp app, byte[] aes, final String uniqueId, final String newName, boolean isFolder) throws Throwable {
		try {
			d googleApiClient = app.getGoogleApiClient();

			if (googleApiClient != null && googleApiClient.d()) {

				if (isLocalId(app.getApplicationContext(), uniqueId)) {
					renameOffline(app, aes, newName, uniqueId, isFolder);
				} else {
					// Only the title changes, and it is set to the encoded newName, as in newFile.
					// isFolder picks whether the ID is opened as a folder or as a file before the
					// change is applied.
					o.a_2 changeSetBuilder = new o.a_2();
					changeSetBuilder.b(CryptUtil.BASE64Helper.encodeFileName(newName, aes));
					o meta = changeSetBuilder.a();

					DriveId id = DriveId.b(uniqueId);

					com.google.android.gms.drive.j.a_2 renameResult = null;
					if (isFolder) {
						renameResult = a_2.h.b(googleApiClient, id).b(googleApiClient, meta).b();
					} else {
						renameResult = a_2.h.a(googleApiClient, id).b(googleApiClient, meta).b();
					}

					if (!renameResult.a().e()) {
						throw new Throwable(renameResult.a().c());
					}
				}
			} else {
				renameOffline(app, aes, newName, uniqueId, isFolder);
			}
		} catch (Throwable t) {
			throw t;
		}
	}

	public static void delete(CloudPagerApp app, Context context, String parentUniqueId, String uniqueId, byte[] aes, boolean isFolder) throws Throwable {
		// Deletes through offline storage when there is no network, even if the ID is a remote
		// one.
		if (!CommonUtils.isConnnectedNetwork(context)) {
			deleteOffline(app, aes, parentUniqueId, uniqueId, isFolder);

		} else {
			if (BaseHelper.isLocalId(context, uniqueId)) {
				deleteOffline(app, aes, parentUniqueId, uniqueId, isFolder);
			} else {

				// The request URL is the base, which the cloudpager.drive.api system property can
				// replace, followed by the value derived from uniqueId.
				String urlDelete = System.getProperty("cloudpager.drive.api", "https://www.googleapis.com/drive/v2/files/") + DriveId.b(uniqueId).a();
				InputStream iS = null;
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlDelete).openConnection();
					urlConnection.setConnectTimeout(60000);
					urlConnection.setRequestMethod("DELETE");
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestProperty("Authorization", "Bearer  " + e.a(context, CONFIG.DRIVE.getEmail(context), "oauth2:https://www.googleapis.com/auth/drive.file"));
					urlConnection.connect();

					int responseCode = urlConnection.getResponseCode();
					// Integer division takes the status class: 204 gives 2 and the ID is recorded
					// as trashed, so listOnline hides it later; 404 gives 4 and an Exception with
					// the response message is thrown.
					if (responseCode / 100 == 2) {
						DBHelper.getInstance(context).insertGoogleDriveTrashFile(context, uniqueId);
					} else {
						throw new Exception(urlConnection.getResponseMessage());
					}
				} finally {
					if (iS != null)
						iS.close();
				}
			}
		}
	}

	/**
	 * Get content of file
	 * 
	 * @param app
	 * @param aes
	 * @param uniqueId
	 * @return decrypted content
	 * @throws Throwable
	 */
	public static byte[] getFileContent(CloudPagerApp app, final byte[] aes, final String uniqueId) throws Throwable {
		byte[] content = null;
		d client;

		InputStream is = null;
		ByteArrayOutputStream bos = null;

		Context context = app.getApplicationContext();

		client = app.getGoogleApiClient();

		if (client != null && client.d()) {

            if (isLocalId(context, uniqueId)) {
                content = getFileContentOffline(app, aes, uniqueId);

            } else {
                DriveId id = DriveId.b(uniqueId);
                // open contents in read-only mode
                com.google.android.gms.drive.d.a_2 contentsResult = a_2.h.a(client, id).a(client, ParcelFileDescriptor.MODE_READ_ONLY, null).b();

                // The stream is decrypted straight into bos, so unlike DropBoxHelper.download the
                // ciphertext is never buffered whole. Failures while closing the streams are
                // ignored.
                if (contentsResult.a().e()) {
                    try {
                        com.google.android.gms.drive.e contents = contentsResult.b();
                        is = contents.b();
                        bos = new ByteArrayOutputStream();
                        CryptUtil.AES.decryptStream(aes, is, bos);
                        content = bos.toByteArray();

                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        if (bos != null)
                            try {
                                bos.close();
                            } catch (Exception e) {
                            }
                    }

                } else {
                    throw new Throwable(contentsResult.a().c());
                }
            }
		} else {
			content = getFileContentOffline(app, aes, uniqueId);
		}

		return content;
	}

	/**
	 * Move file or folder to another folder
	 * 
	 * @param app
	 * @param aes
	 * @param uniqueId
	 * @param uniqueIdParent
	 * @return moved file info
	 * @throws Throwable
	 */
	public static CloudInfo move(CloudPagerApp app, byte[] aes, final String uniqueId, final String uniqueIdParent) throws Throwable {
		d client;
		CloudInfo info = null;

		client = app.getGoogleApiClient();

		// Falls back to moveOffline only when the client is unusable; there is no isLocalId check
		// here, unlike update and rename.
		if (client != null && client.d()) {
			DriveId id = DriveId.b(uniqueId);
			f file = a_2.h.a(client, id);

			HashSet addParents = new HashSet();
			addParents.add(DriveId.b(uniqueIdParent));

			// Passes a set that holds only the new parent's DriveId, then fetches the metadata
			// again to build the returned CloudInfo.
			Status status = file.a(client, addParents).b();

			if (status.a().e()) {
				com.google.android.gms.drive.j.a_2 renameResult = file.b(client).b();
				info = new CloudInfo(renameResult.b(), aes);

			} else {
				throw new Throwable(status.a().c());
			}
		} else {
			info = moveOffline(app, aes, uniqueIdParent, uniqueId);
		}

		return info;
	}

	/**
	 * On success returns a CloudInfo with only uniqueId filled in. A failed result gives null
	 * rather than a throw, unlike queryByEncryptedName.
	 */
	public static CloudInfo queryById(Context context, d client, final String uniqueId) throws Throwable {
		CloudInfo info = null;
		if (client == null || !client.d()) {
			throw new Throwable(context.getString(R.string.can_not_connected_to_google_drive_please_try_again));
		}

		com.google.android.gms.drive.d.b mdResult = a_2.h.a(client, uniqueId).b();

		if (mdResult.a().e()) {
			info = new CloudInfo();
			info.uniqueId = mdResult.b().b();
		} else {
			info = null;
		}

		return info;
	}

	/**
	 * Get list of file/folder, from the local cache when available
	 * (refreshed in the background), otherwise online
	 * 
	 * @param app
	 * @param aes
	 * @param parentUniqueId
	 * @param parentTitle
	 * @return list of files
	 */
	public static List list(final CloudPagerApp app, final byte[] aes, final String parentUniqueId, final String parentTitle) {
		List listFiles = new ArrayList();

		if (app != null) {
			final Context ctx = app.getApplicationContext();
			// Cache first: a null or empty cached hierarchy for parentUniqueId leads to a blocking
			// listOnline call, whose result is returned directly.
			listFiles = DBHelper.getInstance(ctx).getHiearichyFiles(ctx, parentUniqueId);
			if (listFiles == null || listFiles.size() == 0) {
				return listOnline(app, aes, parentUniqueId, parentTitle);

			} else {
				// With cached entries the cached list is returned at once. The background
				// listOnline result is discarded and only its database writes matter, so a refresh
				// shows up on the next call. A null app returns an empty list.
				Thread loadData = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							listOnline(app, aes, parentUniqueId, parentTitle);
						} catch (Throwable t) {
							Logging.print(t);
						}

					}
				});

				loadData.start();
			}
		}

		return listFiles;
	}

	/**
	 * Get list of file/folder online
	 * 
	 * @param app
	 * @param aes
	 * @param parentUniqueId
	 * @param parentTitle
	 * @return list of files
	 */
	public static List listOnline(final CloudPagerApp app, final byte[] aes, final String parentUniqueId, final String parentTitle) {
		final List listFiles = new ArrayList();

		if (app != null) {
			d client = app.getGoogleApiClient();

			if (client != null && client.d()) {

				a_2.h.c(client).b();

				DriveId folderDriveId = DriveId.b(parentUniqueId);

				// A failed child listing or an unusable client returns an empty list without any
				// error.
				com.google.android.gms.drive.d.c listChildrenResult = a_2.h.b(client, folderDriveId).a(client).b();

				CloudInfo info = null;

				if (listChildrenResult.a().e()) {
					n metadataBuffer = listChildrenResult.b();

					Context ctx = app.getApplicationContext();
					DBHelper db = DBHelper.getInstance(ctx);
					for (m md : metadataBuffer) {

						// The h() check skips an entry before a CloudInfo is built. The trash
						// check has to come after, because it needs info.uniqueId.
						if (md.h())
							continue;

						info = new CloudInfo(md, aes);
						info.parentUniqueId = parentUniqueId;
						info.parentTitle = parentTitle;

						if (db.isTrashGoolgeDriveFile(info.uniqueId))
							continue;

						// Only kept entries are written to the hierarchy cache, so trashed IDs
						// never reach the list that the list method reads.
						listFiles.add(info);

						// insert file to db
						db.insertHierichyFile(info);
					}

					metadataBuffer.c();
					metadataBuffer.a();
				}
			}
		}

		return listFiles;
	}
}
