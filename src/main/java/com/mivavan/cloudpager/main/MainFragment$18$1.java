package com.mivavan.cloudpager.main;

import android.content.DialogInterface;

class MainFragment$18$1 implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog,
                      int type) {
    // Only the positive button deletes. Any other button leaves the item alone.
    if (type == DialogInterface.BUTTON_POSITIVE) {
      listener.mainFragment.onDelete(listener.cloudInfo);
    }
  }

  MainFragment$18$1(MainFragment$18 adapter) {
    this.listener = adapter;
  }

  final MainFragment$18 listener;
}
