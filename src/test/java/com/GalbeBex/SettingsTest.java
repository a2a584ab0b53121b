/*
 * Changes settings on the system setup screen, then reopens it to see them read back. It then
 * switches the distance unit to feet and checks that the friend list shows the friend's distance
 * in feet. Ann and Bob are made verified friends both ways with model "0", and each gets fixed
 * coordinates so the distance is known in advance.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import server.Store;

public class SettingsTest extends MoreTestBase {
	@Test
	public void settingsAreKeptAndReadBackAndTheFriendListShowsFeet() throws Exception {
		Store.User b = register("86", "13900000002", "secret2", "Bob");
		MyMapActivity map = loggedIn("13800000001", "secret1", "Ann");
		Store.User a = backend.store.byPhone("86", "13800000001");
		backend.store.verify(a, b);
		backend.store.link(a, b).model = backend.store.link(b, a).model = "0";
		// Both share a latitude, so the distance comes from longitude alone. 0.01 degrees at 31.2°
		// north is about 111,320 m × 0.01 × cos 31.2° ≈ 952 m.
		a.lat = b.lat = 31.2;
		a.lng = 121.4;
		b.lng = 121.41;	// about 950 m east

		Operation more = more(map);
		SystemSetupActivity set = open(more, R.id.systemButton, SystemSetupActivity.class);
		set.findViewById(R.id.voiceLayout).performClick();
		set.findViewById(R.id.shakeToggle).performClick();
		set.findViewById(R.id.gpsLayout3).performClick();
		set.findViewById(R.id.meterLayout).performClick();
		// Leaving by cancel still keeps the choices, as the reopened screen shows below.
		set.findViewById(R.id.cancelSystemSetup).performClick();
		back(more, set);

		set = open(more, R.id.systemButton, SystemSetupActivity.class);
		assertFalse(checked(set, R.id.voiceToggle));
		assertFalse(checked(set, R.id.shakeToggle));
		boolean[] gps = { false, false, true, false, false };
		int[] boxes = { R.id.gpsCheckBox1, R.id.gpsCheckBox2, R.id.gpsCheckBox3, R.id.gpsCheckBox4, R.id.gpsCheckBox5 };
		for (int i = 0; i < 5; i++)
			assertEquals(gps[i], checked(set, boxes[i]));
		assertTrue(checked(set, R.id.meterCheckBox));
		assertFalse(checked(set, R.id.feetCheckBox));
		set.findViewById(R.id.feetLayout).performClick();	// now feet
		set.findViewById(R.id.cancelSystemSetup).performClick();
		back(more, set);

		FriendListActivity fl = open(map, R.id.friendsButton, FriendListActivity.class);
		List<String> d = distances(fl);
		// The rows fill in asynchronously. The loop polls for up to 10 s, idling the looper 1 s at
		// a time until a distance appears.
		for (long end = System.currentTimeMillis() + 10000; d.isEmpty() && System.currentTimeMillis() < end; d = distances(fl))
			idleFor(1000);
		// 952 m is about 3124 ft. The pattern accepts 3000 to 3199 ft, roughly 914 to 975 m, and
		// exactly one visible distance is required.
		assertTrue(d.toString(), d.size() == 1 && d.get(0).matches("3[01]\\d\\dft"));
	}

	static boolean checked(SystemSetupActivity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/** The distance texts of the friend list's rows. */
	static List<String> distances(FriendListActivity fl) {
		ExpandableListView list = (ExpandableListView) fl.findViewById(R.id.expandableListView);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		List<String> l = new ArrayList<String>();
		for (int g = 0; ad != null && g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				// Each child view is built fresh from the adapter, with no view to reuse. Only
				// visible distance fields are counted, so rows without one are skipped.
				TextView t = (TextView) ad.getChildView(g, c, c == ad.getChildrenCount(g) - 1, null, list).findViewById(R.id.distance);
				if (t != null && t.getVisibility() == View.VISIBLE)
					l.add(t.getText().toString());
			}
		return l;
	}
}
