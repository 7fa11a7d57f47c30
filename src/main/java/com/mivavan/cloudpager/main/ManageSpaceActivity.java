/*
 * Screen for clearing the app's stored data, reached only when some cloud account is signed in and
 * the PIN check passes. onCreate finishes at once with a toast if no account is signed in,
 * otherwise it starts PIN validation with the OK button hidden. A PIN success shows the button; a
 * PIN failure finishes with RESULT_CANCELED. The first tap turns the button into a confirm button,
 * and the second tap starts the clean-data service action and finishes with RESULT_OK.
 */
package com.mivavan.cloudpager.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.utils.CONFIG;

public class ManageSpaceActivity extends BaseActivity implements View.OnClickListener {

	private Button mButton;
	Handler mHandler = new Handler();

	/**
	 * This is false until the first tap on the OK button, and it gates the actual wipe behind a
	 * second tap.
	 */
	boolean mConfirm = false;
	View mTextView;
	View mProgressView;

	/**
	 * Returns true when any checked account is signed in. Only types 2 and 1 are also stored as
	 * the current cloud type. Types 0, 3 and 5 are counted without being stored.
	 */
	private boolean isSignin() {
		int cloudType = -1;
		if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 2);
			cloudType = 2;
		} else {

			if (DropBoxHelper.getAccountManager(getApplicationContext()).hasLinkedAccount()) {
				CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 1);
				cloudType = 1;
			} else if (CONFIG.DRIVE.isSignined(getApplicationContext())) {
				cloudType = 0;
			} else if (CONFIG.BOX.isSignined(getApplicationContext())) {
				cloudType = 3;
			} else if (CONFIG.ONEDRIVE.isSignined(getApplicationContext())) {
				cloudType = 5;
			}
		}

		// Any branch that set a type counts as signed in; -1 means no account was found.
		return cloudType != -1;
	}

	@Override
	protected boolean checkSecurity() {
		return false;
	}

	public void clearApplicationData() {
		// This only hands the action string to the service. The clearing itself happens there, not
		// on this thread.
		TaskIntentService.start(getApplicationContext(), "com.mivavan.cloudpager.ACTION_CLEAN_DATA");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// Two-step confirmation: the first tap only arms mConfirm and relabels the button, and
			// the second tap runs the wipe.
			if (mConfirm) {
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							clearApplicationData();
							return true;
						} catch (Throwable throwable) {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// RESULT_OK is returned whatever doInBackground reported, because the
						// Boolean is ignored here.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					protected void onPreExecute() {
						// This swaps the message for a progress indicator while the clean request
						// is sent.
						mTextView.setVisibility(View.INVISIBLE);
						mProgressView.setVisibility(View.VISIBLE);
					}

				}.execute();
			} else {
				mConfirm = true;
				mButton.setText(android.R.string.ok);
			}
			break;

		case R.id.button_support:
			Intents.openMivaVanSupport(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

		setContentView(R.layout.activity_manage_space);

		findViewById(R.id.button_support).setOnClickListener(this);

		mButton = (Button) findViewById(R.id.button_ok);
		mTextView = findViewById(R.id.text_message);
		mProgressView = findViewById(R.id.progress);

		// shown once the PIN has been validated
		mButton.setVisibility(View.INVISIBLE);
		mButton.setOnClickListener(this);

		// Without a signed-in account there is no PIN to check, so the screen closes instead.
		if (isSignin()) {
			startPinValidation();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.signin_require),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Home finishes the activity and is still passed to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPinValidationFailure(Intent intent) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPinValidationSuccess(Intent intent) {
		super.onPinValidationSuccess(intent);
		// The button becomes reachable only here, after a successful PIN.
		mButton.setVisibility(View.VISIBLE);
	}

}
