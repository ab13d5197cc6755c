// Stand-in for the EaseMob chat SDK's EMChatManager: no chat server; sign-in always succeeds and
// each signed-in user's conversations are kept in memory. receiveMessage delivers an incoming
// message (from a test or the app) and tells the registered listeners; sendMessage stores one's
// own message in its conversation as sent, without telling the listeners.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	String currentUser;
	private String currentUserNick;
	private final Map<String, Hashtable<String, EMConversation>> conversationsByUser =
			new HashMap<String, Hashtable<String, EMConversation>>();
	private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners =
			new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String username, String password, EMCallBack callback) {
		currentUser = username;
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
	}

	public boolean isConnected() {
		return currentUser != null;
	}

	public void loadAllConversations() {
	}

	public boolean updateCurrentUserNick(String nick) {
		currentUserNick = nick;
		return true;
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		String key = currentUser == null ? "" : currentUser;
		Hashtable<String, EMConversation> all = conversationsByUser.get(key);
		if (all == null) {
			all = new Hashtable<String, EMConversation>();
			conversationsByUser.put(key, all);
		}
		return all;
	}

	public synchronized EMConversation getConversation(String username) {
		Hashtable<String, EMConversation> all = getAllConversations();
		EMConversation c = all.get(username);
		if (c == null) {
			c = new EMConversation(username);
			all.put(username, c);
		}
		return c;
	}

	public synchronized boolean deleteConversation(String username, boolean isGroup) {
		return getAllConversations().remove(username) != null;
	}

	public synchronized boolean deleteAllConversation() {
		getAllConversations().clear();
		return true;
	}

	public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		listeners.put(listener, Arrays.asList(events));
	}

	public synchronized void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	public void sendMessage(EMMessage message, EMCallBack callback) {
		getConversation(message.peer()).addMessage(message);
		message.status = EMMessage.Status.SUCCESS;
		if (callback != null) callback.onSuccess();
	}

	public void receiveMessage(EMMessage message) {
		getConversation(message.peer()).addMessage(message);
		Map<EMEventListener, List<EMNotifierEvent.Event>> copy;
		synchronized (this) {
			copy = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>(listeners);
		}
		for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> e : copy.entrySet()) {
			if (e.getValue().contains(EMNotifierEvent.Event.EventNewMessage)) {
				e.getKey().onEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
			}
		}
	}
}
