package com.eltatix.ledi.data;

/**
 * A chat contact: the chat user name, a nick to show, and the index letter it is listed under.
 */
public class User {

	private String username;
	private String nick;
	private String header;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String toString() {
		// Shows the nick when set, else the chat user name; header, the index letter, plays no
		// part here.
		return nick == null ? username : nick;
	}
}
