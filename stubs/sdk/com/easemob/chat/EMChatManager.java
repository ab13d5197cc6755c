// Stand-in for the EaseMob chat SDK's EMChatManager: no chat server; sign-in always succeeds. Each
// user's conversations are kept in the SDK's own database file, getDatabasePath(<user> + ".db") of
// the context given to EMChat.init (JSON here): read at login, written on each change.
// receiveMessage delivers an incoming message (from a test or the app) and tells the registered
// listeners; sendMessage stores one's own message in its conversation as sent, without telling the
// listeners.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		synchronized (this) {
			currentUser = username;
			load(username);
		}
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
	}

	public boolean isConnected() {
		return currentUser != null;
	}

	/**
	 * Empty here, because login already reads the user's conversations from the database file,
	 * whereas in the EaseMob SDK this call loads the conversations from local storage into memory.
	 */
	public void loadAllConversations() {
	}

	/**
	 * Only keeps the nick and reports success, while the SDK's call sends the nickname to the chat
	 * server.
	 */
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
			c.owner = currentUser;
			all.put(username, c);
		}
		return c;
	}

	/**
	 * isGroup is ignored here, while the SDK uses it to tell a group conversation from a
	 * one-to-one conversation.
	 */
	public synchronized boolean deleteConversation(String username, boolean isGroup) {
		boolean deleted = getAllConversations().remove(username) != null;
		save(currentUser);
		return deleted;
	}

	public synchronized boolean deleteAllConversation() {
		getAllConversations().clear();
		save(currentUser);
		return true;
	}

	public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		listeners.put(listener, Arrays.asList(events));
	}

	public synchronized void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Nothing is sent and nothing can fail: the message is marked SUCCESS and onSuccess is called
	 * before returning, whereas the SDK sends it through the chat server, where a send can fail.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		message.status = EMMessage.Status.SUCCESS;
		getConversation(message.peer()).addMessage(message);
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

	private File database(String user) {
		return EMChat.getInstance().context == null || user == null ? null
				: EMChat.getInstance().context.getDatabasePath(user + ".db");
	}

	// Reads the user's conversations from the database file; without one the user has none.
	private void load(String user) {
		File file = database(user);
		if (file == null) return;
		Hashtable<String, EMConversation> all = new Hashtable<String, EMConversation>();
		try {
			if (file.exists()) {
				JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (int i = 0; i < list.length(); i++) {
					EMConversation c = EMConversation.fromJson(list.getJSONObject(i));
					c.owner = user;
					all.put(c.getUserName(), c);
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("chat database " + file + " unreadable", e);
		}
		conversationsByUser.put(user, all);
	}

	// Writes the user's conversations to the database file.
	synchronized void save(String user) {
		File file = database(user);
		Hashtable<String, EMConversation> all = conversationsByUser.get(user);
		if (file == null || all == null) return;
		try {
			JSONArray list = new JSONArray();
			for (EMConversation c : all.values()) {
				list.put(c.toJson());
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("chat database " + file + " not written", e);
		}
	}
}
