// Stand-in for the EaseMob chat SDK's EMChat: the SDK's start-up call, which hands it the app's
// context (EMChatManager keeps each user's conversations in a file under the app's databases).
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();

	Context context;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}
}
