/*
 * Drives the unlocked main screen under Robolectric as the signed-up local user from
 * LocalUserBase. Each test first calls openMain, which answers the screen's PIN request with the
 * raw PIN and rebuilds the account key the app works with. It then seeds the encrypted store
 * through the app's own CloudModel with put. The helpers read titles from whichever list view the
 * fragment shows, tap items, pull to refresh and pick popup menu entries. The tests cover folder
 * navigation, view modes, per-folder sorting, search, creation under encrypted names, opening
 * text, rich, other and image files, name errors, and leaving an undecryptable file untouched.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.viewer.PhotoViewerActivity;
import com.mivavan.cloudpager.viewer.TextViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends LocalUserBase {

	/**
	 * Kept so tests can pause and resume the activity, which makes the fragment reload after put
	 * has written into the store behind its back.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private MainFragment fragment;
	private CloudModel model;
	/**
	 * The account's AES key as raw bytes; put, storedNames and the viewer-extra checks all rely on
	 * it being the same key the app unlocked.
	 */
	private byte[] key;

	/** The signed-up local user (LocalUserBase) opens the main screen and unlocks it. */
	private void openMain() throws Exception {
		// After setup the main screen asks for verification through startActivityForResult, which
		// the next line picks up.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main = controller.get();
		Intent verify = shadowOf(main).getNextStartedActivityForResult().intent;
		// Answers that request as a successful PIN screen does, with RESULT_OK and the raw PIN in
		// RAW_PIN, so the main screen goes on to add its fragment.
		shadowOf(main).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("RAW_PIN", "1234"));
		idle();
		// The fragment is registered under its class's simple name as tag, and only exists once
		// the result above has been handled and the looper idled.
		fragment = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName());
		// the account's key as its PIN unlocks it from the store; the app must work with this same key
		key = CryptUtil.BASE64Helper.decode(CONFIG.ACCOUNT.decryptAccountKeys("1234",
				com.mivavan.cloudpager.db.DBHelper.getInstance(app).getAccount(app, CONFIG.CLOUD.getCurrentUserId(app))).AESKey);
		// Built with the unlocked key so files written by put can be read by the app, and the
		// app's files can be read back by the test.
		model = CloudFactory.getInstance().newCloud((CloudPagerApp) app, app, key);
	}

	/** Puts an item into the store through the app's model, with the given content and modified time. */
	private CloudInfo put(String parent, String title, byte[] content, long time) throws Exception {
		// A null parent means the store's root; the third argument is true exactly when no content
		// is given, which is how this helper makes folders such as "Photos".
		CloudInfo info = model.newEmptyFile(parent == null ? model.getRootId(app) : parent, title, content == null, false, null);
		// update needs the parent and unique id of the empty file made above, and its returned
		// info replaces the first one.
		if (content != null) info = model.update(title, info.parentUniqueId, info.uniqueId, content);
		// uniqueId is a path in the local store, so setting its last-modified time fixes where the
		// item lands under date sorting; a time of 0 keeps the current time.
		if (time > 0) new File(info.uniqueId).setLastModified(time);
		return info;
	}

	/**
	 * Returns the titles in adapter order, skipping any adapter item that is not a CloudInfo; with
	 * no visible view the list is simply empty.
	 */
	private List<String> titles() {
		AbsListView view = fragment.getcurVisibleView();
		List<String> titles = new ArrayList<>();
		for (int p = 0; view != null && p < view.getCount(); p++) {
			Object item = view.getItemAtPosition(p);
			if (item instanceof CloudInfo) titles.add(((CloudInfo) item).title);
		}
		return titles;
	}

	private void showsAfterLoad(String... titles) throws Exception {
		// The comparison is on the full ordered list, so this checks the sort order as well;
		// loading is asynchronous, hence the wait.
		waitFor(() -> titles().equals(Arrays.asList(titles)));
	}

	/**
	 * Clicks the first item whose title matches exactly, and fails the test when none does.
	 */
	private void tap(String title) {
		AbsListView view = fragment.getcurVisibleView();
		for (int p = 0; p < view.getCount(); p++) {
			Object item = view.getItemAtPosition(p);
			if (item instanceof CloudInfo && title.equals(((CloudInfo) item).title)) {
				// A null view is passed; the position doubles as the item id.
				view.performItemClick(null, p, p);
				return;
			}
		}
		fail("no item " + title);
	}

	/**
	 * Sends a downward drag without lifting: ACTION_DOWN at (10, 0) at time 0, then ACTION_MOVE to
	 * (10, 1000) at time 10.
	 */
	private void pullToRefresh() {
		View view = fragment.getcurVisibleView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1000, 0));
	}

	/**
	 * An optionId of 0 means the popup is already open, as in newItem after the add button;
	 * otherwise the options item opens it. The latest popup's entry is then invoked by id, and
	 * idle lets the work it starts run.
	 */
	private void popup(int optionId, int itemId) {
		if (optionId != 0) shadowOf(main).clickMenuItem(optionId);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	/** Empty store, folder list from the model, pull to refresh, open sub-folders (one empty), up and back. */
	@Test
	public void browse() throws Exception {
		openMain();
		// A fresh store has nothing to list, so the first load shows the empty view with its
		// message.
		waitFor(() -> fragment.mEmtyView.getVisibility() == View.VISIBLE && visibleTexts(fragment.mEmtyView).contains(main.getString(R.string.empty_message)));

		CloudInfo photos = put(null, "Photos", null, 0);
		put(photos.uniqueId, "cat.txt", "meow".getBytes(), 0);
		// Pause and resume make the fragment reload, because put wrote straight into the store.
		controller.pause().resume();
		showsAfterLoad("Photos");
		assertEquals(View.GONE, fragment.mEmtyView.getVisibility());
		// The starting view is the header grid, where a folder shows the text of its first text
		// file.
		waitFor(() -> visibleTexts(fragment.mGvHeaderView).contains("meow")); // the folder shows its first text file
		// Music gets a smaller modified time than Photos, so it lists after it.
		put(null, "Music", null, 1000000000000L);
		// The pull alone must pick up the new folder, without a pause and resume.
		pullToRefresh();
		showsAfterLoad("Photos", "Music");
		tap("Music");
		// An empty sub-folder shows the empty view and no items.
		waitFor(() -> fragment.mEmtyView.getVisibility() == View.VISIBLE && titles().isEmpty());
		// Back from a sub-folder returns to the root instead of closing the screen.
		main.onBackPressed();
		showsAfterLoad("Photos", "Music");

		tap("Photos");
		showsAfterLoad("cat.txt");
		assertEquals("Photos", main.getSupportActionBar().getTitle());
		// The action bar's up item also leads to the parent folder; the title changes from the
		// folder's title back to app_name.
		shadowOf(main).clickMenuItem(android.R.id.home);
		showsAfterLoad("Photos", "Music");
		assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

		// Added while at the root, so tapping Photos has to load it fresh.
		put(photos.uniqueId, "Kittens", null, 0);
		tap("Photos");
		waitFor(() -> titles().contains("Kittens"));
		// Records the parent of the folder now shown, so the return from Kittens can be checked
		// against it.
		String parent = fragment.getCurrentCloud().parentUniqueId;
		tap("Kittens");
		waitFor(() -> titles().isEmpty());
		main.onBackPressed();
		waitFor(() -> titles().contains("cat.txt"));
		assertEquals(parent, fragment.getCurrentCloud().parentUniqueId); // the folder's own parent again
		// Two more backs: the first reaches the root, the second, at the root, finishes the
		// activity.
		main.onBackPressed();
		showsAfterLoad("Photos", "Music");
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The view cycle, the four sorts saved per folder, headers by letter or month, prefix search. */
	@Test
	public void viewSortAndSearch() throws Exception {
		openMain();
		// Modified times are set so the default order, newest first, is alps, Alpha.txt, beta.txt.
		put(null, "beta.txt", "beta body".getBytes(), 1000000000000L);
		put(null, "Alpha.txt", "alpha body".getBytes(), 1100000000000L);
		CloudInfo alps = put(null, "alps", null, 0);
		put(alps.uniqueId, "old.txt", "old body".getBytes(), 1100000000000L);
		put(alps.uniqueId, "new.txt", "new body".getBytes(), 1000000000000L);
		// Set after the children are written, because adding entries to a directory changes its
		// modified time.
		new File(alps.uniqueId).setLastModified(1200000000000L);
		controller.pause().resume();
		showsAfterLoad("alps", "Alpha.txt", "beta.txt");
		assertEquals(fragment.mGvHeaderView, fragment.getcurVisibleView());

		// Under name ascending the order becomes Alpha.txt, alps, beta.txt.
		popup(R.id.action_sort, R.id.action_sort_name_asc);
		showsAfterLoad("Alpha.txt", "alps", "beta.txt");
		List<String> headers = new ArrayList<>();
		// Letter headers are the one-character texts in the header grid. Exactly two appear, so
		// Alpha.txt and alps share one letter header despite their different case.
		for (String text : visibleTexts(fragment.mGvHeaderView)) if (text.length() == 1) headers.add(text.toUpperCase());
		assertEquals(Arrays.asList("A", "B"), headers);

		// The view action cycles through four states: header grid, list, plain grid, a grid with
		// no title text, then back to the header grid.
		shadowOf(main).clickMenuItem(R.id.action_view);
		assertEquals(fragment.mLvView, fragment.getcurVisibleView());
		shadowOf(main).clickMenuItem(R.id.action_view);
		idle();
		assertEquals(fragment.mGvView, fragment.getcurVisibleView());
		assertTrue(visibleTexts(fragment.mGvView).contains("beta.txt"));
		shadowOf(main).clickMenuItem(R.id.action_view);
		idle();
		// In this fourth state the titles are no longer shown as text.
		assertFalse(visibleTexts(fragment.mGvView).contains("beta.txt"));
		shadowOf(main).clickMenuItem(R.id.action_view);
		assertEquals(fragment.mGvHeaderView, fragment.getcurVisibleView());
		shadowOf(main).clickMenuItem(R.id.action_view);
		assertEquals(fragment.mLvView, fragment.getcurVisibleView());

		// Prefix search "al" keeps Alpha.txt and alps and drops beta.txt, so the match ignores
		// case.
		fragment.mSearchView.setQuery("al", false);
		showsAfterLoad("Alpha.txt", "alps");
		// Changing the sort keeps the search filter in place.
		popup(R.id.action_sort, R.id.action_sort_name_des);
		showsAfterLoad("alps", "Alpha.txt");
		// Clearing the query shows every root item again, under the name-descending sort.
		fragment.mSearchView.setQuery("", false);
		showsAfterLoad("beta.txt", "alps", "Alpha.txt");

		// The sub-folder opens in list view, and its items are newest first: old.txt has the
		// larger time.
		tap("alps");
		showsAfterLoad("old.txt", "new.txt");
		assertEquals(fragment.mLvView, fragment.getcurVisibleView());
		// Date ascending puts new.txt, the smaller time, first; this sort and the grid view now
		// belong to alps only.
		popup(R.id.action_sort, R.id.action_sort_date_asc);
		shadowOf(main).clickMenuItem(R.id.action_view);
		showsAfterLoad("new.txt", "old.txt");
		assertEquals(fragment.mGvView, fragment.getcurVisibleView());
		// Back at the root, the root's own name-descending sort and list view return, though alps
		// was left in date-ascending grid.
		main.onBackPressed();
		showsAfterLoad("beta.txt", "alps", "Alpha.txt");
		assertEquals(fragment.mLvView, fragment.getcurVisibleView());
	}

	/**
	 * Taps the add button, picks menuId in the popup it opens, types the name into the dialog's
	 * EditText, which is the dialog's whole view, and confirms.
	 */
	private void newItem(int menuId, String name) {
		fragment.getView().findViewById(R.id.btn_add).performClick();
		popup(0, menuId);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The names in the store, decoded with the account's key; each stored name must differ from its plain form. */
	private List<String> storedNames(File dir) {
		List<String> names = new ArrayList<>();
		for (String name : dir.list()) {
			String plain = CryptUtil.BASE64Helper.decodeFileName(name, key);
			// A stored name equal to its decoded form would be plain text, and fails the test.
			assertNotEquals(plain, name);
			names.add(plain);
		}
		// Sorted because File.list gives no order.
		java.util.Collections.sort(names);
		return names;
	}

	/** The btn_add button makes a folder, a text file and a rich file under encrypted names; a new file opens in the viewer. */
	@Test
	public void create() throws Exception {
		openMain();
		newItem(R.id.action_new_folder, "Docs");
		showsAfterLoad("Docs");
		// After the first creation the root directory holds a single entry, and it is a directory.
		assertTrue(new File(fragment.getCurrentCloud().uniqueId).listFiles()[0].isDirectory());

		newItem(R.id.action_new_file, "notes");
		// The name without a type gets ".txt" appended.
		waitFor(() -> titles().contains("notes.txt"));
		// A new file opens at once in the text viewer, with its title, RICH_TEXT false and the
		// account's key.
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(TextViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("notes.txt", viewer.getStringExtra("title"));
		assertFalse(viewer.getBooleanExtra("RICH_TEXT", true));
		assertArrayEquals(key, viewer.getByteArrayExtra("AES_KEY"));

		newItem(R.id.action_new_rich_file, "page");
		waitFor(() -> titles().contains("page.html"));
		viewer = shadowOf(app).getNextStartedActivity();
		// The viewer is given the file's path in UNIQUE_ID, and the file sits directly in the root
		// directory.
		assertEquals(new File(viewer.getStringExtra("UNIQUE_ID")).getParent(), fragment.getCurrentCloud().uniqueId);
		assertTrue(viewer.getBooleanExtra("RICH_TEXT", false));
		// All three entries are stored under encrypted names that decode to the titles.
		assertEquals(Arrays.asList("Docs", "notes.txt", "page.html"), storedNames(new File(fragment.getCurrentCloud().uniqueId)));

		// An empty name is refused with invalid_name, and nothing is written: the root still holds
		// three entries.
		newItem(R.id.action_new_file, "");
		assertEquals(main.getString(R.string.invalid_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, new File(fragment.getCurrentCloud().uniqueId).list().length);
	}

	/** Text and html files open in the text viewer and are saved back encrypted; another type opens as a decrypted temp copy. */
	@Test
	public void openFiles() throws Exception {
		openMain();
		CloudInfo memo = put(null, "memo.txt", "hello".getBytes(), 0);
		put(null, "doc.pdf", "%PDF-1.4".getBytes(), 0);
		CloudInfo page = put(null, "page.html", "<b>hi</b>\r\n".getBytes(), 0);
		controller.pause().resume();
		// Waits for all three seeded files to load.
		waitFor(() -> titles().size() == 3);

		tap("memo.txt");
		TextViewerActivity viewer = startedActivity(TextViewerActivity.class);
		EditText editor = viewer.findViewById(R.id.text_editor);
		// The editor shows the decrypted text, and a save action is offered.
		waitFor(() -> "hello".equals(editor.getText().toString()));
		assertTrue(visibleTexts(viewer.getWindow().getDecorView()).contains(viewer.getString(R.string.save)));
		editor.setText("hello again");
		shadowOf(viewer).clickMenuItem(R.id.action_save_text);
		// Saving goes through the store; the model reads back the new text.
		waitFor(() -> "hello again".equals(new String(model.download(memo.uniqueId))));
		// The bytes on disk differ from the plain text, yet decrypt with the account key to
		// exactly the new text.
		byte[] stored = Files.readAllBytes(new File(memo.uniqueId).toPath());
		assertArrayEquals("hello again".getBytes(), CryptUtil.AES.decrypt(key, stored));
		assertNotEquals("hello again", new String(stored));

		tap("page.html");
		TextViewerActivity rich = startedActivity(TextViewerActivity.class);
		com.mivavan.richeditor.RichEditText web = rich.findViewById(R.id.rich_editor);
		// When the editor's asset page finishes loading, the html is passed in through setContent,
		// with the carriage return and newline escaped in the script string.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/richeditor.html");
		waitFor(() -> "javascript:setContent('<b>hi</b>\\r\\n')".equals(shadowOf(web).getLastLoadedUrl()));
		// A newly built RichEditText registers its JavaScript interface under the name "Android".
		assertNotNull(shadowOf(new com.mivavan.richeditor.RichEditText(rich)).getJavascriptInterface("Android"));
		// Saving asks the page for its content through getContent().
		shadowOf(rich).clickMenuItem(R.id.action_save_text);
		assertEquals("javascript:getContent()", shadowOf(web).getLastLoadedUrl());
		((com.mivavan.richeditor.JsObject) shadowOf(web).getJavascriptInterface("Android")).getHtml("<i>bye</i>");
		waitFor(() -> "<i>bye</i>".equals(new String(model.download(page.uniqueId))));

		while (shadowOf(app).getNextStartedActivity() != null) ;
		tap("doc.pdf");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Any other type opens with ACTION_VIEW and its MIME type, on a temp copy whose bytes are
		// the decrypted content.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
	}

	/**
	 * Builds an 8×8 RGB PNG with only pixel (0,0) set to color, so the three images differ in
	 * their bytes.
	 */
	private static byte[] png(int color) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** An image opens in the photo viewer, which swipes between the folder's images, rotates, shares, prints and deletes. */
	@Test
	public void openImage() throws Exception {
		openMain();
		byte[] red = png(0xff0000);
		put(null, "a.png", png(0x00ff00), 1000000000000L);
		CloudInfo b = put(null, "b.png", red, 1100000000000L);
		put(null, "c.txt", "text".getBytes(), 1200000000000L);
		put(null, "0.png", png(0x0000ff), 900000000000L);
		controller.pause().resume();
		// Newest first: c.txt, b.png, a.png, 0.png.
		showsAfterLoad("c.txt", "b.png", "a.png", "0.png");

		tap("b.png");
		PhotoViewerActivity viewer = startedActivity(PhotoViewerActivity.class);
		android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		// The pager holds only the folder's images, in list order without c.txt: b.png, a.png,
		// 0.png, opened at the tapped one.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("b.png", viewer.getSupportActionBar().getTitle());
		pager.setCurrentItem(1);
		assertEquals("a.png", viewer.getSupportActionBar().getTitle());
		// Pages are tagged by position; page 2, 0.png, must get a decoded bitmap.
		waitFor(() -> ((android.widget.ImageView) pager.findViewWithTag(2)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		pager.setCurrentItem(0);

		// Page 0 is b.png, whose image matrix the rotation must change.
		android.widget.ImageView photo = pager.findViewWithTag(0);
		android.graphics.Matrix before = new android.graphics.Matrix(photo.getImageMatrix());
		shadowOf(viewer).clickMenuItem(R.id.action_rotate_right);
		assertNotEquals(before, photo.getImageMatrix());

		while (shadowOf(app).getNextStartedActivity() != null) ;
		shadowOf(viewer).clickMenuItem(R.id.action_share);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Shares a decrypted copy whose bytes equal the PNG stored as b.png.
		assertArrayEquals(red, Files.readAllBytes(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

		shadowOf(viewer).clickMenuItem(R.id.action_print);
		// Printing shows a dialog, and the wait lasts until it is no longer showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// Confirming the delete removes the file, shrinks the pager to two pages and moves the
		// title to the next image, a.png.
		shadowOf(viewer).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertFalse(new File(b.uniqueId).exists());
		assertEquals("a.png", viewer.getSupportActionBar().getTitle());
	}

	/** A new file takes .txt or .html unless its name already has a text type; a taken name is refused with an error. */
	@Test
	public void newFileNamesAndErrors() throws Exception {
		openMain();
		// A type that isn't a text type is replaced: "report.pdf" becomes "report.txt".
		newItem(R.id.action_new_file, "report.pdf");
		waitFor(() -> titles().contains("report.txt"));
		// ".html" is kept, and the file opens in the rich editor.
		newItem(R.id.action_new_file, "todo.html");
		waitFor(() -> titles().contains("todo.html"));
		Intent viewer = shadowOf(app).getNextStartedActivity();
		while (!"todo.html".equals(viewer.getStringExtra("title"))) viewer = shadowOf(app).getNextStartedActivity();
		assertTrue(viewer.getBooleanExtra("RICH_TEXT", false));

		// A folder named like the existing file is refused with file_already_exists; getMessage
		// returns a CharSequence, hence toString.
		newItem(R.id.action_new_folder, "report.txt");
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
				&& main.getString(R.string.file_already_exists).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Only the two files exist.
		assertEquals(2, new File(fragment.getCurrentCloud().uniqueId).list().length);
	}

	/** A file that can't be decrypted shows an error and offers no save, so it is never written over. */
	@Test
	public void unreadableFileIsNotSaved() throws Exception {
		openMain();
		// Creates an empty file, then writes raw unencrypted bytes into it, so decrypting them
		// fails.
		CloudInfo broken = model.newEmptyFile(model.getRootId(app), "broken.txt", false, false, null);
		Files.write(new File(broken.uniqueId).toPath(), "garbage".getBytes());
		controller.pause().resume();
		showsAfterLoad("broken.txt");
		tap("broken.txt");
		TextViewerActivity viewer = startedActivity(TextViewerActivity.class);
		// The viewer reports the failure in an alert dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(visibleTexts(viewer.getWindow().getDecorView()).contains(viewer.getString(R.string.save)));
		// The raw bytes on disk are unchanged.
		assertEquals("garbage", new String(Files.readAllBytes(new File(broken.uniqueId).toPath())));
	}
}
