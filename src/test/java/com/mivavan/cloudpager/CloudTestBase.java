/*
 * Drives the app's sign-in through Robolectric for tests that need a signed-in cloud account. Each
 * test gets a random account name in a system property, which is removed after the test. press
 * builds the launcher, waits for a messaging id and presses a provider button. It then answers the
 * link screens the sign-in starts by running each activity and passing its result back. signIn and
 * unlockMain add the PIN steps on top, and clearAppData resets local state while keeping the cloud
 * addresses.
 */
package com.mivavan.cloudpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.signin.SigninActivity;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.UUID;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Signs a cloud account up (or in again) from the launcher, for the cloud tests. */
public abstract class CloudTestBase extends AppTestBase {

	/**
	 * Supplied by each test to press one provider's button on the sign-in screen.
	 */
	protected interface ProviderButton {
		void press(SigninActivity signin);
	}

	protected String account;
	/** The hint a new user types after creating the PIN; null leaves it empty. */
	protected String hint;

	@Before
	public void newAccount() {
		// A random address keeps tests apart on the backend, which AppTestBase starts only once
		// per run.
		account = UUID.randomUUID() + "@example.com";
		System.setProperty("cloudpager.stubs.account", account);
	}

	@After
	public void dropAccount() {
		System.clearProperty("cloudpager.stubs.account");
	}

	/** Launcher -> provider button -> link screen (answered as it answers) -> backend, until the condition holds. */
	protected SigninActivity press(ProviderButton button, Predicate<SigninActivity> until) throws Exception {
		final SigninActivity signin = Robolectric.buildActivity(LauncherDefault.class).setup().get();
		waitFor(() -> !CONFIG.GCM.getGCMId(app).isEmpty());
		while (shadowOf(signin).getNextStartedActivityForResult() != null) ; // older screens' requests
		button.press(signin);
		waitFor(() -> {
			ShadowActivity.IntentForResult link = shadowOf(signin).peekNextStartedActivityForResult();
			// A request with code 11 is left in the queue. Any other request is taken off, its
			// activity is built from the same intent, and that activity's result code and data are
			// passed back to the sign-in screen.
			if (link != null && link.requestCode != 11) {
				shadowOf(signin).getNextStartedActivityForResult();
				Activity a = Robolectric.buildActivity(Class.forName(link.intent.getComponent().getClassName()).asSubclass(Activity.class), link.intent).setup().get();
				shadowOf(signin).receiveResult(link.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			// The condition is checked on every pass, so link screens keep being answered until it
			// holds or waitFor times out.
			return until.test(signin);
		});
		return signin;
	}

	/** Signs in through the provider button; a new user creates PIN 1234 (and types the hint). Returns the unlocked MainActivity. */
	protected MainActivity signIn(ProviderButton button) throws Exception {
		// Stops at whichever comes first, the notice fragment or the sign-in screen finishing.
		// Only the notice path goes through PIN creation.
		SigninActivity signin = press(button, s -> s.getSupportFragmentManager().findFragmentByTag("notice") != null || s.isFinishing());
		if (!signin.isFinishing()) {
			DialogFragment notice = (DialogFragment) signin.getSupportFragmentManager().findFragmentByTag("notice");
			Button ok = notice.getDialog().findViewById(R.id.button_ok);
			for (int i = 0; i < 3; i++) ok.performClick();
			// Runs the main looper before the PIN screen's request is read from the queue.
			idle();
			Intent pinIntent = shadowOf(signin).getNextStartedActivityForResult().intent;
			// Two rounds of entry, which also makes enterPin answer the hint dialog.
			PINActivity pin = enterPin(pinIntent, 2);
			shadowOf(signin).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
			// Once the sign-in screen finishes, unlockMain picks up the MainActivity it started.
			waitFor(signin::isFinishing);
		}
		return unlockMain();
	}

	/** The main screen that the sign-in started, unlocked with PIN 1234. */
	protected MainActivity unlockMain() throws Exception {
		MainActivity main = startedActivity(MainActivity.class);
		// The main screen asks for the PIN when it starts, and one round of entry answers it.
		Intent pinIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(enterPin(pinIntent, 1)).getResultIntent());
		idle();
		return main;
	}

	private PINActivity enterPin(Intent intent, int times) throws Exception {
		final PINActivity pin = Robolectric.buildActivity(PINActivity.class, intent).setup().get();
		pin.changeLockScreen(1);
		for (int round = 0; round < times; round++) {
			// One round presses the four digit buttons in order, then OK.
			for (int id : new int[]{R.id.unlock_button1, R.id.unlock_button2, R.id.unlock_button3, R.id.unlock_button4}) pin.findViewById(id).performClick();
			pin.findViewById(R.id.button_ok).performClick();
		}
		// The hint dialog is answered only on the two-round path and only when the test set a
		// hint.
		if (times == 2 && hint != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(hint);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> {
			// Any dialog still showing is dismissed on each pass until the PIN screen finishes.
			if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
			return pin.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		return pin;
	}

	/** Clears the app's data as the system does (preferences, databases, the process' state); clouds and backend stay. */
	protected void clearAppData() throws Exception {
		// Each file is a preference name plus .xml. Keys are removed through the preferences API,
		// so instances already held in memory see them empty too.
		for (String name : new File(app.getDataDir(), "shared_prefs").list()) {
			SharedPreferences prefs = app.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (String key : prefs.getAll().keySet()) editor.remove(key);
			editor.commit();
		}
		for (String db : app.databaseList()) app.deleteDatabase(db);
		// setUpApp makes a new clouds directory and a new Drive server. Restoring the two saved
		// properties points the app back at the accounts already there.
		String stubs = System.getProperty("cloudpager.stubs.dir"), drive = System.getProperty("cloudpager.drive.api");
		setUpApp();
		System.setProperty("cloudpager.stubs.dir", stubs);
		System.setProperty("cloudpager.drive.api", drive);
		CloudPagerApp cp = (CloudPagerApp) app;
		// Dropping the app's cached cloud clients makes the next sign-in build new ones.
		cp.setBoxAndroidClient(null);
		cp.setGoogleApiClient(null);
		cp.setOneDriveConnectClient(null);
	}
}
