package com.eltatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel of strings: the selected one is drawn large in the middle, its
 * neighbours smaller and fainter above and below. Dragging moves the list; on release it settles
 * on the nearest entry and reports it to the onSelectListener if the selection changed. The list
 * does not wrap around.
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text);
	}

	/**
	 * Five rows fill the height, with the selected one in the middle row.
	 */
	private static final int VISIBLE_ROWS = 5;

	private final List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected;
	private int mSelectedAtDown;
	/** Offset of the selected entry from the centre line, in px. */
	private float mMoveLen;
	private float mLastY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private onSelectListener mSelectListener;

	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			// Each frame shrinks the offset to 60%, e.g. 40, 24, 14.4, and so on, until it is
			// under 1 px. Frames are about 16 ms apart.
			mMoveLen *= 0.6f;
			if (Math.abs(mMoveLen) < 1) {
				mMoveLen = 0;
			} else {
				postDelayed(this, 16);
			}
			invalidate();
		}
	};

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	/** Shows the data with the middle entry selected. */
	public void setData(List<String> datas) {
		setDataWithMiddleSelected(datas);
	}

	public void setDataWithMiddleSelected(List<String> datas) {
		// Index size/2, e.g. 2 for both 5 and 4 entries, and 0 for an empty list.
		setData(datas, datas == null ? 0 : datas.size() / 2);
	}

	public void setDataWithFirstSelected(List<String> datas) {
		setData(datas, 0);
	}

	/**
	 * The list is copied. Data equal to what is shown keeps the current selection, so re-setting
	 * a column with its own list does not move it.
	 */
	private void setData(List<String> datas, int selected) {
		List<String> list = datas == null ? new ArrayList<String>() : datas;
		// List.equals compares the entries in order. Null is treated as an empty list, and
		// getCurrentText then returns null.
		if (!list.equals(mDataList)) {
			mDataList.clear();
			mDataList.addAll(list);
			mCurrentSelected = selected;
		}
		// Stops any settle animation still running, so the new data starts centred.
		removeCallbacks(mSettle);
		mMoveLen = 0;
		invalidate();
	}

	public String getCurrentText() {
		return mDataList.isEmpty() ? null : mDataList.get(mCurrentSelected);
	}

	private float rowHeight() {
		return getHeight() / (float) VISIBLE_ROWS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The default height is five 40dp rows, e.g. 400 px with 80 px rows at density 2.
		int height = resolveSize((int) (VISIBLE_ROWS * 40 * mDensity), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDataList.isEmpty()) {
			return;
		}
		float row = rowHeight();
		float maxSize = row * 0.5f;
		float minSize = row * 0.32f;
		float centerY = getHeight() / 2f;
		// Three entries each way: one past the visible edge, so entries sliding in are already
		// drawn.
		int half = VISIBLE_ROWS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentSelected + i;
			if (index < 0 || index >= mDataList.size()) {
				continue;
			}
			float y = centerY + i * row + mMoveLen;
			// 0 on the centre line, 1 two and a half rows away.
			float d = Math.min(1f, Math.abs(y - centerY) / (row * 2.5f));
			// Text size runs from half a row at the centre down to 32% of a row.
			mPaint.setTextSize(maxSize - (maxSize - minSize) * d);
			mPaint.setColor(i == 0 && Math.abs(mMoveLen) < row / 2 ? 0xFF333333 : 0xFF666666);
			// Alpha runs from 255 at the centre down to 51 at two and a half rows away.
			mPaint.setAlpha((int) (255 * (1 - 0.8f * d)));
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Moves the baseline so the text is centred vertically on y.
			canvas.drawText(mDataList.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2f, mPaint);
		}
		// Two lines frame the centre row.
		float lineTop = centerY - row / 2;
		mPaint.setColor(0xFFDDDDDD);
		mPaint.setStrokeWidth(Math.max(1, mDensity));
		canvas.drawLine(0, lineTop, getWidth(), lineTop, mPaint);
		canvas.drawLine(0, lineTop + row, getWidth(), lineTop + row, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches on an empty picker to other views.
		if (mDataList.isEmpty()) {
			return false;
		}
		float row = rowHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mSettle);
			mLastY = event.getY();
			mSelectedAtDown = mCurrentSelected;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastY;
			mLastY = event.getY();
			// Moving down past half a row selects the entry above, and up the entry below.
			while (mMoveLen > row / 2 && mCurrentSelected > 0) {
				mCurrentSelected--;
				mMoveLen -= row;
			}
			while (mMoveLen < -row / 2 && mCurrentSelected < mDataList.size() - 1) {
				mCurrentSelected++;
				mMoveLen += row;
			}
			// At either end of the list the offset stops at half a row, so the list cannot be
			// dragged past its ends.
			mMoveLen = Math.max(-row / 2, Math.min(row / 2, mMoveLen));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			post(mSettle);
			// Called only when the selection differs from the one at touch down. A cancelled touch
			// counts as a release.
			if (mCurrentSelected != mSelectedAtDown && mSelectListener != null) {
				mSelectListener.onSelect(mDataList.get(mCurrentSelected));
			}
			break;
		}
		return true;
	}
}
