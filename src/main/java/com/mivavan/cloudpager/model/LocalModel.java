/*
 * Implements CloudModel on device storage, with files under the local cloud folder from
 * CONFIG.LOCAL and file operations handed to LocalHelper with the model's AES key. connnect needs
 * no network: it requires an SD card and reports the account that DBHelper holds for the device
 * UID, marking a new user when there is none. Only one FileObserver is kept at a time;
 * addFileChangeEvent replaces any earlier one and removeChangeEvents stops it. signout clears the
 * local configuration and restarts the app.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.content.Context;
import android.os.FileObserver;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.LocalHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Intents;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LocalModel extends CloudModel {

	/**
	 * The two constructors differ only in the call made after super, and neither keeps the value
	 * that call returns.
	 */
	public LocalModel(CloudPagerApp pagerApp, byte[] aesKey, Context context, String localRoot){
		super(pagerApp, aesKey, context);
		FileUtil.getDirectory(context, localRoot);
	}
	
	public LocalModel(CloudPagerApp pagerApp, byte[] aesKey, Context context){
		super(pagerApp, aesKey, context);
		CONFIG.LOCAL.getLocalCloud(context);
	}

	private FileObserver mFileObserver;
	
	@Override
	public void addFileChangeEvent(String prefix, final CloudInterface.OnFileChangeEvent fc) {
		// The previous observer is stopped first, so no more than one watches at a time.
		if( mFileObserver != null ){
			mFileObserver.stopWatching();
			mFileObserver = null;
		}
		mFileChangeEvent = fc;
		// The FileObserver(String) constructor watches all event types on the given path. Every
		// event triggers onFileChange, whatever its type or path.
		mFileObserver = new FileObserver(prefix) {
			
			@Override
			public void onEvent(int event, String path) {
				if(mFileChangeEvent != null ) 
					mFileChangeEvent.onFileChange();
			}
		};
		mFileObserver.startWatching();
	}

	@Override
	public void connnect(Activity activity, CloudInterface.CloudConnectionCallbacks callback) {
		// Without an SD card the failure is reported and no account lookup happens.
		if( !DeviceUtil.hasSDCard()){
			if( callback != null )
				callback.onCloudConnectionFailed(mContext.getString(R.string.missing_sdcard));
			return;
		}
		AccountInfo data = DBHelper.getInstance(mContext).getAccount(mContext, DeviceUtil.getUID(mContext));
		// An account missing from the database means a new user. cloudtype 2 matches getCloudType,
		// and userId is always set to the device UID whatever the stored record held.
		if( data == null ){
			data = new AccountInfo();
			data.isNewUser = true;
		}else {
			data.isNewUser = false;
		}
		data.cloudtype = 2;
		data.userId=DeviceUtil.getUID(mContext);
		data.displayName = mContext.getString(R.string.local);

		if( callback != null )
			callback.onCloudConnected(data);
	}

	@Override
	public void delete(String parentId, String node, boolean isFolder) {
		LocalHelper.delete(mContext, node);
		super.delete(parentId, node, isFolder);
	}

	@Override
	public byte[] download(String id) {
		return LocalHelper.download(id, mAESKey);
	}

	@Override
	public String getCloudName() {
		return mContext.getString(R.string.local);
	}

	@Override
	public int getCloudType() {
		return 2;
	}

	@Override
	public byte[] getRawContentsInTextViewerMode(String id) {
		return download(id);
	}

	@Override
	public String getRootId(Context context) {
		return CONFIG.LOCAL.getLocalCloud(context).getAbsolutePath();
	}

	@Override
	public String getUserId(Context context) {
		return CONFIG.LOCAL.getUserId(context);
	}

	@Override
	public boolean havingDataInCloud() {
		// Always false for local storage.
		return false;
	}

	@Override
	public ArrayList list(String folderId, String name) {
		return LocalHelper.list(folderId, mAESKey);
	}

	@Override
	public CloudInfo move(String node, String newParent) {
		return LocalHelper.move(mContext, node, newParent);
	}

	@Override
	public CloudInfo newEmptyFile(String parent, String newfile,
			boolean isFolder, boolean overwrite, byte [] content) {
		return LocalHelper.newFile(mContext, parent, newfile, isFolder, mAESKey, overwrite, content);
	}

	@Override
	public CloudInfo queryByEncryptName(String parent, String name,
			boolean isFolder) {
		CloudInfo result = null;

		// The name is used directly as the child's file name under parent. A match needs the file
		// to exist and its directory state to equal isFolder; for example, a plain file asked for
		// with isFolder true gives null. An empty name also gives null.
		if( !TextUtils.isEmpty(name) ){
			File file = new File(parent, name);
			if( file.exists() && isFolder == file.isDirectory()){
				result = new CloudInfo(file, mAESKey);
			}
		}

		return result;
	}

	@Override
	public void removeChangeEvents(String folderId) {
		if( mFileObserver != null ){
			mFileObserver.stopWatching();
			mFileObserver = null;
		}
	}

	@Override
	public void rename(String node, String newName, boolean isFolder) {
		LocalHelper.rename(mContext, node, newName,isFolder, mAESKey);
	}

	@Override
	public boolean shouldUpdateContent() {
		return true;
	}
	@Override
	public void signout() {
		// The sign-in flag and the local config are cleared, and the file monitor is invalidated,
		// before the restart, so the restarted app does not find a signed-in local account.
		CONFIG.LOCAL.setSignin(mContext, false);
		CONFIG.LOCAL.deleteLocalConfig(mContext);
		CONFIG.IMPORT.invalidFileMonitor(mContext);
		Intents.restartApp(mContext);
	}

	@Override
	public CloudInfo update(String title, String parentId, String node,
			byte[] content) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Only node and content are used; title and parentId are ignored for local storage.
		return LocalHelper.update(mAESKey, node, content);
	}
}
