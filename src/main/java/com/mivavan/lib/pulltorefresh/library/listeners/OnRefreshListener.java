package com.mivavan.lib.pulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** Called when the user has pulled the given view down. */
	void onRefreshStarted(View view);
}
