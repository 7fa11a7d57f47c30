/*
 * Ties a CloudFolderLoader to MainFragment's UI. Content changes and forced loads turn the
 * pull-to-refresh spinner on, and stopping turns it off. Starting replaces the empty-view text
 * with the loading message, and every override then delegates to the superclass.
 */
package com.mivavan.cloudpager.main;

import android.content.Context;
import android.widget.TextView;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudFolderLoader;

class CloudLoader extends CloudFolderLoader {
  public void onContentChanged() {
    // The refresh layout may be absent, so each toggle is guarded; the empty view used in
    // onStartLoading has no such guard.
    if (mainFragment.mPullToRefreshLayout != null) {
      mainFragment.mPullToRefreshLayout.setRefreshing(true);
    }
    super.onContentChanged();
  }

  protected void onForceLoad() {
    if (mainFragment.mPullToRefreshLayout != null) {
      mainFragment.mPullToRefreshLayout.setRefreshing(true);
    }
    super.onForceLoad();
  }

  protected void onStartLoading() {

    ((TextView) (mainFragment.mEmtyView
        .findViewById(R.id.tv_Empty)))
        .setText(mainFragment.getString(R.string.loading));
    super.onStartLoading();
  }

  protected void onStopLoading() {
    if (mainFragment.mPullToRefreshLayout != null) {
      mainFragment.mPullToRefreshLayout.setRefreshing(false);
    }
    super.onStopLoading();
  }

  CloudLoader(MainFragment fragment, CloudPagerApp app, Context context,
                  String cloudUniqueId, String cloudTitle, String parentId) {
    super(app, context, cloudUniqueId, cloudTitle, parentId);
    // Kept so each callback can reach the fragment's views.
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
