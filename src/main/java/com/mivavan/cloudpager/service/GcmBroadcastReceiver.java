/*
 * Passes each received broadcast intent on to GcmIntentService in this package by setting its
 * component and starting that service, then sets RESULT_OK as the broadcast result code.
 */
package com.mivavan.cloudpager.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		context.startService(intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
	}

}
