/*
 * Application that installs the analytics proxy and crash handler at start, then announces the
 * start to Receiver by broadcast. It decides whether the paid edition is unlocked and keeps the
 * PIN lock state that screens consult on pause and resume. It also holds client objects that other
 * code sets and reads, keeping them for the life of the process.
 */
package com.mivavan.cloudpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.android.vending.billing.BillingHelper;
import com.b.a.aa;
import com.b.a.ah;
import com.b.a.v;
import com.box.boxandroidlibv2.a_2;
import com.google.android.gms.common.api.d;
import com.mivavan.analytics.AnalyticApp;
import com.mivavan.cloudpager.service.Receiver;
import com.mivavan.cloudpager.utils.AnalyticProxyImpl;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.util.PrefUtils;

public class CloudPagerApp extends AnalyticApp {
	public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	// the app locks again when all its screens were paused for longer than this
	private static final long LOCK_DELAY = 30 * 1000;

	// time the last screen paused, 0 while the app is locked
	private long mLastPause;

	private a_2 mBoxClient;
	private d mGoogleApiClient;
	private aa mOneDriveConnectClient;
	private ah mOneDriveSession;
	private v mOneDriveAuthClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Through AnalyticApp this also installs the uncaught-exception handler that reports
		// through this proxy.
		setAnalyticProxy(new AnalyticProxyImpl());
		sendBroadcast(new Intent(this, Receiver.class).setAction("com.mivavan.cloudpager.ACTION_APP_START"));
	}

	public static boolean isUpgraded(Context context) {
		// Any one of three sources is enough: a pre-premium setting, a stored redeem expiry above
		// zero, or a billing purchase. They are checked in this order and stop at the first true.
		return CONFIG.APP.isPrePremium(context)
				|| PrefUtils.getInt(context, R.string.pre_key_redeeme_expire, 0) > 0
				|| BillingHelper.isPurchased(context);
	}

	public static void initMobiHelp(Activity activity) {
		// the support screen needs no setup before it is shown
	}

	/**
	 * Locks the app: the next screen that checks security asks for the PIN.
	 */
	public void initLastPause() {
		mLastPause = 0;
	}

	public boolean isLocked() {
		// A stamp older than LOCK_DELAY, e.g. a pause 31 s ago with the 30 s delay, resets the
		// state to locked; a stamp of 0 reads as locked whatever the clock says.
		if (SystemClock.elapsedRealtime() - mLastPause > LOCK_DELAY) {
			mLastPause = 0;
		}
		return mLastPause == 0;
	}

	public void unlock() {
		// Stamping the current time both unlocks and starts the 30-second grace window.
		mLastPause = SystemClock.elapsedRealtime();
	}

	public void onScreenPaused() {
		// The guard keeps a locked app locked: pausing never turns 0 into a timestamp, only unlock
		// does.
		if (mLastPause != 0) {
			mLastPause = SystemClock.elapsedRealtime();
		}
	}

	public a_2 getBoxClient() {
		return mBoxClient;
	}

	public void setBoxAndroidClient(a_2 client) {
		mBoxClient = client;
	}

	public void clearBoxClient() {
		mBoxClient = null;
	}

	public d getGoogleApiClient() {
		return mGoogleApiClient;
	}

	public void setGoogleApiClient(d client) {
		mGoogleApiClient = client;
	}

	public aa getOneDriveConnectClient() {
		return mOneDriveConnectClient;
	}

	public void setOneDriveConnectClient(aa client) {
		mOneDriveConnectClient = client;
	}

	public void setOneDriveSession(ah session) {
		mOneDriveSession = session;
	}

	public v getOneDriveAuthClient() {
		return mOneDriveAuthClient;
	}

	public void setOneDriveAuthClient(v client) {
		mOneDriveAuthClient = client;
	}
}
