/*
 * Turns touches into an ordered list of grid cells and draws that list. onTouchEvent maps each
 * touch point, including the points batched into a move event, to a cell through hitCell and
 * passes it to addCell. addCell keeps mPattern and mUsed in step and reports each new cell to the
 * listener. mX and mY hold the last touch point, so onDraw can draw a line from the last cell to
 * the finger while mInProgress is set. Hit testing and drawing both work out cell centers from the
 * current size and padding, so they agree after any relayout.
 */
package com.mivavan.lib.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots. The user draws a pattern by dragging over the dots; the cells are handed to
 * the listener when the finger is lifted.
 */
public class LockPatternView extends View {

	public static class Cell {
		final int row;
		final int column;

		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
	/**
	 * Indexed [row][column]. It is true exactly for the cells in mPattern, which lets addCell
	 * reject a cell that is already taken without searching the list.
	 */
	private final boolean[][] mUsed = new boolean[3][3];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mListener;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private boolean mInProgress;
	/**
	 * The last touch point in view coordinates; it is the loose end of the line while a drag is in
	 * progress.
	 */
	private float mX, mY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		mDisplayMode = mode;
		invalidate();
	}

	/**
	 * Resets the cells, the used flags, the display mode and the drag state. It does not call the
	 * listener, so callers that want onPatternCleared call it themselves.
	 */
	public void clearPattern() {
		mPattern.clear();
		for (boolean[] row : mUsed) {
			Arrays.fill(row, false);
		}
		mDisplayMode = DisplayMode.Correct;
		mInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// When the height is unconstrained the view is made square, so in a scrolling parent the
		// grid still gets a height equal to its width.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
				: getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	// the grid is a centered square of three cells a side
	private float cellSize() {
		// The smaller inner dimension sets the cell size; for example, 300 by 450 pixels inside
		// the padding gives cells of 100.
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		float size = cellSize();
		// Centers the square horizontally. With an inner width of 300 and cells of 100 the offset
		// is 0, so column 1 lies at paddingLeft + 150.
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - 3 * size) / 2 + size * (column + 0.5f);
	}

	private float centerY(int row) {
		float size = cellSize();
		// Same for rows: an inner height of 450 with cells of 100 leaves 150 to split, so row 0
		// sits at paddingTop + 75 + 50.
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - 3 * size) / 2 + size * (row + 0.5f);
	}

	private Cell hitCell(float x, float y) {
		// Only a circle of 0.35 cell around each center counts, so a point 40 pixels from the
		// center of a 100-pixel cell picks nothing. The first match in row-major order is
		// returned.
		float radius = cellSize() * 0.35f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column), dy = y - centerY(row);
				if (dx * dx + dy * dy <= radius * radius) {
					return new Cell(row, column);
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing for a cell already used. Otherwise it first takes any unused cell lying halfway
	 * between the last cell and this one, then appends this cell.
	 */
	private void addCell(Cell cell) {
		if (mUsed[cell.row][cell.column]) {
			return;
		}
		if (!mPattern.isEmpty()) {
			// a cell passed over on the way to this one is taken too
			Cell last = mPattern.get(mPattern.size() - 1);
			// Both sums even means the midpoint is a grid cell: from (0,0) to (2,2) it is (1,1),
			// and from (0,0) to (0,2) it is (0,1). From (0,0) to (1,2) the row sum is odd, so
			// nothing is filled in.
			if ((last.row + cell.row) % 2 == 0 && (last.column + cell.column) % 2 == 0) {
				int row = (last.row + cell.row) / 2, column = (last.column + cell.column) / 2;
				if (!mUsed[row][column]) {
					mUsed[row][column] = true;
					mPattern.add(new Cell(row, column));
				}
			}
		}
		mUsed[cell.row][cell.column] = true;
		mPattern.add(cell);
		// onPatternStart fires only for the first cell. Each listener call gets its own list, so
		// later changes to mPattern do not reach what the listener holds.
		if (mListener != null) {
			if (mPattern.size() == 1) {
				mListener.onPatternStart();
			}
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view reports the event as unhandled, so it passes to the views behind it.
		if (!isEnabled()) {
			return false;
		}
		mX = event.getX();
		mY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			mInProgress = true;
			if (getParent() != null) {
				// Keeps scrolling parents from taking over the drag once it has started.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			Cell cell = hitCell(mX, mY);
			if (cell != null) {
				addCell(cell);
			} else if (mListener != null) {
				mListener.onPatternCleared();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Testing each batched point keeps a fast swipe from skipping a dot it crossed between
			// two events.
			for (int i = 0; i < event.getHistorySize(); i++) {
				cell = hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
				if (cell != null) {
					addCell(cell);
				}
			}
			cell = hitCell(mX, mY);
			if (cell != null) {
				addCell(cell);
			}
			break;
		case MotionEvent.ACTION_UP:
			mInProgress = false;
			// Lifting the finger with no cells reports nothing.
			if (!mPattern.isEmpty() && mListener != null) {
				mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel, such as a parent taking the gesture, drops the pattern.
			clearPattern();
			if (mListener != null) {
				mListener.onPatternCleared();
			}
			break;
		}
		// Every handled event redraws, so the loose line follows the finger.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		int color = mDisplayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x4C, 0xAF, 0x50);

		mPaint.setStyle(Paint.Style.STROKE);
		// Line width scales with the cell: 8 pixels for a 100-pixel cell.
		mPaint.setStrokeWidth(size * 0.08f);
		mPaint.setColor(color);
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1), b = mPattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaint);
		}
		// The loose segment is drawn only while the finger is down and at least one cell is taken.
		if (mInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), mX, mY, mPaint);
		}

		mPaint.setStyle(Paint.Style.FILL);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean used = mUsed[row][column];
				mPaint.setColor(used ? color : Color.GRAY);
				// Used dots are drawn larger, at 0.12 of a cell against 0.07, and in the mode's
				// color.
				canvas.drawCircle(centerX(column), centerY(row), size * (used ? 0.12f : 0.07f), mPaint);
			}
		}
	}
}
