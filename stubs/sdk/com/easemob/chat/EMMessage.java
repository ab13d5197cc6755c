// Stand-in for the EaseMob chat SDK's EMMessage: a chat message with its body and attributes, kept
// in memory. createReceiveMessage/setFrom build an incoming message for EMChatManager.receiveMessage.
package com.easemob.chat;

import java.util.HashMap;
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
	private final long msgTime = System.currentTimeMillis();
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

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object v = attributes.get(name);
		return v instanceof Boolean ? (Boolean) v : defaultValue;
	}

	// The other side of the chat: the receiver of a sent message, the sender of a received one.
	String peer() {
		return direct == Direct.SEND ? to : from;
	}
}
