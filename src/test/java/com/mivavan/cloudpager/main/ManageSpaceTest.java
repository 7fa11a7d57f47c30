/*
 * Checks the screen the system opens for the app's manage-space action. It asks for the PIN before
 * showing its OK button, needs a second tap before it queues the wipe, and finishes with
 * RESULT_OK. Running TaskIntentService afterwards clears the sign-in flag, the default preferences
 * and the databases folder, posts a notification and kills the process. The second test covers a
 * PIN screen left with back, and a device with no signed-in account.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManageSpaceTest extends LocalUserBase {

	/** The system's manage-space screen asks for the PIN; the second tap wipes the app's data and signs out. */
	@Test
	public void cleanDataAfterPinAndSecondTap() throws Exception {
		// The manifest names this activity as the manage-space screen.
		assertEquals(ManageSpaceActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		Button ok = manage.findViewById(R.id.button_ok);
		// OK stays invisible until the PIN has been verified.
		assertEquals(View.INVISIBLE, ok.getVisibility());
		PINActivity pin = pinScreen(manage);
		enter(pin, RIGHT);
		deliver(manage, pin);
		assertEquals(View.VISIBLE, ok.getVisibility());

		// The first tap only prepares; no service is started yet.
		ok.performClick();
		idle();
		assertNull(shadowOf(app).peekNextStartedService());
		ok.performClick();
		waitFor(manage::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		// Any name works here; its parent is the databases folder, which still exists until the
		// service runs.
		File databases = app.getDatabasePath("x").getParentFile();
		assertTrue(databases.exists());

		// The wipe happens only when the queued service runs.
		runService(TaskIntentService.class);
		assertFalse(CONFIG.LOCAL.isSignin(app));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		assertFalse(databases.exists());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8002));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Without an account the screen closes at once; a PIN screen left without the PIN cancels it. */
	@Test
	public void refusesWithoutAccountOrPin() throws Exception {
		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		PINActivity pin = pinScreen(manage);
		// Leaving the PIN screen with back makes the manage screen finish with RESULT_CANCELED.
		pin.onBackPressed();
		deliver(manage, pin);
		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(manage).getResultCode());

		// Without sign-in the screen finishes in setup with the signin_require toast, and never
		// asks for the PIN.
		CONFIG.LOCAL.setSignin(app, false);
		manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		assertTrue(manage.isFinishing());
		assertEquals(app.getString(R.string.signin_require), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(manage).getNextStartedActivityForResult());
	}
}
