package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.DropboxModel;
import com.mivavan.cloudpager.service.ReceiverTest;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpaperapiclient.CPaperApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpToCloudTest extends AppTestBase {

	/** A local user keeping a.txt taps Up files to cloud, then the Dropbox row, which links Dropbox. */
	private UpToCloudActivity chooseDropbox() throws Exception {
		SettingsTest.signInLocal(app);
		CloudModel local = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		CloudInfo file = local.newEmptyFile(local.getRootId(app), "a.txt", false, false, null);
		local.update(file.title, local.getRootId(app), file.uniqueId, "dear".getBytes());
		SettingsTest.tapDrawer(app, R.string.up_files_to_cloud);
		UpToCloudActivity up = startedActivity(UpToCloudActivity.class);
		waitFor(() -> !CONFIG.GCM.getGCMId(app).isEmpty());
		((ListView) up.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		return up;
	}

	private void received(UpToCloudActivity up, Intent result) throws Exception {
		Intent started = shadowOf(up).getNextStartedActivityForResult().intent;
		shadowOf(up).receiveResult(started, Activity.RESULT_OK, result);
	}

	/** The local files are in Dropbox, readable with this key; the local store is gone and the app restarts. */
	private void assertMoved(byte[] key, int files) throws Exception {
		runService(TaskIntentService.class);
		DropboxModel dropbox = new DropboxModel((CloudPagerApp) app, key, app);
		List<CloudInfo> list = dropbox.list(dropbox.getRootId(app), "");
		assertEquals(files, list.size());
		CloudInfo a = list.get(list.get(0).title.equals("a.txt") ? 0 : 1);
		assertEquals("a.txt", a.title);
		assertEquals("dear", new String(dropbox.download(a.uniqueId)));
		assertFalse(CONFIG.LOCAL.isSignin(app));
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".safebox").exists());
		assertEquals(LauncherDefault.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A new Dropbox account: backend sign-in, the local keys uploaded, local files moved into Dropbox. */
	@Test
	public void localStoreToDropbox() throws Exception {
		assertNull(CONFIG.ACCOUNT.getConfFile(app)); // none written yet
		UpToCloudActivity up = chooseDropbox();
		byte[] key = CONFIG.AESKeyIns.getAESKey();
		received(up, null);
		waitFor(up::isFinishing);
		assertTrue(CONFIG.CLOUD.shoudResumeSync(app));
		assertMoved(key, 1);
		assertFalse(CONFIG.CLOUD.shoudResumeSync(app));
		// the next start finds the account's keys: the old PIN unlocks the old key, no new PIN is asked for
		CONFIG.AESKeyIns.setAESKey(null);
		assertTrue(Robolectric.buildActivity(LauncherDefault.class).setup().get().isFinishing());
		MainActivity main = startedActivity(MainActivity.class);
		Intent pinIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(SettingsTest.enterPin(pinIntent, "1234")).getResultIntent());
		assertArrayEquals(key, CONFIG.AESKeyIns.getAESKey());
	}

	/** A local file that can't be decrypted is not uploaded: it stays, with its folder and the local keys; the rest moves. */
	@Test
	public void localStoreToDropboxKeepsWhatFails() throws Exception {
		UpToCloudActivity up = chooseDropbox();
		CloudModel local = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		File stray = new File(local.newEmptyFile(local.getRootId(app), "f", true, false, null).uniqueId, "x");
		Files.write(stray.toPath(), "not encrypted".getBytes());
		received(up, null);
		waitFor(up::isFinishing);
		runService(TaskIntentService.class);
		assertTrue(stray.exists());
		assertNotNull(CONFIG.LOCAL.getLocalConfig(app));
		DropboxModel dropbox = new DropboxModel((CloudPagerApp) app, CONFIG.AESKeyIns.getAESKey(), app);
		assertEquals(2, dropbox.list(dropbox.getRootId(app), "").size()); // a.txt and f
	}

	/** A Dropbox account already in use: its keys come from the backend, its PIN opens them, local files are re-encrypted with its key. */
	@Test
	public void localStoreToDropboxInUse() throws Exception {
		ReceiverTest.confOnBackend(app, CPaperApi.ACCOUNT_TYPE.DROPBOX, null);
		byte[] cloudKey = CONFIG.AESKeyIns.getAESKey();
		UpToCloudActivity up = chooseDropbox();
		DropboxModel dropbox = new DropboxModel((CloudPagerApp) app, cloudKey, app);
		CloudInfo old = dropbox.newEmptyFile(dropbox.getRootId(app), "old.txt", false, false, null);
		dropbox.update(old.title, dropbox.getRootId(app), old.uniqueId, "old".getBytes());
		received(up, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pinIntent = shadowOf(up).getNextStartedActivityForResult().intent;
		shadowOf(up).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(SettingsTest.enterPin(pinIntent, "1234")).getResultIntent());
		waitFor(up::isFinishing);
		assertMoved(cloudKey, 2);
	}
}
