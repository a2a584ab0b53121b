/*
 * Covers finding and adding friends by phone number, from the phone's contacts, and as temporary
 * friends invited by SMS. It also covers refusing, inviting newcomers and deleting. Each test logs
 * a user in on a fresh map, opens the friend list and follows the screens it starts. The other
 * user's answers arrive through requests sent straight to the backend, or through his own session
 * after as. Contacts serves the contacts the app reads, from a static row list the test fills.
 * Results are read from toasts, dialogs, started intents, list rows and the backend store.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class FriendsTest extends FriendTestBase {
	@Test
	public void addAFriendByPhoneHeAgreesInHisPollAndBothSeeEachOtherOnline() throws Exception {
		// Only the second user exists beforehand; loggedIn registers the first.
		register("86", B, "pb", "Bob");
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		locate(31.2304, 121.4737);
		FriendListActivity fl = openFriends(map);
		fl.findViewById(R.id.addfriend).performClick();
		Activity add = follow(fl);
		((EditText) add.findViewById(R.id.accountContent)).setText(B);
		add.findViewById(R.id.addFriendButton).performClick();
		idle();
		// The toast carries the name the server holds for the typed number.
		assertEquals("Your request was sent to Bob", ShadowToast.getTextOfLatestToast());
		polled(() -> back(fl, add));
		// Until he agrees he is listed offline under the UnVerifyUser placeholder, with empty time
		// and distance.
		assertEquals(List.of("off " + fl.getString(R.string.UnVerifyUser) + "|" + B + "||"), rows(fl));

		// Bob's background poll brings the request to the map; its notice opens the list, where he agrees
		map = as(B, "pb");
		locate(31.2400, 121.4900);
		// His background poll brings the request, and the notice names the asker.
		servicePoll();
		TextView notice = (TextView) map.findViewById(R.id.requestNotice);
		String asks = "Ann" + map.getString(R.string.requestaddfriend);
		assertEquals(asks, notice.getText().toString());
		notice.performClick();
		FriendListActivity flB = (FriendListActivity) follow(map);
		// The list opened from the notice shows the request dialog once its poll returns.
		waitFor(() -> dialog() != null);
		assertEquals(asks, shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann is your friend now", ShadowToast.getTextOfLatestToast());
		// cancelfriend closes the list, and back returns to the map so the list opens fresh.
		flB.findViewById(R.id.cancelfriend).performClick();
		back(map, flB);
		String minutes = map.getString(R.string.minutes);
		// Both phones have polled, so he sees her online, one minute old and 1.2mi from his own
		// position.
		assertEquals(List.of("on Ann|" + A + "|1" + minutes + "|1.2mi"), rows(openFriends(map)));

		map = as(A, "pa");
		locate(31.2304, 121.4737);
		assertEquals(List.of("on Bob|" + B + "|1" + minutes + "|1.2mi"), rows(openFriends(map)));
	}

	@Test
	public void refusingARequestLeavesBothListsUnchanged() throws Exception {
		Store.User a = register("86", A, "pa", "Ann");
		register("86", B, "pb", "Bob");
		// Sent before his login, so his first list poll brings the request; "86" is the country
		// code.
		send(a, GlobalVariables.REQUEST_FRIEND, "friend", B, "code", "86");
		MyMapActivity map = loggedIn(B, "pb", "Bob");
		FriendListActivity fl = openFriends(map);
		waitFor(() -> dialog() != null);
		// The negative button refuses the request.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("You refused the request of Ann", ShadowToast.getTextOfLatestToast());
		// the next poll neither asks again nor lists Ann
		fl.findViewById(R.id.cancelfriend).performClick();
		back(map, fl);
		// The dialog that is latest now, kept to show that reopening the list asks nothing new.
		AlertDialog asked = dialog();
		assertEquals(List.of(), rows(openFriends(map)));
		// The same instance means no new request dialog appeared, so the refusal is not asked
		// again.
		assertTrue(asked == dialog());

		map = as(A, "pa");
		// Her request still shows on her side as an unverified row.
		assertEquals(List.of("off " + map.getString(R.string.UnVerifyUser) + "|" + B + "||"), rows(openFriends(map)));
	}

	@Test
	public void addingChecksTheNumberAndOffersAnInvitationToANewcomer() throws Exception {
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		FriendListActivity fl = openFriends(map);
		fl.findViewById(R.id.addfriend).performClick();
		Activity add = follow(fl);
		// An empty field gives a toast without any request, so no idle is needed.
		add.findViewById(R.id.addFriendButton).performClick();
		assertEquals(add.getString(R.string.enterphonenumber), ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.accountContent)).setText(A);
		add.findViewById(R.id.addFriendButton).performClick();
		idle();
		assertEquals("This is your own account", ShadowToast.getTextOfLatestToast());
		// Adding oneself is refused, and the screen stays open for another number.
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.accountContent)).setText("13700000003");
		add.findViewById(R.id.addFriendButton).performClick();
		idle();
		// An unknown number opens an invitation dialog titled friendtip.
		assertEquals("13700000003 has no account yet", shadowOf(dialog()).getMessage().toString());
		assertEquals(add.getString(R.string.friendtip), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void newcomersAreInvitedWithTheirOwnLinkOrByMailAndANationalNumberIsSentWhole() throws Exception {
		register("86", "13866668888", "pc", "Cid");
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		FriendListActivity fl = openFriends(map);
		fl.findViewById(R.id.addfriend).performClick();
		Activity add = follow(fl);
		// dan is invited by e-mail; the last link request gets no answer, so that SMS carries no link, not the one before
		for (String to : List.of("dan@example.com", "13700000003", "13700000004")) {
			((EditText) add.findViewById(R.id.accountContent)).setText(to);
			add.findViewById(R.id.addFriendButton).performClick();
			idle();
			assertEquals(to + " has no account yet", shadowOf(dialog()).getMessage().toString());
			if (to.endsWith("4"))
				GlobalVariables.HTTP_URL = "http://127.0.0.1:1/FindFriend1/";
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Each confirmation dismisses the dialog and starts a message intent.
			assertFalse(dialog().isShowing());
			Intent sent = shadowOf(add).getNextStartedActivity();
			// E-mail goes as ACTION_SEND, a number as ACTION_SENDTO (an SMS).
			assertEquals(to.contains("@") ? Intent.ACTION_SEND : Intent.ACTION_SENDTO, sent.getAction());
			if (to.endsWith("4"))
				assertEquals(add.getString(R.string.smscontent), sent.getStringExtra("sms_body"));
		}

		// Restores the server for the final request.
		GlobalVariables.HTTP_URL = backend.url();
		((EditText) add.findViewById(R.id.accountContent)).setText("13866668888");
		add.findViewById(R.id.addFriendButton).performClick();
		idle();
		// A registered national number gets a friend request, shown with the name of the account
		// it matched.
		assertEquals("Your request was sent to Cid", ShadowToast.getTextOfLatestToast());
	}

	/** The phone's contacts: what the app reads through the ContentResolver. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so rows inserted through the resolver reach every provider instance the app
		 * queries.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			// Each provider setup starts empty, so one test's contacts do not reach another test.
			rows.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the projection asked for, and a value missing from a row gives null.
			// Selection, arguments and order are ignored, so every stored contact comes back in
			// insert order.
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues v : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = v.get(projection[i]);
				c.addRow(row);
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The values are kept as given, and the URI comes back unchanged.
			rows.add(values);
			return uri;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Delete and update change nothing and report zero rows.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addAContactWhoAlreadyUsesTheApp() throws Exception {
		register("86", B, "pb", "Bob");
		// Registers the provider under the contacts authority, so the app's contact queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, "Bobby");
		// Stored with spaces; the list below shows it matched to the second user's number and
		// written without spaces.
		v.put(Phone.NUMBER, "139 0000 0002");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
		v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, "Carl");
		// A number with no account, which is left out of the list.
		v.put(Phone.NUMBER, "13700000003");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);

		MyMapActivity map = loggedIn(A, "pa", "Ann");
		FriendListActivity fl = openFriends(map);
		// With contacts on the phone, the friend list shows contactNumber.
		assertEquals(View.VISIBLE, fl.findViewById(R.id.contactNumber).getVisibility());
		fl.findViewById(R.id.whouse).performClick();
		Activity who = follow(fl);
		ListView list = (ListView) who.findViewById(R.id.myListView);
		// Only the contact who has an account is listed.
		assertEquals(1, list.getAdapter().getCount());
		View r = list.getAdapter().getView(0, null, list);
		assertEquals("Bobby", ((TextView) r.findViewById(R.id.whousername)).getText().toString());
		assertEquals(B, ((TextView) r.findViewById(R.id.number)).getText().toString());
		// tellfriend sends a friend request for that contact.
		r.findViewById(R.id.tellfriend).performClick();
		idle();
		assertEquals("Your request was sent to Bob", ShadowToast.getTextOfLatestToast());
		polled(() -> back(fl, who));
		assertEquals(List.of("off " + fl.getString(R.string.UnVerifyUser) + "|" + B + "||"), rows(fl));
	}

	@Test
	public void aContactRowWithoutNumberShowsNothingOfAnotherContact() {
		// Fills the screen's list directly, with no contacts or server; each entry is a mutable
		// HashMap copy of the fixed Map.of.
		MateAddressBook.newAddressBook.add(new HashMap<String, Object>(Map.of("id", "5", "number", B, "name", "Bobby")));
		// A row without a usable number: number "0" and name "null".
		MateAddressBook.newAddressBook.add(new HashMap<String, Object>(Map.of("id", "7", "number", "0", "name", "null")));
		Activity who = Robolectric.buildActivity(WhoUserFindFriend.class).setup().get();
		ListView list = (ListView) who.findViewById(R.id.myListView);
		// Row 1 is drawn into the view made for row 0, as a recycled view, so any of the first
		// contact's text left in it would show.
		View r = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("", shown(r, R.id.whousername) + shown(r, R.id.number));
		// The tell button is hidden for a row without a number.
		assertEquals(View.GONE, r.findViewById(R.id.tellfriend).getVisibility());
	}

	@Test
	public void aTemporaryFriendsNumberReachesTheServerAsTypedAndAnErrorPageIsNoCrash() throws Exception {
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		// The number with its plus sign and spaces is stored as typed.
		Activity tf = inviteTemporary(openFriends(map), "+86 137 0000 0003");
		assertEquals("+86 137 0000 0003", backend.store.temps(null).get(0).phone);

		// the server answers with an error page instead of its reply
		backend.publish("/down/offline/" + GlobalVariables.SEND_URL_LOCATION, "Service unavailable".getBytes(), "text/plain");
		// The app now sends its requests under /down/, where that page sits.
		GlobalVariables.HTTP_URL = backend.host() + "/down/";
		tf.findViewById(R.id.addTemporaryButton).performClick();
		idle();
		// The dialog shown while sending is dismissed even though the reply is not the expected
		// one.
		assertFalse(dialog().isShowing());
	}

	/** The friend list's invitation screen, with this number typed and sent; returns that screen. */
	Activity inviteTemporary(FriendListActivity fl, String number) {
		fl.findViewById(R.id.invitefriend).performClick();
		Activity tf = follow(fl);
		((EditText) tf.findViewById(R.id.accountContent)).setText(number);
		tf.findViewById(R.id.addTemporaryButton).performClick();
		// idle runs the request, so the temporary friend exists on the server when this returns.
		idle();
		return tf;
	}

	@Test
	public void inviteATemporaryFriendBySmsThenDeleteHim() throws Exception {
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		FriendListActivity fl = openFriends(map);
		Activity tf = inviteTemporary(fl, "13700000003");
		Store.Temp t = backend.store.temps(null).get(0);
		// The link carries the temporary friend's id as ul after the backend URL, "offline/" and
		// SEND_URL_LOCATION.
		String link = backend.url() + "offline/" + GlobalVariables.SEND_URL_LOCATION + "?ul=" + t.id;
		Intent sms = shadowOf(tf).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to the number as typed.
		assertEquals("smsto://13700000003", sms.getDataString());
		// The body is share_sms_content, a full-width colon and the link.
		assertEquals(tf.getString(R.string.share_sms_content) + "：" + link, sms.getStringExtra("sms_body"));

		// back on the list, the next poll shows him until he opens the link
		tf.findViewById(R.id.cancelTemporaryFriend).performClick();
		back(fl, tf);
		fl.findViewById(R.id.cancelfriend).performClick();
		back(map, fl);
		FriendListActivity again = openFriends(map);
		View r = row(again, "13700000003");
		// A temporary row shows temporaryTitle, and unlogin in place of the update time.
		assertEquals(View.VISIBLE, r.findViewById(R.id.temporaryTitle).getVisibility());
		assertEquals(again.getString(R.string.unlogin), shown(r, R.id.updateTime));

		tap(again, "13700000003");
		// Tapping the row opens a popup titled with the number; its first button deletes him.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(again.getString(R.string.temporary_friend) + "(13700000003)",
				((TextView) popup.getContentView().findViewById(R.id.titleTextView)).getText().toString());
		popup.getContentView().findViewById(R.id.firstButton).performClick();
		idle();
		assertEquals(List.of(), rows(again));
		// The deletion reaches the server's temporary-friend store too.
		assertEquals(List.of(), backend.store.temps(null));
	}

	@Test
	public void deleteAnUnverifiedFriend() throws Exception {
		Store.User b = register("86", B, "pb", "Bob");
		MyMapActivity map = loggedIn(A, "pa", "Ann");
		// Sent after login but before the list opens, so the list's first poll lists him as
		// unverified.
		send(backend.store.byPhone("86", A), GlobalVariables.REQUEST_FRIEND, "friend", B, "code", "86");
		FriendListActivity fl = openFriends(map);
		String unverified = fl.getString(R.string.UnVerifyUser);
		tap(fl, unverified);
		// The first item of the row's menu opens the confirmation.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(fl.getString(R.string.confirmdelete) + unverified + "?", shadowOf(dialog()).getMessage().toString());
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is held instead of run, so the test decides when the request runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Later tasks run on the app's pool again.
		ShadowPausedAsyncTask.overrideExecutor(ThreadManager.threadPool);
		Thread request = new Thread(held.get(0)); // the request's own thread, ended before the screen runs again
		request.start();
		// Joining makes the request finish before idle lets the screen see its result.
		request.join();
		// The row is already gone before the result reaches the screen.
		assertEquals(List.of(), rows(fl));
		idle();
		assertEquals("Bob was deleted", ShadowToast.getTextOfLatestToast());
		// It stays gone once the result arrives.
		assertEquals(List.of(), rows(fl));
		assertNull(backend.store.link(backend.store.byPhone("86", A), b));
		// His poll no longer carries a friend request element.
		assertFalse(poll(b, 0, 0, 50, 10).contains("<rqf>"));
	}

	@Test
	public void southOfTheEquatorTheMapTakesTheServersPositionAndTheListShowsDistances() throws Exception {
		// The ampersand in the name has to survive the server reply and show as typed.
		Store.User a = register("86", A, "pa", "Ann"), b = register("86", B, "pb", "Tom & Jerry");
		befriend(a, b);
		poll(a, -33.8688, 151.2093, 80, 10); // from Ann's other phone; this one has no fix
		poll(b, -33.8568, 151.2153, 50, 10);
		MyMapActivity.lat = MyMapActivity.lng = 0; // as a new start has them
		MyMapActivity map = startMap();
		login(map, A, "pa");
		MapView mv = (MapView) map.findViewById(R.id.map);
		FriendListActivity fl = openFriends(map);
		// With no position of its own, the map centres on her server position: -33.8688 times
		// 1,000,000 is -33868800 microdegrees.
		assertEquals(-33868800, mv.getMapCenter().getLatitudeE6());
		// The distance between the two polled positions is shown in feet.
		assertEquals(List.of("on Tom & Jerry|" + B + "|1" + fl.getString(R.string.minutes) + "|4744ft"), rows(fl));

		MyMapActivity.lat = MyMapActivity.lng = 0; // again, for the map's own poll
		// Centring on 0,0 first means the check below can only pass if the service poll re-centres
		// the map.
		mv.getController().setCenter(new GeoPoint(0, 0));
		servicePoll();
		assertEquals(-33868800, mv.getMapCenter().getLatitudeE6());
	}
}
