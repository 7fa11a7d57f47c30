/*
 * Gathers device values for a sign-in request at construction: an id from DeviceUtil, the local
 * string resource as the model, and the GCM id from CONFIG.
 */
package com.mivavan.cloudpager.signin;

import android.content.Context;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.DeviceUtil;

public class SigninRequestInfo {

	public String deviceId;
	public String uniqueId;
	public String deviceModel;
	public String gcmId;
	public SigninRequestInfo(Context context) {
		deviceId = DeviceUtil.getUID(context);
		deviceModel = context.getString(R.string.local);
		gcmId = CONFIG.GCM.getGCMId(context);
	}
	
}
