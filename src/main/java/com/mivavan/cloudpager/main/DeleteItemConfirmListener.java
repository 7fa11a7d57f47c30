package com.mivavan.cloudpager.main;

import android.content.DialogInterface;

class DeleteItemConfirmListener implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog,
                      int type) {
    // Only the positive button deletes. Any other button leaves the item alone.
    if (type == DialogInterface.BUTTON_POSITIVE) {
      listener.mainFragment.onDelete(listener.cloudInfo);
    }
  }

  DeleteItemConfirmListener(CloudItemMenuListener adapter) {
    this.listener = adapter;
  }

  final CloudItemMenuListener listener;
}
