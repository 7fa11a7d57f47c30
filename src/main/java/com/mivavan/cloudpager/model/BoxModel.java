/*
 * Box backend of the cloud model: file operations go straight to BoxHelper with the app and the
 * AES key held by the base class. connnect runs on an AsyncTask. It reuses the app's Box client,
 * falls back to saved auth, or else starts interactive auth. On success it makes sure a root
 * folder exists and saves its id through CONFIG.BOX. Result codes 0, 12 and 10 mean connected,
 * auth started and failed, and onPostExecute turns them into callbacks on the UI thread. getRootId
 * and havingDataInCloud read the root id saved by creatRootFolder, so they rely on a connect that
 * succeeded.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.BoxHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.box.boxandroidlibv2.a_2;

import java.util.List;

import org.json.JSONException;

public class BoxModel extends CloudModel {
	public BoxModel(CloudPagerApp cloudPagerApp, byte[] AESKey, Context context) {
		super(cloudPagerApp, AESKey, context);
	}
	
	@Override
	public String getCloudName() {
		return mContext.getString(R.string.box);
	}

	@Override
	public int getCloudType() {
		// Must stay 3 to match CloudFactory's case 3 and the cloudtype set in onPostExecute.
		return 3;
	}

	final a_2 getClient() {
		// Returns null when there is no app, and also whenever the app holds no client.
		return mCloudPagerApp == null ? null : mCloudPagerApp.getBoxClient();
	}
	
	@Override
	public void connnect(final Activity activity,
			CloudInterface.CloudConnectionCallbacks callbacks) {
		new AsyncTask<Activity, Void, BaseReponseInfo>() {
			@Override
			protected BaseReponseInfo doInBackground(Activity... params) {
				BaseReponseInfo result;
				try {
					Activity activity = params[0];
					String savedUserId = CONFIG.BOX.getUserId(mContext);
					a_2 client = getClient();
					// The user record is saved only when no user id is stored yet, so a reconnect
					// keeps the stored account.
					if (client != null && client.b()) {
						if (TextUtils.isEmpty(savedUserId)) {
							BoxHelper.saveBoxUser(mContext, client);
						}
						// Runs here on the background thread because it blocks on BoxHelper
						// queries; anything it throws is caught below as code 10.
						creatRootFolder();
						result = new BaseReponseInfo(0, "");
					} else if (BoxHelper.authenticateFromSavedAuth(mCloudPagerApp)) {
						// The saved auth has set a new client on the app.
						if (TextUtils.isEmpty(savedUserId)) {
							BoxHelper.saveBoxUser(mContext, getClient());
						}
						creatRootFolder();
						result = new BaseReponseInfo(0, "");
					} else if (activity != null) {
						BoxHelper.startAuth(activity);
						// Code 12 means auth was handed to the activity; onPostExecute sends no
						// callback for it and keeps the client.
						result = new BaseReponseInfo(12, "");
					} else {
						result = new BaseReponseInfo(10,
								mContext.getString(R.string.common_error));
					}
				} catch (Throwable t) {
					// Any throwable, including those rethrown by creatRootFolder, becomes code 10
					// with its message, which may be null.
					result = new BaseReponseInfo(10, t.getMessage());
				}
				return result;
			}

			@Override
			protected void onPostExecute(BaseReponseInfo result) {
				if (result.responeCode == 0 ) {
					if (callbacks != null) {
						AccountInfo accountInfo = new AccountInfo() ;
						accountInfo.cloudtype = 3;
						// Both values are read back from CONFIG.BOX, where saveBoxUser stored them
						// during this or an earlier connect.
						accountInfo.userId = CONFIG.BOX.getUserId(mContext);
						accountInfo.displayName = CONFIG.BOX.getEmail(mContext);
						callbacks.onCloudConnected(accountInfo);
					} 
				} else {
					if (result.responeCode != 12) {
						if (mCloudPagerApp != null) {
							// Every failure except 12 drops the app's client before reporting the
							// message.
							mCloudPagerApp.clearBoxClient();
						}
						if (callbacks != null) {
							callbacks.onCloudConnectionFailed(result.message);
						}
					}
				}
				super.onPostExecute(result);
			}
		}.execute(activity);
	}

	/**
	 * Tries three steps in order: check the saved root id, look the folder up by name under parent
	 * "0", then create it. The first id found is saved with setRoot. Checked exceptions leave
	 * through sneakyThrow undeclared.
	 */
	public void creatRootFolder() {
		try {
			String rootId = CONFIG.BOX.getRoot(mContext);
			if (!TextUtils.isEmpty(rootId)) {
				try {
					CloudInfo query = BoxHelper.queryById(mContext, getClient(), mAESKey, rootId,  true);
					// If query is null, the NullPointerException lands in the catch below and the
					// saved id is kept.
					rootId = query.uniqueId;
				} catch(Throwable t) {
					Logging.print(t);
					// the saved root folder may no longer exist on box (a server error): look it up
					// by name or create it again
					if (t instanceof com.box.a.d.d) {
						// Only this exception type clears the id; any other failure keeps the
						// saved id, and it is saved again unchanged.
						rootId = null;
					}
				}
			}

			if (TextUtils.isEmpty(rootId)) {
				try {
					String ROOT_NAME = "MivaVanSafeBox";
					String parentId = "0";
					CloudInfo query = BoxHelper.queryByEncryptedName(mContext, getClient(), mAESKey, parentId, ROOT_NAME, true);
					rootId = query.uniqueId;
				} catch(Throwable t) { Logging.print(t);}
			}

			if (TextUtils.isEmpty(rootId)) {
				CloudInfo root = BoxHelper.newFile(mCloudPagerApp
						, null
						, "0"
						, "MivaVanSafeBox", true, false, null);
				rootId = root.uniqueId;
			}

			// Guards against creation returning an empty id, so an empty root is never saved.
			if (TextUtils.isEmpty(rootId)) {
				throw new Throwable(mContext.getString(R.string.failed_to_create_root_folder));
			}
			CONFIG.BOX.setRoot(mContext, rootId);
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged; the RuntimeException return type only
			// lets "throw" compile here.
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The unchecked cast is erased, so no cast check runs and the throwable propagates as is.
		throw (T) t;
	}


	@Override
	public boolean havingDataInCloud() throws com.box.a.d.a_2, com.box.b.b.a_2, JSONException {
		// True only when the root folder lists at least one entry for an empty folder name.
		List list = list(getRootId(mContext), "");
		// The listing uses the root id from CONFIG.BOX, so with no saved root the outcome depends
		// on what BoxHelper.list does with it.
		return list.size() > 0;
	}

	@Override
	public List list(String parentId, String folderName) throws com.box.a.d.a_2, com.box.b.b.a_2,
			JSONException {
		return BoxHelper.list(mCloudPagerApp, mAESKey, parentId, folderName);
	}
	
	@Override
	public CloudInfo update(String fileName, String parentId, String fileId,
			byte[] content) {
		return BoxHelper.update(mCloudPagerApp, mAESKey, fileName, parentId, fileId, content);
	}

	@Override
	public void rename(String fileId, String fileName,
			boolean isFolder) {
		BoxHelper.rename(mCloudPagerApp, mAESKey, fileId, fileName, isFolder);
	}

	@Override
	public byte[] download(String fileId) {
		return BoxHelper.getFileContent(mCloudPagerApp, mAESKey, fileId);
	}

	@Override
	public byte[] getRawContentsInTextViewerMode(String fileId) {
		return BoxHelper.getFileContent(mCloudPagerApp, mAESKey, fileId);
	}

	@Override
	public CloudInfo newEmptyFile(String parentId, String fileName, boolean isFolder, boolean overwrite, byte[] content) {
		return BoxHelper.newFile(mCloudPagerApp, mAESKey, parentId, fileName, isFolder, overwrite, content);
	}

	@Override
	public CloudInfo move(String fileId, String destFolderId) {
		return BoxHelper.move(mCloudPagerApp, fileId, destFolderId, mAESKey);
	}

	@Override
	public void signout() {
	  CONFIG.BOX.signout(mContext, mCloudPagerApp);
		Intents.restartApp(mContext);
	}

	@Override
	public void delete(String parentId, String fileId, boolean isFolder) {
		BoxHelper.delete(mCloudPagerApp, mAESKey, parentId, fileId, isFolder);
        // The Box delete runs first, then the base class's own delete handling.
        super.delete(parentId, fileId, isFolder);
	}

	@Override
	public CloudInfo queryByEncryptName(String parentId, String encryptName, boolean isFolder) {
		return BoxHelper.queryByEncryptedName(mContext, getClient(), mAESKey, parentId, encryptName, isFolder);
	}

	@Override
	public String getUserId(Context context) {
		return CONFIG.BOX.getUserId(context);
	}
	
	@Override
	public String getRootId(Context context) {
		return CONFIG.BOX.getRoot(context);
	}

	@Override
	public void addFileChangeEvent(String folderId, CloudInterface.OnFileChangeEvent onFileChangeEvent) {}

	@Override
	public boolean shouldUpdateContent() {
		return true;
	}

    @Override
    public void removeChangeEvents(String folderUid) {

    }

}
