/*
 * Tests of meets on the map. A long press opens AddDateActivity for a new meet, and tapping a meet
 * marker opens it for editing, or read-only for an invited friend. ChoseFriendActivity returns the
 * chosen friends and a wheel dialog sets the time. After a save the tests compare the server's XML
 * list (built by meet), the chat message sent to friends online, the pushes stored for friends
 * offline, and the meet markers read from the map's overlays. Helpers drive touch events on the
 * map and the WheelView, and post and postAs call the server directly through the static
 * HttpGetServerData session.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.EvteTo.wheelview.WheelView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Store;

public class MeetTest extends ChatTestBase {
	@Before
	public void sound() {
		// Every media source gets a 1000 ms duration and no preparation delay, so any MediaPlayer
		// the app prepares during a test finds its media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void aMeetMadeAtAPressedPointIsSavedShownAndSentToTheTwoInvitedFriends() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), c = register("86", next(), "pc", "Cid");
		Store.User a = register("86", next(), "pa", "Ann");
		MyMapActivity map = chatLogin(a);
		XMPPConnection bob = device(b);
		befriend(a, b);
		befriend(a, c); // Cid is not on the chat server
		// Collects the chat-type messages that reach Bob's device, so the meet notice can be
		// awaited below.
		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		poll();

		MapView mv = (MapView) map.findViewById(R.id.map);
		// The geo point under pixel (100, 120) is read from the same projection before the press,
		// so the saved coordinates can be checked exactly.
		GeoPoint at = mv.getProjection().fromPixels(100, 120);
		AddDateActivity add = (AddDateActivity) longPress(map, 100, 120);
		add.findViewById(R.id.choseFriendButton).performClick();
		ChoseFriendActivity chose = (ChoseFriendActivity) follow(add);
		friendBox(chose, "Bob").performClick();
		friendBox(chose, "Cid").performClick();
		chose.findViewById(R.id.ensure).performClick();
		back(add, chose);
		// The chosen names follow the selectfriend label, joined by a comma with no space, in the
		// order they were ticked.
		assertEquals(add.getString(R.string.selectfriend) + "Bob,Cid", text(add, R.id.choseFriendButton));
		// Only month, day, hour and minute are picked, so the expected time has the current year
		// and ends in :00.
		String mt = Calendar.getInstance().get(Calendar.YEAR) + "-12-24 19:30:00";
		pickTime(add, 12, 24, 19, 30);
		assertEquals(add.getString(R.string.appointmenttime) + mt, text(add, R.id.dateTimeButton));
		((EditText) add.findViewById(R.id.dateNote)).setText("Lunch in the park");
		add.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals(add.getString(R.string.adddatesucess), ShadowToast.getTextOfLatestToast());
		back(map, add);

		// Coordinates are E6 integers divided by 1e6 and printed with Java's double formatting, as
		// the list holds them; for example 31230400 becomes "31.2304". The meet id is the only one
		// listed.
		String lat = "" + at.getLatitudeE6() / 1e6, lng = "" + at.getLongitudeE6() / 1e6, mid = mids().get(0);
		// flist keeps the friend ids in pick order, Bob then Cid.
		assertEquals(meet(a, mid, "Lunch in the park", mt, lat, lng, b.id + "," + c.id), post("act", "list"));
		// Waits up to five seconds for Bob's copy over XMPP.
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("Lunch in the park", got.getBody());
		// The place travels in message properties: mtype "geo", the meet id, and the same lat and
		// lng strings as the server list.
		assertEquals("geo|" + mid + "|" + lat + "|" + lng, got.getProperty("mtype") + "|" + got.getProperty("mid") + "|"
				+ got.getProperty("lat") + "|" + got.getProperty("lng"));
		// Cid, who is not on the chat server, gets the push "Ann: <note>" instead. Bob, who got
		// the chat message, gets none.
		assertEquals(List.of("Ann: Lunch in the park"), pushes(c));
		assertEquals(List.of(), pushes(b));
		Point p = mv.getProjection().toPixels(marker(map, "Lunch in the park").getPoint(), null);
		// Projecting the marker back must land within one pixel of the press, which allows for the
		// E6 rounding.
		assertTrue(p.toString(), Math.abs(p.x - 100) <= 1 && Math.abs(p.y - 120) <= 1);
	}

	@Test
	public void theOrganiserEditsHisMeetAndCancelsItAfterConfirming() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), c = register("86", next(), "pc", "Cid");
		Store.User a = register("86", next(), "pa", "Ann");
		// The friendships are made straight in the backend store.
		backend.store.verify(a, b);
		backend.store.verify(a, c);
		// The meet is created on the server as Ann before the app starts, so the app first sees it
		// through the list loaded after poll.
		String mid = postAs(a, "act", "add", "flist", b.id, "mt", "2030-05-01 10:00:00", "ct", "Tea", "hl", "en_US",
				"mlat", "31.2304", "mlng", "121.4737");
		MyMapActivity map = startMap();
		login(map, a.phone, a.password);
		poll();

		// Tapping Ann's own marker opens the editor prefilled with the meet's note, invitee and
		// time.
		AddDateActivity edit = (AddDateActivity) tap(map, marker(map, "Tea"));
		assertEquals("Tea", text(edit, R.id.dateNote));
		assertEquals(edit.getString(R.string.selectfriend) + "Bob", text(edit, R.id.choseFriendButton));
		assertEquals(edit.getString(R.string.appointmenttime) + "2030-05-01 10:00:00", text(edit, R.id.dateTimeButton));
		edit.findViewById(R.id.choseFriendButton).performClick();
		ChoseFriendActivity chose = (ChoseFriendActivity) follow(edit);
		// The chooser starts from the meet's current list, so Bob is already ticked.
		assertTrue(friendBox(chose, "Bob").isChecked());
		friendBox(chose, "Cid").performClick();
		chose.findViewById(R.id.ensure).performClick();
		back(edit, chose);
		// The year stays 2030 from the meet, as the expected 2030-06-15 shows; only month, day,
		// hour and minute change.
		pickTime(edit, 6, 15, 18, 45);
		((EditText) edit.findViewById(R.id.dateNote)).setText("Tea at five");
		edit.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals(edit.getString(R.string.updatedatesucess), ShadowToast.getTextOfLatestToast());
		back(map, edit);
		// The update keeps the mid and the coordinates and adds Cid after Bob.
		assertEquals(meet(a, mid, "Tea at five", "2030-06-15 18:45:00", "31.2304", "121.4737", b.id + "," + c.id),
				post("act", "list"));
		// Cid is pushed the new note.
		assertEquals(List.of("Ann: Tea at five"), pushes(c));

		AddDateActivity cancel = (AddDateActivity) tap(map, marker(map, "Tea at five"));
		cancel.findViewById(R.id.deleteDate).performClick();
		// The delete question is a popup window, found as the application's latest one.
		View ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(cancel.getString(R.string.Deletedate), text(ask, R.id.deleteTextView));
		// Cancelling leaves the editor open. The test then confirms through the same content view
		// after a second press of deleteDate.
		ask.findViewById(R.id.cancelDeleteButton).performClick();
		assertFalse(cancel.isFinishing());
		cancel.findViewById(R.id.deleteDate).performClick();
		ask.findViewById(R.id.confirmDeleteButton).performClick();
		idle();
		assertEquals(cancel.getString(R.string.canceldateingsucess), ShadowToast.getTextOfLatestToast());
		back(map, cancel);
		// An empty meets element is the reply once no meet is left, and the map's meet overlays
		// then hold no marker.
		assertEquals("<meets></meets>", post("act", "list"));
		assertEquals(List.of(), meets(map));
	}

	@Test
	public void anInvitedFriendFindsTheMeetFromTheChatAndViewsItReadOnly() throws Exception {
		Store.User a = register("86", next(), "pa", "Ann"), b = register("86", next(), "pb", "Bob");
		befriend(a, b);
		String mid = postAs(a, "act", "add", "flist", b.id, "mt", "2030-05-01 10:00:00", "ct", "Tea", "hl", "en_US",
				"mlat", "31.2304", "mlng", "121.4737");
		MyMapActivity map = chatLogin(b);
		Message geo = new Message(); // as Ann's app tells her friends of her meet
		geo.setBody("Tea");
		// Names and values alternate in pairs, read two at a time by the loop below.
		String[] props = { "mtype", "geo", "lat", "31.2304", "lng", "121.4737", "mid", mid };
		for (int i = 0; i < props.length; i += 2)
			geo.setProperty(props[i], props[i + 1]);
		// A chat address is the chat name, then "@", then GlobalVariables.XMPP_SERVICE.
		device(a).getChatManager().createChat(b.chatName + "@" + GlobalVariables.XMPP_SERVICE, null).sendMessage(geo);
		// The friends list is opened only once Bob's app has counted one message under Ann's chat
		// name.
		waitFor(() -> GlobalVariables.getMessageCount(a.chatName) == 1);
		map.findViewById(R.id.friendsButton).performClick();
		FriendListActivity fl = (FriendListActivity) follow(map);
		idleFor(100);
		// The friend rows fill in later, so the test waits for Ann's row before using it.
		waitFor(() -> friendRow(fl, "Ann") != null);
		ListView list = (ListView) fl.findViewById(R.id.expandableListView);
		int pos = list.getPositionForView(friendRow(fl, "Ann"));
		list.performItemClick(friendRow(fl, "Ann"), pos, pos);
		ChatActivity chat = (ChatActivity) follow(fl);
		idle();
		layout(chat);
		ViewGroup rows = (ViewGroup) chat.findViewById(R.id.chatListView);
		View show = null; // the button of the geo message
		// The loop keeps the last row whose myImageButton2 is visible, which is the geo message's
		// button.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.myImageButton2) != null
					&& rows.getChildAt(i).findViewById(R.id.myImageButton2).getVisibility() == View.VISIBLE)
				show = rows.getChildAt(i).findViewById(R.id.myImageButton2);
		show.performClick();
		// The show button leads back through the friends list to the map, which centres on the
		// meet: 31.2304 and 121.4737 become the E6 values 31230400 and 121473700.
		back(fl, chat);
		back(map, fl);
		MapView mv = (MapView) map.findViewById(R.id.map);
		assertEquals("31230400,121473700", mv.getMapCenter().getLatitudeE6() + "," + mv.getMapCenter().getLongitudeE6());

		// Bob is not the founder, so the meet opens read-only: no save or delete, a note that
		// takes no focus, and a founder line where the friend list would be.
		AddDateActivity seen = (AddDateActivity) tap(map, marker(map, "Tea"));
		assertEquals(View.GONE, seen.findViewById(R.id.ensure).getVisibility());
		assertEquals(View.GONE, seen.findViewById(R.id.deleteDate).getVisibility());
		assertFalse(seen.findViewById(R.id.dateNote).isFocusable());
		assertEquals(seen.getString(R.string.founder) + "Ann" + seen.getString(R.string.noselfmeet),
				text(seen, R.id.choseFriendButton));
		// The latest dialog is remembered; if the time button opened its wheel dialog, the latest
		// dialog would differ afterwards.
		Dialog shown = ShadowDialog.getLatestDialog();
		press(seen.findViewById(R.id.choseFriendButton)); // a tap does nothing on a button that is not clickable
		press(seen.findViewById(R.id.dateTimeButton));
		idle();
		// No friend chooser was started.
		assertEquals(null, shadowOf(seen).getNextStartedActivityForResult());
		assertEquals(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void savingWithoutFriendsOrNoteIsRefusedWithItsMessageAndBackAddsNoMeet() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), a = register("86", next(), "pa", "Ann");
		backend.store.verify(a, b);
		MyMapActivity map = startMap();
		login(map, a.phone, a.password);
		poll();
		AddDateActivity add = (AddDateActivity) longPress(map, 100, 120);
		// With neither friends nor note, both messages share one toast, friends first, joined by a
		// newline.
		add.findViewById(R.id.ensure).performClick();
		String noFriend = add.getString(R.string.pleasechosefriend), noNote = add.getString(R.string.datecontentnotnull);
		assertEquals(noFriend + "\n" + noNote, ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.dateNote)).setText("Picnic");
		add.findViewById(R.id.ensure).performClick();
		// Once the note is set, only the friend message is left.
		assertEquals(noFriend, ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.choseFriendButton).performClick();
		ChoseFriendActivity chose = (ChoseFriendActivity) follow(add);
		// The chooser itself refuses to confirm with nothing ticked, and it stays open.
		chose.findViewById(R.id.ensure).performClick();
		assertEquals(noFriend, ShadowToast.getTextOfLatestToast());
		assertFalse(chose.isFinishing());
		friendBox(chose, "Bob").performClick();
		chose.findViewById(R.id.ensure).performClick();
		back(add, chose);
		((EditText) add.findViewById(R.id.dateNote)).setText("  ");
		// A note of only spaces counts as empty.
		add.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals(noNote, ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// backMap leaves without saving, so the server lists no meet and the map has no meet
		// marker.
		add.findViewById(R.id.backMap).performClick();
		back(map, add);
		assertEquals("<meets></meets>", post("act", "list"));
		assertEquals(List.of(), meets(map));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theChooserKeepsEachChoiceWhateverRowsAreDrawnAndAChangeOfFriendsAloneIsSaved() throws Exception {
		Store.User a = register("86", next(), "pa", "Ann");
		List<Store.User> f = new ArrayList<Store.User>();
		// Ten friends are more rows than the chooser draws at first.
		for (String name : List.of("Bob", "Cid", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jay", "Kim")) {
			f.add(register("86", next(), "p", name));
			backend.store.verify(a, f.get(f.size() - 1));
		}
		f.get(0).avatarDir = "head";
		f.get(0).avatarFile = f.get(0).id + "_" + System.nanoTime() + ".jpg"; // in no cache yet
		backend.publish("/avatar/head/" + f.get(0).avatarFile, CheckInTest.jpeg(Color.BLUE), "image/jpeg");
		// The meet invites only Kim, the tenth friend.
		String mid = postAs(a, "act", "add", "flist", f.get(9).id, "mt", "2030-05-01 10:00:00", "ct", "Tea", "hl", "en_US",
				"mlat", "31.2304", "mlng", "121.4737");
		MyMapActivity map = startMap();
		login(map, a.phone, a.password);
		poll();
		AddDateActivity edit = (AddDateActivity) tap(map, marker(map, "Tea"));
		edit.findViewById(R.id.choseFriendButton).performClick();
		ChoseFriendActivity chose = (ChoseFriendActivity) follow(edit);
		ViewGroup rows = (ViewGroup) chose.findViewById(R.id.friendListview);
		assertTrue(rows.getChildCount() < 10); // the invited Kim is further down
		idle(); // Bob's head image arrives
		ImageView head = (ImageView) rows.getChildAt(0).findViewById(R.id.friendHeadImg);
		// NATIVE graphics mode lets the JPEG decode, so its colour can be read from the bitmap.
		assertEquals("blue", CheckInTest.colour(((BitmapDrawable) head.getDrawable()).getBitmap()));
		chose.findViewById(R.id.ensure).performClick();
		back(edit, chose);
		// Confirming without touching a box keeps Kim, though her row was not among those first
		// drawn.
		assertEquals(edit.getString(R.string.selectfriend) + "Kim", text(edit, R.id.choseFriendButton));

		edit.findViewById(R.id.choseFriendButton).performClick();
		chose = (ChoseFriendActivity) follow(edit);
		friendBox(chose, "Kim").performClick();
		friendBox(chose, "Bob").performClick();
		((ListView) chose.findViewById(R.id.friendListview)).invalidateViews(); // the rows drawn anew, as when scrolled off and back
		assertFalse(friendBox(chose, "Kim").isChecked());
		assertTrue(friendBox(chose, "Bob").isChecked());
		chose.findViewById(R.id.ensure).performClick();
		back(edit, chose);
		assertEquals(edit.getString(R.string.selectfriend) + "Bob", text(edit, R.id.choseFriendButton));
		edit.findViewById(R.id.ensure).performClick(); // the note stays "Tea"
		idle();
		assertEquals(edit.getString(R.string.updatedatesucess), ShadowToast.getTextOfLatestToast());
		back(map, edit);
		// Only the invitees changed, to Bob's id alone, and the save still went through.
		assertEquals(meet(a, mid, "Tea", "2030-05-01 10:00:00", "31.2304", "121.4737", f.get(0).id), post("act", "list"));
	}

	@Test
	public void anEditOfAMeetCancelledMeanwhileIsRefused() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), a = register("86", next(), "pa", "Ann");
		backend.store.verify(a, b);
		String mid = postAs(a, "act", "add", "flist", b.id, "mt", "2030-05-01 10:00:00", "ct", "Tea", "hl", "en_US",
				"mlat", "31.2304", "mlng", "121.4737");
		MyMapActivity map = startMap();
		login(map, a.phone, a.password);
		poll();
		AddDateActivity edit = (AddDateActivity) tap(map, marker(map, "Tea"));
		// The app's session cookies are set aside because postAs logs in with its own session and
		// then clears the cookies.
		List<Cookie> session = HttpGetServerData.cookies;
		postAs(a, "act", "cancel", "mid", mid); // on his other phone
		// Putting them back makes the following save run in the app's session again.
		HttpGetServerData.cookies = session;
		((EditText) edit.findViewById(R.id.dateNote)).setText("Coffee");
		edit.findViewById(R.id.ensure).performClick();
		idle();
		// The server refuses the edit of the cancelled meet, so the udpadefalseagain toast shows
		// and the editor stays open.
		assertEquals(edit.getString(R.string.udpadefalseagain), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("<meets></meets>", post("act", "list"));
	}

	@Test
	public void theDayWheelKeepsToTheDaysOfTheChosenMonth() {
		ShareInformation info = new ShareInformation(); // as the map opens a new meet
		info.setLat(31230400);
		info.setLng(121473700);
		// The flags are strings, and the empty mid, muid, memo, mt and mflist describe a meet with
		// nothing chosen yet.
		info.setIsCreate("true");
		info.setIsSelf("true");
		info.setMid("");
		info.setMuid("");
		info.setMemo("");
		info.setMt("");
		info.setMflist("");
		AddDateActivity add = Robolectric.buildActivity(AddDateActivity.class, new Intent().putExtra("share_info", info)).setup().get();
		add.findViewById(R.id.dateTimeButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		WheelView month = (WheelView) d.findViewById(R.id.month), day = (WheelView) d.findViewById(R.id.day);
		// Wheel items are 0-based. Dragging by minus the current index reaches item 0, January,
		// and day item 30 is the 31st.
		drag(month, -month.getCurrentItem()); // to January
		drag(day, 30 - day.getCurrentItem());
		assertEquals("1-31", (month.getCurrentItem() + 1) + "-" + (day.getCurrentItem() + 1));
		// One row on moves the month to February. The day wheel must then fall to February's last
		// day, 29 in a leap year and 28 otherwise.
		drag(month, 1);
		int year = Calendar.getInstance().get(Calendar.YEAR), last = new GregorianCalendar().isLeapYear(year) ? 29 : 28;
		// Hour index 9 and minute index 7 show as the zero-padded 09:07 in the button text.
		drag((WheelView) d.findViewById(R.id.hour), 9 - ((WheelView) d.findViewById(R.id.hour)).getCurrentItem());
		drag((WheelView) d.findViewById(R.id.mins), 7 - ((WheelView) d.findViewById(R.id.mins)).getCurrentItem());
		d.findViewById(R.id.btn_datetime_sure).performClick();
		assertEquals(add.getString(R.string.appointmenttime) + year + "-02-" + last + " 09:07:00", text(add, R.id.dateTimeButton));
	}

	// helpers

	/** A finger drags the wheel up by whole rows (down when rows < 0), slowly, and lifts. */
	void drag(WheelView w, int rows) {
		// A row is taken as twice the wheel's text size. With a text size of 20, a drag of 3 rows
		// moves the finger from y 300 to 260, 220 and 180.
		int h = w.textSize * 2, y = 300;
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// For rows below zero, signum flips each step so the finger moves down. With rows of 0,
		// only a down and an up at the same y are sent.
		for (int i = 1; i <= Math.abs(rows); i++)
			w.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, 10, y - Integer.signum(rows) * h * i, 0));
		// The lift is at the last move's position, 400 ms later, so it adds no distance.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * Math.abs(rows) + 400, MotionEvent.ACTION_UP, 10, y - rows * h, 0));
		idle();
	}

	/** The poll service the map started: it fills the friend list and tells the map, which reloads its meets. */
	void poll() {
		// Only create() is called, so the service's creation runs without a start command.
		Robolectric.buildService(RequestListServer.class).create();
		idleFor(100);
		// The wait ends only when GlobalVariables.friendMapList has an entry, so the logged-in
		// user needs at least one friend.
		waitFor(() -> !GlobalVariables.friendMapList.isEmpty());
	}

	/** A press held on the map at x, y until it is a long press. */
	Activity longPress(MyMapActivity map, int x, int y) {
		View mv = map.findViewById(R.id.map);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(1000);
		// The up event takes its time from the clock after the wait, so the two events lie as far
		// apart as the hold.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Callers cast the result, which is the activity the press started.
		return follow(map);
	}

	/** A tap just above the foot of the marker. */
	Activity tap(MyMapActivity map, OverlayItem item) {
		MapView mv = (MapView) map.findViewById(R.id.map);
		Point p = mv.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// The down and up share one time stamp and one point, so it reads as a tap.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		return follow(map);
	}

	/** The meet marker with this note, or null. */
	OverlayItem marker(MyMapActivity map, String note) {
		// The first marker whose title equals the note is returned; marker titles are the meet
		// notes.
		for (OverlayItem item : meets(map))
			if (note.equals(item.getTitle()))
				return item;
		return null;
	}

	List<OverlayItem> meets(MyMapActivity map) {
		// Pending work runs first, so overlays reloaded after a save are included.
		idle();
		List<OverlayItem> l = new ArrayList<OverlayItem>();
		// Only Markers overlays whose private isMeet field is true hold meets; every other overlay
		// is skipped.
		for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
			if (o instanceof MyMapActivity.Markers && (Boolean) ReflectionHelpers.getField(o, "isMeet"))
				for (int i = 0; i < ((ItemizedOverlay<?>) o).size(); i++)
					l.add(((ItemizedOverlay<?>) o).getItem(i));
		return l;
	}

	void pickTime(AddDateActivity add, int month, int day, int hour, int min) {
		add.findViewById(R.id.dateTimeButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Month and day are shifted to 0-based wheel items, while hour and minute already are
		// items; for example 12, 24, 19, 30 becomes 11, 23, 19, 30. The year wheel is left as it
		// is.
		int[] ids = { R.id.month, R.id.day, R.id.hour, R.id.mins }, values = { month - 1, day - 1, hour, min };
		for (int i = 0; i < 4; i++)
			((WheelView) d.findViewById(ids[i])).setCurrentItem(values[i]);
		d.findViewById(R.id.btn_datetime_sure).performClick();
	}

	CheckBox friendBox(ChoseFriendActivity chose, String name) {
		// Only the ListView's current child rows are searched, and a name not among them fails the
		// test.
		layout(chose);
		ViewGroup l = (ViewGroup) chose.findViewById(R.id.friendListview);
		for (int i = 0; i < l.getChildCount(); i++)
			if (name.equals(text(l.getChildAt(i), R.id.friendName)))
				return (CheckBox) l.getChildAt(i).findViewById(R.id.itemCheckBox);
		throw new AssertionError(name + " is not on the list");
	}

	/**
	 * Builds the one-meet list exactly as the tests expect the server to return it, with no
	 * whitespace. Values are joined in unescaped, so they must not contain XML markup characters.
	 */
	static String meet(Store.User u, String mid, String memo, String mt, String lat, String lng, String flist) {
		return "<meets><meet><muid>" + u.id + "</muid><mid>" + mid + "</mid><memo>" + memo + "</memo><mt>" + mt + "</mt><mlat>"
				+ lat + "</mlat><mlng>" + lng + "</mlng><mflist>" + flist + "</mflist></meet></meets>";
	}

	List<String> mids() throws Exception {
		List<String> l = new ArrayList<String>();
		// FillList.getData turns the listed meets into maps, and each map's mid entry is collected
		// in list order.
		for (Map<String, Object> m : FillList.getData(new ArrayList<Map<String, Object>>(), post("act", "list"), 5))
			l.add(m.get("mid").toString());
		return l;
	}

	/** Posts to the meet path as the app does, on the app's session. */
	static String post(String... kv) throws Exception {
		// The request goes to GlobalVariables.HTTP_URL plus USER_MEET, and the reply body comes
		// back as a string.
		return HttpGetServerData.postServerData(GlobalVariables.HTTP_URL + GlobalVariables.USER_MEET, params(kv), 3).getResult();
	}

	/** Posts to the meet path as u's phone does, on a session of his own. */
	static String postAs(Store.User u, String... kv) throws Exception {
		// Logging in as u replaces the static cookies with his session before the post.
		HttpGetServerData.postServerData(GlobalVariables.HTTP_URL + GlobalVariables.LOGIN_USER,
				params("act", "login", "user", u.phone, "pass", u.password), 1);
		String r = post(kv);
		// Afterwards the cookies and the static user fields are nulled, so the app is left with no
		// session. Callers that still need the app's session save and restore the cookies around
		// the call.
		HttpGetServerData.cookies = null;
		HttpGetServerData.strUid = HttpGetServerData.strCuid = HttpGetServerData.strUser = HttpGetServerData.strUserName = null;
		return r;
	}
}
