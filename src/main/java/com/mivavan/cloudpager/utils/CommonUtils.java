/*
 * Stateless Android helpers: HTML-to-text conversion, theme and package lookups, staggered entry
 * animations for list and grid rows, popup menus and a connectivity check. Each method works only
 * from its arguments and the given Context.
 */
package com.mivavan.cloudpager.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

public class CommonUtils {
	/**
	 * Falls back to the raw input when Html.fromHtml yields an empty result. Otherwise markup is
	 * stripped, so "<b>Hi</b>" becomes "Hi".
	 */
	public static String getHtmlFromText(String text) {
		Spanned spanned = Html.fromHtml(text);

		if (spanned != null) {
			if (spanned.length() != 0) {
				text = spanned.toString();
			}
		}
		return text;
	}

	public static int getActionBarHeight(Context context) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		// Reads the theme's actionBarSize in pixels, giving 0 when the theme defines none; the
		// TypedArray must be recycled after reading.
		int actionBarSize = (int) a.getDimension(0, 0);
		a.recycle();
		return actionBarSize;
	}

	public static long getFirstInstallTime(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		long time = 0;
		// For an unknown package the current time is returned instead, so the result is never left
		// at 0.
		try {
			time = manager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			time = System.currentTimeMillis();
		}
		return time;
	}

	public static void listAnimation(ListView list, View view, int position) {
		// Duration grows by 100 ms per row away from the first visible row and is capped at 500.
		// For example, position 7 with row 4 first visible gives 300 ms.
		int timeDelay = (Math.abs(position - list.getFirstVisiblePosition())) * 100;
		timeDelay = timeDelay > 500 ? 500 : timeDelay;
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		set.addAnimation(animation);

		animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, 0.5f, 0.5f);
		set.addAnimation(animation);

		set.setDuration(timeDelay);
		set.setFillAfter(true);

		view.startAnimation(set);
	}

	public static void gridAnimation(GridView grid, View view, int position) {
		// Row plus column index, times 100, capped at 500, so cells fade in as a diagonal wave.
		// With 3 columns, position 7 is row 2, column 1, which gives 300 ms.
		int timeDelay = ((position % grid.getNumColumns()) + (position / grid
				.getNumColumns())) * 100;
		timeDelay = timeDelay > 500 ? 500 : timeDelay;
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		set.addAnimation(animation);

		animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, 0.5f, 0.5f);
		set.addAnimation(animation);

		set.setDuration(timeDelay);
		set.setFillAfter(true);

		view.startAnimation(set);
	}

	public static void showPopupMenu(final Context context, View anchor,
			int resMenu, PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu popup = new PopupMenu(context, anchor);
		popup.getMenuInflater().inflate(resMenu, popup.getMenu());
		popup.show();
		popup.setOnMenuItemClickListener(listener);
	}

	public static boolean isConnnectedNetwork(Context context) {
		boolean connected = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result stays false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			connected = info.isConnected();
		}

		return connected;
	}
}
