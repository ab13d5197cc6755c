// Stand-in for the EaseMob chat SDK's EMMessage: a chat message with its body and attributes, as
// EMChatManager keeps it. createReceiveMessage/setFrom build an incoming message for receiveMessage.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VOICE, LOCATION
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, CREATE
	}

	public Direct direct;
	public Status status = Status.CREATE;
	private final Type type;
	private long msgTime = System.currentTimeMillis();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private MessageBody body;
	private String from;
	private String to;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage m = new EMMessage(type, Direct.SEND);
		m.from = EMChatManager.getInstance().currentUser;
		return m;
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage m = new EMMessage(type, Direct.RECEIVE);
		m.to = EMChatManager.getInstance().currentUser;
		return m;
	}

	public Type getType() {
		return type;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getStringAttribute(String name, String defaultValue) {
		Object v = attributes.get(name);
		return v instanceof String ? (String) v : defaultValue;
	}

	public int getIntAttribute(String name, int defaultValue) {
		Object v = attributes.get(name);
		return v instanceof Integer ? (Integer) v : defaultValue;
	}

	/**
	 * This stub has setters only for ints and strings, so only a Boolean read back from the
	 * database file can come out of here; the SDK also has setAttribute for a boolean.
	 */
	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object v = attributes.get(name);
		return v instanceof Boolean ? (Boolean) v : defaultValue;
	}

	// The other side of the chat: the receiver of a sent message, the sender of a received one.
	String peer() {
		return direct == Direct.SEND ? to : from;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject().put("type", type.name()).put("direct", direct.name())
				.put("status", status.name()).put("time", msgTime).put("from", from).put("to", to)
				.put("attributes", new JSONObject(attributes));
		// Only text and image bodies are written, so a VOICE or LOCATION message reloaded from the
		// database file has a null body, unlike in the SDK, which keeps those bodies.
		if (body instanceof TextMessageBody) json.put("text", ((TextMessageBody) body).getMessage());
		if (body instanceof ImageMessageBody) json.put("image", ((ImageMessageBody) body).getLocalUrl());
		return json;
	}

	static EMMessage fromJson(JSONObject json) throws JSONException {
		EMMessage m = new EMMessage(Type.valueOf(json.getString("type")), Direct.valueOf(json.getString("direct")));
		m.status = Status.valueOf(json.getString("status"));
		m.msgTime = json.getLong("time");
		m.from = json.optString("from", null);
		m.to = json.optString("to", null);
		JSONObject attributes = json.getJSONObject("attributes");
		for (Iterator<String> names = attributes.keys(); names.hasNext();) {
			String name = names.next();
			m.attributes.put(name, attributes.get(name));
		}
		if (json.has("text")) m.body = new TextMessageBody(json.getString("text"));
		if (json.has("image")) m.body = new ImageMessageBody(new File(json.getString("image")));
		return m;
	}
}
