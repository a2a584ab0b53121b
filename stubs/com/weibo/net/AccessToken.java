// Stand-in for the Weibo SDK: the token the app restored from its preferences.
package com.weibo.net;

public class AccessToken {
	private String token;

	public AccessToken(String token, String secret) {
		// The secret is dropped here; the SDK keeps it.
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
