/*
 * Sends popup-menu choices for one cloud item to MainFragment. Share, export, rename and edit run
 * at once. Delete first shows a confirmation dialog, and that dialog's listener reaches back
 * through this object's fields.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.FragmentUtil;

class CloudItemMenuListener implements PopupMenu.OnMenuItemClickListener {

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Ids not matched by any case fall through without action.
    switch (item.getItemId()) {
      case R.id.action_share:
        mainFragment.share(cloudInfo);
        break;
      case R.id.action_export:
        mainFragment.export(cloudInfo);
        break;
      case R.id.action_delete:
        // Deletion waits for confirmation. DeleteItemConfirmListener performs the delete on the positive
        // button.
        Activity activity = mainFragment.getActivity();
        Dialog dialog = FragmentUtil.getDialog(activity,
                mainFragment.getString(R.string.delete), activity.getString(R.string.do_you_want_to_delete_the_file_s_),
                mainFragment.getString(android.R.string.cancel), mainFragment.getString(android.R.string.ok),
                new DeleteItemConfirmListener(this));

        dialog.show();
        break;
      case R.id.action_rename:
        mainFragment.showRenameDialog(cloudInfo);
        break;
      case R.id.action_edit:
        mainFragment.addToWorking(cloudInfo);
        break;
    }
    // False is returned for every item, including the ids handled above, so PopupMenu sees the
    // click as not consumed.
    return false;
  }

  /**
   * DeleteItemConfirmListener reads both fields after the dialog closes, so they are fixed here.
   */
  CloudItemMenuListener(MainFragment fragment, CloudInfo info) {
    mainFragment = fragment;
    this.cloudInfo = info;
  }

  final MainFragment mainFragment;
  final CloudInfo cloudInfo;
}
