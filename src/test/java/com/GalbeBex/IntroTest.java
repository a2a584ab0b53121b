/*
 * Robolectric tests of the splash screen. On a first start it shows a five-page picture gallery
 * whose action button appears only on the last page and opens the map, while waiting on the
 * gallery starts nothing. After that run stores a revision, the next start hides the gallery and
 * moves on to the map by itself. The second test writes an older revision to the "system"
 * preferences and raises the package's version name, so each pass must show the gallery again with
 * every picture loaded and store the new version as the revision.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Both tests resolve their resources under the zh-rCN qualifier.
 */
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
		// Three seconds pass and no activity is started, so while the intro is up the splash does
		// not leave on its own.
		idleFor(3000);
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Index 4 is the fifth and last page, and selecting it is what makes the action button
		// visible.
		gallery.setSelection(4);
		idle();
		assertEquals(View.VISIBLE, action.getVisibility());
		action.performClick();
		idleFor(1000);
		assertEquals(MyMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// The stored revision: the next start goes straight to the map.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Comparing against VISIBLE lets either GONE or INVISIBLE pass.
		assertNotEquals(View.VISIBLE, again.findViewById(R.id.myGallery).getVisibility());
		// Unlike the first start, the same three-second wait now does start the map.
		idleFor(3000);
		assertEquals(MyMapActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUpgradeShowsTheIntroWithItsPicturesAgain() {
		// The test sets the two values the upgrade depends on: the revision stored in the "system"
		// preferences, and the installed version name through Robolectric's mutable PackageInfo.
		SharedPreferencesHelper system = new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "system");
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.GalbeBex");
		// Each pair is {stored revision, installed version}. Compared as strings, "1.10" ranks
		// below "1.9", and "1.10.1" only adds a component to "1.10".
		for (String[] upgrade : new String[][] { { "1.9", "1.10" }, { "1.10", "1.10.1" } }) {
			system.putValue("revision", upgrade[0]);
			installed.versionName = upgrade[1];
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			Gallery gallery = (Gallery) splash.findViewById(R.id.myGallery);
			assertEquals(View.VISIBLE, gallery.getVisibility());
			// NATIVE graphics mode lets the pictures decode, so all five page views must hold a
			// non-null drawable.
			for (int i = 0; i < 5; i++)
				assertNotNull(((ImageView) gallery.getAdapter().getView(i, null, gallery)).getDrawable());
			// The start rewrites the revision to the installed version name.
			assertEquals(upgrade[1], system.getValue("revision"));
		}
	}
}
