/*
 * Applies the search text to the fragment's list as it is typed; submitting adds nothing further.
 */
package com.mivavan.cloudpager.main;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;

class SearchQueryListener implements SearchView.OnQueryTextListener {
  public boolean onQueryTextChange(String query) {
    // Filtering runs when either the new or the previous query is non-empty. Clearing "ab" to ""
    // filters with the empty string and still sets isSearching, while "" to "" is ignored.
    if ((!TextUtils.isEmpty(query))
        || (!TextUtils.isEmpty(mainFragment.mQuery))) {
      mainFragment.isSearching = true;
      mainFragment.mQuery = query;
      mainFragment.onFilter(mainFragment.mQuery);
    }
    return false;
  }

  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  SearchQueryListener(MainFragment fragment) {
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
