/*
 * Signs a user in by connecting a chosen storage backend (Dropbox, Google Drive, OneDrive, Box or
 * local) and registering the resulting AccountInfo with the CPaperApi server, which returns a
 * token and an account id. A new user then goes through a three-step notice dialog, PIN creation
 * in PINActivity and genKey, which creates the keys and uploads the config. A returning user is
 * routed through checkDataInCloud and onExistingUser, which downloads and stores the keys.
 * mBaseAccountInfo and mCloudModel carry the account and backend across these asynchronous
 * callbacks. The successful paths end in startMain, which opens MainActivity and finishes this
 * activity.
 */
package com.mivavan.cloudpager.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.BoxHelper;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.BoxModel;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.DropboxModel;
import com.mivavan.cloudpager.model.GoogleDriveModel;
import com.mivavan.cloudpager.model.LocalModel;
import com.mivavan.cloudpager.model.OneDriveModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.ConnectionHelper;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.cloudpaperapiclient.CPaperApi;
import com.mivavan.cloudpaperapiclient.event.ByteResponseListener;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.freshdesk.mobihelp.b_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.d.a_2;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SigninActivity extends BaseActivity {

    /**
     * Current progress dialog; may be null before the first step. showDialog swaps in a new
     * instance on the UI thread, and the listener callbacks dismiss whichever instance is stored
     * at that moment.
     */
    ProgressDialog mProgressDialog;
    /**
     * Account being signed in. onCreate loads it from stored config, and every connect callback,
     * onSignin, onNewUser and onExistingUser overwrite it. startMain and genKey read its
     * cloudtype, and onActivityResult reads its userId.
     */
    AccountInfo mBaseAccountInfo;
    /**
     * Backend set by the button handlers. checkDataInCloud reuses it and creates one through
     * CloudFactory if it is still null. Result 1005 in onActivityResult reconnects it.
     */
    CloudModel mCloudModel;
    /**
     * Password for genKey. The "RAW_PIN" extra returned by PINActivity under request code 11
     * replaces it.
     */
    String mRawPIN = "1111";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);
        initGCM();

        // With no stored account or an empty userId, onCreate returns here and the login screen
        // stays up so the user can pick a backend.
        mBaseAccountInfo = CONFIG.ACCOUNT.getUniqueIdAccount(getApplicationContext(), ((CloudPagerApp) getApplication()));
        if (mBaseAccountInfo == null || TextUtils.isEmpty(mBaseAccountInfo.userId))
            return;

        // missingKey true means the account is known but has no keys on this device, so it must go
        // through the server sign-in again. Otherwise the keys exist and the user goes straight to
        // the main screen.
        if (CONFIG.ACCOUNT.missingKey(getApplicationContext(), mBaseAccountInfo.userId)) {
            this.onSignin(mBaseAccountInfo);
        } else {

            // The hierarchy table is cleared only while a network is connected. Offline, the
            // cached table is kept for the main screen.
            if (CommonUtils.isConnnectedNetwork(this)) {

                DBHelper.getInstance(this).deleteHiearichyTable();
            }

            // startMain calls finish(), but finishing is deferred, so the lines after this still
            // run on this instance.
            this.startMain(this);
            CloudPagerApp.initMobiHelp(this);
            findViewById(R.id.btnOneDrive).setVisibility(View.GONE);
            findViewById(R.id.btnBox).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        this.dismissDialog(mProgressDialog);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a recoverable Play Services error dialog can appear again each
        // time the screen returns.
        checkPlayServices();
    }

    /**
     * Server sign-in for an account returned by a backend connection. It needs both a stored GCM
     * id and a userId; if either is empty, the progress dialog is dismissed and common_error is
     * shown. On success the token and account id are saved. The server's isResignin flag then
     * picks the next step: onNewUser when false, checkDataInCloud when true.
     */
    public void onSignin(final AccountInfo accountInfo) {

        // A set local sign-in flag at this point means keys were made before but are no longer
        // found. The device's account row is deleted and the flag cleared, so the user has to
        // start over.
        if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
            showError(getString(R.string.you_had_signed_in_before_but_your_data_was_not_found_));
            DBHelper.getInstance(getApplicationContext()).deleteAccount(DeviceUtil.getUID(getApplicationContext()));
            CONFIG.LOCAL.setSignin(getApplicationContext(), false);
            return;
        }

        mBaseAccountInfo = accountInfo;
        this.showDialog(mProgressDialog, getString(R.string.verifing_email));

        SigninRequestInfo requestInfo = new SigninRequestInfo(getApplicationContext());
        // The registration that initGCM may start runs on a background thread. The id read on the
        // next line is therefore only one that was already stored.
        initGCM();

        requestInfo.gcmId = CONFIG.GCM.getGCMId(getApplicationContext());

        if (TextUtils.isEmpty(requestInfo.gcmId)) {
            this.dismissDialog(mProgressDialog);
            showError(getString(R.string.common_error));
            return;
        }

        if (TextUtils.isEmpty(accountInfo.userId)) {
            this.dismissDialog(mProgressDialog);
            showError(getString(R.string.common_error));
            return;
        }
        requestInfo.uniqueId = accountInfo.userId;
        CPaperApi.getInstance(this.getApplicationContext()).signin(requestInfo.uniqueId, CONFIG.CLOUD.getType(accountInfo.cloudtype),
                requestInfo.deviceId,
                requestInfo.gcmId
                , requestInfo.deviceModel, CPaperApi.DEVICE_TYPE.ANDROID, new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logging.print("Signin fail -----> " + error.getMessage());
                        dismissDialog(mProgressDialog);
                        showError(error.getMessage());

                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        dismissDialog(mProgressDialog);
                        Logging.print("Signin -----> " + response);
                        SigninReponseInfo info = ConnectionHelper.convertJsonToSigninReponseInfo(response.toString());

                        // responeCode 0 means success; any other code shows the server's own
                        // message.
                        if (info.responeCode != 0) {

                            showError(info.message);
                        } else {
                            String token = info.token;
                            String accoundId = info.accoundId;
                            // Both values are required because download_conf and upload_conf later
                            // authenticate with the stored account id and token.
                            if (TextUtils.isEmpty(accoundId) || TextUtils.isEmpty(token)) {
                                showError(getString(R.string.missing_some_information_in_server_site_please_try_again_later));
                            } else {

                                CONFIG.ACCOUNT.setToken(getApplicationContext(), token);
                                CONFIG.ACCOUNT.setAccountId(getApplicationContext(), accoundId);

                                if (!info.isResignin) {
                                    onNewUser(accountInfo);
                                } else {
                                    checkDataInCloud(accountInfo);
                                }

                            }

                        }

                    }
                });

    }

    /**
     * Asks the backend whether data already exists for this account, running havingDataInCloud on
     * the thread pool. true leads to onExistingUser and false to onNewUser. Any Throwable in the
     * background step shows common_error instead of either branch.
     */
    final void checkDataInCloud(final AccountInfo accountInfo) {

        new AsyncTask<Void, Void, Boolean>() {

            protected void onPreExecute() {

                showDialog(mProgressDialog, getString(R.string.please_wait_));
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    // Reached, for example, from the onCreate path, where no button handler has
                    // set a backend yet, so one is built through CloudFactory.
                    if (mCloudModel == null) {
                        mCloudModel = CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), getApplicationContext(), null);
                    }
                    return mCloudModel.havingDataInCloud();
                } catch (Throwable e) {

                    // cancel(true) makes AsyncTask invoke onCancelled instead of onPostExecute
                    // once this method returns, so the false returned next is discarded.
                    cancel(true);
                    return false;
                }
            }

            @Override
            protected void onCancelled() {
                SigninActivity.this.dismissDialog(mProgressDialog);
                showError(getString(R.string.common_error));
            }

            @Override
            protected void onPostExecute(Boolean result) {

                dismissDialog(mProgressDialog);
                // Cleared before either branch, so both the existing-user and new-user paths
                // continue with an empty hierarchy table.
                DBHelper.getInstance(getApplicationContext()).deleteHiearichyTable();
                if (isCancelled()) {
                    showError(getString(R.string.common_error));
                } else {
                    if (result) {
                        onExistingUser(accountInfo);
                    } else {
                        onNewUser(accountInfo);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Null-safe, because the dialog field stays null until the first showDialog runnable has run.
     */
    private void dismissDialog(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // Always creates a fresh progress dialog on the UI thread; the passed dialog is not reused
    private void showDialog(ProgressDialog progressDialog, final String message) {
        // Posting to the UI thread lets worker threads and network callbacks call this method. The
        // isFinishing check avoids showing a dialog on an activity that is closing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    mProgressDialog = new ProgressDialog(SigninActivity.this);
                    mProgressDialog.setMessage(message);
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Passes the account's cloudtype to MainActivity under the extra key and then finishes this
     * activity. mBaseAccountInfo must be non-null here.
     */
    final void startMain(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.mivavan.cloudpager.mainEXTRA_CLOUD_TYPE", mBaseAccountInfo.cloudtype);
        Intents.startActivity(activity, MainActivity.class, bundle, true);
        finish();
    }

    /**
     * Clears the stored PIN hint before PIN creation, so a hint from an earlier account is not
     * copied into the new keys by genKey. The notice dialog is skipped if the activity is
     * finishing.
     */
    protected void onNewUser(AccountInfo accountInfo) {
        CONFIG.PIN.setHint(SigninActivity.this, "");

        mBaseAccountInfo = accountInfo;

        if (!this.isFinishing()) {

            NoticeDialogFragment fragment = new NoticeDialogFragment();
            fragment.show(getSupportFragmentManager(), "notice");
        }

    }

    /**
     * Static nested class so the FragmentManager can recreate it after a configuration change. It
     * casts its host to SigninActivity, so it only works when that activity hosts it.
     */
    public static class NoticeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater

            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog
            // layout
            builder.setTitle(R.string.create_pin);
            View view = inflater.inflate(R.layout.dialog_passcode_notice, null);

            Button button = (Button) view.findViewById(R.id.button_ok);
            final TextView text1 = (TextView) view.findViewById(R.id.text_1);
            final TextView text2 = (TextView) view.findViewById(R.id.text_2);
            final TextView text3 = (TextView) view.findViewById(R.id.text_3);

            button.setOnClickListener(new View.OnClickListener() {

                // Step count lives in the listener. A recreated dialog builds a new listener, so
                // the sequence starts again at step 0.
                int mStep = 0;

                @Override
                public void onClick(View v) {

                    // Tap 1 shows text_2 and greys text_1 (step becomes 1). Tap 2 shows text_3 and
                    // greys text_2 (step 2). Tap 3 closes the dialog and starts PIN creation.
                    if (mStep == 0) {
                        text2.setVisibility(View.VISIBLE);
                        text1.setTextColor(getResources().getColor(R.color.text_secondary));
                        mStep++;
                    } else if (mStep == 1) {
                        text3.setVisibility(View.VISIBLE);
                        text2.setTextColor(getResources().getColor(R.color.text_secondary));
                        mStep++;
                    } else {
                        dismiss();
                        ((SigninActivity) getActivity()).onSetPasscode();
                    }

                }
            });

            builder.setView(view);

            return builder.create();
        }
    }

    /**
     * Request code 11 routes the PIN result to the first case of onActivityResult. The mode is
     * passed as the enum's name string.
     */
    protected void onSetPasscode() {

        startActivityForResult(new Intent(this, PINActivity.class)
                        .putExtra("extra_mode",
                                PINActivity.MODE.CREATION.name()),
                11);
    }

    /**
     * Downloads the stored config bytes using the saved account id and token. A 404 is treated as
     * "nothing stored" and falls back to the new-user path. Other errors are shown to the user.
     */
    protected void onExistingUser(final AccountInfo accountInfo) {
        mBaseAccountInfo = accountInfo;
        this.showDialog(mProgressDialog, getString(R.string.getting_your_private_keys_));

        CPaperApi.getInstance(getApplicationContext()).download_conf(CONFIG.ACCOUNT.getAccountId(getApplicationContext()),

                CONFIG.ACCOUNT.getToken(getApplicationContext()), new ByteResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(mProgressDialog);
                        Logging.print("download_conf fail ---> ");

                        // Volley leaves networkResponse null when no HTTP response arrived, such
                        // as on a timeout, so that case goes to the error branch.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            onNewUser(mBaseAccountInfo);
                        } else {
                            showError(error.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(byte[] response) {
                        dismissDialog(mProgressDialog);
                        Logging.print("download_conf ---> ");

                        try {
                            AccountInfo account = ConnectionHelper.convertByteArrayToAccountInfo(response);

                            // The parsed account takes the signed-in userId before validation, so
                            // the row inserted below is keyed to the current user.
                            account.userId = mBaseAccountInfo.userId;
                            if (CONFIG.ACCOUNT.isKeyInWrongFormat(account)) {

                                showError(getString(R.string.missing_some_information_in_server_site_please_try_again_later));
                            } else {
                                DBHelper.getInstance(getApplicationContext()).insertAccount(SigninActivity.this, account);
                                CONFIG.PIN.setHint(getApplicationContext(), account.hint);
                                startMain(SigninActivity.this);
                                // The return skips onSigninFailed. Only the invalid-key path and
                                // the exception path reach the call below.
                                return;
                            }

                        } catch (Throwable e) {

                            showError(e.getMessage());
                        }
                        onSigninFailed();
                    }
                });

    }

    /**
     * Failure cleanup: calls DropBoxHelper.unlink2DB whichever backend was chosen.
     */
    final void onSigninFailed() {
        DropBoxHelper.unlink2DB(this.getApplicationContext());

    }

    @Override
    protected boolean checkSecurity() {
        return false;
    }

    /**
     * Creates account keys from the unique id and the PIN. For cloudtype 2 everything stays on the
     * device: the local flag is set, the hint is copied, the account is stored and the main screen
     * opens. Other types first upload the config and store the account only when the server
     * answers with code 0. Any Throwable shows its message and runs onSigninFailed.
     */
    final void genKey(String uniqueId, String pass) {

        try {

            this.showDialog(mProgressDialog, getString(R.string.generating_security_keys_));
            final AccountInfo accountInfo = CONFIG.ACCOUNT.generateAccountKeys(uniqueId, getApplicationContext(), pass);

            // Keys in the wrong format stop the flow before anything is stored or uploaded.
            if (CONFIG.ACCOUNT.isKeyInWrongFormat(accountInfo)) {

                showError(getString(R.string.common_error));
                onSigninFailed();
                return;
            }

            // cloud type 2 is the local storage
            if (mBaseAccountInfo.cloudtype == 2) {
                this.dismissDialog(mProgressDialog);
                Logging.print("login local----> ");
                CONFIG.LOCAL.setSignin(getApplicationContext(), true);
                accountInfo.hint = CONFIG.PIN.getHint(getApplicationContext());
                CONFIG.ACCOUNT.insertAccount(getApplicationContext(), accountInfo);
                startMain(this);
            } else {

                // Passes the app-private location that getDir returns for the name "conf.txt" as
                // the file to upload.
                File file = getApplicationContext().getDir("conf.txt", Context.MODE_PRIVATE);
                CPaperApi.getInstance(getApplicationContext()).upload_conf(CONFIG.ACCOUNT.getAccountId(getApplicationContext()),
                        CONFIG.ACCOUNT.getToken(getApplicationContext()), file, DeviceUtil.getUID(getApplicationContext()), new ResponseListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                dismissDialog(mProgressDialog);
                                // The update-config flag records the upload outcome: false here.
                                // The success callback sets it true before responeCode is checked.
                                CONFIG.GCM.setUpdateConfig(getApplicationContext(), false);
                                Logging.print("upload_conf fail ---> " + error.getMessage());

                                showError(error.getMessage());
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                dismissDialog(mProgressDialog);
                                CONFIG.GCM.setUpdateConfig(getApplicationContext(), true);
                                Logging.print("upload_conf " + response.toString());

                                BaseReponseInfo info = ConnectionHelper.convertJsonToReponseInfo(response.toString());

                                if (info.responeCode == 0) {
                                    CONFIG.ACCOUNT.insertAccount(getApplicationContext(), accountInfo);

                                    // Runs only when a PIN hint is stored. Any Throwable from
                                    // changeHint is swallowed, so the main screen still opens.
                                    if (!TextUtils.isEmpty(CONFIG.PIN.getHint(getApplicationContext()))) {
                                        CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), mBaseAccountInfo.cloudtype);
                                        try {
                                            CONFIG.ACCOUNT.changeHint(getApplicationContext(), CONFIG.PIN.getHint(getApplicationContext()));
                                        } catch (Throwable e) {

                                        }
                                    }

                                    startMain(SigninActivity.this);
                                } else {
                                    showError(info.message);
                                }

                            }
                        });
            }

        } catch (Throwable e) {
            showError(e.getMessage());
            onSigninFailed();
            Logging.print(e);
        }
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable code shows Play Services' own error dialog
     * with request code 9000; any other code is only logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Logging.print("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    a_2 gcm;
    /**
     * Id last read from or written to CONFIG.GCM storage.
     */
    String regid;
    AtomicInteger msgId = new AtomicInteger();

    /**
     * Does nothing beyond logging without Play Services. Registration starts only when no id is
     * stored yet.
     */
    private void initGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            gcm = a_2.a(this);
            regid = CONFIG.GCM.getGCMId(this);
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Logging.print("No valid Google Play Services APK found.");
        }
    }

    /**
     * execute() runs this on AsyncTask's default serial executor. The id is persisted only after
     * the call returns without an IOException. After a failure nothing is stored, so the next
     * initGCM tries again. The returned message is ignored by onPostExecute.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = a_2.a(getApplicationContext());
                    }
                    // The value is kept in regid and then persisted through CONFIG.GCM.setGCMId.
                    regid = gcm.a("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Persist the registration ID - no need to register again.
                    CONFIG.GCM.setGCMId(getApplicationContext(), regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Hook for sending the registration ID to a backend; currently does nothing.
     */
    final void sendRegistrationIdToBackend() {
    }

    /**
     * If the DropboxModel constructor throws, the error is only logged and connnect runs on
     * whatever mCloudModel held before. After connecting, missingKey decides between the server
     * sign-in and going straight to the main screen.
     */
    public void onDropBox(View v) {
        try {
            mCloudModel = new DropboxModel(((CloudPagerApp) getApplication()),
                    null, getApplicationContext());
        } catch (Throwable e) {
            Logging.print(e);
        }
        mCloudModel.connnect(SigninActivity.this,
                new CloudInterface.CloudConnectionCallbacks() {

                    @Override
                    public void onCloudConnectionFailed(String message) {
                        showError(message);

                    }

                    @Override
                    public void onCloudConnected(AccountInfo accountInfo) {
                        mBaseAccountInfo = accountInfo;
                        if (CONFIG.ACCOUNT.missingKey(getApplicationContext(),
                                accountInfo.userId)) {
                            onSignin(accountInfo);
                        } else {
                            startMain(SigninActivity.this);
                        }

                    }
                });
    }

    /**
     * An existing GoogleDriveModel is reused, so repeated taps do not rebuild it. This is the only
     * handler that passes the AES key to its model.
     */
    public void onGoogleDrive(View v) {
        try {
            if (!(mCloudModel instanceof GoogleDriveModel)) {
                mCloudModel = new GoogleDriveModel(
                        ((CloudPagerApp) getApplication()),
                        CONFIG.AESKeyIns.getAESKey(), getApplicationContext());
            }
        } catch (Throwable e) {
            Logging.print(e);
        }
        mCloudModel.connnect(SigninActivity.this,
                new CloudInterface.CloudConnectionCallbacks() {

                    @Override
                    public void onCloudConnectionFailed(String message) {
                        showError(message);

                    }

                    @Override
                    public void onCloudConnected(AccountInfo accountInfo) {
                        mBaseAccountInfo = accountInfo;
                        if (CONFIG.ACCOUNT.missingKey(getApplicationContext(),
                                accountInfo.userId)) {
                            onSignin(accountInfo);
                        } else {
                            startMain(SigninActivity.this);
                        }

                    }
                });
    }

    /**
     * Same flow as onDropBox with a OneDriveModel; a constructor failure is only logged.
     */
    public void onOneDrive(View v) {
        try {
            mCloudModel = new OneDriveModel(((CloudPagerApp) getApplication()),
                    null, getApplicationContext());
        } catch (Throwable e) {
            Logging.print(e);
        }
        mCloudModel.connnect(SigninActivity.this,
                new CloudInterface.CloudConnectionCallbacks() {

                    @Override
                    public void onCloudConnectionFailed(String message) {
                        showError(message);

                    }

                    @Override
                    public void onCloudConnected(AccountInfo accountInfo) {
                        mBaseAccountInfo = accountInfo;
                        if (CONFIG.ACCOUNT.missingKey(getApplicationContext(),
                                accountInfo.userId)) {
                            onSignin(accountInfo);
                        } else {
                            startMain(SigninActivity.this);
                        }

                    }
                });
    }

    /**
     * Unlike the other handlers, a failure while building BoxModel is not caught here.
     */
    public void onBox(View v) {

        mCloudModel = new BoxModel(((CloudPagerApp) getApplication()),
                null, getApplicationContext());

        mCloudModel.connnect(SigninActivity.this,
                new CloudInterface.CloudConnectionCallbacks() {

                    @Override
                    public void onCloudConnectionFailed(String message) {
                        showError(message);

                    }

                    @Override
                    public void onCloudConnected(AccountInfo accountInfo) {
                        mBaseAccountInfo = accountInfo;
                        if (CONFIG.ACCOUNT.missingKey(getApplicationContext(),
                                accountInfo.userId)) {
                            onSignin(accountInfo);
                        } else {
                            startMain(SigninActivity.this);
                        }

                    }
                });
    }

    public void onYandex(View v) {

    }

    /**
     * The local backend skips the server sign-in. isNewUser chooses between PIN creation and the
     * main screen. After the PIN, genKey takes its cloudtype 2 branch.
     */
    public void onLocal(View v) {

        mCloudModel = new LocalModel((CloudPagerApp) getApplication(), null,
                getApplicationContext());

        mCloudModel.connnect(SigninActivity.this, new CloudInterface.CloudConnectionCallbacks() {

            @Override
            public void onCloudConnectionFailed(String message) {
                showError(message);
            }

            @Override
            public void onCloudConnected(AccountInfo accountInfo) {
                mBaseAccountInfo = accountInfo;
                if (accountInfo.isNewUser) {
                    onNewUser(accountInfo);
                } else {
                    startMain(SigninActivity.this);
                }

            }
        });

    }

    public void onTos(View v) {
        com.mivavan.about.Intents.openUrl(this, R.string.tos_url);
    }

    public void onPrivacy(View v) {
        com.mivavan.about.Intents.openUrl(this, R.string.privacy_url);
    }

    public void onSupport(View v) {
        b_2.c(SigninActivity.this);
    }

    /**
     * Code 11 carries the PIN result. 1005 reconnects the current backend, 1006 starts the Dropbox
     * email lookup, and 1007 hands the returned intent to the Box handling. Results that are not
     * OK are ignored except for code 11.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 11:

                // Cancelling PIN creation closes the sign-in screen. RESULT_OK without data does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {

                    if (data != null) {
                        mRawPIN = data.getStringExtra("RAW_PIN");

                        if (mBaseAccountInfo == null)
                            showError(getString(R.string.common_error));
                        else {
                            // The local flag is set before key generation. genKey's local branch
                            // sets it again once the keys are stored.
                            if (mBaseAccountInfo.cloudtype == 2) {
                                CONFIG.LOCAL.setSignin(getApplicationContext(), true);
                            }
                            genKey(mBaseAccountInfo.userId, mRawPIN);
                        }

                    }

                } else {
                    finish();
                }
                break;

            case 1005:

                if (resultCode == Activity.RESULT_OK) {

                    // Needs mCloudModel set by an earlier button handler. The callbacks mirror the
                    // ones in the button handlers.
                    mCloudModel.connnect(this, new CloudInterface.CloudConnectionCallbacks() {

                        @Override
                        public void onCloudConnectionFailed(String message) {
                            showError(message);
                        }

                        @Override
                        public void onCloudConnected(AccountInfo accountInfo) {
                            mBaseAccountInfo = accountInfo;
                            if (CONFIG.ACCOUNT.missingKey(getApplicationContext(),
                                    accountInfo.userId)) {
                                onSignin(accountInfo);
                            } else {
                                startMain(SigninActivity.this);
                            }

                        }
                    });

                }
                break;

            case 1006:
                if (resultCode == Activity.RESULT_OK) {
                    getDropboxEmail();
                }
                break;
            case 1007:
                if (resultCode == Activity.RESULT_OK) {

                    getBoxInfo(data);
                }
                break;
        }
    }

    /**
     * In the background, authenticates with the Box OAuth data from the intent extra, saves the
     * Box user and creates the root folder. A Throwable from the last two steps yields false and
     * common_error. On success the account is built with cloudtype 3 from the stored Box user id
     * and email and goes to onSignin.
     */
    private void getBoxInfo(final Intent intent) {

        (new AsyncTask<Void, Void, Boolean>() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                // A non-cancelable dialog keeps the user from dismissing it while the background
                // work runs.
                progressDialog = new ProgressDialog(SigninActivity.this);
                progressDialog.setMessage(getString(R.string.getting_your_email_address_));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                return handleIntent(intent);
            }

            private boolean handleIntent(final Intent intent) {

                BoxAndroidOAuthData boxOAuthData = intent
                        .getParcelableExtra("boxAndroidClient_oauth");
                BoxHelper.authenticate((CloudPagerApp) getApplication(), boxOAuthData);

                try {
                    BoxHelper.saveBoxUser(getApplicationContext(), ((CloudPagerApp) getApplication())
                            .getBoxClient());
                    new BoxModel((CloudPagerApp) getApplication(), null,
                            getApplicationContext()).creatRootFolder();

                } catch (Throwable e) {
                    return false;
                }

                return true;

            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (progressDialog != null)
                    progressDialog.dismiss();

                if (!result) {
                    showError(getString(R.string.common_error));
                } else {

                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.cloudtype = 3;
                    accountInfo.userId = CONFIG.BOX.getUserId(getApplicationContext());
                    accountInfo.displayName = CONFIG.BOX.getEmail(getApplicationContext());
                    onSignin(accountInfo);
                    super.onPostExecute(result);
                }

            }

        }).execute();

    }

    /**
     * Polls Dropbox for the linked account's email. On success it stores the email, builds an
     * account with cloudtype 1 and the linked account's user id, and signs in. An empty result or
     * a cancelled task shows common_error.
     */
    private void getDropboxEmail() {

        (new AsyncTask<Void, Void, String>() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(SigninActivity.this);
                progressDialog.setMessage(getString(R.string.getting_your_email_address_));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String displayName;
                // tries counts attempts already made, so the first attempt runs without sleeping.
                // The loop stops after 60 attempts, which means at most 59 sleeps of 500 ms, about
                // 29.5 s plus the time of the calls.
                int tries = 0;

                do {
                    // the account's info may come later from the server: wait half a second between tries, 30 s in all
                    if (tries > 0) SystemClock.sleep(500);
                    displayName = DropBoxHelper.getEmailFromDBxAccount(getApplicationContext(),
                            DropBoxHelper
                                    .getAccountManager(getApplicationContext())
                                    .getLinkedAccount());
                } while (TextUtils.isEmpty(displayName) && ++tries < 60);

                return displayName;
            }

            @Override
            protected void onPostExecute(String displayName) {

                if (progressDialog != null)
                    progressDialog.dismiss();
                if (!TextUtils.isEmpty(displayName) && !isCancelled()) {
                    CONFIG.DROPBOX.setEmail(getApplicationContext(), displayName);
                    AccountInfo account = new AccountInfo();
                    account.displayName = displayName;
                    account.cloudtype = 1;
                    // The user id is read again from the linked account on the UI thread rather
                    // than carried over from the background step.
                    account.userId = DropBoxHelper.getAccountManager(getApplicationContext())
                            .getLinkedAccount().getUserId();
                    onSignin(account);
                    super.onPostExecute(displayName);
                } else {
                    showError(getString(R.string.common_error));
                }
            }

        }).execute();
    }
}
