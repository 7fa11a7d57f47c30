/*
 * Downloads one cloud item into the working folder in the background, then opens it, records it in
 * the database and starts WorkingService on its path. onPreExecute shows a cancelable progress
 * dialog and doInBackground stores the created file in the file field. onPostExecute reads that
 * field on the UI thread, so it depends on doInBackground having run first.
 */
package com.mivavan.cloudpager.main;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.service.WorkingService;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;

import java.io.File;

class AddToWorkingTask extends MainFragment.SafeAsyn<CloudInfo, Void, Boolean> {
  ProgressDialog progressDialog;
  /**
   * Stays null when createOutputFile throws, and onPostExecute treats that as failure.
   */
  File file = null;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog.setMessage(mainFragment
        .getString(R.string.please_wait_));
    this.progressDialog.setCancelable(true);
    this.progressDialog.show();
  }

  protected Boolean doInBackground(CloudInfo[] params) {
    boolean success = true;
    try {
      CloudInfo cloudInfo = params[0];
      file = mainFragment.createOutputFile(mainFragment.mCloudModel,
              cloudInfo.uniqueId, cloudInfo.title, cloudInfo.mimeType,
              CONFIG.WORKING_DIR.getWorkingFolder(mainFragment.getActivity()));
    } catch (Throwable e) {
      success = false;
    }
    return Boolean.valueOf(success);
  }

  protected void onPostExecute(Boolean success) {
    FragmentActivity activity = mainFragment.getActivity();
    if (activity != null) {
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
      // A caught exception or a null file both count as failure, and then nothing is opened,
      // recorded or started.
      if (!success.booleanValue() || file == null) {
        mainFragment.showError(mainFragment
                .getString(R.string.common_error));
      } else {
        FileUtil.openFile(activity, file);
        DBHelper db = DBHelper.getInstance(activity);
        // The stored ids come from the constructor's cloudInfo field, not from the params array
        // read in doInBackground.
        db.insertWorkingFile(file.getAbsolutePath(), cloudInfo.uniqueId, cloudInfo.parentUniqueId, false);

        WorkingService.start(activity, file.getAbsolutePath());
      }
      // When the fragment has no activity, this call is skipped along with everything else.
      super.onPostExecute(success);
    }
  }

  AddToWorkingTask(MainFragment fragment, CloudInfo info) {
    fragment.super();
    mainFragment = fragment;
    cloudInfo = info;
  }

  final MainFragment mainFragment;
  final CloudInfo cloudInfo;
}
