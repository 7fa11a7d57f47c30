/*
 * Deletes one given cloud item in the background behind a "deleting" progress dialog, then closes
 * the dialog, shows a generic error if the delete threw, and reloads the list. Unlike the
 * multi-select delete, it reloads the list every time and does not touch the action mode.
 */
package com.mivavan.cloudpager.main;

import android.app.ProgressDialog;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;

class DeleteTask extends MainFragment.SafeAsyn<Void, Void, Boolean> {
	final MainFragment fragment;
	final CloudInfo cloudInfo;
	private ProgressDialog progressDialog;

	DeleteTask(MainFragment fragment, CloudInfo cloudInfo) {
		fragment.super();
		this.fragment = fragment;
		this.cloudInfo = cloudInfo;
	}

	@Override
	protected Boolean doInBackground(Void... nothing) {
		boolean result = true;
		if (fragment.mCloudModel != null) {
			try {
				// Any Throwable from the model becomes a false result, which onPostExecute turns
				// into the common error message.
				fragment.mCloudModel.delete(cloudInfo.parentUniqueId, cloudInfo.uniqueId,
						cloudInfo.isFolder);
			} catch (Throwable throwable) {
				result = false;
			}
		}
		// This is true without any call when mCloudModel is null.
		return result;
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The list is reloaded on cancel too, because the delete may already have run.
		fragment.mLoader.onContentChanged();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (getSafeActivity() != null) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!result) {
				fragment.showError(fragment.getString(R.string.common_error));
			}

			//refresh list
			fragment.mLoader.onContentChanged();
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(fragment.getActivity());
		progressDialog.setMessage(fragment.getString(R.string.deleting_));
		progressDialog.show();
		super.onPreExecute();
	}

}
