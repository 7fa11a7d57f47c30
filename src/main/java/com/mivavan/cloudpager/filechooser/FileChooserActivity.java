package com.mivavan.cloudpager.filechooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Browses the device storage from its root. Picked files come back as Uri strings in EXTRA_PATHS;
 * with mSelectFolder set, the picked folder comes back as the result's data Uri.
 */
public class FileChooserActivity extends BaseActivity implements FileListFragment.Callbacks,
		FragmentManager.OnBackStackChangedListener {

	public static final String EXTRA_PATHS = "com.mivavan.cloudpager.filechooser.extra_paths";

	protected boolean mSelectFolder;

	/**
	 * It is also opened after a wrong PIN, so it asks for none itself.
	 */
	@Override
	protected boolean checkSecurity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		if (savedInstanceState == null) {
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, FileListFragment.newInstance(root, mSelectFolder))
					.commit();
		}
		onBackStackChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_chooser_menu, menu);
		// folders are picked with each row's button, not by checking rows
		menu.findItem(R.id.action_done).setVisible(!mSelectFolder);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The title shows the folder listed; each sub-folder is a back stack entry named by its path.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		setTitle(count > 0 ? fm.getBackStackEntryAt(count - 1).getName()
				: Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	@Override
	public void onFileSelected(File folder) {
		String path = folder.getAbsolutePath();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, FileListFragment.newInstance(path, mSelectFolder))
				.addToBackStack(path)
				.commit();
	}

	@Override
	public void onFilesSelected(ArrayList<String> paths) {
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PATHS, paths));
		finish();
	}

	@Override
	public void onFolderSelected(File folder) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
		finish();
	}

}
