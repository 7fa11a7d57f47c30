package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.signin.SigninActivity;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** A local user signed up with PIN 1234 through the app's screens (as SigninLocalTest does); the key is then forgotten, as after a restart. */
public abstract class LocalUserBase extends AppTestBase {
	static final int[] RIGHT = {R.id.unlock_button1, R.id.unlock_button2, R.id.unlock_button3, R.id.unlock_button4};
	static final int[] WRONG = {R.id.unlock_button9, R.id.unlock_button9, R.id.unlock_button9, R.id.unlock_button9};

	byte[] mKey;

	@Before
	public void signUpLocal() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(LauncherDefault.class).setup().get();
		signin.onLocal(null);
		idle();
		DialogFragment notice = (DialogFragment) signin.getSupportFragmentManager().findFragmentByTag("notice");
		for (int i = 0; i < 3; i++) notice.getDialog().findViewById(R.id.button_ok).performClick();
		idle();
		Intent pinIntent = shadowOf(signin).getNextStartedActivityForResult().intent;
		PINActivity pin = Robolectric.buildActivity(PINActivity.class, pinIntent).setup().get();
		pin.changeLockScreen(1);
		type(pin, RIGHT);
		type(pin, RIGHT);
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		shadowOf(signin).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
		idle();
		mKey = CONFIG.AESKeyIns.getAESKey();
		CONFIG.AESKeyIns.setAESKey(null);
		shadowOf(app).clearNextStartedActivities();
	}

	static void type(PINActivity pin, int[] keys) {
		for (int id : keys) pin.findViewById(id).performClick();
		pin.findViewById(R.id.button_ok).performClick();
	}

	/** The PIN screen that a locked activity asked for. */
	static PINActivity pinScreen(Activity locked) {
		return Robolectric.buildActivity(PINActivity.class, shadowOf(locked).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Types a PIN on the keypad and waits for the check: the screen closes or shows its alert. */
	static void enter(final PINActivity pin, int[] keys) throws Exception {
		type(pin, keys);
		waitFor(() -> pin.isFinishing() || alert(pin).length() > 0);
	}

	static String alert(PINActivity pin) {
		return ((TextView) pin.findViewById(R.id.unlock_alert)).getText().toString();
	}

	/** Hands the PIN screen's result back to the activity that asked for it. */
	static void deliver(Activity locked, PINActivity pin) {
		shadowOf(locked).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		idle();
	}
}
