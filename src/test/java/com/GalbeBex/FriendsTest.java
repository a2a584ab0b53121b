package com.GalbeBex;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class FriendsTest extends AppTestBase {
	static final String A = "13800000001", B = "13900000002";

	@Test
	public void addAFriendByPhoneAndHeAgrees() throws Exception {
		Thread w = new Thread(() -> {
			while (true) {
				try { new java.net.Socket("127.0.0.1", backend.port()).close(); Thread.sleep(5); } catch (Exception e) {
					System.out.println("WATCH DEAD " + e);
					for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
						System.out.println("TT " + t.getKey().getName() + " " + java.util.Arrays.toString(t.getValue()));
					return;
				}
			}
		}, "watch");
		w.setDaemon(true);
		w.start();
		register("86", A, "pa", "Ann");
		register("86", B, "pb", "Bob");
		chk("reg");
		MyMapActivity map = startMap();
		chk("map");
		login(map, A, "pa");
		chk("login");
		locate(31.2304, 121.4737);
		chk("loc");
		FriendListActivity fl = openFriends(map);
		chk("fl");
		fl.findViewById(R.id.addfriend).performClick();
		Activity add = follow(fl);
		chk("af");
		((EditText) add.findViewById(R.id.accountContent)).setText(B);
		chk("before add");
		add.findViewById(R.id.addFriendButton).performClick();
		idle();
		assertEquals("Your request was sent to Bob", ShadowToast.getTextOfLatestToast());
		back(fl, add);
		waitFor(() -> rows(fl).equals(List.of(fl.getString(R.string.UnVerifyUser) + "|" + B + "||")));

		// Bob's poll brings the request to the map; its notice opens the friend list, where he agrees
		map = as(B, "pb");
		locate(31.2400, 121.4900);
		Robolectric.buildService(RequestListServer.class).create();
		idleFor(100);
		TextView notice = (TextView) map.findViewById(R.id.requestNotice);
		assertEquals("Ann" + map.getString(R.string.requestaddfriend), notice.getText().toString());
		notice.performClick();
		FriendListActivity flB = (FriendListActivity) follow(map);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann" + map.getString(R.string.requestaddfriend), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann is your friend now", ShadowToast.getTextOfLatestToast());
		flB.findViewById(R.id.cancelfriend).performClick();
		back(map, flB);
		System.out.println("B rows " + rows(openFriends(map)));
		map = as(A, "pa");
		System.out.println("A rows " + rows(openFriends(map)));
	}

	// helpers
	void chk(String w) {
		try { new java.net.Socket("127.0.0.1", backend.port()).close(); System.out.println("OK " + w); } catch (Exception e) { System.out.println("DEAD " + w + " " + e); }
	}

	void locate(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(12);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	/** Logs the app out (as the account screen clears it) and in again as another user. */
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

	FriendListActivity openFriends(MyMapActivity map) {
		return (FriendListActivity) polled(() -> {
			map.findViewById(R.id.friendsButton).performClick();
			return follow(map);
		});
	}

	/** Runs the action, then waits for the next poll of the logged-in user (a new friend list polls 5 ms after it opens). */
	<T> T polled(java.util.function.Supplier<T> action) {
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
			return (Activity) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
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

	/** The texts of the friend rows, each "name|account|time|distance". */
	List<String> rows(FriendListActivity fl) {
		View root = fl.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		List<String> l = new ArrayList<String>();
		ViewGroup list = (ViewGroup) fl.findViewById(R.id.expandableListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.friendName) != null)
				l.add(text(r, R.id.friendName) + "|" + text(r, R.id.friendEmail) + "|" + text(r, R.id.updateTime) + "|" + text(r, R.id.distance));
		}
		return l;
	}

	static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}
}
