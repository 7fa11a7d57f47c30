/*
 * Drives each cloud model through the app as a user would, under Robolectric: a provider button
 * signs in, then items are created, imported, listed, read, renamed, moved and deleted through
 * CloudModel and TaskIntentService. Results are checked against the files each cloud keeps under
 * the folder named by the cloudpager.stubs.dir property. useCloud is the shared scenario; the four
 * per-cloud tests pass the provider, its store folder and whether it syncs items made offline. The
 * field key must be set after sign-in, because importFile, stored, decode and contents all encrypt
 * or decrypt with it. The other tests each cover one edge case: overwriting imports, sign-out with
 * a pending upload, remade roots, failed encryption and folder watching.
 */
package com.mivavan.cloudpager.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.CloudTestBase;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.BoxHelper;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.cloud.helper.LocalHelper;
import com.mivavan.cloudpager.cloud.helper.OneDriveHelper;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.LauncherDefault;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;

import com.dropbox.sync.android.DbxPath;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * signIn, waitFor, runService, idle, app and account are not declared here and come from
 * CloudTestBase.
 */
public class CloudModelTest extends CloudTestBase {

	/**
	 * Read from CONFIG.AESKeyIns only after signIn, since sign-in is what sets the key; tests that
	 * never use the stored files leave it unset.
	 */
	private byte[] key;
	/**
	 * decode adds a name whenever decoding returns it unchanged, so useCloud can tell an encrypted
	 * title from a plain one.
	 */
	private final Set<String> plainNames = new HashSet<>(); // names that the stores keep unencrypted

	/**
	 * Uses a cloud through its model and helper as the main screen, the services and the drawer join them: create,
	 * import, browse, open, rename, move, delete, items made offline uploaded, sign out.
	 */
	private void useCloud(ProviderButton button, String store, boolean offlineStore) throws Exception {
		MainActivity main = signIn(button);
		// Each poll pops one started service, so services started before the sync are skipped
		// until its action shows up.
		if (offlineStore) waitFor(() -> { // the main screen, connected, starts the offline sync
			Intent started = shadowOf(app).getNextStartedService();
			return started != null && "com.mivavan.cloudpager.ACTION_SYNC_OFFLINE".equals(started.getAction());
		});
		// Taken after the offline-sync wait so the model below and the stored-file checks use the
		// signed-in user's key.
		key = CONFIG.AESKeyIns.getAESKey();
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, key);
		String root = model.getRootId(app);
		// docs is made before the import so the root listing must then be exactly docs and
		// note.txt.
		CloudInfo docs = model.newEmptyFile(root, "docs", true, false, null);
		importFile(root, "hello", false);

		Map<String, CloudInfo> items = listed(model, root, "docs", "note.txt");
		assertEquals("hello", new String(model.download(items.get("note.txt").uniqueId)));
		// The viewer read must give the same plain text as download, proving both decrypt with the
		// same key.
		assertEquals("hello", new String(model.getRawContentsInTextViewerMode(items.get("note.txt").uniqueId)));
		model.rename(items.get("note.txt").uniqueId, "renamed.txt", false);
		CloudInfo sub = model.newEmptyFile(root, "sub", true, false, null);
		// The file's id is taken from a fresh listing, which also waits until sub appears, rather
		// than from the CloudInfo held before the rename.
		model.onMove(root, listed(model, root, "docs", "renamed.txt", "sub").get("renamed.txt").uniqueId, docs.uniqueId);
		model.onMove(root, sub.uniqueId, docs.uniqueId);
		assertEquals("hello", stored(store).get("docs/renamed.txt"));
		// A folder shows as "" because contents cannot decrypt a directory and returns "".
		assertEquals("", stored(store).get("docs/sub"));
		listed(model, docs.uniqueId, "renamed.txt", "sub");
		model.delete(root, docs.uniqueId, true);
		assertNull(stored(store).get("docs/renamed.txt"));
		assertNull(stored(store).get("docs")); // a listing may still show it (a refresh begun before the delete re-caches it): below, offline.txt is looked up by title

		if (offlineStore) {
			// The active network is saved so it can be restored below; setting it to null makes
			// the app see no connection.
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			if (((CloudPagerApp) app).getGoogleApiClient() != null) ((CloudPagerApp) app).getGoogleApiClient().c();
			CloudInfo offline = model.newEmptyFile(root, "offline.txt", false, false, null);
			model.update(offline.title, root, offline.uniqueId, "later".getBytes());
			// Looked up by title rather than by an exact set, because a stale docs entry may still
			// be listed.
			CloudInfo listedOffline = listedUntil(model, root, map -> map.containsKey("offline.txt")).get("offline.txt");
			assertEquals("later", new String(model.download(listedOffline.uniqueId)));
			shadowOf(cm).setActiveNetworkInfo(network);
			model.connnect(main, null); // the main screen connects again, then starts the sync
			waitFor(() -> ((CloudPagerApp) app).getGoogleApiClient() == null || ((CloudPagerApp) app).getGoogleApiClient().d());
			// The sync is started by hand and run, then the check polls the store until the
			// uploaded file holds "later".
			TaskIntentService.start(app, "com.mivavan.cloudpager.ACTION_SYNC_OFFLINE");
			runService(TaskIntentService.class);
			waitFor(() -> "later".equals(stored(store).get("MivaVanSafeBox/offline.txt")));
			assertFalse(plainNames.contains("offline.txt")); // stored under an encrypted name, as an item made online
		}

		main.onSignout(); // the drawer's sign out, confirmed
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sign-out ends by starting LauncherDefault, and only after that is the stored account id
		// expected to be cleared.
		waitFor(() -> {
			Intent started = shadowOf(app).getNextStartedActivity();
			return started != null && started.getComponent().getClassName().equals(LauncherDefault.class.getName());
		});
		assertNull(CONFIG.ACCOUNT.getUniqueIdAccount(app, (CloudPagerApp) app));
	}

	/** Imports note.txt as the main screen (or, overwriting, the save of an item edited outside) does. */
	private void importFile(String folder, String contents, boolean overwrite) throws Exception {
		// The same path is written on every call, so a second import with overwrite replaces the
		// first file of that name.
		File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
		Files.write(note.toPath(), contents.getBytes());
		while (shadowOf(app).getNextStartedService() != null) ; // the main screen's offline sync: nothing to do
		// The overwrite flag is passed through unchanged; the file is given as a file Uri string
		// with a text/plain type.
		TaskIntentService.importData(app, folder, key, Uri.fromFile(note).toString(), "text/plain", false, overwrite, true);
		runService(TaskIntentService.class);
	}

	@Test
	public void boxImportOverwritesAFileOfTheSameName() throws Exception {
		signIn(s -> s.onBox(null));
		key = CONFIG.AESKeyIns.getAESKey();
		// Importing "first" and then "second" with overwrite must leave the single
		// MivaVanSafeBox/note.txt holding "second".
		importFile(CONFIG.BOX.getRoot(app), "first", false);
		importFile(CONFIG.BOX.getRoot(app), "second", true);
		assertEquals("second", stored("box").get("MivaVanSafeBox/note.txt"));
	}

	@Test
	public void dropboxSignOutAsksFirstWhileAnUploadIsPending() throws Exception {
		MainActivity main = signIn(s -> s.onDropBox(null));
		// The write stream is never closed, which leaves /pending as a pending upload when
		// sign-out is asked for.
		DropBoxHelper.getDbxFileSystem(app).create(new DbxPath("/pending")).getWriteStream();
		main.onSignout();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first confirmation only brings up the signout_warning dialog; the account stays
		// linked until that dialog is confirmed too.
		waitFor(() -> app.getString(R.string.signout_warning).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		assertTrue(DropBoxHelper.getAccountManager(app).hasLinkedAccount());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(DropBoxHelper.getAccountManager(app).hasLinkedAccount());
	}

	/** Connects without a screen, as the offline sync does; after sign-out it finds no signed-in account. */
	private String connectWithoutScreen(CloudModel model) throws Exception {
		// The callbacks set one of two strings and waitFor polls until either is set; an
		// AtomicReference makes the value visible across threads.
		final AtomicReference<String> result = new AtomicReference<>();
		// A null activity connects as a background caller would, with no screen to show sign-in
		// UI.
		model.connnect(null, new CloudInterface.CloudConnectionCallbacks() {
			@Override
			public void onCloudConnected(AccountInfo accountInfo) {
				result.set("connected");
			}

			@Override
			public void onCloudConnectionFailed(String message) {
				result.set("failed");
			}
		});
		waitFor(() -> result.get() != null);
		return result.get();
	}

	/** The viewer reads the file it asks for while another is held for change events; unlinked, an update fails plainly. */
	@Test
	public void dropboxReadsTheFileAskedForAndFailsUnlinked() throws Exception {
		signIn(s -> s.onDropBox(null));
		key = CONFIG.AESKeyIns.getAESKey();
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, key);
		String root = model.getRootId(app);
		CloudInfo a = model.newEmptyFile(root, "a.txt", false, false, null), b = model.newEmptyFile(root, "b.txt", false, false, null);
		model.update(root, a.title, a.uniqueId, "a".getBytes());
		model.update(root, b.title, b.uniqueId, "b".getBytes());
		// a is held for change events so the read of b below checks that the viewer does not
		// return the held file's contents.
		model.addFileChangeEvent(a.uniqueId, () -> { });
		assertEquals("b", new String(model.getRawContentsInTextViewerMode(b.uniqueId)));
		DropBoxHelper.unlink2DB(app);
		// Once unlinked, the update must throw an IOException whose message is the common_error
		// string.
		assertEquals(app.getString(R.string.common_error), assertThrows(IOException.class, () -> DropBoxHelper.update(app, b.uniqueId, "c".getBytes(), key)).getMessage());
	}

	/** A new start with the saved sign-in stores the user; a root folder deleted on the server is made again. */
	@Test
	public void boxConnectsFromSavedAuthAndRemakesADeletedRoot() throws Exception {
		signIn(s -> s.onBox(null));
		key = CONFIG.AESKeyIns.getAESKey();
		String root = CONFIG.BOX.getRoot(app);
		// Deletes the app's root folder from under the server's top folder "0", so it is gone
		// before the next connect.
		BoxHelper.delete((CloudPagerApp) app, key, "0", root, true);
		((CloudPagerApp) app).setBoxAndroidClient(null);
		CONFIG.BOX.setUserId(app, "");
		assertEquals("connected", connectWithoutScreen(new BoxModel((CloudPagerApp) app, key, app)));
		assertFalse(TextUtils.isEmpty(CONFIG.BOX.getUserId(app)));
		assertNotEquals(root, CONFIG.BOX.getRoot(app));
		// The new root must be queryable on the server; a failed query throws and fails the test.
		BoxHelper.queryById(app, ((CloudPagerApp) app).getBoxClient(), key, CONFIG.BOX.getRoot(app), true);
	}

	/** A listed folder is replaced when made again with overwrite (as the folder monitor does); a deleted root is made again. */
	@Test
	public void oneDriveReplacesAFolderAndRemakesADeletedRoot() throws Exception {
		signIn(s -> s.onOneDrive(null));
		key = CONFIG.AESKeyIns.getAESKey();
		CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, key);
		String root = model.getRootId(app);
		CloudInfo docs = model.newEmptyFile(root, "docs", true, false, null);
		listed(model, root, "docs");
		// Making docs again with overwrite set yields a different id, so the listed folder was
		// replaced rather than reused.
		assertNotEquals(docs.uniqueId, model.newEmptyFile(root, "docs", true, true, null).uniqueId);
		OneDriveHelper.delete((CloudPagerApp) app, "me/skydrive", root, key, false);
		assertEquals("connected", connectWithoutScreen(new OneDriveModel((CloudPagerApp) app, key, app)));
		assertNotEquals(root, CONFIG.ONEDRIVE.getRoot(app));
	}

	/** A local file stays as it was when encrypting its new contents fails (here a key of a wrong length). */
	@Test
	public void localUpdateKeepsTheFileWhenEncryptionFails() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "kept.txt");
		Files.write(file.toPath(), "old".getBytes());
		// A 5-byte key is not a valid AES length (16, 24 or 32 bytes), so encryption throws before
		// the file is touched.
		assertThrows(Exception.class, () -> LocalHelper.update(new byte[5], file.getPath(), "new".getBytes()));
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
	}

	/** A local folder registered for changes reports a file written into it. */
	@Test
	public void localFolderReportsChanges() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "watched");
		folder.mkdirs();
		// No key is needed, because this test only watches the folder and never reads or writes
		// through the model.
		LocalModel model = new LocalModel((CloudPagerApp) app, null, app);
		AtomicBoolean changed = new AtomicBoolean();
		model.addFileChangeEvent(folder.getPath(), () -> changed.set(true));
		Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
		waitFor(changed::get);
		model.removeChangeEvents(folder.getPath());
	}

	/** Lists the folder, as its screen reloads it, until it shows these titles (Drive and OneDrive list their cache first). */
	private static Map<String, CloudInfo> listed(CloudModel model, String folder, String... titles) throws Exception {
		// Waits for an exact match: an extra or a missing title keeps polling.
		return listedUntil(model, folder, map -> map.keySet().equals(new HashSet<>(Arrays.asList(titles))));
	}

	private static Map<String, CloudInfo> listedUntil(CloudModel model, String folder, Predicate<Map<String, CloudInfo>> until) throws Exception {
		// The same map is cleared and refilled on each poll, so the one returned is the last
		// listing that passed the check.
		Map<String, CloudInfo> map = new HashMap<>();
		waitFor(() -> {
			map.clear();
			for (Object item : model.list(folder, "")) map.put(((CloudInfo) item).title, (CloudInfo) item);
			return until.test(map);
		});
		return map;
	}

	/** What the cloud's stand-in keeps: "folder/name" -> decrypted contents ("" for a folder), names decoded. */
	private Map<String, String> stored(String cloud) throws Exception {
		Map<String, String> map = new HashMap<>();
		File dir = new File(System.getProperty("cloudpager.stubs.dir"), cloud);
		// Every cloud but drive keeps a plain folder tree that walk reads directly.
		if (!cloud.equals("drive")) {
			walk(dir, map);
			return map;
		}
		// The drive folder keeps, for each item, a data file named by its id plus an id.properties
		// file holding title and parents.
		Map<String, Properties> items = new HashMap<>();
		for (File f : new File(dir, account).listFiles()) {
			if (!f.getName().endsWith(".properties")) continue;
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			items.put(f.getName().replace(".properties", ""), p);
		}
		for (Map.Entry<String, Properties> item : items.entrySet()) {
			// Only the first parent id is used; an item whose parent is not in the folder gets no
			// parent name, so the root folder's children come out as "MivaVanSafeBox/name".
			Properties parent = items.get(item.getValue().getProperty("parents").split(",")[0]);
			String name = decode(parent == null ? "" : parent.getProperty("title")) + "/" + decode(item.getValue().getProperty("title"));
			map.put(name, contents(new File(new File(dir, account), item.getKey())));
		}
		return map;
	}

	private void walk(File dir, Map<String, String> map) throws Exception {
		for (File f : dir.listFiles()) {
			// Keys use only the immediate parent's name, e.g. dropbox/MivaVanSafeBox/docs/sub
			// gives "docs/sub"; two items with the same parent name and title at different depths
			// would share one key, and the last one walked wins.
			map.put(decode(dir.getName()) + "/" + decode(f.getName()), contents(f));
			if (f.isDirectory()) walk(f, map);
		}
	}

	private String decode(String name) {
		String decoded = CryptUtil.BASE64Helper.decodeFileName(name, key);
		// decodeFileName returns its input when the name is not an encrypted one, so an unchanged
		// result marks a plain name.
		if (decoded.equals(name)) plainNames.add(name);
		return decoded;
	}

	private String contents(File f) {
		try {
			// Any failure, including reading a directory or bytes not encrypted with key, gives
			// "".
			return new String(CryptUtil.AES.decrypt(key, Files.readAllBytes(f.toPath())));
		} catch (Throwable e) {
			return "";
		}
	}

	@Test
	public void dropbox() throws Exception {
		// Dropbox is run without the offline-sync part of the scenario.
		useCloud(s -> s.onDropBox(null), "dropbox", false);
	}

	@Test
	public void googleDrive() throws Exception {
		useCloud(s -> s.onGoogleDrive(null), "drive", true);
	}

	@Test
	public void box() throws Exception {
		useCloud(s -> s.onBox(null), "box", true);
		// After sign-out, connecting with no key reports failure because no signed-in account is
		// left.
		assertEquals("failed", connectWithoutScreen(new BoxModel((CloudPagerApp) app, null, app)));
	}

	@Test
	public void oneDrive() throws Exception {
		useCloud(s -> s.onOneDrive(null), "onedrive", true);
		// As for Box: after useCloud has signed out, a fresh model cannot connect.
		assertEquals("failed", connectWithoutScreen(new OneDriveModel((CloudPagerApp) app, null, app)));
	}
}
