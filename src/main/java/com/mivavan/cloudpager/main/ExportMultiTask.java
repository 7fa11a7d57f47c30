/*
 * Exports every checked item of the visible list view to the export folder in the background. It
 * then shows a dialog naming the export root, or an error, and releases the action mode. The
 * selection is read from the list's checked positions inside doInBackground, at the moment the
 * background work runs.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FragmentUtil;

class ExportMultiTask extends MainFragment.SafeAsyn<Void, Void, Boolean> {
  ProgressDialog progressDialog;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog.setMessage(mainFragment.getString(R.string.please_wait_));
    this.progressDialog.show();
  }

  protected Boolean doInBackground(Void[] params) {
    boolean success;
    try {
      AbsListView lv = mainFragment.getcurVisibleView();
      SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();

      // checkedPositions can hold entries whose value is false, so each value is tested. For
      // example, {2:true, 5:false, 7:true} exports the items at 2 and 7. After cancellation, the
      // remaining items are skipped but the loop still runs to the end.
      for (int i = 0; i < checkedPositions.size(); i++) {
        if ((checkedPositions.valueAt(i)) && (!isCancelled())) {
          CloudInfo cloudInfo = (CloudInfo) lv
                  .getItemAtPosition(checkedPositions.keyAt(i));

          mainFragment.createOutputFile(mainFragment.mCloudModel,
                  cloudInfo.uniqueId, cloudInfo.title, cloudInfo.mimeType, CONFIG.EXPORT
                          .getExportFolder(mainFragment.getActivity()));
        }
      }
      // Reached only if no item threw. The first exception ends the loop, so later items are not
      // exported, and a cancelled run still reports true.
      success = true;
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
        String folder = CONFIG.EXPORT.getExportRoot(activity).getAbsolutePath();
        Dialog dialog = FragmentUtil.getDialog(activity,
            mainFragment.getString(R.string.finished), String.format(
                    mainFragment.getString(R.string.export_finish_message), folder),
            "", mainFragment.getString(android.R.string.ok), null);
        dialog.show();
      }
      // Runs after both success and failure, so selection mode ends either way.
      mainFragment.releaseActionMode();
      super.onPostExecute(success);
    }

  }

  ExportMultiTask(MainFragment fragment) {
    fragment.super();
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
