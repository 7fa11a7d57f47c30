/*
 * Listens for the import broadcast. When a loader exists, it reloads the fragment's content and
 * action bar. It then shows the message extra as an error if the success extra is false.
 */
package com.mivavan.cloudpager.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.Logging;

class ImportReceiver extends BroadcastReceiver {
  public void onReceive(Context context,
                        Intent intent) {

    String action = intent.getAction();
    Logging.print("action " + action);
    // The action is compared ignoring case; any other action is only logged.
    if (CONFIG.BROADCAST.ACTION_IMPORT
        .equalsIgnoreCase(action)) {
      if (mainFragment.mLoader != null) {
        mainFragment.mLoader.onContentChanged();
        mainFragment.setActionBar();
      }
      // A missing success extra defaults to false, so such a broadcast is shown as an error
      // carrying whatever message it has, possibly null.
      boolean isSuccess = intent.getBooleanExtra(
          CONFIG.BROADCAST.EXTRA_IS_SUCCESS, false);
      String msg = intent
          .getStringExtra(CONFIG.BROADCAST.EXTRA_MSG);

      if (!isSuccess) {
        mainFragment.showError(msg);
      }
    }
  }

  ImportReceiver(MainFragment fragment) {
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
