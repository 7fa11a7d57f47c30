/*
 * Main screen that decides which storage account is active, unlocks its encryption key and hosts
 * the file browser fragment behind a side drawer. After PIN validation succeeds,
 * onPinValidationSuccess stores the raw PIN and calls initDrawer. initDrawer uses that PIN to
 * decrypt the stored account keys, publishes the AES key through CONFIG.AESKeyIns and builds the
 * drawer entries. Drawer entries without a fragment run an activity method found by its name
 * through reflection. A started working-folder save request can skip all of this and show only a
 * save/discard dialog. An inner drawer listener animates the arrow indicator and the action bar
 * elevation, sharing mDrawerDrawable and mElevation with setUpIndicator.
 */
package com.mivavan.cloudpager.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.about.About;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.main.DrawerAdapter.DrawerItem;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.LocalModel;
import com.mivavan.cloudpager.service.ObserverService;
import com.mivavan.cloudpager.service.WorkingService;
import com.mivavan.cloudpager.signin.LauncherUtil;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.lib.customview.DrawerArrowDrawable;
import com.mivavan.util.ChangeLogs;
import com.mivavan.util.PrefUtils;
import com.mivavan.util.ThemeUtil;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxPath;
import com.freshdesk.mobihelp.b_2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Drawer entries are held in mDrawerItems. The cloud entry, when present, is always at index 0,
 * and onOptionsItemSelected and initDrawer both rely on that position.
 */
public class MainActivity extends BaseActivity implements OnItemClickListener {
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ArrayList mDrawerItems;
	protected DrawerAdapter mDrawerAdapter;

	protected String mCloudName;
	/**
	 * Set in onCreate when launched by a send or send-multiple intent, so initDrawer forwards that
	 * intent to the fragment.
	 */
	private boolean mHandleShare = false;
	/**
	 * PIN read from the validation intent; getDecryptedAccountInfo needs it, and onSettings and
	 * onUpgrade pass it on.
	 */
	private String mRawPIN;
	/**
	 * Read from the SKIP_SECURITY_CHECK extra, and also forced on when a working-folder save
	 * arrives while the AES key is already loaded.
	 */
	private boolean mSkipSecCheck;
	/**
	 * Defers the working-folder dialog until after PIN validation, when no AES key was in memory
	 * at launch.
	 */
	private boolean mRequestShowWorkingDirOptions = false;
	public static final String ACTION_SAVE_WORKING_DIR = "com.mivavan.cloudpager.ACTION_SAVE_WORKING_DIR";
	public static final String EXTRA_CLOUD_TYPE = "com.mivavan.cloudpager.mainEXTRA_CLOUD_TYPE";
	/**
	 * Set only when initDrawer builds the cloud entry; onSignout falls back to its own sign-out
	 * path while it is null.
	 */
	protected CloudInterface.OnSignout mCallbackSignout;

	/**
	 * The positive button (labelled encrypt) saves the working folder and any other button
	 * discards it. Both finish the activity, while cancelling the dialog only finishes it, without
	 * calling save or cancel on WorkingService.
	 */
	private void showWorkingDirOptions() {
		AlertDialog d = FragmentUtil.getDialog(this, getString(R.string.app_name),
				getString(R.string.your_file_was_edited_save_it_), getString(R.string.discard), getString(R.string.encrypt),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							WorkingService.save(MainActivity.this);
							finish();
						} else {
							WorkingService.cancel(MainActivity.this);
							finish();
						}
					}
				});
		d.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		d.show();
	}

	/**
	 * Overrides the base check, so a true SKIP_SECURITY_CHECK extra turns the PIN check off.
	 */
	@Override
	protected boolean checkSecurity() {
		return !mSkipSecCheck;
	}

	/**
	 * Cache of the first decryption result.
	 */
	private AccountInfo mDecryptedAccountInfo;

	/**
	 * Decrypts only on the first call. Later calls return the cached value and ignore storingInfo,
	 * even when a different account is passed.
	 */
	public AccountInfo getDecryptedAccountInfo(AccountInfo storingInfo) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (mDecryptedAccountInfo == null) {
			mDecryptedAccountInfo = CONFIG.ACCOUNT.decryptAccountKeys(mRawPIN, storingInfo);
		}
		return mDecryptedAccountInfo;
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Must run after mRawPIN is set, since decrypting the account needs it. Exceptions while
	 * building the cloud entry are reported with showError, and the fixed entries are still added.
	 */
	protected void initDrawer() {
		MainFragment f;
		mDrawerItems = new ArrayList();
		int cloudIcon = 0;
		String cloudEmail = null;
		String rootId = null;

		// Checks run in a fixed priority order: local storage first, then Dropbox, Drive, Box and
		// OneDrive, and the first match wins. Local storage is recorded as cloud type 2, which
		// later decides the upload and sign-out entries.
		if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 2);
			File path = CONFIG.LOCAL.getLocalCloud(getApplicationContext());
			mCloudName = getString(R.string.local);
			// With no local storage folder, cloudEmail stays null, so no cloud entry is built and
			// the sign-out confirmation is shown instead.
			if (path == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.missing_sdcard), Toast.LENGTH_LONG).show();
				onSignout();
			} else {
				cloudIcon = R.drawable.ic_local_drawer;
				cloudEmail = getString(R.string.local);
				rootId = path.getAbsolutePath();
			}
		} else if (DropBoxHelper.getAccountManager(getApplicationContext()).hasLinkedAccount()) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 1);
			mCloudName = getString(R.string.dropbox);
			cloudIcon = R.drawable.ic_dropbox_white;
			cloudEmail = CONFIG.DROPBOX.getEmail(getApplicationContext());
			// Falls back to asking the linked Dropbox account when no email was stored.
			if (TextUtils.isEmpty(cloudEmail)) {
				DbxAccount dbAccount = DropBoxHelper.getAccountManager(getApplicationContext()).getLinkedAccount();
				cloudEmail = DropBoxHelper.getEmailFromDBxAccount(getApplicationContext(), dbAccount);
			}
			rootId = DbxPath.ROOT.toString();
		} else if (CONFIG.DRIVE.isSignined(getApplicationContext())) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 0);
			mCloudName = getString(R.string.google_drive);
			cloudIcon = R.drawable.ic_googledrive_white;
			cloudEmail = CONFIG.DRIVE.getEmail(getApplicationContext());
			rootId = CONFIG.DRIVE.getRootId(getApplicationContext());
		} else if (CONFIG.BOX.isSignined(getApplicationContext())) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 3);
			mCloudName = getString(R.string.box);
			cloudIcon = R.drawable.ic_box_white;
			cloudEmail = CONFIG.BOX.getEmail(getApplicationContext());
			rootId = CONFIG.BOX.getRoot(getApplicationContext());
		} else if (CONFIG.ONEDRIVE.isSignined(getApplicationContext())) {
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 5);
			mCloudName = getString(R.string.one_drive);
			cloudIcon = R.drawable.ic_onedrive_white;
			cloudEmail = CONFIG.ONEDRIVE.getEmail(getApplicationContext());
			rootId = CONFIG.ONEDRIVE.getRoot(getApplicationContext());
		}

		// cloudEmail is null when no account matched. An empty email still builds the entry,
		// labelled with the unknown string.
		if (cloudEmail != null) {
			String name = cloudEmail;
			if (TextUtils.isEmpty(cloudEmail)) {
				name = getString(R.string.unknown);
			}
			try {
				// An AES key already in memory is reused. Otherwise the current user's account
				// record is decrypted with the PIN, and its Base64 AESKey field is decoded into
				// the key.
				byte[] key = CONFIG.AESKeyIns.getAESKey();
				if (key == null || key.length == 0) {
					AccountInfo accountInfo = DBHelper.getInstance(getApplicationContext()).getAccount(
							this,
							CONFIG.CLOUD.getCurrentUserId(getApplicationContext()));
					mDecryptedAccountInfo = getDecryptedAccountInfo(accountInfo);
					key = CryptUtil.BASE64Helper.decode(mDecryptedAccountInfo.AESKey);
				}
				CONFIG.AESKeyIns.setAESKey(key);
				Bundle b = new Bundle();
				b.putString("UNIQUE_ID", rootId);
				b.putString("title", getString(R.string.app_name));

				// Forwards the share intent so the fragment can process the shared content.
				if (mHandleShare) {
					b.putParcelable("share_intent", getIntent());
				}

				// The fragment doubles as the sign-out callback and becomes the drawer's first
				// entry.
				f = MainFragment.newIntance(b);
				mCallbackSignout = f;
				mDrawerItems.add(new DrawerItem(name, cloudIcon, f, null));
			} catch (Throwable tr) {
				showError(tr.getMessage());
			}
		}

		// Only local storage (type 2) gets the upload-to-cloud entry, and only other types get
		// sign-out below. The method names given here must match no-argument methods of this
		// class.
		if (CONFIG.CLOUD.getCurrentCloudType(getApplicationContext()) == 2) {
			int icId = ThemeUtil.getResId(this, R.attr.icUpToCloud);
			mDrawerItems.add(new DrawerItem(getString(R.string.up_files_to_cloud), icId, null, "onUpToCloud"));
		}

		int icId = ThemeUtil.getResId(this, R.attr.icSetting);
		mDrawerItems.add(new DrawerItem(getString(R.string.settings), icId, null, "onSettings"));

		icId = ThemeUtil.getResId(this, R.attr.icUpgrade);
		mDrawerItems.add(new DrawerItem(getString(R.string.upgrade), icId, null, "onUpgrade"));

		icId = ThemeUtil.getResId(this, R.attr.icSupport);
		mDrawerItems.add(new DrawerItem(getString(R.string.support), icId, null, "onHelp"));

		icId = ThemeUtil.getResId(this, R.attr.icAbout);
		mDrawerItems.add(new DrawerItem(getString(R.string.about), icId, null, "onAbout"));

		if (CONFIG.CLOUD.getCurrentCloudType(getApplicationContext()) != 2) {
			icId = ThemeUtil.getResId(this, R.attr.icSignout);
			mDrawerItems.add(new DrawerItem(getString(R.string.sign_out), icId, null, "onSignout"));
		}

		mDrawerAdapter = new DrawerAdapter(this, mDrawerItems);
		mDrawerList.setAdapter(mDrawerAdapter);

		// Shows the first entry's fragment. This is the MainFragment whenever a cloud entry was
		// added.
		FragmentUtil.add(getSupportFragmentManager().getFragments(), getSupportFragmentManager(), R.id.drawer_frame,
				((DrawerItem) mDrawerItems.get(0)).fragment);
	}

	public void onAbout() {
		About.show(this, !CloudPagerApp.isUpgraded(this));
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; otherwise a visible MainFragment may consume it by
		// returning true from invlidateBackPress.
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName());
			if (f == null || !f.isVisible() || !((MainFragment) f).invlidateBackPress()) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The order matters: the working-folder branch may return before setContentView, leaving
	 * mDrawerLayout null, which onPrepareOptionsMenu checks for.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		mHandleShare = false;
		mSkipSecCheck = i.getBooleanExtra("SKIP_SECURITY_CHECK", false);

		String action = i.getAction();
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// from share
			mHandleShare = true;

		} else if (ACTION_SAVE_WORKING_DIR.equals(action)) {

			// With a key already loaded, no PIN is needed and only the save/discard dialog is
			// shown. Otherwise the dialog waits until PIN validation succeeds.
			byte[] key = CONFIG.AESKeyIns.getAESKey();
			if (key != null && key.length > 0) {
				mSkipSecCheck = true;
				showWorkingDirOptions();
				return;
			}
			mRequestShowWorkingDirOptions = true;
		}

		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(this);

		mDrawerLayout.setDrawerListener(new SideDrawerListenerV21());

		// Calls initLastPause on the app object before any PIN handling.
		getApp().initLastPause();

		// When the check is skipped, the launch intent itself is treated as a validation result,
		// so its RAW_PIN extra is used.
		if (mSkipSecCheck) {
			onPinValidationSuccess(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cloud_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onHelp() {
		b_2.a(this);
	}

	/**
	 * Reflection looks up only methods declared on MainActivity with no parameters. A missing or
	 * failing method is printed and ignored, so the drawer still closes.
	 */
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}

		DrawerItem item = (DrawerItem) mDrawerItems.get(position);
		Fragment f = item.fragment;
		if (f != null) {
			getSupportActionBar().setTitle(item.name);
			FragmentUtil.add(getSupportFragmentManager().getFragments(), getSupportFragmentManager(), R.id.drawer_frame, f);
		}

		// drawer actions are resolved by method name
		if (!TextUtils.isEmpty(item.methodName)) {
			try {
				Method m = MainActivity.class.getDeclaredMethod(item.methodName);
				m.setAccessible(true);
				m.invoke(this);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}

		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logging.print("onNewIntent: " + intent);
		super.onNewIntent(intent);
	}

	/**
	 * Three paths: with the drawer open it is closed and the default handling runs, and without a
	 * MainFragment first entry the default handling runs. Otherwise Home toggles the drawer,
	 * unless a visible MainFragment takes it as a back step, in which case the default handling
	 * runs instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
			result = super.onOptionsItemSelected(item);
		} else if (!(((DrawerItem) mDrawerItems.get(0)).fragment instanceof MainFragment)) {
			result = super.onOptionsItemSelected(item);
		} else {
			if (android.R.id.home == item.getItemId()) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName());
				if (f != null && f.isVisible() && ((MainFragment) f).invlidateBackPress()) {
					return super.onOptionsItemSelected(item);
				}
			}
			result = onOptionsItemSelectedDrawer(item);
			if (!result)
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Returns true only for Home, after toggling the drawer, so the caller passes every other item
	 * to the default handling.
	 */
	public boolean onOptionsItemSelectedDrawer(MenuItem item) {
		boolean result = false;
		if (item != null && item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void onPinValidationFailure(Intent intent) {
		finish();
	}

	/**
	 * mRawPIN must be set before initDrawer, because decrypting the account keys uses it.
	 */
	@Override
	protected void onPinValidationSuccess(Intent intent) {
		if (mRequestShowWorkingDirOptions) {
			showWorkingDirOptions();
		}
		mRawPIN = intent.getStringExtra("RAW_PIN");
		initDrawer();
		// The observer service starts only when the file-observer preference is on; it defaults to
		// off.
		if (PrefUtils.getBoolean(getApplicationContext(), R.string.pre_file_observer_enable, false)) {
			ObserverService.start(this);
		}
		ChangeLogs.show(this, false, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mDrawerLayout == null) // only the save/discard dialog of the working folder is shown
			return super.onPrepareOptionsMenu(menu);
		// Search, sort and view are hidden while the drawer is open; the drawer listener
		// invalidates the menu on each open and close so this reruns.
		menu.findItem(R.id.action_search).setVisible(!mDrawerLayout.isDrawerOpen(Gravity.START));
		menu.findItem(R.id.action_sort).setVisible(!mDrawerLayout.isDrawerOpen(Gravity.START));
		menu.findItem(R.id.action_view).setVisible(!mDrawerLayout.isDrawerOpen(Gravity.START));
		return super.onPrepareOptionsMenu(menu);
	}

	public void onSettings() {
		Bundle b = new Bundle();
		b.putString("RAW_PIN", mRawPIN);
		Intents.startActivity(this, SettingsActivity.class, b, false);
	}

	/**
	 * Any button except the negative one confirms. Without a fragment callback, the activity signs
	 * out local storage when local is signed in and otherwise unlinks Dropbox, then finishes.
	 */
	public void onSignout() {
		AlertDialog dlg = FragmentUtil.getDialog(this, getString(R.string.sign_out),
				String.format(getString(R.string.signout_confirmation), mCloudName),
				getString(android.R.string.cancel), getString(R.string.continue_), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != DialogInterface.BUTTON_NEGATIVE) {
							if (mCallbackSignout == null) {
								if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
									new LocalModel(getApp(), null, getApplicationContext()).signout();
								} else {
									DropBoxHelper.unlink2DB(getApplicationContext());
								}
								finish();
							} else {
								mCallbackSignout.onSignOut(MainActivity.this);
							}
						}
					}
				});
		dlg.show();
	}

	/**
	 * No storage folder only shows a toast. An empty or unlistable folder clears the local
	 * sign-in, its config and the file monitor, then returns to the launcher class. Otherwise the
	 * upload screen opens.
	 */
	public void onUpToCloud() {
		File localCloud = CONFIG.LOCAL.getLocalCloud(getApplicationContext());
		if (localCloud == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.missing_sdcard), Toast.LENGTH_LONG).show();
		} else if (localCloud.listFiles() == null || localCloud.listFiles().length == 0) {
			Toast.makeText(getApplicationContext(), R.string.no_files_to_upload, Toast.LENGTH_LONG).show();
			CONFIG.LOCAL.setSignin(this, false);
			CONFIG.LOCAL.deleteLocalConfig(this);
			CONFIG.IMPORT.invalidFileMonitor(this);
			Intents.startActivity(this, LauncherUtil.getLaunchClass(this), null, true);
		} else {
			UpToCloudActivity.start(this);
		}
	}

	public void onUpgrade() {
		Bundle b = new Bundle();
		b.putString("RAW_PIN", mRawPIN);
		Intents.startActivity(this, PremiumActivity.class, b, false);
	}

	/**
	 * Replaces the indicator drawable and re-reads the elevation. onDrawerSlide animates only a
	 * DrawerArrowDrawable, so any other drawable stays static.
	 */
	public void setUpIndicator(final Drawable d) {
		mDrawerDrawable = d;
		ActionBar ab = getSupportActionBar();
		ab.setIcon(d);
		ab.setLogo(d);
		ab.setHomeAsUpIndicator(d);
		mElevation = ab.getElevation();
	}

	/**
	 * Shared with SideDrawerListenerV21, whose constructor overwrites both fields.
	 */
	private Drawable mDrawerDrawable;
	private float mElevation;

	/**
	 * Needs the action bar to exist when constructed, since it installs the arrow drawable at once
	 * and records the resting elevation to restore on close.
	 */
	class SideDrawerListenerV21 extends DrawerLayout.SimpleDrawerListener {
		private ActionBar mAb;
		private boolean flipped;
		private float offset;

		public SideDrawerListenerV21() {
			Resources resources = getResources();
			mDrawerDrawable = new DrawerArrowDrawable(resources);
			((DrawerArrowDrawable) mDrawerDrawable).setStrokeColor(resources.getColor(R.color.text_primary_invert));
			mAb = getSupportActionBar();
			mAb.setIcon(mDrawerDrawable);
			mAb.setLogo(mDrawerDrawable);
			mAb.setHomeAsUpIndicator(mDrawerDrawable);
			mElevation = mAb.getElevation();
		}

		@SuppressLint("NewApi")
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			invalidateOptionsMenu();
			mAb.setElevation(mElevation);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			invalidateOptionsMenu();
			super.onDrawerOpened(drawerView);
			mAb.setElevation(0);
		}

		/**
		 * Flip changes only near the ends: at least 0.995 sets it and at most 0.005 clears it, so
		 * between those values the arrow keeps its last direction.
		 */
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (mDrawerDrawable instanceof DrawerArrowDrawable) {
				offset = slideOffset;
				if (offset >= 0.995) {
					flipped = true;
					((DrawerArrowDrawable) mDrawerDrawable).setFlip(flipped);
				} else if (offset <= 0.005) {
					flipped = false;
					((DrawerArrowDrawable) mDrawerDrawable).setFlip(flipped);
				}
				// Elevation fades as the drawer opens, for example offset 0.25 with elevation 8
				// gives 6, reaching 0 when fully open.
				mAb.setElevation((1 - slideOffset) * mElevation);
				((DrawerArrowDrawable) mDrawerDrawable).setParameter(offset);
			}
		}

	}

}
