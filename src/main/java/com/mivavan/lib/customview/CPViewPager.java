package com.mivavan.lib.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo viewer.
 */
public class CPViewPager extends ViewPager {
	public CPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
