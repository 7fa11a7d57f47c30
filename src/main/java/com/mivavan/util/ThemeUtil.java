package com.mivavan.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ThemeUtil {
	/** The resource id a theme attribute points to, 0 if the theme does not set it. */
	public static int getResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	/** The color a theme attribute is set to, directly or through a color resource. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}
}
