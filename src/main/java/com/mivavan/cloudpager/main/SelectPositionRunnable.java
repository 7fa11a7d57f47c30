package com.mivavan.cloudpager.main;

class SelectPositionRunnable implements Runnable {
	final MainFragment fragment;
	final int position;

	SelectPositionRunnable(MainFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void run() {
		// The visible list is looked up when this runs, not when it is created.
		fragment.getcurVisibleView().setSelection(position);
	}
}
