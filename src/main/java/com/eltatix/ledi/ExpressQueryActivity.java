/*
 * Displays the result of a parcel tracking query: a status line with icon, a list of tracking
 * entries and, if one exists, the linked express order. initContent binds views, reads the codes
 * and JSON passed in the launching Intent, and calls showLogistics to render them. showLogistics
 * also sets exp_order_id and isFriend, which onClick and setInfoDialog read later. The sign button
 * sends a to_received request, and the link and new buttons start other screens. When those
 * screens return result 11, getLogistics queries again, and parseJsonResponse routes each reply by
 * its request code back into showLogistics or the sign-success dialog.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.ExpressAdapter;
import com.eltatix.ledi.adapter.ExpressQueryAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomDialogSignNotify;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class ExpressQueryActivity extends BaseTitleActivity implements View.OnClickListener {
	private TextView exp_status;
	private ImageView exp_status_icon;
	private CustomDialogSignNotify dialog;

	private LinearLayout op_1;
	private LinearLayout op_2;
	private LinearLayout op_complete1;
	private LinearLayout op_complete2;
	private LinearLayout op_link_express;
	private LinearLayout op_new_express;
	private LinearLayout op_sign;
	
	/**
	 * Stays -1 unless showLogistics finds an order in the difficult state whose receiver is the
	 * current account, so the sign click sends nothing in any other case.
	 */
	private int exp_order_id = -1;

	private TextView exp_company;
	private TextView exp_id;
	private ImageView express_link;
	private ListView exp_info_lst;
	private NestedListView exp_lst;
	private TextView no_exp_tips;
	
	private JsonNode logistic;
	private JsonNode exp_order;
	/**
	 * Rows for mAdapter; showLogistics clears and refills this same list instance rather than
	 * replacing it.
	 */
	private ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
	/**
	 * Holds at most one node, exp_order; the item click handler indexes into it by list position.
	 */
	private ArrayList<JsonNode> expressdata = new ArrayList<JsonNode>();
	private ExpressQueryAdapter mAdapter;
	
	/**
	 * Only set to true from the sender's is_friend flag on a signable order, and it decides which
	 * dialog follows a successful sign.
	 */
	private boolean isFriend = false;

	private String expId;
	private String comp_name;
	private int exp_comp_id;

	/**
	 * Compared against the "state" field of both logistic and exp_order; the -1 default for a
	 * missing field matches none of them.
	 */
	public final int STATUS_TRANSIT = 0;
	public final int STATUS_RECEIVE = 1;
	public final int STATUS_DIFFICULT = 2;
	public final int STATUS_SIGN = 3;
	
	public int exp_state;

	/**
	 * Request codes given to addRequest, which come back as requestCode in parseJsonResponse.
	 */
	private final int GET_FOR_LOGISTICS = 0;

	private final int SET_TO_RECEIVED = 1;
	private final int SEND_MSG = 2;
	
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult; both lead to the same
	 * refresh.
	 */
	private final int RESULT_FROM_SELECT_EXPRESS = 0;
	private final int RESULT_FROM_NEW_EXPRESS = 1;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_express_query_result;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_query_request;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	/**
	 * Returns true without reading the bundle; initContent always rebuilds the content from the
	 * Intent extras.
	 */
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected void initContent() {		
		op_1 = (LinearLayout) findViewById(R.id.express_query_op1);
		op_2 = (LinearLayout) findViewById(R.id.express_query_op2);
		op_complete1 = (LinearLayout) findViewById(R.id.express_query_comp1);
		op_complete1.setOnClickListener(this);
		op_complete2 = (LinearLayout) findViewById(R.id.express_query_comp2);
		op_complete2.setOnClickListener(this);
		op_link_express = (LinearLayout) findViewById(R.id.express_query_link);
		op_link_express.setOnClickListener(this);
		op_new_express = (LinearLayout) findViewById(R.id.express_query_new);
		op_new_express.setOnClickListener(this);
		op_sign = (LinearLayout) findViewById(R.id.express_query_sign);
		op_sign.setOnClickListener(this);

		exp_status = (TextView) findViewById(R.id.txt_exp_status);
		exp_status_icon = (ImageView) findViewById(R.id.img_exp_status);

		exp_company = (TextView) findViewById(R.id.express_company);

		exp_id = (TextView) findViewById(R.id.express_id);

		exp_info_lst = (ListView) findViewById(R.id.express_info_lst);
		// A zero alpha on the selector hides the row press highlight while leaving clicks active.
		Drawable d = exp_info_lst.getSelector();
		d.setAlpha(0);

		exp_lst = (NestedListView) findViewById(R.id.express_lst);
		Drawable d1 = exp_lst.getSelector();
		d1.setAlpha(0);
		exp_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Tapping the order row opens its detail, choosing fragment 2 when the order's
			    // receiver id equals the current account id and 1 otherwise, for example receiver
			    // 7 with account 9 gives 1.
			    JsonNode temp = expressdata.get(position);
				int expressId = CommonUtil.getIntFieldValue(temp, "id", -1);
				if(expressId != -1) {
					int fragmentPosition = 2;
					int receiverId = CommonUtil.getIntFieldValue(temp.get("receiver"), "id", -1);
					int accountId = AccountUtil.getAccountID(ExpressQueryActivity.this); 
					if(receiverId != accountId) {
						fragmentPosition = 1;
					}
					Intent intent = new Intent(ExpressQueryActivity.this, ExpressDetailActivity.class);
					ArrayList<String> items = new ArrayList<String>();
					// The whole list is passed as JSON strings, alongside the tapped position.
					for(JsonNode node : expressdata) {
						items.add(node.toString());
					}
					if(items != null) {
						intent.putStringArrayListExtra("list_items", items);
					}
					intent.putExtra("type", 12);
					intent.putExtra("fragment_position", fragmentPosition);
					intent.putExtra("id", expressId);
					intent.putExtra("list_position", position);
					intent.putExtra("activity_begin_y", 600);
					intent.putExtra("request_code", 2001);
					startActivity(intent);
				}
			}
		});

		express_link = (ImageView) findViewById(R.id.img_link);

		mAdapter = new ExpressQueryAdapter(this, 0, datalist);
		exp_info_lst.setAdapter(mAdapter);

		Intent intent = getIntent();
		expId = intent.getStringExtra("express_code");
		exp_comp_id = intent.getIntExtra("express_company_id", -1);
		comp_name = intent.getStringExtra("company_name");

		// If the first parse throws, exp_order is never parsed; a null logistic makes
		// showLogistics show the no-result status.
		try {
			logistic = CommonUtil.jsonToNode(intent.getStringExtra("logistic"));
			exp_order = CommonUtil.jsonToNode(intent
					.getStringExtra("express_order"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(comp_name)) {
			exp_company.setText(comp_name);
		}

		if (!TextUtils.isEmpty(expId)) {
			exp_id.setText(expId);
		}

		// Must run before the height pass, because setListViewHeight sizes from adapter counts and
		// exp_lst only gets an adapter inside showLogistics; without an order it returns early for
		// exp_lst.
		showLogistics();

		setListViewHeight(exp_info_lst);
		setListViewHeight(exp_lst);

		// Posted so the scroll to the top happens after the new list heights are laid out.
		final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		scroll.post(new Runnable() {
			public void run() {
				scroll.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Gives a list that sits inside the scroll view a fixed height of 50dp per row, plus one
	 * divider between rows, plus 80dp. With 3 rows and a 1px divider it gives 150dp + 2px + 80dp;
	 * with 0 rows the divider term is negative, giving 80dp minus one divider.
	 */
	private void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			totalHeight += CommonUtil.dp(50.0F);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + CommonUtil.dp(80.0F);
		listView.setLayoutParams(params);
	}

	@Override
	protected void parseJsonResponse(JsonNode response, final int requestCode) {
		super.parseJsonResponse(response, requestCode);
		// Only a GET_FOR_LOGISTICS response replaces logistic and exp_order; a SEND_MSG success
		// leaves them as they are.
		if (okStatus(response)) {// ok
			// A successful sign hides the sign button first, then picks the follow-up dialog from
			// isFriend and the sender.
			if(requestCode == SET_TO_RECEIVED) {
				CustomToast.makeText(ExpressQueryActivity.this, "签收已完成", Toast.LENGTH_LONG).show();
				hideSignButton();
				setInfoDialog();//显示提示或对话框输入
			} else if (requestCode == GET_FOR_LOGISTICS) {
				JsonNode data = getJsonData(response);
				logistic = data.get("logistic");
				exp_order = data.get("express_order");
				showLogistics();
			}
		} else {// error
			CustomToast
					.makeText(
							ExpressQueryActivity.this,
							CommonUtil.getStringFieldValue(response, "message",
									"网络异常"), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A sender marked as a friend gets the notify dialog with a text input; with no sender node,
	 * or without the friend flag, only a plain success prompt is shown.
	 */
	private void setInfoDialog() {
		if(isFriend) {
			JsonNode sender = exp_order.get("sender");
			if(sender == null) {
				CustomDialogPrompt dialog = new CustomDialogPrompt(this, getResources().getString(R.string.express_str_sign_success), 0, "");
				dialog.show();
			} else {
				String url = CommonUtil.getStringFieldValue(sender, "avatar", "");
				String name = CommonUtil.getStringFieldValue(sender, "name", "");
				int type = CommonUtil.getIntFieldValue(sender, "account_type", -1);
				final String tel = CommonUtil.getStringFieldValue(sender, "tel", null);
				// Assigned to the field because the callback below reads the field at click time
				// to get the typed text.
				dialog = new CustomDialogSignNotify(this, type, name, url, new IDialogCallback() {
					@Override
					public void onBtn1Click() {
					}
					@Override
					public void onBtn2Click() {
						String content = dialog.getInputContent();
						// The message goes to the sender's tel; sendSignMessage drops it when
						// either value is empty.
						sendSignMessage(content, tel);
					}
				});
				dialog.show();
			}
			
		} else {
			CustomDialogPrompt dialog = new CustomDialogPrompt(this, getResources().getString(R.string.express_str_sign_success), 0, "");
			dialog.show();
		}
	}

	private void showLogistics() {

		if (logistic != null) {
			// An unknown or missing state leaves the text and icon as they were.
			exp_state = CommonUtil.getIntFieldValue(logistic, "state", -1);
			switch (exp_state) {
			case STATUS_TRANSIT:
				exp_status.setText(R.string.express_str_status_transit);
				exp_status_icon.setImageResource(R.drawable.express_query_icon_way);
				break;
			case STATUS_RECEIVE:
				exp_status.setText(R.string.express_str_status_receive);
				exp_status_icon.setImageResource(R.drawable.express_query_icon_collect);
				break;
			case STATUS_DIFFICULT:
				exp_status.setText(R.string.express_str_status_difficult);
				exp_status_icon.setImageResource(R.drawable.express_query_icon_question);
				break;
			case STATUS_SIGN:
				exp_status.setText(R.string.express_str_status_sign);
				exp_status_icon.setImageResource(R.drawable.express_query_icon_received);
				break;
			}

			JsonNode state_datas = logistic.get("state_datas");
			// Only an array replaces the rows; otherwise the earlier rows and adapter contents
			// remain.
			if (state_datas.isArray()) {
				datalist.clear();
				for (JsonNode item : state_datas) {
					datalist.add(item);
				}
				mAdapter.setData(datalist);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			exp_status_icon.setImageResource(R.drawable.express_query_icon_no_result);
			exp_status.setText(R.string.express_str_status_no_result);
		}

		// An empty JSON object counts as no order, so the order section stays as laid out.
		if (exp_order != null && exp_order.size() > 0) {
			op_2.setVisibility(View.GONE);
			op_1.setVisibility(View.VISIBLE);
			no_exp_tips = (TextView) findViewById(R.id.no_exp_tips);
			no_exp_tips.setVisibility(View.GONE);
			exp_lst.setVisibility(View.VISIBLE);
			express_link.setVisibility(View.VISIBLE);
			// A new list on each render so the click handler always sees the current order.
			expressdata = new ArrayList<JsonNode>();
			expressdata.add(exp_order);
			ExpressAdapter exp_adapter = new ExpressAdapter(this, 0, expressdata, 0, 10);
			exp_lst.setAdapter(exp_adapter);
			
			// The sign button is kept only when the order is in the difficult state and its
			// receiver is the current account; state 0, or state 2 with receiver 7 and account 9,
			// hides it.
			int state = CommonUtil.getIntFieldValue(exp_order, "state", -1);
			if(state != STATUS_DIFFICULT) {
				hideSignButton();
			} else {
				int account_id = AccountUtil.getAccountID(this);
				int rec_id = CommonUtil.getIntFieldValue(exp_order.get("receiver"), "id", -1);
				if(account_id != rec_id) {
					hideSignButton();
				} else {
					// Recorded only in the signable case, since onClick needs this id to build the
					// to_received request.
					exp_order_id = CommonUtil.getIntFieldValue(exp_order, "id", -1);
					JsonNode sender = exp_order.get("sender");
					if(sender != null) {
						isFriend = CommonUtil.getBooleanFieldValue(sender, "is_friend", false);
					}
				}
			}
		}
			
	}

	/**
	 * Puts the complete button alone in op_1 at a fixed single-button width; calling it again
	 * gives the same layout.
	 */
	private void hideSignButton() {
		op_1.setWeightSum(1);
		op_sign.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_bottom_single_width), LinearLayout.LayoutParams.MATCH_PARENT);
		op_complete1.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.express_query_sign:
			if (exp_order_id != -1) {
				// Cleared so no parameters left from an earlier request end up on this URL.
				nameValuePair.clear();
				String params = getNVPString(nameValuePair);
				String url = String.format("https://api.parcel-app.example"
						+ "/express_orders/%s/to_received?", exp_order_id)
						+ params;
				addRequest(2, url, SET_TO_RECEIVED);
			}
			break;
		case R.id.express_query_comp1:
		case R.id.express_query_comp2:
			// Result 11 is the same code onActivityResult watches for from child screens.
			setResult(11);
			finish();
			break;
		case R.id.express_query_link:
			Intent express = new Intent(this, ExpressActivity.class);
			express.putExtra("type", 1);
			express.putExtra("express_paper", expId);
			express.putExtra("express_company_id", exp_comp_id);
			express.putExtra("company_name", comp_name);
			startActivityForResult(express, RESULT_FROM_SELECT_EXPRESS);
			break;
		case R.id.express_query_new:
			Intent newexp = new Intent(this, ExpressNewActivity.class);
			newexp.putExtra("express_type", 11);
			newexp.putExtra("express_paper", expId);
			newexp.putExtra("express_company_id", exp_comp_id);
			newexp.putExtra("company_name", comp_name);
			startActivityForResult(newexp, RESULT_FROM_NEW_EXPRESS);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_FROM_NEW_EXPRESS:
		case RESULT_FROM_SELECT_EXPRESS:
			// Any other result code leaves the current display unchanged.
			if(resultCode == 11) {
				// The reply comes back as GET_FOR_LOGISTICS and replaces logistic and exp_order
				// before re-rendering.
				getLogistics();
			}
			break;
		}
	}

	/**
	 * Sent with SEND_MSG, whose success parseJsonResponse does not act on; failures still show the
	 * error toast.
	 */
	private void sendSignMessage(String msg, String tel) {
		if(TextUtils.isEmpty(tel) || TextUtils.isEmpty(msg)) return;
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("tel", tel));
		nameValuePair.add(new BasicNameValuePair("msg", msg));
		String params = getNVPString(nameValuePair);
		String url = "https://api.parcel-app.example" + "/chats/send_msg?" + params;
		addRequest(1, url, SEND_MSG);
	}
	
	/**
	 * Queries with the code and company id received from the Intent, so a refresh uses the values
	 * this screen was opened with.
	 */
	private void getLogistics() {
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("express_code", expId));
		nameValuePair.add(new BasicNameValuePair("express_company_id",
				String.valueOf(exp_comp_id)));
		String params = getNVPString(nameValuePair);
		String url = "https://api.parcel-app.example" + "/logistics/query?" + params;
		addRequest(0, url, GET_FOR_LOGISTICS);
	}
}
