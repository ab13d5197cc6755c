// Stand-in for the Weibo SDK's WeiboMessage: a message to share, holding its image.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public ImageObject mediaObject;
}
