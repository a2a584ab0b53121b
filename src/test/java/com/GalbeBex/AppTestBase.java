package com.GalbeBex;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Backend;

/**
 * Every test runs the app against its own stand-in backend on a free loopback port, with the
 * app's server settings pointed at it and the login state of an earlier test dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		GlobalVariables.HTTP_URL = backend.url();
		GlobalVariables.PUBLIC_HTTP_URL = backend.url();
		GlobalVariables.UNCONDITIONAL_PUBLIC_HTTP_URL = backend.url() + "public_unconditional.php?";
		HttpGetServerData.cookies = null;
		HttpGetServerData.strUid = HttpGetServerData.strCuid = HttpGetServerData.strUser = HttpGetServerData.strUserName = null;
		GlobalVariables.setLogin(false);
		GlobalVariables.friendMapList.clear();
		FillList.mShareList.clear();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs what the main looper has due, until the app's background work is done (10 s at most). */
	protected void idle() {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (busy() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the given time pass on the main looper (delayed posts run), then idles. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	// The shared pool, the AsyncTasks and threads the app starts with new Thread(...).
	private static boolean busy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.threadPool;
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
			return true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Thread-"))
				return true;
		return false;
	}
}
