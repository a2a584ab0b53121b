/*
 * Constructing it replaces the calling thread's StrictMode policy with one that permits every
 * check, including network access.
 */
package com.GalbeBex;

import android.os.StrictMode;

/**
 * Lets the calling screens use the network on the main thread.
 */
public class ThreadPolicy {
	public ThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
