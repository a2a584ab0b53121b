package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "zh-rCN")
public class IntroTest extends AppTestBase {
	@Test
	public void firstRunShowsTheFivePageIntroOnce() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		Gallery gallery = (Gallery) splash.findViewById(R.id.myGallery);
		View action = splash.findViewById(R.id.actionButton);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(5, gallery.getAdapter().getCount());
		assertEquals(View.GONE, action.getVisibility());
		idleFor(3000);
		assertNull(shadowOf(splash).getNextStartedActivity());

		gallery.setSelection(4);
		idle();
		assertEquals(View.VISIBLE, action.getVisibility());
		action.performClick();
		idleFor(1000);
		assertEquals(MyMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// The stored revision: the next start goes straight to the map.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotEquals(View.VISIBLE, again.findViewById(R.id.myGallery).getVisibility());
		idleFor(3000);
		assertEquals(MyMapActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
