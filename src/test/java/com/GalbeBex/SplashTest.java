/*
 * Checks the splash screen. Back asks whether to quit, and declining keeps the splash. After its 3
 * s delay the splash starts the map and finishes. With no one logged in, the map shows its login
 * button.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends AppTestBase {
	@Test
	public void splashOpensTheMapAfterItsDelayAndBackAsksToQuit() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.surequit), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// 2900 ms and then 100 more bracket the delay: nothing has started just before 3000 ms,
		// and the map has started at 3000 ms.
		idleFor(2900);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		idleFor(100);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, next).setup().get();
		idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.loginButton).getVisibility());
	}
}
