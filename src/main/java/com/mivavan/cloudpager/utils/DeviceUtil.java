/*
 * Static helpers that query the device: its Settings.Secure ANDROID_ID, whether external storage
 * is mounted, whether it has a camera, and the default display size.
 */
package com.mivavan.cloudpager.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

public class DeviceUtil {

	public static String getUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean hasSDCard() {
		// Only the MEDIA_MOUNTED state counts, so storage mounted read-only reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static Point getScreenSize(Context context) {
		// The Point is filled in place by getSize.
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}
}
