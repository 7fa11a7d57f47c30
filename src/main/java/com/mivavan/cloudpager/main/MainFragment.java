/*
 * Shows one folder of the current cloud account and lets the user browse, sort, filter, switch
 * layouts and act on its items. A CloudModel built by CloudFactory connects with this fragment as
 * its callback. On connection a loader fetches the folder's items, and onLoadFinished keeps them
 * in mOriginalFiles and copies the filtered, sorted result into mFiles, which the list, grid and
 * sticky-header grid adapters all read. View style and sort type are stored per folder through
 * DBHelper and read back on each reload, and opening a folder pushes the previous one onto a
 * history list that invlidateBackPress pops. Opening, sharing, exporting, moving and deleting run
 * as AsyncTasks on the thread pool, while imports are handed to TaskIntentService.
 */
package com.mivavan.cloudpager.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseFragment;
import com.mivavan.cloudpager.cloud.CloudAdapter;
import com.mivavan.cloudpager.cloud.CloudComparator;
import com.mivavan.cloudpager.cloud.CloudFolderGridAdapter;
import com.mivavan.cloudpager.cloud.CloudFolderHeaderGridAdapter;
import com.mivavan.cloudpager.cloud.CloudFolderListAdapter;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.CloudStyleObject;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.DropboxModel;
import com.mivavan.cloudpager.model.LocalModel;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.cloudpager.viewer.PhotoViewerActivity;
import com.mivavan.cloudpager.viewer.TextViewerActivity;
import com.mivavan.lib.customview.DrawerArrowDrawable;
import com.mivavan.lib.grid.StickyGridHeadersGridView;
import com.mivavan.lib.pulltorefresh.library.ActionBarPullToRefresh;
import com.mivavan.lib.pulltorefresh.library.PullToRefreshLayout;
import com.mivavan.lib.pulltorefresh.library.listeners.OnRefreshListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, ActionMode.Callback,
		View.OnClickListener, AbsListView.MultiChoiceModeListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		PopupMenu.OnMenuItemClickListener, CloudInterface.CloudConnectionCallbacks,
		CloudInterface.OnInnerClickListner, CloudInterface.OnSignout, OnRefreshListener {
	/**
	 * While true, load results and sort changes go through onFilter with mQuery instead of showing
	 * the whole of mOriginalFiles.
	 */
	protected boolean isSearching = false;

	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode, so a non-null value means a
	 * multi-select session is open.
	 */
	ActionMode mActionMode;

	// list, grid and header grid views share one data list
	protected ListView mLvView;
	/**
	 * Read from CONFIG.AESKeyIns in onCreateView and passed to the cloud model, to imports and to
	 * the text viewer.
	 */
	protected byte[] mAESKey;
	protected GridView mGvView;
	protected CloudFolderListAdapter mLvAdapter;
	protected CloudFolderGridAdapter mGvAdapter;
	/**
	 * Temp file Uri the camera is told to write to; set in onClick before the request 1002 capture
	 * starts, then uploaded as image/png when that result comes back OK.
	 */
	private Uri mPicturePath;

	// unique ids of the items the user is moving
	protected ArrayList mMovedUniqueIDs;

	protected StickyGridHeadersGridView mGvHeaderView;
	protected CloudFolderHeaderGridAdapter mGvHeaderAdapter;
	protected CloudStyleObject mStyleObject;

	protected MenuItem mViewMenuItem;
	protected View mToolBar;
	/**
	 * Last offset from getScrollY; onScroll compares new offsets against it to tell scrolling down
	 * from scrolling up.
	 */
	private int mLastScrollY = 0;
	/**
	 * Whether the toolbar is currently shown; toggle returns early when asked for the state it
	 * already has.
	 */
	private boolean mVisible = true;

	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Null until onCreateLoader runs. onCloudConnected uses null to choose between creating the
	 * loader and reloading, and refresh and resume force a reload only when it is set.
	 */
	Loader mLoader;
	protected SearchView mSearchView;
	protected String mQuery;
	/**
	 * Replaced by onSort each time the user picks a sort order.
	 */
	protected CloudComparator mSortComparator;
	/**
	 * Reset to 0 when action mode starts and moved up or down by each check change, so it tracks
	 * the number of checked items for the title.
	 */
	private int mSelectedCount = 0;
	/**
	 * Set by invlidateBackPress and consumed once by the next onLoadFinished to restore the old
	 * scroll position.
	 */
	private boolean shouldScrollToLastPosition = false;

	/**
	 * Guards filtering and item-click navigation so they don't interleave on the shared lists.
	 */
	protected Object mLockObject;
	/**
	 * What the adapters display: a filtered and sorted copy rebuilt by sortList. The adapters hold
	 * this same instance, so it is cleared and refilled, never replaced.
	 */
	protected List mFiles;
	/**
	 * Full result of the last load, sorted in place by onSort; onFilter reads it to build mFiles.
	 */
	protected List mOriginalFiles;

	/**
	 * save history data when user redirect to another folder
	 * 
	 */
	private ArrayList mHistoryCloudInfos;

	CloudModel mCloudModel;
	View mEmtyView;
	protected PullToRefreshLayout mPullToRefreshLayout;

	protected Menu mActioModeMenu;

	/**
	 * Registered in onResume and unregistered in onPause; the two calls must stay paired.
	 */
	private BroadcastReceiver mImportReceiver = new ImportReceiver(this);

	/**
	 * Arguments read later are "UNIQUE_ID", "title" and "share_intent".
	 */
	public static MainFragment newIntance(Bundle bundle) {
		MainFragment homeFragment = new MainFragment();
		homeFragment.setArguments(bundle);
		return homeFragment;
	}

	/**
	 * Items whose mime type contains "text" or "image" open in the built-in viewers. Any other
	 * type needs an SD card and is handed to AddToWorkingTask; without a card only a toast is
	 * shown.
	 */
	final void addToWorking(CloudInfo cloudInfo) {
		if (!cloudInfo.mimeType.contains("text")
				&& !cloudInfo.mimeType.contains("image")) {
			if (!DeviceUtil.hasSDCard()) {
				Toast.makeText(getActivity(),
						getString(R.string.missing_sdcard), Toast.LENGTH_LONG)
						.show();
				return;
			}
			new AddToWorkingTask(this, cloudInfo).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, cloudInfo);
		} else {
			onViewFile(cloudInfo);
		}
	}

	/**
	 * Reads the stored style for this folder, shows exactly one of the three views, sets the menu
	 * icon and re-sorts mFiles by mStyleObject.type. "grid" and "photo" share mGvView and differ
	 * only by setPhotoMode. An unknown style string changes nothing.
	 */
	private void changeView() {
		// get saved value
		String curStyle = DBHelper.getInstance(getActivity()).getViewStyle(
				getUniqueId(), getParentId());
		if (curStyle.equals("list")) {
			// change list view
			mViewMenuItem.setIcon(R.drawable.ic_gridview);
			// change ui
			mLvView.setVisibility(View.VISIBLE);
			mGvHeaderView.setVisibility(View.GONE);
			mGvView.setVisibility(View.GONE);
			// resort list
			Collections.sort(
					mFiles,
					CloudComparator.newInstance(getActivity(),
							mStyleObject.type, true));
			if (mLvAdapter != null) {
				mLvAdapter.notifyDataSetChanged();
			}
		} else if (curStyle.equals("grid")) {
			// change list view
			mLvView.setVisibility(View.GONE);
			mGvView.setVisibility(View.VISIBLE);
			mGvHeaderView.setVisibility(View.GONE);
			// change ui
			mViewMenuItem.setIcon(R.drawable.ic_gridview_header);
			// resort list
			Collections.sort(
					mFiles,
					CloudComparator.newInstance(getActivity(),
							mStyleObject.type, true));
			if (mGvAdapter != null) {
				mGvAdapter.setPhotoMode(false);
				mGvAdapter.notifyDataSetChanged();
			}
		} else if (curStyle.equals("photo")) {
			// change list view
			mLvView.setVisibility(View.GONE);
			mGvView.setVisibility(View.VISIBLE);
			mGvHeaderView.setVisibility(View.GONE);
			// change ui
			mViewMenuItem.setIcon(R.drawable.ic_gridview_header);
			// resort list
			Collections.sort(
					mFiles,
					CloudComparator.newInstance(getActivity(),
							mStyleObject.type, true));
			if (mGvAdapter != null) {
				mGvAdapter.setPhotoMode(true);
				mGvAdapter.notifyDataSetChanged();
			}
		} else if (curStyle.equals("gridheader")) {
			// change list view
			mLvView.setVisibility(View.GONE);
			mGvView.setVisibility(View.GONE);
			mGvHeaderView.setVisibility(View.VISIBLE);
			// change ui
			mViewMenuItem.setIcon(R.drawable.ic_listview);
			// resort list
			Collections.sort(
					mFiles,
					CloudComparator.newInstance(getActivity(),
							mStyleObject.type, true));
			if (mGvHeaderAdapter != null) {
				mGvHeaderAdapter.notifyDataSetChanged();
			}
		}
	}

	final void export(CloudInfo cloudInfo) {
		new ExportTask(this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cloudInfo);
	}

	private void exportMulti() {
		new ExportMultiTask(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Every folder id, parent and title in this class is read from and written to this shared
	 * object owned by the model.
	 */
	final CloudInfo getCurrentCloud() {
		return mCloudModel.getCurrentCloud();
	}

	private String getParentId() {
		return getCurrentCloud().parentUniqueId;
	}

	/**
	 * Approximates the scroll offset as first visible position times the first child's height,
	 * minus that child's top. For example, position 3, height 100 and top -40 give 340. This
	 * assumes rows of equal height. Any throwable, such as having no child yet, yields 0.
	 */
	private int getScrollY(AbsListView view) {
		try {
			int position = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			return position * v.getHeight() - v.getTop();
		} catch (Throwable e) {
			return 0;
		}
	}

	private String getUniqueId() {
		return getCurrentCloud().uniqueId;
	}

	/**
	 * The single stream goes to the chosen folder with the intent's own mime type; a missing
	 * stream is ignored.
	 */
	private void handleSendFile(Intent intent, String folderUniqueId) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
			Logging.print("send file: " + uri.getPath());
			upload(folderUniqueId, uri, intent.getType());
		}
	}

	/**
	 * Runs after the user picks a target folder (request 1004) for a share into the app.
	 * text/plain and text/html become a new file, other ACTION_SEND types upload the stream, and
	 * ACTION_SEND_MULTIPLE uploads each stream. The finally block closes the activity whatever the
	 * outcome, including unknown actions, which show no toast.
	 */
	private void handleSendIntent(Intent intent, String toUniqueId) {
		try {
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action)) {
				String type = intent.getType();
				if ("text/plain".equals(type) || "text/html".equals(type)) {
					handleSendText(intent, type, toUniqueId);
				} else {
					handleSendFile(intent, toUniqueId);
				}
				Toast.makeText(getActivity(),
						R.string.file_encrypted_with_safebox_successfully,
						Toast.LENGTH_LONG).show();
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				handleSendMultipleFiles(intent, toUniqueId);
				Toast.makeText(getActivity(),
						R.string.file_encrypted_with_safebox_successfully,
						Toast.LENGTH_LONG).show();

			}
		} catch (Throwable e) {
			Toast.makeText(getActivity(), R.string.common_error,
					Toast.LENGTH_LONG).show();
			Logging.print(e);
		} finally {
			getActivity().finish();
		}
	}

	/**
	 * A null stream list uploads nothing; each Uri gets the intent's single type, even when the
	 * streams differ.
	 */
	private void handleSendMultipleFiles(Intent intent, String folderUniqueId) {
		ArrayList<Uri> streamUris = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (streamUris != null) {
			for (Uri uri : streamUris) {
				upload(folderUniqueId, uri, intent.getType());
				Logging.print("send file: " + uri.getPath());
			}
		}
	}

	/**
	 * Empty text does nothing. The name is the title, or a timestamp when there is none, plus a
	 * suffix; for example, title "notes" with text/plain gives "notes.txt". On API 16 and up,
	 * non-empty EXTRA_HTML_TEXT replaces the text and forces the "html" suffix and type.
	 */
	private void handleSendText(Intent intent, String type, String folderUniqueId) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		boolean isEmpty = TextUtils.isEmpty(text);
		// Input check
		try {
			if ((!isEmpty)) {
				String suffix = type.contains("html") ? "html" : "txt";
				if (CloudPagerApp.API16) {
					String html = intent
							.getStringExtra(Intent.EXTRA_HTML_TEXT);
					if (!TextUtils.isEmpty(html)) {
						text = html;
						suffix = "html";
						type = "text/html";
					}
				}
				String title = intent.getStringExtra(Intent.EXTRA_TITLE);
				String name = String.format("%s.%s",
						TextUtils.isEmpty(title) ? FileUtil.createTimeStamp()
								: title, suffix);
				// The "." child canonicalizes back to the temp directory itself, giving the base
				// path for the check below.
				File baseDir = new File(FileUtil.getTempDirectory(getActivity()),
						".");
				File output = new File(FileUtil.getTempDirectory(getActivity()),
						name);
				// The file name comes from the sender's EXTRA_TITLE and may contain path segments.
				// A name that resolves outside the temp directory throws, and the catch below
				// drops the whole share without writing anything and passes the error on.
				if (!isInsideDirectory(baseDir, output)) {
					throw new IOException("Invalid file name: " + name);
				}
				PrintWriter out = new PrintWriter(output);
				out.print(text);
				out.flush();
				out.close();
				upload(folderUniqueId, Uri.fromFile(output), type);
				Toast.makeText(getActivity(),
						getString(R.string.file_created_, output.getName()),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e); // the caller shows the error, not its success toast
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first. A trailing separator
	 * is added so that a sibling sharing a prefix fails: base "/tmp/a" becomes "/tmp/a/", and
	 * "/tmp/ab/x" does not start with it. The directory itself also fails, since "/tmp/a" lacks
	 * the trailing separator.
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Writes the item, decrypted by the model's download, under its title inside dir. Called on a
	 * worker thread by the share, export and edit tasks.
	 */
	File createOutputFile(CloudModel model, String uniqueId, String title, String mimeType,
			File dir) throws IOException {
		// The title is checked the same way as shared names, so it must resolve to a path strictly
		// below dir.
		File output = new File(dir, title);
		if (!isInsideDirectory(dir, output)) {
			throw new IOException("Invalid file name: " + title);
		}
		// The whole decrypted item is held in memory as one byte array before it is written.
		byte[] data = model.download(uniqueId);
		FileOutputStream out = new FileOutputStream(output);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return output;
	}

	/**
	 * MoveTask works from the ids collected in mMovedUniqueIDs by saveMoveIdsMulti.
	 */
	private void move(String folderUniqueId) {
		new MoveTask(this, folderUniqueId).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Cycles the stored style list to grid to photo to gridheader and back to list. It saves under
	 * the current id only, while reads pass both id and parent, and then lets changeView set the
	 * final icon.
	 */
	private void onChangeView(MenuItem item) {
		String curStyle = DBHelper.getInstance(getActivity()).getViewStyle(
				getUniqueId(), getParentId());
		if (curStyle.equals("list")) {
			curStyle = "grid";
			item.setIcon(R.drawable.ic_gridview_header);
		} else if (curStyle.equals("grid")) {
			curStyle = "photo";
			item.setIcon(R.drawable.ic_gridview);
		} else if (curStyle.equals("photo")) {
			curStyle = "gridheader";
			item.setIcon(R.drawable.ic_listview);
		} else if (curStyle.equals("gridheader")) {
			curStyle = "list";
			item.setIcon(R.drawable.ic_gridview);
		}

		DBHelper.getInstance(getActivity()).insertViewStyle(getUniqueId(),
				curStyle);

		// change view mode
		changeView();
	}

	final void onDelete(final CloudInfo cloudInfo) {
		new DeleteTask(this, cloudInfo).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	final void onDeleteMulti() {
		new DeleteMultiTask(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Matching is a case-insensitive prefix test in the default locale. For example, "rep" matches
	 * "Report.txt" but not "My report". An empty or null query shows everything. Results keep the
	 * order of mOriginalFiles, which onSort has already sorted.
	 */
	final void onFilter(String query) {
		synchronized (mLockObject) {
			if (TextUtils.isEmpty(query)) {
				sortList(mOriginalFiles);
			} else {
				query = query.toLowerCase(Locale.getDefault());
				List results = new ArrayList();
				for (CloudInfo cloudInfo : (List<CloudInfo>) mOriginalFiles) {
					if (cloudInfo.title.toLowerCase(Locale.getDefault())
							.startsWith(query)) {
						results.add(cloudInfo);
					}
				}
				sortList(results);
			}
		}
	}

	/**
	 * When the result carries no type, the content resolver is asked for one; a null folder id
	 * means the current folder.
	 */
	private void onPickSingleFileResult(Intent data) {
		// check selected one file
		Uri dataUri = data.getData();
		String type = data.getType();
		if (TextUtils.isEmpty(type)) {
			type = getActivity().getContentResolver().getType(dataUri);
		}
		upload(null, dataUri, type);
	}

	/**
	 * Sorts mOriginalFiles in place, stores the choice for this folder, then rebuilds mFiles
	 * through the filter or directly. Codes from the sort menu are 0 for name ascending, 1 for
	 * name descending, 2 for date ascending and 3 for date descending.
	 */
	private void onSort(int sortType) {
		mStyleObject.type = sortType;
		Collections.sort(mOriginalFiles, mSortComparator = CloudComparator
				.newInstance(getActivity(), sortType));
		DBHelper.getInstance(getActivity()).insertSortStyle(getUniqueId(),
				sortType);
		if (isSearching) {
			onFilter(mQuery);
		} else {
			sortList(mOriginalFiles);
		}
	}

	final void releaseActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Only the first checked position is renamed; further checked items are ignored and the action
	 * mode closes either way.
	 */
	private void rename() {
		AbsListView absListView = getcurVisibleView();
		SparseBooleanArray isCheckedArray = absListView
				.getCheckedItemPositions();
		for (int i = 0; i < isCheckedArray.size(); i++) {
			if (isCheckedArray.valueAt(i)) {
				CloudInfo cloudInfo = (CloudInfo) absListView
						.getItemAtPosition(isCheckedArray.keyAt(i));
				showRenameDialog(cloudInfo);
				break;
			}
		}
		releaseActionMode();
	}

	/**
	 * Appends the ids of the checked items to mMovedUniqueIDs, closes action mode, then asks for a
	 * target folder with request 1003. The list is cleared only when a later result is not OK.
	 */
	private void saveMoveIdsMulti() {
		AbsListView absListView = getcurVisibleView();
		SparseBooleanArray isCheckedArray = absListView
				.getCheckedItemPositions();

		for (int i = 0; i < isCheckedArray.size(); i++) {
			if (isCheckedArray.valueAt(i)) {
				CloudInfo cloudInfo = (CloudInfo) absListView
						.getItemAtPosition(isCheckedArray.keyAt(i));
				if (cloudInfo != null) {
					mMovedUniqueIDs.add(cloudInfo.uniqueId);
				}
			}
		}

		releaseActionMode();

		// open chooseMoveFolder Activity
		Intent intent = new Intent(getActivity(), ChooseMoveFolderActivity.class);
		startActivityForResult(intent, 1003);
	}

	/**
	 * Framework views are found by resource name; either lookup may fail and return null, so each
	 * is skipped when absent.
	 */
	private void setSearchIcon(SearchView searchView) {
		// Set the magnifying glass icon in the Search View
		ImageView v = (ImageView) searchView.findViewById(getResources()
				.getIdentifier("android:id/search_button", null, null));
		if (v != null)
			v.setImageResource(R.drawable.ic_menu_search_holo_light);

		// Set the clear icon in the Search View
		v = (ImageView) searchView.findViewById(getResources()
				.getIdentifier("android:id/search_close_btn", null, null));
		if (v != null)
			v.setImageResource(R.drawable.ic_clear_search_api_holo_light);
	}

	/**
	 * Without a network connection only an error is shown and no task starts.
	 */
	final void share(CloudInfo cloudInfo) {
		if (!CommonUtils.isConnnectedNetwork(getActivity())) {
			showError(getString(R.string.not_connected_internet));
			return;
		}
		new ShareTask(this, cloudInfo).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void shareMulti() {
		if (!CommonUtils.isConnnectedNetwork(getActivity())) {
			showError(getString(R.string.not_connected_internet));
			return;
		}
		new ShareMultiTask(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void showNewFileDialog(final boolean isFolder,
			final boolean isRichFile) {
		// Title priority: a folder wins over a rich file, which wins over a plain file.
		FragmentUtil.getDialogWithEditText(getActivity(),
				isFolder ? getString(R.string.new_folder) : isRichFile ? getString(R.string.rich_file)
						: getString(R.string.file), getString(R.string.name),
				"", getString(android.R.string.cancel),
				getString(android.R.string.ok), new NewFileDialogListener(this, isFolder,
						isRichFile)).show();
	}

	/**
	 * Hiding moves the toolbar down by its own height and showing moves it back to 0, over a 200
	 * ms animation.
	 */
	private void toggle(final boolean show) {
		if (mVisible == show) {
			return;
		}

		mVisible = show;
		int toolbarHeight = show ? 0 : mToolBar.getHeight();
		mToolBar.animate().setInterpolator(mInterpolator).setDuration(200)
				.translationY(toolbarHeight);
	}

	/**
	 * An empty folder id targets the current folder. A "content" Uri is imported with the
	 * directory flag false; other schemes are treated as file paths, and the flag reports whether
	 * the path is a directory.
	 */
	private void upload(String folderUniqueId, Uri dataUri, String mimeType) {
		String uniqueId;
		String scheme = dataUri.getScheme();
		if (TextUtils.isEmpty(folderUniqueId)) {
			uniqueId = getCurrentCloud().uniqueId;
		} else {
			uniqueId = folderUniqueId;
		}

		if ("content".equals(scheme)) {
			TaskIntentService.importData(getActivity(), uniqueId, mAESKey,
					dataUri.toString(), mimeType, false, false, true);
		} else {
			File file = new File(dataUri.getPath());
			TaskIntentService.importData(getActivity(), uniqueId, mAESKey,
					dataUri.toString(), mimeType, file.isDirectory(), false,
					true);
		}
	}

	/**
	 * A null or empty selection imports nothing.
	 */
	private void uploadMulti(String folderUniqueId,
			ArrayList<String> selectedPaths) {
		if (selectedPaths == null || selectedPaths.size() == 0)
			return;
		String uniqueId;
		if (TextUtils.isEmpty(folderUniqueId)) {
			uniqueId = getCurrentCloud().uniqueId;
		} else {
			uniqueId = folderUniqueId;
		}

		TaskIntentService.importMultiData(getActivity(), uniqueId, mAESKey, false,
				true, selectedPaths);
	}

	/**
	 * Checks list, then grid, then header grid, returning the first visible one's adapter, or null
	 * when none is visible.
	 */
	public CloudAdapter getcurVisibleAdapter() {
		if (mLvView.getVisibility() == View.VISIBLE) {
			return mLvAdapter;
		} else if (mGvView.getVisibility() == View.VISIBLE) {
			return mGvAdapter;
		} else if (mGvHeaderView.getVisibility() == View.VISIBLE) {
			return mGvHeaderAdapter;
		}
		return null;
	}

	/**
	 * Same order as getcurVisibleAdapter, returning the view instead.
	 */
	public AbsListView getcurVisibleView() {
		if (mLvView.getVisibility() == View.VISIBLE) {
			return mLvView;
		} else if (mGvView.getVisibility() == View.VISIBLE) {
			return mGvView;
		} else if (mGvHeaderView.getVisibility() == View.VISIBLE) {
			return mGvHeaderView;
		}
		return null;
	}

	/**
	 * Pops the last folder from history and restores its id, parent, title and scroll position.
	 * Returns false when there is no history, so the caller can handle back itself.
	 */
	public boolean invlidateBackPress() {
		if (mHistoryCloudInfos == null)
			return false;
		int length = mHistoryCloudInfos.size();
		if (length == 0)
			return false;

		CloudInfo cloudInfo = (CloudInfo) mHistoryCloudInfos.get(length - 1);
		getCurrentCloud().uniqueId = cloudInfo.uniqueId;
		getCurrentCloud().parentUniqueId = cloudInfo.parentUniqueId;
		getCurrentCloud().title = cloudInfo.title;
		getCurrentCloud().firstVisiblePosition = cloudInfo.firstVisiblePosition;
		// Tells the next onLoadFinished to scroll back to the restored position.
		shouldScrollToLastPosition = true;
		mHistoryCloudInfos.remove(length - 1);
		reload();
		return true;
	}

	/**
	 * initLoader reuses an existing loader with id 0 if one exists, unlike reload, which restarts
	 * it.
	 */
	protected void load() {
		// force load new loader
		setActionBar();
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Returning false leaves action mode open; the handlers close it themselves where they
		// need to.
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_share:
			shareMulti();
			break;
		case R.id.action_move:
			saveMoveIdsMulti();
			break;
		case R.id.action_export:
			exportMulti();
			break;
		case R.id.action_delete:
			// Delete asks for confirmation first; DeleteConfirmListener receives the mode so it
			// can act on it.
			FragmentUtil.getDialog(getActivity(), getString(R.string.delete),
					getActivity().getString(
							R.string.do_you_want_to_delete_the_file_s_),
					getString(android.R.string.cancel),
					getString(android.R.string.ok),
					new DeleteConfirmListener(this, mode)).show();
			break;
		case R.id.action_rename:
			rename();
			break;
		default:
			break;
		}
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// upload picked files or the camera photo
			case 1000:
			// 1000 is the file picker from onClick and 1002 the camera capture. Picker results are
			// tried in order: the chooser's path list, a single data Uri, then ClipData items.
			case 1002:
				if (mCloudModel == null)
					return;
				try {
					if (requestCode == 1002) {
						upload(null, mPicturePath, "image/png");
						break;
					}
					ArrayList<String> selectedPaths = intent
							.getStringArrayListExtra("com.mivavan.cloudpager.filechooser.extra_paths");
					if (selectedPaths != null) {
						uploadMulti(null, selectedPaths);
						break;
					}

					// ClipData multi-select is only read from API 18 up; older systems fall back
					// to the single Uri.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						onPickSingleFileResult(intent);
						break;
					}
					ClipData clipData = intent.getClipData();
					if (clipData == null) {
						onPickSingleFileResult(intent);
						break;
					}

					int itemCount = clipData.getItemCount();
					ArrayList<String> selectedUris = new ArrayList<String>();
					for (int i = 0; i < itemCount; i++) {
						ClipData.Item item = clipData.getItemAt(i);
						selectedUris.add(item.getUri().toString());
					}
					uploadMulti(null, selectedUris);

				} catch (Throwable e) {
					showError(getString(R.string.common_error));
					Logging.print(e);
				}
				break;
			// 1003 returns from the folder chooser opened by saveMoveIdsMulti; the move starts
			// only with a target id and at least one collected item.
			case 1003:

				String folderUniqueId = intent.getStringExtra("UNIQUE_ID");
				if (!TextUtils.isEmpty(folderUniqueId)
						&& mMovedUniqueIDs.size() != 0) {
					move(folderUniqueId);
				}
				break;
			// 1004 returns from the folder chooser opened for a share into the app, and the
			// original intent is read back from the arguments.
			case 1004: {
				String toUniqueId = intent.getStringExtra("UNIQUE_ID");
				Intent mainIntent = getArguments().getParcelable("share_intent");
				handleSendIntent(mainIntent, toUniqueId);
			}
				break;
			// 1005 reconnects the model with this fragment as callback; failures are only logged.
			case 1005: {
				try {
					mCloudModel.connnect(getActivity(), this);
				} catch (Exception e) {
					Logging.print(e);
				}
				break;

			}
			default:
				break;
			}
		} else {
			// A cancelled share target closes the activity, since there is nowhere to put the
			// content. Any other non-OK result discards pending move ids.
			if (requestCode == 1004) {
				getActivity().finish();
			} else
				mMovedUniqueIDs = new ArrayList(); // reset

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			if (DeviceUtil.hasCamera(getActivity())) {
				// The capture intent gets a temp file named by the current time in milliseconds as
				// its "output" extra, and the result returns as 1002.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				try {
					mPicturePath = Uri.fromFile(new File(FileUtil
							.getTempDirectory(getActivity()), System
							.currentTimeMillis() + ".png"));
					intent.putExtra("output", mPicturePath);
					startActivityForResult(intent, 1002);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.btn_add:
			showPopupMenu(v, R.menu.add_menu);
			break;
		case R.id.btn_others:
			// start activity for result
			Intents.pickFile(this, 1000);
			break;
		default:
			break;
		}
	}

	/**
	 * The reload is posted with runOnUiThread, so this callback may arrive off the UI thread. The
	 * first connection creates the loader instead, on the UI thread too.
	 */
	@Override
	public void onCloudConnected(AccountInfo accountInfo) {
		if (mLoader == null) {
			// force load new loader
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getLoaderManager().initLoader(0, null, MainFragment.this);
				}
			});
		} else {
			getActivity().runOnUiThread(new ReloadRunnable(this));
		}

		if (!(mCloudModel instanceof LocalModel)
				&& !(mCloudModel instanceof DropboxModel)) {
			// offline sync runs for clouds other than local storage and dropbox
			TaskIntentService.start(getActivity(),
					"com.mivavan.cloudpager.ACTION_SYNC_OFFLINE");
		}
	}

	@Override
	public void onCloudConnectionFailed(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		// onCreateLoader returns null when there is no model or root id, so a restart after
		// failure may load nothing.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The column count is recomputed for the new screen and applied to both grids.
		int numColumns = CONFIG.SCREEN.getNumsColumns(getActivity());
		mGvView.setNumColumns(numColumns);
		mGvHeaderView.setNumColumns(numColumns);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The collections are created here, before onCreateView, because the adapters built there
		// keep references to mFiles.
		setHasOptionsMenu(true);
		mLockObject = new Object();
		mFiles = new ArrayList();
		mOriginalFiles = new ArrayList();
		mMovedUniqueIDs = new ArrayList();

		mStyleObject = new CloudStyleObject();
		mStyleObject.havingHeader = true;

		mHistoryCloudInfos = new ArrayList();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mActioModeMenu = menu;
		mActionMode = mode;
		// A new selection session starts counting from zero.
		mSelectedCount = 0;
		MenuInflater menuInflater = mode.getMenuInflater();
		menuInflater.inflate(R.menu.cloud_action_mode_menu, menu);
		return true;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (mCloudModel == null)
			return null;
		// An empty id means the account's root; if the model cannot supply a root id, no loader is
		// created.
		if (TextUtils.isEmpty(getCurrentCloud().uniqueId)) {
			getCurrentCloud().uniqueId = mCloudModel.getRootId(getActivity());
		}
		if (getCurrentCloud().uniqueId == null)
			return null;
		mLoader = new CloudLoader(this, (CloudPagerApp) getActivity()
				.getApplication(), getActivity(), getCurrentCloud().uniqueId,
				getCurrentCloud().title, getCurrentCloud().parentUniqueId);
		return mLoader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search item and view item come from the activity's menu. setViewStyle needs
		// mViewMenuItem, since changeView sets its icon.
		mSearchView = (SearchView) searchItem.getActionView();
		if (mSearchView != null) {
			mSearchView.setOnCloseListener(new SearchCloseListener(this));
			mSearchView.setOnQueryTextListener(new SearchQueryListener(this));
			setSearchIcon(mSearchView);
		}
		mViewMenuItem = menu.findItem(R.id.action_view);
		setViewStyle();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The key is read before the model is built because the factory takes it.
		mAESKey = CONFIG.AESKeyIns.getAESKey();

		if (getArguments() != null) {
			try {
				// create cloudModel
				mCloudModel = CloudFactory.getInstance()
						.newCloud((CloudPagerApp) getActivity().getApplication(),
								getActivity(), mAESKey);
				// connect with this fragment as callback
				mCloudModel.connnect(getActivity(), this);
				getCurrentCloud().uniqueId = getArguments().getString(
						"UNIQUE_ID");
				getCurrentCloud().title = getArguments().getString("title");
			} catch (Throwable e) {
				showError(e.getMessage());
				return super.onCreateView(inflater, container, savedInstanceState);
			}

		}

		View root = inflater.inflate(R.layout.fragment_main, container, false);
		root.findViewById(R.id.btn_add).setOnClickListener(this);
		root.findViewById(R.id.btn_camera).setOnClickListener(this);
		root.findViewById(R.id.btn_others).setOnClickListener(this);

		mEmtyView = root.findViewById(R.id.emptyview);
		mToolBar = root.findViewById(R.id.v_toolbar);
		// list, grid and header grid views share one data list
		mLvView = (ListView) root.findViewById(R.id.list);
		// All three adapters get the same mFiles instance, so one clear and refill serves every
		// layout.
		mLvAdapter = new CloudFolderListAdapter(getActivity(), mFiles, this,
				mCloudModel);
		mLvAdapter.setOnInnerClickListner(this);

		mGvHeaderView = (StickyGridHeadersGridView) root
				.findViewById(R.id.grid_header);
		mGvHeaderAdapter = new CloudFolderHeaderGridAdapter(getActivity(),
				mFiles, mStyleObject, this, mCloudModel);
		mGvHeaderAdapter.setOnInnerClickListner(this);

		mGvView = (GridView) root.findViewById(R.id.grid);
		mGvAdapter = new CloudFolderGridAdapter(getActivity(), mFiles,
				mStyleObject, this, mCloudModel);
		mGvAdapter.setOnInnerClickListner(this);
		return root;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Becoming visible again refreshes the title and navigation icon, which another fragment
		// may have changed.
		if (!hidden) {
			// update actionbar
			setActionBar();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onInnerClick(BaseAdapter baseAdapter, View anchorView,
			int position, CloudInfo cloudInfo) {
		// check file type and rebuild popupmenu
		int menuStyle = cloudInfo.isFolder ? R.menu.folder_menu
				: R.menu.file_menu;
		CommonUtils.showPopupMenu(getActivity(), anchorView, menuStyle,
				new CloudItemMenuListener(this, cloudInfo));
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		if (checked) {
			mSelectedCount++;
		} else {
			mSelectedCount--;
		}
		AbsListView absListView = getcurVisibleView();
		SparseBooleanArray isCheckedArray = absListView
				.getCheckedItemPositions();
		// hide export when at least one checked item is a folder
		int size = isCheckedArray.size();
		int i = 0;
		for (; i < isCheckedArray.size(); i++) {
			if (isCheckedArray.valueAt(i)) {
				CloudInfo cloudInfo = (CloudInfo) absListView
						.getItemAtPosition(isCheckedArray.keyAt(i));
				if (cloudInfo != null && cloudInfo.isFolder) {
					mActioModeMenu.findItem(R.id.action_export)
							.setVisible(false);
					break;
				}
			}
		}
		if (i == size) {
			mActioModeMenu.findItem(R.id.action_export).setVisible(true);
		}
		// The title shows the running count, for example "3" after three checks.
		mode.setTitle(getString(R.string.selected_, mSelectedCount));

	}

	@Override
	public void onItemClick(AdapterView adapterView, View v, int position,
			long id) {
		// Positions at or past the end of mFiles belong to the list footer and are ignored.
		if (position > mFiles.size() - 1)
			return; // check footerview
		CloudInfo cloudInfo = (CloudInfo) mFiles.get(position);
		if (cloudInfo == null)
			return;

		synchronized (mLockObject) {
			// A folder pushes the current one onto history and reloads. Files that are neither
			// text nor image open through OpenFileTask, and the rest go to the viewers.
			if (cloudInfo.isFolder) {
				setUniqueId(cloudInfo.title, cloudInfo.uniqueId,
						cloudInfo.parentUniqueId);
				reload();
			} else {
				if (!cloudInfo.mimeType.contains("text")
						&& !cloudInfo.mimeType.contains("image")) {

					if (mCloudModel == null)
						return;
					new OpenFileTask(this).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, cloudInfo);
				} else {
					onViewFile(cloudInfo);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader is raw-typed, so the result is cast to a List and passed on.
		onLoadFinished(loader, (List) data);
	}

	public void onLoadFinished(Loader loader, List data) {
		Logging.print("onLoadFinished");
		// set refresh status
		mPullToRefreshLayout.setRefreshComplete();

		((TextView) mEmtyView.findViewById(R.id.tv_Empty))
				.setText(getString(R.string.empty_message));

		if (data == null)
			return;
		int firstVisiblePosition = getCurrentCloud().firstVisiblePosition;
		// get original List
		mOriginalFiles = data;
		if (isSearching) {
			onFilter(mQuery);
		} else {
			sortList(mOriginalFiles);
		}

		if (shouldScrollToLastPosition) {
			shouldScrollToLastPosition = false;
			// update position
			getcurVisibleView().post(
					new ScrollToPositionRunnable(this, firstVisiblePosition));

		}

	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
		case R.id.action_new_folder:
			showNewFileDialog(true, false);
			break;
		case R.id.action_new_rich_file:
			showNewFileDialog(false, true);
			break;
		case R.id.action_new_file:
			showNewFileDialog(false, false);
			break;
		// Date descending is code 3 and date ascending code 2, the reverse of the menu order.
		case R.id.action_sort_name_asc:
			onSort(0);
			break;
		case R.id.action_sort_name_des:
			onSort(1);
			break;
		case R.id.action_sort_date_des:
			onSort(3);
			break;
		case R.id.action_sort_date_asc:
			onSort(2);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_sort:
			// The popup is anchored to the action bar view that carries the sort item's id.
			showPopupMenu(getActivity().findViewById(itemId), R.menu.sort_menu);
			break;
		case R.id.action_view:
			onChangeView(item);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mImportReceiver);
		super.onPause();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onRefreshStarted(View view) {
		if (mLoader != null) {
			mLoader.onContentChanged(); // forceload
		}
	}

	@Override
	public void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CONFIG.BROADCAST.ACTION_IMPORT);
		// The upload-to-cloud broadcast is also received when the current cloud type is 2.
		if (CONFIG.CLOUD.getCurrentCloudType(getActivity()) == 2) {
			intentFilter
					.addAction(CONFIG.BROADCAST.ACTION_UPLOAD_LOCAL_TO_CLOUD);
		}
		getActivity().registerReceiver(mImportReceiver, intentFilter);

		if (mLoader != null) {
			// Each resume forces the loader to fetch again, so changes made elsewhere show up.
			mLoader.onContentChanged(); // forceload
		}
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int scrollY = getScrollY(view);
		// A growing offset hides the toolbar and a shrinking one shows it; for example, going from
		// 300 to 340 hides it. Equal offsets do nothing.
		if (scrollY != mLastScrollY) {
			if (scrollY > mLastScrollY) {
				toggle(false);
			} else if (scrollY < mLastScrollY) {
				toggle(true);
			}
			mLastScrollY = scrollY;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onSignOut(Activity activity) {
		if (mCloudModel != null) {
			mCloudModel.signout();
		} else {
			DropBoxHelper.unlink2DB(activity);
			CONFIG.DRIVE.signout(getActivity(), null);
			// restart app
			Intents.restartApp(getActivity());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) view;
		mSortComparator = new CloudComparator(getActivity());
		// init refresh view, listener
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
		// Pull-to-refresh covers all three views and calls onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(R.id.list, R.id.grid_header,
						R.id.grid).listener(this)
				.setup(mPullToRefreshLayout);
		// end refresh View config

		// init listener for listview/gridview
		int numColumns = CONFIG.SCREEN.getNumsColumns(getActivity());
		// Only the ListView gets this footer, a non-clickable row as tall as the action bar;
		// onItemClick ignores its position.
		View footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.row_footer, null);
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				/* set height equal toolbar */CommonUtils
						.getActionBarHeight(getActivity())));
		footerView.setClickable(false);

		mLvView.addFooterView(footerView);
		mLvView.setOnScrollListener(this);
		mLvView.setOnItemClickListener(this);
		mLvView.setEmptyView(mEmtyView);
		// listview
		mLvView.setAdapter(mLvAdapter);
		mLvView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mLvView.setMultiChoiceModeListener(this);

		mGvView.setNumColumns(numColumns);
		mGvView.setOnScrollListener(this);
		mGvView.setOnItemClickListener(this);
		mGvView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGvView.setMultiChoiceModeListener(this);
		mGvView.setEmptyView(mEmtyView);
		// gridview
		mGvView.setAdapter(mGvAdapter);

		// stickyview
		mGvHeaderView.setNumColumns(numColumns);
		mGvHeaderView.setOnScrollListener(this);
		mGvHeaderView.setOnItemClickListener(this);
		mGvHeaderView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGvHeaderView.setEmptyView(mEmtyView);
		mGvHeaderView.setMultiChoiceModeListener(this);
		mGvHeaderView.setAdapter(mGvHeaderAdapter);
		// end init listener

		Intent mainIntent = getArguments().getParcelable("share_intent");
		// A share into the app chooses a target folder first, with request 1004, and skips the
		// normal load.
		if (mainIntent != null) {
			// shared content: choose the target folder first
			Intent filterIntent = new Intent(getActivity(),
					ChooseMoveFolderActivity.class);
			startActivityForResult(filterIntent, 1004);
		} else {
			load();
		}
	}

	protected void onViewFile(CloudInfo cloudInfo) {
		if (cloudInfo == null)
			return;
		// The mime type is derived from the title rather than from cloudInfo.mimeType; an unknown
		// extension opens nothing.
		String mimeType = FileUtil.getMimeType(cloudInfo.title);
		if (TextUtils.isEmpty(mimeType))
			return;
		if (mimeType.contains("text")) {
			// Rich text and plain text use the same viewer, told apart by the last flag.
			if (CONFIG.MIMETYPE.isRichText(mimeType)) {
				TextViewerActivity.start(getActivity(), cloudInfo.uniqueId,
						cloudInfo.parentUniqueId, cloudInfo.uniqueId, mAESKey,
						cloudInfo.title, true);
			} else {
				TextViewerActivity.start(getActivity(), cloudInfo.uniqueId,
						cloudInfo.parentUniqueId, cloudInfo.uniqueId, mAESKey,
						cloudInfo.title, false);
			}
		} else if (mimeType.contains("image")) {
			PhotoViewerActivity.start(getActivity(), cloudInfo.uniqueId,
					cloudInfo.parentUniqueId, cloudInfo.uniqueId,
					cloudInfo.title);
		}
	}

	protected void reload() {
		setViewStyle();
		setActionBar();
		// reset
		CloudAdapter adapter = getcurVisibleAdapter();
		if (adapter != null) {
			mFiles.clear();
			adapter.notifyDataSetChanged();
		}

		getLoaderManager().restartLoader(0, null, this);
	}

	public void setActionBar() {
		Drawable drawable = null;
		// At the root, or when no id or model is known, the bar shows the app name with a white
		// drawer arrow. Inside a folder it shows the folder title with a back icon.
		if (TextUtils.isEmpty(getCurrentCloud().uniqueId)
				|| mCloudModel == null
				|| getCurrentCloud().uniqueId.equals(mCloudModel
						.getRootId(getActivity()))) {
			// title
			getBaseActivity().getSupportActionBar().setTitle(R.string.app_name);
			// drawer
			Resources res = getResources();
			drawable = new DrawerArrowDrawable(res);
			((DrawerArrowDrawable) drawable).setStrokeColor(res
					.getColor(android.R.color.white));
		} else {
			// title
			getBaseActivity().getSupportActionBar().setTitle(
					getCurrentCloud().title);
			// drawer
			drawable = getResources().getDrawable(R.drawable.ic_back);
		}
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The indicator is only set when hosted by MainActivity.
			if (activity instanceof MainActivity) {
				((MainActivity) activity).setUpIndicator(drawable);
			}
		}
	}

	public void setUniqueId(String newTitle, String newUniqueId,
			String newParentId) {
		// save history
		CloudInfo cloudInfo = new CloudInfo();
		cloudInfo.uniqueId = getCurrentCloud().uniqueId;
		cloudInfo.parentUniqueId = getCurrentCloud().parentUniqueId;
		cloudInfo.title = getCurrentCloud().title;
		// The pushed entry keeps the current scroll position, which invlidateBackPress restores
		// later.
		cloudInfo.firstVisiblePosition = getcurVisibleView()
				.getFirstVisiblePosition();
		mHistoryCloudInfos.add(cloudInfo);
		// set history
		getCurrentCloud().uniqueId = newUniqueId;
		getCurrentCloud().parentUniqueId = newParentId;
		getCurrentCloud().title = newTitle;
	}

	protected void setViewStyle() {
		// check contains views
		if (mLvView == null || mGvHeaderView == null || mGvView == null) {
			return;
		}
		// The stored sort type is read first, then changeView applies the layout and onSort
		// re-sorts and rebuilds mFiles with it.
		int style = DBHelper.getInstance(getActivity()).getSortStyle(
				getUniqueId(), getParentId());
		// view config
		changeView();
		// sort config
		onSort(style);
	}

	protected void showPopupMenu(View view, int resMenuId) {

		CommonUtils.showPopupMenu(getActivity(), view, resMenuId, this);
	}

	protected void showRenameDialog(CloudInfo cloudInfo) {
		// A missing item shows an error and closes any open action mode.
		if (cloudInfo == null) {
			showError(getString(R.string.common_error));
			if (mActionMode != null) {
				mActionMode.finish();
			}
			return;
		}
		FragmentUtil.getDialogWithEditText(getActivity(),
				getString(R.string.rename), "", cloudInfo.title,
				getString(android.R.string.cancel),
				getString(android.R.string.ok), new RenameDialogListener(this,
						cloudInfo)).show();
	}

	@SuppressWarnings("unchecked")
	protected void sortList(List cloudInfos) {
		try {
			// mFiles is refilled in place so the adapters' reference stays valid. Grid styles hide
			// the list view here without changing the grids, which changeView sets. Any exception
			// is caught and ignored, leaving mFiles as far as it got.
			mFiles.clear();
			mFiles.addAll(cloudInfos);
			// check previous view mode
			String curStyle = DBHelper.getInstance(getActivity())
					.getViewStyle(getUniqueId(), getParentId());

			if (curStyle.equals("list")) {
				mLvView.setVisibility(View.VISIBLE);
				mLvAdapter.notifyDataSetChanged();
			} else if (curStyle.equals("grid")) {
				mLvView.setVisibility(View.GONE);
				mGvAdapter.notifyDataSetChanged();
			} else if (curStyle.equals("photo")) {
				mLvView.setVisibility(View.GONE);
				mGvAdapter.notifyDataSetChanged();
			} else if (curStyle.equals("gridheader")) {
				mLvView.setVisibility(View.GONE);
				mGvHeaderAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Holds the activity weakly, captured when the task is created, so getSafeActivity returns
	 * null once the activity is collected. The default doInBackground returns null, so subclasses
	 * supply the work.
	 */
	class SafeAsyn<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		WeakReference weakReference = new WeakReference(getActivity());

		@Override
		protected Result doInBackground(Params... params) {
			return null;
		}

		public Activity getSafeActivity() {
			return (weakReference != null) ? (Activity) weakReference.get()
					: null;
		}
	}

}
