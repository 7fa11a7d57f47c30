// Stand-in for Drive's MetadataBuffer, under its shrunk name: the items a listing found.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class n implements Iterable<m> {
	private final List<m> mItems;

	n(List<m> items) {
		mItems = items;
	}

	@Override
	public Iterator<m> iterator() {
		return mItems.iterator();
	}

	// close: nothing stays open, the items are dropped
	public void c() {
		mItems.clear();
	}

	// release
	public void a() {
		mItems.clear();
	}
}
