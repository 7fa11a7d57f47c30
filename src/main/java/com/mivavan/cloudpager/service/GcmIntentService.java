/*
 * Runs on the IntentService worker thread and hands each incoming intent, with this service as
 * context, to CONFIG.GCM.getCMD.
 */
package com.mivavan.cloudpager.service;

import android.app.IntentService;
import android.content.Intent;

import com.mivavan.cloudpager.utils.CONFIG;

/**
 * Handles the pushes that GcmBroadcastReceiver hands over.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// Names the worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CONFIG.GCM.getCMD(this, intent);
	}
}
