/*
 * Restarts loader 0 with the fragment as callbacks, so the current load is discarded and the
 * folder is queried again.
 */
package com.mivavan.cloudpager.main;

class ReloadRunnable implements Runnable {

  @Override
  public void run() {
    mainFragment.getLoaderManager().restartLoader(0, null, mainFragment);
  }

  ReloadRunnable(MainFragment fragment) {
    mainFragment = fragment;
  }

  final MainFragment mainFragment;
}
