/*
 * Binds a list of JSON letter records to card rows in a list view, padding short lists with blank
 * cards, and sends the actions of a row's long-press menu to a Handler as messages. getCount
 * decides how many rows exist, and getView inflates or reuses each row, then fills it from getItem
 * or leaves it as a blank card. mnuLongPressPosition is the shared state: it picks which row shows
 * the menu and which record the menu's click listener and the remove and toggle methods act on.
 * Callers set it with toggleLongPressMenu or setMnuLongPressPosition first, and each of the four
 * remove and toggle methods resets it to -1 afterwards.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestNewActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class ExpressAdapter extends ArrayAdapter<JsonNode> {

	private static final String TAG = ExpressAdapter.class.getSimpleName();
	/**
	 * With source below 3, a list of 2 records still yields 5 rows, and rows 2 to 4 are drawn as
	 * empty cards.
	 */
	private static final int MAGIC_EMPTY_CARDS_COUNT = 5;  // 如果显示少于该数量，则剩余的卡片也画出来
	
	private Context mContext;         
	private LayoutInflater mInflater;
	/**
	 * Page kind taken from pageNum: 1 and 3 show the receiver on a green card, 2 and 4 show the
	 * sender on a yellow card, and 0 is a mixed list resolved per record; its parity also picks
	 * the menu frame and the top pattern color.
	 */
	private int mType = -1; 
	/**
	 * Display mode: 3 or more turns off padding, 3 shows a checkbox and the goods cover instead of
	 * service icons, 9 and 10 use link-card backgrounds without shadow or top pattern, and 9 also
	 * shows the delete button.
	 */
	private int source = -1;
	/**
	 * The same list is handed to ArrayAdapter, but getCount and getItem read this field, so a list
	 * set by setData is what the rows show.
	 */
	public ArrayList<JsonNode> mData;
	
	/**
	 * Snapshots of the selected record's flags, refreshed on each menu click, which choose the
	 * message code sent.
	 */
	private boolean quietState;
	private boolean toBlackState;
	private boolean topState;
	
	/**
	 * Row whose long-press menu is shown, or -1 for none; while non-negative it indexes mData
	 * directly, so it must stay below mData.size().
	 */
	public int mnuLongPressPosition = -1;
	/**
	 * Id of the record under the menu, read on each click; only values of 0 or more lead to a
	 * message.
	 */
	private int expid = -1;
	
	/**
	 * Target of menu action messages; the first constructor leaves it null, so sendMessage then
	 * sends nothing.
	 */
	private Handler handler = null;
	
	public ExpressAdapter(Context context, int textViewResourceId,
			ArrayList<JsonNode> data, int pageNum, int source) {
		super(context, textViewResourceId, data);
		this.mData = data;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mType = pageNum;
		this.source  = source;
	}

	/**
	 * Same as the other constructor, but with a handler that receives the long-press menu's
	 * actions.
	 */
	public ExpressAdapter(Context context, int textViewResourceId,
			ArrayList<JsonNode> data, int pageNum, int source, Handler handler) {
		super(context, textViewResourceId, data);
		this.mData = data;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mType = pageNum;
		this.source  = source;
		this.handler = handler;
	}

	/**
	 * Because getCount reports 5 rows for an empty list when source is below 3, this is false then
	 * and the blank cards are drawn; with an empty list it is true only when source is 3 or more.
	 */
	@Override
	public boolean isEmpty() {
	    return (mData == null || mData.isEmpty()) && (getCount() == 0);
	}
	
	/**
	 * Example: 3 records with source 0 give 5 rows, 3 records with source 3 give 3, and 7 records
	 * give 7 either way.
	 */
	@Override
	public int getCount() {
		// 显示的数量少于MAGIC_EMPTY_CARDS_COUNT条时，则剩余的卡片也画出来
		int count = (mData != null && mData.size() >= MAGIC_EMPTY_CARDS_COUNT || source >= 3) 
				? mData.size() : MAGIC_EMPTY_CARDS_COUNT;
		return count;
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Called before the null check, so it also receives null when a fresh row is about to be
		// inflated.
		ImageUtil.unbindDrawables(convertView);

		if (convertView == null) {

			// 循环来显示ListView中的每一项
			convertView = mInflater.inflate(R.layout.fragment_express_row, null);
			holder = new ViewHolder();
			holder.sendto_name = (TextView) convertView
					.findViewById(R.id.sendto_user);
			holder.sendto_addr = (TextView) convertView
					.findViewById(R.id.sendto_addr);
			holder.sendfrom_name = (TextView) convertView
					.findViewById(R.id.sendfrom_user);
			holder.createtime = (TextView) convertView.findViewById(R.id.create_time);
			holder.img_select = (ImageView) convertView.findViewById(R.id.select);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			holder.basic_line = (ImageView) convertView.findViewById(R.id.basic_line);
			holder.request = (ImageView) convertView.findViewById(R.id.express_item_request);
			holder.express = (ImageView) convertView.findViewById(R.id.express_item_express);
			holder.goods = (ImageView) convertView.findViewById(R.id.express_item_goods);
			holder.express_item = (RelativeLayout) convertView.findViewById(R.id.express_item);
			holder.user_type_text = (TextView) convertView.findViewById(R.id.usertype_text);
			holder.clock = (ImageView) convertView.findViewById(R.id.icon_clock);
			holder.goods_img = (NetworkImageView) convertView.findViewById(R.id.goods_img);
			// The menu frame is picked once, at inflation, by mType parity: even types use the
			// receive-side menu, odd types the send-side one.
			holder.mnu_longpress = (FrameLayout) convertView.findViewById(mType % 2 == 0 ? R.id.mnu_longpress_rec : R.id.mnu_longpress_send);
			holder.img_nothing = (ImageView) convertView.findViewById(R.id.img_nothing);
			holder.img_top_nothing = (ImageView) convertView.findViewById(R.id.img_top_nothing);
			holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.img_shadow = (ImageView) convertView.findViewById(R.id.img_shadow);
			holder.img_top = (ImageView) convertView.findViewById(R.id.img_top);
			
			// Storing the holder on the row lets reused rows skip the view lookups.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Backgrounds are set on every bind because a reused row keeps its last one; row 0 gets
		// the top card image and later rows the middle one. mType 0 matches neither branch here
		// and is handled per record below.
		if (mType == 4 || mType == 2) {
			if(source == 10 || source == 9){
				ImageUtil.setBackground(getContext(), holder.express_item, R.drawable.bg_link_card_yellow);
				holder.img_delete.setVisibility(source == 9 ? View.VISIBLE : View.GONE);
			}else{
				ImageUtil.setBackground(getContext(), holder.express_item, position == 0 ? R.drawable.express_bg_listcard_yellow_top : R.drawable.express_bg_listcard_yellow_middle);
			}
		} else if (mType == 3
				|| mType == 1) {
			if (source == 10 || source == 9) {
				ImageUtil.setBackground(getContext(), holder.express_item, R.drawable.bg_link_card_green);
				holder.img_delete.setVisibility(source == 9 ? View.VISIBLE : View.GONE);
			} else {
				ImageUtil.setBackground(getContext(), holder.express_item, position == 0 ? R.drawable.express_bg_listcard_green_top : R.drawable.express_bg_listcard_green_middle);
			}
			
		}
		
		// top image 样式
		holder.img_top.setImageResource(mType % 2 == 0 ? R.drawable.express_bg_card_pattern_yellow : R.drawable.express_bg_card_pattern_green);
		// Row 0 keeps the space of the top decoration (INVISIBLE still takes layout space) while
		// other rows collapse it (GONE).
		holder.img_top_nothing.setVisibility(position == 0 ? View.INVISIBLE : View.GONE);
		
		holder.img_nothing.setVisibility(View.GONE);
		// A recycled row is cleared first, so a padded row shows nothing of the item it showed.
		holder.sendto_name.setText("");
		holder.sendto_name.setCompoundDrawables(null, null, null, null);
		holder.user_type_text.setText("");
		holder.sendto_addr.setText("");
		holder.sendto_addr.setCompoundDrawables(null, null, null, null);
		holder.sendfrom_name.setText("");
		holder.createtime.setText("");
		holder.img_head.setImageDrawable(null);
		holder.clock.setImageDrawable(null);

		// An empty list still renders getCount rows; only row 0 gets the page's empty-state image
		// and the rest stay blank cards.
		if (mData.isEmpty()) {

			if (position == 0) {
				switch (mType) {
				case 1:
					holder.img_nothing.setImageResource(R.drawable.express_bg_listcard_none_sending);
					break;
				case 2:
					holder.img_nothing.setImageResource(R.drawable.express_bg_listcard_none_receiving);
					break;
				case 3:
					holder.img_nothing.setImageResource(R.drawable.express_bg_listcard_none_sent);
					break;
				case 4:
					holder.img_nothing.setImageResource(R.drawable.express_bg_listcard_none_received);
					break;
				default:
					holder.img_nothing.setImageResource(R.drawable.express_bg_listcard_none_received);
					break;
				}
				holder.img_nothing.setVisibility(View.VISIBLE);
			}
			
		} else if (position >= mData.size()) {  // 防止数据被减少后数组访问越界
			
			// Padding rows past the data hide the menu; with 2 records and source 0, rows 2 to 4
			// end up here.
			holder.mnu_longpress.setVisibility(View.GONE);
		} else {

			JsonNode actCommentItem = getItem(position);

			JsonNode userdata = null;
			// A per-row copy, so mType 0 can be resolved to 1 or 2 for this record without
			// changing the page kind.
			int type = mType;

			if (actCommentItem != null) {

				if (type == 0) {  // 全部链接列表【好友或订制信封pager】

					JsonNode receiver = actCommentItem.get("receiver");
					int receiver_id = CommonUtil.getIntFieldValue(receiver, "id", -1);
					int my_id = AccountUtil.getAccountID(mContext);
					// A record whose receiver id equals the logged-in account is shown as received
					// (2) and any other as sent (1); a missing receiver id reads as -1.
					if (my_id == receiver_id) {
						type = 2;
					} else {
						type = 1;
					}
					
					// 替换背景
					if (source == 10 || source == 9) {
						ImageUtil.setBackground(getContext(), holder.express_item, my_id == receiver_id ? R.drawable.bg_link_card_yellow : R.drawable.bg_link_card_green);
						holder.img_shadow.setVisibility(View.GONE);
						holder.img_top.setVisibility(View.GONE);
					}
				}
								
				Drawable direction = null;
				
				int gender = 0;
				int account_type = -1;
				String name = "";
				String avatar = "";
				
				// userdata and direction are set together in these two branches, so the address
				// icon code below runs only when direction is set; only types 1 and 2 get the
				// waiting clock icon.
				if (type == 3 || type == 1) {
					holder.user_type_text.setText(R.string.express_receiver);
					userdata = actCommentItem.get("receiver");
					JsonNode owner = actCommentItem.get("sender");
					holder.sendto_addr.setTextColor(mContext.getResources().getColor(R.color.express_send));
					if(owner != null){
						holder.sendfrom_name.setText("\u53d1\u4ef6\u4eba " + CommonUtil.getStringFieldValue(owner, "name", ""));
					}
					direction = mContext.getResources().getDrawable(R.drawable.marke_icon_to);
					if (type == 1) {
						holder.clock.setImageResource(R.drawable.icon_waiting);	
					}
					
				} else if (type == 4 || type == 2) {
					holder.user_type_text.setText(R.string.express_sender);
					userdata = actCommentItem.get("sender");
					JsonNode owner = actCommentItem.get("receiver");
					holder.sendto_addr.setTextColor(mContext.getResources().getColor(R.color.express_receive));
					if(owner != null){
						holder.sendfrom_name.setText("\u6536\u4ef6\u4eba " + CommonUtil.getStringFieldValue(owner, "name", ""));
					}
					direction = mContext.getResources().getDrawable(R.drawable.icon_from);
					if (type == 2) {
						holder.clock.setImageResource(R.drawable.icon_waiting);	
					}
				} 
				
				// 邮寄函件模式下显示CheckBox
				if (type != 0 && source == 3) {
					holder.img_select.setImageResource(R.drawable.contact_checkbox);
				}
				
				// The listener captures this row's position and record and is replaced on each
				// bind, so a reused row deletes its current item; notifyDataSetChanged rebinds the
				// rows so the positions captured by other rows shift to match, and the record's
				// id, or -1 when absent, is passed to the activity's removeExpdata.
				final int fposition = position;
				final JsonNode fActCommentItem = actCommentItem;
				holder.img_delete.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						mData.remove(fposition);
						ExpressAdapter.this.notifyDataSetChanged();
						// 邮寄函件那里也得删除掉
						RequestNewActivity activity = (RequestNewActivity) mContext;
						if(activity != null){
							activity.removeExpdata(CommonUtil.getIntFieldValue(fActCommentItem, "id", -1));
						}
					}
				});
				
				if (userdata != null) {

					// 姓名
					name = CommonUtil.getStringFieldValue(userdata, "name", "");
					holder.sendto_name.setText(name);
					account_type = CommonUtil.getIntFieldValue(userdata, "account_type", -1);
					gender = CommonUtil.getIntFieldValue(userdata, "gender", 0);
					avatar = CommonUtil.getStringFieldValue(userdata, "avatar_thumb", "");
					String addr = CommonUtil
							.getStringFieldValue(userdata, "address", "");
					// Falls back to the addr field when address is missing or empty.
					if (addr.isEmpty()) {
						addr = CommonUtil.getStringFieldValue(userdata,
								"addr", "");
					}
					// 地址
					holder.sendto_addr.setText(addr);
					// setCompoundDrawables draws a drawable only within bounds already set on it,
					// so its minimum size is applied first.
					direction.setBounds(0, 0, direction.getMinimumWidth(),
							direction.getMinimumHeight());
					holder.sendto_addr.setCompoundDrawables(direction, null,
							null, null);
				}
				
				// Runs even without userdata, then with account_type -1, gender 0 and an empty
				// avatar.
				AccountUtil.setAccountTypeDrawable(account_type, holder.sendto_name);
				int defaulticon = gender == 1 ?  R.drawable.portrait_man : R.drawable.portrait_man;
				ImageUtil.setImageUrlAndBorder(holder.img_head, avatar, defaulticon, R.drawable.portrait_intimate_0);

				// 线
				holder.basic_line.setVisibility(View.VISIBLE);

				// 显示创建时间
				setCreateTime( 
						holder.createtime, // 时间
						CommonUtil.getStringFieldValue(actCommentItem, "created_at", ""));
				
				// Replaces the plain pattern set earlier in this bind with the pinned variant,
				// colored by mType parity.
				if (CommonUtil.getBooleanFieldValue(actCommentItem,"is_toped",false)) {
					// 置顶样式
					holder.img_top.setImageResource(mType % 2 == 0 ? R.drawable.express_bg_card_pattern_top_yellow : R.drawable.express_bg_card_pattern_top_green);
				}			
				
				// 服务项目提示图标
				if(source != 3){  // 非邮寄函件模式
					// 设置3个服务情况	
					boolean hasRequest = CommonUtil
							.getBooleanFieldValue(actCommentItem,
									"has_appt", true);
					boolean hasExpress = CommonUtil
							.getBooleanFieldValue(actCommentItem,
									"has_paper", true);
					boolean hasGoods = CommonUtil
							.getBooleanFieldValue(actCommentItem,
									"has_goods", true);
					// Each flag defaults to true, so a record without them shows all three service
					// icons.
					showIcons(holder, hasRequest, hasExpress, hasGoods);
				}else{  // 只有在选择邮寄函件时才显示礼物图片
					final String goods_img = CommonUtil
							.getStringFieldValue(actCommentItem,
									"goods_cover", "");
					
					holder.goods_img.setVisibility(View.VISIBLE);
					ImageUtil.setNetworkImageViewUrl(mContext, holder.goods_img, goods_img);
					
				}
			
				// Only the row at mnuLongPressPosition shows its menu, and outside sources 9 and
				// 10 its shadow is hidden while the menu is open.
				holder.mnu_longpress.setVisibility(mnuLongPressPosition == position ? View.VISIBLE : View.GONE);
				if (source == 9 || source == 10) {
					holder.img_shadow.setVisibility(View.GONE);
					holder.img_top.setVisibility(View.GONE);
				} else {
					holder.img_shadow.setVisibility(mnuLongPressPosition == position ? View.GONE : View.VISIBLE);
				}
					
				// All four menu entries share itemClick, which tells them apart by view id and
				// acts on mnuLongPressPosition, not on this row's position.
				TextView rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_quiet);
				rl_item.setOnClickListener(itemClick);
				TextView rl_item1 = (TextView) holder.mnu_longpress.findViewById(R.id.txt_stick);
				rl_item1.setOnClickListener(itemClick);
				TextView rl_item2 = (TextView) holder.mnu_longpress.findViewById(R.id.txt_delete);
				rl_item2.setOnClickListener(itemClick);
				TextView rl_item3 = (TextView) holder.mnu_longpress.findViewById(R.id.txt_toblack);
				rl_item3.setOnClickListener(itemClick);
			}
		}

		return convertView;
	}

	private static class ViewHolder {

		TextView sendto_name; // 收件人
		TextView sendto_addr; // 地址
		TextView sendfrom_name;// 发件人
		TextView createtime;  // 时间
		ImageView img_select;  // 列表list是否选择图标
		GlideCircleImageView img_head; // 头像
		ImageView basic_line; // 基线
		ImageView request;	// 列表显示：上门
		ImageView express;	// 列表显示：寄件
		ImageView goods;	// 列表显示：礼品
		RelativeLayout express_item; // 主体
		TextView user_type_text;
		ImageView clock;
		NetworkImageView goods_img;   // 用来显示礼品的图片
		FrameLayout mnu_longpress;    // 长按菜单
		ImageView img_nothing;				// 卡片为空时需要显示的图片
		ImageView img_top_nothing;  // 上部分是有样式的
		ImageView img_delete;	// 移除item
		ImageView img_shadow;
		ImageView img_top;  // 上部分样式图标，也是有样式的
		
	}

	/**
	 * Leaves the text as it is when the formatted time is empty; getView clears it first, so a
	 * reused row shows no old time.
	 */
	private void setCreateTime(TextView tv, String time){
		
		String ctime = CommonUtil.getEnTimeStr(time);
		if(!ctime.isEmpty()){
			tv.setText(ctime);
		}
		
	}
	
	private void showIcons(ViewHolder holder, boolean hasRequest, boolean hasExpress, boolean hasGoods){
		holder.request.setVisibility(hasRequest ? View.VISIBLE : View.GONE);
		holder.express.setVisibility(hasExpress ? View.VISIBLE : View.GONE);
		holder.goods.setVisibility(hasGoods ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null list is ignored and the current one kept; this does not redraw, so the caller must
	 * call notifyDataSetChanged.
	 */
	public void setData(ArrayList<JsonNode> data){
		if(data != null){
			mData = data;
		}
	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public JsonNode getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Redraws every row, so the menu opens on this position and closes on any other; -1 closes it
	 * everywhere.
	 */
	public void toggleLongPressMenu(int position){
		CommonUtil.debug(TAG, "toggleLongPressMenu position = " + position);
		mnuLongPressPosition = position;
		this.notifyDataSetChanged();
	}
	
	private View.OnClickListener itemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = -1;

			// A click does nothing when no row is selected or the record's id is below 0.
			if (mnuLongPressPosition >= 0) {
				JsonNode express = getItem(mnuLongPressPosition);
				expid = CommonUtil.getIntFieldValue(express, "id", -1);
				
				if(expid >= 0){
					quietState = CommonUtil.getBooleanFieldValue(express, "is_quiet", false);
					topState = CommonUtil.getBooleanFieldValue(express, "is_toped", false);
					toBlackState = CommonUtil.getBooleanFieldValue(express, "is_black", false);
					
					id = v.getId();
					switch (id) {
					case R.id.txt_quiet:  // 免打扰
						// Each toggle sends one of two codes chosen by the record's current flag,
						// and the record id as the message object; for example a record with
						// is_quiet true sends 103, otherwise 102.
						sendMessage(quietState ? 103 : 102, expid);
						break;
					case R.id.txt_stick: // 置顶
						sendMessage(topState ? 105 : 104, expid);
						break;
					case R.id.txt_delete: // 删除
						sendMessage(106, expid);
						break;
					case R.id.txt_toblack: // 加入黑名单
						int uid = -1;
						// The blacklist target is the other party by page kind: the sender on
						// types 2 and 4, the receiver on 1 and 3; on type 0 uid stays -1, so
						// nothing is sent, and the logged-in account itself is never sent.
						if(mType == 4 || mType == 2){
							uid = CommonUtil.getIntFieldValue(express.get("sender"), "id", -1);
						}else if(mType == 3 || mType == 1){
							uid = CommonUtil.getIntFieldValue(express.get("receiver"), "id", -1);
						}
						
						if(uid != -1 && (uid != AccountUtil.getAccountID(mContext))){
							sendMessage(toBlackState ? 108 : 107, uid);
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * A new Message is built for each call; without a handler only the debug log runs.
	 */
	private void sendMessage(int what, Object obj){
		CommonUtil.debug(TAG, "sendMessage what = " + what + ", handler = " + handler);
		
		if(handler != null){
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg); 
		}
	}
	
	/**
	 * Drops the record under the menu and closes the menu; with no selection it does nothing.
	 */
	public void removeData(){
		CommonUtil.debug(TAG, "removeData mnuLongPressPosition = " + mnuLongPressPosition);
		
		if(mnuLongPressPosition >= 0){
			mData.remove(mnuLongPressPosition);
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	public void toggleTopCurrentItem(){
		CommonUtil.debug(TAG, "toggleTopCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		
		if(mnuLongPressPosition >= 0){
			// The record is taken out and put back: a newly pinned one goes to index 0 and an
			// unpinned one to the end, so pinning index 3 of 5 moves it to 0 and shifts indexes 0
			// to 2 down by one.
			JsonNode express = mData.remove(mnuLongPressPosition);
			boolean is_toped = CommonUtil.getBooleanFieldValue(express, "is_toped", false);
			is_toped = is_toped ? false : true; 
			
			try {
				// If nodeSet throws, the unchanged record is still put back at the place the new
				// flag chose.
				express = CommonUtil.nodeSet(express, "is_toped", is_toped);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(is_toped){
				mData.add(0, express);  // 置于头部
			}else{
				mData.add(express); // 放回尾部
			}
			
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	public void toggleQuietCurrentItem(){
		CommonUtil.debug(TAG, "toggleQuietCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		
		if(mnuLongPressPosition >= 0){
			// Flips is_quiet on the record under the menu without moving it, then closes the menu.
			JsonNode express = mData.get(mnuLongPressPosition);
			boolean is_quiet = CommonUtil.getBooleanFieldValue(express, "is_quiet", false);
			is_quiet = is_quiet ? false : true; 
			
			try {
				express = CommonUtil.nodeSet(express, "is_quiet", is_quiet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mnuLongPressPosition = -1;
			this.notifyDataSetChanged();
		}
	}
	
	public void toggleBlackCurrentItem(){
		CommonUtil.debug(TAG, "toggleBlackCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		
		if(mnuLongPressPosition >= 0){
			// Flips is_black on the record under the menu without moving it, then closes the menu.
			JsonNode express = mData.get(mnuLongPressPosition);
			boolean is_toblack = CommonUtil.getBooleanFieldValue(express, "is_black", false);
			is_toblack = is_toblack ? false : true; 
			
			try {
				express = CommonUtil.nodeSet(express, "is_black", is_toblack);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mnuLongPressPosition = -1;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the selection without redrawing, unlike toggleLongPressMenu; the next menu click or
	 * remove and toggle call acts on it.
	 */
	public void setMnuLongPressPosition(int mnuLongPressPosition) {
		this.mnuLongPressPosition = mnuLongPressPosition;
	}
	
}
