/*
 * Holds three static helpers: a network-availability check, an external-storage mount check, and a
 * one-line text summary of a chat message built from its type and extension attributes.
 */
package com.eltatix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.eltatix.ledi.base.Consts;

public class EmoCommonUtils {
	
	public static boolean isNetWorkConnected(Context context) {
		// A null context, or no active network, gives false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	
	public static boolean isExitsSdcard() {
		// Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}
	
	public static String getMessageDigest(EMMessage message, Context context) {
		// The extension type defaults to -1 when the attribute is missing. It chooses between
		// placeholder summaries for image and text messages.
		int extType = message.getIntAttribute("msg_ext_type", -1);
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
				digest = "发送了一个位置链接";
			break;
		case IMAGE: // 图片消息
			if (extType == Consts.MSG_EXT_TYPE_GOODS) {
				digest = "发送了一个物品链接";
			} else {
				digest = "发送了一张图片";
			}
			break;
		case VOICE: // 语音消息
			digest = "发送了一段语音";
			break;
		case TXT: // 文本消息
			// A text message flagged as a voice call keeps digest "", so the caller gets an empty
			// summary.
			if (!message.getBooleanAttribute(
					"is_voice_call", false)) {
				if (extType == Consts.MSG_EXT_TYPE_GIF || extType == Consts.MSG_EXT_TYPE_PNG) {
					digest = "发送了一个特殊表情";
				} else if (extType == Consts.MSG_EXT_TYPE_CARD) {
					digest = "发送了一个名片链接";
				} else {
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = txtBody.getMessage();
				}
			}
			break;
		default:
			// Types with no case print to stderr and return "" at once.
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
}
