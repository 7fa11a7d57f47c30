/*
 * Handles the single-item delete confirmation by deleting the item held by the owning
 * CloudItemMenuListener, but only on the positive button; other buttons do nothing.
 */
package com.mivavan.cloudpager.main;

import android.content.DialogInterface;

class DeleteItemConfirmListener implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog,
                      int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      listener.mainFragment.onDelete(listener.cloudInfo);
    }
  }

  DeleteItemConfirmListener(CloudItemMenuListener listener) {
    this.listener = listener;
  }

  final CloudItemMenuListener listener;
}
