// Stand-in for the Weibo SDK's ImageObject: image bytes and thumbnail to share.
package com.sina.weibo.sdk.api;

public class ImageObject {
	public byte[] imageData;
	public byte[] thumbData;
}
