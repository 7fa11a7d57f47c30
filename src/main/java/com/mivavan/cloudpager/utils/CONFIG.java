/*
 * Static nested classes gather app-wide settings and account helpers; most are thin getters and
 * setters over PrefUtils keys, with DBHelper holding one account row per user id. Account keys
 * follow one scheme: generateAccountKeys creates an AES key and an RSA pair, wraps the AES key
 * with the public key, encrypts the private key under the PIN and stores a salted PIN hash;
 * decryptAccountKeys reverses this and changePIN re-encrypts. Each key set is written as base64
 * JSON to a private conf file (cloud) or to local_conf on external storage (local). Each
 * provider's signout deletes the account row by the stored id before clearing that id, then wipes
 * caches and stops the file monitor.
 */
package com.mivavan.cloudpager.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.filechooser.FileUtils;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.service.ObserverService;
import com.mivavan.cloudpager.service.Receiver;
import com.mivavan.cloudpaperapiclient.CPaperApi;
import com.mivavan.cloudpaperapiclient.event.ByteResponseListener;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;
import com.mivavan.lib.pattern.LockPatternView;
import com.mivavan.util.PrefUtils;
import com.b.a.v;
import com.google.android.gms.common.api.d;
import com.google.android.gms.drive.a_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CONFIG {
	/**
	 * Medium date with short time, in the default locale captured when the class loads.
	 */
	public static DateFormat FORMATER = SimpleDateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);

	/**
	 * Writes the bytes to a temp file named after name, arms the temp-delete alarm, then hands the
	 * file to FileUtil.openFile. Any Throwable (null data, write failure, open failure) is shown
	 * as a long toast with its message and not rethrown; the stream is closed in finally and close
	 * errors are ignored.
	 */
	public static void view(Context context, String name, byte[] data) {
	    Logging.print(name);
        File file = new File(FileUtil.getTempDirectory(context), name);
        // Removes an older temp copy with the same name before the new bytes are written.
        if (file.exists()) {
            file.delete();
        }

        // Runs before the write, so the cleanup alarm is armed even when writing or opening fails.
        CACHE.setAutoTempDelete(context);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data, 0, data.length);
            FileUtil
                    .openFile(context, file);
        } catch (Throwable t) {
            Toast.makeText(context,
                    t.getMessage(), Toast.LENGTH_LONG)
                    .show();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

	/**
	 * Process-wide holder for the raw AES key bytes; the instance is created on the first get or
	 * set.
	 */
	public static class AESKeyIns {
		private static AESKeyIns INSTANCE;

		private byte[] AESKey;

		/**
		 * Returns null until setAESKey has run (generateAccountKeys calls it), and hands back the
		 * same array that was stored.
		 */
		public static byte[] getAESKey() {
			if (INSTANCE == null) {
				INSTANCE = new AESKeyIns();
			}
			return INSTANCE.AESKey;
		}

		public static void setAESKey(byte[] aesKey) {
			if (INSTANCE == null) {
				INSTANCE = new AESKeyIns();
			}
			INSTANCE.AESKey = aesKey;
		}
	}

	public static class GCM {
		/**
		 * Reacts to a single command: a "cmd" extra equal to "configuration_change" in any case
		 * starts updateConfig. A null intent, an empty cmd or any other value does nothing.
		 */
		public static void getCMD(Context context, Intent intent) {
			if (intent != null) {
				String cmd = intent.getStringExtra("cmd");
				if (!TextUtils.isEmpty(cmd)) {
					Logging.print("cmd ----------------------> " + cmd);
					if ("configuration_change"
							.equalsIgnoreCase(cmd)) {
						// sync conf files
						updateConfig(context);
					}
				}
			}
		}

		/**
		 * Returns "" when no id is stored or when the stored versionCode differs from the running
		 * one, e.g. stored under 12 while the app is now 13.
		 */
		public static String getGCMId(Context context) {
			final String registrationId = PrefUtils.getString(context,
					PROPERTY_REG_ID, "");
			if (TextUtils.isEmpty(registrationId)) {
				return "";
			}
			// a registration ID stored by another app version is dropped
			int registeredVersion = PrefUtils.getInt(context, PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				return "";
			}
			return registrationId;
		}

		/**
		 * Reports the outcome of the last updateConfig: true only after a download was parsed and
		 * inserted, false after any failure or before the first run.
		 */
		public static boolean shouldUpdateConfig(Context context) {
			return PrefUtils.getBoolean(context, context.getString(R.string.pre_update_conf),
					false);
		}

		public static void setUpdateConfig(Context context, boolean shouldUpdate) {
			PrefUtils.setBoolean(context, context.getString(R.string.pre_update_conf),
					shouldUpdate);
		}

		/**
		 * Asynchronous: the download uses the stored account id and token, and the result is
		 * reported only through the pre_update_conf flag. On success the bytes are parsed into an
		 * AccountInfo and inserted into the DB; a parse or insert failure and a network error both
		 * leave the flag false.
		 */
		public static void updateConfig(final Context context) {
			String acountId = ACCOUNT.getAccountId(context);
			String token = ACCOUNT.getToken(context);
			CPaperApi.getInstance(context).download_conf(acountId, token,
					new ByteResponseListener() {

						@Override
						public void onResponse(final byte[] byteArray) {
							Logging.print("updateConfig OK");
							try {
								AccountInfo info = ConnectionHelper
										.convertByteArrayToAccountInfo(byteArray);
								DBHelper.getInstance(context).insertAccount(
										context, info);
								// Set only after the insert returns, so true means the DB already
								// holds the downloaded account.
								setUpdateConfig(context, true);
							} catch (Throwable t) {
								setUpdateConfig(context, false);
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							setUpdateConfig(context, false);
							Logging.print("updateConfig Fail"
									+ error.getMessage());
						}
					});
		}

		/**
		 * @return Application's version code from the {@code PackageManager}.
		 */
		private static int getAppVersion(Context context) {
			// A missing entry for the app's own package is treated as fatal and rethrown
			// unchecked.
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				return packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Could not get package name: " + e);
			}
		}

		/**
		 * Shared key for the registration id, paired with PROPERTY_APP_VERSION by setGCMId.
		 */
		public static final String PROPERTY_REG_ID = "registration_id";
		private static final String PROPERTY_APP_VERSION = "appVersion";

		/**
		 * Stores the id together with the current versionCode so getGCMId can drop it after an
		 * upgrade.
		 */
		public static void setGCMId(Context context, String gcmId) {
			int appVersion = getAppVersion(context);
			PrefUtils.setString(context, PROPERTY_REG_ID, gcmId);
			PrefUtils.setInt(context, PROPERTY_APP_VERSION,
					appVersion);
		}
	}

	public static class SCREEN {

		/**
		 * A "gridheader" view style (any case) for this folder forces false whatever the user
		 * chose; otherwise the list-folder-first preference decides, default true.
		 */
		public static boolean shouldFolderFirst(Context context,
				String account_type, String parent_cloud_id) {
			String viewstyle = DBHelper.getInstance(context).getViewStyle(
					account_type, parent_cloud_id);
			if ("gridheader".equalsIgnoreCase(viewstyle)) {
				return false;
			}
			return PrefUtils.getBoolean(context,
					context.getString(R.string.pre_list_folder_first), true);
		}

		/**
		 * Read from an integer resource, so the count can change with resource qualifiers such as
		 * screen size.
		 */
		public static int getNumsColumns(Context context) {
			return context.getResources().getInteger(R.integer.grid_clommun);
		}

		public static int getImageDeduction() {
			return 3;
		}
	}

	public static class APP {
		private static final String KEY_PIN_ENTER_TIME = "KEY_PIN_ENTER_TIME";
		private static final String KEY_PIN_FAILURE_COUNT = "KEY_PIN_FAILURE_COUNT";

		/**
		 * Epoch milliseconds of the last setPINEnterTime call, or 0 if it never ran.
		 */
		public static final long getPINEnterTime(Context context) {
			return PrefUtils.getLong(context, KEY_PIN_ENTER_TIME, 0L);
		}

		public static final void setPINEnterTime(Context context) {
			PrefUtils.setLong(context, KEY_PIN_ENTER_TIME, System.currentTimeMillis());
		}

		public static final int getPINFailureCount(Context context) {
			return PrefUtils.getInt(context, KEY_PIN_FAILURE_COUNT, 0);
		}

		public static final void resetPINFailureCount(Context context) {
			PrefUtils.setInt(context, KEY_PIN_FAILURE_COUNT, 0);
		}

		/**
		 * Read, add one, write back through two separate preference calls, e.g. a stored 2 becomes
		 * 3.
		 */
		public static final void increatePINFailureCount(Context context) {
			int cur = getPINFailureCount(context);
			cur++;
			PrefUtils.setInt(context, KEY_PIN_FAILURE_COUNT, cur);
		}

		/**
		 * Theme index, 0 when never set.
		 */
		public static final int getTheme(Context context) {
            return PrefUtils.getInt(context, R.string.key_theme, 0);
		}

        public static boolean isPrePremium(Context context) {
            return PrefUtils.getBoolean(context, R.string.pre_pre_premium, false);
        }

		/**
		 * Stored as a string preference and parsed here; the default "0" yields 0, "5" yields 5,
		 * and a non-numeric value throws NumberFormatException.
		 */
		public static int getSelfDestroy(Context context) {
			String pre = context.getString(R.string.pre_self_destroy);
			final String val = PrefUtils.getString(context, pre, "0");
			return Integer.parseInt(val);
		}

        public static void setPrePremium(Context context, boolean value) {
            PrefUtils.setBoolean(context, R.string.pre_pre_premium, value);

        }
	}

	public static class PIN {
		/**
		 * Stored lock screen type, 1 when never set; setScreenType writes the same key.
		 */
		public static int getScreenType(Context context) {
			return PrefUtils.getInt(context, "PRE_SCREEN_LOCK",
					1);
		}

		/**
		 * Each cell becomes the one digit row * 3 + column, concatenated with no separator, e.g.
		 * cells (0,0), (1,1), (2,2) give "048". A null or empty list gives "".
		 */
		public static String patternToString(List<LockPatternView.Cell> pattern) {
			if (pattern == null) {
				return "";
			}
			final int patternSize = pattern.size();

			// each cell is written as its index in the 3x3 grid
			String result = "";
			for (int i = 0; i < patternSize; i++) {
				LockPatternView.Cell cell = pattern.get(i);
				result += cell.getRow() * 3 + cell.getColumn();
			}
			return result;
		}

		public static void setHint(Context context, String hint) {
			// Hint stored under pre_key_pass_hint; changeHint writes the hint into the account
			// instead.
			PrefUtils.setString(context, R.string.pre_key_pass_hint, hint);
		}

		public static String getHint(Context context) {
			return PrefUtils.getString(context, R.string.pre_key_pass_hint, "");
		}

		public static void setScreenType(Context context, int type) {
			PrefUtils.setInt(context, "PRE_SCREEN_LOCK", type);
		}

	}

	public static class BOX {
		private static final String PREF_BOX_ROOT = "pre_box_root";
		private static final String PREF_BOX_ID = "pre_box_id";
		private static final String PREF_BOX_EMAIL = "pre_box_email";
        private static final String PRE_AUTHDATASTRING = "authdatastring";

        /**
         * Box auth string; a non-empty value is what isSignined tests.
         */
        public static String getAuthKey(Context context) {
            return PrefUtils.getString(context, PRE_AUTHDATASTRING, "");
        }

        public static void setAuthKey(Context context, String authKey) {
            PrefUtils.setString(context, PRE_AUTHDATASTRING, authKey);
        }

		public static void setRoot(Context context, String root) {
			PrefUtils.setString(context, PREF_BOX_ROOT, root);
		}

		public static String getRoot(Context context) {
			return PrefUtils.getString(context, PREF_BOX_ROOT, "");
		}

		public static void setEmail(Context context, String email) {
			PrefUtils.setString(context, PREF_BOX_EMAIL, email);
		}

		public static String getEmail(Context context) {
			return PrefUtils.getString(context, PREF_BOX_EMAIL, "");
		}

		/**
		 * Only the auth key counts; the email and user id are not checked.
		 */
		public static boolean isSignined(Context context) {
			return !TextUtils.isEmpty(getAuthKey(context));
		}

		public static void setUserId(Context context, String id) {
			PrefUtils.setString(context, PREF_BOX_ID, id);
		}

		public static String getUserId(Context context) {
			return PrefUtils.getString(context, PREF_BOX_ID, "");
		}

		/**
		 * Takes a null app, skipping only the client reset; everything else is cleared in either
		 * case.
		 */
		public static void signout(Context context, CloudPagerApp app) {
			if (app != null)
				app.clearBoxClient();
			// The account row is deleted by the Box user id, so this must run before the id is
			// cleared below.
			DBHelper.getInstance(context).deleteAccount(
					getUserId(context));
			FileUtil.deleteInternalCacheDir(context);
			FileUtil.deleteTempDir(context);
			IMPORT.invalidFileMonitor(context);
			// isSignined turns false only at the last step, when the auth key is emptied.
			setEmail(context, "");
            setUserId(context, "");
            setAuthKey(context, "");

		}
	}

	public static class ONEDRIVE {
		private static final String PREF_ONEDRIVE_ROOTX = "pre_onedrivex_root";
		private static final String PREF_ONEDRIVE_EMAIL = "pre_onedrive_email";

		public static final String SCOPES[] = new String[] { "wl.signin",
				"wl.emails", "wl.skydrive", "wl.skydrive_update", };

		public static void setRoot(Context context, String root) {
			PrefUtils.setString(context, PREF_ONEDRIVE_ROOTX, root);
		}

		public static String getRoot(Context context) {
			return PrefUtils.getString(context, PREF_ONEDRIVE_ROOTX, "");
		}

		public static void setEmail(Context context, String email) {
			PrefUtils.setString(context, PREF_ONEDRIVE_EMAIL, email);
		}

		public static String getEmail(Context context) {
			return PrefUtils.getString(context, PREF_ONEDRIVE_EMAIL, "");
		}

		/**
		 * Signed in means a non-empty stored email; the root id is not checked.
		 */
		public static boolean isSignined(Context context) {
			return !TextUtils.isEmpty(PrefUtils.getString(context,
					PREF_ONEDRIVE_EMAIL, ""));
		}

		/**
		 * Deletes the account row by email before setEmail clears it, so that order must stay. It
		 * also drops the folder hierarchy table and the offline folder along with the caches.
		 */
		public static void signout(Context context, CloudPagerApp app) {
			if (app != null) {
				v mClient = app.getOneDriveAuthClient();
				if (mClient != null)
					mClient.a(null);
			}
			DBHelper.getInstance(context).deleteAccount(
					getEmail(context));
			FileUtil.deleteInternalCacheDir(context);
			FileUtil.deleteTempDir(context);
			// The offline folder and the hierarchy table are removed together, so the next account
			// starts with no stored tree.
			File import_dir = FileUtil
					.getDirectory(context, "OfflineMivaVanSafeBox");
			DBHelper.getInstance(context).deleteHiearichyTable();
			FileUtil.delete(import_dir);
			IMPORT.invalidFileMonitor(context);
			setEmail(context, "");
		}
	}

	public static class CLOUD {

		/**
		 * Flag telling whether an interrupted sync is to be resumed; false when never set.
		 */
		public static void setShoudResumeSync(Context context, boolean value) {
			PrefUtils.setBoolean(context, context.getString(R.string.pre_should_resume_sync), value);
		}

		public static boolean shoudResumeSync(Context context) {
			return PrefUtils
					.getBoolean(context, context.getString(R.string.pre_should_resume_sync), false);
		}

		/**
		 * Stores the internal type code that getType maps to an API account type.
		 */
		public static void setCurrentCloudType(Context context, int cloudType) {
			PrefUtils.setInt(context, context.getString(R.string.pref_current_cloud_type), cloudType);
		}

		public static int getCurrentCloudType(Context context) {
			// defaults to 2: local storage
			return PrefUtils.getInt(context, context.getString(R.string.pref_current_cloud_type),
					2);
		}

		/**
		 * Checks providers in a fixed order: local, Dropbox, Drive, Box, OneDrive; the first
		 * signed-in one supplies the id. Returns null when none is signed in, and changePIN and
		 * changeHint pass that value straight to DBHelper.getAccount. Unlike getUniqueIdAccount,
		 * local is taken here without checking for an SD card.
		 */
		public static String getCurrentUserId(Context context) {
			String userId = null;
			if (LOCAL.isSignin(context)) {
				userId = LOCAL.getUserId(context);
			} else if (DropBoxHelper.getAccountManager(context)
					.hasLinkedAccount()) {
				userId = DropBoxHelper.getAccountManager(context)
						.getLinkedAccount().getUserId();
			} else if (DRIVE.isSignined(context)) {
				userId = DRIVE.getEmail(context);
			} else if (BOX.isSignined(context)) {
				userId = BOX.getUserId(context);
			} else if (ONEDRIVE.isSignined(context)) {
				userId = ONEDRIVE.getEmail(context);
			}

			return userId;
		}

		/**
		 * Maps internal codes 0 Drive, 1 Dropbox, 3 Box, 4 Yandex, 5 OneDrive. Any other code,
		 * including 2 (local), falls through to DROPBOX, e.g. getType(2) returns DROPBOX.
		 */
		public static CPaperApi.ACCOUNT_TYPE getType(final int internalType) {
			switch (internalType) {
			case 1:
				return CPaperApi.ACCOUNT_TYPE.DROPBOX;
			case 5:
				return CPaperApi.ACCOUNT_TYPE.ONEDRIVE;
			case 3:
				return CPaperApi.ACCOUNT_TYPE.BOX;
			case 0:
				return CPaperApi.ACCOUNT_TYPE.GOOGLE_DRIVE;
			case 4:
				return CPaperApi.ACCOUNT_TYPE.YANDEX;
			}
			return CPaperApi.ACCOUNT_TYPE.DROPBOX;
		}

		/**
		 * app must be non-null because getGoogleApiClient is called on it directly, even though
		 * BOX and ONEDRIVE signout accept null. Each provider signs out in turn, then the local
		 * flag is cleared.
		 */
		public static void signoutAll(Context context, CloudPagerApp app) {
			DropBoxHelper.unlink2DB(context);
			DRIVE.signout(context, app.getGoogleApiClient());
			BOX.signout(context, app);
			ONEDRIVE.signout(context, app);
			LOCAL.setSignin(context, false);
		}
	}

	public static class ACCOUNT {

		/**
		 * check if current account has already have any key
		 * 
		 * @param context
		 * @param user_id
		 * @return
		 */
		public static boolean missingKey(Context context, String user_id) {
			// True for an empty id or no DB row. Otherwise true when any key field is empty, and
			// for non-local cloud types also when the account id or token preference is empty,
			// e.g. type 1 with full keys but an empty token gives true, while type 2 in the same
			// state gives false.
			boolean ret = true;
			if (TextUtils.isEmpty(user_id)) {
				return ret;
			}
			AccountInfo accountInfo = DBHelper.getInstance(context)
					.getAccount(context, user_id);
			if (accountInfo == null) {
				return ret;
			}
			ret = false;
			if (isKeyInWrongFormat(accountInfo)) {
				ret = true;
			}

			// if account id or token is missing --> missing key (not for local storage)
			if (CONFIG.CLOUD.getCurrentCloudType(context) != 2) {
				String a_id = ACCOUNT.getAccountId(context);
				String token = ACCOUNT.getToken(context);
				if (ret == true || TextUtils.isEmpty(a_id)
						|| TextUtils.isEmpty(token)) {
					ret = true;
				}
			}

			return ret;
		}

		/**
		 * use to check missing key status even when account_id & token is
		 * "already" exist
		 */
		public static boolean isKeyInWrongFormat(final AccountInfo accountInfo) {
			// Checks only that the six key and salt fields are non-empty, not that they decode;
			// the hint is not checked. A null account counts as wrong.
			boolean ret = true;
			if (accountInfo == null) {
				return ret;
			}
			ret = false;
			if (TextUtils.isEmpty(accountInfo.AESKey)
					|| TextUtils.isEmpty(accountInfo.RSAPrivateKeySpec)
					|| TextUtils.isEmpty(accountInfo.RSAPublicKeySpec)
					|| TextUtils.isEmpty(accountInfo.saltKeyPrivateRSA)
					|| TextUtils.isEmpty(accountInfo.hashedPIN)
					|| TextUtils.isEmpty(accountInfo.saltPIN)) {
				ret = true;
			}
			return ret;
		}

		public static boolean isCorrectPIN(Context context,
				String PIN /* plain text */, String user_id) {
			// Any failure, including a missing DB row, bad base64 or a crypto error, is logged and
			// reported as a wrong PIN.
			boolean ret = false;
			AccountInfo accountInfo = DBHelper.getInstance(context)
					.getAccount(context, user_id);
			try {
				// The 4096 iterations must match those used for hashing in generateAccountKeys and
				// changePIN, or every existing hash stops validating.
				ret = CryptUtil.PBKDF2.validate(PIN,
						CryptUtil.BASE64Helper.decode(accountInfo.hashedPIN),
						4096,
						CryptUtil.BASE64Helper.decode(accountInfo.saltPIN));
			} catch (Throwable t) {
				ret = false;
				Logging.print(t);
			}
			return ret;
		}

		public static void insertAccount(Context context, AccountInfo accountInfo) {
			DBHelper.getInstance(context).insertAccount(context, accountInfo);
		}

		/**
		 * 
		 * @param context
		 * @return null: fail
		 */
		public static AccountInfo getUniqueIdAccount(Context context, CloudPagerApp app) {
			// When the local flag is set this returns the local account only if an SD card is
			// present; otherwise it returns this empty AccountInfo, not null. In the other branch
			// Dropbox returns at once, and an exception there falls through to the later checks.
			AccountInfo mRet = new AccountInfo();
			if (LOCAL.isSignin(context)) {
				final boolean hasSDCard = DeviceUtil.hasSDCard();
				// Local found only when an SD card is present
				if(hasSDCard) {
					mRet.cloudtype = 2;
					mRet.userId = LOCAL.getUserId(context);
				}
			} else {
				if (DropBoxHelper.getAccountManager(context)
						.hasLinkedAccount()) {
					try {
						mRet.userId = DropBoxHelper.getAccountManager(context)
								.getLinkedAccount().getUserId();
						mRet.cloudtype = 1;
						return mRet;
					} catch (Throwable t1) {
						Logging.print(t1);
					}
				}
				// The do/while(false) block runs once and lets each found provider break out to
				// the shared return.
				do { // start check
					String drive_user_id = DRIVE.getEmail(context);
					if (!TextUtils.isEmpty(drive_user_id)) {
						mRet.cloudtype = 0;
						mRet.userId = drive_user_id;
						break;
					}

					// Box needs both a non-empty auth key and a non-empty user id.
					if (BOX.isSignined(context)) {
						String box_user_id = BOX.getUserId(context);
						if (!TextUtils.isEmpty(box_user_id)) {
							mRet.cloudtype = 3;
							mRet.userId = box_user_id;
							break;
						}
					}

					if (ONEDRIVE.isSignined(context)) {
						mRet.cloudtype = 5;
						mRet.userId = ONEDRIVE.getEmail(context);
						break;
					}

					// Local found only when an SD card is present
                    if(!DeviceUtil.hasSDCard()) {
                        return null;
                    }

					// Falls back to the local_conf file on external storage; finding it turns the
					// local sign-in flag on and inserts that account into the DB as side effects.
					try {
						AccountInfo localAccountInfo = LOCAL
								.getLocalConfig(context);
						if (localAccountInfo == null) {
							// No local_conf file means no account at all, so null is returned.
							return null;
						}
						LOCAL.setSignin(context, true);
						mRet.cloudtype = 2;
						mRet.userId = LOCAL.getUserId(context);
						ACCOUNT.insertAccount(context, localAccountInfo);
					} catch (Throwable t) {
						Logging.print(t);
						return null;
					}
				} while (false); // end check
			}
			return mRet;
		}

		/**
		 * convert account information object into json's string then will be
		 * saved into FileSystem
		 */
		public static void writeConfFile(Context context, AccountInfo accountInfo)
				throws IOException, JSONException {
			// getDir creates a directory at this path when none exists; deleting it first lets
			// FileOutputStream create a plain file under the same name.
			File file = context.getDir("conf.txt", Context.MODE_PRIVATE);
			if (file.exists()) {
				file.delete();
			}

			String jsonString = ConnectionHelper
					.convertAccountToJson(accountInfo);
			FileOutputStream fos = new FileOutputStream(file);
			// The JSON bytes use the platform default charset and are stored base64-encoded;
			// getConfFile and getLocalConfig hand such bytes back to ConnectionHelper to parse.
			byte[] base64Data = CryptUtil.BASE64Helper.encode(jsonString
					.getBytes());
			fos.write(base64Data);
			fos.flush();
			fos.close();
		}

		public static AccountInfo getConfFile(Context context) throws IOException,
				JSONException {
			AccountInfo ret = null;
			File file = context.getDir("conf.txt", Context.MODE_PRIVATE);
			// Returns null when the file is absent: getDir then made an empty folder in its place.
			if (!file.isFile()) {
				return ret;
			}
			// Reads the whole file through a 4096-byte buffer into memory before parsing.
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int dataSize = 0;
				// The loop ends when read returns -1; a zero-length read writes nothing.
				while (dataSize != -1) {
					dataSize = fis.read(buffer);
					if (dataSize > 0) {
						bos.write(buffer, 0, dataSize);
					}
				}
				byte[] b64jsonAccountInfo = bos.toByteArray();
				ret = ConnectionHelper
						.convertByteArrayToAccountInfo(b64jsonAccountInfo);
			} finally {
				fis.close();
			}
			bos.close();
			return ret;
		}

		/**
		 * Empty when unset; missingKey treats an empty id as a missing key for cloud types.
		 */
		public static String getAccountId(Context context) {
			return PrefUtils.getString(context,
					context.getString(R.string.pref_account_id), "");
		}

		public static void setAccountId(Context context,
				String account_id) {
			PrefUtils.setString(context,
					context.getString(R.string.pref_account_id), account_id);
		}

		/**
		 * Server token read under pref_token, "" when unset; updateConfig and the conf uploads
		 * send it.
		 */
		public static String getToken(Context context) {
			return PrefUtils.getString(context,
					context.getString(R.string.pref_token), "");
		}

		public static void setToken(Context context, String token) {
			PrefUtils.setString(context,
					context.getString(R.string.pref_token), token);
		}

		public static void changePIN(final Context context, final String oldPIN,
				final String newPIN) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException,
				InvalidKeySpecException, BadPaddingException,
				IllegalBlockSizeException, NoSuchPaddingException,
				JSONException {
			// The account row is looked up by the current provider's user id, so the PIN change
			// applies to whichever provider getCurrentUserId picks first.
			String userId = CLOUD.getCurrentUserId(context);
			DBHelper dbHelper = DBHelper.getInstance(context);
			// This DB object is modified in place: only RSAPrivateKeySpec and hashedPIN are
			// replaced. The wrapped AES key, the public key and both salts keep their stored
			// values, because the AES key is wrapped with the public key and not with the PIN.
			final AccountInfo newAccountInfo = dbHelper.getAccount(context, userId);
			
			// decrypt with old PIN
			AccountInfo decryptedAccountInfo = ACCOUNT.decryptAccountKeys(oldPIN, newAccountInfo);
			
			// encrypt private key 8192 times, with its salt and the new PIN
			byte[] saltKeyPrivateRSA = CryptUtil.BASE64Helper
					.decode(decryptedAccountInfo.saltKeyPrivateRSA);
			byte[] RSAPrivateKeySpec = CryptUtil.BASE64Helper
					.decode(decryptedAccountInfo.RSAPrivateKeySpec);
			RSAPrivateKeySpec = CryptUtil.PBKDF2.encrypt(newPIN,
					RSAPrivateKeySpec, 8192,
					saltKeyPrivateRSA);
			newAccountInfo.RSAPrivateKeySpec = CryptUtil.BASE64Helper
					.encodeToString(RSAPrivateKeySpec);

			// hash the new PIN 4096 times with its salt
			byte[] saltPIN = CryptUtil.BASE64Helper
					.decode(decryptedAccountInfo.saltPIN);
			byte[] hashedPIN = CryptUtil.PBKDF2.hash(newPIN,
					4096, saltPIN);

			newAccountInfo.hashedPIN = CryptUtil.BASE64Helper
					.encodeToString(hashedPIN);

			// The conf file is rewritten before the server call. If the upload fails or returns a
			// non-zero code, the file holds the new PIN data while the DB row keeps the old.
			writeConfFile(context, newAccountInfo);

		    // Local storage (type 2) has no server copy, so the DB row is updated at once.
		    if(CLOUD.getCurrentCloudType(context) == 2) {
                Logging.print("change PIN ---> OK");
				DBHelper.getInstance(context).insertAccount(context, newAccountInfo);
				Toast.makeText(context, context.getString(R.string.created_pin_successfully), Toast.LENGTH_LONG).show();
			}else { 
				// Uploads the same getDir path that writeConfFile just filled, along with the
				// device UID.
				CPaperApi.getInstance(context).upload_conf(
						ACCOUNT.getAccountId(context),
						ACCOUNT.getToken(context),
						context.getDir("conf.txt", Context.MODE_PRIVATE),
						DeviceUtil.getUID(context),
						new ResponseListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG).show();
								Logging.print("change PIN fail ---> "+ error.getMessage());

							}

							@Override
							public void onResponse(JSONObject result) {
								BaseReponseInfo reponseCode = ConnectionHelper.convertJsonToReponseInfo(result.toString());
								// A non-zero code shows the server's message and leaves the DB row
								// unchanged.
								if(reponseCode.responeCode != 0) {
									Toast.makeText(context, reponseCode.message, 
                                            Toast.LENGTH_LONG).show();
									return;
								}
								Logging.print("change PIN ---> "+ result.toString());
                                DBHelper.getInstance(context).insertAccount(context, newAccountInfo);
                                Toast.makeText(context, context.getString(R.string.created_pin_successfully),
                                        Toast.LENGTH_LONG).show();
                            }
						});
			}
			

		}

        /**
         * use to decrypt account keys, that should be only affected user PIN
         *
         * @param PIN
         *            user's enter
         * @param info
         *            account holding the encrypted keys
         * @return account holding the decrypted private key and AES key
         */
        public static AccountInfo decryptAccountKeys(final String PIN,
                                             final AccountInfo info) throws IOException,
                InvalidKeyException, NoSuchAlgorithmException,
                InvalidKeySpecException, BadPaddingException,
                IllegalBlockSizeException, NoSuchPaddingException {
            // Decrypts the private key with the PIN (8192 iterations, stored salt), parses it as
            // PKCS#1 and uses it to RSA-decrypt the AES key. The result holds both in plain base64
            // plus the public key and salts copied from info; hashedPIN, userId and hint are not
            // copied.
            AccountInfo ret = new AccountInfo();
            ret.RSAPublicKeySpec = info.RSAPublicKeySpec;

            byte[] saltKeyPrivate = CryptUtil.BASE64Helper
                    .decode(info.saltKeyPrivateRSA);
            byte[] RSAPrivateKeySpec = CryptUtil.PBKDF2.decrypt(PIN,
                    CryptUtil.BASE64Helper.decode(info.RSAPrivateKeySpec),
                    8192, saltKeyPrivate);
            ret.RSAPrivateKeySpec = CryptUtil.BASE64Helper
                    .encodeToString(RSAPrivateKeySpec);

            // --> AESKey
            byte[] AESKeyEncrypted = CryptUtil.BASE64Helper.decode(info.AESKey);
            // Requires PKCS#1 bytes, the form generateAccountKeys stores through
            // convertRSAprivateToPCKS1Format.
            PrivateKey mPrivateKey = CryptUtil.RSA
                    .getPrivateKeyFromPCKS1(CryptUtil.BASE64Helper
                            .decode(ret.RSAPrivateKeySpec));
            byte[] AESKey = CryptUtil.RSA.decrypt(mPrivateKey, AESKeyEncrypted);
            ret.AESKey = CryptUtil.BASE64Helper.encodeToString(AESKey);

            ret.saltKeyPrivateRSA = info.saltKeyPrivateRSA;
            ret.saltPIN = info.saltPIN;
            return ret;
        }

		/**
		 * use to generate new RSA keys set for new account
		 * 
		 * @param userId
		 * @param context
		 * @param PIN
		 * @return
		 */
		public static AccountInfo generateAccountKeys(String userId,
				Context context, String PIN) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException,
				NoSuchProviderException, InvalidKeySpecException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException, JSONException {
			// Only the public key is stored unencrypted: the AES key is RSA-wrapped and the
			// private key is PIN-encrypted. The private key and the PIN get separate salts. Side
			// effects: the raw AES key goes into AESKeyIns and the result is written to the conf
			// file; no DB row is inserted here.
			AccountInfo ret = new AccountInfo();

			// generate AES key
			byte[] keyBytes = CryptUtil.AES.generateKey().getEncoded();
			CONFIG.AESKeyIns.setAESKey(keyBytes);

			// generate RSA key pair
			KeyPair keyPair = CryptUtil.RSA.generateKey();

			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();

			// The cast needs the generated key to be an RSAPrivateCrtKey, otherwise
			// ClassCastException.
			byte[] RSAPrivateKeySpec = CryptUtil.RSA
					.convertRSAprivateToPCKS1Format((RSAPrivateCrtKey) privateKey);
			byte[] RSAPublicKeySpec = CryptUtil.RSA
					.getPublicKeySpec(publicKey);

			// generates a salt for the private key
			byte[] saltKeyPrivateRSA = CryptUtil.generateSalt();

			// encrypt AES Key with Public RSA
			byte[] AESKeyEncrypted = CryptUtil.RSA.encrypt(
					keyPair.getPublic(), keyBytes);

			// encrypt private key 8192 times, with its salt and the PIN
			RSAPrivateKeySpec = CryptUtil.PBKDF2.encrypt(PIN,
					RSAPrivateKeySpec, 8192,
					saltKeyPrivateRSA);

			// generates salt for PIN
			byte[] saltPIN = CryptUtil.generateSalt();

			// hash the PIN 4096 times with its salt
			byte[] hashedPIN = CryptUtil.PBKDF2.hash(PIN,
					4096, saltPIN);

			ret.userId = userId;
			ret.AESKey = CryptUtil.BASE64Helper.encodeToString(AESKeyEncrypted);
			ret.RSAPublicKeySpec = CryptUtil.BASE64Helper
					.encodeToString(RSAPublicKeySpec);
			ret.RSAPrivateKeySpec = CryptUtil.BASE64Helper
					.encodeToString(RSAPrivateKeySpec);
			ret.saltKeyPrivateRSA = CryptUtil.BASE64Helper
					.encodeToString(saltKeyPrivateRSA);
			ret.hashedPIN = CryptUtil.BASE64Helper.encodeToString(hashedPIN);
			ret.saltPIN = CryptUtil.BASE64Helper.encodeToString(saltPIN);

			// An IO or JSON failure here propagates and the generated keys are not returned.
			writeConfFile(context, ret);
			return ret;
		}

		public static void changeHint(final Context context, final String hint) throws IOException, JSONException {
            // Only the hint changes. A missing DB row for the current user makes the assignment
            // below throw NullPointerException before anything is written.
            String userId = CLOUD.getCurrentUserId(context);
            AccountInfo account = DBHelper.getInstance(context).getAccount(
                    context, userId);
            account.hint = hint;
            writeConfFile(context, account);
            final AccountInfo finalAccount = account;
			// Same split as changePIN: local updates the DB at once, cloud updates it only after
			// the upload returns code 0.
			if(CLOUD.getCurrentCloudType(context) == 2) {
                Logging.print("change HINT ---> OK");
				DBHelper.getInstance(context).insertAccount(context, finalAccount);
			}else {
                CPaperApi.getInstance(context).upload_conf(
                        ACCOUNT.getAccountId(context),
                        ACCOUNT.getToken(context),
                        context.getDir("conf.txt", Context.MODE_PRIVATE),
                        DeviceUtil.getUID(context),
                        new ResponseListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context,
                                        R.string.failed_to_set_hint_you_can_change_it_later_in_settings,
                                        Toast.LENGTH_LONG).show();

                            }

                            @Override
                            public void onResponse(JSONObject result) {
								BaseReponseInfo reponseCode = ConnectionHelper.convertJsonToReponseInfo(result.toString());
								// A non-zero code keeps the old hint in the DB; the conf file
								// already holds the new one.
								if(reponseCode.responeCode != 0) {
                                    Toast.makeText(context,
                                            R.string.failed_to_set_hint_you_can_change_it_later_in_settings,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Logging.print("change HINT ---> "+ result.toString());
                                DBHelper.getInstance(context).insertAccount(context, finalAccount);
                            }
                        });
		    }
        }
	}

	public static class MIMETYPE {
		/**
		 * Exact match ignoring case, so "text/html; charset=utf-8" gives false; a null argument
		 * throws.
		 */
		public static boolean isRichText(final String mimeType) {
			return mimeType.equalsIgnoreCase("text/html");
		}

		/**
		 * Looks the type up in Android's MimeTypeMap and adds a dot, e.g. "image/png" gives
		 * ".png". A null, empty or unknown type gives "".
		 */
		public static String getDefaultMimeExtension(Context context,
				String mimeType) {
			String retval = "";
			if (!TextUtils.isEmpty(mimeType)) {
				String ext = MimeTypeMap.getSingleton()
						.getExtensionFromMimeType(mimeType);
				if (!TextUtils.isEmpty(ext)) {
					retval = ext;
					retval = String.format(".%s", retval);
					Logging.print("ext " + retval);
				}
			}
			return retval;
		}

		/**
		 * Directories are decided first. Otherwise substring tests run in order and the first
		 * match wins, e.g. "text/plain" gives ic_text and a spreadsheetml type gives ic_excel. The
		 * APK type matches only exactly and only if nothing earlier matched. A null mimeType with
		 * isDir false throws.
		 */
		public static int getMimeTypeIcon(Context mContext, String mimeType,
				boolean isDir) {
			int ret = R.drawable.ic_unknown_file;
			if (isDir) {
				return R.drawable.ic_folder;
			}
			if (mimeType.contains("image")) {
				ret = R.drawable.ic_image;
			} else if (mimeType.contains("video")) {
				ret = R.drawable.ic_video;
			} else if (mimeType.contains("audio")) {
				ret = R.drawable.ic_audio;
			} else if (mimeType.contains("text")) {
				ret = R.drawable.ic_text;
			} else if (mimeType.contains("zip")) {
				ret = R.drawable.ic_zip;
			} else if (mimeType.contains("word")) {
				ret = R.drawable.ic_word;
			} else if (mimeType.contains("excel")
					|| mimeType.contains("spreadsheet")) {
				ret = R.drawable.ic_excel;
			} else if (mimeType.contains("powerpoint")) {
				ret = R.drawable.ic_powerpoint;
			} else if (mimeType.contains("pdf")) {
				ret = R.drawable.ic_pdf;
			}
		    else if("application/vnd.android.package-archive".equals(mimeType)) {
                ret = R.drawable.ic_db_page_white_android;
            }

			return ret;
		}
	}

	public static class BROADCAST {

		public static String ACTION_IMPORT = "ACTION_IMPORT";
		/**
		 * Receivers must match the string "ACTION_UPDATE_LOCAL", which differs from the field
		 * name.
		 */
		public static String ACTION_UPLOAD_LOCAL_TO_CLOUD = "ACTION_UPDATE_LOCAL";
		public static String EXTRA_IS_SUCCESS = "EXTRA_IS_SUCCESS";
		public static String EXTRA_IS_FINISHED = "EXTRA_IS_FINISHED";
		public static String EXTRA_MSG = "EXTRA_MSG";

		/**
		 * Broadcast update local folder when import FINISHED
		 */
		public static void sendImport(Context context, boolean isSuccess,
				String msg) {
			// Sends a broadcast with this action only; EXTRA_IS_FINISHED is not set here.
			Intent intent = new Intent(
					ACTION_IMPORT);
			intent.putExtra(EXTRA_IS_SUCCESS, isSuccess);
			intent.putExtra(EXTRA_MSG, msg);
			context.sendBroadcast(intent);
		}
	}

	public static class IMPORT {

		/**
		 * find and delete the files
		 * 
		 * @param context
		 * @param uri
		 */
		public static void deleteImportFile(Context context, Uri uri) {
			// The source file is deleted when the delete-after-import preference is on, or when
			// its path lies in the monitored folder (with the observer enabled) or in the working
			// folder. A null uri returns here, and a path that resolves empty deletes nothing.
			if (uri == null) {
				return;
			}
			String path = FileUtils.getPath(context, uri);

			final boolean deleteAfterImport = PrefUtils.getBoolean(context,
					context.getString(R.string.pre_delete_files_after_import),
					false);
			if (deleteAfterImport || isFileInMonitorFolder(context, path)
					|| isFileInWorkingFolder(context, path)) {
				if (!TextUtils.isEmpty(path)) {
					FileUtil.delete(new File(path));
				}
			}
		}

		public static boolean isFileInWorkingFolder(Context context,
				String path) {
			// Calling this creates the working folder as a side effect, through getWorkingFolder.
			// The test is a substring match on the absolute path, e.g. ".../SafeBox/working/a.jpg"
			// matches.
			String workingFolder = WORKING_DIR.getWorkingFolder(context)
					.getAbsolutePath();
			if (!TextUtils.isEmpty(workingFolder)
					&& !TextUtils.isEmpty(path) && path.contains(workingFolder)) {
				return true;
			}
			return false;
		}

		public static boolean isFileInMonitorFolder(Context context, String path) {
			String monitor_folder = PrefUtils.getString(context,
							R.string.pre_observered_folder_path, "");
			// The monitored folder counts only while the observer preference is on, so a stale
			// path has no effect once invalidFileMonitor has run.
			final boolean isStarted = PrefUtils.getBoolean(context,
					R.string.pre_file_observer_enable, false);
			if (isStarted && !TextUtils.isEmpty(monitor_folder)
					&& !TextUtils.isEmpty(path)
					&& path.contains(monitor_folder)) {
				return true;
			}
			return false;
		}

		public static void invalidFileMonitor(Context context) {
			// The preference is turned off before the service stops; every signout in this file
			// calls this.
			PrefUtils.setBoolean(context, R.string.pre_file_observer_enable, false);
			ObserverService.stop(context);
		}
	}

	public static class DRIVE {

		public static void setRootId(Context context, String root) {
			// A null context is ignored here and in clearRootId, clearEmail and getEmail, but not
			// in getRootId, setEmail or isSignined.
			if (context == null) {
				return;
			}
			PrefUtils.setString(context, context.getString(R.string.pre_drive_rootId), root);
		}

		public static void clearRootId(Context context) {
			if (context == null) {
				return;
			}
			PrefUtils.setString(context, context.getString(R.string.pre_drive_rootId), "");
		}

		public static String getRootId(Context context) {
			return PrefUtils.getString(context, context.getString(R.string.pre_drive_rootId), "");
		}

		public static d.a_2 getBuider(Context context) {
			return new d.a_2(context)
					.a(a_2.f)
					.a(com.google.android.gms.plus.d.c)
					.a(
							a_2.b);
		}

		/**
		 * Signed in means a non-empty stored Drive email.
		 */
		public static boolean isSignined(Context context) {
			return !TextUtils.isEmpty(PrefUtils.getString(context,
					context.getString(R.string.pre_drive_email), ""));
		}

		public static void setEmail(Context context, String email) {
			PrefUtils.setString(context, context.getString(R.string.pre_drive_email), email);
		}

		public static String getEmail(Context context) {
			if (context == null) {
				return "";
			}
			return PrefUtils.getString(context, context.getString(R.string.pre_drive_email), "");
		}

		public static void clearEmail(Context context) {
			if (context != null) {
				PrefUtils.setString(context, context.getString(R.string.pre_drive_email), "");
			}
		}

		public static void signout(Context context,
				com.google.android.gms.common.api.d mGoogleApiClient) {
			// A null client skips only the client call; the account row is deleted by email before
			// clearEmail, so that order must stay. The offline folder, the hierarchy table, the
			// caches and the file monitor are cleared too.
			if (context == null) {
				return;
			}
			if (mGoogleApiClient != null && mGoogleApiClient.d()) {
                com.google.android.gms.plus.d.h.a(mGoogleApiClient);
			}
			DBHelper.getInstance(context).deleteAccount(
					getEmail(context));
			CONFIG.DRIVE.clearEmail(context);
			CONFIG.DRIVE.clearRootId(context);

			FileUtil.deleteInternalCacheDir(context);
			FileUtil.deleteTempDir(context);
			File import_dir = FileUtil
					.getDirectory(context, "OfflineMivaVanSafeBox");

			FileUtil.delete(import_dir);
			DBHelper.getInstance(context).deleteHiearichyTable();
			CONFIG.IMPORT.invalidFileMonitor(context);
		}

	}

	public static class DATA_POLICY {
		/**
		 * The pre_data_exchange setting: Drive uploads only over wifi.
		 */
		public static boolean isWifiOnly(Context context) {
			return PrefUtils.getBoolean(context, R.string.pre_data_exchange, false);
		}

		/**
		 * Stores the negation of the argument, not of the stored value, e.g. invert(context, true)
		 * stores false.
		 */
		public static void invert(Context context, boolean isWifiOnly) {
			PrefUtils.setBoolean(context, R.string.pre_data_exchange, !isWifiOnly);
		}
	}

	public static class LOCAL {

		public static void writeLocalConfig(Context context,
				AccountInfo accountInfo) {
			// Writes base64 JSON to local_conf in the external ".safebox" folder, replacing any
			// earlier file. A null folder (no external storage) raises the missing_sdcard message,
			// and every failure, checked or not, is rethrown unchecked through sneakyThrow.
			try {
				File localConfigFile = FileUtil.getExternalDirectory(context,
						".safebox");
				if (localConfigFile != null) {
					File localConfig = new File(localConfigFile, "local_conf");
					if (localConfig.exists()) {
						localConfig.delete();
					}

					String jsonString = ConnectionHelper
							.convertAccountToJson(accountInfo);
					FileOutputStream fos = new FileOutputStream(localConfig);
					byte[] base64Data = CryptUtil.BASE64Helper.encode(jsonString
							.getBytes());
					fos.write(base64Data);
					fos.flush();
					fos.close();
				} else {
					throw new Throwable(context.getString(R.string.missing_sdcard));
				}
			} catch (Throwable t) {
				// sneakyThrow never returns; the outer throw only makes this the end of the
				// method's control flow.
				throw LOCAL.<RuntimeException>sneakyThrow(t);
			}
		}

		public static AccountInfo getLocalConfig(Context context) {
			// Returns null when local_conf is absent; missing external storage and read or parse
			// errors are rethrown unchecked, and getUniqueIdAccount catches them.
			try {
				AccountInfo ret = null;
				File localConfigFile = FileUtil.getExternalDirectory(context,
						".safebox");
				if (localConfigFile == null) {
					throw new Throwable(context.getString(R.string.missing_sdcard));
				}
				File localConfig = new File(localConfigFile, "local_conf");

				if (!localConfig.exists()) {
					return ret;
				}
				FileInputStream fis = new FileInputStream(localConfig);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int dataSize = 0;
				while (dataSize != -1) {
					dataSize = fis.read(buffer);
					if (dataSize > 0) {
						bos.write(buffer, 0, dataSize);
					}
				}
				byte[] b64jsonAccountInfo = bos.toByteArray();
				ret = ConnectionHelper
						.convertByteArrayToAccountInfo(b64jsonAccountInfo);
				fis.close();
				bos.close();
				return ret;
			} catch (Throwable t) {
				throw LOCAL.<RuntimeException>sneakyThrow(t);
			}
		}

		/**
		 * rethrows the given throwable unchanged, without declaring it
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
			// Because the generic cast is erased, a checked Throwable leaves unchanged without
			// being declared.
			throw (T) t;
		}

		public static void deleteLocalConfig(final Context context) {
			/*DR --> delete Reponsitory*/
			File localConfigFile = FileUtil.getExternalDirectory(context, ".safebox");
			if (localConfigFile != null && localConfigFile.exists()) {
				FileUtil.delete(localConfigFile);
			}
	    }
		
		public static void setSignin(Context context, boolean value) {
			PrefUtils.setBoolean(context, context.getString(R.string.pref_local_is_signin), value);
		}
		
		public static boolean isSignin(Context context) {
			return PrefUtils.getBoolean(context, context.getString(R.string.pref_local_is_signin), false);
		}

		/**
		 * The local user id is the device UID, so every local sign-in on this device maps to the
		 * same DB row.
		 */
		public static String getUserId(Context context) {
			return DeviceUtil.getUID(context);
		}

		public static File getLocalCloud(final Context context) {
			return FileUtil.getExternalDirectory(
					context, ".safebox" + File.separator + "data"); 
		}
	}

	public static class DROPBOX {

		public static void setEmail(Context mContext, String mEmail) {
			PrefUtils.setString(mContext, mContext.getString(R.string.pre_db_email), mEmail);
		}

		public static String getEmail(Context mContext) {
			return PrefUtils.getString(mContext, mContext.getString(R.string.pre_db_email), "");
		}

	}

	public static class CACHE {

		public static int REQUEST_DELETE_SHARING = 1001;

		/**
		 * 1 * 60 * 60 * 1000 = 3,600,000 ms.
		 */
		public static long DELETE_SHARING_INTERVAL = 1 * 60 * 60 * 1000; // 1
																				// hours

		public static String ACTION_DELETE_SHARING = "com.mivavan.cloudpager.utils.ACTION_DELETE_SHARING";

		/**
		 * Delay in milliseconds stored as a string; the default "0" disables auto delete, and a
		 * non-numeric value throws NumberFormatException.
		 */
		public static long getCacheDeleteTime(Context context) {
			final String cache_del = context.getString(R.string.pre_key_auto_delete_cache);
			final String val = PrefUtils.getString(context, cache_del, "0");
			return Long.parseLong(val);
		}

		/**
		 * Returned as the stored string, "50" when unset.
		 */
		public static String getCacheSize(Context context) {
			return PrefUtils.getString(context,
					R.string.pre_key_cache_size, "50");
		}

		public static void setAutoTempDelete(Context context) {
			final long cacheDeleteTime = getCacheDeleteTime(context);
			// Only a positive delay schedules anything; the default of 0 leaves any pending alarm
			// in place.
			if (cacheDeleteTime > 0) {
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				Intent intent = new Intent(context, Receiver.class);
				intent.setAction("com.mivavan.cloudpager.const.ACTION_DELETE_TEMP");

				// Request code 1008 with this action and component identifies the alarm, so cancel
				// below matches the one set by an earlier call.
				PendingIntent pIntent = PendingIntent
						.getBroadcast(
								context, 
								1008,
                                intent,
								0);

				// Cancelling first pushes the deletion back on every call: with a 600000 ms delay,
				// a call at T fires at T+10 min, and a second call at T+5 min moves it to T+15
				// min.
				alarmManager.cancel(pIntent);
				final long delete_time = cacheDeleteTime
						+ System.currentTimeMillis();
				alarmManager.set(AlarmManager.RTC_WAKEUP, delete_time, pIntent);
			}
		}
	}

	public static class EXPORT {
		private static final String EXPORT_DIR = "SafeBox" + File.separator
				+ "exported";

		public static File getExportFolder(Context context) {
			 File folder = getExportRoot(context);
			 // Each call names a new subfolder after the current time in the yyyyMMdd_HH_mm_ss
			 // pattern, so two calls within the same second return the same folder.
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss",
			 Locale.US);
			 File exportFolder = new File(folder, sdf.format(Calendar
			 .getInstance().getTime()));
		     if (!exportFolder.exists())
		         exportFolder.mkdirs();   
			return exportFolder;
		}

		public static File getExportRoot(Context context) {			
			// Built from the public external storage root plus SafeBox/exported and created if
			// absent; the result of mkdirs is not checked.
			File folder = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ EXPORT_DIR);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			return folder;
		}
	}

	public static class WORKING_DIR {
		private static final String WORKING_DIR = "SafeBox"
				+ File.separator + "working";

		public static File getWorkingFolder(Context context) {
			// Resolves to SafeBox/working under the external storage root, creating it when
			// needed; isFileInWorkingFolder matches paths against this absolute path.
			File workingRoot = getWorkingRoot(context);
            if (!workingRoot.exists())
            	workingRoot.mkdirs();            
			return workingRoot;
		}

		public static File getWorkingRoot(Context context) {
		    File folder = new File(Environment.getExternalStorageDirectory()
		            .getAbsolutePath() + File.separator + WORKING_DIR);
		    if (!folder.exists()) {
		        folder.mkdirs();
		    }
		    return folder;
		}
	}
}
