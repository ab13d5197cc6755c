/*
 * Turns a list of ExpList records into card rows for a list view. It picks colors, labels, icons
 * and placeholders from the page number (mType) and a source code given at construction, and pads
 * short lists with blank cards. getView binds each row through a cached ViewHolder and wires three
 * inputs: a delete button that removes the record and tells RequestNewActivity, a select control
 * that records JSON strings in ExpressActivity.exp_sel, and a long-press menu. The menu runs on
 * the shared mnuLongPressPosition. toggleLongPressMenu marks a row and redraws, and the menu
 * buttons read the marked record and post message codes to the handler. removeData and the top,
 * quiet and black toggle methods change that record and reset the mark to -1, so a second call
 * does nothing until a row is marked again.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.eltatix.ledi.ExpressActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestNewActivity;
import com.eltatix.ledi.data.ExpList;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ExpressDataAdapter extends ArrayAdapter<ExpList> 
{
	
	private static final String 			TAG = ExpressDataAdapter.class.getSimpleName();
	
	private Context 								mContext;
	private LayoutInflater mInflater;
	/**
	 * Public and changed in place by the delete listener, removeData and toggleTopCurrentItem;
	 * setData can replace the reference, and getCount and getItem always read this field.
	 */
	public ArrayList<ExpList>			mData;
	/**
	 * Page number from the constructor: 1 and 3 draw green cards and 2 and 4 yellow ones, and its
	 * parity also picks the long-press menu view and the card pattern (even: rec and yellow, odd:
	 * send and green).
	 */
	private int 												mType;
	/**
	 * Set by the constructor; the values 0, 3, 9 and 10 change the row count, backgrounds, the
	 * delete button and the icon area.
	 */
	private int 												source = -1;
	/**
	 * -1 means no row shows its long-press menu; otherwise the row at this position shows it, and
	 * itemClick, removeData and the toggle methods act on the record there.
	 */
	public int													mnuLongPressPosition = -1;
	
	/**
	 * Minimum number of rows getCount reports when the data is shorter, outside the sources that
	 * override it.
	 */
	private static final int MAGIC_EMPTY_CARDS_COUNT = 5;
	
	public ExpressDataAdapter(Context context, int textViewResourceId,
			ArrayList<ExpList> data, int pageNum, int source, Handler handler) {
		super(context, textViewResourceId, data);
		this.mData = data;
		// mData keeps the caller's list object itself, so removals made by this adapter also
		// change the caller's list.
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mType = pageNum;
		this.source = source;
		// Receives the long-press menu message codes; when it is null, sendMessage only logs.
		this.handler = handler;
	}

	@Override
	public boolean isEmpty() {
		// Checks the records rather than getCount, so an adapter padded with blank cards still
		// reports empty when it holds no records.
		return mData == null || mData.isEmpty();
	}

	// Short lists are padded with empty cards
	@Override
	public int getCount() {
		// Sources 0 and 3 always report six rows, whatever the data holds. With three records,
		// positions 3 to 5 render as blank cards; with eight, only the first six are shown.
		if(source == 0 || source == 3) {
			return 6;
		} 
		// Fewer than five records are padded to five rows, except for source 10, which reports the
		// real size. For example, 2 records give 5 rows normally and 2 for source 10, while 7
		// records give 7.
		return mData == null || mData.size() < MAGIC_EMPTY_CARDS_COUNT  ? 
				(source == 3 || source == 10 ? mData.size(): MAGIC_EMPTY_CARDS_COUNT) : mData.size();
	}
	
	/**
	 * The real record count, unlike getCount, which may include padding; 0 when no list is set.
	 */
	public int getDataSize() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * Builds one card in four steps. It reuses or inflates the row and caches its views in a
	 * ViewHolder, then sets the background from mType and source and clears fields left from a
	 * recycled row. It then fills the row in one of three ways: the empty-list image at position
	 * 0, a blank padding card past the data, or the record at this position with its names,
	 * address, avatar, time, icons and listeners.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ImageUtil.unbindDrawables(convertView);
		
		ViewHolder holder = null;
		// Local copy of mType: for mType 0 it is replaced below by 1 or 2 for each record, while
		// mType itself stays 0.
		int type = this.mType;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_express_row, null);
			holder = new ViewHolder();
			holder.sendto_name = (TextView) convertView.findViewById(R.id.sendto_user);
			holder.sendto_addr = (TextView) convertView.findViewById(R.id.sendto_addr);
			holder.sendfrom_name = (TextView) convertView.findViewById(R.id.sendfrom_user);
			holder.createtime = (TextView) convertView.findViewById(R.id.create_time);
			holder.img_select = (ImageView) convertView.findViewById(R.id.select);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			holder.basic_line = (ImageView) convertView.findViewById(R.id.basic_line);
			holder.request = (ImageView) convertView.findViewById(R.id.express_item_request);
			holder.express = (ImageView) convertView.findViewById(R.id.express_item_express);
			holder.goods = (ImageView) convertView.findViewById(R.id.express_item_goods);
			holder.express_item = (RelativeLayout) convertView.findViewById(R.id.express_item);
			holder.user_type_text = (TextView) convertView.findViewById(R.id.usertype_text);
			holder.clock = (ImageView)convertView.findViewById(R.id.icon_clock);
			holder.goods_img = (NetworkImageView)convertView.findViewById(R.id.goods_img);
			// The menu view is chosen once at inflation and cached in the holder. An even mType
			// uses the rec view and an odd one the send view.
			holder.mnu_longpress = (FrameLayout) convertView.findViewById(this.mType % 2 == 0 ? R.id.mnu_longpress_rec : R.id.mnu_longpress_send);
			holder.img_nothing = (ImageView)convertView.findViewById(R.id.img_nothing);
			holder.img_top_nothing = (ImageView)convertView.findViewById(R.id.img_top_nothing);
			holder.img_delete = (ImageView)convertView.findViewById(R.id.img_delete);
			holder.img_shadow = (ImageView)convertView.findViewById(R.id.img_shadow);
			holder.img_top = (ImageView)convertView.findViewById(R.id.img_top);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// For mType 1 and 3 the card is green, for 2 and 4 yellow. Sources 9 and 10 use a single
		// link-card drawable and show the delete button only for 9. Other sources give position 0
		// the top drawable and later rows the middle one. mType 0 sets no background here.
		if (type != 4 && type != 2) {
			if (type == 3 || type == 1) {
				if(source == 9 || source == 10) {
					ImageUtil.setBackground(getContext(), holder.express_item, 
							R.drawable.bg_link_card_green);
					holder.img_delete.setVisibility(source == 9 ? View.VISIBLE : View.GONE);
				} else {
					ImageUtil.setBackground(getContext(), holder.express_item, 
							position == 0 ? R.drawable.express_bg_listcard_green_top :R.drawable.express_bg_listcard_green_middle);
				}
				
			}
		} else {
			if(source == 9 || source == 10) {
				ImageUtil.setBackground(getContext(), holder.express_item, 
						R.drawable.bg_link_card_yellow);
				holder.img_delete.setVisibility(source == 9 ? View.VISIBLE : View.GONE);
			} else {
				ImageUtil.setBackground(getContext(), holder.express_item, 
						position == 0 ? R.drawable.express_bg_listcard_yellow_top : R.drawable.express_bg_listcard_yellow_middle);
			}
		}
		// Clears texts and icons that a recycled row may still carry from another record before
		// this position is bound.
		holder.sendfrom_name.setText("");
		holder.sendto_addr.setText("");
		holder.sendfrom_name.setText("");
		holder.createtime.setText("");
		holder.request.setVisibility(View.INVISIBLE);
		holder.goods.setVisibility(View.INVISIBLE);
		holder.express.setVisibility(View.INVISIBLE);
		holder.img_top.setImageResource(mType % 2 == 0 ? 
				R.drawable.express_bg_card_pattern_yellow : R.drawable.express_bg_card_pattern_green);
		
		// Only row 0 keeps space for this view (INVISIBLE); every other row collapses it (GONE).
		holder.img_top_nothing.setVisibility(position == 0 ? View.INVISIBLE : View.GONE);
		
		holder.img_nothing.setVisibility(View.GONE);
		
		// With no records, only position 0 shows the placeholder chosen by mType, and any other
		// value, 0 included, falls to the received image. Other positions get only the resets
		// above.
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
					
				}
				holder.img_nothing.setVisibility(View.VISIBLE);
				holder.mnu_longpress.setVisibility(View.GONE);
				holder.img_head.setVisibility(View.INVISIBLE);
				holder.clock.setVisibility(View.INVISIBLE);
				holder.sendto_name.setText("");
				holder.sendfrom_name.setText("");
				holder.sendto_addr.setText("");
				holder.sendto_addr.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.sendto_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.user_type_text.setText("");
				holder.basic_line.setVisibility(View.INVISIBLE);
				holder.img_shadow.setVisibility(View.VISIBLE);
			}
		} else if(position >= mData.size()){
			holder.mnu_longpress.setVisibility(View.GONE);
			holder.img_head.setVisibility(View.INVISIBLE);
			holder.clock.setVisibility(View.INVISIBLE);
			holder.sendto_name.setText("");
			holder.sendfrom_name.setText("");
			holder.sendto_addr.setText("");
			holder.sendto_addr.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.sendto_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.user_type_text.setText("");
			holder.basic_line.setVisibility(View.INVISIBLE);
			holder.img_shadow.setVisibility(View.VISIBLE);
		} else {
			// Safe to read here because position is below mData.size(); getItem throws for padding
			// positions.
			final ExpList node = getItem(position);
			if (node != null) {
				LediAccount account = null;
				
				Drawable drawable = null;
				// For mType 0 each record decides its own layout. If the receiver's id equals the
				// logged-in account id, the card is drawn as type 2; otherwise it is drawn as type
				// 1. A null receiver compares as -1.
				if (type == 0) {
					LediAccount send = node.receiver;
					int sender_id = send == null ? -1 : send.id;
					int my_id = AccountUtil.getAccountID(mContext);
					if(my_id == sender_id) {
						type = 2;
					} else {
						type = 1;
					}
					// For sources 9 and 10 the mixed list colors each card by that same
					// comparison: yellow when the ids matched, green otherwise.
					if(source == 10 || source == 9) {
						ImageUtil.setBackground(getContext(), holder.express_item, my_id == sender_id ? 
								R.drawable.bg_link_card_yellow : R.drawable.bg_link_card_green);
						holder.img_shadow.setVisibility(View.GONE);
						holder.img_top.setVisibility(View.GONE);
					}
				}
				
				// Types 1 and 3 put the receiver on the main line and the sender on the second;
				// types 2 and 4 do the reverse. The chosen drawable is later placed before the
				// address, and only types 1 and 2 set the waiting clock image.
				if (type == 3 || type == 1) {
					holder.user_type_text.setText(R.string.express_receiver);
					account = node.receiver;
					LediAccount send = node.sender;
					holder.sendto_addr.setTextColor(mContext.getResources().getColor(R.color.express_send));

					if (send != null) {
						// The nickname is preferred; the account name is used when the nickname is
						// null or empty.
						holder.sendfrom_name.setText("发件人 " + (TextUtils.isEmpty(send.nickname) ? send.name : send.nickname));
					}
					drawable = mContext.getResources().getDrawable(R.drawable.marke_icon_to);
					if (type == 1) {
						holder.clock.setImageResource(R.drawable.icon_waiting);
					}
				} else if (type == 4 || type == 2) {
					holder.user_type_text.setText(R.string.express_sender);
					account = node.sender;
					LediAccount receive = node.receiver;
					holder.sendto_addr.setTextColor(mContext.getResources().getColor(R.color.express_receive));
					if (receive != null) {
						holder.sendfrom_name.setText("收件人 " + (TextUtils.isEmpty(receive.nickname) ? receive.name : receive.nickname));
					}
					drawable = mContext.getResources().getDrawable(R.drawable.icon_from);
					if (type == 2) {
						holder.clock.setImageResource(R.drawable.icon_waiting);
					}
				}

				if(type !=0 && source == 3 ) {
					holder.img_select.setImageResource(R.drawable.contact_checkbox);
				}
				
				// Final copy so the click listener below can reach this row's views.
				final ViewHolder holder1 = holder;
				// On click, this removes the captured position from mData and redraws, then hands
				// the record id to RequestNewActivity. The cast requires mContext to be that
				// activity.
				holder.img_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mData.remove(position);
						ExpressDataAdapter.this.notifyDataSetChanged();
						RequestNewActivity activity = (RequestNewActivity) mContext;
						if (activity != null) {
							try {
								CommonUtil.objToJson(node);
							} catch (IOException e) {
								e.printStackTrace();
							}
							activity.removeExpdata(node.id);
						}
					}
				});
				
				// The first pick fixes activity.select_type to this mType. While anything is
				// selected, a pick from another mType is refused with a toast; once exp_sel is
				// empty, the pick switches select_type instead.
				holder.img_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mContext instanceof ExpressActivity) {
							ExpressActivity activity = (ExpressActivity) mContext;
							if (activity != null) {
								if (activity.select_type < 0) {
									activity.select_type = mType;
								} else {
									if (activity.select_type != mType) {
										int size = activity.exp_sel.size();
										if (size > 0) {
											CustomToast.makeText(activity, "不能同时选取不同件箱里的收发。", Toast.LENGTH_LONG).show();
											return;
										}
										activity.select_type = mType;
									}
								}
								// The record is serialized so the same string can be found and
								// removed on deselect; on IOException nodestr stays null.
								String nodestr = null;
								try {
									nodestr = CommonUtil.objToJson(node);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								
								// The view's selected flag decides whether this click removes the
								// entry or adds it.
								if(holder1.img_select.isSelected()) {
									activity.exp_sel.remove(nodestr);
									holder1.img_select.setSelected(false);
								} else {
									// For activity.source 1 the entry is node.toString() parsed as
									// JSON plus a "box" key holding mType, and the return skips
									// the plain add. If parsing fails, the code falls through and
									// adds nodestr.
									if(activity.source == 1) {
										try {
											JSONObject temp = new JSONObject(node.toString());
											temp.put("box", mType);
											activity.exp_sel.add(temp.toString());
											holder1.img_select.setSelected(true);
											return;
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									activity.exp_sel.add(nodestr);
									holder1.img_select.setSelected(true);
								}
							}
						}
					}
				});
				if (account != null) {
					holder.sendto_name.setText(TextUtils.isEmpty(account.nickname) ? account.name : account.nickname);
					// The address falls back to addr when address is null or empty.
					String address = TextUtils.isEmpty(account.address) ? account.addr : account.address;
					holder.sendto_addr.setText(address);
					// setCompoundDrawables draws nothing without bounds, so the bounds are set to
					// the drawable's minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.sendto_addr.setCompoundDrawables(drawable, null, null, null);
					AccountUtil.setAccountTypeDrawable(account.account_type, holder.sendto_name);
					int portrait = account.gender == 1 ? R.drawable.portrait_man : R.drawable.portrait_man;
					ImageUtil.setImageUrlAndBorder(holder.img_head,
							account.avatar_thumb, portrait, R.drawable.portrait_intimate_0);
				}
				holder.img_head.setVisibility(View.VISIBLE);
				holder.basic_line.setVisibility(View.VISIBLE);
				setCreateTime(holder.createtime, node.created_at);
				holder.img_shadow.setVisibility(View.VISIBLE);
				// Pinned records get the top pattern; otherwise the default pattern set earlier
				// stays.
				if(node.is_toped) {
					holder.img_top.setImageResource(mType % 2 == 0 ? 
						R.drawable.express_bg_card_pattern_top_yellow : R.drawable.express_bg_card_pattern_top_green);
				}
				// Source 3 shows the goods cover image in place of the three flag icons.
				if(source != 3) {
					showIcons(holder, node.has_appt, node.has_paper, node.has_goods);
				} else {
					holder.goods_img.setVisibility(View.VISIBLE);
					ImageUtil.setNetworkImageViewUrl(mContext, holder.goods_img, node.goods_cover);
				}
				// Only the row at mnuLongPressPosition shows the menu, and its shadow is hidden
				// then. Sources 9 and 10 instead keep the shadow and hide the top pattern for
				// every row.
				if(holder.mnu_longpress != null) {
					holder.mnu_longpress.setVisibility(mnuLongPressPosition == position ? View.VISIBLE : View.GONE);
					if(source != 10 && source != 9) {
						holder.img_shadow.setVisibility(mnuLongPressPosition == position ? View.GONE : View.VISIBLE);
					} else {
						holder.img_shadow.setVisibility(View.VISIBLE);
						holder.img_top.setVisibility(View.GONE);
					}
					
					// All four buttons share itemClick, which reads the record at
					// mnuLongPressPosition, not this row's captured position.
					TextView rl_item = (TextView)holder.mnu_longpress.findViewById(R.id.txt_quiet);
					rl_item.setOnClickListener(itemClick);
					
					rl_item = (TextView)holder.mnu_longpress.findViewById(R.id.txt_stick);
					rl_item.setOnClickListener(itemClick);
					
					rl_item = (TextView)holder.mnu_longpress.findViewById(R.id.txt_delete);
					rl_item.setOnClickListener(itemClick);
					
					rl_item = (TextView)holder.mnu_longpress.findViewById(R.id.txt_toblack);
					rl_item.setOnClickListener(itemClick);
				}
				
			}

		}
		return convertView;
	}
	
	/**
	 * Only writes when CommonUtil.getEnTimeStr returns a non-empty string, so a blank result
	 * leaves the cleared field empty.
	 */
	private void setCreateTime(TextView tv, String time) {
		String ctime = CommonUtil.getEnTimeStr(time);
		if(!ctime.isEmpty()) {
			tv.setText(ctime);
		}
	}
	
	/**
	 * Shows each icon whose flag is true and collapses the others; getView had set all three to
	 * INVISIBLE before this call.
	 */
	private void showIcons(ViewHolder holder, boolean request, boolean express, boolean goods) {
		holder.request.setVisibility(request ? View.VISIBLE : View.GONE);
		holder.express.setVisibility(express ? View.VISIBLE : View.GONE);
		holder.goods.setVisibility(goods ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null list is ignored and the old one kept. This does not call notifyDataSetChanged, so
	 * rows redraw only when that is called.
	 */
	public void setData(ArrayList<ExpList> data) {
		if (data != null) {
			mData = data;
		}
	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public ExpList getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * Marks the given row, or none with -1, and redraws. Calling it again with the same position
	 * keeps the menu shown.
	 */
	public void toggleLongPressMenu(int position) {
		CommonUtil.debug(TAG, "toggleLongPressMenu position = " + position);
		this.mnuLongPressPosition = position;
		this.notifyDataSetChanged();
	}
	
	// Long-press menu actions are passed to the handler as message codes
	private View.OnClickListener itemClick = new View.OnClickListener() {
		// Ignores clicks when no row is marked. Otherwise it copies the marked record's id and
		// flags, then sends one code per button: 103 if already quiet else 102, 105 if already
		// pinned else 104, 106 for delete, and 108 if already blacked else 107.
		public void onClick(View v) {
			if(mnuLongPressPosition < 0) {
				return;
			}
			ExpList node =  ExpressDataAdapter.this.getItem(mnuLongPressPosition);
			expid = node.id;
			if(expid < 0) {
				return;
			}
			quietState = node.is_quiet;
			topState = node.is_toped;
			toBlackState = node.is_black;
			int id = v.getId();
			switch (id) {
			case R.id.txt_quiet:
				sendMessage(quietState ? 103 : 102, expid);
				break;
			case R.id.txt_stick:
				sendMessage(topState ? 105 : 104, expid);
				break;
			case R.id.txt_delete:
				sendMessage(106, expid);
				break;
			case R.id.txt_toblack:
				// The target is the sender for mType 2 and 4 and the receiver for 1 and 3. mType 0
				// leaves -1, and no message goes out for -1 or for the logged-in account itself.
				int accountid = -1;
				if(mType == 4 || mType == 2) {
					accountid = node.sender.id;
				} else if(mType == 3 || mType == 1) {
					accountid = node.receiver.id;
				}
				if(accountid != -1 && accountid != AccountUtil.getAccountID(mContext)) {
					sendMessage(toBlackState ? 108 : 107, accountid);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Written by itemClick from the marked record on each menu click and read only there.
	 */
	private boolean quietState;
	private boolean topState;
	private boolean toBlackState;
	private int expid = -1;
	
	private Handler handler = null;
	/**
	 * Builds a Message with the given code and object and queues it on the handler; without a
	 * handler the call is only logged.
	 */
	private void sendMessage(int what, Object obj) {
		CommonUtil.debug(TAG, "sendMessage what = " + what + ", handler = " + handler);
		if(handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Drops the record at the marked position, clears the mark and redraws; does nothing when no
	 * row is marked.
	 */
	public void removeData() {
		CommonUtil.debug(TAG, "removeData mnuLongPressPosition = " + mnuLongPressPosition);
		if(mnuLongPressPosition >= 0) {
			mData.remove(mnuLongPressPosition);
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Flips is_toped and moves the record: pinned records go to the front, unpinned ones to the
	 * end. Pinning index 3 of [a,b,c,d] gives [d,a,b,c]; unpinning d there gives [a,b,c,d].
	 */
	public void toggleTopCurrentItem() {
		CommonUtil.debug(TAG, "toggleTopCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if(mnuLongPressPosition >= 0) {
			ExpList node = mData.remove(mnuLongPressPosition);
			node.is_toped = !node.is_toped;
			if(node.is_toped) {
				mData.add(0, node);
			} else {
				mData.add(node);
			}
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Flips is_quiet in place without moving the record; clearing the mark hides the menu on
	 * redraw.
	 */
	public void toggleQuietCurrentItem() {
		CommonUtil.debug(TAG, "toggleQuietCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if(mnuLongPressPosition >= 0) {
			ExpList node = mData.get(mnuLongPressPosition);
			node.is_quiet = !node.is_quiet;
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Flips is_black in place, clears the mark and redraws, as toggleQuietCurrentItem does.
	 */
	public void toggleBlackCurrentItem() {
		CommonUtil.debug(TAG, "toggleBlackCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
		if(mnuLongPressPosition >= 0) {
			ExpList node = mData.get(mnuLongPressPosition);
			node.is_black = !node.is_black;
			mnuLongPressPosition = -1;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the mark without redrawing, unlike toggleLongPressMenu.
	 */
	public void setMnuLongPressPosition(int mnuLongPressPosition) {
		this.mnuLongPressPosition = mnuLongPressPosition;
	}

	/**
	 * Stored on each row with setTag, so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView sendto_name;
		TextView sendfrom_name;
		TextView sendto_addr;
		TextView createtime;
		ImageView img_select;
		ImageView img_top;
		ImageView img_top_nothing;
		GlideCircleImageView img_head;
		ImageView basic_line;
		NetworkImageView goods_img;
		ImageView request;
		ImageView express;
		ImageView goods;
		ImageView clock;
		TextView user_type_text;
		RelativeLayout express_item;
		FrameLayout mnu_longpress;
		ImageView img_nothing;
		ImageView img_delete;
		ImageView img_shadow;
	}
}
