// Stand-in for the WeChat SDK's ShowMessageFromWX: WeChat asking the app to show a message.
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		@Override
		public int getType() {
			return 4;
		}
	}
}
