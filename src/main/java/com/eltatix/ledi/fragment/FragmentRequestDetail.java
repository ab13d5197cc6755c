/*
 * Shows one request on a page of RequestDetail, in a shape chosen by the request_type argument.
 * For types 0 and 1, initView parses the list row's JSON into mReq, draws it at once with
 * showRequest(null), and asks the activity for the full request. setRequestDetailData takes that
 * answer, replaces mReq and redraws with the express orders. Type 3 builds an unsent request from
 * the split argument and the activity's chosen names, goods and express, then shows the send
 * button. Respond, refuse and cancel go through a confirm dialog to the activity, and toggleStatus
 * later redraws the status and buttons through showStatus.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestDetail;
import com.eltatix.ledi.RequestRoutePlanMap;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.ledi.adapter.ExpressAdapter;
import com.eltatix.ledi.adapter.GoodsAdapter;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.ledi.data.LediLocation;
import com.eltatix.ledi.data.ReqCondition;
import com.eltatix.ledi.data.ReqDetail;
import com.eltatix.ledi.data.ReqGoods;
import com.eltatix.ledi.data.ReqTo;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.GoodsAdapterInfo;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of RequestDetail. Type 0 is a received request and type 1 a sent one: the page is drawn
 * from the list row at once, then from the activity's GET of the request. Type 3 is a new request
 * still to be sent, its "appointment" JSON followed by the names and express orders, each part
 * behind the package name.
 */
@SuppressLint("InflateParams")
public class FragmentRequestDetail extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument keys written by newInstance and read back in initView.
	 */
	private static final String STATE_ITEM		= "state_item";
	private static final String STATE_POSITION	= "state_position";
	private static final String REQUEST_TYPE	= "request_type";
	// response_status as ReqDataAdapter reads it
	private static final int NO_ACCEPTED = 0;
	private static final int ACCEPTED = 1;
	private static final int CANCELED = 2;
	private static final int REFUSE = 4;
	/**
	 * Indexed by response_status from 0 to 4, so status 3 has a text but no constant here;
	 * showStatus uses a fallback text for any other value.
	 */
	private static final String[] STATUS = { "未响应", "已响应", "已撤销", "已过期", "已拒绝" };
	/**
	 * Indexed by each entry of ReqCondition.identity in getConditions; an index outside 0..4 adds
	 * an empty name.
	 */
	private static final String[] IDENTITY = { "普通用户", "认证用户", "乐递员", "快递员", "乐递好友" };

	/**
	 * Set by a cast in onCreateView, which fails under any other activity; it also holds the
	 * shared nameValuePair and the new-request selections read by showNewRequest.
	 */
	private RequestDetail mContext;
	/**
	 * 0 for received, 1 for sent, 3 for new; it picks the title, which party is shown and which
	 * buttons showStatus offers.
	 */
	private int request_type;
	/**
	 * Stays null when the JSON fails to parse, and then the page is left unfilled.
	 */
	private ReqDetail mReq;
	/** The one account the avatar opens; null for several accounts or a new request. */
	private LediAccount mUser;
	/** Type 3: the {"appointment":{...}} JSON that the send button posts. */
	private String newRequest;
	/**
	 * JSON of the shown take address, passed to the route map; null when there is no location or
	 * it fails to serialize.
	 */
	private String take_address;

	private GlideCircleImageView img_head;
	private TextView txt_user_type, txt_user, txt_status, txt_conditions, txt_time, txt_valid_time,
			txt_content, txt_take_addr, txt_postage;
	private RatingBar rating;
	private LinearLayout take_addr_layout, goods_layout, express_layout;
	private NestedListView goods_lst, express_lst;
	private Button btn_respond, btn_refuse, btn_cancel, btn_send;

	/**
	 * The data, position and type go into arguments so a re-created fragment reads them back;
	 * setRetainInstance keeps the instance across configuration changes.
	 */
	public static FragmentRequestDetail newInstance(String data, int position, int requestType) {
		FragmentRequestDetail f = new FragmentRequestDetail();
		CommonUtil.debug("FragmentRequestDetail", "newInstance data = " + data + ", position = " + position);
		f.setStringArgument(STATE_ITEM, data);
		f.setIntArgument(STATE_POSITION, position);
		f.setIntArgument(REQUEST_TYPE, requestType);
		f.setRetainInstance(true);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_request_detail, container, false);
		// Must be set before initView, which calls the activity for the detail fetch and for the
		// new-request names.
		mContext = (RequestDetail) getActivity();
		initView(view);
		return view;
	}

	private void initView(View v) {
		v.findViewById(R.id.back_layout).setOnClickListener(this);
		TextView title = (TextView) v.findViewById(R.id.txt_title);
		img_head = (GlideCircleImageView) v.findViewById(R.id.img_head);
		img_head.setOnClickListener(this);
		txt_user_type = (TextView) v.findViewById(R.id.txt_user_type);
		txt_user = (TextView) v.findViewById(R.id.txt_user);
		rating = (RatingBar) v.findViewById(R.id.rating);
		txt_status = (TextView) v.findViewById(R.id.txt_status);
		txt_conditions = (TextView) v.findViewById(R.id.txt_conditions);
		txt_time = (TextView) v.findViewById(R.id.txt_time);
		txt_valid_time = (TextView) v.findViewById(R.id.txt_valid_time);
		txt_content = (TextView) v.findViewById(R.id.txt_content);
		take_addr_layout = (LinearLayout) v.findViewById(R.id.take_addr_layout);
		txt_take_addr = (TextView) v.findViewById(R.id.txt_take_addr);
		v.findViewById(R.id.icon_map).setOnClickListener(this);
		txt_postage = (TextView) v.findViewById(R.id.txt_postage);
		goods_layout = (LinearLayout) v.findViewById(R.id.goods_layout);
		goods_lst = (NestedListView) v.findViewById(R.id.goods_lst);
		express_layout = (LinearLayout) v.findViewById(R.id.express_layout);
		express_lst = (NestedListView) v.findViewById(R.id.express_lst);
		btn_respond = (Button) v.findViewById(R.id.btn_respond);
		btn_respond.setOnClickListener(this);
		btn_refuse = (Button) v.findViewById(R.id.btn_refuse);
		btn_refuse.setOnClickListener(this);
		btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_send = (Button) v.findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);

		// Type 3 returns after showNewRequest, so for it no mReq is parsed here and no detail
		// fetch is made.
		request_type = getIntArgument(REQUEST_TYPE);
		String data = getStringArgument(STATE_ITEM);
		if (request_type == 3) {
			title.setText(R.string.request_title_new);
			showNewRequest(data);
			return;
		}
		title.setText(request_type == 0 ? "收到的请求" : "发出的请求");
		// A parse failure leaves mReq null, so nothing is drawn and nothing is fetched.
		try {
			mReq = CommonUtil.jsonToObj(data, ReqDetail.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mReq != null) {
			// Draws the list row at once without express orders; the express section keeps its
			// layout state until the detail answer arrives.
			showRequest(null);
			// Asks the activity to fetch the full request by id, passing the page position along.
			mContext.getRequestDetail(mReq.id, getIntArgument(STATE_POSITION));
		}
	}

	/** Fills the page from the answer of GET /appointments/{id}, whose data is the request. */
	public void setRequestDetailData(JsonNode node) {
		CommonUtil.debug(TAG, "setRequestDetailData node = " + node);
		// A null txt_user means the view is not built yet, so the answer is dropped.
		if (node == null || txt_user == null)
			return;
		// Any status other than ok shows the server message in a toast, or the fallback text when
		// there is none, and leaves the page as it was.
		if (!"ok".equals(CommonUtil.getStringFieldValue(node, "status", ""))) {
			CustomToast.makeText(mContext, CommonUtil.getStringFieldValue(node, "message", "获取请求详情失败"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		JsonNode data = node.get("data");
		if (data == null)
			return;
		try {
			// On a parse failure the earlier drawing from the list row stays.
			mReq = CommonUtil.nodeToObj(data, ReqDetail.class);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Express orders are kept as raw nodes; a missing or non-array field gives an empty list,
		// which hides the express section.
		ArrayList<JsonNode> express = new ArrayList<JsonNode>();
		JsonNode orders = data.get("express_orders");
		if (orders != null && orders.isArray()) {
			for (JsonNode order : orders)
				express.add(order);
		}
		showRequest(express);
	}

	/** After a successful cancel (3001), respond (3003) or refuse (3004) of this request. */
	public void toggleStatus(int position) {
		CommonUtil.debug(TAG, "toggleStatus position = " + position);
		// Ignored until a request has been parsed.
		if (mReq == null)
			return;
		// The codes are the ones showOprationDialog sends; any other code changes nothing and sets
		// no result.
		switch (position) {
		case 3001:
			mReq.response_status = CANCELED;
			break;
		case 3003:
			mReq.response_status = ACCEPTED;
			break;
		case 3004:
			mReq.response_status = REFUSE;
			break;
		default:
			return;
		}
		showStatus();
		// Result 11 makes RequestActivity reload the list the request was opened from.
		mContext.setResult(11);
	}

	/**
	 * Fills every field from mReq. A null express leaves the express section untouched, while an
	 * empty list hides it.
	 */
	private void showRequest(ArrayList<JsonNode> express) {
		String name = "";
		int defaulticon = R.drawable.portrait_man;
		ReqTo td = mReq.request_to;
		mUser = null;
		// A received request, or one without request_to, shows the sender.
		if (request_type == 0 || td == null) {
			txt_user_type.setText(R.string.str_search_request_from);
			mUser = mReq.request_from;
		} else {
			txt_user_type.setText(R.string.str_search_request_to);
			int size = td.accounts == null ? 0 : td.accounts.size();
			// An accounts_count of 0 falls back to the list size. For example, accounts A and B
			// with accounts_count 5 give "A,B等5人" and the team portrait, while one account with a
			// count of 1 is shown as that account.
			int count = td.accounts_count == 0 ? size : td.accounts_count;
			if (size == 1 && count == 1) {
				mUser = td.accounts.get(0);
			} else {
				for (int i = 0; i < size; i++)
					name += (i > 0 ? "," : "") + td.accounts.get(i).nickname;
				// An empty account list shows the request_title_aroundlist text in place of names.
				if (size == 0)
					name = getString(R.string.request_title_aroundlist);
				else if (count > size)
					name += "等" + count + "人";
				defaulticon = R.drawable.portrait_team;
			}
			// Screening conditions are only drawn in this sent-request branch.
			String conditions = getConditions(td.conditions);
			txt_conditions.setText(conditions);
			txt_conditions.setVisibility(TextUtils.isEmpty(conditions) ? View.GONE : View.VISIBLE);
		}
		// Only a single account brings its avatar, type badge and rating; a group passes type -1
		// and point 0, which hides the rating bar.
		if (mUser != null)
			setUser(mUser.nickname, mUser.avatar_thumb, defaulticon, mUser.account_type, mUser.point_level);
		else
			setUser(name, null, defaulticon, -1, 0);

		txt_time.setText(CommonUtil.getTimeStr(mReq.created_at));
		String end = CommonUtil.getTimeStr(mReq.expires_at);
		// An empty expiry string leaves the valid-until line blank.
		txt_valid_time.setText(TextUtils.isEmpty(end) ? "" : "有效期至 " + end);
		txt_content.setText(mReq.description);
		showAddress(mReq.take_address);
		showPostage(mReq.postage);

		// The attached goods become a one-row list, with null name and content turned into empty
		// strings.
		ReqGoods g = mReq.goods;
		if (g != null) {
			GoodsAdapterInfo info = new GoodsAdapterInfo();
			info.goods_name = g.name == null ? "" : g.name;
			info.goods_content = g.content == null ? "" : g.content;
			info.goods_url = g.cover_thumb;
			info.activity_id = g.activity_id;
			info.create_at = g.created_at;
			if (g.account != null) {
				info.user_name = g.account.nickname;
				info.account_type = g.account.account_type;
			}
			showGoods(info);
		}
		if (express != null)
			showExpress(express, 0);
		showStatus();
	}

	/**
	 * The argument is pieces joined by the package name: part 0 is the appointment JSON, part 1 is
	 * the screening summary or the names, and each part from 2 on is one express order JSON. For
	 * example, three parts give one listed order.
	 */
	private void showNewRequest(String data) {
		// The name is quoted because its dots would otherwise match any character as a regex.
		String[] parts = data.split(Pattern.quote(mContext.getPackageName()));
		newRequest = parts[0];
		JsonNode appointment = null;
		try {
			// newRequest keeps the whole part 0 for sendNewRequest, and only its appointment
			// member feeds the page.
			appointment = CommonUtil.jsonToNode(newRequest).get("appointment");
			if (appointment != null)
				mReq = CommonUtil.nodeToObj(appointment, ReqDetail.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Without a parsed appointment nothing is drawn and the send button is not made visible.
		if (mReq == null)
			return;
		txt_user_type.setText(R.string.str_search_request_to);
		// The recipients come from the activity's selection, not from the JSON; a non-null count
		// string switches to the team portrait.
		String names = mContext.getUserNames() == null ? "" : mContext.getUserNames();
		String count = mContext.getUserCount();
		setUser(names + (count == null ? "" : count), mContext.getUserAvatar(),
				count == null ? R.drawable.portrait_man : R.drawable.portrait_team, -1, mContext.getUserPoint());
		// The second part is the screening summary when a filter is set, else the same names.
		if (parts.length > 1 && !parts[1].equals(names)) {
			txt_conditions.setText(parts[1]);
			txt_conditions.setVisibility(View.VISIBLE);
		}
		txt_content.setText(mReq.description);
		// expires_in is in minutes: 120 shows as 2 hours and 90 as 90 minutes; a missing field
		// gives 0, which is shown in the hours form.
		int min = CommonUtil.getIntFieldValue(appointment, "expires_in", 0);
		txt_valid_time.setText(min % 60 == 0 ? min / 60 + "小时内有效" : min + "分钟内有效");
		showAddress(mReq.take_address);
		showPostage(mReq.postage);

		// The goods picked in the activity arrive as JSON, and a parse failure just leaves the
		// goods out.
		if (!TextUtils.isEmpty(mContext.newRequestGoodsStr)) {
			try {
				GoodsAdapterInfo info = CommonUtil.jsonToObj(mContext.newRequestGoodsStr, GoodsAdapterInfo.class);
				if (info.goods_name == null)
					info.goods_name = "";
				showGoods(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ArrayList<JsonNode> express = new ArrayList<JsonNode>();
		// An order part that fails to parse is skipped and the rest are still listed.
		for (int i = 2; i < parts.length; i++) {
			try {
				express.add(CommonUtil.jsonToNode(parts[i]));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Passes the activity's select_req_type as the adapter type, where the received and sent
		// pages pass 0.
		showExpress(express, mContext.select_req_type);
		btn_send.setVisibility(View.VISIBLE);
	}

	/**
	 * An account_type of -1 is used for groups and new requests; the rating bar shows only for a
	 * point above 0.
	 */
	private void setUser(String name, String avatar, int defaulticon, int account_type, float point) {
		txt_user.setText(name);
		AccountUtil.setAccountTypeDrawable(account_type, txt_user);
		ImageUtil.setImageUrlAndBorder(img_head, avatar, defaulticon, R.drawable.portrait_intimate_0);
		rating.setRating(point);
		rating.setVisibility(point > 0 ? View.VISIBLE : View.GONE);
	}

	/** Distance, identities, star level and gender of "nearby" targets, as ReqDataAdapter reads them. */
	private String getConditions(ReqCondition c) {
		// Distance -1 reads as 1000 m, and 0 leaves distance out. For example, distance 500,
		// identity {1,3}, star_level 4 and gender 1 give "500米内 认证用户/快递员 4星 男"; a gender other
		// than 0 or 1 adds nothing.
		if (c == null)
			return "";
		String text = "";
		if (c.distance != 0)
			text += (c.distance == -1 ? 1000 : c.distance) + "米内 ";
		if (c.identity != null && c.identity.length > 0) {
			for (int i = 0; i < c.identity.length; i++) {
				int id = c.identity[i];
				text += (i > 0 ? "/" : "") + (id >= 0 && id < IDENTITY.length ? IDENTITY[id] : "");
			}
		} else {
			text += "身份不限";
		}
		if (c.star_level > 0)
			text += " " + c.star_level + "星";
		if (c.gender == 0 || c.gender == 1)
			text += " " + (c.gender == 0 ? "女" : "男");
		return text;
	}

	private void showAddress(LediLocation loc) {
		// Reset first so a request without a location opens the map without a stale address.
		take_address = null;
		String addr = "";
		if (loc != null) {
			addr = loc.addr;
			// With no addr, province, city, district and detail are joined and null pieces
			// skipped; an empty result hides the row.
			if (TextUtils.isEmpty(addr)) {
				addr = "";
				for (String part : new String[] { loc.province, loc.city, loc.district, loc.detail })
					addr += part == null ? "" : part;
			}
			try {
				take_address = CommonUtil.objToJson(loc);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		txt_take_addr.setText(addr);
		take_addr_layout.setVisibility(TextUtils.isEmpty(addr) ? View.GONE : View.VISIBLE);
	}

	/**
	 * A postage of 0 or less hides the line.
	 */
	private void showPostage(float postage) {
		txt_postage.setText("邮费：" + postage + "元");
		txt_postage.setVisibility(postage > 0 ? View.VISIBLE : View.GONE);
	}

	private void showGoods(GoodsAdapterInfo info) {
		ArrayList<GoodsAdapterInfo> list = new ArrayList<GoodsAdapterInfo>();
		list.add(info);
		goods_lst.setAdapter(new GoodsAdapter(mContext, list));
		goods_layout.setVisibility(View.VISIBLE);
	}

	private void showExpress(ArrayList<JsonNode> express, int type) {
		// An empty list hides the whole express section.
		if (express.isEmpty()) {
			express_layout.setVisibility(View.GONE);
			return;
		}
		// Source 10 draws the read-only linked cards, without the delete icon of the editor.
		express_lst.setAdapter(new ExpressAdapter(mContext, 0, express, type, 10));
		express_layout.setVisibility(View.VISIBLE);
	}

	/** Status text, and the actions an open request allows: respond or refuse one received, cancel one sent. */
	private void showStatus() {
		int status = mReq.response_status;
		// Status 3 shows the fourth text, while values such as -1 or 7 fall back to the
		// last-resort text.
		String text = status >= 0 && status < STATUS.length ? STATUS[status] : "已失效";
		LediAccount responder = mReq.response_account;
		// The responder's nickname is appended only to an accepted status.
		if (status == ACCEPTED && responder != null && !TextUtils.isEmpty(responder.nickname))
			text += "：" + responder.nickname;
		txt_status.setText(text);
		// Only an unanswered request offers actions; request_type 3 matches neither 0 nor 1, so it
		// gets none.
		boolean open = status == NO_ACCEPTED;
		btn_respond.setVisibility(open && request_type == 0 ? View.VISIBLE : View.GONE);
		btn_refuse.setVisibility(open && request_type == 0 ? View.VISIBLE : View.GONE);
		btn_cancel.setVisibility(open && request_type == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			mContext.finish();
			break;
		case R.id.img_head:
			// The avatar opens a profile only when one account is shown.
			if (mUser != null)
				startUserDetail(mUser);
			break;
		case R.id.icon_map:
			Intent mapintent = new Intent(mContext, RequestRoutePlanMap.class);
			// Without an address the map opens with no extra.
			if (take_address != null)
				mapintent.putExtra("take_address", take_address);
			startActivity(mapintent);
			break;
		case R.id.btn_cancel:
			showOprationDialog(3001);
			break;
		case R.id.btn_respond:
			showOprationDialog(3003);
			break;
		case R.id.btn_refuse:
			showOprationDialog(3004);
			break;
		case R.id.btn_send:
			sendNewRequest();
			break;
		}
	}

	/**
	 * Passes the account's identifiers for UserDetailActivity to load the profile.
	 */
	private void startUserDetail(LediAccount account) {
		Intent intent = new Intent(mContext, UserDetailActivity.class);
		intent.putExtra("tel", account.tel);
		intent.putExtra("username", account.username);
		intent.putExtra("easemob_uid", account.easemob_uid);
		intent.putExtra("avatar_thumb", account.avatar_thumb);
		startActivity(intent);
	}

	/** Posts the new request; RequestDetail closes with result 11 once it is sent. */
	private void sendNewRequest() {
		// Posts the whole part 0 JSON, appointment wrapper included; a parse failure sends
		// nothing.
		try {
			JSONObject json = new JSONObject(newRequest);
			// The shared pairs are cleared so no parameters left from an earlier call reach the
			// query.
			mContext.nameValuePair.clear();
			String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
			mContext.addJsonRequest(1, "https://api.service.example/appointments?" + params, json, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks first, then sends the action through the activity with its code as the tag, in the
	 * shape FragmentRequestData uses; RequestDetail then calls toggleStatus.
	 */
	private void showOprationDialog(final int opration) {
		String opCn;
		String path;
		// Any code other than 3001 and 3003 takes the refuse path.
		if (opration == 3001) {
			opCn = "撤销";
			path = "https://api.service.example/appointments/%s/cancel?";
		} else if (opration == 3003) {
			opCn = "响应";
			path = "https://api.service.example/appointments/%s/respond?";
		} else {
			opCn = "拒绝";
			path = "https://api.service.example/appointments/%s/refuse?";
		}
		String id = String.valueOf(mReq.id);
		// nameValuePair is shared with the activity, so it is reset to hold only the id.
		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("id", id));
		// The id fills the %s in the path, and the id parameter is then appended as the query.
		final String url = String.format(path, id) + BaseTitleActivity.getNVPString(mContext.nameValuePair);
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(mContext, "确定" + opCn + "此请求？",
				0, R.drawable.integral_exchange_btn_sure, new IDialogCallback() {

					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						// Only the second button sends, tagged with the operation code that
						// toggleStatus switches on.
						mContext.addRequest(1, url, opration);
					}
				});
		dialog.show();
		dialog.hideEditText();
		dialog.hideImageView();
		dialog.setContextCenter();
	}
}
