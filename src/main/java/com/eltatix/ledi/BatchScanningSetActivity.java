/*
 * Shows a fixed eight-row list where the user picks one of four express boxes and one of two
 * company options, then opens the scanner. intiRowCount gives each row its index before the
 * adapter is built, and both the click listener and ListAdapter compare positions against those
 * fields. A click stores the chosen row in boxSelected or expSelected and calls refreshListView,
 * so getView redraws the chosen icons. The click handler turns boxSelected into a box label with
 * getExpbox and passes it to CaptureActivity.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.NestedListView;
import com.eltatix.view.settingcell.TextCell;

public class BatchScanningSetActivity extends BaseTitleActivity implements
		View.OnClickListener {
	/**
	 * Total number of rows, set to 8 by intiRowCount and returned by getCount.
	 */
	private int rowCount;

	private int expMsgRow;
	private int sendingRow;
	private int receivingRow;
	private int sendedRow;
	private int receivedRow;
	private int expCompMsgRow;
	private int expressorRow;
	private int oftenRow;

	/**
	 * These defaults are row indices, so they depend on the order in intiRowCount: 1 is sendingRow
	 * and 6 is expressorRow, and reordering the rows changes which options start selected.
	 */
	private int boxSelected = 1;
	private int expSelected = 6;

	private NestedListView mList;
	private ListAdapter listAdapter;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_batch_scanning;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_batch_scanning;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		setBottomButton(R.string.btn_confirm);
		initList();
	}

	private void initList() {
		// Row indices must be assigned before the adapter is attached, because getCount, isEnabled
		// and getView all read them.
		intiRowCount();
		listAdapter = new ListAdapter(this);
		mList = (NestedListView) findViewById(R.id.exp_typ_lst);
		mList.setVerticalScrollBarEnabled(false);
		mList.setDrawSelectorOnTop(true);
		mList.setCacheColorHint(0);

		// A fully transparent selector hides the press highlight, so the choose icons are the only
		// sign of selection.
		Drawable d = mList.getSelector();
		d.setAlpha(0);

		if (mList != null) {
			mList.setAdapter(listAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// The four box rows form one single-choice group held in boxSelected; tapping
					// the row that is already selected returns without a redraw.
					if (position == sendingRow
							|| position == receivingRow
							|| position == sendedRow
							|| position == receivedRow) {
						int oldSelected = boxSelected;
						if (position == boxSelected) {
							return;
						}

						boxSelected = position;
						refreshListView();
					} else if (position == expCompMsgRow) {
						// header row, nothing to select
					} else if (position == expressorRow || position == oftenRow) {
						// The two company rows form a second single-choice group in expSelected,
						// independent of the box choice.
						int oldSelected = expSelected;
						if (position == expSelected) {
							return;
						}

						expSelected = position;
						refreshListView();
					}
				}
			});
		}
	}

	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands out consecutive indices 0 to 7 in display order and leaves rowCount at 8; for example
	 * expMsgRow is 0, receivedRow is 4 and oftenRow is 7.
	 */
	private void intiRowCount() {
		rowCount = 0;
		expMsgRow = rowCount++;
		sendingRow = rowCount++;
		receivingRow = rowCount++;
		sendedRow = rowCount++;
		receivedRow = rowCount++;
		expCompMsgRow = rowCount++;
		expressorRow = rowCount++;
		oftenRow = rowCount++;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// Sends the selected box's label, not its row index, as "express_code"; with the
			// default boxSelected of 1 this is the sending-box string.
			case R.id.btn_11:
				String box = getExpbox(boxSelected);
				Intent intent = new Intent(this, CaptureActivity.class);

				intent.putExtra("type", 3002);
				intent.putExtra("express_code", box);
				startActivity(intent);
				break;
		}

	}

	/**
	 * Maps a row index to its box label; any value other than the first three box rows, including
	 * 4 and every non-box row, falls through to the received-box string.
	 */
	private String getExpbox(int box) {
		return box == sendingRow ? getString(R.string.express_str_sending_box)
				: box == receivingRow ? getString(R.string.express_str_receiving_box)
				: box == sendedRow ? getString(R.string.express_str_sended_box)
				: getString(R.string.express_str_received_box);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	private class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only expMsgRow (0) is disabled; the company header row stays enabled, but the click
			// listener ignores it.
			if (position == sendingRow || position == receivingRow
					|| position == sendedRow || position == receivedRow
					|| position == expressorRow || position == oftenRow
					|| position == expCompMsgRow)
				return true;
			else
				return false;
		}

		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With a single view type, every recycled view is a TextCell, so the cast below holds;
			// each branch sets the text and icon again because the cell may have shown a different
			// row before.
			if (convertView == null) {
				convertView = new TextCell(mContext, 0);
			}
			TextCell textCell = (TextCell) convertView;
			textCell.setTextSize(15f);
			textCell.setRightIconRight();

			if (position == expMsgRow) {
				textCell.setText(R.string.express_str_select_expbox);
				textCell.setRightIcon(0);
				textCell.setTextColor(R.color.express_batch_list_itemname);
				textCell.setTextMargin(0, 0, 0, 0);
			} else if (position == sendingRow) {
				textCell.setTextAndRightIcon(
						R.string.express_str_sending_box,
						boxSelected == sendingRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			} else if (position == receivingRow) {
				textCell.setTextAndRightIcon(
						R.string.express_str_receiving_box,
						boxSelected == receivingRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			} else if (position == sendedRow) {
				textCell.setTextAndRightIcon(R.string.express_str_sended_box,
						boxSelected == sendedRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			} else if (position == receivedRow) {
				textCell.setTextAndRightIcon(R.string.express_str_received_box,
						boxSelected == receivedRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			} else if (position == expCompMsgRow) {
				textCell.setText(R.string.express_str_select_expcomp);
				textCell.setTextColor(R.color.express_batch_list_itemname);
				textCell.setTextMargin(0, 0, 0, 0);
			} else if (position == expressorRow) {
				// Falls back to the generic expressor-company string when the account has no
				// company stored.
				String comp = AccountUtil.getCompany(BatchScanningSetActivity.this);
				if (TextUtils.isEmpty(comp)) {
					comp = getResources().getString(
							R.string.express_str_expressor_comp);
				}
				textCell.setTextAndRightIcon(
						comp,
						expSelected == expressorRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			} else if (position == oftenRow) {
				textCell.setTextAndRightIcon(
						R.string.express_str_often_comp,
						expSelected == oftenRow ? R.drawable.icon_choose_pressed
								: R.drawable.icon_choose_normal);
			}
			textCell.setLeftIconMargin(0, 0, 0, 0);
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// Always reports non-empty because the row count is fixed.
			return false;
		}
	}
}
