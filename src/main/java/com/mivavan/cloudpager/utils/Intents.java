/*
 * Static helpers for starting screens. They open an activity with optional extras and can finish
 * the caller, restart the app at its launch class in a fresh task, or open the file chooser for a
 * result.
 */
package com.mivavan.cloudpager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivavan.cloudpager.filechooser.FileChooserActivity;
import com.mivavan.cloudpager.signin.LauncherUtil;

public class Intents {

	public static void startActivity(Activity activity, Class<?> cls, Bundle extras, boolean finish) {
		Intent intent = new Intent(activity, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		activity.startActivity(intent);
		// Finishing after the start takes the caller off the back stack, so Back from the new
		// screen does not return to it.
		if (finish) {
			activity.finish();
		}
	}

	/**
	 * Clears the app's task and opens the launcher screen. Also called from services.
	 */
	public static void restartApp(Context context) {
		Intent intent = new Intent(context, LauncherUtil.getLaunchClass(context));
		// NEW_TASK is needed when the context is not an activity. CLEAR_TASK, which works only
		// together with NEW_TASK, drops every activity already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * The chosen files come back in the extra "com.mivavan.cloudpager.filechooser.extra_paths".
	 */
	public static void pickFile(Fragment fragment, int requestCode) {
		// The result arrives in this fragment's onActivityResult under requestCode.
		fragment.startActivityForResult(new Intent(fragment.getActivity(), FileChooserActivity.class), requestCode);
	}
}
