/*
 * Collects a target group, view ids and a listener through chained calls, then wires them into a
 * PullToRefreshLayout when setup runs; nothing is applied before setup.
 */
package com.mivavan.lib.pulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.lib.pulltorefresh.library.listeners.OnRefreshListener;

/**
 * Sets up a PullToRefreshLayout: from(activity).insertLayoutInto(group)
 * .theseChildrenArePullable(ids).listener(listener).setup(layout).
 */
public class ActionBarPullToRefresh {
	private final Activity mActivity;
	private ViewGroup mViewGroup;
	private int[] mPullableIds;
	private OnRefreshListener mListener;

	private ActionBarPullToRefresh(Activity activity) {
		mActivity = activity;
	}

	public static ActionBarPullToRefresh from(Activity activity) {
		return new ActionBarPullToRefresh(activity);
	}

	public ActionBarPullToRefresh insertLayoutInto(ViewGroup viewGroup) {
		mViewGroup = viewGroup;
		return this;
	}

	public ActionBarPullToRefresh theseChildrenArePullable(int... ids) {
		mPullableIds = ids;
		return this;
	}

	public ActionBarPullToRefresh listener(OnRefreshListener listener) {
		mListener = listener;
		return this;
	}

	public void setup(PullToRefreshLayout layout) {
		layout.setOnRefreshListener(mListener);
		if (mViewGroup != null) {
			// The layout is added at full width and its own height. With no group it is not added
			// anywhere here.
			mViewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (mPullableIds != null) {
			for (int id : mPullableIds) {
				// Ids are looked up in the group when one was given, else in the whole activity,
				// and ids that find no view are skipped.
				View view = mViewGroup != null ? mViewGroup.findViewById(id) : mActivity.findViewById(id);
				if (view != null) {
					layout.addPullable(view);
				}
			}
		}
	}
}
