package com.mivavan.cloudpager.main;

import android.support.v7.widget.SearchView;

class MainFragment$2 implements SearchView.OnCloseListener {
  public boolean onClose() {
    // Clears the search flag. Returning false lets the SearchView close itself as usual.
    mainFragment.isSearching = false;
    return false;
  }

  MainFragment$2(MainFragment fragment) {
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
