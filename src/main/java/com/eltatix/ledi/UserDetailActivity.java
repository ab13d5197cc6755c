/*
 * Shows a user's profile, either someone else's or the current user's, and offers actions on it:
 * adding as a friend, following, calling, chatting, sending points, starting a delivery or
 * request, and sharing the profile as a card. initContent either parses an account passed as JSON
 * in the launching intent or asks the server for the profile by phone, QR token or username.
 * parseJsonResponse routes each reply by its request code, and showUserDetail fills the views and
 * stores accountId, tel, nick, real and avatarUrl in fields. onClick and the card-sharing flow
 * read those fields later, so most actions only work once a profile has been shown. Sharing goes
 * through a contact picker started for result, and the picked contact is sent a card message.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.slidr.Slidr;
import com.eltatix.view.slidr.model.SlidrConfig;
import com.eltatix.view.slidr.model.SlidrPosition;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * Registers itself as the click listener for every tappable view, so onClick tells them apart by
 * view id.
 */
public class UserDetailActivity extends BaseTitleActivity implements View.OnClickListener {

	/**
	 * Kept as a field so the menu item listener can dismiss the dialog it belongs to.
	 */
	private CustomDialogMenu menu;
	private ImageView set;
	private Button evaluation;
	private LinearLayout user_pay, user_focus, user_fan, user_express, user_request, user_message, user_phone;
	private GlideCircleImageView img_head;
	private ImageView add_friend;
	private Button follow;
	private LinearLayout user_tabbottom;
	/**
	 * Menu labels whose indexes match MODIFY_GROUP, SHARE_CARD and DELETE_FRIEND below, so
	 * reordering the array changes which item starts which action.
	 */
	private String[] popup = new String[] { "修改群组", "发送名片", "删除"};
	/**
	 * -1 means no profile id is known yet; the follower, fan and request handlers check for it
	 * before starting other screens.
	 */
	private int accountId = -1;
	private static final int MODIFY_GROUP = 0;
	private static final int SHARE_CARD = 1;
	private static final int DELETE_FRIEND = 2;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_user_detail;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.user_detail_title;
	}

	/**
	 * Request codes passed to addRequestGet and addRequest, which come back as the position
	 * argument of parseJsonResponse.
	 */
	private final int ADD_FRIEND = 11;
	private final int GET_DETAIL = 12;
	private final int ADD_FOLLOW = 13;
	private final int CANCEL_FOLLOW = 14;
	private String tel;
	private String qrcode;
	private String emo_uid;
	private String username;
	private String avatarUrl;
	private String nick;
	private String real;
	private String mark;
	private int accountType;
	private JsonNode data;
	private float ratingValue;
	/**
	 * Only set in initContent when no usable account extra was given, so a profile passed as JSON
	 * is never treated as the current user.
	 */
	private boolean isYourself = false;
	/**
	 * Current follow state; it picks both the follow or unfollow endpoint and the button image.
	 */
	private boolean is_follow;

	@Override
	protected void initContent() {
		set = (ImageView) findViewById(R.id.titlebar_set_btn);
		set.setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			FrameLayout fl_bg = (FrameLayout) findViewById(R.id.fl_bg);
			ImageUtil.setBackground(this, fl_bg, R.drawable.messagelist_list_bg);
			ImageView img_top = (ImageView) findViewById(R.id.img_top);
			ImageUtil.setBackground(this, img_top, R.drawable.contact_bg_top);

			tel = intent.getStringExtra("tel");
			emo_uid = intent.getStringExtra("easemob_uid");
			qrcode = intent.getStringExtra("qrtoken");
			username = intent.getStringExtra("username");
			avatarUrl = intent.getStringExtra("avatar_thumb");

			img_head = (GlideCircleImageView) findViewById(R.id.img_head);
			add_friend = (ImageView) findViewById(R.id.add_friend);
			add_friend.setOnClickListener(this);
			follow = (Button) findViewById(R.id.follow);
			follow.setOnClickListener(this);
			evaluation = (Button) findViewById(R.id.evaluation);
			evaluation.setOnClickListener(this);
			user_tabbottom = (LinearLayout) findViewById(R.id.user_tabbottom);

			// A parseable account extra shows the profile at once and returns without any network
			// request; if parsing throws, the code falls through to the server lookup below.
			String accountStr = intent.getStringExtra("account");
			if (accountStr != null) {
				try {
					JsonNode account = CommonUtil.jsonToNode(accountStr);
					data = account;
					showUserDetail(account);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			String self_username = AccountUtil.getUsername(this);
			String self_tel = AccountUtil.getTEL(this);
			// The profile counts as the user's own when either the stored username or the stored
			// phone matches the intent's value; an own profile uses the parameterless my_profile
			// endpoint.
			isYourself = self_username.equals(username) || self_tel.equals(tel);
			if (isYourself) {
				add_friend.setVisibility(View.INVISIBLE);
				follow.setVisibility(View.INVISIBLE);
				// nameValuePair is an inherited shared list, so it is cleared before each request
				// to keep earlier parameters out of the query string.
				nameValuePair.clear();
				addRequestGet("https://api.sample-host.example/chats/my_profile?" + getNVPString(nameValuePair), GET_DETAIL);
			}
			else {
				add_friend.setVisibility(View.VISIBLE);
				follow.setVisibility(View.VISIBLE);
				// Lookup key priority is phone, then QR token, then username; if all three are
				// empty no request is sent and the views keep their layout defaults.
				if (!TextUtils.isEmpty(tel)) {
					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("tel", tel));
					addRequestGet("https://api.sample-host.example/chats/profile?" + getNVPString(nameValuePair), GET_DETAIL);
				} else if (!TextUtils.isEmpty(qrcode)) {
					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("qrtoken", qrcode));
					addRequestGet("https://api.sample-host.example/chats/profile?" + getNVPString(nameValuePair), GET_DETAIL);
				} else if (!TextUtils.isEmpty(username)) {
					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("username", username));
					addRequestGet("https://api.sample-host.example/chats/profile?" + getNVPString(nameValuePair), GET_DETAIL);
				}
			}
		}
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		// The toast text is the response's "message" field, or a fixed fallback text when that
		// field is absent.
		if (!okStatus(node)) {
			CustomToast toast = new CustomToast(this, CommonUtil.getStringFieldValue(node, "message", "网络异常"),
					Toast.LENGTH_SHORT);
		} else {
			switch (position) {
			case ADD_FRIEND:
				add_friend.setVisibility(View.GONE);
				CustomToast toast = new CustomToast(this, "添加好友成功", Toast.LENGTH_SHORT);
				break;
			case GET_DETAIL:
				// The profile is the "account" child of the response data; if it is missing, data
				// becomes null and the pay and express handlers treat the profile as unavailable.
				data = getJsonData(node);
				data = data.get("account");
				if (data != null) {
					showUserDetail(data);
				}
				break;

			case ADD_FOLLOW:
				follow.setBackgroundResource(R.drawable.contact_btn_attention_cancel);
				new CustomToast(this, "成功关注对方了", Toast.LENGTH_SHORT);
				// Flips the state so the next tap on the follow button calls the opposite
				// endpoint: after a successful follow, is_follow becomes true and the next tap
				// unfollows.
				is_follow = is_follow ? false : true;
				break;
			case CANCEL_FOLLOW:
				follow.setBackgroundResource(R.drawable.contact_btn_attention_add);
				new CustomToast(this, "成功取消关注对方了", Toast.LENGTH_SHORT);
				is_follow = is_follow ? false : true;
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Reads every profile field with a default, so missing fields give empty text, -1 ids or zero
	 * counts rather than errors.
	 */
	private void showUserDetail(JsonNode data) {
		nick = CommonUtil.getStringFieldValue(data, "nickname", "");
		real = CommonUtil.getStringFieldValue(data, "realname", "");
		mark = CommonUtil.getStringFieldValue(data, "remark_name", "");
		accountId = CommonUtil.getIntFieldValue(data, "id", -1);
		username = CommonUtil.getStringFieldValue(data, "username", "");
		tel =  CommonUtil.getStringFieldValue(data, "tel", "");

		TextView txt = (TextView) findViewById(R.id.real_name);
		// Display name priority is remark name, then real name, then nickname; with remark "",
		// real "R" and nick "N" the view shows "R".
		txt.setText(TextUtils.isEmpty(mark) ? (TextUtils.isEmpty(real) ? nick : real) : mark);
		TextView txt1 = (TextView) findViewById(R.id.nick_name_value);
		txt1.setText(nick);
	
		accountType = CommonUtil.getIntFieldValue(data, "account_type", -1);
		AccountUtil.setAccountTypeDrawable(accountType, txt1);
		// Only account type 3 reveals the express layout and its divider; other types leave them
		// as the layout defines them.
		if (accountType == 3) {
			findViewById(R.id.express_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.express_divider).setVisibility(View.VISIBLE);
		}
			
		TextView txt2 = (TextView) findViewById(R.id.ledi_id_value);
		txt2.setText(username);

		// Tags are joined with a trailing space after each, so ["a","b"] becomes "a b ". When tags
		// are absent the bottom bar is hidden here, but it is set again from is_friend further
		// down.
		JsonNode tags = data.get("tags");
		if (tags != null && tags.isArray()) {
			String tags_str = "";
			for (JsonNode tag : tags) {
				tags_str += tag.getTextValue() + " ";
			}

			TextView txt3 = (TextView) findViewById(R.id.group_value);
			txt3.setText(tags_str);
		} else {
			LinearLayout user_tabbottom = (LinearLayout) findViewById(R.id.user_tabbottom);
			user_tabbottom.setVisibility(View.GONE);
		}
		user_focus = (LinearLayout) findViewById(R.id.user_focus);
		user_focus.setOnClickListener(this);
		user_fan = (LinearLayout) findViewById(R.id.user_fan);
		user_fan.setOnClickListener(this);
		// Missing counts show as "0".
		String value = String.valueOf(CommonUtil.getIntFieldValue(data, "follower_count", 0));
		TextView user_fan_num = (TextView) findViewById(R.id.user_fan_num);
		user_fan_num.setText(value);

		value = String.valueOf(CommonUtil.getIntFieldValue(data, "following_count", 0));
		TextView user_focus_num = (TextView) findViewById(R.id.user_focus_num);
		user_focus_num.setText(value);

		// A missing bio gives null, which the TextView shows as empty text.
		value = CommonUtil.getStringFieldValue(data, "bio", null);
		TextView txt3 = (TextView) findViewById(R.id.sign_value);
		txt3.setText(value);

		RatingBar ratingBar = (RatingBar) findViewById(R.id.user_star);
		ratingValue = CommonUtil.getFloatFieldValue(data, "point_level", 0.0f);
		ratingBar.setRating(ratingValue);

		avatarUrl = CommonUtil.getStringFieldValue(data, "avatar_thumb", null);
		ImageUtil.setImageUrlAndBorder(img_head, avatarUrl, R.drawable.portrait_man, R.drawable.portrait_intimate_0);
		accountId = CommonUtil.getIntFieldValue(data, "id", -1);
		// tel was already read from the profile above, so this branch only applies when that read
		// produced empty text.
		if (TextUtils.isEmpty(tel))
			tel = CommonUtil.getStringFieldValue(data, "tel", "");
		
		// Friendship decides three things: whether the add-friend button shows (also hidden for
		// the user's own profile), whether the bottom action bar shows, and whether the settings
		// button below is visible.
		boolean is_friend = CommonUtil.getBooleanFieldValue(data, "is_friend", false);
		add_friend.setVisibility(is_friend || isYourself ? View.GONE : View.VISIBLE);
		user_tabbottom.setVisibility(is_friend ? View.VISIBLE : View.GONE);

		is_follow = CommonUtil.getBooleanFieldValue(data, "is_followed", false);
		follow.setVisibility(is_follow ? View.GONE : View.VISIBLE);
		follow.setBackgroundResource(is_follow ? R.drawable.contact_btn_attention_cancel : R.drawable.contact_btn_attention_add );
		follow.setVisibility(isYourself ? View.INVISIBLE : View.VISIBLE);

		// The settings menu, including card sharing, is reachable only for friends.
		set.setVisibility(is_friend ? View.VISIBLE : View.GONE);

		user_phone = (LinearLayout) findViewById(R.id.user_phone);
		user_phone.setOnClickListener(this);
		user_pay = (LinearLayout) findViewById(R.id.user_pay);
		user_pay.setOnClickListener(this);
		user_express = (LinearLayout) findViewById(R.id.user_express);
		user_express.setOnClickListener(this);
		user_request = (LinearLayout) findViewById(R.id.user_request);
		user_request.setOnClickListener(this);
		user_message = (LinearLayout) findViewById(R.id.user_message);
		user_message.setOnClickListener(this);

		// get photos
		JsonNode pictures = data.get("goods_pictures");
		// Up to three goods pictures fill the three fixed image slots, each URL with "-thumb"
		// appended; tapping any slot opens the user's goods list.
		if (pictures != null && pictures.isArray() && pictures.size() > 0) {
			int[] netImgViews = new int[] { R.id.item_img_1, R.id.item_img_2, R.id.item_img_3 };
			int size = pictures.size();
			for (int i = 0; i < size && i < netImgViews.length; i++) {
				String url = pictures.get(i).get("url").getTextValue() + "-thumb";
				NetworkImageView item_img = (NetworkImageView) findViewById(netImgViews[i]);
				item_img.setOnClickListener(this);
				ImageUtil.setNetworkImageViewUrl(this, item_img, url);
				item_img.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_set_btn:
			showMenu();
			break;
		case R.id.add_friend:
			// Uses the same key priority as the profile lookup: phone, then QR token, then
			// username.
			if (TextUtils.isEmpty(tel) && TextUtils.isEmpty(qrcode) && TextUtils.isEmpty(username)) {
				CustomToast toast = new CustomToast(this, "抱歉,不能添加对方好友", Toast.LENGTH_SHORT);
				break;
			}
			nameValuePair.clear();
			if (!TextUtils.isEmpty(tel)) {
				nameValuePair.add(new BasicNameValuePair("tel", tel));
			} else if (!TextUtils.isEmpty(qrcode)) {
				nameValuePair.add(new BasicNameValuePair("qrtoken", qrcode));
			} else if (!TextUtils.isEmpty(username)) {
				nameValuePair.add(new BasicNameValuePair("username", username));
			}
			addRequest(2, "https://api.sample-host.example/friends/add?" + getNVPString(nameValuePair), ADD_FRIEND);
			break;
		case R.id.user_focus:
		// Both rows open the same screen and pass the tapped view id as "type", so the receiving
		// screen can tell the following list from the fan list.
		case R.id.user_fan:
			if (accountId != -1) {
				Intent follow = new Intent(this,NewFollowingActivity.class);
				follow.putExtra("id", accountId);
				follow.putExtra("type", v.getId());
				startActivity(follow);
			}
			break;
		case R.id.follow:
				if (is_follow){
				}
			// accountId fills the %s in the path; the query string appends whatever nameValuePair
			// holds from the last request that filled it.
			String url = String.format(is_follow ? "https://api.sample-host.example/accounts/%s/unfollow?" : "https://api.sample-host.example/accounts/%s/follow?", accountId);
			addRequest(1, url + getNVPString(nameValuePair), is_follow ? CANCEL_FOLLOW : ADD_FOLLOW);
			break;
		case R.id.item_img_1:
		case R.id.item_img_2:
		case R.id.item_img_3:
			startUserGoods(accountId);
			break;
		case R.id.user_phone:
			CommonUtil.debug(TAG, "call user phone = " + tel);
			// The literal text "null" is treated as a missing number, like empty text.
			if (!TextUtils.isEmpty(tel) && !tel.equals("null")) {
				Uri uri = Uri.parse("tel:" + tel);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			} else {
				CustomToast toast = new CustomToast(this, "您没有权限查看对方的电话。", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.user_pay:
			if (data != null) {
				Intent PointsExchange = new Intent(this, PointsExchangeActivity.class);
				// Passes the whole profile JSON as text, so the points screen gets every field
				// without another request.
				PointsExchange.putExtra("account", data.toString());
				startActivity(PointsExchange);
			}
			break;
		case R.id.user_express: {
			if (data == null) {
				CustomToast toast = new CustomToast(this, "该用户设置了收发限制。", Toast.LENGTH_SHORT);
			} else {
				Intent newexp = new Intent(this, ExpressNewActivity.class);
				newexp.putExtra("realname", real);
				newexp.putExtra("tel", tel);
				startActivity(newexp);
			}
		}
			break;
		case R.id.user_request: {
			if (accountId == -1) {
				CustomToast toast = new CustomToast(this, "该用户设置了请求限制。", Toast.LENGTH_SHORT);
			} else {
				Intent newReq = new Intent(this, RequestNewActivity.class);
				newReq.putExtra("type", 6);
				newReq.putExtra("id", accountId);
				newReq.putExtra("nickname", nick);
				startActivity(newReq);
			}
		}
			break;
		case R.id.user_message: {
			// When the intent gave no chat id, the local cache is searched by username; if that
			// also yields none, the chat is not opened.
			if (TextUtils.isEmpty(emo_uid) || emo_uid.equals("null")) {
				JsonNode account = LocalCacheDB.getInstance(this).getAccountWithUserName(this, username);
				CommonUtil.debug(TAG, "send msg username = " + username + ", account = " + account);
				if (account != null)
					emo_uid = account.get("easemob_uid").getTextValue();
				if (TextUtils.isEmpty(emo_uid) || emo_uid.equals("null")) {
					CustomToast toast = new CustomToast(this, "该用户设置了联络限制。", Toast.LENGTH_SHORT);
					break;
				}
			}
			Intent chat = new Intent(this, ChatActivity.class);
			chat.putExtra("userId", emo_uid);
			chat.putExtra("nickname", nick);
			chat.putExtra("avatar_thumb", avatarUrl);
			chat.putExtra("username", username);
			chat.putExtra("account_id", accountId);
			chat.putExtra("tel", tel);
			chat.putExtra("point_level", ratingValue);
			startActivity(chat);
		}
			break;
		}
	}

	private void startUserGoods(int accountId) {
		Intent intent = new Intent(this, UserGoodsActivity.class);
		// The account id is passed as a string; an unloaded profile sends "-1".
		intent.putExtra("account_id", String.valueOf(accountId));
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only answers from the contact picker count: result code 11 together with request code
		// 1013, which startSelectContact uses.
		if (resultCode == 11 && data != null) {
			switch (requestCode) {
			case 1013: {
				String friendid = data.getStringExtra("userId");
				shareCardWith(friendid);
			}
				break;
			}
		}
	}

	private void shareCardWith(String friendid) {
		CommonUtil.debug(TAG, "shareCardWith friendid = " + friendid);
		// The card is sent in the friend's conversation, which getConversation makes if needed.
		if (friendid != null) {
			EMConversation conversation = EMChatManager.getInstance().getConversation(friendid);
			if (conversation != null) {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				message.setReceipt(friendid);
				TextMessageBody txtBody = new TextMessageBody("");
				// The card message carries an empty text body and stores the profile in
				// attributes: the phone number as the card id and the rating as text, so 4.5 is
				// sent as "4.5".
				message.setAttribute("msg_ext_type", Consts.MSG_EXT_TYPE_CARD);
				message.setAttribute("msg_ext_card_id", tel);
				message.setAttribute("msg_ext_card_avatar", avatarUrl);
				message.setAttribute("msg_ext_card_name", real == null ? nick : real);
				message.setAttribute("msg_ext_card_type", accountType);
				message.setAttribute("msg_ext_card_star", String.valueOf(ratingValue));
				message.addBody(txtBody);
				// Sent with a null callback, so this screen is never told whether delivery
				// succeeded.
				EMChatManager.getInstance().sendMessage(message, null);
			}
		}
	}

	private void startSelectContact() {
		CommonUtil.debug(TAG, "startSelectContact");
		Intent contacts = new Intent(this, ContactsActivity.class);
		// Opens the contact list with type 14 for result, so the picked contact comes back through
		// onActivityResult as request 1013.
		contacts.putExtra("type", 14);
		startActivityForResult(contacts, 1013);
	}

	private void showMenu() {
		ArrayList<String> items = new ArrayList<String>();
		for (String pop : popup) {
			items.add(pop);
		}
		menu = new CustomDialogMenu(this, items, menuItemClick);
		menu.show();
	}

	/**
	 * Only the SHARE_CARD position starts an action; every tap, handled or not, dismisses the menu
	 * afterwards.
	 */
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));
			switch (position) {
			case SHARE_CARD:
				startSelectContact();
				break;
			default:
				break;
			}
			menu.dismiss();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the user close the screen by sliding from the left edge, within a 60 dp touch area.
		SlidrConfig config = new SlidrConfig.Builder()
				.position(SlidrPosition.LEFT)
				.touchSize(CommonUtil.dp(60))
						.build();
		Slidr.attach(this, config);
	}
}
