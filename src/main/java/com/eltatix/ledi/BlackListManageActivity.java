/*
 * Loads four blacklists from the server, one per tab, and lets the user remove entries from the
 * tab that is showing. initContent creates one empty list per tab in datalist and resData, and
 * then getBlackData sends one request for each type from 0 to 3. parseJsonResponse stores each
 * reply's records, converts them into SortModel rows with filledData, and points the adapter at
 * tab 0 when that tab's reply arrives. Clicking a tab switches the adapter to that tab's list, and
 * the delete icon on a row sends a removal request whose reply drops that row from the selected
 * tab's list.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.CharacterParser;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint({"InflateParams", "DefaultLocale"})
public class BlackListManageActivity extends BaseTitleActivity implements
		View.OnClickListener {
	private CharacterParser characterParser;// 汉字转换成拼音的类

	private ListView mList;
	private RelativeLayout layout_request; // 联系人请求
	private RelativeLayout layout_express; // 快递核验
	private RelativeLayout layout_message; // 订阅信息
	private RelativeLayout layout_market; // 超市

	// Raw records and converted rows for each tab, indexed by type 0 to 3; initDatalist must fill
	// both before the adapter takes resData.get(0).
	private ArrayList<ArrayList<JsonNode>> datalist = new ArrayList<>();
	private ArrayList<ArrayList<SortModel>> resData = new ArrayList<>();// 根据拼音来排列ListView

	private BlackListAdapter mAdapter;// 适配器

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_blacklist_manager;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.blacklist_title;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(this);

		initDatalist();

		// Binds the adapter to tab 0's list while it is still empty, so the screen can be shown
		// before any reply arrives.
		mAdapter = new BlackListAdapter(this, resData.get(0));
		mList = (ListView) findViewById(R.id.list);
		// 去掉ListView选中状态
		Drawable d = mList.getSelector();
		d.setAlpha(0);
		mList.setAdapter(mAdapter);

		// filledData calls getSpelling on this parser for every record it converts.
		characterParser = CharacterParser.getInstance();

		layout_request = (RelativeLayout) findViewById(R.id.request);
		layout_request.setOnClickListener(this);

		layout_express = (RelativeLayout) findViewById(R.id.express);
		layout_express.setOnClickListener(this);

		layout_message = (RelativeLayout) findViewById(R.id.message);
		layout_message.setOnClickListener(this);

		layout_market = (RelativeLayout) findViewById(R.id.market);
		layout_market.setOnClickListener(this);

		showProgressDialog("正在获取黑名单");
		getBlackData();
	}

	private void getBlackData() {
		// The type is passed as the last addRequest argument, and the list branch of
		// parseJsonResponse uses its position as the tab index into datalist and resData.
		for (int i = 0; i < 4; i++) {
			// nameValuePair is a shared field, so it is cleared first so that each request carries
			// only its own type.
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("type", String.valueOf(i)));
			String paramsString = getNVPString(nameValuePair);
			if (paramsString != null) {
				String param = "https://api.example/black_list?" + paramsString;
				addRequest(0, param, i);
			}
		}
	}

	private void initDatalist() {
		for (int i = 0; i <= 3; i++) {
			datalist.add(new ArrayList<JsonNode>());
			resData.add(new ArrayList<SortModel>());
		}
	}

	// Derives the current tab from which layout is selected: 0 to 3 in tab order, or -1 when none
	// is selected, as happens before tab 0's reply selects the request tab.
	public int getType() {
		return layout_request.isSelected() ? 0 : layout_express.isSelected() ? 1
				: layout_message.isSelected() ? 2
				: layout_market.isSelected() ? 3 : -1;
	}

	/**
	 * 为ListView填充数据
	 */
	private ArrayList<SortModel> filledData(ArrayList<JsonNode> data) {
		// Returns null for null input; otherwise returns one SortModel per record in the same
		// order, with missing fields defaulting to "" for text, -1 for ids and 0 for the rating.
		// The rows are not sorted here.
		if (data == null)
			return null;
		int count = data.size();
		ArrayList<SortModel> mSortList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			JsonNode node;

			node = data.get(i);
			SortModel sortModel = new SortModel();
			String nickname = CommonUtil.getStringFieldValue(node, "nickname", "");

			int id = CommonUtil.getIntFieldValue(node, "id", -1);

			sortModel.setName(nickname);
			sortModel.setId(id);

			int account_type = CommonUtil.getIntFieldValue(node, "account_type", -1);
			sortModel.setAccount_type(account_type);

			float rating = CommonUtil.getFloatFieldValue(node, "point_level", 0f);
			sortModel.setRating(rating);

			// 头像
			sortModel.setAvatar(CommonUtil.getStringFieldValue(node, "avatar_thumb", ""));

			String pinyin = characterParser.getSpelling(nickname);
			// The section letter is the first character of the spelling in upper case: a spelling
			// starting with "li" gives "L", while an empty spelling, or one starting with a digit
			// or symbol, gives "#".
			String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			// Stores the record's index in the server's reply.
			sortModel.setPosition(i);

			mSortList.add(sortModel);
		}
		return mSortList;
	}

	@Override
	protected void parseJsonResponse(final JsonNode obj, final int position) {
		super.parseJsonResponse(obj, position);
		// When the status is ok, a reply that carries data is treated as a tab's list, and a reply
		// with no data is treated as a removal.
		if (okStatus(obj)) {
			JsonNode data = getJsonData(obj);
			if (data != null) {
				// A non-empty array replaces that tab's records; an empty array leaves the earlier
				// list as it was.
				if (data.isArray() && data.size() > 0) {
					datalist.get(position).clear();
					resData.get(position).clear();
					for (JsonNode record : data) {
						datalist.get(position).add(record);
					}
					// The add call inserts the new list at position and shifts the old list, which
					// has just been cleared, to position + 1; that empty list is then removed, so
					// resData still holds four lists. For position 2, the lists [a,b,c,d] become
					// [a,b,new,c,d], and then the empty c is dropped.
					resData.add(position, filledData(datalist.get(position)));
					if (resData.get(position + 1).size() == 0) {
						resData.remove(position + 1);
					}
				}

				// Only tab 0's reply refreshes the view and selects the request tab; the other
				// tabs' lists are stored and shown when their tab is clicked.
				if (position == 0) {
					mAdapter.setData(resData.get(0));
					mAdapter.notifyDataSetChanged();
					layout_request.setSelected(true);
				}

			} else {
				// In this branch, position is taken as the row index of the removed entry, and the
				// entry is taken out of the selected tab's list; nothing is removed when no tab is
				// selected.
				int type = getType();
				if (type != -1) {
					resData.get(type).remove(position);
					mAdapter.setData(resData.get(type));
					mAdapter.notifyDataSetChanged();
				}
				new CustomToast(this, "移除成功", Toast.LENGTH_SHORT);
			}
		} else {
			// A reply without an ok status shows the server's message, or a network-error text if
			// the reply has no message.
			new CustomToast(
					this,
					CommonUtil.getStringFieldValue(obj, "message", "网络错误"),
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab case selects only its own layout, so getType reports exactly one index, and
		// then switches the adapter to that tab's list.
		switch (v.getId()) {
			case R.id.request:
				layout_request.setSelected(true);
				layout_express.setSelected(false);
				layout_message.setSelected(false);
				layout_market.setSelected(false);
				mAdapter.setData(resData.get(0));
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.express:
				layout_request.setSelected(false);
				layout_express.setSelected(true);
				layout_message.setSelected(false);
				layout_market.setSelected(false);
				mAdapter.setData(resData.get(1));
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.message:
				layout_request.setSelected(false);
				layout_express.setSelected(false);
				layout_message.setSelected(true);
				layout_market.setSelected(false);
				mAdapter.setData(resData.get(2));
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.market:
				layout_request.setSelected(false);
				layout_express.setSelected(false);
				layout_message.setSelected(false);
				layout_market.setSelected(true);
				mAdapter.setData(resData.get(3));
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.back_layout:
				finish();
				break;
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	private class BlackListAdapter extends BaseAdapter {
		private ArrayList<SortModel> mData;
		private LayoutInflater mInflater;
		private BlackListManageActivity mContext;

		BlackListAdapter(Context context, ArrayList<SortModel> data) {
			mContext = (BlackListManageActivity) context;
			mInflater = LayoutInflater.from(mContext);
			mData = data;
		}

		/**
		 * A null list is ignored, so the adapter keeps showing its previous list.
		 */
		public void setData(ArrayList<SortModel> data) {
			if (data != null)
				mData = data;
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_contact_row, null);
				viewHolder.img_head = (GlideCircleImageView) convertView
						.findViewById(R.id.user_head);
				viewHolder.txt_letter = (TextView) convertView
						.findViewById(R.id.letter_name);
				viewHolder.txt_name = (TextView) convertView
						.findViewById(R.id.user_name);
				viewHolder.rate_star = (RatingBar) convertView
						.findViewById(R.id.contact_rating);
				viewHolder.img_phone = (ImageView) convertView
						.findViewById(R.id.phone_icon);
				viewHolder.img_request = (ImageView) convertView
						.findViewById(R.id.request_icon);
				viewHolder.img_message = (ImageView) convertView
						.findViewById(R.id.message_icon);
				viewHolder.img_delete = (ImageView) convertView
						.findViewById(R.id.sel_user);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final SortModel node = (SortModel) getItem(position);

			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				// The letter header appears only on the first row with that letter; with letters
				// Z, A, Z it shows on rows 0 and 1 but not on row 2, because rows stay in the
				// server's order.
				viewHolder.txt_letter.setVisibility(View.VISIBLE);
				viewHolder.txt_letter.setText(node.getSortLetters());
				viewHolder.txt_letter
						.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.contact_gray_strip));
			} else {
				viewHolder.txt_letter.setVisibility(View.GONE);
			}
			viewHolder.txt_name.setText(node.getName());

			String url = node.getAvatar();
			ImageUtil.setImageUrlAndBorder(viewHolder.img_head, url,
					R.drawable.portrait_man,
					R.drawable.portrait_intimate_0);

			viewHolder.img_delete.setImageResource(R.drawable.address_btn_del);
			// The listener captures this row's SortModel and position, and sends the type and
			// account_id in a removal request with that position.
			viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int type = mContext.getType();
					// When no tab is selected, no request is sent.
					if (type == -1)
						return;

					showProgressDialog("正在移除,请稍候");
					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("type", String
							.valueOf(type)));
					nameValuePair.add(new BasicNameValuePair("account_id", String
							.valueOf(node.getId())));
					String paramsString = getNVPString(nameValuePair);
					String param = "https://api.example/black_list/del?" + paramsString;
					addRequest(3, param, position);
				}
			});
			return convertView;
		}

		/**
		 * The section is the character code of the row's first sort letter; for example 'L' gives
		 * 76.
		 */
		public int getSectionForPosition(int position) {
			return mData.get(position).getSortLetters().charAt(0);
		}

		/**
		 * Scans linearly for the first row whose first letter, in upper case, matches the section
		 * code, and returns -1 when no row matches.
		 */
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mData.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}
	}

	// Holds the looked-up child views of an inflated row, stored as its tag, so that getView on a
	// recycled row skips findViewById.
	private class ViewHolder {
		TextView txt_letter; // 首字母
		TextView txt_name; // 人名
		ImageView img_delete; // 删除
		ImageView img_message; // 消息
		ImageView img_phone; // 电话图标
		ImageView img_request; // 请求
		RatingBar rate_star; // 评估星级
		GlideCircleImageView img_head; // 头像
	}
}
