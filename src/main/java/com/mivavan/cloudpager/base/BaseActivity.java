/*
 * Base for app screens. It applies the user's theme (or a random one shared by the process) and
 * the locale before the window is built, then sets up an action bar with up navigation. On each
 * resume it asks the application whether it is locked; if so, and the subclass allows it, it
 * starts PINActivity in verification mode for the current user and cloud. A passed check unlocks
 * the app, while a failed one by default closes the screen. Each pause refreshes the application's
 * lock timer.
 */
package com.mivavan.cloudpager.base;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.util.LocaleUtil;

import java.util.Random;

/**
 * Applies the chosen theme and asks for the PIN while the app is locked, unless checkSecurity
 * returns false.
 */
public class BaseActivity extends AppCompatActivity {
	private static final int REQUEST_PIN_VALIDATION = 2001;
	// index picked once per process for the random theme
	private static int sRandomTheme = -1;
	private boolean mValidatingPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and locale go before super.onCreate so the window and views it creates use them.
		setCustomTheme();
		LocaleUtil.setLocale(this);
		super.onCreate(savedInstanceState);
		initActionBar();
	}

	/**
	 * The theme index is a position in theme_styles; -1 picks one at random.
	 */
	protected void setCustomTheme() {
		TypedArray styles = getResources().obtainTypedArray(R.array.theme_styles);
		int index = CONFIG.APP.getTheme(this);
		if (index < 0) {
			if (sRandomTheme < 0) {
				// Picked only once, so every screen in the process shares the same random theme
				// until the process ends.
				sRandomTheme = new Random().nextInt(styles.length());
			}
			index = sRandomTheme;
		}
		// An entry in theme_styles that is not a resource falls back to AppTheme.
		setTheme(styles.getResourceId(index, R.style.AppTheme));
		styles.recycle();
	}

	protected void initActionBar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	public CloudPagerApp getApp() {
		return (CloudPagerApp) getApplication();
	}

	public void showError(String message) {
		// A finishing activity should not show a new dialog, so the error is dropped.
		if (isFinishing()) {
			return;
		}
		FragmentUtil.getDialog(this, getString(R.string.error),
				TextUtils.isEmpty(message) ? getString(R.string.common_error) : message,
				null, getString(android.R.string.ok), null).show();
	}

	protected boolean checkSecurity() {
		return true;
	}

	/**
	 * Runs after the subclass's onCreate, so its checkSecurity sees the state it set there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so after a passed check the app is already
		// unlocked here; mValidatingPin stops a second PIN screen while one is pending.
		if (getApp().isLocked() && checkSecurity() && !mValidatingPin && !isFinishing()) {
			startPinValidation();
		}
	}

	@Override
	protected void onPause() {
		getApp().onScreenPaused();
		super.onPause();
	}

	protected void startPinValidation() {
		mValidatingPin = true;
		Intent intent = new Intent(this, PINActivity.class);
		intent.putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name());
		intent.putExtra("EXTRA_USER_ID", CONFIG.CLOUD.getCurrentUserId(this));
		intent.putExtra("EXTRA_CLOUD_TYPE", CONFIG.CLOUD.getCurrentCloudType(this));
		startActivityForResult(intent, REQUEST_PIN_VALIDATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PIN_VALIDATION) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Cleared first so that a subclass that keeps the screen open after a failure can ask
		// again on the next resume.
		mValidatingPin = false;
		// A result without data counts as a failure even with RESULT_OK.
		if (resultCode == RESULT_OK && data != null) {
			getApp().unlock();
			onPinValidationSuccess(data);
		} else {
			onPinValidationFailure(data);
		}
	}

	protected void onPinValidationSuccess(Intent data) {
	}

	protected void onPinValidationFailure(Intent data) {
		finish();
	}
}
