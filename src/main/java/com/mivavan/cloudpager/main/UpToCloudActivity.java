/*
 * Lets the user pick a cloud service, connects to it, signs the device in with the backend and
 * then starts copying local data to that cloud. A tap in the list (or a returning linking screen
 * in onActivityResult) leads to a per-service connect method, then to checkAccount, which signs in
 * and stores the token and account id. A sign-in that is not a re-sign-in goes to upDirectly,
 * which uploads the local configuration file. A re-sign-in goes through checkDataInCloud and
 * onExistingUser, which download the cloud configuration and ask for the PIN before upInDirectly.
 * mCloudModel, mProgressDialog, mAccountInfoCloud and the two AES key fields are shared by these
 * asynchronous steps, so each callback reads what an earlier step stored.
 */
package com.mivavan.cloudpager.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.BoxModel;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.DropboxModel;
import com.mivavan.cloudpager.model.GoogleDriveModel;
import com.mivavan.cloudpager.model.OneDriveModel;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.SigninReponseInfo;
import com.mivavan.cloudpager.signin.SigninRequestInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.ConnectionHelper;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.cloudpaperapiclient.CPaperApi;
import com.mivavan.cloudpaperapiclient.event.ByteResponseListener;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.d.a_2;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UpToCloudActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Starts at 2 until onItemClick sets it to 0, 1, 3 or 5 for the tapped row. It is sent to
	 * PINActivity as EXTRA_CLOUD_TYPE and is separate from AccountInfo.cloudtype.
	 */
	int mCloudType = 2;
	/**
	 * Assigned only in the request-11 branch of onActivityResult, after the PIN decrypts the
	 * account keys. Both upDirectly and upInDirectly hand it to local2Cloud.
	 */
	byte[] AESKeyCloud;
	String PIN;

	/**
	 * Show list of cloud service
	 */
	private ListView mListView;
	/**
	 * Shown in place of the list as soon as a row is tapped.
	 */
	private ProgressBar mProgressBar;
	/**
	 * Built from the downloaded configuration in onExistingUser, then read again for the PIN
	 * intent and for key decryption.
	 */
	AccountInfo mAccountInfoCloud;
	/**
	 * Replaced with a new dialog on every showDialog call, so each dismissDialog call acts on
	 * whichever dialog the field holds at that moment.
	 */
	ProgressDialog mProgressDialog;
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Model for cloud
	 */
	CloudModel mCloudModel;

	/**
	 * Read once in onCreate and passed with AESKeyCloud to every local2Cloud call.
	 */
	byte[] AESKeyLocal;
	String regid;

	@Override
	protected boolean checkSecurity() {
		return false;
	}

	/**
	 * Both the GCM id from SigninRequestInfo and the account's userId must be non-empty. Otherwise
	 * the progress dialog is closed and a generic error is shown, with no server call.
	 */
	final void checkAccount(final AccountInfo ac) {
		showDialog(mProgressDialog, getString(R.string.verifing_email));
		initGCM();
		SigninRequestInfo info = new SigninRequestInfo(getApplicationContext());
		if (TextUtils.isEmpty(info.gcmId)) {
			dismissDialog(mProgressDialog);
			showError(getString(R.string.common_error));
		} else {
			if (TextUtils.isEmpty(ac.userId)) {
				dismissDialog(mProgressDialog);
				showError(getString(R.string.common_error));
			} else {
				info.uniqueId = ac.userId;

				// The cloud user id goes in as the unique id, and the numeric cloud type is mapped
				// through CONFIG.CLOUD.getType before it is sent.
				CPaperApi.getInstance(getApplicationContext()).signin(
						info.uniqueId, CONFIG.CLOUD.getType(ac.cloudtype),
						info.deviceId, info.gcmId, info.deviceModel,
						CPaperApi.DEVICE_TYPE.ANDROID, new ResponseListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								dismissDialog(mProgressDialog);
								showError(error.getMessage());
							}

							@Override
							public void onResponse(JSONObject response) {
								dismissDialog(mProgressDialog);
								SigninReponseInfo responseInfo = ConnectionHelper
										.convertJsonToSigninReponseInfo(response
												.toString());
								// Any non-zero response code is a failure, and the server's
								// message is shown as it is.
								if (responseInfo.responeCode != 0) {
									showError(responseInfo.message);
								} else {
									String token = responseInfo.token;
									if (TextUtils.isEmpty(responseInfo
											.accoundId)
											|| TextUtils.isEmpty(token)) {
										showError(getString(R.string.missing_some_information_in_server_site_please_try_again_later));
									} else {
										// The token and account id are stored before going on,
										// because upDirectly and onExistingUser read both back
										// from CONFIG.ACCOUNT for their requests.
										CONFIG.ACCOUNT
												.setToken(
														getApplicationContext(),
														responseInfo.token);
										CONFIG.ACCOUNT
												.setAccountId(
														getApplicationContext(),
														responseInfo
																.accoundId);
										// A plain sign-in uploads the local configuration at once.
										// A re-sign-in first checks whether the cloud already
										// holds data.
										if (!responseInfo.isResignin) {
											upDirectly(ac.cloudtype);
										} else {
											checkDataInCloud(ac);
										}
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Runs havingDataInCloud on the thread pool. If it finds data, onExistingUser downloads the
	 * saved configuration; if not, upDirectly uploads the local one.
	 */
	final void checkDataInCloud(final AccountInfo account) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return mCloudModel.havingDataInCloud();
				} catch (Throwable e) {
					// Cancelling on any throwable means onCancelled shows the error instead of
					// onPostExecute. The isCancelled check in onPostExecute covers the same case.
					cancel(true);
					return false;
				}
			}

			@Override
			protected void onCancelled() {
				dismissDialog(mProgressDialog);
				showError(getString(R.string.common_error));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissDialog(mProgressDialog);
				if (isCancelled()) {
					showError(getString(R.string.common_error));
				} else {
					if (result) {
						onExistingUser(account);
					} else {
						upDirectly(account.cloudtype);
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// A new "please wait" dialog is needed because checkAccount's response handler
				// dismissed its own dialog just before this task starts.
				showDialog(mProgressDialog,
						getString(R.string.please_wait_));
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Check the device to ensure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		// When the problem is user-recoverable, this shows the Play Services error dialog with
		// request code 9000; otherwise it only logs. It returns false in both cases, and onResume
		// repeats the check every time the screen comes back.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Logging.print("This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private void dismissDialog(ProgressDialog progress) {
		// mProgressDialog is only created inside the runnable posted by showDialog, so it can
		// still be null here.
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * An existing mCloudModel of any type is kept; a new Box model is created only when the field
	 * is null.
	 */
	private void getBoxAccount() {
		if (mCloudModel == null)
			mCloudModel = new BoxModel((CloudPagerApp) getApplication(), null,
					getApplicationContext());
		mCloudModel.connnect(this, new CloudInterface.CloudConnectionCallbacks() {

			@Override
			public void onCloudConnected(AccountInfo ac) {
				checkAccount(ac);

			}

			@Override
			public void onCloudConnectionFailed(String message) {
				showError(message);
			}
		});

	}

	private void getDriveAccountInfo() {
		if (mCloudModel == null)
			mCloudModel = new GoogleDriveModel((CloudPagerApp) getApplication(),
					CONFIG.AESKeyIns.getAESKey(), getApplicationContext());

		mCloudModel.connnect(this, new CloudInterface.CloudConnectionCallbacks() {

			@Override
			public void onCloudConnected(AccountInfo ac) {
				checkAccount(ac);
			}

			@Override
			public void onCloudConnectionFailed(String message) {
				showError(message);
			}
		});
	}

	/**
	 * Cloud type 1 matches the Dropbox row. This assumes an account is already linked, because
	 * getLinkedAccount() is dereferenced directly. As for Box and Drive, an existing model is reused.
	 */
	final void getDropboxAccountInfo() {
		if (mCloudModel == null)
			mCloudModel = new DropboxModel((CloudPagerApp) getApplication(), null, getApplicationContext());
		// Only cloudtype and userId are filled in, and those are the two fields checkAccount
		// reads.
		AccountInfo ac = new AccountInfo();
		ac.cloudtype = 1;
		ac.userId = DropBoxHelper.getAccountManager(this).getLinkedAccount()
				.getUserId();
		checkAccount(ac);
	}

	/**
	 * Starts a background registration only when no GCM id is stored yet. That registration
	 * finishes asynchronously, after this method returns.
	 */
	private void initGCM() {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			regid = CONFIG.GCM.getGCMId(this);
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Logging.print("No valid Google Play Services APK found.");
		}
	}

	/**
	 * Downloads the saved configuration using the account id and token that checkAccount stored. A
	 * 404 means the cloud has no configuration, so it falls back to a fresh upload through
	 * upDirectly.
	 */
	final void onExistingUser(final AccountInfo info) {
		CPaperApi.getInstance(getApplicationContext()).download_conf(
				CONFIG.ACCOUNT.getAccountId(getApplicationContext()),
				CONFIG.ACCOUNT.getToken(getApplicationContext()),
				new ByteResponseListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissDialog(mProgressDialog);
						if (error.networkResponse != null
								&& error.networkResponse.statusCode == 404) {
							upDirectly(info.cloudtype);
						} else {
							showError(error.getMessage());
						}
					}

					@Override
					public void onResponse(byte[] response) {
						dismissDialog(mProgressDialog);
						try {
							mAccountInfoCloud = ConnectionHelper
									.convertByteArrayToAccountInfo(response);
							// A configuration without a user id takes it from the connected cloud
							// model before it is saved to the local database.
							if (TextUtils.isEmpty(mAccountInfoCloud.userId)) {
								mAccountInfoCloud.userId = mCloudModel
										.getUserId(getApplicationContext());
							}

							DBHelper.getInstance(getApplicationContext())
									.insertAccount(getApplicationContext(),
											mAccountInfoCloud);

							// Pressing OK opens PINActivity in verification mode with request code
							// 11. The PIN comes back in onActivityResult, where it is used to
							// decrypt the downloaded account's keys.
							Dialog dialog = FragmentUtil
									.getDialog(
											UpToCloudActivity.this,
											UpToCloudActivity.this
													.getString(R.string.passcode_require),
											UpToCloudActivity.this
													.getString(R.string.you_signed_up_with_s_account_before_please_enter_your_pin),
											null,
											UpToCloudActivity.this
													.getString(android.R.string.ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (which == DialogInterface.BUTTON_POSITIVE) {

														startActivityForResult(
																new Intent(
																		UpToCloudActivity.this,
																		PINActivity.class)
																		.putExtra(
																				"extra_mode",
																				PINActivity.MODE.VERIFICATION
																						.name())
																		.putExtra(
																				"EXTRA_USER_ID",
																				mAccountInfoCloud.userId)
																		.putExtra(
																				"EXTRA_CLOUD_TYPE",
																				mCloudType),
																11);
														overridePendingTransition(
																android.R.anim.fade_in,
																android.R.anim.fade_out);
													}
												}
											});
							dialog.show();
						} catch (Throwable e) {
							showError(e.getMessage());
						}

					}
				});
	}

	/**
	 * Any result other than RESULT_OK closes the screen, including a cancelled linking or PIN
	 * step. Codes 1005 to 1007 resume the matching service's connection, and code 11 carries the
	 * PIN.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			finish();
		} else {
			switch (requestCode) {
			case 1005:
				getDriveAccountInfo();
				break;
			case 1006:
				getDropboxAccountInfo();
				break;
			case 1007:
				getBoxAccount();
				break;
			case 11:
				if (requestCode == 11) {
					// The raw PIN decrypts the account keys stored in mAccountInfoCloud, and the
					// Base64 AES key becomes AESKeyCloud. Any failure gives a toast instead of the
					// upload. The screen finishes in both cases.
					PIN = data.getStringExtra("RAW_PIN");
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								AccountInfo fileAccountInfo = CONFIG.ACCOUNT
										.decryptAccountKeys(
												PIN,
												mAccountInfoCloud);
								AESKeyCloud = CryptUtil.BASE64Helper
										.decode(fileAccountInfo.AESKey);
								return true;
							} catch (Throwable e) {
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (!result) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.common_error),
										Toast.LENGTH_LONG).show();

							} else {
								upInDirectly();
							}
							finish();
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			default:
				break;
			}
			// The superclass only sees results that came back as RESULT_OK.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window attributes are changed before super.onCreate and setContentView, so the popup
		// sizing is in place when the content is laid out.
		showAsPopup();
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		initGCM();
		setContentView(R.layout.activity_up_to_cloud);

		mProgressBar = (ProgressBar) findViewById(R.id.pb);
		mListView = (ListView) findViewById(R.id.lv);
		// The row order fixes the position values in onItemClick: 0 is Google Drive and 1 is
		// Dropbox.
		ArrayList<CharSequence> chars = new ArrayList<CharSequence>();
		chars.add(getString(R.string.google_drive));
		chars.add(getString(R.string.dropbox));

		ArrayAdapter<CharSequence> adapterList = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_list_item_single_choice, chars);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(adapterList);
		mListView.setOnItemClickListener(this);

		// Captured once per activity instance.
		AESKeyLocal = CONFIG.AESKeyIns.getAESKey();
	}

	/**
	 * Always replaces mCloudModel with a new Dropbox model, then reads the account through
	 * getDropboxAccountInfo once connected.
	 */
	public void onDropBox(View v) {
		try {
			mCloudModel = new DropboxModel((CloudPagerApp) getApplication(),
					null, getApplicationContext());
		} catch (Throwable e) {
			Logging.print(e);
		}
		mCloudModel.connnect(this, new CloudInterface.CloudConnectionCallbacks() {

			@Override
			public void onCloudConnected(AccountInfo ac) {
				getDropboxAccountInfo();
			}

			@Override
			public void onCloudConnectionFailed(String message) {

			}
		});

	}

	/**
	 * Always replaces mCloudModel with a OneDrive model, then passes the connected account to
	 * checkAccount.
	 */
	public void getOneDriveAccount() {
		try {
			mCloudModel = new OneDriveModel((CloudPagerApp) getApplication(),
					null, getApplicationContext());
		} catch (Throwable e) {
			Logging.print(e);
		}

		mCloudModel.connnect(this, new CloudInterface.CloudConnectionCallbacks() {

			@Override
			public void onCloudConnected(AccountInfo ac) {
				checkAccount(ac);
			}

			@Override
			public void onCloudConnectionFailed(String message) {

				showError(message);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Hides the list and shows the progress bar whatever the outcome of the chosen branch.
		mListView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		switch (position) {
		case 1:
			mCloudType = 1;
			// An already linked Dropbox account goes straight to the account lookup; otherwise
			// link2DB starts linking first.
			if (DropBoxHelper.getAccountManager(getApplicationContext())
					.hasLinkedAccount()) {
				getDropboxAccountInfo();
			} else {
				DropBoxHelper.link2DB(this);
			}
			break;

		case 0: {
			mCloudType = 0;
			int playServicesStatus = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			// Drive is tried unless Play Services is disabled, invalid or missing, so other
			// non-success statuses still go ahead. Any linked Dropbox account is unlinked before
			// Drive connects.
			if (!(playServicesStatus == ConnectionResult.SERVICE_DISABLED
					|| playServicesStatus == ConnectionResult.SERVICE_INVALID || playServicesStatus == ConnectionResult.SERVICE_MISSING)) {
				if (DropBoxHelper.getAccountManager(getApplicationContext())
						.hasLinkedAccount()) {
					DropBoxHelper.unlink2DB(getApplicationContext());
				}
				getDriveAccountInfo();
			} else {
				Toast.makeText(
						getApplicationContext(),
						R.string.goolge_play_service_is_not_available_on_your_device,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case 3:
			mCloudType = 3;
			getBoxAccount();
			break;

		case 2:
			// Position 2 maps to cloud type 5, not 2.
			mCloudType = 5;
			getOneDriveAccount();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
	}

	/**
	 * Obtains a registration id off the main thread and saves it with CONFIG.GCM.setGCMId, so
	 * later initGCM calls skip registration. An IOException leaves the stored id unchanged. The
	 * returned message is ignored because onPostExecute is empty.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String msg) {

			}

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {

					a_2 gcm = a_2.a(getApplicationContext());
					regid = gcm.a("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					CONFIG.GCM.setGCMId(getApplicationContext(), regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	final void sendRegistrationIdToBackend() {
	}

	/**
	 * The progress argument is not used. A new dialog is always created into mProgressDialog on
	 * the UI thread, and nothing is shown if the activity is finishing.
	 */
	private void showDialog(final ProgressDialog progress,
			final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!UpToCloudActivity.this.isFinishing()) {
					mProgressDialog = new ProgressDialog(UpToCloudActivity.this);
					mProgressDialog.setMessage(message);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(true);
					mProgressDialog.show();
				}
			}
		});
	}

	public static void start(Context context) {
		context.startActivity(new Intent(context, UpToCloudActivity.class));
	}

	/**
	 * Rewrites the local configuration file with the chosen cloud type and the model's user id,
	 * then uploads it with the stored account id and token. On success it turns sync resume on,
	 * saves the account, starts the local-to-cloud transfer and finishes. A server error toasts
	 * and finishes, while an exception before the upload only shows the error.
	 */
	final void upDirectly(final int cloudType) {
		try {
			AccountInfo fileInfo;
			fileInfo = CONFIG.ACCOUNT
					.getConfFile(getApplicationContext());
			fileInfo.cloudtype = cloudType;
			fileInfo.userId = mCloudModel.getUserId(getApplicationContext());
			CONFIG.ACCOUNT
					.writeConfFile(getApplicationContext(), fileInfo);
			CPaperApi
					.getInstance(UpToCloudActivity.this)
					.upload_conf(
							CONFIG.ACCOUNT.getAccountId(UpToCloudActivity.this),
							CONFIG.ACCOUNT.getToken(UpToCloudActivity.this),
							getDir("conf.txt", MODE_PRIVATE),
							DeviceUtil.getUID(UpToCloudActivity.this),
							new ResponseListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.common_error),
											Toast.LENGTH_LONG).show();
									finish();
								}

								@Override
								public void onResponse(JSONObject response) {
									if (ConnectionHelper
											.convertJsonToReponseInfo(response
													.toString()).responeCode != 0) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.common_error),
												Toast.LENGTH_LONG).show();
										finish();
									} else {
										CONFIG.CLOUD
												.setShoudResumeSync(
														getApplicationContext(),
														true);
										DBHelper.getInstance(getApplicationContext())
												.insertAccount(getApplicationContext(),
														fileInfo);
										TaskIntentService.local2Cloud(
												UpToCloudActivity.this,
												AESKeyCloud, AESKeyLocal);
										finish();
									}
								}
							});
		} catch (Throwable e) {
			showError(e.getMessage());
		}
	}

	/**
	 * Used after PIN verification. Sync resume is turned off here, unlike upDirectly, and the
	 * transfer starts with the decrypted cloud key.
	 */
	final void upInDirectly() {
		CONFIG.CLOUD.setShoudResumeSync(getApplicationContext(), false);
		TaskIntentService.local2Cloud(UpToCloudActivity.this, AESKeyCloud,
				AESKeyLocal);
		finish();
	}

	/**
	 * Sizes the window to its content, keeps it fully opaque and dims what is behind it by half,
	 * so the activity looks like a dialog.
	 */
	void showAsPopup() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		winParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		winParams.alpha = 1.0f;
		winParams.dimAmount = 0.5f;
		win.setAttributes(winParams);
	}
}
