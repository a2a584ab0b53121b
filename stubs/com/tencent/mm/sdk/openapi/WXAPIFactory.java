// Stand-in for the WeChat SDK: hands out an API with no client behind it, so registering grants nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				// Always false here, unlike the SDK, which returns true once registered with an
				// installed client.
				return false;
			}
		};
	}
}
