/*
 * Shows an indeterminate progress bar while refreshing and watches touches on the views passed to
 * addPullable. A drag counts only if it began while its view could not scroll further up. mStartY
 * is shared by all pullable views and holds the drag's start, or -1 for none.
 */
package com.mivavan.lib.pulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivavan.lib.pulltorefresh.library.listeners.OnRefreshListener;

/**
 * A progress bar shown while refreshing. A downward drag that starts while a pullable view is
 * scrolled to its top starts a refresh and calls the listener.
 */
public class PullToRefreshLayout extends FrameLayout implements View.OnTouchListener {
	private static final int PULL_DISTANCE_DP = 64;

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private float mStartY = -1;

	public PullToRefreshLayout(Context context) {
		super(context);
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		addView(progressBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Hidden until a refresh starts.
		setVisibility(View.GONE);
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	void addPullable(View view) {
		view.setOnTouchListener(this);
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press on a view that can still scroll up gives no start point, so that drag only
			// scrolls the view.
			mStartY = view.canScrollVertically(-1) ? -1 : event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Fires once the finger is more than 64 dp below its start, for example 128 pixels at
			// density 2. Resetting mStartY keeps one drag from firing twice.
			if (mStartY >= 0 && !mRefreshing
					&& event.getY() - mStartY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				mStartY = -1;
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefreshStarted(view);
				}
			}
			break;
		default:
			mStartY = -1;
		}
		// Returning false leaves the event to the view, so it still scrolls and clicks as usual.
		return false;
	}
}
