/*
 * Deletes every checked row of the fragment's visible list in the background while a "deleting"
 * progress dialog is shown. onPreExecute opens the dialog, doInBackground walks the checked
 * positions and calls the cloud model's delete for each, and onPostExecute or onCancelled closes
 * the dialog, reloads the list and ends the selection action mode. A failed delete does not stop
 * the loop; it only makes the task report an error afterwards.
 */
package com.mivavan.cloudpager.main;

import android.app.ProgressDialog;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;

class DeleteMultiTask extends MainFragment.SafeAsyn<Void, Void, Boolean> {
	final MainFragment fragment;
	private ProgressDialog progressDialog;

	DeleteMultiTask(MainFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected Boolean doInBackground(Void... nothing) {
		boolean result = true;
		if (fragment.mCloudModel != null) {
			AbsListView listView = fragment.getcurVisibleView();
			SparseBooleanArray selectedItemPositions = listView.getCheckedItemPositions();
			// The array can hold false entries for rows that were unchecked, so only true values
			// are deleted. For example, {2:true, 5:false, 7:true} deletes the items at positions 2
			// and 7.
			for (int i = 0; i < selectedItemPositions.size(); i++) {
				if (selectedItemPositions.valueAt(i)) {
					// Cancelling stops before the next delete, but deletes already done stay done.
					if (isCancelled()) {
						break;
					} else {
						int position = selectedItemPositions.keyAt(i);
						try {
							CloudInfo cloudInfo = (CloudInfo) listView
									.getItemAtPosition(position);
							fragment.mCloudModel.delete(cloudInfo.parentUniqueId,
									cloudInfo.uniqueId, cloudInfo.isFolder);
						} catch (Throwable throwable) {
							// One failure marks the whole batch as failed, but the remaining items
							// are still tried.
							result = false;
						}
					}
				}
			}
		}
		// This is true when mCloudModel is null, because then nothing was attempted.
		return result;
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The list is reloaded even on cancel, since some items may already be gone.
		fragment.mLoader.onContentChanged();
		if (fragment.mActionMode != null) {
			fragment.mActionMode.finish();
		}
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
			if (fragment.mCloudModel != null && fragment.mCloudModel.shouldUpdateContent())
				fragment.mLoader.onContentChanged();
			if (fragment.mActionMode != null) {
				fragment.mActionMode.finish();
			}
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
