package com.GalbeBex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
	/**
	 * App-wide shared pool. Cached threads are created on demand and idle ones are reused.
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * An uncaught-exception handler that hands each exception on to the given one, the default
	 * before (the system's, which reports them).
	 */
	public static Thread.UncaughtExceptionHandler handOnTo(final Thread.UncaughtExceptionHandler before) {
		return (thread, ex) -> {
			if (before != null)
				before.uncaughtException(thread, ex);
		};
	}
}
