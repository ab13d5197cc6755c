/*
 * Runs a two-tab screen where the user either files a complaint as free text or reports something
 * by picking one of seven reasons from a list and adding text. Which tab is showing is held in
 * is_Complaint, and the chosen reason row is held in selelctReasonIndex. That row index is shared
 * by the list click listener, the adapter's radio icons and the submit check. On submit, a JSON
 * body is built with the user token and the type and id intent extras, then passed to
 * addJsonRequest with a position tag. parseJsonResponse uses that tag to word the result toast and
 * closes the screen on success.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.NestedListView;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投诉或举报
 *
 */
public class  ComplaintReportActivity extends BaseTitleActivity {
	
	private TextView title_complaint;
	private TextView title_report;
	private EditText edt_complaint;
	private EditText edt_report;
	/**
	 * Row indices are assigned by initListRow: titleRow 0, oneRow to sevenRow 1 to 7, and rowCount
	 * 8. They must be set before the adapter is queried.
	 */
	private int rowCount;
	private int titleRow;
	private int oneRow;
	private int twoRow;
	private int threeRow;
	private int fourRow;
	private int fiveRow;
	private int sixRow;
	private int sevenRow;
	private FrameLayout report_layout, complaint_layout;
	private ScrollView report_scroll;
	private NestedListView reportList; 
	private ReportAdapter mAdapter;
	/**
	 * 0 means no reason chosen. Row 0 is the header, which isEnabled rejects and the click
	 * listener ignores, so 0 can never be selected and the submit check treats it as empty.
	 */
	private int selelctReasonIndex = 0;
	private boolean is_Complaint = true;//默认是投诉
	
	/**
	 * Filled from the "type" and "id" intent extras, or kept at -1 when the extras are absent.
	 * Both payload kinds send these two values under different keys.
	 */
	private int type = -1;
	private int id = -1;
	
	/**
	 * Tags passed to addJsonRequest and handed back to parseJsonResponse, so the response handler
	 * knows which kind of submission it answers.
	 */
	private int POSITION_COMPLAIN = 11;
	private int POSITION_ACCUSATION = 12;
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Switching tabs only swaps the selection state and visibility. Text typed in the hidden
		// tab and the chosen reason are kept, so switching back restores them.
		case R.id.complaint:
			is_Complaint = true;
			title_complaint.setSelected(true);
			title_report.setSelected(false);
			complaint_layout.setVisibility(View.VISIBLE);
			report_layout.setVisibility(View.GONE);
			break;
		case R.id.report:
			is_Complaint = false;
			title_complaint.setSelected(false);
			title_report.setSelected(true);
			complaint_layout.setVisibility(View.GONE);
			report_layout.setVisibility(View.VISIBLE);
			break;
		// Submit path: it validates the active tab, fills obj, and picks the URL and tag. Any
		// failed check shows a toast and returns before a request is made.
		case R.id.btn_11:
			JSONObject obj = new JSONObject();
			String url;
			int position;
			if (is_Complaint) {
				String strComplain = edt_complaint.getText().toString();
				if (TextUtils.isEmpty(strComplain)) {
					new CustomToast(this, "请填写投诉的内容", Toast.LENGTH_SHORT);
					return;
				}
				try {
					obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
					obj.put("complain_type", type);
					obj.put("complain_id", id);
					obj.put("complain_reason", strComplain);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				url = "https://api.backend.example/complains";
				position = POSITION_COMPLAIN;
			}
			else {
				// This check runs before the text check, so with both missing the user is told
				// about the reason first.
				if (selelctReasonIndex == 0) {
					new CustomToast(this, "请选择举报的原因", Toast.LENGTH_SHORT);
					return;
				}
				String strReport = edt_report.getText().toString();
				if (TextUtils.isEmpty(strReport)) {
					new CustomToast(this, "请填写举报的内容", Toast.LENGTH_SHORT);
					return;
				}
				try {
					obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
					obj.put("accusated_type", type);
					obj.put("accusated_id", id);
					// The reason is sent as the list row index, 1 to 7. For example, tapping the
					// third reason row sends 3.
					obj.put("accusated_reason", selelctReasonIndex);
					obj.put("other_reason", strReport);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				url = "https://api.backend.example/accusations";
				position = POSITION_ACCUSATION;
			}
			// Both branches assign url and position, and every early exit returns, so a request is
			// only made once all checks pass.
			addJsonRequest(1, url, obj, position);
			break;
		default:
			break;
		}
	}
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		if (okStatus(node)) {
			
			// Only POSITION_ACCUSATION gets the report wording; any other tag gets the complaint
			// wording.
			String msg = "您的" + (position == POSITION_ACCUSATION?"举报":"投诉") + "已提交成功,我们会尽快处理";
			new CustomToast(this, msg, Toast.LENGTH_SHORT);
			finish();
		}
		else {
			// On failure the screen stays open, and the server's "message" field is shown, or a
			// fixed network-error text when it is absent.
			Object obj = getData(node, "message");
			new CustomToast(this, obj==null?"网络异常":obj.toString(), Toast.LENGTH_SHORT);
		}
	}
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {	
		return true;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_complaint_report;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.title_complaint_report;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void initContent() {
		
		LinearLayout rl_bg = (LinearLayout)findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		
		title_complaint = (TextView)findViewById(R.id.complaint);
		// Marks the complaint tab selected to match the is_Complaint default of true.
		title_complaint.setSelected(true);
		title_complaint.setOnClickListener(this);
		title_report = (TextView)findViewById(R.id.report);
		title_report.setOnClickListener(this);
		edt_complaint = (EditText)findViewById(R.id.edt_complaint);
		edt_report = (EditText)findViewById(R.id.edt_report);
		report_layout = (FrameLayout)findViewById(R.id.report_layout);
		report_scroll = (ScrollView)findViewById(R.id.report_scroll);
		complaint_layout = (FrameLayout)findViewById(R.id.complaint_layout);
		// Must run before the adapter is created and set, since getCount and isEnabled read the
		// row fields.
		initListRow();
		
		reportList = (NestedListView) findViewById(R.id.report_list);
		// Setting the selector alpha to 0 hides the press highlight, and divider height 0 removes
		// row separators. Selection is shown only through the radio icons.
		Drawable d = reportList.getSelector();
		d.setAlpha(0);
		reportList.setDividerHeight(0);
		ImageUtil.setBackground(this, report_scroll, R.drawable.me_setting_list_bg);
		ImageUtil.setBackground(this, complaint_layout, R.drawable.me_setting_list_bg);
		ImageUtil.setBackground(this, edt_complaint, R.drawable.complaint_paper_bg);
		mAdapter = new ReportAdapter(this);
		reportList.setAdapter(mAdapter);
		reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header clicks and taps on the already-chosen row are ignored. Any other tap
				// stores the row and redraws the list so the radio icons move.
				if (mAdapter.isEnabled(position) && position!=selelctReasonIndex) {
						selelctReasonIndex = position;
						mAdapter.notifyDataSetChanged();				
				}
			}});
		
		setBottomButton(R.string.str_submit);	
		
		Intent intent = getIntent();
		if (intent!= null) {
			type = intent.getIntExtra("type", -1);
			id = intent.getIntExtra("id", -1);
		}
	}
	
	/**
	 * Each post-increment hands out the next index, so the rows get 0 to 7 in order and rowCount
	 * ends at 8. A row inserted here shifts every later index and the reason number sent for it.
	 */
	private void initListRow() {
		rowCount = 0;
		titleRow = rowCount++;
		oneRow = rowCount++;
		twoRow = rowCount++;
		threeRow = rowCount++;
		fourRow = rowCount++;
		fiveRow = rowCount++;
		sixRow = rowCount++;
		sevenRow = rowCount++;
	}
	
	/**
	 * Draws one header row followed by seven reason rows from the activity's row fields and
	 * selelctReasonIndex. It has no data items, so getItem returns null.
	 */
	class ReportAdapter extends BaseAdapter {
		Context mContext;
		public ReportAdapter(Context context) {
			mContext = context;
		}
		@Override
		public boolean areAllItemsEnabled() {
			// Needed because the header row is disabled; isEnabled is true only for rows 1 to 7.
			return false;
		}
		@Override
		public boolean isEnabled(int position) {
			return position == oneRow || position == twoRow || position == threeRow ||
				   position == fourRow || position == fiveRow || position == sixRow || 
				   position == sevenRow;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final int selectedIcon = R.drawable.persona_btn_radio_on;
			// This local view type shadows the activity's type field inside getView.
			int type = getItemViewType(position);
			// Header rows reuse a HeaderCell. A recycled view is safe to cast because
			// getViewTypeCount is 2 and each type keeps its own cell class.
			if (type == 0) {
				if (convertView == null) {
					convertView = new HeaderCell(mContext);
				}
				HeaderCell textCell = (HeaderCell)convertView;
				textCell.setTextColorAndSize(R.color.request_set_title, 13);
				textCell.setTextBlod(true);
				textCell.setRightImg(R.drawable.me_edit_button);
				if (position == titleRow) {
					textCell.setText(R.string.str_report_reson);
				}
			}
			else if (type == 1) {
				if (convertView == null) {
					convertView = new TextCell(mContext, R.drawable.me_contactbook);
				}
				TextCell textCell = (TextCell)convertView;
				textCell.setLeftIconShow(false);
				textCell.setTextColor(R.color.request_set_title_useful);
				textCell.setTextSize(13f);
				textCell.setTextBlod(true);
				// Each reason row shows its string and the radio-on icon only when its index
				// equals selelctReasonIndex. With the index at 0, every row shows radio-off.
				if (position == oneRow) {
					textCell.setTextAndRightIcon(R.string.report_str1, (selelctReasonIndex!=oneRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}	
				else if (position == twoRow) {
					textCell.setTextAndRightIcon(R.string.report_str2, (selelctReasonIndex!=twoRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
				else if (position == threeRow) {
					textCell.setTextAndRightIcon(R.string.report_str3, (selelctReasonIndex!=threeRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
				else if (position == fourRow) {
					textCell.setTextAndRightIcon(R.string.report_str4, (selelctReasonIndex!=fourRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
				else if (position == fiveRow) {
					textCell.setTextAndRightIcon(R.string.report_str5, (selelctReasonIndex!=fiveRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
				else if (position == sixRow) {
					textCell.setTextAndRightIcon(R.string.report_str6, (selelctReasonIndex!=sixRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
				else if (position == sevenRow) {
					textCell.setTextAndRightIcon(R.string.report_str7, (selelctReasonIndex!=sevenRow)?R.drawable.persona_btn_radio_off:selectedIcon);
				}
			}
			// The header background is applied on every bind, after the cell is configured.
			if (type == 0) {
				convertView.setBackgroundResource(R.drawable.setting_header_bg);
			}
			return convertView;
		}
		@Override
		public int getItemViewType(int position) {
			// Only row 0 is the header type; all other rows use the reason type.
			return position == titleRow ? 0:1;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public boolean isEmpty() {
			// Always reports non-empty, since the rows are fixed rather than loaded.
			return false;
		}	
	}
}
