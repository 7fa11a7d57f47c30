/*
 * Turns the app's own components on or off through the package manager, keyed by the class that
 * implements them. The shorter overloads pass DONT_KILL_APP so that the running process survives
 * the change. setComponentEnabled picks enable or disable from a boolean.
 */
package com.mivavan.cloudpager.signin;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentUtil {

	public static void disableComponent(Context context, Class componentClass) {
		disableComponent(context, componentClass, PackageManager.DONT_KILL_APP);
	}

	public static void disableComponent(Context context, Class componentClass,
			int flags) {
		// A null context or class makes the call a silent no-op rather than an exception.
		if (context != null && componentClass != null) {
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, componentClass),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, flags);
		}
	}

	public static void enableComponent(Context context, Class componentClass) {
		enableComponent(context, componentClass, PackageManager.DONT_KILL_APP);
	}

	public static void enableComponent(Context context, Class componentClass,
			int flags) {
		if (context != null && componentClass != null) {
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, componentClass),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, flags);
		}
	}

	public static void setComponentEnabled(Context context,
			Class componentClass, boolean isEnable) {
		if (isEnable) {
			enableComponent(context, componentClass);
		} else {
			disableComponent(context, componentClass);
		}
	}
}
