/*
 * Drives the main screen's drawer, sign-out and upgrade paths for the local user that
 * LocalUserBase signs up, unlocking each new MainActivity with the right PIN before acting. Tests
 * find drawer entries by their shown text, tap them, then read the newest alert dialog's message
 * or the next started activity. State is shared through the app's preferences and sign-in flags
 * and through Robolectric's queue of started activities, which unlockedMain empties so that later
 * checks see only what the action under test started.
 */
package com.mivavan.cloudpager.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainDrawerTest extends LocalUserBase {

	/**
	 * LocalUserBase forgets the key, so the new MainActivity asks for the PIN; entering 1-2-3-4
	 * and handing the result back unlocks it.
	 */
	private MainActivity unlockedMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PINActivity pin = pinScreen(main);
		enter(pin, RIGHT);
		deliver(main, pin);
		// Drops the PIN screen and any other start from the queue; without this,
		// getNextStartedActivity in a test would return them instead of the tapped item's start.
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	/**
	 * Matches by the item's name string rather than a fixed position, so a change in drawer order
	 * does not break tests; i serves as both position and id for the click.
	 */
	private static void tap(MainActivity main, int name) {
		for (int i = 0; i < main.mDrawerItems.size(); i++) {
			if (main.getString(name).equals(((DrawerAdapter.DrawerItem) main.mDrawerItems.get(i)).name)) {
				main.mDrawerList.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + main.getString(name));
	}

	/**
	 * Reads the text view that AlertDialog uses for its message.
	 */
	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Signing out of the local store clears its sign-in and files, and the app restarts at sign-in. */
	@Test
	public void signOutRestartsAtSignIn() throws Exception {
		MainActivity main = unlockedMain();
		main.onSignout();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sign out of Local? Your files stay in the cloud.", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(CONFIG.LOCAL.isSignin(app));
		// The local store's config file under external storage is removed along with the sign-in
		// flag.
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".safebox/local_conf").exists());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherDefault.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Relaunching the launcher from the restart intent starts nothing further, so the app
		// stays on the sign-in screen.
		Robolectric.buildActivity(LauncherDefault.class, restart).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** With no storage card, the main screen, relaunched unlocked (as after a theme change), asks to sign the local store out, and does so. */
	@Test
	public void signOutWithoutStorageCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The extra lets the screen open without the PIN check, which is how the missing storage
		// card is reached.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("SKIP_SECURITY_CHECK", true)).setup();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sign out of Local? Your files stay in the cloud.", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(CONFIG.LOCAL.isSignin(app));
	}

	/** About shows the version and edition; Support writes to the support address. */
	@Test
	public void aboutAndSupport() throws Exception {
		MainActivity main = unlockedMain();
		tap(main, R.string.about);
		assertEquals("Version 1.0\nFree edition", message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
		tap(main, R.string.support);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
	}

	/** The change log shows on the first start after an update, not after a first install. */
	@Test
	public void changeLogAfterUpdateOnly() throws Exception {
		MainActivity main = unlockedMain();
		assertNull(main.getFragmentManager().findFragmentByTag("fragment_change_logs"));
		// Resetting the stored count to 0 makes the next start look like the first after an
		// update; the check below shows the start then writes 1.
		PrefUtils.setInt(app, "pref_change_logs", 0);
		main = unlockedMain();
		assertNotNull(main.getFragmentManager().findFragmentByTag("fragment_change_logs"));
		assertEquals(1, PrefUtils.getInt(app, "pref_change_logs", -1));
	}

	/** Upgrade opens the premium screen; the store answers unpaid and the backend refuses a redeem code. */
	@Test
	public void upgradeStaysUnpaid() throws Exception {
		tap(unlockedMain(), R.string.upgrade);
		PremiumActivity premium = startedActivity(PremiumActivity.class);
		// The PIN typed on buttons 1 to 4 is handed to the premium screen as "1234".
		assertEquals("1234", premium.getIntent().getStringExtra("RAW_PIN"));
		assertEquals(app.getString(R.string.premium_title), ((TextView) premium.findViewById(R.id.tv_title)).getText().toString());
		premium.onUpgrade(null);
		idle();
		// An unpaid answer starts no activity, so the queue stays empty.
		assertNull(shadowOf(app).getNextStartedActivity());

		premium.onRedeem(null);
		idle();
		AlertDialog redeem = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(redeem).getView()).setText("FREE-YEAR");
		redeem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The backend's reply arrives later, so this waits until a new dialog replaces the redeem
		// dialog before reading its message.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != redeem);
		assertEquals("This redeem code is not valid.", message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
		assertFalse(CloudPagerApp.isUpgraded(app));
	}
}
