package com.mivavan.lib.grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose neighbouring items with equal header ids form one group under one header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	String getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
