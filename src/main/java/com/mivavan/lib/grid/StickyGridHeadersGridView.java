package com.mivavan.lib.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that shows each group of a StickyGridHeadersSimpleAdapter under its header. A header
 * takes a row of its own: the header cell spans the row and filler cells take the rest of it.
 * Positions, checked items and getItemAtPosition are those of the grid; item clicks get the
 * position in the wrapped adapter.
 */
public class StickyGridHeadersGridView extends GridView {
	private static final int FILLER = -1;

	private int mColumns;
	private HeaderAdapter mHeaderAdapter;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mHeaderAdapter = adapter instanceof StickyGridHeadersSimpleAdapter
				? new HeaderAdapter((StickyGridHeadersSimpleAdapter) adapter) : null;
		super.setAdapter(mHeaderAdapter != null ? mHeaderAdapter : adapter);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		mColumns = numColumns;
		if (mHeaderAdapter != null) {
			mHeaderAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view,
						mHeaderAdapter != null ? mHeaderAdapter.mCells[position] : position, id);
			}
		});
	}

	private class HeaderAdapter extends BaseAdapter {
		final StickyGridHeadersSimpleAdapter mAdapter;
		// per grid position: an item's position in mAdapter, FILLER, or for a header
		// -2 - the position of the first item of its group
		int[] mCells;

		HeaderAdapter(StickyGridHeadersSimpleAdapter adapter) {
			mAdapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
			buildCells();
		}

		void buildCells() {
			int columns = Math.max(mColumns, 1);
			ArrayList<Integer> cells = new ArrayList<Integer>();
			String header = null;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				String id = mAdapter.getHeaderId(i);
				if (i == 0 || !TextUtils.equals(id, header)) {
					header = id;
					while (cells.size() % columns != 0) {
						cells.add(FILLER);
					}
					cells.add(-2 - i);
					while (cells.size() % columns != 0) {
						cells.add(FILLER);
					}
				}
				cells.add(i);
			}
			mCells = new int[cells.size()];
			for (int i = 0; i < mCells.length; i++) {
				mCells[i] = cells.get(i);
			}
		}

		@Override
		public void notifyDataSetChanged() {
			buildCells();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCells.length;
		}

		@Override
		public Object getItem(int position) {
			return mCells[position] >= 0 ? mAdapter.getItem(mCells[position]) : null;
		}

		@Override
		public long getItemId(int position) {
			return mCells[position] >= 0 ? mAdapter.getItemId(mCells[position]) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mCells[position] >= 0 && mAdapter.isEnabled(mCells[position]);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int cell = mCells[position];
			if (cell >= 0) {
				return mAdapter.getItemViewType(cell);
			}
			return mAdapter.getViewTypeCount() + (cell == FILLER ? 1 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cell = mCells[position];
			if (cell >= 0) {
				return mAdapter.getView(cell, convertView, parent);
			}
			if (cell == FILLER) {
				View filler = convertView != null ? convertView : new FillerCell(getContext());
				// measured again, as the row it joins may be of another height
				filler.forceLayout();
				return filler;
			}
			HeaderCell header = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
			View old = header.getChildAt(0);
			View view = mAdapter.getHeaderView(-2 - cell, old, header);
			if (view != old) {
				header.removeAllViews();
				header.addView(view);
			}
			return header;
		}
	}

	/** Spans the width of the grid, over the filler cells of its row. */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
					- StickyGridHeadersGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Empty, as tall as the cell left of it, so that its row keeps the height of that cell. */
	private static class FillerCell extends View {
		FillerCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup parent = (ViewGroup) getParent();
			int index = parent != null ? parent.indexOfChild(this) : -1;
			int height = index > 0 ? parent.getChildAt(index - 1).getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}
}
