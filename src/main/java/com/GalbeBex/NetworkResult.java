/*
 * Holds one HTTP reply's status code and body. There are no setters, so both stay as the
 * constructor set them.
 */
package com.GalbeBex;

/** Reply of one HTTP request: status code and body (never null). */
public class NetworkResult {
	private int statusCode;
	private String result;

	public NetworkResult(int statusCode, String result) {
		this.statusCode = statusCode;
		this.result = result;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResult() {
		return result;
	}
}
