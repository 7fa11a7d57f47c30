/*
 * Clears the fragment's search flag when the search view closes; returning false leaves
 * SearchView's default close handling in place.
 */
package com.mivavan.cloudpager.main;

import android.support.v7.widget.SearchView;

class SearchCloseListener implements SearchView.OnCloseListener {
  public boolean onClose() {
    mainFragment.isSearching = false;
    return false;
  }

  SearchCloseListener(MainFragment fragment) {
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
