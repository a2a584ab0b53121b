package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.widget.PopupWindow;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.GraphicsMode;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.net.URL;
import java.net.URLEncoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInTest extends AppTestBase {
	static final String A = "13800000001", B = "13900000002";

	@Before
	public void noFix() {
		GpsLocation.lat = GpsLocation.lng = 0;
		CheckInFootPrintActivity.list.clear();
	}

	@Test
	public void explore2() throws Exception {
		Store.User b = register("86", B, "pb", "Bob");
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		Store.User a = backend.store.byPhone("86", A);
		backend.store.verify(a, b);
		for (int i = 1; i <= 12; i++)
			checkIn(i % 3 == 0 ? b : a, "note " + i);
		Robolectric.buildService(RequestListServer.class).create();
		idleFor(100);
		System.out.println("online " + FillList.onlineList + " offline " + FillList.offlineList);
		map.findViewById(R.id.checkInButton).performClick();
		CheckInFootPrintActivity cfp = (CheckInFootPrintActivity) follow(map);
		idle();
		System.out.println("label " + ((TextView) cfp.findViewById(R.id.friendText)).getText());
		System.out.println("rows " + rows(cfp));
		ListView list = (ListView) cfp.findViewById(R.id.list);
		System.out.println("footers " + list.getFooterViewsCount() + " count " + list.getCount());
		// more
		list.setSelection(list.getCount() - 1);
		rows(cfp);
		System.out.println("last " + list.getLastVisiblePosition());
		ViewGroup foot = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
		foot.getChildAt(0).performClick();
		idle();
		System.out.println("rows " + rows(cfp));
		// new one, pull down
		checkIn(b, "fresh");
		list.setSelection(0);
		rows(cfp);
		pull(cfp.findViewById(R.id.main_pull_refresh_view));
		idleFor(600);
		System.out.println("rows " + rows(cfp));
		// pick Bob
		cfp.findViewById(R.id.friendText).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView names = (ListView) pop.getContentView().findViewById(R.id.myListView);
		for (int i = 0; i < names.getAdapter().getCount(); i++)
			System.out.println("name " + names.getAdapter().getItem(i));
		names.performItemClick(null, 2, 2);
		idle();
		System.out.println("label " + ((TextView) cfp.findViewById(R.id.friendText)).getText());
		System.out.println("rows " + rows(cfp));
	}

	void checkIn(Store.User u, String msg) throws Exception {
		new URL(backend.url() + GlobalVariables.CHECKOUT_RECORD + "?act=addrd&uid=" + u.id + "&lat=31.2&lng=121.4&olat=31.2&olng=121.4&address=Here&accurate=0&msg="
				+ URLEncoder.encode(msg, "UTF-8")).openStream().close();
	}

	void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 110; y <= 400; y += 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static byte[] photo() {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	// helpers

	void locate(double lat, double lng, String address) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, address);
		shadowOf(GpsLocation.geocoder(Locale.getDefault())).setFromLocation(Arrays.asList(a));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	Activity follow(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The shown check-in rows, each "name|title|text|date|praise|comments|photo". */
	List<String> rows(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		List<String> l = new ArrayList<String>();
		ListView list = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.checkInTitle) == null)
				continue;
			if (r.findViewById(R.id.shownResultLayout).getVisibility() == View.VISIBLE)
				l.add("placeholder|" + text(r, R.id.serviceName) + "|" + text(r, R.id.shownResultText));
			else
				l.add(text(r, R.id.userName) + "|" + text(r, R.id.checkInTitle) + "|" + text(r, R.id.checkInContent) + "|"
						+ text(r, R.id.dateTextView) + "|" + text(r, R.id.praiseButton) + "|" + text(r, R.id.supportButton) + "|"
						+ (r.findViewById(R.id.checkinImg).getVisibility() == View.VISIBLE));
		}
		return l;
	}

	static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}
}
