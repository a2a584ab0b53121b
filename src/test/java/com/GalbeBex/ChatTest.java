/*
 * Chat tests between Ann, logged in through the app's map and its chat service, and friends who
 * use their own XMPP connections made by device(). Messages sent from ChatActivity are read off
 * Bob's PacketCollector. Messages sent to the app with send() are checked on the screens: the
 * friend list's unread badge and the chat's rows, which rows() turns into "me|time|text" or
 * "he|time|text". Friends away from the chat server are checked through pushes(). Screens are
 * reached by real clicks and follow(), and waitFor() gives XMPP delivery, which runs on other
 * threads, time to arrive before the checks.
 */
package com.GalbeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class ChatTest extends ChatTestBase {
	@Before
	public void soundOfAMinute() {
		// Every media source reports 60 000 ms and no preparation delay, so message sounds created
		// in these tests can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void aMessageArrivesInTheOpenChatWithItsTimeAndBothStayInTheHistory() throws Exception {
		annAndBob();
		// The collector is made before anything is sent, so it queues every chat message Bob
		// receives from here on.
		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

		ChatActivity chat = openChat(openFriends(map), "Bob");
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.chatTitle)).getText().toString());
		((EditText) chat.findViewById(R.id.chatContent)).setText("Hello Bob");
		press(chat.findViewById(R.id.sendMessageButton));
		idle();
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("Hello Bob", got.getBody());
		// The app marks plain chat messages with the mtype property "chat".
		assertEquals("chat", got.getProperty("mtype"));

		send(bob, a, "Hi Ann");
		waitFor(() -> rows(chat).size() == 2);
		// The first 13 characters of the app's time string run up to the hour; the pattern then
		// accepts any minutes and seconds, so the check holds while the message arrives within
		// that hour.
		String hour = CheckUserInfo.getSystemTime(0).substring(0, 13);
		assertTrue(rows(chat).get(1), rows(chat).get(1).matches("he\\|" + hour + ":\\d\\d:\\d\\d\\|Hi Ann"));
		chat.findViewById(R.id.cancelChat).performClick();
		assertTrue(chat.isFinishing());
		// A new chat screen built from the same intent shows both messages again in send order,
		// read back from the stored history.
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
		assertTrue(rows(again).get(0), rows(again).get(0).matches("me\\|" + hour + ".*\\|Hello Bob"));
		assertTrue(rows(again).get(1), rows(again).get(1).matches("he\\|" + hour + ".*\\|Hi Ann"));
		assertEquals(2, rows(again).size());
		assertTrue(pushes(b).isEmpty()); // Bob was on the chat server: no push
	}

	@Test
	public void aMessageToAClosedChatShowsTheUnreadBadgeUntilTheChatIsOpened() throws Exception {
		annAndBob();
		backend.store.verify(a, register("86", next(), "pc", "Cid")); // offline
		FriendListActivity fl = openFriends(map);
		assertEquals("", badge(fl, "Bob"));
		send(bob, a, "Are you there?");
		send(bob, a, "Ann?");
		// Two messages to a closed chat raise Bob's badge to 2 once both are delivered.
		waitFor(() -> "2".equals(badge(fl, "Bob")));
		ExpandableListView l = (ExpandableListView) fl.findViewById(R.id.expandableListView);
		l.collapseGroup(0);
		layout(fl);
		l.expandGroup(0); // Bob's row is drawn again in the view that showed Cid, without a badge
		// This passes only if the count is shown on whichever view the row is drawn in.
		assertEquals("2", badge(fl, "Bob"));

		ChatActivity chat = openChat(fl, "Bob");
		assertEquals(2, rows(chat).size());
		assertTrue(rows(chat).get(0).endsWith("|Are you there?") && rows(chat).get(1).endsWith("|Ann?"));
		chat.findViewById(R.id.cancelChat).performClick();
		back(fl, chat);
		// Opening the chat clears the unread count, so once its result is handed back the badge is
		// gone.
		assertEquals("", badge(fl, "Bob"));
	}

	@Test
	public void aMessageToAnOfflineFriendReachesHimAtHisNextLogin() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), a = register("86", next(), "pa", "Ann");
		befriend(b, a);
		// Ann sends from her own connection while Bob is not logged in anywhere; the half second
		// lets the server take the message before Bob's login.
		send(device(a), b, "See you at eight");
		idleFor(500);

		MyMapActivity map = chatLogin(b);
		FriendListActivity fl = openFriends(map);
		// A badge of 1 shows the stored message was delivered at Bob's login.
		waitFor(() -> "1".equals(badge(fl, "Ann")));
		ChatActivity chat = openChat(fl, "Ann");
		assertEquals(1, rows(chat).size());
		assertTrue(rows(chat).get(0).startsWith("he|") && rows(chat).get(0).endsWith("|See you at eight"));
	}

	@Test
	public void olderHistoryLoadsAndMessagesAreDeletedButAnEmptyOneIsNotSent() throws Exception {
		annAndBob();
		for (int i = 1; i <= 25; i++)
			send(bob, a, "m" + i);
		// Waiting on the message count makes sure all 25 are stored before the chat opens.
		waitFor(() -> GlobalVariables.getMessageCount(b.chatName) == 25);
		ChatActivity chat = openChat(openFriends(map), "Bob");
		// The chat opens with the newest 20, m6 to m25.
		assertEquals(20, rows(chat).size());
		assertTrue(rows(chat).get(0).endsWith("|m6"));
		ListView list = (ListView) chat.findViewById(R.id.chatListView);
		// The first list child is the header; its first child's first child is the load-history
		// button.
		Button more = (Button) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(chat.getString(R.string.loadhistorymessage), more.getText().toString());
		more.performClick();
		idle();
		assertEquals(25, rows(chat).size());
		assertTrue(rows(chat).get(0).endsWith("|m1") && rows(chat).get(24).endsWith("|m25"));
		// With all 25 loaded, the header is removed.
		assertEquals(0, list.getHeaderViewsCount());

		chat.findViewById(R.id.deleteRecordButton).performClick(); // not in edit mode: the button is hidden
		chat.findViewById(R.id.editText).performClick();
		idle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.deleteLayout).getVisibility());
		chat.findViewById(R.id.deleteRecordButton).performClick();
		assertEquals(chat.getString(R.string.choseonemessage), ShadowToast.getTextOfLatestToast());
		// Ticks m3 and m7; the delete then removes both, 25 − 2 = 23 rows.
		row(chat, "m3").findViewById(R.id.myCheckBox2).performClick();
		row(chat, "m7").findViewById(R.id.myCheckBox2).performClick();
		chat.findViewById(R.id.deleteRecordButton).performClick();
		idle();
		assertEquals(23, rows(chat).size());
		assertEquals(null, row(chat, "m3"));
		assertEquals(null, row(chat, "m7"));

		chat.findViewById(R.id.deleteAllRecordButton).performClick();
		layout(chat); // the ticked rows are drawn behind the question
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.wether_delete_all), shadowOf(ask).getMessage());
		// Declining the question keeps all 23 rows.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(23, rows(chat).size());
		chat.findViewById(R.id.deleteAllRecordButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(chat).size());
		assertEquals(View.GONE, chat.findViewById(R.id.deleteLayout).getVisibility());

		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		((EditText) chat.findViewById(R.id.chatContent)).setText("");
		press(chat.findViewById(R.id.sendMessageButton));
		idle();
		assertEquals(chat.getString(R.string.messagenull), ShadowToast.getTextOfLatestToast());
		// Nothing may reach Bob within 300 ms.
		assertEquals(null, inbox.nextResult(300));
		// A screen rebuilt from the same intent is still empty, so the deletions reached the
		// stored history.
		chat = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
		assertEquals(0, rows(chat).size());
	}

	@Test
	public void quickActionsReachAnOnlineFriendAndPushToAnOfflineOne() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), c = register("86", next(), "pc", "Cid");
		Store.User a = register("86", next(), "pa", "Ann");
		MyMapActivity map = chatLogin(a);
		XMPPConnection bob = device(b);
		befriend(a, b);
		befriend(a, c); // Cid polled just now but is not on the chat server
		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		FriendListActivity fl = openFriends(map);

		// Action 2 to an online friend goes over the chat server with the app's say-hi text, and
		// the send-success toast shows.
		quickAction(fl, "Bob", 2);
		Message got = (Message) inbox.nextResult(5000);
		assertEquals(MyMapActivity.strSayHi_message, got.getBody());
		assertTrue(ShadowToast.showedToast(MyMapActivity.TIP_SEND_SUCCESS));
		// Action 3 to Cid, who is off the chat server, goes out as a push, and Bob gets none.
		quickAction(fl, "Cid", 3);
		assertEquals(List.of(), pushes(b));
		assertEquals(List.of("Ann: teases you"), pushes(c));
		quickAction(fl, "Cid", 0);
		// Only the newer push, for action 0, is expected here.
		assertEquals(List.of("Ann: asks where you are"), pushes(c));
	}

	@Test
	public void soundAndVibrationOnANewMessageFollowTheSystemSettings() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		annAndBob();
		// More and then the system settings screen are reached by clicks, and the switches are
		// toggled on the settings screen, which stays open.
		map.findViewById(R.id.moreButton).performClick();
		Activity more = follow(map);
		more.findViewById(R.id.systemButton).performClick();
		Activity setup = follow(more);
		// One click on each switch turns sound and vibration off, as the first message shows: its
		// player is only prepared and no vibration pattern is set.
		setup.findViewById(R.id.voiceLayout).performClick();
		setup.findViewById(R.id.shakeLayout).performClick();
		send(bob, a, "1");
		waitFor(() -> GlobalVariables.getMessageCount(b.chatName) == 1);
		assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
		assertEquals(null, shadowOf(vibrator()).getPattern());

		// With sound back on, the next message brings the first player created to STARTED.
		setup.findViewById(R.id.voiceLayout).performClick();
		send(bob, a, "2");
		waitFor(() -> GlobalVariables.getMessageCount(b.chatName) == 2);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(null, shadowOf(vibrator()).getPattern());

		// With vibration back on, the third message vibrates with the pattern 400, 300, 400, 300,
		// 1000 ms.
		setup.findViewById(R.id.shakeLayout).performClick();
		send(bob, a, "3");
		waitFor(() -> GlobalVariables.getMessageCount(b.chatName) == 3);
		assertArrayEquals(new long[] { 400, 300, 400, 300, 1000 }, shadowOf(vibrator()).getPattern());
	}

	@Test
	public void aChatMessageToAFriendOffTheChatServerIsAlsoPushedCutTo40Characters() throws Exception {
		Store.User c = register("86", next(), "pc", "Cid"), a = register("86", next(), "pa", "Ann");
		MyMapActivity map = chatLogin(a);
		befriend(a, c); // Cid polled just now but is not on the chat server
		ChatActivity chat = openChat(openFriends(map), "Cid");
		for (String text : new String[] { "Are you up?", "The train leaves at seven from platform nine, hurry" }) {
			((EditText) chat.findViewById(R.id.chatContent)).setText(text);
			press(chat.findViewById(R.id.sendMessageButton));
			idle();
		}
		// "Are you up?" fits whole; the longer text keeps its first 40 characters, up to and
		// including the space after "platform", followed by "...". Both messages still show as
		// rows in the chat.
		assertEquals(List.of("Ann: Are you up?", "Ann: The train leaves at seven from platform ..."), pushes(c));
		assertEquals(2, rows(chat).size());
	}

	@Test
	public void aSharedPlaceInTheChatOpensOnTheMapOnlyWhileItsMeetLasts() throws Exception {
		annAndBob();
		ChatActivity chat = openChat(openFriends(map), "Bob");
		Message m = new Message();
		m.setBody("Lunch in the park");
		// A geo message carries the place and its meet id as properties; mid 77 ties it to a meet.
		for (String[] p : new String[][] { { "mtype", "geo" }, { "lat", "31.23" }, { "lng", "121.47" }, { "mid", "77" } })
			m.setProperty(p[0], p[1]);
		bob.getChatManager().createChat(a.chatName + "@" + GlobalVariables.XMPP_SERVICE, null).sendMessage(m);
		waitFor(() -> row(chat, "Lunch in the park") != null);
		View place = row(chat, "Lunch in the park").findViewById(R.id.myImageButton2);
		assertEquals(View.VISIBLE, place.getVisibility());
		place.performClick();
		// While no shared meet has mid 77, tapping the place shows the invalid-meet toast and the
		// chat stays open.
		assertEquals(chat.getString(R.string.dateinfoinvalid), ShadowToast.getTextOfLatestToast());
		assertTrue(!chat.isFinishing());

		FillList.mShareList.add(new HashMap<String, Object>(Map.of("mid", "77"))); // the meet the map shows
		place.performClick();
		// With mid 77 in mShareList the chat sets result code 17 and hands the place back; the
		// four extras are joined into one string so a failure shows them all.
		assertEquals(17, shadowOf(chat).getResultCode());
		Intent r = shadowOf(chat).getResultIntent();
		assertEquals("true|77|31.23|121.47", r.getBooleanExtra("isNeed", false) + "|" + r.getStringExtra("mid") + "|"
				+ r.getStringExtra("mlat") + "|" + r.getStringExtra("mlng"));
	}

	@Test
	public void aReplyToTheAppsChatAddressShowsItsText() throws Exception {
		annAndBob();
		ChatActivity chat = openChat(openFriends(map), "Bob");
		Message m = new Message();
		m.setBody("Back at six");
		m.setProperty("mtype", "chat");
		// The address has the /android resource after the bare chat address, and the message must
		// still show.
		bob.getChatManager().createChat(a.chatName + "@" + GlobalVariables.XMPP_SERVICE + "/android", null).sendMessage(m);
		waitFor(() -> rows(chat).size() == 1);
		assertTrue(rows(chat).get(0), rows(chat).get(0).endsWith("|Back at six"));
	}

	@Test
	public void aChatOpenedBeforeTheChatLoginEndsSendsOnceItIsUp() throws Exception {
		Store.User b = register("86", next(), "pb", "Bob"), a = register("86", next(), "pa", "Ann");
		befriend(a, b);
		PacketCollector inbox = device(b).createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ChatActivity chat = openChat(openFriends(loginOnMap(a)), "Bob"); // the chat service has not logged in yet
		// Once the chat service is up, a message typed in the chat that was already open goes
		// through.
		chatServiceStarts();
		((EditText) chat.findViewById(R.id.chatContent)).setText("Online now");
		press(chat.findViewById(R.id.sendMessageButton));
		idle();
		assertEquals("Online now", ((Message) inbox.nextResult(5000)).getBody());
		assertEquals(1, rows(chat).size());
	}

	// helpers

	Store.User a, b;
	MyMapActivity map;
	XMPPConnection bob;

	/** Ann logged in on the map and the chat server, Bob on his phone; friends both ways. */
	void annAndBob() throws Exception {
		b = register("86", next(), "pb", "Bob");
		a = register("86", next(), "pa", "Ann");
		map = chatLogin(a);
		bob = device(b);
		befriend(a, b);
	}

	static void send(XMPPConnection from, Store.User to, String text) throws Exception {
		Message m = new Message();
		m.setBody(text);
		m.setProperty("mtype", "chat");
		// The chat goes to the bare address chatName@XMPP_SERVICE with no listener, since nothing
		// reads replies on it.
		from.getChatManager().createChat(to.chatName + "@" + GlobalVariables.XMPP_SERVICE, null).sendMessage(m);
	}

	static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	FriendListActivity openFriends(MyMapActivity map) {
		map.findViewById(R.id.friendsButton).performClick();
		FriendListActivity fl = (FriendListActivity) follow(map);
		// Waits until the friend list has loaded at least one online or offline friend, so rows
		// exist.
		waitFor(() -> FillList.onlineList.size() + FillList.offlineList.size() > 0);
		return fl;
	}

	/** The unread count on the friend's row, "" when none is shown. */
	String badge(FriendListActivity fl, String name) {
		// friendRow gives null for a missing name, so this throws NullPointerException when the
		// friend has no row.
		TextView t = (TextView) friendRow(fl, name).findViewById(R.id.messageNumber);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	ChatActivity openChat(FriendListActivity fl, String name) {
		View row = friendRow(fl, name);
		ListView l = (ListView) fl.findViewById(R.id.expandableListView);
		// The position comes from the laid-out row view, and performItemClick calls the list's
		// item listener as a tap would.
		int pos = l.getPositionForView(row);
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
		ChatActivity chat = (ChatActivity) follow(fl);
		idle();
		return chat;
	}

	/** Taps the friend's quick-action button, then action i (0 where, 1 leer, 2 say hi, 3 tease). */
	void quickAction(FriendListActivity fl, String name, int i) {
		friendRow(fl, name).findViewById(R.id.requestButton).performClick();
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup is never laid out, so the adapter builds a fresh view for item i and that view
		// is clicked.
		grid.getAdapter().getView(i, null, grid).performClick();
		idle();
	}

	/** The chat's row that shows this text, or null. */
	View row(ChatActivity chat, String text) {
		layout(chat);
		ViewGroup list = (ViewGroup) chat.findViewById(R.id.chatListView);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.messagedetail_row_text2) != null
					&& text.equals(text(list.getChildAt(i), R.id.messagedetail_row_text2)))
				return list.getChildAt(i);
		return null;
	}

	/** The chat's rows, each "me|time|text" or "he|time|text". */
	List<String> rows(ChatActivity chat) {
		layout(chat);
		List<String> l = new ArrayList<String>();
		ViewGroup list = (ViewGroup) chat.findViewById(R.id.chatListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			// Children without me_list_layout, such as the load-history header, are skipped.
			if (r.findViewById(R.id.me_list_layout) == null)
				continue;
			// A visible me layout marks Ann's own message; its date and text are read from the me
			// side, otherwise from the friend's side.
			boolean me = r.findViewById(R.id.me_list_layout).getVisibility() == View.VISIBLE;
			l.add((me ? "me|" : "he|") + text(r, me ? R.id.messagedetail_row_date1 : R.id.messagedetail_row_date2) + "|"
					+ text(r, me ? R.id.messagedetail_row_text1 : R.id.messagedetail_row_text2));
		}
		return l;
	}
}
