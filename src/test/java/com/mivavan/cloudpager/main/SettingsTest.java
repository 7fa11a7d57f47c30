/*
 * Drives SettingsActivity as a signed-in local user reaches it from the main screen's drawer. The
 * tests cover changing the PIN and its hint, premium choices being undone for an unpaid user and
 * taking effect for a paid one, the Drive data policy, and exporting all data decrypted.
 * signInLocal, tapDrawer and enterPin are static and visible in the package. click calls a
 * preference's own click listener, choose picks a row in the list dialog a preference opens, and
 * nextStarted checks which activity was started next.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.filechooser.FolderChooserActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.GoogleDriveModel;
import com.mivavan.cloudpager.service.ObserverService;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.LauncherCalcu;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.signin.LauncherUtil;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/** A local user signs up with PIN 1234, as SigninActivity.genKey does. */
	static void signInLocal(Application app) throws Exception {
		// Keys are made for the device's UID and PIN 1234; setting the sign-in flag and storing
		// the account completes the sign-up.
		AccountInfo account = CONFIG.ACCOUNT.generateAccountKeys(DeviceUtil.getUID(app), app, "1234");
		CONFIG.LOCAL.setSignin(app, true);
		CONFIG.ACCOUNT.insertAccount(app, account);
	}

	/** On the unlocked main screen the user taps a drawer entry. */
	static MainActivity tapDrawer(Application app, int label) throws Exception {
		// SKIP_SECURITY_CHECK lets the main screen open without a PIN screen, and unlock marks the
		// app unlocked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("SKIP_SECURITY_CHECK", true)).setup().get();
		((CloudPagerApp) app).unlock();
		ListView drawer = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Each drawer row is built through getView so its text can be read; every row whose
			// text contains the label is clicked, and the loop goes on past a match.
			if (visibleTexts(drawer.getAdapter().getView(i, null, drawer)).contains(app.getString(label))) drawer.performItemClick(null, i, i);
		}
		idle();
		return main;
	}

	private ActivityController<SettingsActivity> screen;

	private SettingsActivity openSettings() throws Exception {
		signInLocal(app);
		tapDrawer(app, R.string.settings);
		// The screen the drawer tap started is kept as a controller, so tests can pause, resume or
		// recreate it.
		screen = started(SettingsActivity.class);
		return screen.get();
	}

	private static SettingsActivity.SettingFragment fragment(SettingsActivity settings) {
		// The preference fragment lives in the platform fragment manager, while the settings
		// dialogs are found in the support manager.
		return (SettingsActivity.SettingFragment) settings.getFragmentManager().findFragmentById(R.id.content);
	}

	private static void click(SettingsActivity settings, int key) {
		Preference p = fragment(settings).findPreference(settings.getString(key));
		// The listener is called directly instead of a click through the preference list; idle
		// lets the dialog or activity it starts come up.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
	}

	static PINActivity enterPin(Intent intent, String... pins) throws Exception {
		PINActivity pin = Robolectric.buildActivity(PINActivity.class, intent).setup().get();
		for (String p : pins) {
			pin.mEditPin.setText(p);
			pin.findViewById(R.id.button_ok).performClick();
			// After each entry the field clears as the screen moves to its next step, or the
			// screen finishes on the last one.
			waitFor(() -> pin.mEditPin.length() == 0 || pin.isFinishing());
		}
		return pin;
	}

	/** Drawer Settings, change PIN (old PIN, new PIN twice, hint), MainActivity relaunched; hints stored with the account. */
	@Test
	public void changePinAndHint() throws Exception {
		SettingsActivity settings = openSettings();
		click(settings, R.string.pre_key_change_pin);
		Intent pinIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("CHANGE_PIN", pinIntent.getStringExtra("extra_mode"));
		// Paused because the PIN screen covers settings; it is resumed once the result arrives.
		screen.pause(); // under the PIN screen
		// The old PIN, then the new PIN, then the new PIN again to confirm.
		PINActivity pin = enterPin(pinIntent, "1234", "5678", "5678");
		// After the confirmation a hint dialog shows, and confirming it finishes the PIN screen.
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(hint).getView()).setText("blue door");
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(pin.isFinishing());
		shadowOf(settings).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
		screen.resume();
		// With true as the default, the extra must be present and false, so the relaunched main
		// screen asks for the new PIN.
		assertFalse(startedActivity(MainActivity.class).getIntent().getBooleanExtra("SKIP_SECURITY_CHECK", true));
		assertTrue(CONFIG.ACCOUNT.isCorrectPIN(app, "5678", DeviceUtil.getUID(app)));
		assertFalse(CONFIG.ACCOUNT.isCorrectPIN(app, "1234", DeviceUtil.getUID(app)));
		assertEquals("blue door", com.mivavan.cloudpager.db.DBHelper.getInstance(app).getAccountHint(app, DeviceUtil.getUID(app)));

		((EditTextPreference) fragment(settings).findPreference(app.getString(R.string.pre_key_pass_hint))).setText("my cat");
		assertEquals("my cat", com.mivavan.cloudpager.db.DBHelper.getInstance(app).getAccountHint(app, DeviceUtil.getUID(app)));
	}

	private void choose(SettingsActivity settings, int key, String tag, int row) {
		click(settings, key);
		// The list dialog is a support DialogFragment found by tag; a row click chooses that
		// entry.
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
		((android.app.AlertDialog) dialog.getDialog()).getListView().performItemClick(null, row, row);
		idle();
	}

	private Intent nextStarted(Class<?> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Monitor, self destroy, failure fallback, theme and app icon choices of an unpaid user open the Upgrade screen and are undone. */
	@Test
	public void premiumChoicesLeadToUpgradeAndAreUndone() throws Exception {
		SettingsActivity settings = openSettings();
		CheckBoxPreference monitor = (CheckBoxPreference) fragment(settings).findPreference(app.getString(R.string.pre_file_observer_enable));
		// For an unpaid user, checking the monitor opens the upgrade screen. The box is unchecked
		// again and false is stored; the read defaults to true, so it must be stored. No service
		// is started.
		monitor.setChecked(true);
		nextStarted(PremiumActivity.class);
		assertFalse(monitor.isChecked());
		assertFalse(PrefUtils.getBoolean(app, R.string.pre_file_observer_enable, true));
		assertNull(shadowOf(app).getNextStartedService());
		for (int key : new int[]{R.string.pre_self_destroy, R.string.pre_key_failure_fallback}) {
			ListPreference list = (ListPreference) fragment(settings).findPreference(app.getString(key));
			// Choosing index 1 opens the upgrade screen, and the value returns to "0".
			list.setValueIndex(1);
			nextStarted(PremiumActivity.class);
			assertEquals("0", list.getValue());
			assertEquals(0, PrefUtils.getStr2Int(app, key, 0));
		}
		// Row 1 of the theme and app icon dialogs also opens the upgrade screen, and each stays at
		// 0.
		choose(settings, R.string.key_theme, "theme", 1);
		nextStarted(PremiumActivity.class);
		assertEquals(0, CONFIG.APP.getTheme(app));
		choose(settings, R.string.pre_key_app_icon, "launch", 1);
		nextStarted(PremiumActivity.class);
		assertEquals(0, LauncherUtil.getLaunchId(app));
	}

	/** A paid user (paid set by the test alone): app icon alias, theme, language, monitor folder and on/off, cache size. */
	@Test
	public void choicesTakeEffect() throws Exception {
		SettingsActivity settings = openSettings();
		// The paid flag is set after the screen is open, so the choices below read it at the
		// moment they are made.
		CONFIG.APP.setPrePremium(app, true);
		click(settings, R.string.pre_key_app_icon);
		// The activity is recreated while the app icon dialog shows; the dialog survives under its
		// "launch" tag and still takes the click.
		settings = screen.recreate().get(); // turned while the dialog shows
		DialogFragment launch = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("launch");
		((android.app.AlertDialog) launch.getDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		PackageManager pm = app.getPackageManager();
		// Row 1 enables the LauncherCalcu alias, disables LauncherDefault and puts calculator in
		// the summary.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, LauncherCalcu.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, LauncherDefault.class)));
		assertEquals(app.getString(R.string.calculator), fragment(settings).findPreference(app.getString(R.string.pre_key_app_icon)).getSummary());

		// The theme is stored, and the main screen is relaunched with SKIP_SECURITY_CHECK set, so
		// no PIN is asked.
		choose(settings, R.string.key_theme, "theme", 2);
		assertEquals(2, CONFIG.APP.getTheme(app));
		assertTrue(nextStarted(MainActivity.class).getBooleanExtra("SKIP_SECURITY_CHECK", false));
		((ListPreference) fragment(settings).findPreference("language")).setValue("en");
		nextStarted(MainActivity.class);

		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Inbox");
		folder.mkdirs();
		// The folder path preference opens FolderChooserActivity for a result; the Inbox row's
		// pick button returns that folder.
		click(settings, R.string.pre_observered_folder_path);
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		FolderChooserActivity folders = Robolectric.buildActivity(FolderChooserActivity.class, chooser).setup().get();
		ListView list = folders.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (folder.equals(list.getAdapter().getItem(i))) list.getAdapter().getView(i, null, list).findViewById(R.id.pick).performClick();
		}
		assertTrue(folders.isFinishing());
		// Delivering the result stores the path and sends ObserverService ACTION_CHANGE_PATH with
		// the path.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
		assertEquals(folder.getPath(), PrefUtils.getString(app, R.string.pre_observered_folder_path, ""));
		Intent change = shadowOf(app).getNextStartedService();
		assertEquals(ObserverService.ACTION_CHANGE_PATH, change.getAction());
		assertEquals(folder.getPath(), change.getStringExtra(ObserverService.EXTRA_CHANGE_PATH));
		((CheckBoxPreference) fragment(settings).findPreference(app.getString(R.string.pre_file_observer_enable))).setChecked(true);
		assertEquals(ObserverService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

		EditTextPreference cache = (EditTextPreference) fragment(settings).findPreference(app.getString(R.string.pre_key_cache_size));
		// An empty cache size falls back to "50", which is both stored and shown as the summary.
		cache.setText("");
		assertEquals("50", CONFIG.CACHE.getCacheSize(app));
		assertEquals("50", cache.getSummary());
	}

	/** On Drive, the Drive data policy setting sets Drive's upload network to Wi-Fi only. */
	@Test
	public void drivePolicy() throws Exception {
		// Cloud type 0 becomes the current type, and the app is unlocked without the main screen.
		CONFIG.CLOUD.setCurrentCloudType(app, 0);
		((CloudPagerApp) app).unlock();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// the main screen of a Drive user has connected the app's Drive client
		new GoogleDriveModel((CloudPagerApp) app, null, app).connnect(settings, null);
		// Waits until the Drive client is held by the app.
		waitFor(() -> ((CloudPagerApp) app).getGoogleApiClient() != null);
		((CheckBoxPreference) fragment(settings).findPreference(app.getString(R.string.pre_data_exchange))).setChecked(true);
		// Waits for network_type in the stub.drive preferences to move from the default read here,
		// 1, to 2, then for the successfully toast.
		waitFor(() -> app.getSharedPreferences("stub.drive", 0).getInt("network_type", 1) == 2);
		waitFor(() -> app.getString(R.string.successfully).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Settings export, PIN, confirm: every file decrypted into SafeBox/exported/<time>, folders kept. */
	@Test
	public void exportAllData() throws Exception {
		SettingsActivity settings = openSettings();
		// The model uses the key the drawer's unlocked main screen put into CONFIG.AESKeyIns, so
		// the export can decrypt what it writes.
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, CONFIG.AESKeyIns.getAESKey());
		// A folder "letters" holding a.txt with the content "dear".
		CloudInfo folder = model.newEmptyFile(model.getRootId(app), "letters", true, false, null);
		CloudInfo file = model.newEmptyFile(folder.uniqueId, "a.txt", false, false, null);
		model.update(file.title, folder.uniqueId, file.uniqueId, "dear".getBytes());

		click(settings, R.string.key_export_data);
		Intent pinIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Export first asks for PIN verification.
		assertEquals("VERIFICATION", pinIntent.getStringExtra("extra_mode"));
		PINActivity pin = enterPin(pinIntent, "1234");
		shadowOf(settings).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
		idle();
		// After the verified result, a confirmation dialog is shown under the "dialog" tag;
		// confirming it queues the export work.
		DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
		((android.app.AlertDialog) confirm.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Running the queued service performs ACTION_EXPORT_DATA.
		assertEquals("com.mivavan.cloudpager.ACTION_EXPORT_DATA", runService(TaskIntentService.class).getAction());
		// The export makes a single folder under the export root, which keeps the folder tree and
		// holds the decrypted text.
		File[] exports = CONFIG.EXPORT.getExportRoot(app).listFiles();
		assertEquals(1, exports.length);
		assertEquals("dear", new String(Files.readAllBytes(new File(exports[0], "letters/a.txt").toPath())));
	}
}
