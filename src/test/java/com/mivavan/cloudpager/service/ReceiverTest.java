/*
 * Exercises the backend conf upload, the configuration_change push and the connectivity broadcast
 * against a backend account. confOnBackend is the shared setup, also public for other test
 * classes. It signs in through CPaperApi, stores the returned token and account id, generates
 * account keys under PIN 1234 with an optional hint, writes the conf file and uploads it as
 * another device. Answer collects each response for waitFor to poll. The pushed and connectivity
 * tests then prove a conf download by finding the hint in DBHelper.
 */
package com.mivavan.cloudpager.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.volley.VolleyError;
import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.GoogleDriveModel;
import com.mivavan.cloudpager.signin.SigninReponseInfo;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.ConnectionHelper;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpaperapiclient.CPaperApi;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiverTest extends AppTestBase {

	/**
	 * Collects one backend response; json is volatile so the polling loop in waitFor sees a value
	 * written by the thread that delivers the response.
	 */
	static class Answer implements ResponseListener {
		volatile JSONObject json;

		public void onErrorResponse(VolleyError error) {
			// An unexpected error fails the test at once instead of leaving waitFor polling for a
			// response that never comes.
			throw new AssertionError(error);
		}

		public void onResponse(JSONObject response) {
			json = response;
		}
	}

	/** The cloud account user@example.com signs in at the backend (as SigninActivity does); another device uploads its keys (PIN 1234). */
	public static void confOnBackend(Application app, CPaperApi.ACCOUNT_TYPE type, String hint) throws Exception {
		Answer signin = new Answer();
		CPaperApi.getInstance(app).signin("user@example.com", type, DeviceUtil.getUID(app), "gcm", "phone", CPaperApi.DEVICE_TYPE.ANDROID, signin);
		waitFor(() -> signin.json != null);
		SigninReponseInfo info = ConnectionHelper.convertJsonToSigninReponseInfo(signin.json.toString());
		// Token and account id stored here are what later calls read back through CONFIG.ACCOUNT.
		CONFIG.ACCOUNT.setToken(app, info.token);
		CONFIG.ACCOUNT.setAccountId(app, info.accoundId);
		AccountInfo account = CONFIG.ACCOUNT.generateAccountKeys("user@example.com", app, "1234");
		// The hint is set before the conf is written, so it travels with the uploaded keys and
		// marks which setup a later download came from.
		account.hint = hint;
		CONFIG.ACCOUNT.writeConfFile(app, account);
		Answer upload = new Answer();
		CPaperApi.getInstance(app).upload_conf(info.accoundId, info.token, app.getDir("conf.txt", Context.MODE_PRIVATE), "other-device", upload);
		waitFor(() -> upload.json != null);
	}

	/** A conf file that can't be read is not sent as an empty one: the upload reaches the error listener. */
	@Test
	public void unreadableConfIsNotUploaded() throws Exception {
		confOnBackend(app, CPaperApi.ACCOUNT_TYPE.GOOGLE_DRIVE, "blue");
		VolleyError[] error = new VolleyError[1];
		// none.txt is never created in the cache directory; this listener records the error
		// instead of throwing, and the test passes only once an error arrives.
		CPaperApi.getInstance(app).upload_conf(CONFIG.ACCOUNT.getAccountId(app), CONFIG.ACCOUNT.getToken(app), new File(app.getCacheDir(), "none.txt"), "other-device", new Answer() {
			public void onErrorResponse(VolleyError e) {
				error[0] = e;
			}
		});
		waitFor(() -> error[0] != null);
	}

	/** A configuration_change push makes the app download the account's keys from the backend and store them. */
	@Test
	public void configurationChangePush() throws Exception {
		confOnBackend(app, CPaperApi.ACCOUNT_TYPE.GOOGLE_DRIVE, "blue");
		// An ordered broadcast with the GCM receive action and cmd extra; idle lets the receiver
		// run, and runService then executes the GcmIntentService it started.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("cmd", "configuration_change"), null);
		idle();
		runService(GcmIntentService.class);
		waitFor(() -> CONFIG.GCM.shouldUpdateConfig(app));
		// The hint "blue" reaching the database shows the conf was downloaded from the backend and
		// stored.
		assertEquals("blue", DBHelper.getInstance(app).getAccountHint(app, "user@example.com"));
	}

	/** Back online, a Drive user's conf is refreshed, a pending local-to-cloud resumes, files made offline are uploaded. */
	@Test
	public void connectivitySyncsOffline() throws Exception {
		confOnBackend(app, CPaperApi.ACCOUNT_TYPE.GOOGLE_DRIVE, "green");
		// Both pending flags are set so the connectivity broadcast has a conf refresh and a
		// local-to-cloud resume to do.
		CONFIG.GCM.setUpdateConfig(app, true);
		CONFIG.CLOUD.setShoudResumeSync(app, true);
		byte[] key = CONFIG.AESKeyIns.getAESKey();
		GoogleDriveModel drive = new GoogleDriveModel((CloudPagerApp) app, key, app);
		Activity main = Robolectric.buildActivity(Activity.class).get();
		drive.connnect(main, null);
		waitFor(() -> !CONFIG.DRIVE.getRootId(app).isEmpty());
		String root = CONFIG.DRIVE.getRootId(app);
		// Disconnecting after the root id is known makes memo.txt get created while Drive is
		// offline.
		drive.disconnect();
		CloudInfo memo = drive.newEmptyFile(root, "memo.txt", false, false, null);
		drive.update(memo.title, root, memo.uniqueId, "hi".getBytes());
		drive.connnect(main, null); // the main screen connects again
		waitFor(() -> ((CloudPagerApp) app).getGoogleApiClient().d());
		CONFIG.CLOUD.setCurrentCloudType(app, 0);
		idle();
		// Clearing started services leaves only those that the connectivity broadcast starts for
		// the assertion below.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
		idle();
		waitFor(() -> "green".equals(DBHelper.getInstance(app).getAccountHint(app, "user@example.com")));
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getAllStartedServices()) actions.add(i.getAction());
		// Both tasks are started, local-to-cloud before offline sync.
		assertEquals(List.of("com.mivavan.cloudpager.ACTION_LOCAL_TO_CLOUD", "com.mivavan.cloudpager.ACTION_SYNC_OFFLINE"), actions);
		// One run for each of the two queued tasks.
		runService(TaskIntentService.class);
		runService(TaskIntentService.class);
		List<CloudInfo> files = drive.list(root, "");
		// After the sync, the Drive root holds only memo.txt, readable with the same key.
		assertEquals(1, files.size());
		assertEquals("memo.txt", files.get(0).title);
		assertEquals("hi", new String(drive.download(files.get(0).uniqueId)));
	}
}
