package com.GalbeBex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
	/**
	 * App-wide shared pool. Cached threads are created on demand and idle ones are reused.
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();
	
}
