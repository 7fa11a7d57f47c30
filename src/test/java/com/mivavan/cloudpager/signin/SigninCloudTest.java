package com.mivavan.cloudpager.signin;

import android.app.AlertDialog;
import android.widget.TextView;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.CloudTestBase;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.ManageSpaceActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SigninCloudTest extends CloudTestBase {

	/**
	 * A new user (notice, PIN, hint, keys, conf uploaded) reaches the main screen on the cloud's root; after the app's
	 * data is cleared the same account signs in again with the conf downloaded: same keys, same PIN, same hint.
	 */
	private void signUpThenSignInAgain(ProviderButton button, int cloudType) throws Exception {
		hint = "gate by the old oak";
		MainActivity main = signIn(button);
		assertEquals(cloudType, CONFIG.CLOUD.getCurrentCloudType(app));
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		assertEquals(model.getRootId(app), main.getSupportFragmentManager().findFragmentById(R.id.drawer_frame).getArguments().getString("UNIQUE_ID"));
		model.newEmptyFile(model.getRootId(app), "kept", true, false, null);
		byte[] key = CONFIG.AESKeyIns.getAESKey();
		assertTrue(Robolectric.buildActivity(LauncherDefault.class).setup().get().isFinishing()); // the next start opens the main screen
		startedActivity(MainActivity.class);
		waitFor(() -> hint.equals(DBHelper.getInstance(app).getAccountHint(app, CONFIG.CLOUD.getCurrentUserId(app)))); // its upload answered
		String root = model.getRootId(app);

		clearAppData();
		press(button, SigninActivity::isFinishing);
		// the main screen shows the root's cached listing first: none is kept from the sign-in's listing without the key
		assertTrue(DBHelper.getInstance(app).getHiearichyFiles(app, root).isEmpty());
		unlockMain();
		assertArrayEquals(key, CONFIG.AESKeyIns.getAESKey());
		assertTrue(CONFIG.ACCOUNT.isCorrectPIN(app, "1234", CONFIG.CLOUD.getCurrentUserId(app)));
		assertEquals(cloudType, CONFIG.CLOUD.getCurrentCloudType(app));
		assertEquals(hint, CONFIG.PIN.getHint(app));
	}

	/** On a cloud, a changed hint is uploaded with the conf, so the account's next sign-in gets it. */
	@Test
	public void changedHintReachesTheBackend() throws Exception {
		signIn(s -> s.onDropBox(null));
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		model.newEmptyFile(model.getRootId(app), "kept", true, false, null);
		CONFIG.ACCOUNT.changeHint(app, "my cat");
		waitFor(() -> "my cat".equals(DBHelper.getInstance(app).getAccountHint(app, CONFIG.CLOUD.getCurrentUserId(app))));
		clearAppData();
		signIn(s -> s.onDropBox(null));
		assertEquals("my cat", CONFIG.PIN.getHint(app));
	}

	/** On a cloud, a paid user (paid set by the test alone) with self destroy after 3 types three wrong PINs: the cloud is signed out, its keys dropped. */
	private void selfDestroy(ProviderButton button) throws Exception {
		signIn(button);
		String user = CONFIG.CLOUD.getCurrentUserId(app);
		CONFIG.APP.setPrePremium(app, true);
		PrefUtils.setString(app, R.string.pre_self_destroy, "3");
		((CloudPagerApp) app).initLastPause(); // the next start is locked
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PINActivity pin = Robolectric.buildActivity(PINActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		pin.changeLockScreen(1);
		for (int digit : new int[]{R.id.unlock_button1, R.id.unlock_button2, R.id.unlock_button3}) {
			for (int i = 0; i < 4; i++) pin.findViewById(digit).performClick();
			pin.findViewById(R.id.button_ok).performClick();
			waitFor(() -> ((TextView) pin.findViewById(R.id.unlock_alert)).length() > 0);
		}
		assertNull(CONFIG.CLOUD.getCurrentUserId(app));
		assertNull(DBHelper.getInstance(app).getAccount(app, user));
	}

	@Test
	public void boxSelfDestroys() throws Exception {
		selfDestroy(s -> s.onBox(null));
	}

	@Test
	public void oneDriveSelfDestroys() throws Exception {
		selfDestroy(s -> s.onOneDrive(null));
	}

	/** On Box, manage space asks a signed-in Box user for the PIN rather than to sign in. */
	@Test
	public void boxManageSpaceAsksForThePin() throws Exception {
		signIn(s -> s.onBox(null));
		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		assertFalse(manage.isFinishing());
		assertEquals(CONFIG.BOX.getUserId(app), shadowOf(manage).getNextStartedActivityForResult().intent.getStringExtra("EXTRA_USER_ID"));
	}

	@Test
	public void signInFailsWhileTheBackendIsDown() throws Exception {
		String api = System.getProperty("cloudpager.api");
		System.setProperty("cloudpager.api", "http://127.0.0.1:1/api/v1/");
		try {
			SigninActivity signin = press(s -> s.onDropBox(null), s -> ShadowDialog.getLatestDialog() != null
					&& app.getString(R.string.error).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertNull(signin.getSupportFragmentManager().findFragmentByTag("notice"));
			assertTrue(CONFIG.ACCOUNT.getAccountId(app).isEmpty());
		} finally {
			System.setProperty("cloudpager.api", api);
		}
	}

	/** A returning user whose conf the backend lacks (404) creates the PIN as a new user does; no key is made with a built-in PIN. */
	@Test
	public void returningUserWithoutConfCreatesThePin() throws Exception {
		String api = System.getProperty("cloudpager.api");
		File dir = Files.createTempDirectory("backend").toFile();
		System.setProperty("cloudpager.api", backend.ApiServer.start(0, dir));
		try {
			signIn(s -> s.onDropBox(null));
			CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
			model.newEmptyFile(model.getRootId(app), "kept", true, false, null);
			assertTrue(new File(dir, CONFIG.ACCOUNT.getAccountId(app) + "/conf").delete());
			clearAppData();
			signIn(s -> s.onDropBox(null));
			assertTrue(CONFIG.ACCOUNT.isCorrectPIN(app, "1234", CONFIG.CLOUD.getCurrentUserId(app)));
		} finally {
			System.setProperty("cloudpager.api", api);
		}
	}

	/** Backing out of Dropbox's link screen and then choosing Google Drive signs in to Drive. */
	@Test
	public void googleDriveAfterBackingOutOfDropbox() throws Exception {
		signIn(s -> {
			s.onDropBox(null);
			shadowOf(s).getNextStartedActivityForResult(); // the link screen, left with back: nothing linked
			DropBoxHelper.unlink2DB(s);
			s.onGoogleDrive(null);
		});
		assertEquals(0, CONFIG.CLOUD.getCurrentCloudType(app));
	}

	@Test
	public void dropbox() throws Exception {
		signUpThenSignInAgain(s -> s.onDropBox(null), 1);
	}

	@Test
	public void googleDrive() throws Exception {
		signUpThenSignInAgain(s -> s.onGoogleDrive(null), 0);
	}

	@Test
	public void box() throws Exception {
		signUpThenSignInAgain(s -> s.onBox(null), 3);
	}

	@Test
	public void oneDrive() throws Exception {
		signUpThenSignInAgain(s -> s.onOneDrive(null), 5);
	}
}
