// Stand-in for the EaseMob chat SDK's EMContactManager: the chat server's contact list, empty here.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();

	public static EMContactManager getInstance() {
		return instance;
	}

	public List<String> getContactUserNames() {
		// Always empty here, whereas EaseMob fetches the list from its server.
		return new ArrayList<String>();
	}
}
