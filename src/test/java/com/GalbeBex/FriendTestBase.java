package com.GalbeBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/** Two users on one stand-in server, the friend screens driven as a user drives them. */
public abstract class FriendTestBase extends AppTestBase {
	static final String A = "13800000001", B = "13900000002";

	/** Logs the app out (as the account screen clears its lists) and in again as another user, on a new map. */
	MyMapActivity as(String phone, String pass) {
		GlobalVariables.friendMapList.clear();
		FillList.friendList.clear();
		FillList.onlineList.clear();
		FillList.offlineList.clear();
		FillList.tempFriendsList.clear();
		HttpGetServerData.cookies = null;
		MyMapActivity map = startMap();
		login(map, phone, pass);
		return map;
	}

	/** The device's GPS reports this place. */
	void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(12);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** The map's friends button; the new friend list polls at once. */
	FriendListActivity openFriends(MyMapActivity map) {
		return (FriendListActivity) polled(() -> {
			map.findViewById(R.id.friendsButton).performClick();
			return follow(map);
		});
	}

	/** Runs the action, then waits for the next poll of the logged-in user. */
	<T> T polled(Supplier<T> action) {
		Store.User me = backend.store.byId(HttpGetServerData.strUid);
		long seen = me.seen;
		T t = action.get();
		waitFor(() -> me.seen != seen);
		return t;
	}

	/** The screen the given one started for a result, created and shown. */
	Activity follow(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hands a finished screen's result back to the screen that started it. */
	void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	void waitFor(BooleanSupplier c) {
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !c.getAsBoolean() && System.currentTimeMillis() < end; idle())
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		assertTrue(c.getAsBoolean());
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The friend rows as "on|off name|account|update time|distance" (hidden texts as ""). */
	List<String> rows(FriendListActivity fl) {
		List<String> l = new ArrayList<String>();
		ExpandableListView list = list(fl);
		for (int i = 0, group = -1; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.friendName) == null)
				group++;
			else
				l.add((group == 0 ? "on " : "off ") + text(r, R.id.friendName) + "|" + text(r, R.id.friendEmail) + "|"
						+ text(r, R.id.updateTime) + "|" + text(r, R.id.distance));
		}
		return l;
	}

	/** The row showing this name. */
	View row(FriendListActivity fl, String name) {
		ExpandableListView list = list(fl);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.friendName) != null && name.equals(text(list.getChildAt(i), R.id.friendName)))
				return list.getChildAt(i);
		throw new AssertionError(name + " not in " + rows(fl));
	}

	/** A tap on the row showing this name. */
	void tap(FriendListActivity fl, String name) {
		View r = row(fl, name);
		ExpandableListView list = list(fl);
		int p = list.getPositionForView(r);
		list.performItemClick(r, p, list.getItemIdAtPosition(p));
		idle();
	}

	// the list laid out on a tall screen, so that every row has a view
	static ExpandableListView list(FriendListActivity fl) {
		View root = fl.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);
		return (ExpandableListView) fl.findViewById(R.id.expandableListView);
	}

	static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** What the other user's phone sends: a request with his id and client id, as the app's poll carries them. */
	String send(Store.User u, String path, String... params) throws IOException {
		StringBuilder q = new StringBuilder("id=" + u.id + "&ucid=" + u.cuid);
		for (int i = 0; i < params.length; i += 2)
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		c.setDoOutput(true);
		OutputStream o = c.getOutputStream();
		o.write(q.toString().getBytes("UTF-8"));
		o.close();
		InputStream in = c.getInputStream();
		String r = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return r;
	}

	/** The other user's phone polls from this place with this battery and accuracy. */
	String poll(Store.User u, double lat, double lng, int battery, int accuracy) throws IOException {
		return send(u, GlobalVariables.MESSAGE, "lat", "" + lat, "lng", "" + lng, "btl", "" + battery, "hta", "" + accuracy, "bg", "in");
	}

	/** Makes two users friends: the first asks by phone, the second agrees. */
	void befriend(Store.User a, Store.User b) throws IOException {
		send(a, GlobalVariables.REQUEST_FRIEND, "friend", b.phone, "code", b.code);
		send(b, GlobalVariables.FRIEND, "act", "accept", "fid", a.id);
	}
}
