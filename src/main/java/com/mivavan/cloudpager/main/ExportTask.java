/*
 * Exports one item, passed as the execute argument, to the export folder in the background.
 * Afterwards it shows either an error or a finished dialog naming the export root. The progress
 * dialog is dismissed in onPostExecute, and all UI steps there are skipped when getSafeActivity
 * returns null.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FragmentUtil;

class ExportTask extends MainFragment.SafeAsyn<CloudInfo, Void, Boolean> {
  ProgressDialog progressDialog;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog.setMessage(mainFragment
        .getString(R.string.please_wait_));
    this.progressDialog.show();
  }

  protected Boolean doInBackground(CloudInfo[] params) {
    boolean success = true;
    try {
      // Only the first argument is used. An empty params array throws inside the try and is
      // reported as failure.
      CloudInfo cloudInfo = params[0];
      mainFragment.createOutputFile(mainFragment.mCloudModel,
              cloudInfo.uniqueId, cloudInfo.title, cloudInfo.mimeType, CONFIG.EXPORT
                      .getExportFolder(mainFragment.getActivity()));
    } catch (Throwable e) {
      success = false;
    }
    return Boolean.valueOf(success);
  }

  protected void onPostExecute(Boolean success) {
    Activity activity = getSafeActivity();
    if (activity != null) {
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
      if (!success.booleanValue()) {
        mainFragment.showError(mainFragment
                .getString(R.string.common_error));
      } else {
        // The message names the export root, not the per-item folder passed to createOutputFile.
        String folder = CONFIG.EXPORT.getExportRoot(activity).getAbsolutePath();
        Dialog dialog = FragmentUtil.getDialog(activity,
                mainFragment.getString(R.string.finished), String.format(
                        mainFragment.getString(R.string.export_finish_message), folder),
                "", mainFragment.getString(android.R.string.ok), null);

        dialog.show();
      }
      super.onPostExecute(success);
    }
  }

  ExportTask(MainFragment fragment) {
    fragment.super();
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
