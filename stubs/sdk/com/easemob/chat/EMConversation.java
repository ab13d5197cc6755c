// Stand-in for the EaseMob chat SDK's EMConversation: the messages exchanged with one user, with
// the count of received messages not yet read; EMChatManager writes them to its database file.
package com.easemob.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unread;
	// the signed-in user whose database holds this conversation
	String owner;

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Always false here, since no group chats exist, while the SDK's conversation reports whether
	 * it is a group chat.
	 */
	public boolean isGroup() {
		return false;
	}

	public void addMessage(EMMessage message) {
		synchronized (this) {
			messages.add(message);
			if (message.direct == EMMessage.Direct.RECEIVE) unread++;
		}
		EMChatManager.getInstance().save(owner);
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unread;
	}

	public void resetUnreadMsgCount() {
		synchronized (this) {
			if (unread == 0) return;
			unread = 0;
		}
		EMChatManager.getInstance().save(owner);
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (EMMessage m : messages) {
			list.put(m.toJson());
		}
		return new JSONObject().put("user", userName).put("unread", unread).put("messages", list);
	}

	static EMConversation fromJson(JSONObject json) throws JSONException {
		EMConversation c = new EMConversation(json.getString("user"));
		JSONArray list = json.getJSONArray("messages");
		for (int i = 0; i < list.length(); i++) {
			c.messages.add(EMMessage.fromJson(list.getJSONObject(i)));
		}
		c.unread = json.getInt("unread");
		return c;
	}
}
