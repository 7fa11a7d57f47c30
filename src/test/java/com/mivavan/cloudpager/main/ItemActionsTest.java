package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.filechooser.FileChooserActivity;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.service.WorkingService;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import, edit outside and item actions on the local store. */
public class ItemActionsTest extends LocalUserBase {

	private MainActivity main;
	private MainFragment fragment;

	/** The btn_others button opens the app's file chooser; the picked file is encrypted into the store and the list reloads. */
	@Test
	public void importFromFileChooser() throws Exception {
		openLocalStore(null);
		File picked = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(picked.toPath(), "plain words".getBytes());

		fragment.getView().findViewById(R.id.btn_others).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
		ListView files = chooser.findViewById(android.R.id.list);
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (picked.equals(files.getAdapter().getItem(i))) files.performItemClick(null, i, i);
		}
		shadowOf(chooser).clickMenuItem(R.id.action_done);
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		runService(TaskIntentService.class);

		assertEquals("plain words", new String(fragment.mCloudModel.download(item("notes.txt").uniqueId)));
		assertFalse(new String(Files.readAllBytes(new File(item("notes.txt").uniqueId).toPath())).contains("plain"));
	}

	/** The btn_camera button takes a photo into the temp folder; it is encrypted into the current folder. */
	@Test
	public void importFromCamera() throws Exception {
		openLocalStore(null);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		fragment.getView().findViewById(R.id.btn_camera).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(output.getPath()).toPath(), png.toByteArray());

		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
		runService(TaskIntentService.class);
		assertArrayEquals(png.toByteArray(), fragment.mCloudModel.download(item(output.getLastPathSegment()).uniqueId));
		assertFalse(new File(output.getPath()).exists());
	}

	/** Text shared to the app is written under its title, the target folder is chosen, and it is encrypted there. */
	@Test
	public void importSharedText() throws Exception {
		openLocalStore(new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "shared words").putExtra(Intent.EXTRA_TITLE, "memo"));
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		ChooseMoveFolderActivity chooser = Robolectric.buildActivity(ChooseMoveFolderActivity.class, choose).setup().get();
		chooser.onMove(null);
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertTrue(main.isFinishing());
		runService(TaskIntentService.class);
		assertEquals("shared words", new String(fragment.mCloudModel.download(stored("memo.txt").uniqueId)));
	}

	/** Another app's files shared together (SEND_MULTIPLE, content: uris) resolve to the main screen and are each encrypted into the chosen folder. */
	@Test
	public void importSharedFiles() throws Exception {
		Robolectric.setupContentProvider(SharingApp.class, "sharing.app");
		ArrayList<Uri> files = new ArrayList<>();
		for (String name : new String[]{"one.doc", "two.doc"}) {
			Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), name.getBytes());
			files.add(Uri.parse("content://sharing.app/" + name));
		}
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/msword").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		openLocalStore(send.setClass(app, MainActivity.class));
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		ChooseMoveFolderActivity chooser = Robolectric.buildActivity(ChooseMoveFolderActivity.class, choose).setup().get();
		chooser.onMove(null);
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		runService(TaskIntentService.class);
		runService(TaskIntentService.class);
		assertEquals("one.doc", new String(fragment.mCloudModel.download(stored("one.doc").uniqueId)));
		assertEquals("two.doc", new String(fragment.mCloudModel.download(stored("two.doc").uniqueId)));
	}

	/** The provider of the app that shares files: a name and the bytes of the file in external storage. */
	public static class SharingApp extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{uri.getLastPathSegment()});
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The item popup shares, exports, renames and deletes a file. */
	@Test
	public void itemPopupActions() throws Exception {
		openLocalStore(null);
		put("a.doc", "secret text");
		popup("a.doc", R.id.action_share);
		Uri shared = started(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("secret text", new String(Files.readAllBytes(new File(shared.getPath()).toPath())));

		popup("a.doc", R.id.action_export);
		waitFor(() -> main.getString(R.string.finished).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		File exported = new File(CONFIG.EXPORT.getExportRoot(app).listFiles()[0], "a.doc");
		assertEquals("secret text", new String(Files.readAllBytes(exported.toPath())));

		popup("a.doc", R.id.action_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("b.doc");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("secret text", new String(fragment.mCloudModel.download(item("b.doc").uniqueId)));
		assertNull(find("a.doc"));

		popup("b.doc", R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> find("b.doc") == null);
		assertNull(stored("b.doc"));
	}

	/** A stored title that climbs out of the folder (such as "../up.doc") is not exported outside it; the error shows. */
	@Test
	public void exportKeepsTitleInsideFolder() throws Exception {
		openLocalStore(null);
		put("../up.doc", "text");
		popup("../up.doc", R.id.action_export);
		waitFor(() -> main.getString(R.string.common_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(new File(CONFIG.EXPORT.getExportRoot(app), "up.doc").exists());
	}

	/** In the multi-select action mode, checked items move into the folder chosen in ChooseMoveFolderActivity and are deleted; export is hidden while a folder is checked. */
	@Test
	public void multiSelectMoveAndDelete() throws Exception {
		openLocalStore(null);
		showAsList();
		CloudInfo box = put("box", null);
		put("c.doc", "moved text");
		check("c.doc");
		fragment.onActionItemClicked(fragment.mActionMode, fragment.mActioModeMenu.findItem(R.id.action_move));
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent imported = new Intent(CONFIG.BROADCAST.ACTION_IMPORT);
		int receivers = shadowOf(app).getReceiversForIntent(imported).size();
		ChooseMoveFolderActivity chooser = Robolectric.buildActivity(ChooseMoveFolderActivity.class, choose).setup().pause().resume().get();
		assertEquals(receivers + 1, shadowOf(app).getReceiversForIntent(imported).size()); // one import receiver, after a pause too
		ListView folders = chooser.findViewById(R.id.list);
		waitFor(() -> folders.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) if (((CloudInfo) folders.getAdapter().getItem(i)).isFolder) folders.performItemClick(null, i, i);
		chooser.onMove(null);
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		waitFor(() -> find("c.doc") == null);
		CloudInfo moved = (CloudInfo) fragment.mCloudModel.list(box.uniqueId, "box").get(0);
		assertEquals("c.doc", moved.title);
		assertEquals("moved text", new String(fragment.mCloudModel.download(moved.uniqueId)));

		check("box");
		assertFalse(fragment.mActioModeMenu.findItem(R.id.action_export).isVisible());
		fragment.onActionItemClicked(fragment.mActionMode, fragment.mActioModeMenu.findItem(R.id.action_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> fragment.mFiles.isEmpty());
		assertFalse(new File(box.uniqueId).exists());
	}

	/** In the action mode, checked files are shared together and exported decrypted. */
	@Test
	public void multiSelectShareAndExport() throws Exception {
		openLocalStore(null);
		showAsList();
		put("d.doc", "fourth");
		put("e.doc", "fifth");
		check("d.doc", "e.doc");
		fragment.onActionItemClicked(fragment.mActionMode, fragment.mActioModeMenu.findItem(R.id.action_share));
		ArrayList<Uri> shared = started(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, shared.size());
		waitFor(() -> fragment.mActionMode == null);

		check("d.doc", "e.doc");
		fragment.onActionItemClicked(fragment.mActionMode, fragment.mActioModeMenu.findItem(R.id.action_export));
		waitFor(() -> main.getString(R.string.finished).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		List<String> exported = new ArrayList<>();
		for (File folder : CONFIG.EXPORT.getExportRoot(app).listFiles()) {
			for (File file : folder.listFiles()) exported.add(file.getName() + "=" + new String(Files.readAllBytes(file.toPath())));
		}
		Collections.sort(exported);
		assertEquals(Arrays.asList("d.doc=fourth", "e.doc=fifth"), exported);
	}

	/** Edit decrypts a working copy for an outside editor; once it is written, the save dialog re-encrypts it into the store. */
	@Test
	public void editOutsideAndSave() throws Exception {
		File copy = editWorkingCopy();
		saveScreen();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		working.withIntent(startedService("com.mivavan.cloudpager.WorkingService.ACTION_SAVE")).startCommand(0, 2);
		runService(TaskIntentService.class);
		assertEquals("second draft", new String(fragment.mCloudModel.download(stored("report.doc").uniqueId)));
		assertFalse(copy.exists());
	}

	/** Discard in the same dialog deletes the working copy and leaves the stored file as it was. */
	@Test
	public void editOutsideAndDiscard() throws Exception {
		File copy = editWorkingCopy();
		saveScreen();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		working.withIntent(startedService("com.mivavan.cloudpager.WorkingService.ACTION_CANCEL")).startCommand(0, 2);
		assertFalse(copy.exists());
		assertEquals("first draft", new String(fragment.mCloudModel.download(stored("report.doc").uniqueId)));
	}

	/** Without the key in memory, the notification's screen asks for the PIN first, then offers save. */
	@Test
	public void editOutsideSaveAfterPin() throws Exception {
		editWorkingCopy();
		CONFIG.AESKeyIns.setAESKey(null);
		((CloudPagerApp) app).initLastPause();
		MainActivity screen = saveScreen();
		PINActivity check = pinScreen(screen);
		enter(check, RIGHT);
		deliver(screen, check);
		assertEquals(main.getString(R.string.your_file_was_edited_save_it_), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertNotNull(startedService("com.mivavan.cloudpager.WorkingService.ACTION_SAVE"));
	}

	private ServiceController<WorkingService> working;

	/** Item menu Edit on a stored file and the outside editor's write. */
	private File editWorkingCopy() throws Exception {
		openLocalStore(null);
		put("report.doc", "first draft");
		popup("report.doc", R.id.action_edit);
		File copy = new File(started(Intent.ACTION_VIEW).getData().getPath());
		assertEquals(CONFIG.WORKING_DIR.getWorkingFolder(app), copy.getParentFile());
		assertEquals("first draft", new String(Files.readAllBytes(copy.toPath())));
		assertEquals(stored("report.doc").uniqueId, DBHelper.getInstance(app).getWorkingFileId(copy.getAbsolutePath()).uniqueId);
		working = Robolectric.buildService(WorkingService.class, startedService("com.mivavan.cloudpager.WorkingService.ACTION_START")).create().startCommand(0, 1);

		Files.write(copy.toPath(), "second draft".getBytes());
		// Robolectric's FileObserver reports no CLOSE_WRITE, so the event the editor's close raises is delivered here
		Field observer = WorkingService.class.getDeclaredField("mFileObserver");
		observer.setAccessible(true);
		((FileObserver) observer.get(working.get())).onEvent(FileObserver.CLOSE_WRITE, null);
		return copy;
	}

	/** The screen that the working copy's notification opens. */
	private MainActivity saveScreen() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1010);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}

	/** The next service started with the action (earlier starts are skipped). */
	private Intent startedService(String action) {
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (action.equals(i.getAction())) return i;
		}
		throw new AssertionError("not started: " + action);
	}

	/** The next activity started with the action (earlier starts are skipped). */
	private Intent started(String action) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
				if (action.equals(i.getAction())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The list style (the stored default is the header grid), so that list positions are item positions. */
	private void showAsList() {
		DBHelper.getInstance(app).insertViewStyle(fragment.getCurrentCloud().uniqueId, "list");
		fragment.reload();
	}

	/** Checks the items in the list, which starts the action mode. */
	private void check(String... titles) throws Exception {
		for (String title : titles) fragment.mLvView.setItemChecked(fragment.mFiles.indexOf(item(title)), true);
	}

	/** Puts an item into the store's root through the store's model and waits until the list shows it. */
	private CloudInfo put(String title, String text) throws Exception {
		CloudModel model = fragment.mCloudModel;
		String root = model.getRootId(app);
		CloudInfo info = model.newEmptyFile(root, title, text == null, false, null);
		if (text != null) model.update(title, root, info.uniqueId, text.getBytes());
		fragment.mLoader.onContentChanged();
		return item(title);
	}

	/** Taps the more button of the item's row in the visible view and picks the action from the popup. */
	private void popup(String title, int action) throws Exception {
		int position = fragment.mFiles.indexOf(item(title));
		fragment.getcurVisibleAdapter().getView(position, null, fragment.getcurVisibleView()).findViewById(R.id.img_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
	}

	private CloudInfo stored(String title) throws Exception {
		for (Object info : fragment.mCloudModel.list(fragment.mCloudModel.getRootId(app), "")) if (title.equals(((CloudInfo) info).title)) return (CloudInfo) info;
		return null;
	}

	private CloudInfo item(String title) throws Exception {
		waitFor(() -> find(title) != null);
		return find(title);
	}

	private CloudInfo find(String title) {
		for (Object info : new ArrayList<>(fragment.mFiles)) if (title.equals(((CloudInfo) info).title)) return (CloudInfo) info;
		return null;
	}

	/** The signed-up local user (LocalUserBase) opens the main screen and unlocks it with the PIN. */
	private void openLocalStore(Intent share) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, share != null ? share : new Intent(app, MainActivity.class)).setup().get();
		PINActivity check = pinScreen(main);
		enter(check, RIGHT);
		deliver(main, check);
		fragment = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("MainFragment");
		assertNotNull(fragment);
	}
}
