/*
 * Keeps the account's settings in local preferences through CommonUtil and, for the account-level
 * ones, also pushes each change to the server. Each setter for a synced key first builds a PUT
 * request through addRequest or addRequestWithTags and then writes the value locally, so the local
 * value is stored whatever the server answers. Integer settings with a group option also keep a
 * list of tag ids, saved as an array string by setTags and read back by getTags. The plain
 * settings near the end stay on the device and send nothing.
 */
package com.eltatix.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class PrefUtil {

	private static final String TAG = "Wheel365--Ledi--" + PrefUtil.class.getSimpleName();

	/**
	 * Values of an integer setting that mean a chosen group, and the only values for which a
	 * setter stores its tag list: setReqScope checks GROUP_SCOPE, while the visibility setters
	 * check GROUP_SELECTED.
	 */
	private static final int GROUP_SCOPE = 2;
	private static final int GROUP_SELECTED = 4;

	/**
	 * Server-side parameter name for a key: String.format(PREF_SETTING, "request_remind") gives
	 * "account_setting[request_remind]".
	 */
	private static final String PREF_SETTING = "account_setting[%s]";
	// 私信接收
	public static final String PREF_REQ_ACCEPT = "request_acceptable";
	// 消息免扰
	public static final String PREF_MGS_REMIND = "message_remind";
	// 请求提醒
	public static final String PREF_REQ_REMIND = "request_remind";
	// 运单提醒
	public static final String PREF_EXP_REMIND = "order_remind";
	// 消息提醒
	public static final String PREF_MSG_REMIND = "chat_remind";
	// 市场行情提醒
	public static final String PREF_MKT_REMIND = "goods_remind";
	// 账户保护
	public static final String PREF_ACCOUNT_PROTECTED = "pref_account_protect";
	// 不让搜索到
	public static final String PREF_SCH_VISIBLE = "search_visible";
	// 通过验证添加
	public static final String PREF_FRD_VERIFY = "friend_verify";
	// 发现朋友
	public static final String PREF_FRD_RECOMMEND = "friend_recommend";
	// 我接受的请求类型
	public static final String PREF_REQ_TYPE = "request_type";
	// 我发出的请求范围
	public static final String PREF_REQ_SCOPE = "request_scope";
	/**
	 * Each *_TAGS key holds the tag ids for the setting above it, stored as text such as "[3, 7]";
	 * getters look keys up by exact string, so renaming a key leaves earlier stored values unread.
	 */
	public static final String PREF_REQ_SCOPE_TAGS = "request_scope_tags";
	// 真实姓名可见性
	public static final String PREF_REAL_VISIBLE = "realname_visible";
	public static final String PREF_REAL_VISIBLE_TAGS = "realname_visible_tags";
	// 联系电话可见性
	public static final String PREF_TEL_VISIBLE = "telphone_visible";
	public static final String PREF_TEL_VISIBLE_TAGS = "telphone_visible_tags";
	// 地址可见性
	public static final String PREF_ADDR_VISIBLE = "address_visible";
	public static final String PREF_ADDR_VISIBLE_TAGS = "address_visible_tags";
	// 粉丝可见性
	public static final String PREF_FOL_VISIBLE = "follows_visible";
	public static final String PREF_FOL_VISIBLE_TAGS = "follows_visible_tags";
	// 浏览量可见性
	public static final String PREF_VIEW_VISIBLE = "goods_view";
	public static final String PREF_VIEW_VISIBLE_TAGS = "goods_view_tags";
	// 评论量可见性
	public static final String PREF_COMM_VISIBLE = "goods_comment";
	public static final String PREF_COMM_VISIBLE_TAGS = "goods_comment_tags";
	// 分享量可见性
	public static final String PREF_SHARE_VISIBLE = "goods_share";
	public static final String PREF_SHARE_VISIBLE_TAGS = "goods_share_tags";

	// Settings
	public static final String PREF_SUMMARY = "pref_summary";
	public static final String PREF_SOUND = "pref_sound";
	public static final String PREF_VIBRATE = "pref_vibrate";
	public static final String PREF_AUTO_CHECK = "pref_auto_check_update";
	public static final String PREF_TO_MARKET = "pref_to_market";
	public static final String PREF_SOUND_SEL = "pref_sound_sel";
	public static final String PREF_IS_PROTECTED = "is_protected";
	public static final String PREF_ARROUND_VISIABLE = "arround_visiable";

	// 私信接收
	public static boolean isReqAccept(Context context) {
		// Every getter falls back to false, or to 0 for integers, when the key was never stored.
		return CommonUtil.getPrefBoolean(context, PREF_REQ_ACCEPT, false);
	}

	public static void setReqAccept(Context context, boolean accept) {
		// The request is queued before the local write but runs asynchronously, so the local value
		// is saved even if the server call later fails or is dropped for lack of network.
		addRequest(PREF_REQ_ACCEPT, accept);
		CommonUtil.putPrefBoolean(context, PREF_REQ_ACCEPT, accept);
	}

	// 消息免扰
	public static boolean isNoDisturb(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_MGS_REMIND, false);
	}

	public static void setNoDisturb(Context context, boolean no_disturb) {
		addRequest(PREF_MGS_REMIND, no_disturb);
		CommonUtil.putPrefBoolean(context, PREF_MGS_REMIND, no_disturb);
	}

	// 请求提醒
	public static boolean isReqRemind(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_REQ_REMIND, false);
	}

	public static void setReqRemind(Context context, boolean remind) {
		addRequest(PREF_REQ_REMIND, remind);
		CommonUtil.putPrefBoolean(context, PREF_REQ_REMIND, remind);
	}

	// 运单提醒
	public static boolean isExpRemind(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_EXP_REMIND, false);
	}

	// 消息提醒
	public static boolean isMsgRemind(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_MSG_REMIND, false);
	}

	// 行情提醒
	public static boolean isMktRemind(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_MKT_REMIND, false);
	}

	public static void setExpRemind(Context context, boolean remind) {
		addRequest(PREF_EXP_REMIND, remind);
		CommonUtil.putPrefBoolean(context, PREF_EXP_REMIND, remind);
	}

	public static void setMsgRemind(Context context, boolean remind) {
		addRequest(PREF_MSG_REMIND, remind);
		CommonUtil.putPrefBoolean(context, PREF_MSG_REMIND, remind);
	}

	public static void setMktRemind(Context context, boolean remind) {
		addRequest(PREF_MKT_REMIND, remind);
		CommonUtil.putPrefBoolean(context, PREF_MKT_REMIND, remind);
	}

	// 账户保护
	public static boolean isAccountProtect(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_ACCOUNT_PROTECTED, false);
	}

	public static void setAccountProtect(Context context, boolean isProtect) {
		addRequest(PREF_ACCOUNT_PROTECTED, isProtect);
		CommonUtil.putPrefBoolean(context, PREF_ACCOUNT_PROTECTED, isProtect);
	}

	// 不让搜索到
	public static boolean isCanSearch(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_SCH_VISIBLE, false);
	}

	public static void setCanSearch(Context context, boolean canSearched) {
		addRequest(PREF_SCH_VISIBLE, canSearched);
		CommonUtil.putPrefBoolean(context, PREF_SCH_VISIBLE, canSearched);
	}

	// 通过验证添加
	public static boolean isFrdVerify(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_FRD_VERIFY, false);
	}

	public static void setFrdVerify(Context context, boolean verify) {
		addRequest(PREF_FRD_VERIFY, verify);
		CommonUtil.putPrefBoolean(context, PREF_FRD_VERIFY, verify);
	}

	// 发现朋友
	public static boolean isFrdRecommend(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_FRD_RECOMMEND, false);
	}

	public static void setFrdRecommend(Context context, boolean recommend) {
		addRequest(PREF_FRD_RECOMMEND, recommend);
		CommonUtil.putPrefBoolean(context, PREF_FRD_RECOMMEND, recommend);
	}

	// 接受的请求类型
	public static int getReqType(Context context) {
		return CommonUtil.getPrefInt(context, PREF_REQ_TYPE, 0);
	}

	/**
	 * Request type has no tag list, so it goes through the plain single-pair addRequest.
	 */
	public static void setReqType(Context context, int reqType) {
		addRequest(PREF_REQ_TYPE, reqType);
		CommonUtil.putPrefInt(context, PREF_REQ_TYPE, reqType);
	}

	// 发出的请求范围
	public static int getReqScope(Context context) {
		return CommonUtil.getPrefInt(context, PREF_REQ_SCOPE, 0);
	}

	public static void setReqScope(Context context, int reqScope,
			ArrayList<Integer> tags) {
		// Tags are sent to the server whenever reqScope is 2 or 4 (see addRequestWithTags), but
		// stored locally only when it equals GROUP_SCOPE; for any other value the earlier stored
		// tags stay as they were.
		addRequestWithTags(PREF_REQ_SCOPE, reqScope, tags);
		CommonUtil.putPrefInt(context, PREF_REQ_SCOPE, reqScope);
		if (reqScope == GROUP_SCOPE) {
			setReqScopeTags(context, tags);
		}
	}

	/**
	 * Reads the text written by setTags and parses it as a JSON array of ints, so "[3, 7]" gives
	 * [3, 7]. On a parse error it returns an empty or partial list holding the ids read before the
	 * failing element.
	 */
	private static ArrayList<Integer> getTags(Context context, String key) {
		String tags_str = CommonUtil.getPrefString(context, key, "");
		ArrayList<Integer> values = null;
		if (TextUtils.isEmpty(tags_str)) {
			// Returns null, not an empty list, when nothing was stored, so callers must check for
			// null before iterating.
			return values;
		} else {
			values = new ArrayList<Integer>();
		}
		try {
			JSONArray json_tags = new JSONArray(tags_str);
			Integer value;
			for (int i = 0; i < json_tags.length(); i++) {
				value = json_tags.getInt(i);
				values.add(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Writes the list with ArrayList.toString, whose form "[3, 7]" is one getTags can parse back.
	 * A null or empty list writes nothing, so this cannot clear a stored list.
	 */
	private static void setTags(Context context, String key,
			ArrayList<Integer> value) {
		if (value != null) {
			int size = value.size();
			if (size > 0) {
				HashSet<String> values = new HashSet<String>();
				for (Integer v : value) {
					values.add(String.valueOf(v));
				}
				// The stored text keeps the order and any duplicates of the input list.
				CommonUtil.putPrefString(context, key, value.toString());
			}
		}
	}

	public static ArrayList<Integer> getReqScopeTags(Context context) {
		return getTags(context, PREF_REQ_SCOPE_TAGS);
	}

	public static void setReqScopeTags(Context context, ArrayList<Integer> value) {
		setTags(context, PREF_REQ_SCOPE_TAGS, value);
	}

	public static int getRealVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_REAL_VISIBLE, 0);
	}

	public static void setRealVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_REAL_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_REAL_VISIBLE, visibility);
		// Visibility settings keep tags locally only for GROUP_SELECTED (4); a value of 2 still
		// sends tags to the server but stores none here.
		if (visibility == GROUP_SELECTED) {
			setRealVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getRealVisibleTags(Context context) {
		return getTags(context, PREF_REAL_VISIBLE_TAGS);
	}

	public static void setRealVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_REAL_VISIBLE_TAGS, value);
	}

	// 联系电话可见性
	public static int getTelVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_TEL_VISIBLE, 0);
	}

	public static void setTelVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_TEL_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_TEL_VISIBLE, visibility);
		if (visibility == GROUP_SELECTED) {
			setTelVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getTelVisibleTags(Context context) {
		return getTags(context, PREF_TEL_VISIBLE_TAGS);
	}

	public static void setTelVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_TEL_VISIBLE_TAGS, value);
	}

	// 地址可见性
	public static int getAddrVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_ADDR_VISIBLE, 0);
	}

	public static void setAddrVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_ADDR_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_ADDR_VISIBLE, visibility);
		// This setter also checks tags for null before storing them, while setTags itself ignores
		// a null list as well.
		if (visibility == GROUP_SELECTED && tags != null) {
			setAddrVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getAddrVisibleTags(Context context) {
		return getTags(context, PREF_ADDR_VISIBLE_TAGS);
	}

	public static void setAddrVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_ADDR_VISIBLE_TAGS, value);
	}

	// 粉丝可见性
	public static int getFolVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_FOL_VISIBLE, 0);
	}

	public static void setFolVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_FOL_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_FOL_VISIBLE, visibility);
		if (visibility == GROUP_SELECTED) {
			setFolVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getFolVisibleTags(Context context) {
		return getTags(context, PREF_FOL_VISIBLE_TAGS);
	}

	public static void setFolVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_FOL_VISIBLE_TAGS, value);
	}

	// 浏览量可见性
	public static int getViewVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_VIEW_VISIBLE, 0);
	}

	public static void setViewVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_VIEW_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_VIEW_VISIBLE, visibility);
		if (visibility == GROUP_SELECTED) {
			setViewVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getViewVisibleTags(Context context) {
		return getTags(context, PREF_VIEW_VISIBLE_TAGS);
	}

	public static void setViewVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_VIEW_VISIBLE_TAGS, value);
	}

	// 评论量可见性
	public static int getCommVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_COMM_VISIBLE, 0);
	}

	public static void setCommVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_COMM_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_COMM_VISIBLE, visibility);
		if (visibility == GROUP_SELECTED) {
			setCommVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getCommVisibleTags(Context context) {
		return getTags(context, PREF_COMM_VISIBLE_TAGS);
	}

	public static void setCommVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_COMM_VISIBLE_TAGS, value);
	}

	// 分享量可见性
	public static int getShareVisible(Context context) {
		return CommonUtil.getPrefInt(context, PREF_SHARE_VISIBLE, 0);
	}

	public static void setShareVisible(Context context, int visibility,
			ArrayList<Integer> tags) {
		addRequestWithTags(PREF_SHARE_VISIBLE, visibility, tags);
		CommonUtil.putPrefInt(context, PREF_SHARE_VISIBLE, visibility);
		if (visibility == GROUP_SELECTED) {
			setShareVisibleTags(context, tags);
		}
	}

	public static ArrayList<Integer> getShareVisibleTags(Context context) {
		return getTags(context, PREF_SHARE_VISIBLE_TAGS);
	}

	public static void setShareVisibleTags(Context context,
			ArrayList<Integer> value) {
		setTags(context, PREF_SHARE_VISIBLE_TAGS, value);
	}

	// Settings
	public static boolean isSummary(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_SUMMARY, false);
	}

	public static void setSummary(Context context, boolean summary) {
		CommonUtil.putPrefBoolean(context, PREF_SUMMARY, summary);
	}

	public static boolean isSound(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_SOUND, false);
	}

	public static void setSound(Context context, boolean sound) {
		CommonUtil.putPrefBoolean(context, PREF_SOUND, sound);
	}

	public static boolean isVibrate(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_VIBRATE, false);
	}

	public static void setVibrate(Context context, boolean isVibrate) {
		CommonUtil.putPrefBoolean(context, PREF_VIBRATE, isVibrate);
	}

	public static boolean isAutoCheck(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_AUTO_CHECK, false);
	}

	public static void setAutoCheck(Context context, boolean isAutoCheck) {
		CommonUtil.putPrefBoolean(context, PREF_AUTO_CHECK, isAutoCheck);
	}

	public static boolean isToMarket(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_TO_MARKET, false);
	}

	public static void setToMarket(Context context, boolean toMarket) {
		CommonUtil.putPrefBoolean(context, PREF_TO_MARKET, toMarket);
	}

	/**
	 * PREF_IS_PROTECTED is a separate, local-only key from PREF_ACCOUNT_PROTECTED, so setting one
	 * leaves the other unchanged.
	 */
	public static boolean isProtected(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_IS_PROTECTED, false);
	}

	public static void setIsProtected(Context context, boolean is_protected) {
		CommonUtil.putPrefBoolean(context, PREF_IS_PROTECTED, is_protected);
	}

	public static boolean isArroundVisiable(Context context) {
		return CommonUtil.getPrefBoolean(context, PREF_ARROUND_VISIABLE, false);
	}

	public static void setArroundVisiable(Context context, boolean is_visiable) {
		CommonUtil.putPrefBoolean(context, PREF_ARROUND_VISIABLE, is_visiable);
	}

	/**
	 * Wraps one setting in a single-pair list, so (PREF_REQ_REMIND, true) becomes
	 * account_setting[request_remind]=true; String.valueOf turns booleans into "true" or "false"
	 * and ints into decimal text.
	 */
	private static void addRequest(String key, Object value) {
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair(String.format(PREF_SETTING, key),
				String.valueOf(value)));
		addRequest(nvp);
	}

	/**
	 * Adds the value pair, then for value 2 or 4 one pair per tag under a repeated name ending in
	 * []. For key request_scope, value 2 and tags [3, 7] the pairs are
	 * account_setting[request_scope]=2, account_setting[request_scope_tags][]=3 and
	 * account_setting[request_scope_tags][]=7. The literals equal GROUP_SCOPE and GROUP_SELECTED
	 * and are tested for every key; a null tags list sends only the value pair.
	 */
	private static void addRequestWithTags(String key, int value,
			ArrayList<Integer> tags) {
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair(String.format(PREF_SETTING, key), String
				.valueOf(value)));
		if ((value == 2 || value == 4) && tags != null) {
			String key_tags = String.format(PREF_SETTING, key + "_tags") + "[]";
			for (Integer tag : tags) {
				nvp.add(new BasicNameValuePair(key_tags, String.valueOf(tag)));
			}
		}
		addRequest(nvp);
	}

	/**
	 * Turns the pairs into a query string and sends a PUT through VolleyUtil with the shared
	 * listeners; an empty list sends nothing. The caller's list is changed, since the auth_token
	 * pair from Consts.CURRENT_USER_TOKEN is appended to it before encoding.
	 */
	public static void addRequest(ArrayList<NameValuePair> nvp) {
		CommonUtil.debug(TAG, "addRequest nvp = " + nvp);
		if (nvp.size() == 0) {
			return;
		}
		String path = "https://api.settings.example/account/setting?";
		nvp.add(new BasicNameValuePair("auth_token", Consts.CURRENT_USER_TOKEN));
		// Parameters, auth token included, go in the URL rather than a body, form-encoded as
		// UTF-8.
		path += URLEncodedUtils.format(nvp, "utf-8");
		StringRequest request = new StringRequest(Method.PUT, path, listener(),
				errorListener());
		// Uses the application context, so this works from code with no Activity at hand; if
		// VolleyUtil finds no connection the request is dropped after a toast, with no retry.
		VolleyUtil.addToRequestQueue(LediApplication.getInstance(), request);
	}

	/**
	 * Errors only reach the user as a long toast; the local value the setter wrote is not rolled
	 * back.
	 */
	private static Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.makeText(LediApplication.getInstance(), "未能保存设置到服务器，请坚持您的网络。",
						Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Success only logs the response body; nothing is read from it.
	 */
	private static Response.Listener<String> listener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					CommonUtil.debug(TAG,
							"save pref to server success : " + response);
				}
			}
		};
	}
}
