/*
 * Exercises track recording and viewing. SubmitTrackService records located readings at the
 * interval chosen in the system settings and uploads them. A friend then opens the track from the
 * friend's details screen and browses it by day. Tests create the service by hand from the intent
 * the map started and advance virtual time with idleFor. They read back what the backend holds
 * through its download request, polling because results arrive asynchronously. The helpers drive
 * the map and the point strip with synthetic touches and tell markers apart by the pixels they
 * draw.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import server.Store;

public class TrackTest extends AppTestBase {
	static final String ANN = "13800000011", BOB = "13900000012";

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hisPointsReachTheServerAndHisFriendSeesHisTrackByDay() throws Exception {
		// Ann is only registered here. Bob is logged in on this device, and his points are the
		// ones recorded.
		Store.User ann = register("86", ANN, "pa", "Ann");
		MyMapActivity map = loggedIn(BOB, "pb", "Bob");
		Store.User bob = backend.store.byPhone("86", BOB);
		friends(bob, ann, "0");
		setInterval(map, R.id.gpsLayout2); // 5 minutes
		// Services are not run on their own under Robolectric. Without this step, no points would
		// be recorded.
		ServiceController<SubmitTrackService> track = service(map, SubmitTrackService.class);
		for (int i = 0; i < 4; i++) {
			// Reading i lies 0.003 degrees further east and has accuracy 10 + i and speed i. The
			// points sit at 121.47, 121.473, 121.476 and 121.479, and the popups below tell them
			// apart by these values.
			locate(31.23, 121.47 + i * 0.003, 10 + i, i);
			idleFor(5 * 60 * 1000);
			// After each interval the server holds one more point: 1, 2, 3, then 4.
			assertEquals(i + 1, held(bob, 0, i + 1));
		}
		// Destroying the service keeps it from recording more points while the track is being
		// viewed.
		track.destroy();
		long yesterday = System.currentTimeMillis() / 1000 - 24 * 3600;
		// Two points for yesterday, 600 s apart, are posted directly in the same ;-separated form,
		// so that day has exactly 2 markers.
		upload(bob, "31.1,121.4,31.1,121.4,20,1,0," + yesterday + ";31.1,121.41,31.1,121.41,20,1,0," + (yesterday + 600) + ";");

		freshStart(); // another device: no one logged in there yet
		// Ann may view Bob's track because both links have model "0". The track opens on today's
		// four points.
		TrackActivity t = openTrack(loggedIn(ANN, "pa"), "Bob");
		assertEquals(4, markers(t));
		assertEquals(View.VISIBLE, t.findViewById(R.id.galleryLayout).getVisibility());
		// the start and end points show the pin, the others a dot: on the map and in their popups
		assertTrue(marker(t, 31.23, 121.47, R.drawable.endpin_down) && marker(t, 31.23, 121.479, R.drawable.endpin_down));
		assertTrue(marker(t, 31.23, 121.473, R.drawable.icon_green) && marker(t, 31.23, 121.476, R.drawable.icon_green));
		// The first point's popup shows accuracy 10.0, speed 0.0, a Start- address and the pin.
		// The middle point has an empty address and the dot.
		assertTrue(pop(t, 31.23, 121.47).matches("Time: \\d\\d:\\d\\d Accuracy: 10.0 Speed: 0.0\\|Start-.*\\|pin"));
		assertTrue(pop(t, 31.23, 121.473).matches("Time: \\d\\d:\\d\\d Accuracy: 11.0 Speed: 1.0\\|\\|dot"));
		assertTrue(pop(t, 31.23, 121.479).matches("Time: \\d\\d:\\d\\d Accuracy: 13.0 Speed: 3.0\\|End-.*\\|pin"));

		pickDay(t, 1);
		// Row 1 of the date list is yesterday, labelled month-day from the uploaded time.
		assertEquals(CheckUserInfo.getStrTime("" + yesterday, "MM-dd"), text(((ListView) t.findViewById(R.id.dateTrackList)).getChildAt(1), R.id.dateTrackText));
		assertEquals(2, markers(t));
		pickDay(t, 0);
		dot(t, 3); // the car sets off to a later point, hop by hop; another day is picked meanwhile
		pickDay(t, 2);
		// The 4 s idle lets the hops started by the dot tap play out. The empty day must still
		// win: no markers, the strip hidden and the no-footprints toast shown.
		idleFor(4000);
		assertEquals(0, markers(t));
		assertEquals("No footprints on this day", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, t.findViewById(R.id.galleryLayout).getVisibility());
	}

	@Test
	public void logoutUploadsThePointsNotYetSent() throws Exception {
		MyMapActivity map = loggedIn(BOB, "pb", "Bob");
		Store.User bob = backend.store.byPhone("86", BOB);
		setInterval(map, R.id.gpsLayout2);
		service(map, SubmitTrackService.class);
		String url = GlobalVariables.HTTP_URL;
		GlobalVariables.HTTP_URL = "http://127.0.0.1:1/FindFriend1/"; // no network
		for (int i = 0; i < 2; i++) {
			// Both readings are taken while uploads fail, so the server still holds 0 once the URL
			// is restored.
			locate(31.23, 121.47 + i * 0.003, 10, 1);
			idleFor(5 * 60 * 1000);
		}
		GlobalVariables.HTTP_URL = url;
		assertEquals(0, held(bob, 0, 0));

		map.findViewById(R.id.moreButton).performClick();
		Activity more = follow(map);
		more.findViewById(R.id.accountButton).performClick();
		Activity account = follow(more);
		account.findViewById(R.id.loginoutButton).performClick();
		// After confirming, the two held points reach the server, the user is logged out, and the
		// track service is among those stopped.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, held(bob, 0, 2));
		assertTrue(!GlobalVariables.isLogin);
		List<String> stopped = new ArrayList<String>();
		// Drains every service the account screen stopped, since others may stop alongside the
		// track service.
		for (Intent i; (i = shadowOf(account).getNextStoppedService()) != null;)
			stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.contains(SubmitTrackService.class.getName()));
	}

	@Test
	public void aFriendWhoDoesNotShareKeepsHisTrackClosed() throws Exception {
		Store.User bob = register("86", BOB, "pb", "Bob");
		MyMapActivity map = loggedIn(ANN, "pa", "Ann");
		// With model "1", the track button starts nothing and shows a refusal dialog instead.
		friends(bob, backend.store.byPhone("86", ANN), "1");
		Activity info = details(map, "Bob");
		info.findViewById(R.id.trackButton).performClick();
		idle();
		assertEquals(null, shadowOf(info).getNextStartedActivityForResult());
		assertEquals("This friend does not let you view their footprints.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// rules

	@Test
	public void noPointsUntilAnIntervalIsChosenThenOneEachInterval() throws Exception {
		MyMapActivity map = loggedIn(BOB, "pb", "Bob");
		Store.User bob = backend.store.byPhone("86", BOB);
		// The service runs but no interval is chosen yet, so half an hour at one place leaves
		// nothing on the server.
		service(map, SubmitTrackService.class);
		locate(31.23, 121.47, 10, 0);
		idleFor(30 * 60 * 1000);
		assertEquals(0, held(bob, 0, 0));
		setInterval(map, R.id.gpsLayout3); // 10 minutes
		// Within a minute of choosing 10 minutes the first point arrives, so recording starts at
		// once rather than after a full interval.
		idleFor(60 * 1000);
		assertEquals(1, held(bob, 0, 1));
		locate(31.23, 121.48, 10, 0);
		idleFor(5 * 60 * 1000);
		// A new place 5 minutes in is not sent yet. It arrives only at the 10-minute mark, 5
		// minutes later.
		assertEquals(1, held(bob, 0, 1));
		idleFor(5 * 60 * 1000);
		assertEquals(2, held(bob, 0, 2));
	}

	@Test
	public void unsentPointsOfAStayGoAsOneAndInaccurateFixesAreDropped() throws Exception {
		MyMapActivity map = loggedIn(BOB, "pb", "Bob");
		Store.User bob = backend.store.byPhone("86", BOB);
		setInterval(map, R.id.gpsLayout2);
		service(map, SubmitTrackService.class);
		String url = GlobalVariables.HTTP_URL;
		GlobalVariables.HTTP_URL = "http://127.0.0.1:1/FindFriend1/";
		// 31.23005 is about 5.6 m north of 31.23 (0.00005 × 111 km), close enough to count as the
		// same stay. 31.24 has accuracy 500 and is dropped.
		double[][] fixes = { { 31.23, 10 }, { 31.23005, 10 }, { 31.24, 500 }, { 31.25, 10 } }; // lat, accuracy
		for (int i = 0; i < fixes.length; i++) {
			// Uploads work again only for the fourth reading. The assertions below show both the
			// held stay point and the new one reaching the server.
			if (i == 3)
				GlobalVariables.HTTP_URL = url;
			locate(fixes[i][0], 121.47, (float) fixes[i][1], 0);
			idleFor(5 * 60 * 1000);
		}
		assertEquals(2, held(bob, 0, 2));
		// The first stored point keeps 31.23,121.47 with a start-end time range covering the stay.
		// The next point is 31.25, and 31.24 never appears.
		assertTrue(track(bob, 0).matches(".*\"fd\":\"31.23,121.47,[^;]*,\\d+-\\d+;31.25,121.47,.*"));
	}

	// helpers

	/** A points upload as SubmitFootprintRecord posts it. */
	void upload(Store.User u, String fd) throws Exception {
		// Posts the act, uid and fd form fields to the TRACK endpoint, so the backend stores the
		// points as if the app had uploaded them.
		HttpGetServerData.postServerData(backend.url() + GlobalVariables.TRACK, params("act", "upload", "uid", u.id, "fd", fd), 2);
	}

	MyMapActivity loggedIn(String phone, String pass) {
		MyMapActivity map = startMap();
		login(map, phone, pass);
		return map;
	}

	/** From the map: friends, the friend's details, his footprint. */
	TrackActivity openTrack(MyMapActivity map, String name) {
		Activity info = details(map, name);
		info.findViewById(R.id.trackButton).performClick();
		TrackActivity t = (TrackActivity) follow(info);
		idle();
		layout(t, 800);
		return t;
	}

	/** From the map: friends, then the friend's details. */
	Activity details(MyMapActivity map, String name) {
		map.findViewById(R.id.friendsButton).performClick();
		Activity friends = follow(map);
		// The friend list fills in asynchronously, so waitFor holds until the named row exists
		// before its chat button is clicked.
		waitFor(() -> friendRow(friends, name) != null);
		friendRow(friends, name).findViewById(R.id.chatButton).performClick();
		return follow(friends);
	}

	/** The track's markers on the map. */
	static int markers(TrackActivity t) {
		// Each marker is one overlay, so the overlay count is the marker count.
		return ((MapView) t.findViewById(R.id.map)).getOverlays().size();
	}

	/** Whether the marker standing on that place is the drawable (by their pixel 10 px above its foot). */
	static boolean marker(TrackActivity t, double lat, double lng, int drawable) {
		MapView map = (MapView) t.findViewById(R.id.map);
		// GeoPoint takes microdegrees: 31.23 becomes 31230000.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		map.draw(new Canvas(b)); // the markers are bounded while drawn
		Bitmap d = BitmapFactory.decodeResource(t.getResources(), drawable);
		// The sampled pixel is 10 px above the point on the map and 10 px above the bottom centre
		// of the drawable. These are the same spot when the marker's foot sits on the point.
		return b.getPixel(p.x, p.y - 10) == d.getPixel(d.getWidth() / 2, d.getHeight() - 10);
	}

	/** A finger's tap on the marker at that place (just above the point: markers stand on it). */
	void tap(TrackActivity t, double lat, double lng) throws InterruptedException {
		Thread.sleep(300); // not a double tap (that zooms)
		MapView map = (MapView) t.findViewById(R.id.map);
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		long now = SystemClock.uptimeMillis();
		// Down and up with the same timestamp and coordinates form a plain tap, not a drag or a
		// long press.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
		idle();
		layout(t, 800);
	}

	/** A finger's tap on the point's dot in the strip. */
	void dot(TrackActivity t, int i) {
		View d = ((ViewGroup) t.findViewById(R.id.mygridView)).getChildAt(i).findViewById(R.id.imgTextView);
		int[] at = new int[2], in = new int[2];
		d.getLocationInWindow(at);
		t.findViewById(R.id.mygridView).getLocationInWindow(in);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			t.findViewById(R.id.mygridView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] - in[0] + 5, at[1] - in[1] + 5, 0));
		idle();
	}

	/** Picks the day that many days back in the date panel (from a day of 2 points or more). */
	void pickDay(TrackActivity t, int daysBack) throws InterruptedException {
		ListView days = (ListView) t.findViewById(R.id.dateTrackList);
		// performItemClick runs the list's click listener directly, with both position and id set
		// to daysBack and no touch events.
		days.performItemClick(days.getChildAt(daysBack), daysBack, daysBack);
		// Polls every 20 ms, for at most 10 s, until t.handler has a message with what 3 queued.
		// The strip is then laid out before that message is handled.
		for (long end = System.currentTimeMillis() + 10000; !t.handler.hasMessages(3) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		t.findViewById(R.id.mygridView).requestLayout(); // laid out before the day's points are shown: the strip keeps to the map's day
		layout(t, 800);
		// The strip must have one child per marker, because map and strip show the same day.
		assertEquals(markers(t), ((ViewGroup) t.findViewById(R.id.mygridView)).getChildCount());
		idle();
		layout(t, 800);
	}

	/** Bob and Ann friends, both ways, sharing by the given mode. */
	void friends(Store.User a, Store.User b, String model) {
		backend.store.verify(a, b);
		// Sets the model on both directed links. These tests use "0" where viewing works and "1"
		// where it is refused.
		backend.store.link(a, b).model = backend.store.link(b, a).model = model;
	}

	/** Picks the interval's row in the system settings (More, then System settings). */
	void setInterval(MyMapActivity map, int row) {
		map.findViewById(R.id.moreButton).performClick();
		Activity more = follow(map);
		more.findViewById(R.id.systemButton).performClick();
		// Only the row is clicked, with no save or cancel after it. The tests rely on that click
		// alone to set the interval.
		follow(more).findViewById(row).performClick();
		idle();
	}

	/**
	 * The number of points the server holds of u's track that many days back (as he downloads it),
	 * once it is the expected one or after 5 s (an upload may still be on its way).
	 */
	int held(Store.User u, int daysBack, int expected) throws Exception {
		int n = -1;
		// Starting n at -1 forces at least one download, even when expected is 0. The last count
		// seen is returned, so a wrong count still shows in the caller's assertion.
		for (long end = System.currentTimeMillis() + 5000; n != expected && System.currentTimeMillis() < end; Thread.sleep(50))
			n = held(u, daysBack);
		return n;
	}

	int held(Store.User u, int daysBack) throws Exception {
		// Counts semicolons in the reply. split with limit -1 keeps the trailing empty piece, so
		// "a;b;" gives 3 pieces and 2 points, and an empty reply gives 1 piece and 0 points.
		return track(u, daysBack).split(";", -1).length - 1;
	}

	String track(Store.User u, int daysBack) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + GlobalVariables.TRACK).openConnection();
		// Downloads as u himself, with a session cookie that the backend store issues for him.
		c.setRequestProperty("Cookie", "PHPSESSID=" + backend.store.login(u));
		// setDoOutput plus writing the body makes HttpURLConnection send this form as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(("act=download&num=" + daysBack + "&uid=" + u.id).getBytes());
		return new String(c.getInputStream().readAllBytes());
	}

	/** Taps the marker at that place: "time line|address|pin or dot" of the popup, which a tap on it closes. */
	String pop(TrackActivity t, double lat, double lng) throws InterruptedException {
		tap(t, lat, lng);
		View pop = t.findViewById(R.id.trackLayout);
		assertEquals(View.VISIBLE, pop.getVisibility());
		String s = text(t, R.id.time) + "|" + text(t, R.id.address) + "|"
				+ (t.findViewById(R.id.popImageView).getVisibility() == View.VISIBLE ? "pin" : "")
				+ (t.findViewById(R.id.pointImageView).getVisibility() == View.VISIBLE ? "dot" : "");
		// Clicking the popup closes it, so the next tap starts with no popup open.
		pop.performClick();
		assertEquals(View.GONE, pop.getVisibility());
		return s;
	}

	/** The service the activity started last, created as the system would. */
	<T extends Service> ServiceController<T> service(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedService();
		// Skips, in start order, the other services the activity started until one of class c
		// appears. The assertion fails if none is left.
		while (i != null && !i.getComponent().getClassName().equals(c.getName()))
			i = shadowOf(from).getNextStartedService();
		assertTrue(i != null);
		// Creates the service, then delivers a first start command with flags 0 and start id 1.
		ServiceController<T> s = Robolectric.buildService(c, i).create().startCommand(0, 1);
		idle();
		return s;
	}
}
