/*
 * Handles the rename dialog for one cloud item. The positive button renames it on a pool thread
 * using the typed text and the item's folder flag. Success ends the action mode and reloads the
 * list when the model asks for it. A failure shows the exception message and leaves the action
 * mode open. Any other button only ends the action mode.
 */
package com.mivavan.cloudpager.main;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;

import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.FragmentUtil;

class RenameDialogListener implements FragmentUtil.OnDialogEditextListener {
	final MainFragment fragment;
	final CloudInfo cloudInfo;

	RenameDialogListener(MainFragment fragment, CloudInfo cloudInfo) {
		this.fragment = fragment;
		this.cloudInfo = cloudInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, final Editable editable) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (fragment.mCloudModel != null) {
				(fragment.new SafeAsyn<Void, Void, BaseReponseInfo>() {

					@Override
					protected BaseReponseInfo doInBackground(Void... params) {
						try {
							fragment.mCloudModel.rename(cloudInfo.uniqueId, editable
									.toString(), cloudInfo.isFolder);
							return new BaseReponseInfo(0, "");
						} catch (Throwable throwable) {
							// Code 10 with the exception message marks failure; code 0 marks
							// success.
							return new BaseReponseInfo(10, throwable.getMessage());
						}
					}

					@Override
					protected void onPostExecute(BaseReponseInfo baseReponseInfo) {
						if (getSafeActivity() != null) {
							// On failure the action mode is left open, so the selection stays in
							// place.
							if (baseReponseInfo.responeCode != 0) {
								fragment.showError(baseReponseInfo.message);
							} else {
								// refresh list
								if (fragment.mActionMode != null) {
									fragment.mActionMode.finish();
								}
								if (fragment.mCloudModel.shouldUpdateContent())
									fragment.mLoader.onContentChanged();
							}
						}
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

		} else {
			// Cancel or neutral closes the selection mode without renaming.
			if (fragment.mActionMode != null) {
				fragment.mActionMode.finish();
			}
		}
	}
}
