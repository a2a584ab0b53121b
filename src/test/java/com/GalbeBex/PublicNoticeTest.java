/*
 * Checks the notice line on the map against the notices the backend holds. Several live notices
 * are joined line by line in publish order, an expired one drops out at the next refresh, and an
 * unconditional notice replaces all the others. Notice times are in seconds, so now is the clock
 * divided by 1000, and each notice lives one hour past it.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import server.Store;

public class PublicNoticeTest extends AppTestBase {
	@Test
	public void theMapShowsTheServersNoticesButNotOnceExpired() throws Exception {
		register("86", "13800000001", "secret1", "Ann");
		long now = System.currentTimeMillis() / 1000;
		backend.store.publish("Meet-ups now show on the map", now + 3600);
		Store.Notice pause = backend.store.publish("Service pause at noon", now + 3600);
		MyMapActivity map = startMap();
		TextView notice = (TextView) map.findViewById(R.id.publicNotice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("Meet-ups now show on the map\nService pause at noon", notice.getText().toString());

		pause.vtime = now - 1;	// it has expired
		// The text is checked again after a fresh login. By then the expired notice is gone and
		// the other one stays.
		login(map, "13800000001", "secret1");
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("Meet-ups now show on the map", notice.getText().toString());
	}

	@Test
	public void anUnconditionalNoticeIsShownInsteadOfTheOthers() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		backend.store.publish("Meet-ups now show on the map", now + 3600);
		Store.Notice update = backend.store.publish("Please update the app", now + 3600);
		update.unconditional = true;
		MyMapActivity map = startMap();
		TextView notice = (TextView) map.findViewById(R.id.publicNotice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("Please update the app", notice.getText().toString());

		// it is withdrawn, and the regular request gets a maintenance page: the map shows no notice
		update.vtime = now - 1;
		// An HTML page in place of the expected reply leaves the map with no notice, so the line
		// is hidden rather than showing the page.
		backend.publish("/FindFriend1/" + GlobalVariables.PUBLIC_MESSAGE, "<html><body>Down for maintenance</body></html>".getBytes(), "text/html");
		register("86", "13800000001", "secret1", "Ann");
		login(map, "13800000001", "secret1");
		assertEquals(View.GONE, notice.getVisibility());
	}
}
