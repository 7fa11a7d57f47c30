/*
 * Lists one directory's contents, loaded asynchronously by a FileLoader built from mPath and the
 * folder-mode flag, and reports choices to the host activity through Callbacks. In file mode rows
 * can be multi-checked: a tapped directory is unchecked and passed to onFileSelected, and the done
 * action sends the checked rows as file URI strings to onFilesSelected. In folder mode each row's
 * pick button passes its folder to onFolderSelected. The new-folder action creates a subdirectory
 * under mPath, then tells the loader its content changed so the list reloads.
 */
package com.mivavan.cloudpager.filechooser;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.utils.FragmentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks {

	private FileListAdapter mAdapter;
	/**
	 * Kept so onNewFolder can force a reload; it stays null until onCreateLoader runs.
	 */
	Loader mFileLoader;
	Callbacks mListener;
	/**
	 * The directory the loader lists; a tapped directory or a picked folder overwrites it.
	 */
	String mPath;
	private boolean mSelectFolder;
	/**
	 * Number of checked rows, reapplied to the action bar subtitle when the view is recreated.
	 */
	private int mSelection = 0;

	/**
	 * putBoolean unboxes selectFolder, so passing null throws a NullPointerException.
	 */
	public static FileListFragment newInstance(String path, Boolean selectFolder) {
		FileListFragment f = new FileListFragment();
		Bundle b = new Bundle();
		b.putString("paths", path);
		b.putBoolean("sfolder", selectFolder);
		f.setArguments(b);
		return f;
	}

	private void onNewFolder() {
		FragmentUtil
				.getDialogWithEditText(
						getActivity(),
						getString(R.string.new_folder),
						getString(R.string.name),
						"",
						getString(R.string.cancel),
						getString(R.string.continue_),
						new FragmentUtil.OnDialogEditextListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which, Editable text) {

								// Only the positive button with a non-empty name acts. The name
								// resolves against mPath, so "a/b" makes both levels through
								// mkdirs.
								if (DialogInterface.BUTTON_POSITIVE == which && !TextUtils.isEmpty(text)) {
									File folder = new File(mPath, text
											.toString());
									// exists() is also true for a plain file of that name, so that
									// case gets the same message.
									if (folder.exists()) {
										Toast.makeText(getActivity(),
												getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
									} else {
										if (!folder.mkdirs()) {
											Toast.makeText(getActivity(), getString(R.string.common_error), Toast.LENGTH_LONG).show();
										} else {
											if (mFileLoader != null) {
												// For a started loader this triggers a fresh load,
												// which ends in onLoadFinished with the new listing.
												mFileLoader.onContentChanged();
											}
										}
									}

								}
							}
						}).show();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		setEmptyText(getString(R.string.empty_directory));

		// Rows are checkable only in file mode; folder mode uses the per-row pick buttons instead.
		if (!mSelectFolder) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		setListAdapter(mAdapter);
		// Keeps the progress indicator showing until onLoadFinished reveals the list.
		setListShown(false);

		// Loader id 0: the manager calls onCreateLoader only if no loader with this id exists yet,
		// otherwise it reuses the existing one.
		getLoaderManager().initLoader(0, null, this);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement Callbacks; the cast failure is rethrown with a message
			// naming the activity.
			mListener = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FileListFragment.Callbacks");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, folder mode is off and mPath defaults to the external storage root.
		mSelectFolder = getArguments() != null ? getArguments().getBoolean("sfolder") : false;
		mAdapter = new FileListAdapter(getActivity(), mSelectFolder);
		mAdapter.setOnFolderSelectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the File the adapter set on this pick button in getView.
				File folder = (File) v.getTag();
				mPath = folder.getAbsolutePath();
				mListener.onFolderSelected(folder);
			}
		});

		mPath = getArguments() != null ? getArguments().getString("paths") : Environment
				.getExternalStorageDirectory().getAbsolutePath();

		setHasOptionsMenu(true);

	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		mFileLoader = new FileLoader(getActivity(), mPath, mSelectFolder);
		return mFileLoader;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileListAdapter adapter = (FileListAdapter) l.getAdapter();
		if (adapter != null) {
			File item = adapter.getItem(position);
			// Directories are unchecked so the selection holds only files; file rows toggle their
			// checked state through the choice mode.
			if (item.isDirectory()) {
				mPath = item.getAbsolutePath();
				l.setItemChecked(position, false);
				mListener.onFileSelected(item);
			}

			// Example: check two files, then tap a directory; the count stays 2 and the subtitle
			// is formatted with 2.
			mSelection = getListView().getCheckedItemCount();
			ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
			actionBar.setSubtitle(String.format(getString(R.string.selected_), mSelection));
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Casts the untyped loader result and hands it to the typed overload below.
		onLoadFinished(loader, (List) data);
	}

	public void onLoadFinished(Loader loader, List data) {
		mAdapter.setListItems(data);
		// Animates the reveal only while the fragment is resumed; before that the list is shown
		// without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's rows when the loader's data is no longer valid.
		mAdapter.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.action_done == id) {
			// Entries can hold false for rows checked and then unchecked. Example: check rows 0
			// and 3, uncheck 0, giving {0:false, 3:true}, so only row 3's file is sent.
			SparseBooleanArray selected = getListView().getCheckedItemPositions();
			ArrayList<String> list = new ArrayList<String>();
			int i = 0;
			while (i < selected.size()) {
				if (selected.valueAt(i)) {
					FileListAdapter adapter = (FileListAdapter) getListAdapter();
					if (adapter != null) {
						int position = selected.keyAt(i);
						File file = adapter.getItem(position);
						// Produces file-scheme URI strings of the selected files.
						Uri path = Uri.fromFile(file);
						list.add(path.toString());
					}
				}

				++i;
			}
			mListener.onFilesSelected(list);
		} else if (R.id.action_new_folder == id) {
			onNewFolder();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		// Restores the selection count after view recreation; a count of zero clears the subtitle.
		if(mSelection > 0) {
			actionBar.setSubtitle(String
					.format(getString(R.string.selected_), mSelection));
		} else {
			actionBar.setSubtitle("");
		}
        super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * The host activity implements this to receive the fragment's choices.
	 */
	public interface Callbacks {
		public void onFileSelected(File folder);

		public void onFilesSelected(ArrayList<String> paths);

		public void onFolderSelected(File folder);

	}
}
