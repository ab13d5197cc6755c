// Stand-in for the WeChat SDK's WXMediaMessage: a shared message with its media and thumbnail.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String description;
	public byte[] thumbData;
}
