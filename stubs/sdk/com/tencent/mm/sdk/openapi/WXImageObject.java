// Stand-in for the WeChat SDK's WXImageObject: image bytes to share.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;
}
