// Stand-in for the Weibo SDK (sign-in and share service): grants no token; posts only with a token set by the app.
package com.weibo.net;

import java.util.ArrayList;
import java.util.List;

public class Weibo {
	private static Weibo instance = null;
	private String consumerKey = null;
	private String consumerSecret = null;
	private AccessToken accessToken = null;
	/** The statuses posted through this process, oldest first. */
	public final List<String> statuses = new ArrayList<String>();

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void setupConsumerConfig(String key, String secret) {
		consumerKey = key;
		consumerSecret = secret;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	/** Posts a status; returns its id. Without an app key and a token the post is refused. */
	public synchronized String update(String status) throws WeiboException {
		if (consumerKey == null || consumerSecret == null || accessToken == null || accessToken.getToken() == null) {
			throw new WeiboException("not authorised");
		}
		statuses.add(status);
		return String.valueOf(statuses.size());
	}
}
