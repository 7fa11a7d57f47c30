/*
 * Shares every checked item of the visible list. Each file is written to the temp directory and
 * its Uri collected, and all collected Uris go into one multi-share intent started from
 * doInBackground. Folders and failed items are left out and set result code 10. onPostExecute
 * shows the stored message and releases the action mode.
 */
package com.mivavan.cloudpager.main;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.ShareUtils;

import java.util.ArrayList;

class ShareMultiTask extends MainFragment.SafeAsyn<Void, Void, BaseReponseInfo> {
  ProgressDialog progressDialog;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog.setMessage(
            mainFragment.getString(R.string.please_wait_));
    this.progressDialog.show();
  }

  protected BaseReponseInfo doInBackground(Void[] params) {
    BaseReponseInfo info = new BaseReponseInfo();
    info.responeCode = 0;
    AbsListView lv = mainFragment.getcurVisibleView();
    SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();
    ArrayList<Uri> listUris = new ArrayList<Uri>();
    // Take three checked items: a file, a folder, and a file whose copy throws. This gives one
    // Uri, code 10, and the exception's message, because each later problem overwrites the earlier
    // message.
    for (int i = 0; i < checkedPositions.size(); i++) {
      if (!checkedPositions.valueAt(i))
        continue;
      CloudInfo cloudInfo = (CloudInfo) lv
              .getItemAtPosition(checkedPositions
                      .keyAt(i));

      try {
        if (!cloudInfo.isFolder) {
          Uri uri = Uri.fromFile(mainFragment
                  .createOutputFile(mainFragment.mCloudModel,
                          cloudInfo.uniqueId, cloudInfo.title,
                          cloudInfo.mimeType, FileUtil
                                  .getTempDirectory(mainFragment.getActivity())));
          listUris.add(uri);
        } else {
          info.responeCode = 10;
          info.message = mainFragment.getString(R.string.only_support_share_files);
        }
      } catch (Throwable e) {
        info.responeCode = 10;
        info.message = e.getMessage();
      }

    }
    // Called once after the loop, whatever happened to individual items.
    CONFIG.CACHE.setAutoTempDelete(mainFragment.getActivity());
    // The files that succeeded are still shared even when the result carries an error.
    if (listUris.size() != 0) {
      mainFragment.startActivity(ShareUtils.getMultiShareIntent(
              mainFragment.getActivity(), "*/*", listUris));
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

  ShareMultiTask(MainFragment fragment) {
    fragment.super();
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
