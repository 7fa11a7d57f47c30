/*
 * Downloads one cloud item's content in the background and hands it to CONFIG.view together with
 * the item's title. The bytes are Base64-encoded so they can travel in the response's string
 * message, then decoded on the UI thread. A failure shows the exception message as a toast
 * instead.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.widget.Toast;

import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;

class OpenFileTask extends MainFragment.SafeAsyn<CloudInfo, Void, BaseReponseInfo> {
	final MainFragment fragment;
	String title;

	OpenFileTask(MainFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected BaseReponseInfo doInBackground(CloudInfo... info) {
		BaseReponseInfo response;
		try {
			// Only the first argument is used. The title is kept in a field so onPostExecute can
			// pass it on.
			title = info[0].title;
			response = new BaseReponseInfo(0, CryptUtil.BASE64Helper.encodeToString(
					fragment.mCloudModel.download(info[0].uniqueId)));
		} catch (Throwable throwable) {
			// Code 10 marks failure; onPostExecute checks only for a non-zero code.
			response = new BaseReponseInfo(10, throwable.getMessage());
		}
		return response;
	}

	@Override
	protected void onPostExecute(BaseReponseInfo response) {
		Activity context = getSafeActivity();
		if (context != null) {
			if (response.responeCode != 0) {
				Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
			} else {
				// This decodes what doInBackground encoded, giving back the downloaded bytes.
				CONFIG.view(context, title, CryptUtil.BASE64Helper.decode(response.message));
			}
		}
	}

}
