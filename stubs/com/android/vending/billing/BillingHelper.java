// Stand-in for Play billing: no store here, so nothing can be bought and nothing is ever purchased.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

	// the billing API's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
	private static final int BILLING_UNAVAILABLE = 3;

	private boolean mConnected;

	public BillingHelper(Activity activity) {
	}

	public void connect() {
		mConnected = true;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public int buy(String sku, Activity activity, int requestCode) {
		return BILLING_UNAVAILABLE;
	}

	public boolean processPurchaseResult(Intent data) {
		return false;
	}

	public void release() {
		mConnected = false;
	}

	public static boolean isPurchased(Context context) {
		return false;
	}
}
