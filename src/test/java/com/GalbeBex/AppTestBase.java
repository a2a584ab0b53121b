package com.GalbeBex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Backend;
import server.Store;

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
		FillList.onlineList.clear();
		FillList.offlineList.clear();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs what the main looper has due, until the app's background work is done (10 s at most). */
	protected void idle() {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		// A task handed to a pool shows as active only once its thread takes it: done is quiet twice.
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
			quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the given time pass on the main looper (delayed posts run), then idles. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Makes an account as RegisterActivity posts it (male, e-mail phone@example.com); returns it from the store. */
	protected Store.User register(String code, String phone, String pass, String name) throws IOException {
		String[] f = { "act", "register", "user", phone, "pass", pass, "name", name, "sex", "0", "lat", "0.0", "lng", "0.0",
				"code", code, "country", GlobalVariables.countroy[Arrays.asList(GlobalVariables.code).indexOf(code)],
				"mail", phone + "@example.com", "hl", GlobalVariables.languageTag };
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < f.length; i += 2)
			p.add(new BasicNameValuePair(f[i], f[i + 1]));
		HttpGetServerData.postServerData(backend.url() + "user2_5.php", p, 0);
		return backend.store.byPhone(code, phone);
	}

	/** The map screen, started as the splash starts it. */
	protected MyMapActivity startMap() {
		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, new Intent()).setup().get();
		idle();
		return map;
	}

	/**
	 * Logs in through the map's login button: LoginActivity gets phone and password typed and its OK
	 * pressed; when it finishes, its result goes back to the map. Returns the login screen.
	 */
	protected LoginActivity login(MyMapActivity map, String phone, String pass) {
		map.findViewById(R.id.loginButton).performClick();
		Intent i = shadowOf(map).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		((EditText) login.findViewById(R.id.accountContent)).setText(phone);
		((EditText) login.findViewById(R.id.accountPasswdContent)).setText(pass);
		press(login.findViewById(R.id.ensure));
		idle();
		if (login.isFinishing())
			shadowOf(map).receiveResult(i, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();
		return login;
	}

	/** A map screen with a new account (code 86) made by register() and logged in through login(). */
	protected MyMapActivity loggedIn(String phone, String pass, String name) throws IOException {
		register("86", phone, pass, name);
		MyMapActivity map = startMap();
		login(map, phone, pass);
		return map;
	}

	/** A finger's press and release on a view (the app's OK buttons act on the touch, not the click). */
	protected static void press(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// The shared pool, the AsyncTasks and threads the app starts with new Thread(...).
	private static boolean busy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.threadPool;
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
			return true;
		// a pool thread just handed its first task is not counted active yet, but it runs
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && (t.getName().startsWith("Thread-") || t.getState() == Thread.State.RUNNABLE
					&& (t.getName().startsWith("AsyncTask #") || t.getName().startsWith("pool-"))))
				return true;
		return false;
	}
}
