/*
 * Groups the callback interfaces used between cloud models, loaders, adapters and screens,
 * covering connection results, file and folder changes, sign-out and taps inside list rows.
 */
package com.mivavan.cloudpager.cloud;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import com.mivavan.cloudpager.model.AccountInfo;

public class CloudInterface {

    public interface CloudConnectionCallbacks {
        void onCloudConnected(AccountInfo accountInfo);

        void onCloudConnectionFailed(String error);
    }

    public static interface OnFileChangeEvent {
        void onFileChange();
    }

    public static interface OnSignout {
        void onSignOut(Activity activity);
    }

    /**
     * CloudFolderLoader registers this per folder id so that a change reloads that folder.
     */
    public static interface OnFolderChangeEvent {
        void onFolderChange();
    }
    
    public static interface OnInnerClickListner {
    	/**
    	 * CloudFolderListAdapter calls this for its more button, passing itself, the tapped view,
    	 * the row position and the item.
    	 */
    	void onInnerClick(BaseAdapter adapter, View clickedView, int position, CloudInfo cloudInfo);
	}
}
