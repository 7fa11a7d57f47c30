/*
 * Backs a file-chooser list with File rows, each showing the file's name beside a folder or
 * generic-file icon. In folder-selection mode each row also shows a pick button tagged with its
 * File, and its clicks go to a listener shared by all rows. setListItems replaces the contents
 * wholesale and clear empties them, and each triggers a redraw.
 */
package com.mivavan.cloudpager.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount returns 0 before the first setListItems; it is a raw list whose
	 * elements getItem casts to File.
	 */
	private List mData = new ArrayList();
	/**
	 * getView attaches whatever value this holds when a row is bound, so it must be set before
	 * rows are drawn.
	 */
	private View.OnClickListener mListener;
	private boolean mSelectFolder;

	public FileListAdapter(Context context, boolean selectFolder) {
		mInflater = LayoutInflater.from(context);
		mSelectFolder = selectFolder;
	}

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public File getItem(int position) {
		return (File) mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setListItems replaces the
		// contents.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_file_chooser, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.pick = (ImageView) convertView.findViewById(R.id.pick);
			// Set only at inflation, because mSelectFolder is fixed for the adapter's life and
			// recycled rows keep this visibility.
			holder.pick.setVisibility(mSelectFolder ? View.VISIBLE : View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File file = getItem(position);
		holder.title.setText(file.getName());
		// Re-tagged on every bind because a recycled row still carries its previous file; the
		// listener reads this tag to learn which File was picked.
		holder.pick.setTag(file);
		holder.pick.setOnClickListener(mListener);

		int icon = file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_unknown_file;
		holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return convertView;
	}

	/**
	 * Replace the contents of this adapter with the given file items.
	 */
	public void setListItems(List data) {
		// Stores the caller's list reference rather than copying its elements.
		mData = data;
		notifyDataSetChanged();
	}

	public void setOnFolderSelectListener(View.OnClickListener listener) {
		mListener = listener;
	}

	class ViewHolder {
		private TextView title;
		private ImageView pick;
	}

}
