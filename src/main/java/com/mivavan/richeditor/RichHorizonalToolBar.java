/*
 * Horizontal scrolling toolbar that reflects the editor's formatting state: after inflation it
 * indexes the tagged children of its ex_container layout by tag text, and onStateChanged later
 * marks the matching child selected or not.
 */
package com.mivavan.richeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mivavan.cloudpager.R;

import java.util.HashMap;

public class RichHorizonalToolBar extends HorizontalScrollView {
	 
	HashMap mViewMap = new HashMap();
	
	public RichHorizonalToolBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	public RichHorizonalToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public RichHorizonalToolBar(Context context) { 
		super(context);
		init(context, null, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		 
		final LinearLayout container = (LinearLayout) findViewById(R.id.ex_container);
		// Untagged children are not indexed; if two children share a tag, the later one replaces
		// the earlier.
		int n = container.getChildCount();
		for (int i = 0; i < n; i++) {
			View v = container.getChildAt(i);
			if(v.getTag() != null){
				mViewMap.put(v.getTag().toString(), v);
			}
		}
		   
	}
	public void onStateChanged(final String action, final boolean state) {
		// Posted so the selection change runs on the view's thread whatever thread calls this; an
		// action with no matching tag is ignored.
		post(new Runnable() {
			@Override
			public void run() {
				View v = (View) mViewMap.get(action);
				if (v != null) {
					v.setSelected(state);
				}
			}
		});
	}
}
