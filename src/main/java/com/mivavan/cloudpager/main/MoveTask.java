/*
 * Moves each id in mMovedUniqueIDs to destinationID through the fragment's cloud model in the
 * background. It then clears the list, refreshes the options menu, reports an error if any move
 * failed, and reloads content when the model asks for it. Cancellation goes to onCancelled
 * instead, which clears the list and refreshes the menu but reports nothing.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.mivavan.cloudpager.R;

import java.util.ArrayList;
import java.util.Iterator;

class MoveTask extends MainFragment.SafeAsyn<Void, Void, Boolean> {
  ProgressDialog progressDialog;
  String msg;

  protected void onPreExecute() {
    this.progressDialog = new ProgressDialog(mainFragment.getActivity());
    this.progressDialog
        .setMessage(mainFragment.getString(R.string.moving_));
    this.progressDialog.show();
  }

  protected Boolean doInBackground(Void[] params) {
    boolean flag = true;
    // With no model, the list is not touched and the result is true.
    if (mainFragment.mCloudModel != null) {
      Iterator iterator = mainFragment.mMovedUniqueIDs
          .iterator();
      while (iterator.hasNext()) {
        String movingUniqueID = (String) iterator.next();
        try {
          // An id equal to the destination, ignoring case, is skipped, so an item is never moved
          // onto itself. After cancellation the loop keeps iterating but moves nothing.
          if (!isCancelled()
              && !movingUniqueID
              .equalsIgnoreCase(destinationID))
            mainFragment.mCloudModel.onMove(
                mainFragment.getCurrentCloud().uniqueId,
                movingUniqueID, destinationID);
        } catch (Throwable e) {
          // A failure does not stop the loop: later ids are still moved, and only the last
          // failure's message is kept.
          msg = e.getMessage();
          flag = false;
        }
      }
    }
    return Boolean.valueOf(flag);
  }

  protected void onCancelled() {
    Activity activity = getSafeActivity();
    // Unlike in onPostExecute, the dialog is dismissed even when the activity is gone.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (activity != null) {
      mainFragment.mMovedUniqueIDs = new ArrayList<>();
      activity.invalidateOptionsMenu();
    }

  }

  protected void onPostExecute(Boolean success) {

    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();

      if (progressDialog != null
          && progressDialog.isShowing())
        progressDialog.dismiss();
      mainFragment.mMovedUniqueIDs = new ArrayList();
      if (!success.booleanValue()) {
        // Falls back to the generic error text when the exception carried no message.
        if (TextUtils.isEmpty(msg)) {
          msg = activity.getString(R.string.common_error);
        }
        mainFragment.showError(msg);
      }

      if (mainFragment.mCloudModel != null && mainFragment.mCloudModel.shouldUpdateContent()) {
        mainFragment.mLoader.onContentChanged();
      }
    }
  }

  MoveTask(MainFragment fragment, String uniqueID) {
    fragment.super();
    mainFragment = fragment;
    destinationID = uniqueID;
  }

  final MainFragment mainFragment;
  final String destinationID;
}
