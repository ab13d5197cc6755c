/*
 * Renders request cards from a list of ReqList items and reports user actions to a Handler as
 * Message codes rather than acting on them itself. getView clears each recycled row, then fills it
 * from the item at that position. Items with request_to are described by their recipients or match
 * conditions, and the others by request_from. getCount pads the list to at least six cards, so
 * trailing positions render blank, and an empty list shows a placeholder on the first card. The
 * long-press position is shared state: the menu listener reads it to choose the item, and
 * removeData and the toggle methods apply the change to that item and reset the position to -1.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.ledi.data.ReqCondition;
import com.eltatix.ledi.data.ReqList;
import com.eltatix.ledi.data.ReqTo;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class ReqDataAdapter extends ArrayAdapter<ReqList> {
	private static final String TAG = ReqDataAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	// Backs getCount, getItem and the toggles, and is replaced by setData.
	public ArrayList<ReqList> mData;
	private Handler myhand;
	// Index into mData of the item the long-press menu acts on; -1 means no item is selected, and
	// every toggle and removeData resets it to this value.
	private int mnuLongPressPosition = -1;
	// Id of the item most recently acted on, written by the click listeners just before they send
	// a message.
	private int reqid = -1;
	private int reqType = -1;
	// Copied from the selected item when a menu entry is clicked. The chosen message codes depend
	// on them, and sendBlackMessage reads toBlackState.
	private boolean topState,quietState,toBlackState;
	private Context mContext;
	private static final int MAGIC_EMPTY_CARDS_COUNT = 6;// magic number, the
															// limit of empty
															// cards
	private static final int NO_ACCEPTED = 0;
	// ACCEPTED through REFUSE, together with NO_ACCEPTED above, are the response_status values
	// that setAction and the block check compare against. Any other value falls to setAction's
	// default case.
	private static final int ACCEPTED = 1;
    private static final int CANCELED = 2;
    private static final int EXPIRED = 3;
    private static final int REFUSE = 4;

	public ReqDataAdapter(Context context, int textViewResourceId,
			ArrayList<ReqList> data, Handler _hand, int type) {
		super(context, textViewResourceId, data);
		mData = data;
		myhand = _hand;
		mInflater = LayoutInflater.from(context);
		reqType = type;
		mContext = context;
	}

	// Reports the real data rather than the padded card count, so an empty list counts as empty
	// even though getCount returns six.
	@Override
	public boolean isEmpty() {
		return (mData == null || mData.isEmpty());
	}
	
	// Real item count, unlike getCount, which pads.
	public int getDataSize() {
		return mData == null ? 0 : mData.size();
	}

	// Null gives 0 cards, an empty list gives 6, three items give 6, and eight items give 8.
	@Override
	public int getCount() {
		int cards_count = 0;
		if (mData == null) {
			cards_count = 0;
		} else if (mData.isEmpty()) {
			cards_count = MAGIC_EMPTY_CARDS_COUNT;
		} else {
			cards_count = mData.size() >= MAGIC_EMPTY_CARDS_COUNT ? mData
					.size() : MAGIC_EMPTY_CARDS_COUNT;
		}
		return cards_count;
	}

	private static class ViewHolder {
		TextView txt_user, txt_valid_time, txt_content, txt_time;
		GlideCircleImageView img_head;
		ImageView img_alarm, img_new, img_top, img_divider,btn_action,img_nothing,img_top_nothing,img_shadow;
		RelativeLayout request_item;
		LinearLayout mnu_longpress;
	}

	// Shared by all four long-press menu entries. It acts on mnuLongPressPosition rather than on
	// the row that was clicked, and it does nothing while that position is -1. Stick sends 105
	// when the item is already topped and 104 otherwise, quiet sends 103 or 102 in the same way,
	// and delete sends 106. The ids of items with a negative id are never sent.
	private OnClickListener itemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mnuLongPressPosition >= 0) {
				ReqList node = getItem(mnuLongPressPosition);
				reqid = node.id;
				if (reqid >= 0) {
					topState = node.is_toped;
					quietState = node.is_quiet;
					toBlackState = node.is_black;
					int id = v.getId();
					switch (id) {
					case R.id.txt_stick:
						sendMessage(topState ? 105 : 104,reqid);
						break;
					case R.id.txt_delete:
						sendMessage(106,reqid);
						break;
					case R.id.txt_quiet:
						sendMessage(quietState ? 103 : 102,reqid);
						break;
					case R.id.txt_toblack:
						if (reqType == 1) {
							if (node.response_status == ACCEPTED && node.response_account != null) {//only respond accepted, we can block someone
								sendBlackMessage(node.response_account);
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommonUtil.debug(TAG, "getView position = " + position);
		ImageUtil.unbindDrawables(convertView);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_request_row, null);
			holder = new ViewHolder();
			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_valid_time = (TextView) convertView
					.findViewById(R.id.txt_valid_time);
			holder.txt_content = (TextView) convertView
					.findViewById(R.id.txt_content);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img_alarm = (ImageView) convertView
					.findViewById(R.id.img_alarm);
			holder.img_new = (ImageView) convertView.findViewById(R.id.img_new);
			holder.img_top = (ImageView) convertView.findViewById(R.id.img_top);
			holder.img_divider = (ImageView) convertView
					.findViewById(R.id.img_divider);
			holder.img_nothing = (ImageView) convertView
					.findViewById(R.id.img_nothing);
			holder.btn_action = (ImageView) convertView
					.findViewById(R.id.btn_action);
			holder.img_head = (GlideCircleImageView) convertView
					.findViewById(R.id.img_head);
			holder.request_item = (RelativeLayout) convertView
					.findViewById(R.id.request_item);
			holder.img_top_nothing = (ImageView) convertView.findViewById(R.id.img_top_nothing);
			holder.img_shadow = (ImageView) convertView.findViewById(R.id.img_shadow);
			holder.mnu_longpress = (LinearLayout) convertView
					.findViewById(R.id.mnu_longpress);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every view is reset before it is filled because rows are recycled. Padding cards and an
		// empty list keep this blank state. img_top_nothing keeps its space only on the first
		// card.
		holder.img_top_nothing.setVisibility((position == 0) ? View.INVISIBLE : View.GONE);
		holder.img_top_nothing.setBackgroundDrawable(null);
		holder.img_nothing.setVisibility(View.GONE);
		holder.img_new.setVisibility(View.INVISIBLE);
		holder.txt_content.setText("");
		holder.txt_user.setText("");
		holder.txt_user.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.mnu_longpress.setVisibility(View.GONE);
		holder.img_divider.setVisibility(View.INVISIBLE);
		holder.txt_valid_time.setText("");
		holder.txt_valid_time.setVisibility(View.VISIBLE);
		holder.txt_time.setText("");
		holder.img_alarm.setVisibility(View.INVISIBLE);
		holder.img_head.setVisibility(View.INVISIBLE);
		holder.btn_action.setVisibility(View.INVISIBLE);
		// getCount returns 0 for a null list, so a row is only bound once a list exists.
		if (mData.isEmpty()) {
			if (position == 0) {
				holder.img_nothing
						.setImageResource((reqType == 0) ? R.drawable.request_sent_nothing
								: R.drawable.request_received_nothing);
				holder.img_nothing.setVisibility(View.VISIBLE);
			}
		} else {
			// Positions at or past the data size are padding cards and stay blank.
			if (position >= mData.size()) {
				holder.mnu_longpress.setVisibility(View.GONE);
			} else {
				final ReqList node = getItem(position);
				if (node != null) {
					String name = "";
					String avatar = "";
					int account_type = -1;
					int defaulticon = R.drawable.portrait_man;
					ReqTo td = node.request_to;
					holder.img_divider.setVisibility(View.VISIBLE);
					holder.img_head.setVisibility(View.VISIBLE);
					if (td != null) {
						int account_count = td.accounts_count;
						ArrayList<LediAccount> accounts = td.accounts;
						ReqCondition conditions = td.conditions;
						// Nicknames are joined with commas, and account_count falls back to the
						// list size when it is 0. For example, two accounts A and B with
						// accounts_count 5 give "A,B等5人" and the team icon. A count of 1 uses that
						// account's avatar and type.
						if (accounts != null && accounts.size() > 0)// accounts 非空时，显示其昵称
						{
							int size = accounts.size();
							account_count = account_count == 0 ? size : account_count;
							for (int i = 0; i < size; i++)//将所有昵称拼成1个String
							{
								LediAccount account = accounts.get(i);
								name += account.nickname;//昵称
								if (i < size - 1) 
								{
									name += ",";
								}
							}
							if (account_count > 1) 
							{
								avatar = "";
								defaulticon = R.drawable.portrait_team;
							} else if (account_count == 1) 
							{
								LediAccount account = accounts.get(0);
								avatar = account.avatar_thumb;//头像
								account_type = account.account_type;
							}
							if (account_count > size) 
							{
								name += "等" + account_count + "人";//名字后加上num of people
							}
						} else if (conditions != null) {// accounts中没有，取conditions
							//根据 conditions 的参数，显示此请求的 condition
							int distance = conditions.distance;
							if (distance == -1) {
								name += "1000米内";
							} else {
								name += distance + "米内";
							}
							if (conditions.identity != null) {
								for (int identity:conditions.identity) {
									name = setIdentity(name, identity);
									name += "/";
								}
							} else {
								name += "身份不限";
							}
							switch (conditions.star_level) {
							case 3:
								name += "(3星";
								
								break;
							case 4:
								name += "(4星";
								break;
							case 5:
								name += "(5星";
								break;
							default:
								break;
							}
							if (conditions.gender != -1) {
								if (name.indexOf("星") != -1) {
									name += ",";
								} else {
									name += "(";
								}
							} else if (name.indexOf("星") != -1) {
								name += ")";
							}
							switch (conditions.gender) {
							case 0:
								name += "女)";
								break;
							case 1:
								name += "男)";
								break;
							default:
								break;
							}
							defaulticon = R.drawable.portrait_team;
							avatar = "";
						}
						// The click reads the captured item rather than the position, and it sends
						// 100 with the item's id only while response_status is 0.
						holder.btn_action.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								reqid = node.id;
								switch (node.response_status) {
								case 0:
									sendMessage(100,reqid);
									break;
								default:
									break;
								}

							}
						});
					} else {
						// The listener is attached only when a Handler exists. It sends 101 for
						// items whose response_status is 0.
						if (myhand != null) {
							holder.btn_action.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									reqid = node.id;
									switch (node.response_status) {
									case 0:
										sendMessage(101,reqid);
										break;
									default:
										break;
									}

								}
							});
						}
						LediAccount account = node.request_from;
						account_type = account.account_type;
						avatar = account.avatar_thumb;//头像
						name = account.nickname;//昵称
						defaulticon = account.gender == 0 ? R.drawable.portrait_man
								: R.drawable.portrait_man;// 用户未传过头像 显示的缺省头像
					}
					holder.txt_time.setText(CommonUtil.timeCompare(node.created_at, 2));
					// Flag 0 marks rows with request_to and 1 the others. setAction only uses it
					// to choose the button image for status 0.
					setAction(td == null ? 1 : 0, node.response_status,
							holder.btn_action, holder.txt_valid_time);
					holder.txt_user.setText(name);
					AccountUtil.setAccountTypeDrawable(account_type, holder.txt_user);
					holder.txt_valid_time.setText(getTimeStr(node.expires_at));
					holder.txt_content.setText(node.description);
					// The new marker shows only for read_status 0, and the alarm's selected state
					// mirrors is_quiet.
					holder.img_new.setVisibility(node.read_status == 0 ? View.VISIBLE : View.INVISIBLE);
					holder.img_top.setVisibility(node.is_toped ? View.VISIBLE : View.INVISIBLE);
					holder.img_alarm.setSelected(node.is_quiet);
					holder.img_alarm.setVisibility(View.VISIBLE);
					ImageUtil.setImageUrlAndBorder(holder.img_head, avatar, defaulticon, R.drawable.portrait_intimate_0);
					ImageUtil.setBackground(mContext.getResources(), holder.request_item, R.drawable.request_bg_listcard);
					// The menu entries are rebound on every bind, but they act on the selected
					// position and not necessarily on this row.
					TextView rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_quiet);
					rl_item.setOnClickListener(itemClick);
					rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_stick);
					rl_item.setOnClickListener(itemClick);
					rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_delete);
					rl_item.setOnClickListener(itemClick);
					rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_toblack);
					rl_item.setOnClickListener(itemClick);
				}
			}
		}
		return convertView;
	}

	// Sets the action button image for the response status; unknown statuses use the failed image,
	// and only CANCELED hides the validity text, which getView shows again on every bind.
	private void setAction(int flag,int status, ImageView img,TextView txt) {
		// For NO_ACCEPTED, flag 0 shows the revoke button and any other flag shows the receive
		// button.
		switch (status) {
		case NO_ACCEPTED:
			img.setImageResource((flag == 0) ? R.drawable.request_btn_revoke
					: R.drawable.request_btn_receive);
			break;
		case ACCEPTED:
			img.setImageResource(R.drawable.request_btn_received);
			break;
		case CANCELED:
			img.setImageResource(R.drawable.request_btn_revoked);
			txt.setVisibility(View.INVISIBLE);
			break;
		case EXPIRED:
			img.setImageResource(R.drawable.request_btn_failed);
			break;
		case REFUSE:
			img.setImageResource(R.drawable.request_btn_refused);
			break;
		default:
			img.setImageResource(R.drawable.request_btn_failed);
			break;
		}
		img.setVisibility(View.VISIBLE);
	}
	
	// Accounts with id -1 are skipped. The code is 108 when the selected item is already blacked
	// and 107 otherwise, using the flag that itemClick copied just before this call.
	private void sendBlackMessage(LediAccount node) {
		int accountId = node.id;
		if (accountId != -1) {
			sendMessage(toBlackState ? 108 : 107,accountId);
		}
	}

	// Returns null for an empty string, for one shorter than 18 characters, for one without a
	// colon, or when parsing fails. Otherwise it returns the remaining time, which is read in the
	// device's default time zone.
	public String getTimeStr(String expires_at) {
		String result = null;
		if (expires_at.isEmpty()) {
			return result;
		}
		if (expires_at.length() < 18 || expires_at.indexOf(":")== -1)
		{
			return result;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
        try {
            date = formatter.parse(expires_at);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
		if (date == null) {
			return result;
		}

		Calendar rightNow = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long calm = cal.getTimeInMillis();
		long rm = rightNow.getTimeInMillis();
		// The difference is in milliseconds. For example, 5,430,000 ms ahead gives 90 minutes,
		// shown as "1小时30分内有效". A zero or negative difference shows the expired text.
		long sec =  calm - rm;
		if (sec > 0) {
			long min_offset = (long) (sec / 60000);
			int hour = (int) (min_offset / 60);
			int minute = (int) (min_offset % 60);
			result = String.valueOf(hour) + "小时" + String.valueOf(minute) + "分内有效";
		} else {
			result = "已过期";
		}

		return result;
	}

	// Appends the label for codes 0 to 3. Any other code appends nothing, but the caller still
	// adds "/".
	private String setIdentity(String name, int Indentity) {
		switch (Indentity) {
		case 0:
			name += "普通用户";
			break;
		case 1:
			name += "认证用户";
			break;
		case 2:
			name += "乐递员";
			break;
		case 3:
			name += "快递员";
			break;
		default:
			break;
		}
		return name;
	}

	// A null argument is ignored.
	public void setData(ArrayList<ReqList> data) {
		// The base ArrayAdapter keeps the list from the constructor, so the new list takes effect
		// only through the overridden getCount and getItem. Callers must also call
		// notifyDataSetChanged.
		if (data != null) {
			mData = data;
		}

	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public ReqList getItem(int position) {
		return mData.get(position);
	}

	// Stores the position without a range check and redraws; passing -1 clears the selection.
	public void toggleLongPressMenu(int position) {
		CommonUtil.debug(TAG, "toggleLongPressMenu position = " + position);
		mnuLongPressPosition = position;
		notifyDataSetChanged();
	}
	
	// Stores the position only when the list is non-empty and the item at position minus one (0
	// when position is 0 or less) is non-null. For example, position 3 checks item 2 but stores 3.
	public void setMnuLongPressPosition(int position) {
		if (mData != null && !mData.isEmpty()) {
			ReqList data = getItem((position > 0) ? position - 1 : 0);
			if (data != null) {
				mnuLongPressPosition = position;
		}
	}
	}
	
	// The what code and the id or account id travel together, and the Handler given at
	// construction decides what each code does.
	private void sendMessage(int what,Object obj) {
		CommonUtil.debug(TAG, "sendMessage what = " + what);
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		myhand.sendMessage(msg);
	}

	// Removes the selected item and clears the selection; with no selection it does nothing.
	public void removeData() {
		CommonUtil.debug(TAG, "removeData mnuLongPressPosition = " + mnuLongPressPosition);
		if (mnuLongPressPosition >= 0) {
			mData.remove(mnuLongPressPosition);
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}

	// Moves the item to the front when it becomes topped and to the end when it is untopped. For
	// example, topping C in [A,B,C] gives [C,A,B].
	public void toggleTopCurrentItem() {
		CommonUtil.debug(TAG, "toggleTopCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if (mnuLongPressPosition >= 0) {
			ReqList node = mData.remove(mnuLongPressPosition);
			node.is_toped = !node.is_toped;
			if (node.is_toped) {
				mData.add(0, node);
			} else {
				mData.add(node);
			}
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}

	// Flips is_quiet in place without reordering, then clears the selection and redraws.
	public void toggleQuietCurrentItem() {
		CommonUtil.debug(TAG, "toggleQuietCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if (mnuLongPressPosition >= 0) {
			ReqList node = mData.get(mnuLongPressPosition);
			node.is_quiet = !node.is_quiet;
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	// Flips is_black in place, then clears the selection and redraws, the same way the quiet
	// toggle does.
	public void toggleBlackCurrentItem() {
		CommonUtil.debug(TAG, "toggleQuietCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if (mnuLongPressPosition >= 0) {
			ReqList node = mData.get(mnuLongPressPosition);
			node.is_black = !node.is_black;
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
}
