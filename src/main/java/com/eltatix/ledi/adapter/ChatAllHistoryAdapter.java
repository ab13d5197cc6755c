/*
 * Renders the chat conversation list from EMConversation objects and pads it to at least eight
 * rows with invisible placeholders. Each real row looks up the contact's cached account JSON in
 * LocalCacheDB.msgContactMap to fill the name, remark, avatar and account-type icon. It also shows
 * the last message's digest and time, an unread dot and a marker for a failed send. One
 * long-pressed position at a time shows an inline menu. Its buttons post Handler messages carrying
 * that position. removeData and toggleTopCurrentItem then clear the position and redraw.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.MessageActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmotionUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * 显示所有聊天记录adpater
 *
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {
    /**
     * Minimum number of rows: with 3 conversations getCount returns 8, and with 12 it returns 12.
     */
    private static final int MAGIC_EMPTY_CARDS_COUNT = 8;
    private static final String TAG = "ChatAllHistoryAdapter";
    private LayoutInflater inflater;
    private List<EMConversation> conversationList;
    private Context mContext;
    private boolean topState;
    private boolean quietState;
    private boolean toBlackState;
    /**
     * Position of the row whose menu is open, or -1 when none is. Set by toggleLongPressMenu and
     * reset to -1 by removeData and toggleTopCurrentItem.
     */
    private int mnuLongPressPosition = -1;
    /**
     * Copied from mnuLongPressPosition when a menu button is clicked. It is the value sent as the
     * message obj.
     */
    private int chatid = -1;
    private Handler handler = null;

    public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects, Handler handler) {
        super(context, textViewResourceId, objects);
        conversationList = objects;
        inflater = LayoutInflater.from(context);
        mContext = context;
        this.handler = handler;
    }

    @Override
    public EMConversation getItem(int position) {
        return conversationList.get(position);
    }

    /** 判定列表是否为空
     */
    @Override
    public boolean isEmpty(){
        // Judged by the real conversations rather than getCount, which never drops below eight, so
        // an adapter with only placeholder rows still reports itself empty.
        if (conversationList != null && !conversationList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    
    private static class ViewHolder {
	    TextView unreadLabel;
	    TextView message;
	    TextView time;
	    TextView name;
	    TextView mark_name;
	    GlideCircleImageView avatar;
        View msgState;
        RelativeLayout list_item_layout;
        LinearLayout mnu_longpress;
        ImageView img_unread;
        ImageView user_icon;
    }
    
    /**
     * 获取所有聊天记录，为便于UI统一管理，至少显示八个条目
     */
    @Override
    public int getCount() {
        return (conversationList != null && conversationList.size() >= MAGIC_EMPTY_CARDS_COUNT) 
        		? conversationList.size()
        		: MAGIC_EMPTY_CARDS_COUNT;
    }

    /**
	 * 根据条目加载对应ViewHolder
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
            holder.msgState = convertView.findViewById(R.id.msg_state);
            holder.list_item_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
            holder.mnu_longpress = (LinearLayout) convertView.findViewById(R.id.mnu_longpress);
            holder.img_unread = (ImageView) convertView.findViewById(R.id.img_unread);
            holder.mark_name = (TextView) convertView.findViewById(R.id.mark_name);
            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions past the real list are placeholders. With 3 conversations, rows 3 to 7 are
        // hidden with INVISIBLE, so they keep their height, and their menu is removed.
        if (position >= conversationList.size()) {
    		holder.list_item_layout.setVisibility(View.INVISIBLE);
    		holder.mnu_longpress.setVisibility(View.GONE);
        } else {
            holder.list_item_layout.setVisibility(View.VISIBLE);
            // 获取与此用户/群组的会话
            final EMConversation conversation = getItem(position);
            // 获取用户username或者群组groupid
            String username = conversation.getUserName();
            // Every conversation username needs an entry in msgContactMap. Only the nested account
            // node may be absent, and in that case just the menu is hidden.
            JsonNode account = LocalCacheDB.msgContactMap.get(username).get("account");
            if (account == null) {
                holder.mnu_longpress.setVisibility(View.GONE);
  		    } else {
                final String url = CommonUtil.getStringFieldValue(account, "avatar_thumb", null);
                final String name = CommonUtil.getStringFieldValue(account, "nickname", null);
                final int account_type = CommonUtil.getIntFieldValue(account, "account_type", -1);
                final String tel = CommonUtil.getStringFieldValue(account, "tel", "");
                String mark = CommonUtil.getStringFieldValue(account, "remark", null);

                // The literal string "null" is treated the same as a missing remark.
                if (!TextUtils.isEmpty(mark) && !mark.equals("null")) {
                    holder.mark_name.setVisibility(View.VISIBLE);
                    holder.mark_name.setText("备注为：" + mark);
                } else {
                    holder.mark_name.setVisibility(View.GONE);
                }
                // A fixed default thumbnail URL stands in when the account has no avatar_thumb.
                ImageUtil.setImageUrlAndBorder(holder.avatar, (url == null) ? "http://images.example/uploads%2Fdefault.png-thumb" : url
                        , R.drawable.portrait_man, R.drawable.portrait_intimate_0);
                // The values read above are final so this listener can pass them to the user
                // detail screen when the avatar is tapped.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, UserDetailActivity.class);
                        intent.putExtra("tel", tel);
                        intent.putExtra("nickname", name);
                        intent.putExtra("avatar_thumb", url);
                        mContext.startActivity(intent);
                    }
                });

                // This reserved username gets a fixed label instead of a nickname.
                if (username.equals("item_new_friends")) {
                    holder.name.setText("申请与通知");
                } else {
                    holder.name.setText((name == null) ? username : name);
                }
                int userIconRes = AccountUtil.getAccountTypeDrawable(account_type);
                // The type icon is set only for a positive resource id; a zero id leaves the view
                // as it was.
                if (userIconRes > 0) {
                    holder.user_icon.setImageResource(userIconRes);
                }

                CommonUtil.debug(TAG ,"getView position = " + position + ", conversation = " + conversation.toString() + ", username = " + username
                        + "conversation.size = " + conversationList.size());

                holder.img_unread.setVisibility((conversation.getUnreadMsgCount() > 0) ? View.VISIBLE : View.INVISIBLE);

                // A conversation with no messages skips the message, time and failure-marker
                // updates.
                if (conversation.getMsgCount() != 0) {
                    // 把最后一条消息的内容作为item的message内容
                    EMMessage lastMessage = conversation.getLastMessage();
                    holder.message.setText(EmotionUtil.convertEmotion(getContext(), getMessageDigest(lastMessage, getContext())), TextView.BufferType.SPANNABLE);
                    holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));

                    // The failure marker is shown only for an outgoing message whose status is
                    // FAIL.
                    if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
                        holder.msgState.setVisibility(View.VISIBLE);
                    } else {
                        holder.msgState.setVisibility(View.GONE);
                    }
                }
                holder.mnu_longpress.setVisibility((mnuLongPressPosition == position) ? View.VISIBLE : View.GONE);
                holder.mnu_longpress.setBackgroundResource(R.drawable.chat_list_long_press_bg);

                TextView rl_item = (TextView) holder.mnu_longpress.findViewById(R.id.txt_stick);
                // The top state is read only for the row whose menu is open, from the host
                // MessageActivity's top list keyed by tel. The click handler later relies on this
                // value, so the context must be a MessageActivity whenever a menu is open.
                if (mnuLongPressPosition == position) {
                    topState = ((MessageActivity) mContext).getTopList().contains(tel);
                    rl_item.setText(topState ? "取消置顶" : "置顶");
                }
                // One shared listener serves both menu buttons. It tells them apart by view id and
                // finds the row from mnuLongPressPosition, not from the view.
                rl_item.setOnClickListener(itemClick);

                TextView rl_item1 = (TextView) holder.mnu_longpress.findViewById(R.id.txt_delete);
                rl_item1.setOnClickListener(itemClick);
            }
        }

        return convertView;
    }

    /**
     * 根据消息内容和消息类型获取消息内容提示
     * 
     * @param message
     * @param context
     * @return
     */
    private String getMessageDigest(EMMessage message, Context context) {
        String digest = "";
        // Marks special content inside IMAGE and TXT messages; -1 when the attribute is absent.
        int extType = message.getIntAttribute("msg_ext_type", -1);
        switch (message.getType()) {
        case LOCATION: // 位置消息
            digest = "发送了一个位置链接";
            break;
        case IMAGE: // 图片消息
            if (extType == Consts.MSG_EXT_TYPE_GOODS) {
                digest = "发送了一个物品链接";
            } else {
                digest = "发送了一张图片";
            }
            break;
        case VOICE:// 语音消息
            digest = "发送了一段语音";
            break;
        case TXT: // 文本消息
            // Text messages flagged as voice calls give an empty digest.
            if(!message.getBooleanAttribute("is_voice_call", false)){
                if (extType == Consts.MSG_EXT_TYPE_GIF || extType == Consts.MSG_EXT_TYPE_PNG) {
                    digest = "发送了一个特殊表情";
                } else if (extType == Consts.MSG_EXT_TYPE_CARD) {
                    digest = "发送了一个名片链接";
                }
                else {
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                }
            }else{
                digest = "";
            }
            break;
        // Any other message type yields an empty digest.
        default:
            System.err.println("error, unknow type");
            return "";
        }

        return digest;
    }
    
    /**
     * Opens the menu on the given row and redraws so that the previously open row closes. A
     * negative value such as -1 matches no row and so closes every menu.
     */
    public void toggleLongPressMenu(int position) {
        CommonUtil.debug(TAG, "toggleLongPressMenu position = " + position);
        this.mnuLongPressPosition = position;
        notifyDataSetChanged();
    }
    
    public int getLongPressMenuPosition() {
        return this.mnuLongPressPosition;
    }
    
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks arrive only from menu rows, but they are ignored when no menu is open.
            if(mnuLongPressPosition >= 0) {
                chatid = mnuLongPressPosition;
                if (chatid >= 0) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.txt_stick:
                            // Each action sends one code of a pair, picked by its state flag. For
                            // example, when the row is already on top (topState true) the first
                            // code is sent, otherwise the second.
                            sendMessage(topState ? 105 : 104, chatid);
                            break;
                        case R.id.txt_quiet:
                            sendMessage(quietState ? 103 : 102, chatid);
                            break;
                        case R.id.txt_toblack:
                            sendMessage(toBlackState ? 108 : 107, chatid);
                            break;
                        case R.id.txt_delete:
                            sendMessage(106, chatid);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Posts nothing when the adapter was built without a Handler.
     */
    private void sendMessage(int what, Object obj) {
        CommonUtil.debug(TAG, "sendMessage what = " + what + ", handler = " + handler);
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = chatid;
            handler.sendMessage(msg);
        }
    }

    /**
     * Removes the long-pressed conversation from the list the adapter was built with, so the list
     * the caller passed in changes too. It then closes the menu and redraws.
     */
    public void removeData() {
        CommonUtil.debug(TAG, "removeData mnuLongPressPosition = " + mnuLongPressPosition);
        if (mnuLongPressPosition >= 0) {
            conversationList.remove(mnuLongPressPosition);
            mnuLongPressPosition = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Only closes the menu and redraws; the list order itself is left as it is.
     */
    public void toggleTopCurrentItem() {
        CommonUtil.debug(TAG, "toggleTopCurrentItem mnuLongPressPosition = " + mnuLongPressPosition);
        if (mnuLongPressPosition >= 0) {
            mnuLongPressPosition = -1;
            notifyDataSetChanged();
        }
    }

    String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
    
    /**
     * Swaps the list read by getCount, getItem and getView. An open long-press position is kept as
     * it was.
     */
    public void setData(List<EMConversation> depdata) {
        conversationList = depdata;
        notifyDataSetChanged();
    }

}
