/*
 * Holds the process-wide application object in a static field set in onCreate, so getInstance
 * returns null before onCreate runs. It also initializes the chat SDK at startup and keeps this
 * run's chat account fields and contact map in memory.
 */
package com.eltatix.ledi;

import android.app.Application;

import com.easemob.chat.EMChat;
import com.eltatix.ledi.data.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: its instance for code without a context, and the chat account of this run.
 */
public class LediApplication extends Application {

	/**
	 * A static field, so it is shared by the whole process and starts empty.
	 */
	public static String currentUserNick = "";

	private static LediApplication instance;

	private String userName;
	private String password;
	private Map<String, User> contactList = new HashMap<String, User>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		EMChat.getInstance().init(this);
	}

	public static LediApplication getInstance() {
		return instance;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}
}
