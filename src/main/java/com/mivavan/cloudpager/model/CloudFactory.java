/*
 * Maps an integer cloud type to a new CloudModel built with the app, AES key and context: 0 Google
 * Drive, 1 Dropbox, 2 local, 3 Box, 5 OneDrive. One overload reads the type from CONFIG.CLOUD; the
 * other takes it as an argument.
 */
package com.mivavan.cloudpager.model;

import android.content.Context;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.utils.CONFIG;

public class CloudFactory {
	
	private static CloudFactory INSTANCE;
	/**
	 * Created on first call and reused afterwards.
	 */
	public static CloudFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CloudFactory();
		}
		return INSTANCE;
	}

	public CloudModel newCloud(CloudPagerApp cloudPagerApp, Context context, byte[] AESKey) {
		CloudModel model = null;
		// The type saved in CONFIG picks the model, and a new instance is built on each call.
		int cloudType = CONFIG.CLOUD.getCurrentCloudType(context);
		switch (cloudType) {
		case 0:
			model = new GoogleDriveModel(cloudPagerApp, AESKey, context);
			break;
		case 1:
			model = new DropboxModel(cloudPagerApp, AESKey, context);
			break;
		case 2:
			model = new LocalModel(cloudPagerApp, AESKey, context);
			break;
		case 3:
			model = new BoxModel(cloudPagerApp, AESKey, context);
			break;
        case 5:
            model = new OneDriveModel(cloudPagerApp, AESKey, context);
            break;
		// Any other value, 4 included, yields null, which callers must handle.
		default:
			break;
		}
		
		return model;
	}
	
	/**
	 * Same mapping, but for a target type, so a model for a cloud other than the current one can
	 * be built.
	 */
	public CloudModel newCloud(CloudPagerApp cloudPagerApp, Context context, byte[] AESKey, int dstCloudType) {
		CloudModel model = null;
		switch (dstCloudType) {
		case 0:
			model = new GoogleDriveModel(cloudPagerApp, AESKey, context);
			break;
		case 1:
			model = new DropboxModel(cloudPagerApp, AESKey, context);
			break;
		case 2:
			model = new LocalModel(cloudPagerApp, AESKey, context);
			break;
		case 3:
			model = new BoxModel(cloudPagerApp, AESKey, context);
			break;
        case 5:
            model = new OneDriveModel(cloudPagerApp, AESKey, context);
            break;
		default:
			break;
		}

		return model;
	}
}
