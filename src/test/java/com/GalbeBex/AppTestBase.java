/*
 * Base class for the app's Robolectric tests. Each test gets a backend on a fresh port and the
 * app's server addresses pointed at it; freshStart() resets the app's static state, and
 * stopBackend() tears everything down. The app's thread pool and AsyncTask executor are replaced
 * by one counting executor, so idle() can keep running the main looper until no background task or
 * unnamed app thread is left. The other helpers register, log in and move between screens as a
 * user would, hand results from child screens back to their parents, and read texts and rows off
 * laid-out views.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.CalvaTo.PublicMessage;

import server.Backend;
import server.Store;

/**
 * Every test runs the app against its own stand-in backend on a free loopback port, with the
 * app's server settings pointed at it and the app's static state as a new start of it has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	// The app's pool (and the AsyncTasks' executor), counting the tasks that have not ended yet for idle().
	private static final AtomicInteger running = new AtomicInteger();
	/**
	 * Core size 0 with a SynchronousQueue gives every task a thread at once, new or idle for at
	 * most 60 s; nothing waits in a queue. submit() also goes through execute, so its tasks are
	 * counted too.
	 */
	private static final ExecutorService pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
		public void execute(Runnable r) {
			running.incrementAndGet();
			super.execute(r);
		}

		// Runs on the worker thread after each task, also when the task threw, so running falls
		// back to 0 once all counted tasks end.
		protected void afterExecute(Runnable r, Throwable t) {
			running.decrementAndGet();
		}
	};
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the backend take any free port, so tests never compete for a fixed one.
		backend = Backend.start(0);
		GlobalVariables.HTTP_URL = backend.url();
		GlobalVariables.PUBLIC_HTTP_URL = backend.url();
		GlobalVariables.UNCONDITIONAL_PUBLIC_HTTP_URL = backend.url() + "public_unconditional.php?";
		// The addresses and the reset are both in place before any screen of the test is built.
		freshStart();
	}

	/** The app's static state as a new start of its process has it (its classes stay loaded from test to test). */
	static void freshStart() {
		HttpGetServerData.cookies = null;
		HttpGetServerData.strUid = HttpGetServerData.strCuid = HttpGetServerData.strUser = HttpGetServerData.strUserName = null;
		GlobalVariables.setLogin(false);
		GlobalVariables.isClearData = false;
		GlobalVariables.uptd = GlobalVariables.upn = MyMapActivity.strFileName = "";
		GlobalVariables.languageTag = Locale.getDefault().toString();
		GpsLocation.lat = GpsLocation.lng = GpsLocation.listlat = GpsLocation.listlng = 0;
		// These private static maps are reached through ReflectionHelpers and emptied in place.
		ReflectionHelpers.<Map<?, ?>>getStaticField(GpsLocation.class, "geocoders").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(GlobalVariables.class, "messageRecord").clear();
		ReflectionHelpers.setStaticField(RequestListServer.class, "timeCount", 0);
		// Putting the counting pool behind both ThreadManager and AsyncTask is what lets busy()
		// see the app's background work.
		ThreadManager.threadPool = pool;
		ShadowPausedAsyncTask.overrideExecutor(pool);
		MyMapActivity.firstRequestPublicMsg = true;
		CheckInFootPrintActivity.isNeedRefresh = CheckInFootPrintActivity.isAddCheckIn = false;
		TrackActivity.photoBitmap = null;
		AsyncImageLoader.imageCache.clear();
		// Each list is cleared in place, so anything still holding a reference to it sees it empty
		// too.
		for (List<?> l : Arrays.asList(GlobalVariables.friendMapList, FillList.onlineList, FillList.offlineList, FillList.list,
				FillList.temporaryList, FillList.tempFriendsList, FillList.friendList, FillList.requestList, FillList.mShareList,
				FillList.needDeleteShareList, ChoseFriendActivity.friendList, ChoseFriendActivity.friendMapList, ChatActivity.deleteList,
				CheckInFootPrintActivity.list, CheckInListMapActivity.dateList, TrackActivity.checkinforList, TrackActivity.trackMapTempList,
				AsyncImageLoader.downList, PublicMessage.messageList, MateAddressBook.addressBook, MateAddressBook.newAddressBook))
			l.clear();
	}

	@After
	public void stopBackend() {
		GlobalVariables.setStopRequest(true); // the friend list's poll timer outlives its screen: it stops as when the list returns to the map
		if (ConnectionService.con != null) // a chat test's login
			ConnectionService.con.disconnect();
		// Cleared so the next test does not find this test's connection.
		ConnectionService.con = null;
		backend.stop();
	}

	/** Runs what the main looper has due, until the app's background work is done (10 s at most). */
	protected void idle() {
		// The deadline uses wall-clock time because the background work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		// The loop ends after two quiet checks in a row, 20 ms apart. Example: a busy first check
		// resets quiet to 0; quiet at the next two raises it to 1 and then 2, ending about 40 ms
		// later. At 10 s it returns without failing, leaving the check to the test.
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
			quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			// The looper runs after every check, so posts from finished background work are
			// handled before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the given time pass on the main looper (delayed posts run), then idles. */
	protected void idleFor(long millis) {
		// The paused looper's clock moves on by millis, running posts due within that time; idle()
		// then handles the background work they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Makes an account as RegisterActivity posts it (male, e-mail phone@example.com); returns it from the store. */
	protected Store.User register(String code, String phone, String pass, String name) throws IOException {
		// Names and values alternate as params() expects. The code must be in
		// GlobalVariables.code, otherwise indexOf gives -1 and the lookup in countroy throws.
		String[] f = { "act", "register", "user", phone, "pass", pass, "name", name, "sex", "0", "lat", "0.0", "lng", "0.0",
				"code", code, "country", GlobalVariables.countroy[Arrays.asList(GlobalVariables.code).indexOf(code)],
				"mail", phone + "@example.com", "hl", GlobalVariables.languageTag };
		HttpGetServerData.postServerData(backend.url() + "user2_5.php", params(f), 0);
		// The user is read from the backend's store, not from the reply.
		return backend.store.byPhone(code, phone);
	}

	/** A request's parameters from names and values in turn. */
	static List<NameValuePair> params(String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last name, which
		// has no value.
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return p;
	}

	/** The map screen, started as the splash starts it. */
	protected MyMapActivity startMap() {
		// setup() creates, starts, resumes and shows the activity; idle() then lets the map's
		// first requests finish.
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
		// Taking the map's next started-for-result intent removes it from the shadow's queue, so
		// later calls see only newer starts.
		Intent i = shadowOf(map).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		((EditText) login.findViewById(R.id.accountContent)).setText(phone);
		((EditText) login.findViewById(R.id.accountPasswdContent)).setText(pass);
		press(login.findViewById(R.id.ensure));
		idle();
		// A rejected login leaves the login screen open and the map gets no result; callers can
		// tell from the returned screen's isFinishing().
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

	/** The screen the given one started for a result, created and shown. */
	Activity follow(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		try {
			// The target class comes from the intent's explicit component, so the intent must name
			// one.
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hands a finished screen's result back to the screen that started it. */
	void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent is passed as the request the parent is told it made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/**
	 * Opens a screen; an exception that no code catches, thrown on a thread of its own while the screen is up,
	 * reaches the handler that was the process's default before the screen came (on a device, the system's).
	 */
	static <T> T assertHandsOnUncaught(Callable<T> open) throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> seen = new ArrayList<Throwable>();
		// The screen that open creates may install its own default handler; the check below passes
		// only if exactly one exception arrives at this recording handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
		try {
			T screen = open.call();
			// A bare thread that throws has no catcher for the exception, so it goes to whatever
			// default handler is set at that moment.
			Thread t = new Thread(() -> {
				throw new IllegalStateException("uncaught");
			});
			t.start();
			t.join();
			assertEquals(1, seen.size());
			return screen;
		} finally {
			// Restored even when the assertion fails, so later tests keep the handler they had.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** Idles until the condition holds (10 s at most), which it must. */
	void waitFor(BooleanSupplier c) {
		waitFor(c, 10000);
	}

	void waitFor(BooleanSupplier c, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each round idles and then checks, sleeping 20 ms between rounds; the final assertTrue
		// fails the test if time ran out first.
		for (idle(); !c.getAsBoolean() && System.currentTimeMillis() < end; idle())
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		assertTrue(c.getAsBoolean());
		// One more idle lets work started as the condition became true settle before the test goes
		// on.
		idle();
	}

	/** Lays the screen out 480 px wide and tall enough that every row of its lists has a view. */
	static void layout(Activity a) {
		layout(a, 5000);
	}

	static void layout(Activity a, int height) {
		View root = a.getWindow().getDecorView();
		// List views make row views only when laid out, so row lookups need this measure and
		// layout with exact sizes.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of a view, "" when it is hidden. */
	static String shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE ? text(v, id) : "";
	}

	/** The friend list's row that shows this name, or null. */
	static View friendRow(Activity fl, String name) {
		layout(fl);
		ViewGroup l = (ViewGroup) fl.findViewById(R.id.expandableListView);
		// Children without a friendName view are skipped.
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).findViewById(R.id.friendName) != null && name.equals(text(l.getChildAt(i), R.id.friendName)))
				return l.getChildAt(i);
		return null;
	}

	/** The device's GPS reports this fix. */
	void locate(double lat, double lng, float accuracy, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the listeners registered with the LocationManager;
		// idle() then runs the work they start.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** A finger's press and release on a view (the app's OK buttons act on the touch, not the click). */
	protected static void press(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one event time at (1, 1) inside the view, so they read as a tap rather
		// than a drag or long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// The work handed to the app's pool or to an AsyncTask until it ends, and the threads the app starts with new Thread(...).
	private static boolean busy() {
		if (running.get() > 0)
			return true;
		// Threads made with new Thread(...) and no name get JDK names beginning with "Thread-",
		// which tells the app's own threads apart from the pool's and Robolectric's.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Thread-"))
				return true;
		return false;
	}
}
