/*
 * Handles the multi-delete confirmation: the positive button calls onDeleteMulti, and any other
 * button ends the action mode without deleting.
 */
package com.mivavan.cloudpager.main;

import android.content.DialogInterface;
import android.view.ActionMode;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog,
                      int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      mainFragment.onDeleteMulti();
    } else
      mode.finish();
  }

  DeleteConfirmListener(MainFragment fragment, ActionMode mode) {
    this.mainFragment = fragment;
    this.mode = mode;
  }

  final MainFragment mainFragment;
  final ActionMode mode;
}
