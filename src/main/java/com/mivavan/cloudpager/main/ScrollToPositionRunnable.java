/*
 * When run, selects a stored position in the list the fragment currently has visible, looking that
 * view up at run time.
 */
package com.mivavan.cloudpager.main;

class ScrollToPositionRunnable implements Runnable {
	final MainFragment fragment;
	final int position;

	ScrollToPositionRunnable(MainFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void run() {
		fragment.getcurVisibleView().setSelection(position);
	}
}
