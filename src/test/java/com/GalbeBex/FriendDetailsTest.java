/*
 * Tests the friend details screen and the screens it opens (remark, share settings, delete), plus
 * the list's "where are you" request. Each test runs with two friends on the backend. Setup
 * registers both users, makes them friends, records the second user's poll position and logs the
 * first user in on a located map. Many checks span both users. An action by one is read from the
 * backend store, or from the other's next poll after switching users with as. So every step waits
 * on idle, or on a poll of the logged-in user, before it asserts.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class FriendDetailsTest extends FriendTestBase {
	/**
	 * Set by friendsAnnLoggedIn. The tests read and change these store records directly, and the
	 * server answers from them.
	 */
	Store.User a, b;

	/** Ann and Bob are friends; Bob's phone has polled from the Bund. */
	MyMapActivity friendsAnnLoggedIn() throws Exception {
		a = register("86", A, "pa", "Ann");
		b = register("86", B, "pb", "Bob");
		befriend(a, b);
		// He polls before the login, so the first friend-list poll already carries his position,
		// battery 76 and accuracy 35.
		poll(b, 31.2400, 121.4900, 76, 35);
		MyMapActivity map = startMap();
		login(map, A, "pa");
		// The device's own position is the base for distances: from here to his polled position
		// shows as 1.2mi.
		locate(31.2304, 121.4737);
		return map;
	}

	/** The details screen of a friend, opened from his row. */
	FriendInformation details(FriendListActivity fl, String name) {
		// follow returns the activity that the click started, here the details screen.
		row(fl, name).findViewById(R.id.chatButton).performClick();
		return (FriendInformation) follow(fl);
	}

	@Test
	public void detailsShowTheFriendAndARemarkIsShownInBothScreens() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		// Changing the store record before the list opens lets the first poll carry the signature.
		b.signature = "Out hiking";
		Address place = new Address(Locale.getDefault());
		place.setAddressLine(0, "1 Zhongshan Road, Shanghai");
		// The shadow of the geocoder that GpsLocation hands out for this locale returns this
		// address for the friend's position.
		shadowOf(GpsLocation.geocoder(Locale.getDefault())).setFromLocation(List.of(place));
		FriendListActivity fl = openFriends(map);
		String minutes = map.getString(R.string.minutes);
		assertEquals(List.of("on Bob|" + B + "|1" + minutes + "|1.2mi"), rows(fl));
		FriendInformation info = details(fl, "Bob");
		// idle runs the details screen's background work, such as the address lookup, before its
		// texts are read.
		idle();
		assertEquals("Bob", text(info, R.id.nameTextView));
		assertEquals(info.getString(R.string.telephoneaccount) + B, text(info, R.id.accountButton));
		assertEquals("Out hiking", text(info, R.id.signatureContentTextView));
		assertEquals("1" + minutes, text(info, R.id.dateTextView));
		// The polled accuracy of 35 is framed by two string resources.
		assertEquals(info.getString(R.string.accuracy) + 35 + info.getString(R.string.distance3), text(info, R.id.distanceTextView));
		assertEquals("76%", text(info, R.id.batteryContentTextView));
		assertEquals("1 Zhongshan Road, Shanghai", text(info, R.id.addressTextView));

		info.findViewById(R.id.remarkButton).performClick();
		Activity remark = follow(info);
		((EditText) remark.findViewById(R.id.myEditText)).setText("Bobby");
		remark.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals("The remark of Bob was saved", ShadowToast.getTextOfLatestToast());
		back(info, remark);
		// The saved remark shows on the details screen as soon as it returns from the remark
		// screen.
		assertEquals("Bobby", text(info, R.id.setRemark));
		info.findViewById(R.id.cancelFriendInformation).performClick();
		// The list shows the new name only after its next poll, so closing the details screen is
		// wrapped in polled.
		polled(() -> back(fl, info));
		assertEquals(List.of("on Bobby|" + B + "|1" + minutes + "|1.2mi"), rows(fl));
	}

	@Test
	public void shareSettingsReachTheFriendInHisPoll() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		// A seen of 0 makes the server report him offline, so his row falls under the second group
		// ("off").
		b.seen = 0; // Bob's phone is off
		FriendListActivity fl = openFriends(map);
		assertEquals(List.of("off Bob|" + B + "|1" + map.getString(R.string.minutes) + "|1.2mi"), rows(fl));
		// Checked again at the end: once he agrees to share always, this icon is hidden.
		assertEquals(View.VISIBLE, row(fl, "Bob").findViewById(R.id.myShareModelImageView).getVisibility());
		FriendInformation info = details(fl, "Bob");
		info.findViewById(R.id.setupShareButton).performClick();
		Activity share = follow(info);
		// Choosing "forever" together with the online alert sends both a share request and an
		// alert, each confirmed by its own toast.
		share.findViewById(R.id.shareForeverLayout).performClick();
		share.findViewById(R.id.attentionLayout).performClick();
		share.findViewById(R.id.confirmSetShare).performClick();
		idle();
		assertTrue(ShadowToast.showedToast("Your request was sent to Bob"));
		assertTrue(ShadowToast.showedToast("You will be told when Bob comes online"));
		back(info, share);
		// The alert is stored on her side of the link at once, before he answers.
		assertEquals("1", backend.store.link(a, b).olalert);

		// Bob is asked in his next poll and agrees; Ann's next poll tells her he came online
		map = as(B, "pb");
		String asks = "Ann" + map.getString(R.string.requestforevershare);
		openFriends(map);
		// The request dialog appears only after the list's poll returns, hence the wait.
		waitFor(() -> dialog() != null && asks.equals(shadowOf(dialog()).getMessage().toString()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("You and Ann share your positions always", ShadowToast.getTextOfLatestToast());
		map = as(A, "pa");
		fl = openFriends(map);
		// Her list's first poll reports that he came online, because the alert was set earlier.
		assertEquals("Bob is online", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, row(fl, "Bob").findViewById(R.id.myShareModelImageView).getVisibility());
	}

	@Test
	public void confirmingSettingsWaitsForNoServerAndARefusedAlertIsNoSuccess() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		FriendInformation info = details(openFriends(map), "Bob");
		info.findViewById(R.id.setupShareButton).performClick();
		Activity share = follow(info);
		share.findViewById(R.id.attentionLayout).performClick();
		// A backlog of 1 on loopback lets the connection be made while nothing is ever sent back.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // a server that does not answer
			GlobalVariables.HTTP_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/FindFriend1/";
			long t = System.currentTimeMillis();
			share.findViewById(R.id.confirmSetShare).performClick();
			// The click returns within 5 s, so confirming does not hold the UI thread while
			// waiting for the silent server.
			assertTrue(System.currentTimeMillis() - t < 5000);
		}
		idle();
		GlobalVariables.HTTP_URL = backend.url();
		// Read before the refused attempt, to show that a failure leaves the cached flag
		// unchanged.
		String flag = GlobalVariables.friendMapList.get(0).get("attentionFlag").toString();
		backend.store.remove(b); // Bob has closed his account
		share.findViewById(R.id.confirmSetShare).performClick();
		idle();
		assertEquals("No such friend", ShadowToast.getTextOfLatestToast());
		// On the refusal the settings screen stays open.
		assertFalse(share.isFinishing());
		assertEquals(flag, GlobalVariables.friendMapList.get(0).get("attentionFlag"));
	}

	@Test
	public void anEmptyRemarkOrUnchangedSettingsAreNotSentAndLessSharingAppliesAtOnce() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		// Puts the second user's side of the link at model "0" through the request the app sends,
		// so the change made below shows there as "1".
		send(b, GlobalVariables.FRIEND, "act", "model", "fid", a.id, "model", "0");
		FriendListActivity fl = openFriends(map);
		FriendInformation info = details(fl, "Bob");
		info.findViewById(R.id.remarkButton).performClick();
		Activity remark = follow(info);
		// An empty remark is turned back on the screen with a toast and no request, so the
		// server's remark stays empty.
		remark.findViewById(R.id.ensure).performClick();
		assertEquals(map.getString(R.string.contentnull), ShadowToast.getTextOfLatestToast());
		assertEquals("", backend.store.link(a, b).remark);

		info.findViewById(R.id.setupShareButton).performClick();
		Activity share = follow(info);
		// Confirming with nothing picked only shows nochange.
		share.findViewById(R.id.confirmSetShare).performClick();
		assertEquals(map.getString(R.string.nochange), ShadowToast.getTextOfLatestToast());
		// Picking on-request sharing and confirming closes the screen, and the second user's side
		// of the link holds model "1".
		share.findViewById(R.id.shareConfirmLayout).performClick();
		share.findViewById(R.id.confirmSetShare).performClick();
		idle();
		assertEquals("You and Bob share your positions on request", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		assertEquals("1", backend.store.link(b, a).model);
	}

	@Test
	public void whereAreYouPromptsTheFriendAndHisAnswerSharesHisPlace() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		FriendListActivity fl = openFriends(map);
		// The row's request button opens a popup grid of actions; its first cell is the "where"
		// action.
		row(fl, "Bob").findViewById(R.id.requestButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView();
		// getView with no view to reuse inflates the cell, so its title can be read and its layout
		// tapped.
		View where = grid.getAdapter().getView(0, null, grid);
		assertEquals(map.getString(R.string.where), ((TextView) where.findViewById(R.id.title)).getText().toString());
		where.findViewById(R.id.actionLayout).performClick();
		idle();
		// Sending the prompt shows tipmessage8 and closes the list.
		assertEquals(map.getString(R.string.tipmessage8), ShadowToast.getTextOfLatestToast());
		assertTrue(fl.isFinishing());

		map = as(B, "pb");
		// His background poll brings the prompt to the map's notice bar.
		servicePoll();
		TextView notice = (TextView) map.findViewById(R.id.requestNotice);
		String asks = "Ann" + map.getString(R.string.wantToShare);
		assertEquals(asks, notice.getText().toString());
		// the list opens with the friends in memory and asks at its next poll, 30 s later
		notice.performClick();
		follow(map);
		waitFor(() -> dialog() != null && asks.equals(shadowOf(dialog()).getMessage().toString()), 40000);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann sees your position now", ShadowToast.getTextOfLatestToast());

		map = as(A, "pa");
		servicePoll();
		// Her background poll then shows that he shares with her.
		assertEquals("Bob" + map.getString(R.string.sharingwithyou), ((TextView) map.findViewById(R.id.requestNotice)).getText().toString());
	}

	@Test
	public void theMapShowsFriendsAndLocateOnMapCentresIt() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		// The same model change as in the test above is sent before the map's poll, which then
		// carries his marker.
		send(b, GlobalVariables.FRIEND, "act", "model", "fid", a.id, "model", "0");
		servicePoll();
		MapView mv = (MapView) map.findViewById(R.id.map);
		// GeoPoint takes microdegrees: 31.2400 and 121.4900 times 1,000,000 give 31240000 and
		// 121490000, his polled position.
		GeoPoint bob = new GeoPoint(31240000, 121490000);
		boolean shown = false;
		// The marker may sit in any itemized overlay, so every item of each one is checked for his
		// title and point.
		for (Overlay o : mv.getOverlays())
			if (o instanceof ItemizedOverlay)
				for (int i = 0; i < ((ItemizedOverlay<?>) o).size(); i++)
					shown |= "Bob".equals(((ItemizedOverlay<?>) o).getItem(i).getTitle())
							&& bob.equals(((ItemizedOverlay<?>) o).getItem(i).getPoint());
		assertTrue(shown);

		FriendListActivity fl = openFriends(map);
		FriendInformation info = details(fl, "Bob");
		// positionLayout asks for the map to centre on him; the map does so once the details and
		// list screens have returned to it.
		info.findViewById(R.id.positionLayout).performClick();
		back(fl, info);
		back(map, fl);
		assertEquals(bob, mv.getMapCenter());
	}

	@Test
	public void deleteAFriendFromHisDetails() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		FriendListActivity fl = openFriends(map);
		FriendInformation info = details(fl, "Bob");
		info.findViewById(R.id.deletefriendButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Nothing is sent until the popup's confirm button is pressed.
		popup.getContentView().findViewById(R.id.confirmDeleteButton).performClick();
		idle();
		assertEquals("Bob was deleted", ShadowToast.getTextOfLatestToast());
		// The list reloads on its next poll after the details screen closes, and then has no rows.
		polled(() -> back(fl, info));
		assertEquals(List.of(), rows(fl));
		assertNull(backend.store.link(a, b));
		String r = poll(b, 31.24, 121.49, 76, 35);
		// The server queues a task for the removed friend: his next poll carries a task with her
		// id and act "1".
		assertTrue(r.contains("<task ") && r.contains(" id=\"" + a.id + "\"") && r.contains(" act=\"1\""));
	}

	@Test
	public void aRefusedOrUnansweredDeleteKeepsTheFriend() throws Exception {
		MyMapActivity map = friendsAnnLoggedIn();
		FriendInformation info = details(openFriends(map), "Bob");
		// Size of the friends cache before the failing deletes, compared at the end.
		int cached = FillList.tempFriendsList.size();
		backend.store.remove(b); // Bob has closed his account
		for (String url : List.of(backend.url(), "http://127.0.0.1:1/FindFriend1/")) { // refused, then no answer
			GlobalVariables.HTTP_URL = url;
			info.findViewById(R.id.deletefriendButton).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirmDeleteButton).performClick();
			idle();
		}
		// The last toast is still the server's refusal, so the unreachable attempt shows no toast
		// with other text.
		assertEquals("No such friend", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		// Neither failure drops the friend from the cache or closes the details screen.
		assertEquals(cached, FillList.tempFriendsList.size());
	}
}
