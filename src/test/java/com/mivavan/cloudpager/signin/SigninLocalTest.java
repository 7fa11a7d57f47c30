package com.mivavan.cloudpager.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SigninLocalTest extends AppTestBase {

	/** Local button, notice, PIN created twice on the keypad, hint typed, keys made, local_conf written, main screen. */
	@Test
	public void signUpWithLocalStorage() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(LauncherDefault.class).setup().get();
		signin.onLocal(null);
		idle();
		DialogFragment notice = (DialogFragment) signin.getSupportFragmentManager().findFragmentByTag("notice");
		Button ok = notice.getDialog().findViewById(R.id.button_ok);
		for (int i = 0; i < 3; i++) ok.performClick();
		idle();

		Intent pinIntent = shadowOf(signin).getNextStartedActivityForResult().intent;
		PINActivity pin = Robolectric.buildActivity(PINActivity.class, pinIntent).setup().get();
		pin.changeLockScreen(1);
		for (int round = 0; round < 2; round++) {
			for (int id : new int[]{R.id.unlock_button1, R.id.unlock_button2, R.id.unlock_button3, R.id.unlock_button4}) pin.findViewById(id).performClick();
			pin.findViewById(R.id.button_ok).performClick();
		}
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(hint).getView()).setText("gate by the old oak");
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

		shadowOf(signin).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
		idle();
		assertTrue(new File(FileUtil.getExternalDirectory(app, ".safebox"), "local_conf").exists());
		assertFalse(CONFIG.ACCOUNT.missingKey(app, DeviceUtil.getUID(app)));
		assertTrue(CONFIG.ACCOUNT.isCorrectPIN(app, "1234", DeviceUtil.getUID(app)));
		byte[] publicKey = CryptUtil.BASE64Helper.decode(DBHelper.getInstance(app).getAccount(app, DeviceUtil.getUID(app)).RSAPublicKeySpec);
		assertEquals(2048, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey))).getModulus().bitLength());
		assertEquals("gate by the old oak", DBHelper.getInstance(app).getAccountHint(app, DeviceUtil.getUID(app))); // as a wrong PIN's alert reads it
		assertEquals(2, startedActivity(MainActivity.class).getIntent().getIntExtra("com.mivavan.cloudpager.mainEXTRA_CLOUD_TYPE", -1));
	}
}
