/*
 * Runs the parent chooser in folder-selection mode by setting mSelectFolder before its onCreate.
 */
package com.mivavan.cloudpager.filechooser;

import android.os.Bundle;

public class FolderChooserActivity extends FileChooserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSelectFolder = true;
		super.onCreate(savedInstanceState);
	}

}
