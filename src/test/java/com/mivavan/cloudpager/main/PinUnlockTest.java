/*
 * Exercises PINActivity as the gate of the main screen and other screens for the signed-up local
 * user whose PIN is 1234. The tests cover unlocking by keypad, keyboard and pattern, the wrong-PIN
 * count and lockout, the self-destroy and failure-fallback settings, relocking after time away,
 * and creating a PIN by pattern. The screen type saved in CONFIG.PIN is checked after unlocking,
 * since the screen that was used becomes the default.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.filechooser.FileChooserActivity;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinUnlockTest extends LocalUserBase {

	/**
	 * Built without SKIP_SECURITY_CHECK, so the main screen asks for the PIN.
	 */
	private MainActivity lockedMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The launcher opens the main screen, which asks for the PIN; the right one restores the key and shows the store. */
	@Test
	public void rightPinUnlocks() throws Exception {
		Robolectric.buildActivity(LauncherDefault.class).setup();
		MainActivity main = startedActivity(MainActivity.class);
		PINActivity pin = pinScreen(main);
		assertEquals(PINActivity.MODE.VERIFICATION, pin.mode);
		enter(pin, RIGHT);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("1234", shadowOf(pin).getResultIntent().getStringExtra("RAW_PIN"));
		// The right PIN puts the account's AES key back into CONFIG.AESKeyIns.
		assertArrayEquals(mKey, CONFIG.AESKeyIns.getAESKey());

		deliver(main, pin);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName()));
		assertFalse(main.isFinishing());
	}

	/** Wrong PINs are counted; from the third the screen locks for 30 minutes, counted from the last attempt. */
	@Test
	public void wrongPinsLockOut() throws Exception {
		PINActivity pin = pinScreen(lockedMain());
		// Each wrong PIN raises the stored count by one and shows wrong_pin.
		for (int i = 1; i <= 3; i++) {
			enter(pin, WRONG);
			assertEquals(i, CONFIG.APP.getPINFailureCount(app));
			assertTrue(alert(pin).startsWith(app.getString(R.string.wrong_pin)));
		}
		// After the third wrong PIN even the right one leaves the screen open.
		type(pin, RIGHT);
		idle();
		assertFalse(pin.isFinishing());

		pin = pinScreen(lockedMain());
		// A new PIN screen reports the lockout time left, starting "29:" because under a minute of
		// the 30 has passed.
		assertTrue(alert(pin), alert(pin).startsWith("Too many wrong attempts. Try again in 29:"));
		// Moving the last entry time back 31 minutes ends the lockout; the right PIN then finishes
		// the screen and resets the count to 0.
		PrefUtils.setLong(app, "KEY_PIN_ENTER_TIME", System.currentTimeMillis() - 31 * 60000);
		pin = pinScreen(lockedMain());
		enter(pin, RIGHT);
		assertTrue(pin.isFinishing());
		assertEquals(0, CONFIG.APP.getPINFailureCount(app));
	}

	/** Self destroy at its threshold signs the clouds out and empties the temp folder; failure fallback 1 opens the file chooser. */
	@Test
	public void failurePolicyBySettings() throws Exception {
		// Self destroy at "2": after one wrong PIN the temp file is still there.
		PrefUtils.setString(app, R.string.pre_self_destroy, "2");
		File temp = new File(FileUtil.getTempDirectory(app), "opened.txt");
		assertTrue(temp.createNewFile());
		MainActivity main = lockedMain();
		PINActivity pin = pinScreen(main);
		enter(pin, WRONG);
		assertTrue(temp.exists());

		// The fallback is set before the second wrong PIN. That PIN reaches the threshold: the
		// temp file is deleted, the PIN screen cancels, the file chooser opens, and main finishes
		// when it gets the cancel.
		PrefUtils.setString(app, R.string.pre_key_failure_fallback, "1");
		enter(pin, WRONG);
		assertFalse(temp.exists());
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(FileChooserActivity.class.getName(), next.getComponent().getClassName());
		deliver(main, pin);
		assertTrue(main.isFinishing());
	}

	/** Once unlocked, other screens open without the PIN until the app has been away for more than 30 s. */
	@Test
	public void relocksAfterThirtySecondsAway() throws Exception {
		MainActivity main = lockedMain();
		PINActivity pin = pinScreen(main);
		enter(pin, RIGHT);
		deliver(main, pin);
		// Right after unlocking, another screen opens without a PIN request.
		ActivityController<PremiumActivity> premium = Robolectric.buildActivity(PremiumActivity.class).setup();
		assertNull(shadowOf(premium.get()).getNextStartedActivityForResult());
		premium.pause();
		// While it is paused the main looper's clock moves 31 s ahead, past the 30 s allowance, so
		// resuming asks for the PIN.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		premium.resume();
		assertEquals(PINActivity.class.getName(), shadowOf(premium.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Cells 0 to 8 run row by row over a square 3×3 grid centred in the view, each cell min(width,
	 * height)/3 wide. For a 300×400 view, cell 4 is at (150, 200). It sends cells.length + 1
	 * events at one time: DOWN on the first cell, MOVE on the rest, then UP repeated on the last.
	 */
	private static void draw(View grid, int... cells) {
		float size = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			float x = (grid.getWidth() - 3 * size) / 2 + size * (cell % 3 + 0.5f), y = (grid.getHeight() - 3 * size) / 2 + size * (cell / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
	}

	/** Pattern mode: a pattern shorter than 4 is refused without a check or a count; the cells 1-2-3-4 are the PIN 1234. */
	@Test
	public void patternUnlocks() throws Exception {
		// Screen type 0 shows the pattern view.
		CONFIG.PIN.setScreenType(app, 0);
		PINActivity pin = pinScreen(lockedMain());
		assertEquals(View.VISIBLE, pin.vPattern.getVisibility());
		// Three cells are refused without a check: the screen stays open and the failure count
		// stays 0.
		draw(pin.vPattern, 1, 2, 3);
		idle();
		assertFalse(pin.isFinishing());
		assertEquals(0, CONFIG.APP.getPINFailureCount(app));

		// Each cell adds its index as a digit, so cells 1, 2, 3, 4 give the PIN "1234".
		draw(pin.vPattern, 1, 2, 3, 4);
		waitFor(pin::isFinishing);
		assertEquals("1234", shadowOf(pin).getResultIntent().getStringExtra("RAW_PIN"));
		assertEquals(0, CONFIG.PIN.getScreenType(app));
	}

	/** The numpad button cycles keypad, keyboard, pattern; the keyboard's done key checks the PIN, and that screen becomes the default. */
	@Test
	public void keyboardUnlocks() throws Exception {
		PINActivity pin = pinScreen(lockedMain());
		// From the starting screen two taps reach the pattern view, and two more reach the
		// keyboard, where unlock_keyboard is hidden.
		pin.findViewById(R.id.button_numpad).performClick();
		pin.findViewById(R.id.button_numpad).performClick();
		assertEquals(View.VISIBLE, pin.vPattern.getVisibility());
		pin.findViewById(R.id.button_numpad).performClick();
		pin.findViewById(R.id.button_numpad).performClick();
		assertEquals(View.GONE, pin.findViewById(R.id.unlock_keyboard).getVisibility());
		pin.mEditPin.setText("1234");
		// The done action on the PIN field checks the PIN, as the OK button does.
		pin.mEditPin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(pin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		// The keyboard, which unlocked, is now saved as the default screen type, 2.
		assertEquals(2, CONFIG.PIN.getScreenType(app));
	}

	/** Creating a PIN by pattern: at least 4 dots, then the same pattern again; the pattern screen becomes the default. */
	@Test
	public void patternCreatesPin() throws Exception {
		CONFIG.PIN.setScreenType(app, 0);
		PINActivity pin = Robolectric.buildActivity(PINActivity.class,
				new Intent(app, PINActivity.class).putExtra("extra_mode", "CREATION")).setup().get();
		TextView title = pin.findViewById(R.id.unlock_title);
		// Three dots are refused with the connect_4dots alert.
		draw(pin.vPattern, 0, 1, 2);
		assertEquals(app.getString(R.string.connect_4dots), alert(pin));
		draw(pin.vPattern, 0, 4, 8, 5);
		assertEquals(app.getString(R.string.redraw_pattern_to_confirm), title.getText().toString());
		// A different second pattern sets the title back to the first-draw prompt, so the next two
		// draws start over.
		draw(pin.vPattern, 0, 4, 8, 7);
		assertEquals(app.getString(R.string.release_finger_when_done), title.getText().toString());
		draw(pin.vPattern, 6, 3, 0, 1);
		draw(pin.vPattern, 6, 3, 0, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		// The digits follow the cells in the order drawn: 6, 3, 0, 1 give "6301".
		assertEquals("6301", shadowOf(pin).getResultIntent().getStringExtra("RAW_PIN"));
		assertEquals(0, CONFIG.PIN.getScreenType(app));
	}
}
