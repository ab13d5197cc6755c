/*
 * Shows and sends a one-to-one chat with the user whose chat id arrives in the intent, using the
 * chat SDK conversation for that id as the message store. restoreState reads the extras and
 * initContent binds the list and input controls. While the screen is resumed, a new-message
 * listener re-reads the whole conversation into messages through refresh on the UI thread. Text, a
 * picked picture and emotions all leave through send, whose callback refreshes again.
 * MessageAdapter draws sent messages on the right and received ones on the left, and a tap on a
 * card or goods message opens its detail screen.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.eltatix.ledi.adapter.ExpressionFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.Action;
import com.eltatix.ledi.data.Emotion;
import com.eltatix.ledi.data.EmotionType;
import com.eltatix.ledi.data.SpanLink;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmoCommonUtils;
import com.eltatix.util.EmotionUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 与一个人的聊天界面
 */
public class ChatActivity extends BaseTitleActivity implements EMEventListener {

	/**
	 * Matches the picker result in onActivityResult to the request made from the picture button.
	 */
	private static final int REQUEST_PICK_PICTURE = 31;
	// 表情面板中删除按钮的名字
	private static final String EMOTION_DELETE = "contact_icon_delete";

	private String userId;
	private String nickname;
	private String avatar;
	private EMConversation conversation;
	/**
	 * A snapshot of the conversation, rebuilt by refresh. Both the adapter and the item click
	 * listener index into it by list position.
	 */
	private final ArrayList<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;
	private ListView listChat;
	private EditText editContent;
	private LinearLayout panelEmotion;
	private ViewPager pagerEmotion;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_chat;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		// The title text is set from the nickname or the user id in initContent.
		return 0;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		nickname = intent.getStringExtra("nickname");
		avatar = intent.getStringExtra("avatar_thumb");
		// Without the other side's chat id there is no conversation to show.
		return !TextUtils.isEmpty(userId);
	}

	@Override
	protected void initContent() {
		// Falls back to the chat id when no nickname was passed.
		setTitle(TextUtils.isEmpty(nickname) ? userId : nickname);
		conversation = EMChatManager.getInstance().getConversation(userId);

		listChat = (ListView) findViewById(R.id.list_chat);
		adapter = new MessageAdapter(this);
		listChat.setAdapter(adapter);
		listChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openShare(messages.get(position));
			}
		});

		editContent = (EditText) findViewById(R.id.edit_content);
		panelEmotion = (LinearLayout) findViewById(R.id.panel_emotion);
		pagerEmotion = (ViewPager) findViewById(R.id.pager_emotion);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_emotion).setOnClickListener(this);
		findViewById(R.id.btn_picture).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only while resumed. The refresh right after registering picks up messages that
		// arrived while the screen was paused.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		refresh();
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Listener callbacks are handed to the UI thread before refresh runs, because refresh
		// changes views.
		Object data = event.getData();
		// Only messages from the other side of this chat are shown here.
		if (data instanceof EMMessage && userId.equals(((EMMessage) data).getFrom())) {
			runOnUiThread(refreshRunnable);
		}
	}

	/**
	 * One shared runnable, so the event listener and the send callback post the same refresh.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	private void refresh() {
		// The conversation is on screen, so its unread count is cleared on every refresh.
		conversation.resetUnreadMsgCount();
		messages.clear();
		messages.addAll(conversation.getAllMessages());
		CommonUtil.debug(TAG, "refresh messages.size = " + messages.size());
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message, which is last in the list.
		listChat.setSelection(messages.size() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send: {
			// The trim check keeps all-space input from being sent. Text with surrounding spaces
			// is still sent as typed.
			String text = editContent.getText().toString();
			// 空白内容不发送
			if (text.trim().length() > 0) {
				sendText(text);
				editContent.setText("");
			}
		}
			break;
		case R.id.btn_emotion:
			toggleEmotionPanel();
			break;
		case R.id.btn_picture: {
			// Opens the picture screen in pick mode. Its result carries the chosen file path under
			// "select_only_one_picture".
			Intent intent = new Intent(this, GoodsPicturesActivity.class);
			intent.setAction(Action.ACTION_PICK);
			intent.putExtra("type", 4);
			startActivityForResult(intent, REQUEST_PICK_PICTURE);
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without data are ignored.
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("select_only_one_picture");
			// Only a path that names an existing file is sent.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				sendPicture(new File(path));
			}
		}
	}

	private void sendText(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		send(message);
	}

	private void sendPicture(File file) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(file));
		send(message);
	}

	private void send(EMMessage message) {
		// Addresses every outgoing message to this chat's user id.
		message.setReceipt(userId);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Refreshing on success redraws the list so the sent message shows its new state.
				runOnUiThread(refreshRunnable);
			}

			@Override
			public void onError(int code, String error) {
				CommonUtil.debug(TAG, "sendMessage onError code = " + code + ", error = " + error);
				// On failure a toast is shown, and the list is still refreshed so the failed
				// message is redrawn.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
						refresh();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	private void toggleEmotionPanel() {
		// A second tap on the emotion button hides the panel.
		if (panelEmotion.getVisibility() == View.VISIBLE) {
			panelEmotion.setVisibility(View.GONE);
			return;
		}
		// The packs are read once, the first time the panel opens.
		if (pagerEmotion.getAdapter() == null) {
			// The pager adapter is built only once, so the emotion packs are read and the tab
			// indicator is bound on the first open only.
			pagerEmotion.setAdapter(new ExpressionFragmentAdapter(getSupportFragmentManager(), this, getEmotions()));
			((TabPageIndicator) findViewById(R.id.indicator_emotion)).setViewPager(pagerEmotion);
		}
		panelEmotion.setVisibility(View.VISIBLE);
	}

	/**
	 * The emotion packs on this device (those copied from the assets and those downloaded), without
	 * empty packs, which FragmentEmotion cannot show.
	 */
	private LinkedHashMap<EmotionType, ArrayList<Emotion>> getEmotions() {
		LinkedHashMap<EmotionType, ArrayList<Emotion>> packs = new LinkedHashMap<EmotionType, ArrayList<Emotion>>();
		LinkedHashMap<EmotionType, ArrayList<Emotion>> all = EmotionUtil.getEmotionMap(this,
				new ArrayList<String>(Arrays.asList("303", "77")));
		if (all != null) {
			for (Map.Entry<EmotionType, ArrayList<Emotion>> pack : all.entrySet()) {
				// Keeps the LinkedHashMap order of the packs and drops any with no emotions.
				if (!pack.getValue().isEmpty()) {
					packs.put(pack.getKey(), pack.getValue());
				}
			}
		}
		return packs;
	}

	/**
	 * Called by FragmentEmotion: a small emotion goes into the input at the cursor, the delete item
	 * removes what is before the cursor, a big emotion is sent at once.
	 */
	public void setEmotion(Emotion emotion) {
		CommonUtil.debug(TAG, "setEmotion name = " + emotion.name + ", type = " + emotion.type);
		// The panel's delete item is recognised by its name and removes text instead of inserting
		// it.
		if (EMOTION_DELETE.equals(emotion.name)) {
			deleteBeforeCursor();
		} else if (emotion.type > 0) {
			sendText(emotion.name);
		} else {
			String text = editContent.getText().toString();
			int start = editContent.getSelectionStart();
			// With no cursor the selection start is negative, so the emotion is appended at the
			// end.
			if (start < 0) {
				start = text.length();
			}
			// Example: text "ab" with the cursor at 1 and name "[x]" gives "a[x]b", and the cursor
			// then moves to 1 + 3 = 4, just after the token.
			text = text.substring(0, start) + emotion.name + text.substring(start);
			// setText replaces the content and resets the cursor, so the selection is set again
			// afterwards.
			editContent.setText(EmotionUtil.convertEmotion(this, text));
			editContent.setSelection(start + emotion.name.length());
		}
	}

	// Deletes the emotion token ending at the cursor, or else the one character before it.
	private void deleteBeforeCursor() {
		int end = editContent.getSelectionStart();
		// A cursor at 0, or no cursor at all, leaves nothing to delete.
		if (end <= 0) {
			return;
		}
		String text = editContent.getText().toString();
		int start = end - 1;
		// Only the text up to the cursor is scanned. If its last emotion token ends exactly at the
		// cursor, the whole token is removed. Example: "hi[x]" with the cursor at 5 and a token
		// spanning 2 to 5 becomes "hi". With a plain letter before the cursor, only one character
		// goes.
		ArrayList<SpanLink> links = EmotionUtil.getSpanableEmotionList(text.substring(0, end));
		if (links != null && !links.isEmpty()) {
			SpanLink last = links.get(links.size() - 1);
			if (last.getEnd() == end) {
				start = last.getStart();
			}
		}
		text = text.substring(0, start) + text.substring(end);
		editContent.setText(EmotionUtil.convertEmotion(this, text));
		editContent.setSelection(start);
	}

	// A card opens that person's details, a goods share the goods.
	private void openShare(EMMessage message) {
		// -1 is the default when the message has no share type, so ordinary messages open nothing.
		int extType = message.getIntAttribute(Consts.MSG_EXT_TYPE, -1);
		if (extType == Consts.MSG_EXT_TYPE_CARD) {
			// The card id is passed to the detail screen as its "tel" extra. An empty id opens
			// nothing.
			String tel = message.getStringAttribute(Consts.MSG_EXT_CARD_ID, null);
			if (!TextUtils.isEmpty(tel)) {
				Intent intent = new Intent(this, UserDetailActivity.class);
				intent.putExtra("tel", tel);
				intent.putExtra("avatar_thumb", message.getStringAttribute(Consts.MSG_EXT_CARD_AVATAR, null));
				startActivity(intent);
			}
		} else if (extType == Consts.MSG_EXT_TYPE_GOODS) {
			int goodsId = message.getIntAttribute(Consts.MSG_EXT_GOODS_ID, -1);
			// A missing goods id reads as -1 and is skipped.
			if (goodsId >= 0) {
				Intent intent = new Intent(this, MarketDetailDataActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("id", goodsId);
				startActivity(intent);
			}
		}
	}

	// The picture of a big emotion, when its pack is on this device.
	private Drawable getBigEmotion(String name) {
		Emotion emotion = EmotionUtil.getEmotion(this, name);
		// Returns null when the name is not a known emotion or its picture is not stored locally.
		// The caller then shows the name as text.
		return emotion == null ? null : EmotionUtil.getLocalEmotionDrawable(this, emotion.goods_id, emotion.path_big);
	}

	private static class ViewHolder {
		LinearLayout row;
		GlideCircleImageView headLeft;
		GlideCircleImageView headRight;
		TextView nick;
		TextView content;
		ImageView picture;
	}

	/**
	 * 聊天记录：发出的在右边，收到的在左边
	 */
	private class MessageAdapter extends BaseAdapter {
		/**
		 * Views are inflated through a LayoutInflater from the activity context.
		 */
		private final LayoutInflater inflater;
		private final String myAvatar;

		MessageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// The user's own avatar is read once, when the adapter is created.
			myAvatar = AccountUtil.getAvatar(context);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to reuse. A recycled row keeps its
			// holder in the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_chat_message, parent, false);
				holder = new ViewHolder();
				holder.row = (LinearLayout) convertView.findViewById(R.id.layout_row);
				holder.headLeft = (GlideCircleImageView) convertView.findViewById(R.id.img_head_left);
				holder.headRight = (GlideCircleImageView) convertView.findViewById(R.id.img_head_right);
				holder.nick = (TextView) convertView.findViewById(R.id.txt_nick);
				holder.content = (TextView) convertView.findViewById(R.id.txt_content);
				holder.picture = (ImageView) convertView.findViewById(R.id.img_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EMMessage message = getItem(position);
			// The message direction sets the row gravity and which of the two avatars is shown.
			boolean sent = message.direct == EMMessage.Direct.SEND;
			holder.row.setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
			holder.headLeft.setVisibility(sent ? View.GONE : View.VISIBLE);
			holder.headRight.setVisibility(sent ? View.VISIBLE : View.GONE);
			if (sent) {
				ImageUtil.setImageUrlAndBorder(holder.headRight, myAvatar, R.drawable.portrait_man, 0);
				holder.nick.setVisibility(View.GONE);
			} else {
				ImageUtil.setImageUrlAndBorder(holder.headLeft, avatar, R.drawable.portrait_man, 0);
				// The nick line appears only on received messages, and only when a nickname was
				// passed in.
				holder.nick.setVisibility(TextUtils.isEmpty(nickname) ? View.GONE : View.VISIBLE);
				holder.nick.setText(nickname);
			}
			showContent(holder, message);
			return convertView;
		}

		private void showContent(ViewHolder holder, EMMessage message) {
			// Exactly one branch below fills text, bitmap or emotion. Whatever stays null is
			// hidden at the end, which also clears what a recycled row showed before.
			int extType = message.getIntAttribute(Consts.MSG_EXT_TYPE, -1);
			CharSequence text = null;
			Bitmap bitmap = null;
			Drawable emotion = null;
			if (message.getType() == EMMessage.Type.IMAGE) {
				if (message.getBody() instanceof ImageMessageBody) {
					String path = ((ImageMessageBody) message.getBody()).getLocalUrl();
					if (path != null && new File(path).exists()) {
						// The local file is decoded at about 160 dp square. A picture not yet on
						// disk shows no image.
						bitmap = ImageUtil.getBitmap(path, CommonUtil.dp(160), CommonUtil.dp(160));
					}
				}
				if (extType == Consts.MSG_EXT_TYPE_GOODS) {
					String content = message.getStringAttribute(Consts.MSG_EXT_CONTENT, null);
					// A goods share carries a picture body plus a caption: "物品：" and the goods
					// text, or the SDK digest when that text is empty.
					text = TextUtils.isEmpty(content) ? EmoCommonUtils.getMessageDigest(message, ChatActivity.this) : "物品：" + content;
				}
			} else if (message.getType() == EMMessage.Type.TXT && extType == Consts.MSG_EXT_TYPE_CARD) {
				// A card travels as a text message, so it is checked before ordinary text.
				text = "名片：" + message.getStringAttribute(Consts.MSG_EXT_CARD_NAME, "");
			} else if (message.getType() == EMMessage.Type.TXT) {
				String body = ((TextMessageBody) message.getBody()).getMessage();
				// A body that names a GIF emotion is drawn as its picture. If that picture is not
				// on the device, emotion stays null and the name is shown as text.
				if (EmotionUtil.checkGif(ChatActivity.this, body) != null) {
					emotion = getBigEmotion(body);
				}
				if (emotion == null) {
					text = EmotionUtil.convertEmotion(ChatActivity.this, body);
				}
			} else {
				// Any other message type shows only the SDK's short digest.
				text = EmoCommonUtils.getMessageDigest(message, ChatActivity.this);
			}

			holder.content.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			holder.content.setText(text, TextView.BufferType.SPANNABLE);
			if (bitmap != null) {
				holder.picture.setImageBitmap(bitmap);
			} else {
				// With no bitmap this sets the emotion, which may be null, so a recycled row's old
				// picture is cleared.
				holder.picture.setImageDrawable(emotion);
			}
			holder.picture.setVisibility(bitmap != null || emotion != null ? View.VISIBLE : View.GONE);
		}
	}
}
