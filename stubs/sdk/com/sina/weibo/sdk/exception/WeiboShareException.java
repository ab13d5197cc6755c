// Stand-in for the Weibo SDK's WeiboShareException: an error while sharing to Weibo.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends WeiboException {
	public WeiboShareException(String message) {
		super(message);
	}
}
