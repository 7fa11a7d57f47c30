/*
 * Checks that the folder-watching service moves files from a watched folder into the local store,
 * and that with no key in memory it only offers the PIN screen. Both tests go through
 * startWatching, which saves the folder in preferences, creates the service and hands it one start
 * command. The import test signs in a local account first. Each import shows up as a started
 * service, which the test runs with TaskIntentService before checking the result.
 */
package com.mivavan.cloudpager.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ObserverServiceTest extends AppTestBase {

	/**
	 * The folder path goes both into the observed-folder preference and into the intent extra; the
	 * action passed in decides which start path the service takes.
	 */
	private ObserverService startWatching(File folder, String action) throws Exception {
		folder.mkdirs();
		PrefUtils.setString(app, R.string.pre_observered_folder_path, folder.getPath());
		ObserverService service = Robolectric.buildService(ObserverService.class).create().get();
		// onStartCommand is called directly, with flags 0 and start id 1, instead of going through
		// a service start.
		service.onStartCommand(new Intent(app, ObserverService.class).setAction(action).putExtra(ObserverService.EXTRA_CHANGE_PATH, folder.getPath()), 0, 1);
		return service;
	}

	/** A file already in the watched folder and files created in it are moved into the local store's folder named after it. */
	@Test
	public void createdFileIsImported() throws Exception {
		// The local store read at the end is opened with whatever key CONFIG.AESKeyIns holds after
		// these sign-in calls.
		AccountInfo account = CONFIG.ACCOUNT.generateAccountKeys(DeviceUtil.getUID(app), app, "1234");
		CONFIG.LOCAL.setSignin(app, true);
		CONFIG.ACCOUNT.insertAccount(app, account);
		idle(); // the app start broadcast
		PrefUtils.setBoolean(app, R.string.pre_file_observer_enable, true);
		File folder = new File(Environment.getExternalStorageDirectory(), "Camera");
		folder.mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), "a.txt".getBytes()); // already there: imported as watching starts
		startWatching(folder, ObserverService.ACTION_CHANGE_PATH);
		// a.txt already exists, so only b.txt is written inside the loop, after watching has
		// begun; each pass runs one queued task and asserts the source file is gone, so files are
		// moved rather than copied.
		for (String name : new String[]{"a.txt", "b.txt"}) {
			File file = new File(folder, name);
			if (!file.exists()) Files.write(file.toPath(), name.getBytes());
			waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			runService(TaskIntentService.class);
			assertFalse(file.exists());
		}

		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		List<CloudInfo> root = model.list(model.getRootId(app), "");
		// Exactly one root entry, the folder named after the watched folder, with both files
		// inside it.
		assertEquals(1, root.size());
		assertEquals("Camera", root.get(0).title);
		List<CloudInfo> files = model.list(root.get(0).uniqueId, "");
		assertEquals(2, files.size());
		// Each file was written with its own name as content, so its decrypted download must equal
		// its title.
		for (CloudInfo file : files) assertEquals(file.title, new String(model.download(file.uniqueId)));
	}

	/** Started with the app while locked: nothing is imported, the notification offers the PIN screen for the monitor. */
	@Test
	public void withoutKeyAsksForPin() throws Exception {
		// No account is signed in here, so the service starts with no AES key.
		ObserverService service = startWatching(new File(Environment.getExternalStorageDirectory(), "Camera"), ObserverService.ACTION_START);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.tap_here_to_start_monitoring), n.actions[0].title.toString());
		// The intent saved inside the notification action's PendingIntent shows which screen a tap
		// opens.
		Intent pin = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(PINActivity.class.getName(), pin.getComponent().getClassName());
		assertEquals(ObserverService.ACTION_GET_AESKEY, pin.getAction());
		// Zero started services means no import task was queued.
		assertEquals(0, shadowOf(app).getAllStartedServices().size());
	}
}
