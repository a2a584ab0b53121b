// Stand-in for the WeChat SDK: the app's handle on the share service.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	/** Returns true once the app is registered with an installed client. */
	boolean registerApp(String appId);
}
