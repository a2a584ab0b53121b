/*
 * Gives the friend tests two phone accounts and the means to act as either user. It switches the
 * logged-in user and sends the other user's requests straight to the backend over HTTP. It also
 * waits for the app's polls. A poll is detected when the logged-in store user's seen value
 * changes, so polled reads that value before the action it wraps and waits after it. rows, row,
 * tap and list read the laid-out expandable friend list and turn its groups into on and off rows.
 */
package com.GalbeBex;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.Store;

/** Two users on one stand-in server, the friend screens driven as a user drives them. */
public abstract class FriendTestBase extends AppTestBase {
	/**
	 * Phone numbers of the two accounts, used by registration, login and friend requests in all
	 * tests.
	 */
	static final String A = "13800000001", B = "13900000002";

	/** Logs the app out (as the account screen clears its lists) and in again as another user, on a new map. */
	MyMapActivity as(String phone, String pass) {
		// Clearing the static lists leaves no friends in memory. openFriends for the new user then
		// waits for a fresh poll instead of showing the last user's rows.
		GlobalVariables.friendMapList.clear();
		FillList.friendList.clear();
		FillList.onlineList.clear();
		FillList.offlineList.clear();
		FillList.tempFriendsList.clear();
		// Dropping the cookies keeps the last session out of the new login's requests.
		HttpGetServerData.cookies = null;
		GlobalVariables.setStopRequest(true); // the last user's friend list stops polling, as when it returns to the map
		// its timer stops at its next tick (5 s at most); a poll it queued before ends now, not with the new user's cookies
		waitFor(() -> ReflectionHelpers.getStaticField(FriendListActivity.class, "mTimer") == null, 6000);
		MyMapActivity map = startMap();
		login(map, phone, pass);
		return map;
	}

	/** The device's GPS reports this place. */
	void locate(double lat, double lng) {
		locate(lat, lng, 12, 0);
	}

	/** The map's friends button; a new friend list polls at once, or shows the friends in memory. */
	FriendListActivity openFriends(MyMapActivity map) {
		map.findViewById(R.id.friendsButton).performClick();
		// With no friends in memory the new list polls at once, so the call waits for that poll.
		// Waiting for rows instead would never end for a user without friends.
		if (FillList.onlineList.size() + FillList.offlineList.size() == 0)
			return (FriendListActivity) polled(() -> follow(map));
		FriendListActivity fl = (FriendListActivity) follow(map);
		// Otherwise the list first shows the friends in memory, and the call waits until a row is
		// laid out.
		waitFor(() -> !rows(fl).isEmpty());
		return fl;
	}

	/** The background poll the map starts after login runs its next poll. */
	void servicePoll() {
		// Creating the service starts its scheduled polling.
		Robolectric.buildService(RequestListServer.class).create();
		// Advancing the clock by 30 s lets the scheduled poll run, and polled returns once the
		// server has seen it.
		polled(() -> idleFor(30000));
	}

	void polled(Runnable action) {
		// Wraps the runnable as a supplier returning null, so both forms share one wait.
		polled(() -> {
			action.run();
			return null;
		});
	}

	/** Runs the action, then waits for the next poll of the logged-in user. */
	<T> T polled(Supplier<T> action) {
		// Needs a logged-in user: strUid names the store record whose seen value marks each poll.
		Store.User me = backend.store.byId(HttpGetServerData.strUid);
		// seen is read before the action, because a poll the action causes may finish before the
		// wait starts. Reading it later would then wait for one more poll.
		long seen = me.seen;
		T t = action.get();
		waitFor(() -> me.seen != seen);
		return t;
	}

	static AlertDialog dialog() {
		// Null until a dialog has been shown.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The friend rows as "on|off name|account|update time|distance" (hidden texts as ""). */
	List<String> rows(FriendListActivity fl) {
		List<String> l = new ArrayList<String>();
		ExpandableListView list = list(fl);
		// group starts at -1, and each header row (one without friendName) raises it. Friends
		// under the first header get "on" and friends under later headers get "off". Only laid-out
		// children are read, so rows scrolled out of view are not included.
		for (int i = 0, group = -1; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.friendName) == null)
				group++;
			else
				l.add((group == 0 ? "on " : "off ") + shown(r, R.id.friendName) + "|" + shown(r, R.id.friendEmail) + "|"
						+ shown(r, R.id.updateTime) + "|" + shown(r, R.id.distance));
		}
		return l;
	}

	/** The row showing this name. */
	View row(FriendListActivity fl, String name) {
		View r = friendRow(fl, name);
		// On failure, the message lists all rows shown.
		assertTrue(name + " not in " + rows(fl), r != null);
		return r;
	}

	/** A tap on the row showing this name. */
	void tap(FriendListActivity fl, String name) {
		View r = row(fl, name);
		ExpandableListView list = list(fl);
		// The click gets the row's flat position and id, as a real tap passes them.
		int p = list.getPositionForView(r);
		list.performItemClick(r, p, list.getItemIdAtPosition(p));
		idle();
	}

	static ExpandableListView list(FriendListActivity fl) {
		// Laying out first makes the list create the child views that rows and row read.
		layout(fl);
		return (ExpandableListView) fl.findViewById(R.id.expandableListView);
	}

	/** What the other user's phone sends: a request with his id and client id, as the app's poll carries them. */
	String send(Store.User u, String path, String... params) throws IOException {
		// Every request starts with the sender's id and client id, then the name-value pairs.
		// Names go raw; values are URL-encoded in UTF-8.
		StringBuilder q = new StringBuilder("id=" + u.id + "&ucid=" + u.cuid);
		// params must hold pairs; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		OutputStream o = c.getOutputStream();
		o.write(q.toString().getBytes("UTF-8"));
		o.close();
		// A reply with an error status makes getInputStream throw, ending the test with an
		// IOException.
		InputStream in = c.getInputStream();
		String r = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return r;
	}

	/** The other user's phone polls from this place with this battery and accuracy. */
	String poll(Store.User u, double lat, double lng, int battery, int accuracy) throws IOException {
		// Coordinates, battery and accuracy go as decimal strings.
		return send(u, GlobalVariables.MESSAGE, "lat", "" + lat, "lng", "" + lng, "btl", "" + battery, "hta", "" + accuracy, "bg", "in");
	}

	/** Makes two users friends: the first asks by phone, the second agrees. */
	void befriend(Store.User a, Store.User b) throws IOException {
		// The request names the friend by phone and country code; the acceptance names the asker
		// by id.
		send(a, GlobalVariables.REQUEST_FRIEND, "friend", b.phone, "code", b.code);
		send(b, GlobalVariables.FRIEND, "act", "accept", "fid", a.id);
	}
}
