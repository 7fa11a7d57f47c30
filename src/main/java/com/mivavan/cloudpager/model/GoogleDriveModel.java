/*
 * Runs the CloudModel operations against Google Drive through a client object kept in
 * CloudPagerApp, and hands file work to GoogleDriveHelper together with the model's AES key.
 * connnect must run first: it checks Google Play services, reuses or builds the client and, when
 * the client is not yet connected, connects it on a background thread. After that it stores the
 * client in the app, saves the account email and makes sure the "MivaVanSafeBox" root folder
 * exists before it reports through the callbacks. The other methods read the client back through
 * getGoogleApiClient, so they depend on what connnect stored. Change events are not supported, so
 * both event methods do nothing.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.GoogleDriveHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.drive.a_2;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.l;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

import android.content.IntentSender;

public class GoogleDriveModel extends CloudModel {

	public GoogleDriveModel(CloudPagerApp cloudPagerApp,
			byte[] aesKey, Context context) {
		super(cloudPagerApp, aesKey, context);
	}

	/**
	 * Used during connnect. Once a connection succeeds the same object is stored in CloudPagerApp,
	 * and every other method reads it from there rather than from this field.
	 */
	d mClient;

	Activity mActivity;
	CloudInterface.CloudConnectionCallbacks mCloudConnectionCallbacks;

	@Override
	public void addFileChangeEvent(String folderId,
			CloudInterface.OnFileChangeEvent fileChangeEvent) {
		// DO Nothing
	}

	@Override
	public void connnect(final Activity activity, CloudInterface.CloudConnectionCallbacks callback) {
		mActivity = activity;
		mCloudConnectionCallbacks = callback;

		// The switch returns early only for the three listed results. Any other result, success
		// included, falls through to the connection steps.
		int googlePlayServiceCheck = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		switch (googlePlayServiceCheck) {
		// Play services missing (1), disabled (3) or invalid (9)
		case ConnectionResult.SERVICE_INVALID:
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_DISABLED:
			if (mCloudConnectionCallbacks != null)
				mCloudConnectionCallbacks.onCloudConnectionFailed(mContext
						.getString(R.string.goolge_play_service_is_not_available_on_your_device));
			return;
		}

		// A client already held by the app is reused, so a repeated connnect does not build a
		// second one. Only when none is stored is a new one taken from the CONFIG.DRIVE builder.
		mClient = getGoogleApiClient();
		if (mClient == null)
			mClient = CONFIG.DRIVE.getBuider(mContext).b();

		final boolean isConnected = mClient.d();

		if (isConnected) {
			mCloudPagerApp.setGoogleApiClient(mClient);
			Logging.print("*******************ALREADY CONNECT********************");
			if (mCloudConnectionCallbacks != null) {
				AccountInfo data = new AccountInfo();
				data.cloudtype = 0;
				String email = CONFIG.DRIVE.getEmail(mContext);
				// The email is cached in CONFIG.DRIVE. It is fetched from the client and saved
				// only when nothing is stored yet, so userId and displayName below both read the
				// cached value.
				if (TextUtils.isEmpty(email)) {
					email = com.google.android.gms.plus.d.h.b(mClient);
					CONFIG.DRIVE.setEmail(mContext, email);
				}
				data.userId = CONFIG.DRIVE.getEmail(mContext);
				data.displayName = CONFIG.DRIVE.getEmail(mContext);

				mCloudConnectionCallbacks.onCloudConnected(data);
			}
		} else {
			// The background connect passes mActivity to result.a in onConnectionFailed. Without
			// an activity, the failure is reported at once instead.
			if (mActivity == null) {
				if (mCloudConnectionCallbacks != null)
					mCloudConnectionCallbacks.onCloudConnectionFailed(mContext
							.getString(com.mivavan.cloudpager.R.string.can_not_connected_to_google_drive_please_try_again));
			} else {
				// connect to google
				new AsyncTask<Void, Void, BaseReponseInfo>() {

					@Override
					protected BaseReponseInfo doInBackground(Void... params) {
						BaseReponseInfo result = new BaseReponseInfo();
						result.responeCode = 0;

						// Both listeners count this latch down, so doInBackground resumes after
						// the first of onConnected or onConnectionFailed. onConnectionSuspended
						// does not count it down.
						final CountDownLatch latch = new CountDownLatch(1);
						// This is a one-element array so that the anonymous listener can set a
						// flag which the enclosing method reads after await.
						final boolean [] isRetry = {false};

						mClient.a(new d.b() {

							@Override
							public void onConnected(Bundle bundle) {
								latch.countDown();
							}

							@Override
							public void onConnectionSuspended(int cause) {

							}
						});

						mClient.a(new d.c() {

							@Override
							public void onConnectionFailed(com.google.android.gms.common.a_2 result) {
								// When result.a() is true, the attempt is marked as a retry after
								// result.a(mActivity, 1005) is called. If that call throws
								// SendIntentException, the flag stays false and the attempt counts
								// as a plain failure.
								if (result.a()) {
									try {
											result.a(mActivity, 1005);
											isRetry[0] = true;
									} catch (IntentSender.SendIntentException e) {

									}
								}
								latch.countDown();
							}
						});

						mClient.b();

						try {
							// If the thread is interrupted while waiting, the result is
							// CONNECT_FAILED with the generic message.
							latch.await();
						} catch (InterruptedException e) {
							return new BaseReponseInfo(CONNECT_FAILED,
									mContext.getString(com.mivavan.cloudpager.R.string.can_not_connected_to_google_drive_please_try_again));
						}

						// There are three outcomes. The code is 0 when connected. It is
						// CONNECT_FAILED with a message when not connected and no retry was
						// started. It is 12 when a retry was started, and onPostExecute handles
						// neither callback for 12.
						boolean isConnected = mClient.d();
						if (!isConnected) {
							if (!isRetry[0]) {
								result.message = mContext.getString(com.mivavan.cloudpager.R.string.can_not_connected_to_google_drive_please_try_again);
								result.responeCode = CONNECT_FAILED;
							} else
								result.responeCode = 12;
						} else {
							Logging.print("*******************CONNECT********************");
							mCloudPagerApp.setGoogleApiClient(mClient);

							String email = com.google.android.gms.plus.d.h.b(getGoogleApiClient());

							if (!TextUtils.isEmpty(email))
								CONFIG.DRIVE.setEmail(mContext, email);

							a_2.h.b(getGoogleApiClient())
									.a().b();

							// A failure while creating the root folder turns the whole connect
							// into CONNECT_FAILED with the exception's message, even though the
							// client is already stored in the app.
							try {
								createRootFolder(getGoogleApiClient());
							} catch (Throwable e) {
								result = new BaseReponseInfo(
										CONNECT_FAILED, e.getMessage());
							}

						}
						return result;
					}

					@Override
					protected void onPostExecute(
							BaseReponseInfo result) {

						// AsyncTask runs onPostExecute on the main thread, so both callbacks fire
						// there. The account data is read from the stored email, the same way as
						// on the already-connected path.
						if (result.responeCode == 0) {
							if (mCloudConnectionCallbacks != null) {
								AccountInfo data = new AccountInfo();
								data.cloudtype = 0;
								data.userId = CONFIG.DRIVE
										.getEmail(mContext);
								data.displayName = CONFIG.DRIVE
										.getEmail(mContext);

								mCloudConnectionCallbacks.onCloudConnected(data);
							}
						}else if(result.responeCode == CONNECT_FAILED && mCloudConnectionCallbacks != null)
							mCloudConnectionCallbacks.onCloudConnectionFailed(result.message);

						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}

	/**
	 * This differs from 0 (success) and 12 (retry started), which is how onPostExecute tells the
	 * three outcomes apart.
	 */
	final static int CONNECT_FAILED = 10;


	@SneakyThrows
	@Override
	public void delete(String parentId, String node, boolean isFolder) {
		GoogleDriveHelper.delete(mCloudPagerApp, mContext, parentId, node,
				mAESKey, isFolder);
		a_2.h.c(getGoogleApiClient()).b();
		super.delete(parentId, node, isFolder);
	}

	public void disconnect() {
		Logging.print("*******************DISCONNECT********************");
		if (getGoogleApiClient() != null)
			getGoogleApiClient().c();
	}

	@SneakyThrows
	@Override
	public byte[] download(String id) {
		return GoogleDriveHelper.getFileContent(mCloudPagerApp, mAESKey, id);
	}

	@Override
	public String getCloudName() {
		return mContext.getString(R.string.google_drive);
	}

	@Override
	public int getCloudType() {
		return 0;
	}

	/**
	 * Returns null when the app is null or holds no client. disconnect, havingDataInCloud and
	 * setFileUploadPolicy check for that, while the other callers pass the value straight on.
	 */
	public d getGoogleApiClient() {
		return mCloudPagerApp == null ? null : mCloudPagerApp
				.getGoogleApiClient();
	}

	@SneakyThrows
	@Override
	public byte[] getRawContentsInTextViewerMode(String id) {
		return GoogleDriveHelper.getFileContent(mCloudPagerApp, mAESKey, id);
	}

	/**
	 * Searches for the "MivaVanSafeBox" folder under the Drive root on every call. Any Throwable,
	 * including a NullPointerException from a null client or a null result, falls back to the id
	 * that createRootFolder cached.
	 */
	@Override
	public String getRootId(Context context) {
		String result = null;
		try {
			CloudInfo info = queryByEncryptName(a_2.h
					.b(getGoogleApiClient()).a()
					.b(), "MivaVanSafeBox", true);

			result = info.uniqueId;
		} catch (Throwable e) {
			result = CONFIG.DRIVE.getRootId(context);
		}

		return result;
	}

	@Override
	public String getUserId(Context context) {
		return CONFIG.DRIVE.getEmail(context);
	}

	/**
	 * Returns true only when a client exists, its d() returns true, the root folder is found and
	 * listing that folder gives at least one entry.
	 */
	@Override
	public boolean havingDataInCloud() {
		boolean result = false;
		if (getGoogleApiClient() != null && getGoogleApiClient().d()) {
			CloudInfo root = queryByEncryptName(a_2.h
					.b(getGoogleApiClient()).a()
					.b(), "MivaVanSafeBox", true);
			if (root != null) {
				List list = list(root.uniqueId, root.title);
				result = list.size() > 0;
			}
		}

		return result;
	}

	@Override
	public List list(String folderId, String name) {
		return GoogleDriveHelper.list(mCloudPagerApp, mAESKey, folderId, name);
	}

	@SneakyThrows
	@Override
	public CloudInfo move(String node, String newParent) {
		return GoogleDriveHelper.move(mCloudPagerApp, mAESKey, node, newParent);
	}

	@SneakyThrows
	@Override
	public CloudInfo newEmptyFile(String parent, String newfile,
			boolean isFolder, boolean overwrite, byte[] content) {
		return GoogleDriveHelper.newFile(mCloudPagerApp, mContext, mAESKey,
				parent, newfile, isFolder, content);
	}

	/**
	 * Checked exceptions escape unchecked here. getRootId and createRootFolder wrap this call in
	 * catch (Throwable) to absorb them.
	 */
	@Override
	@SneakyThrows
	public CloudInfo queryByEncryptName(String parent, String name,
			boolean isFolder) {
		return GoogleDriveHelper.queryByEncryptedName(mContext,
				getGoogleApiClient(), mAESKey, parent, name, isFolder);
	}

	@Override
	public void removeChangeEvents(String folderId) {
		// DO Nothing
	}

	@SneakyThrows
	@Override
	public void rename(String node, String newName, boolean isFolder) {
		GoogleDriveHelper.rename(mCloudPagerApp, mAESKey, node, newName,
				isFolder);
	}

	/**
	 * Applies the wifi-only preference to the Drive upload settings. If the
	 * update fails, the stored preference is inverted.
	 * 
	 * @return true if success
	 */
	public boolean setFileUploadPolicy() {
		if (getGoogleApiClient() != null && getGoogleApiClient().d()) {
			// Synchronously get existing drive file contents settings.
			h.a_2 response = a_2.k
					.a(getGoogleApiClient()).b();
			// When response.a().e() is false, nothing is changed, the stored preference included,
			// and false is returned.
			if (response.a().e()) {
				l existingSettings = response
						.b();

				// CHeck CONFIG UPLOAD POLICY
				boolean isWifiOnly = CONFIG.DATA_POLICY
						.isWifiOnly(mContext);
				existingSettings
						.a(isWifiOnly ? 2 : 1);

				Status updateStatus = a_2.k
						.a(getGoogleApiClient(), existingSettings)
						.b();
				if( updateStatus.e()){
					return true;
				}
				CONFIG.DATA_POLICY.invert(mContext, isWifiOnly);

			}
		}

		return false;
	}

	@Override
	public boolean shouldUpdateContent() {
		return true;
	}

	/**
	 * The client, or null when there is none, goes to CONFIG.DRIVE.signout. disconnect then does
	 * its own null check before the app is restarted.
	 */
	@Override
	public void signout() {
		if (getGoogleApiClient() != null)
			CONFIG.DRIVE.signout(mContext, getGoogleApiClient());
		else
			CONFIG.DRIVE.signout(mContext, null);
		disconnect();
		Intents.restartApp(mContext);
	}

	@SneakyThrows
	@Override
	public CloudInfo update(String title, String parentId, String node,
			byte[] content) {
		return GoogleDriveHelper.update(mCloudPagerApp, mAESKey, title,
				parentId, node, content);
	}

	/**
	 * Resolves the root folder id in three steps. First it checks the cached id by looking it up.
	 * If no id is cached, it searches the Drive root by name. If there is still none, it creates
	 * the folder, then saves the id it ended with. Example: on a device's first connection nothing
	 * is cached; an existing folder is found by name and its id is saved, otherwise a new folder
	 * is created.
	 */
	@SneakyThrows
	final void createRootFolder(d client) {
		String driveRootId = a_2.h
				.b(getGoogleApiClient()).a()
				.b();

		String baseId = CONFIG.DRIVE.getRootId(mContext);//parent id may be null if this is the first time user connect the GG
		//to the device.
		try {
			// If queryById throws, the exception is only logged and baseId keeps the cached value
			// unchanged.
			if( !TextUtils.isEmpty(baseId) )
				baseId = GoogleDriveHelper.queryById(mContext, client, baseId).uniqueId;
		} catch (Throwable e) {
			Logging.print(e);
		}

		CloudInfo file = null;
		try {
			if(TextUtils.isEmpty(baseId)) {
				file = GoogleDriveHelper.queryByEncryptedName(mContext,
					client, mAESKey, driveRootId, "MivaVanSafeBox", true);
				// A null query result makes file.uniqueId throw. The catch below logs it and
				// leaves baseId empty, so the code goes on to create the folder.
				baseId = file.uniqueId;
			}
		} catch (Throwable e) {
			Logging.print(e);
		}

		// Exceptions from newFile are not caught here. They reach the catch in connnect's
		// background task.
		if (TextUtils.isEmpty(baseId)) {
			file = GoogleDriveHelper.newFile(mCloudPagerApp, mContext,
					null, driveRootId, "MivaVanSafeBox", true, null);
			baseId = file.uniqueId;
		}


		if(!TextUtils.isEmpty(baseId))
			CONFIG.DRIVE.setRootId(mContext, baseId);
	}

}
