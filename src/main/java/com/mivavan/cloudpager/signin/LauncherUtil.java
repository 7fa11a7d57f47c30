/*
 * Keeps one of three SigninActivity subclasses enabled, chosen by an integer stored under
 * pre_key_app_icon. getLaunchId reads that integer, or 0 when it is unset. getLaunchClass maps it
 * to a class, and setLauncher switches the enabled class and then saves the new id.
 */
package com.mivavan.cloudpager.signin;

import android.content.Context;

import com.mivavan.cloudpager.R;
import com.mivavan.util.PrefUtils;

public class LauncherUtil {

	public static Class getLaunchClass(Context context){
		Class classLaunch = LauncherDefault.class;
		switch (getLaunchId(context)) {
		case 1:
			classLaunch = LauncherCalcu.class;
			break;
		case 2:
			classLaunch = LauncherExplr.class;
			break;
		default:
			break;
		}
		// Re-enabling here covers the case where the stored id and the enabled component have
		// drifted apart, so the class handed back is enabled before a caller uses it.
		ComponentUtil.setComponentEnabled(context, classLaunch, true);
		return classLaunch;
	}
	
	public static int getLaunchId(Context context){
		return PrefUtils.getInt(context, R.string.pre_key_app_icon, 0);
	}

	public static void setLauncher(Context context, int launchId) {
		// A repeated id returns without touching components or preferences. Any id other than 1 or
		// 2, such as 5, takes the default branch but is stored as given.
		if (getLaunchId(context) != launchId) {
			
			switch (launchId) {
			case 1:{
				ComponentUtil.enableComponent(context, LauncherCalcu.class);
				ComponentUtil.disableComponent(context, LauncherDefault.class);
				ComponentUtil.disableComponent(context, LauncherExplr.class);
			}
				break;

			case 2:{
				ComponentUtil.enableComponent(context, LauncherExplr.class);
				ComponentUtil.disableComponent(context, LauncherDefault.class);
				ComponentUtil.disableComponent(context, LauncherCalcu.class);
			}
				break;
			default:{
				ComponentUtil.enableComponent(context, LauncherDefault.class);
				ComponentUtil.disableComponent(context, LauncherCalcu.class);
				ComponentUtil.disableComponent(context, LauncherExplr.class);
			}
				break;
			}
			// Saved only after the components are switched, so getLaunchId matches the new setup.
			PrefUtils.setInt(context, R.string.pre_key_app_icon, launchId);
			
		}
	}
}
