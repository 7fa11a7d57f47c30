/*
 * Shares the single item given to the constructor. A file is written to the temp directory, and a
 * single-share intent for it is started from doInBackground. A folder instead yields code 10 with
 * a files-only message. onPostExecute shows any error and releases the action mode when
 * getSafeActivity returns an activity.
 */
package com.mivavan.cloudpager.main;

import android.app.ProgressDialog;
import android.net.Uri;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.ShareUtils;

class ShareTask extends MainFragment.SafeAsyn<Void, Void, BaseReponseInfo> {
  ProgressDialog progressDialog;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog.setMessage(mainFragment.getString(R.string.please_wait_));
    this.progressDialog.show();
  }

  /**
   * The execute arguments are ignored; the item comes from the cloudInfo field.
   */
  protected BaseReponseInfo doInBackground(Void[] params) {
    BaseReponseInfo info = new BaseReponseInfo();
    info.responeCode = 0;

    try {
      if (!cloudInfo.isFolder) {
        Uri uri = Uri.fromFile(mainFragment.createOutputFile(
                mainFragment.mCloudModel, cloudInfo.uniqueId,
                cloudInfo.title, cloudInfo.mimeType, FileUtil
                        .getTempDirectory(mainFragment.getActivity())));
        mainFragment.startActivity(ShareUtils.getSingleShareIntent(
                mainFragment.getActivity(), "*/*", uri));
      } else {
        info.responeCode = 10;
        info.message = mainFragment.getString(R.string.only_support_share_files);
      }
      // Reached for folders too, but skipped when copying or starting the share throws.
      CONFIG.CACHE.setAutoTempDelete(mainFragment.getActivity());
    } catch (Throwable e) {
      // Code 10 marks both kinds of failure, so they differ only by message, which may be null for
      // an exception without one.
      info.responeCode = 10;
      info.message = e.getMessage();
      e.printStackTrace();
    }

    return info;
  }

  protected void onPostExecute(BaseReponseInfo info) {
    if (getSafeActivity() != null) {
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
      if (info.responeCode != 0) {
        mainFragment.showError(info.message);
      }
      mainFragment.releaseActionMode();
      super.onPostExecute(info);
    }
  }

  ShareTask(MainFragment fragment, CloudInfo info) {
    fragment.super();
    mainFragment = fragment;
    cloudInfo = info;
  }

  final MainFragment mainFragment;
  final CloudInfo cloudInfo;
}
