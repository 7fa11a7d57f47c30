package com.mivavan.cloudpager.main;

import android.app.Activity;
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
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpToCloudTest extends AppTestBase {

	/** Job 13: drawer Up files to cloud, Dropbox linked, backend sign-in, keys uploaded, local files re-encrypted into Dropbox, local store gone. */
	@Test
	public void localStoreToDropbox() throws Exception {
		SettingsTest.signInLocal(app);
		byte[] key = CONFIG.AESKeyIns.getAESKey();
		CloudModel local = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, key);
		CloudInfo file = local.newEmptyFile(local.getRootId(app), "a.txt", false, false, null);
		local.update(file.title, local.getRootId(app), file.uniqueId, "dear".getBytes());

		SettingsTest.tapDrawer(app, R.string.up_files_to_cloud);
		UpToCloudActivity up = startedActivity(UpToCloudActivity.class);
		waitFor(() -> !CONFIG.GCM.getGCMId(app).isEmpty());
		((ListView) up.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		Intent link = shadowOf(up).getNextStartedActivityForResult().intent;
		shadowOf(up).receiveResult(link, Activity.RESULT_OK, null);
		waitFor(up::isFinishing);
		assertTrue(CONFIG.CLOUD.shoudResumeSync(app));
		runService(TaskIntentService.class);

		DropboxModel dropbox = new DropboxModel((CloudPagerApp) app, key, app);
		List<CloudInfo> files = dropbox.list(dropbox.getRootId(app), "");
		assertEquals(1, files.size());
		assertEquals("a.txt", files.get(0).title);
		assertEquals("dear", new String(dropbox.download(files.get(0).uniqueId)));
		assertFalse(CONFIG.LOCAL.isSignin(app));
		assertFalse(CONFIG.CLOUD.shoudResumeSync(app));
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".safebox").exists());
		assertEquals(LauncherDefault.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
