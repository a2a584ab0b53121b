/*
 * Walks the app by clicking buttons and then building the activity each click started, so tests
 * chain screens the way a user does. open empties the start queue, clicks, and hands the newest
 * intent to show. show checks the intent's target class before it creates the screen.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Follows the screens of the "More" menu as a user reaches them from the map. */
abstract class MoreTestBase extends AppTestBase {
	/** The "More" menu, opened by the map's button. */
	protected Operation more(MyMapActivity map) {
		return open(map, R.id.moreButton, Operation.class);
	}

	/** Clicks a view of `from` and returns the screen it starts, created and shown. */
	protected <T extends Activity> T open(Activity from, int id, Class<T> c) {
		// Drains intents left over from earlier clicks, so the intent read after the click is the
		// one this click started.
		lastStarted(from);
		from.findViewById(id).performClick();
		idle();
		return show(lastStarted(from), c);
	}

	/** The intent of the last screen started since the previous call, or null. */
	protected Intent lastStarted(Activity a) {
		Intent last = null;
		for (IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;)
			last = i.intent;
		return last;
	}

	/** The screen of class `c` started by `i`, created and shown. */
	protected <T extends Activity> T show(Intent i, Class<T> c) {
		// Fails at once when the click opened a different screen than c.
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}
}
