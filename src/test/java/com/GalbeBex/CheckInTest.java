/*
 * Drives the check-in screens under Robolectric against the test backend. The map's check-in
 * button opens the list. From the list, the add button opens TrackActivity, a row opens the
 * detail, and the footprint button opens the map by date. Helpers register Ann and Bob, publish
 * coloured JPEG avatars, and make check-ins and comments by calling the backend's HTTP endpoints
 * directly, so the app later reads them back. Assertions read the laid-out rows into pipe-joined
 * strings and tell pictures apart by the colour of their centre pixel. The fields map, ann and bob
 * must be set by friends or by a login before the helpers that use them run.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Check-ins: from the map's check-in button, as Ann (A), whose friend is Bob (B). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInTest extends AppTestBase {
	/**
	 * Both numbers are registered under country code "86".
	 */
	static final String A = "13800000001", B = "13900000002";
	MyMapActivity map;
	Store.User ann, bob;
	/**
	 * friends reads this flag; a test sets it to false before calling friends.
	 */
	boolean avatars = true;	// false: neither has uploaded an avatar

	@Test
	public void addsACheckInAtThePositionWithTextThenWithAGalleryPhoto() throws Exception {
		map = loggedIn(A, "pa", "Ann");
		// Looks up the store's record for Ann by country code and phone, for the server queries
		// below.
		ann = backend.store.byPhone("86", A);
		locate("1 Bund Road, Shanghai");
		CheckInFootPrintActivity list = assertHandsOnUncaught(() -> open());
		// With no check-ins, the list shows one placeholder row holding the text for one's own
		// empty list.
		assertEquals(List.of("placeholder|" + list.getString(R.string.service_content_me)), rows(list));

		TrackActivity add = assertHandsOnUncaught(() -> startAdd(list));
		assertEquals("At: 1 Bund Road, Shanghai", text(add, R.id.addressTextView));
		((EditText) add.findViewById(R.id.checkinEditText)).setText("Coffee here");
		add.findViewById(R.id.submitButton).performClick();
		idle();
		back(list, add);
		List<String> rows = rows(list);
		assertEquals(1, rows.size());
		// An own row in this list has an empty name, the place after "At: ", a "Today HH:MM" time,
		// zero praises and comments, and no photo.
		assertTrue(rows.get(0), rows.get(0).matches("\\|At: 1 Bund Road, Shanghai\\|Coffee here\\|Today \\d\\d:\\d\\d\\|0\\|0\\|no photo"));
		assertTrue(server("getarrd", ann).contains("\"address\":\"1 Bund Road, Shanghai\",\"msg\":\"Coffee here\""));

		// the photo: picked in the gallery, accepted in the filter step, sent with the text
		add = startAdd(list);
		((EditText) add.findViewById(R.id.checkinEditText)).setText("With a view");
		add.findViewById(R.id.uploadImgButton).performClick();
		// The upload button opens a popup, and its image button starts a gallery pick for result.
		popup().getContentView().findViewById(R.id.imgButton).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content resolver will serve a red JPEG for that URI when the app opens it.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg(Color.RED)));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		// After the pick the app starts a filter screen. Accepting it returns to the add screen
		// with the preview shown.
		Activity filter = follow(add);
		filter.findViewById(R.id.uploadImageButton).performClick();
		back(add, filter);
		assertEquals(View.VISIBLE, add.findViewById(R.id.filterImageView).getVisibility());
		add.findViewById(R.id.submitButton).performClick();
		idle();
		back(list, add);
		rows = rows(list);
		assertEquals(2, rows.size());
		// The newest check-in comes first, and its thumbnail is the red upload.
		assertTrue(rows.get(0), rows.get(0).matches("\\|At: 1 Bund Road, Shanghai\\|With a view\\|Today \\d\\d:\\d\\d\\|0\\|0\\|red photo"));
		assertTrue(rows.get(1).contains("|Coffee here|"));
		// The photo's URL is built from the host and path constants plus the first list entry's
		// "ptdir" and "pname". A 200 response shows the backend stored the upload.
		String photo = GlobalVariables.ckdns + "/" + GlobalVariables.cksd + "/" + CheckInFootPrintActivity.list.get(0).get("ptdir") + "/"
				+ CheckInFootPrintActivity.list.get(0).get("pname");
		assertEquals(200, ((HttpURLConnection) new URL(photo).openConnection()).getResponseCode());

		locate("Bund & Co, 1 Bund Road"); // reaches the server whole
		add = startAdd(list);
		((EditText) add.findViewById(R.id.checkinEditText)).setText("Tea");
		add.findViewById(R.id.submitButton).performClick();
		idle();
		assertTrue(server("getarrd", ann).contains("\"address\":\"Bund & Co, 1 Bund Road\",\"msg\":\"Tea\""));
	}

	@Test
	public void listShowsEveryonesCheckInsOrThoseOfThePickedFriend() throws Exception {
		friends();
		checkIn(ann, "mine");
		checkIn(bob, "his");
		CheckInFootPrintActivity list = open();
		// Bob's avatar, downloaded after his row was drawn, reaches that row
		assertEquals("blue", picture(((ListView) list.findViewById(R.id.list)).getChildAt(0), R.id.headImageView));
		assertEquals("Everyone", text(list, R.id.friendText));
		// With "Everyone" picked, rows carry names, with "Me" for her own, newest first.
		assertEquals(List.of("Bob|At: Here|his", "Me|At: Here|mine"), texts(list));

		pick(list, "Bob");
		assertEquals("Bob", text(list, R.id.friendText));
		// With one friend picked, the name field is empty and only his rows remain.
		assertEquals(List.of("|At: Here|his"), texts(list));
		pick(list, "Me");
		assertEquals(List.of("|At: Here|mine"), texts(list));
		// with the server gone, neither a page nor a pick that cannot load changes whose list is shown
		for (int i = 0; i < 10; i++)
			checkIn(bob, "his " + i);
		pick(list, "Bob");
		// From here the "More" click and the pick of "Me" both fail to load.
		backend.stop();
		layout(list);
		ListView lv = (ListView) list.findViewById(R.id.list);
		((ViewGroup) lv.getChildAt(lv.getChildCount() - 1)).getChildAt(0).performClick();	// "More"
		idle();
		pick(list, "Me");
		// The label still shows Bob, so the failed pick left the shown friend unchanged.
		assertEquals("Bob", text(list, R.id.friendText));
		list.findViewById(R.id.footprint).performClick();
		// The footprint button passes the shown friend's id as the "id" extra.
		assertEquals(bob.id, shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("id"));
	}

	@Test
	public void listLoadsMoreByPagesOfTenAndPullsDownForNewOnes() throws Exception {
		map = loggedIn(A, "pa", "Ann");
		ann = backend.store.byPhone("86", A);
		for (int i = 1; i <= 12; i++)
			checkIn(ann, "note " + i);
		CheckInFootPrintActivity list = open();
		// Of 12 check-ins, the first page holds the ten newest, starting with note 12.
		assertEquals(10, texts(list).size());
		assertEquals("|At: Here|note 12", texts(list).get(0));
		ListView lv = (ListView) list.findViewById(R.id.list);
		ViewGroup footer = (ViewGroup) lv.getChildAt(lv.getChildCount() - 1);
		assertEquals("More", ((TextView) footer.getChildAt(0)).getText().toString());
		footer.getChildAt(0).performClick();
		idle();
		List<String> rows = texts(list);
		assertEquals(12, rows.size());
		assertEquals("|At: Here|note 1", rows.get(11));
		// After the last page the footer is removed.
		assertEquals(0, lv.getFooterViewsCount());

		checkIn(ann, "fresh");
		// the server answers once the pull's delay has run: the new rows reach the rows the list view
		// reads on the UI thread alone
		synchronized (backend.store) {
			pull(list);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		// Waits up to 500 × 20 ms = 10 s for work to be posted to the main looper.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		Thread.sleep(100);
		// The static list still has 12 entries until the main looper runs the posted work.
		assertEquals(12, CheckInFootPrintActivity.list.size());
		idle();
		rows = texts(list);
		// Once idle, 12 + 1 = 13 rows show, with "fresh" first.
		assertEquals(13, rows.size());
		assertEquals("|At: Here|fresh", rows.get(0));
		// nothing newer: a strip says so
		pull(list);
		idleFor(600);
		// The notice is a popup with a ToastText view, not a Toast.
		assertEquals("No new check-ins", ((TextView) popup().getContentView().findViewById(R.id.ToastText)).getText().toString());
		assertEquals(13, texts(list).size());
	}

	@Test
	public void detailTakesOnePraiseAndShowsAndPostsComments() throws Exception {
		friends();
		String his = checkIn(bob, "his");
		// Bob comments on his own check-in before Ann opens it.
		comment(bob, his, "Come along");
		CheckInFootPrintActivity list = open();
		Activity detail = assertHandsOnUncaught(() -> openRow(list, 0));
		// The title is the name followed by a full-width colon, U+FF1A.
		assertEquals("Bob\uff1a", text(detail, R.id.contentTextViewTitle));
		assertEquals("his", text(detail, R.id.contentTextView));
		assertEquals("blue", colour(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.headImageView)).getDrawable()).getBitmap()));
		// Delete is hidden on a friend's check-in.
		assertEquals(View.GONE, detail.findViewById(R.id.deleteCheckInButton).getVisibility());
		assertEquals(List.of("Bob|Come along"), comments(detail));

		detail.findViewById(R.id.praiseButton).performClick();
		idle();
		// The praise count on the button rises to 1. A second tap gets a toast and leaves it at 1.
		assertEquals("1", text(detail, R.id.praiseButton));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.praiseImg).getVisibility());
		detail.findViewById(R.id.praiseButton).performClick();
		idle();
		assertEquals("You already liked this.", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(detail, R.id.praiseButton));

		((EditText) detail.findViewById(R.id.checkinEditText)).setText("Nice place");
		detail.findViewById(R.id.submitButton).performClick();
		idle();
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		// The new comment is listed above the older one.
		assertEquals(List.of("Me|Nice place", "Bob|Come along"), comments(detail));
		// her own avatar, never loaded before
		assertEquals("red", picture(((ListView) detail.findViewById(R.id.supportListView)).getChildAt(0), R.id.evaulateImg));
		detail.findViewById(R.id.back).performClick();
		back(list, detail);
		assertTrue(rows(list).get(0).startsWith("Bob|At: Here|his|Today "));
		// Back in the list, the row shows 1 praise and 2 comments.
		assertTrue(rows(list).get(0).endsWith("|1|2|no photo"));
		// the server holds both: opened again, the comments are read back
		assertTrue(server("getarrd", bob).contains("\"cpraise\":\"1\",\"creview\":\"2\""));
		detail = openRow(list, 0);
		assertEquals(List.of("Me|Nice place", "Bob|Come along"), comments(detail));
	}

	@Test
	public void commentRowsShowTheirAvatarAndANameWithSignsComments() throws Exception {
		friends("Ann #2");
		// Bob comments on Ann's check-in.
		comment(bob, checkIn(ann, "mine"), "Nice");
		Activity detail = openRow(open(), 0);
		// Bob's avatar reaches his comment's row once downloaded; a name with "#" comments too
		assertEquals("blue", picture(((ListView) detail.findViewById(R.id.supportListView)).getChildAt(0), R.id.evaulateImg));
		assertEquals(List.of("Bob|Nice"), comments(detail));
		((EditText) detail.findViewById(R.id.checkinEditText)).setText("Thanks");
		detail.findViewById(R.id.submitButton).performClick();
		idle();
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Me|Thanks", "Bob|Nice"), comments(detail));
	}

	@Test
	public void withoutAnAvatarOneCommentsAndOpensOnesOwnCheckInWithThePlaceholder() throws Exception {
		// With no avatars, rows and the detail fall back to the placeholder picture.
		avatars = false;
		friends();
		checkIn(ann, "mine");
		comment(bob, checkIn(bob, "his"), "Come along");
		CheckInFootPrintActivity list = open();
		Activity detail = openRow(list, 0);
		((EditText) detail.findViewById(R.id.checkinEditText)).setText("Looks lovely");
		detail.findViewById(R.id.submitButton).performClick();
		idle();
		assertEquals(List.of("Me|Looks lovely", "Bob|Come along"), comments(detail));
		assertEquals("placeholder", picture(((ListView) detail.findViewById(R.id.supportListView)).getChildAt(0), R.id.evaulateImg));
		detail.findViewById(R.id.back).performClick();
		back(list, detail);
		// Row 1 is Ann's own, older than Bob's.
		detail = openRow(list, 1);
		assertEquals("mine", text(detail, R.id.contentTextView));
		assertEquals("placeholder", picture(detail.getWindow().getDecorView(), R.id.headImageView));
	}

	@Test
	public void ownerEditsTheTextThenDeletesAfterConfirming() throws Exception {
		friends();
		checkIn(ann, "mine");
		CheckInFootPrintActivity list = open();
		Activity detail = openRow(list, 0);
		assertEquals("Me\uff1a", text(detail, R.id.contentTextViewTitle));
		// For the owner, this button opens the edit screen, prefilled with the text.
		detail.findViewById(R.id.checkInBottom).performClick();
		Activity edit = follow(detail);
		assertEquals("mine", text(edit, R.id.checkinContent));
		((EditText) edit.findViewById(R.id.checkinContent)).setText("mine, edited");
		edit.findViewById(R.id.ensure).performClick();
		idle();
		back(detail, edit);
		assertEquals("mine, edited", text(detail, R.id.contentTextView));
		assertTrue(server("getarrd", ann).contains("\"msg\":\"mine, edited\""));

		detail.findViewById(R.id.deleteCheckInButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this check-in?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// "Cancel"
		idle();
		// Cancelling keeps the detail open and the check-in in place.
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.deleteCheckInButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// "OK"
		idle();
		assertEquals("Check-in deleted", ShadowToast.getTextOfLatestToast());
		back(list, detail);
		// After the delete, the list shows only the placeholder with the friend-list empty text.
		assertEquals(List.of("placeholder|" + list.getString(R.string.service_content_friend)), rows(list));
		assertFalse(server("getarrd", ann).contains("mine"));
	}

	@Test
	public void mapByDateShowsTheDatesMarkersStepsAndOpensADetail() throws Exception {
		friends();
		CheckInFootPrintActivity list = open();
		// made after the list was shown: Ann's avatar has no cached copy when the map shows her own
		checkIn(ann, "one");
		checkIn(bob, "two");
		checkIn(ann, "three");
		list.findViewById(R.id.footprint).performClick();
		CheckInListMapActivity dates = (CheckInListMapActivity) follow(list);
		idle();
		layout(dates);
		ListView dl = (ListView) dates.findViewById(R.id.dateList);
		// All three check-ins were made today, so there is one date row with a count of 3.
		assertEquals(1, dl.getChildCount());
		assertEquals(new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date()), shown(dl.getChildAt(0), R.id.dateText));
		assertEquals("3", shown(dl.getChildAt(0), R.id.dateNumber));
		List<String> markers = new ArrayList<String>();
		// There is one overlay per check-in, and each one's first item is titled with the address
		// "Here".
		for (Overlay o : ((MapView) dates.findViewById(R.id.checkInMap)).getOverlays())
			markers.add(((ItemizedOverlay<?>) o).getItem(0).getTitle());
		assertEquals(List.of("Here", "Here", "Here"), markers);

		List<String> seen = new ArrayList<String>();
		// The steps show three, two, one, then wrap back to three; the last step, back from three,
		// shows one.
		for (int id : new int[] { R.id.nextButton, R.id.nextButton, R.id.nextButton, R.id.nextButton, R.id.preButton }) {
			dates.findViewById(id).performClick();
			// Keeps the last space-separated word of the title, which is the check-in text.
			seen.add(text(dates, R.id.couponTitle).replaceAll(".* ", ""));
		}
		assertEquals(List.of("three", "two", "one", "three", "one"), seen);
		// the bubble shows her own avatar, whatever download ends last
		idle();
		assertEquals("red", picture(dates.getWindow().getDecorView(), R.id.headimg));
		// Opens the check-in shown last, "one".
		dates.findViewById(R.id.detail).performClick();
		Activity detail = follow(dates);
		assertEquals("Me\uff1a", text(detail, R.id.contentTextViewTitle));
		assertEquals("one", text(detail, R.id.contentTextView));
		assertEquals("red", picture(detail.getWindow().getDecorView(), R.id.headImageView));
	}

	@Test
	public void aCheckInPhotoOpensFullScreen() throws Exception {
		friends();
		// Each upload comes right after TrackActivity.STR_TCID is set to the check-in just made.
		// The asserts then expect red on Ann's row and blue on Bob's.
		TrackActivity.STR_TCID = checkIn(ann, "first");
		UploadImage.uploadImage(GlobalVariables.ckdns + "/findfriend1/" + GlobalVariables.UPLOAD_CK_IMAGE, new ByteArrayInputStream(jpeg(Color.RED)), 1);
		TrackActivity.STR_TCID = checkIn(bob, "look");
		UploadImage.uploadImage(GlobalVariables.ckdns + "/findfriend1/" + GlobalVariables.UPLOAD_CK_IMAGE, new ByteArrayInputStream(jpeg(Color.BLUE)), 1);
		CheckInFootPrintActivity list = open();
		idle();
		// each thumbnail, downloaded after the rows were drawn, shows in its own row
		assertEquals("blue", picture(((ListView) list.findViewById(R.id.list)).getChildAt(0), R.id.checkinImg));
		assertEquals("red", picture(((ListView) list.findViewById(R.id.list)).getChildAt(1), R.id.checkinImg));
		assertTrue(rows(list).get(0).endsWith("|blue photo"));
		((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.checkinImg).performClick();
		idle();
		PopupWindow full = popup();
		assertTrue(full.isShowing());
		assertEquals(View.GONE, full.getContentView().findViewById(R.id.downloadPgbar).getVisibility());
		ImageView img = (ImageView) full.getContentView().findViewById(R.id.shownDownloadImg);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		// The full-screen bitmap is as wide as the screen.
		assertEquals(GlobalVariables.screenWidth, b.getWidth());
		assertEquals("blue", colour(b));
		// a tap closes it
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A move of 3 px by 2 px between down and up counts as a tap and closes the popup.
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 103, 102, 0));
		assertFalse(full.isShowing());
	}

	@Test
	public void refusesACheckInWithoutTextOrPositionAndAnEmptyComment() throws Exception {
		friends();
		CheckInFootPrintActivity list = open();
		TrackActivity add = startAdd(list);
		// With no fix yet, the address shows the nolocation text and submit is refused.
		assertEquals(add.getString(R.string.nolocation), text(add, R.id.addressTextView));
		((EditText) add.findViewById(R.id.checkinEditText)).setText("Somewhere");
		add.findViewById(R.id.submitButton).performClick();
		assertEquals("Your position is not known yet, so you cannot check in.", ShadowToast.getTextOfLatestToast());
		locate("1 Bund Road, Shanghai");
		((EditText) add.findViewById(R.id.checkinEditText)).setText("   ");
		add.findViewById(R.id.submitButton).performClick();
		assertEquals("Please write something for your check-in.", ShadowToast.getTextOfLatestToast());
		idle();
		assertFalse(add.isFinishing());
		// A total of "0" shows that neither refused attempt reached the server.
		assertTrue(server("getarrd", ann).contains("\"total\":\"0\""));

		// a friend's check-in: an empty comment is not sent; no delete, no edit
		String his = checkIn(bob, "his");
		add.findViewById(R.id.back).performClick();
		back(list, add);
		// Pulls to load Bob's check-in, which was made after the list opened.
		pull(list);
		idleFor(600);
		Activity detail = openRow(list, 0);
		detail.findViewById(R.id.submitButton).performClick();
		assertEquals("Content is empty", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(List.of(), comments(detail));
		assertEquals(View.GONE, detail.findViewById(R.id.deleteCheckInButton).getVisibility());
		detail.findViewById(R.id.checkInBottom).performClick();
		// Null means no edit screen was started for a friend's check-in.
		assertEquals(null, shadowOf(detail).getNextStartedActivityForResult());
		// The server holds no comments for his check-in.
		assertTrue(get(GlobalVariables.CHECKOUT_REVIEW + "?act=getrd&tcrid=" + his + "&ift=1&sltime=0&p=0").contains("\"total\":\"0\""));
	}

	// helpers

	void friends() throws Exception {
		friends("Ann");
	}

	/** Ann (red avatar) logged in on the map, Bob (blue avatar) her friend (neither has one if avatars is false); the map's poll has brought the friend list. */
	void friends(String annName) throws Exception {
		bob = register("86", B, "pb", "Bob");
		ann = register("86", A, "pa", annName);
		if (avatars) {
			bob.avatarDir = "head";
			bob.avatarFile = bob.id + "_" + System.nanoTime() + ".jpg";	// a new name: no copy saved by an earlier run
			backend.publish("/avatar/head/" + bob.avatarFile, jpeg(Color.BLUE), "image/jpeg");
			ann.avatarDir = "head";
			ann.avatarFile = ann.id + "_" + System.nanoTime() + ".jpg";
			backend.publish("/avatar/head/" + ann.avatarFile, jpeg(Color.RED), "image/jpeg");
		}
		map = startMap();
		login(map, A, "pa");
		backend.store.verify(ann, bob);
		// Creating RequestListServer starts the polling that brings the friend list.
		Robolectric.buildService(RequestListServer.class).create();
		// it polls on its first tick in the process, then every gfltime (its count is static)
		for (int i = 0; i < 13 && FillList.onlineList.size() + FillList.offlineList.size() == 0; i++)
			idleFor(5000);
		assertEquals(1, FillList.onlineList.size() + FillList.offlineList.size());
	}

	/** The device's fix there (the map follows it), and the geocoder's address for it. */
	void locate(String address) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, address);
		// The shadow geocoder that GpsLocation.geocoder returns will answer with this address.
		shadowOf(GpsLocation.geocoder(Locale.getDefault())).setFromLocation(Arrays.asList(a));
		locate(31.2304, 121.4737, 0, 0);
	}

	/** The map's check-in button: the check-in list. */
	CheckInFootPrintActivity open() {
		map.findViewById(R.id.checkInButton).performClick();
		// The list is started for result with request code 30.
		assertEquals(30, shadowOf(map).peekNextStartedActivityForResult().requestCode);
		CheckInFootPrintActivity list = (CheckInFootPrintActivity) follow(map);
		idle();
		return list;
	}

	TrackActivity startAdd(CheckInFootPrintActivity list) {
		list.findViewById(R.id.addCheckInButton).performClick();
		TrackActivity add = (TrackActivity) follow(list);
		idle();
		return add;
	}

	Activity openRow(CheckInFootPrintActivity list, int i) {
		layout(list);
		ListView lv = (ListView) list.findViewById(R.id.list);
		// Clicks child i with position and id both i; layout is needed first so the children
		// exist.
		lv.performItemClick(lv.getChildAt(i), i, i);
		Activity detail = follow(list);
		idle();
		return detail;
	}

	void pick(CheckInFootPrintActivity list, String name) {
		list.findViewById(R.id.friendText).performClick();
		ListView names = (ListView) popup().getContentView().findViewById(R.id.myListView);
		for (int i = 0; i < names.getAdapter().getCount(); i++)
			if (name.equals(names.getAdapter().getItem(i)))
				names.performItemClick(null, i, i);
		idle();
	}

	/** A check-in of u as TrackActivity sends it; returns its id. */
	String checkIn(Store.User u, String msg) throws Exception {
		// The backend answers with JSON whose "result" is the new check-in's id. Only msg is
		// URL-encoded, and the address is always "Here".
		return new JSONObject(get(GlobalVariables.CHECKOUT_RECORD + "?act=addrd&uid=" + u.id
				+ "&lat=31.2&lng=121.4&olat=31.2&olng=121.4&address=Here&accurate=0&msg=" + URLEncoder.encode(msg, "UTF-8"))).getString("result");
	}

	/** A comment of u as CheckInMapActivity sends it. */
	void comment(Store.User u, String tcid, String text) throws Exception {
		get(GlobalVariables.CHECKOUT_REVIEW + "?act=addrd&tcid=" + tcid + "&uid=" + u.id + "&name=" + u.name + "&user=" + u.phone
				+ "&isown=1&review=" + URLEncoder.encode(text, "UTF-8"));
	}

	/** What the server answers act (getarrd: the first page) for u's own check-ins. */
	String server(String act, Store.User u) throws Exception {
		// utime and ctime of 0 ask for the first page.
		return get(GlobalVariables.CHECKOUT_RECORD + "?act=" + act + "&uids=" + u.id + "&utime=0&ctime=0&cuid=" + u.id);
	}

	String get(String path) throws Exception {
		return new String(new URL(backend.url() + path).openStream().readAllBytes(), "UTF-8");
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A finger pulling the list down by 300 px. */
	static void pull(Activity list) {
		layout(list);
		View v = list.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Thirty moves in 10 px steps from 110 to 400 give the 300 px pull.
		for (int y = 110; y <= 400; y += 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The rows of the list, each "name|place|text|time|praise|comments|photo", or "placeholder|text". */
	static List<String> rows(Activity a) {
		layout(a);
		List<String> l = new ArrayList<String>();
		ListView list = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			// Children without a check-in title, such as the "More" footer, are skipped.
			if (r.findViewById(R.id.checkInTitle) == null)
				continue;
			ImageView photo = (ImageView) r.findViewById(R.id.checkinImg);
			// A visible result layout marks the empty-list placeholder row.
			if (r.findViewById(R.id.shownResultLayout).getVisibility() == View.VISIBLE)
				l.add("placeholder|" + shown(r, R.id.shownResultText));
			else
				l.add(shown(r, R.id.userName) + "|" + shown(r, R.id.checkInTitle) + "|" + shown(r, R.id.checkInContent) + "|" + shown(r, R.id.dateTextView)
						+ "|" + shown(r, R.id.praiseButton) + "|" + shown(r, R.id.supportButton) + "|"
						+ (photo.getVisibility() == View.VISIBLE ? colour(((BitmapDrawable) photo.getDrawable()).getBitmap()) + " photo" : "no photo"));
		}
		return l;
	}

	/** The rows as "name|place|text". */
	static List<String> texts(Activity a) {
		List<String> l = new ArrayList<String>();
		for (String r : rows(a))
			l.add(r.replaceAll("^(([^|]*\\|){2}[^|]*).*", "$1"));
		return l;
	}

	/** The comments shown in a detail, each "name|text". */
	static List<String> comments(Activity detail) {
		layout(detail);
		ListView l = (ListView) detail.findViewById(R.id.supportListView);
		List<String> c = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).findViewById(R.id.supportName) != null)
				c.add(shown(l.getChildAt(i), R.id.supportName) + "|" + shown(l.getChildAt(i), R.id.supportContent));
		return c;
	}

	static byte[] jpeg(int colour) {
		// Fills a 64 × 48 bitmap with one colour and compresses it as JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	/** The colour of the picture shown in the image view of that id. */
	static String picture(View v, int id) {
		return colour(((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap());
	}

	/** "red", "blue", "placeholder" (the map's icon_green) or "other": the colour at the bitmap's centre. */
	static String colour(Bitmap b) {
		// JPEG shifts colours slightly, so red and blue use thresholds (above 200 and below 60).
		// The placeholder must match the centre pixel of stateImageGreen exactly.
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		Bitmap g = MyMapActivity.stateImageGreen;
		return Color.red(p) > 200 && Color.blue(p) < 60 ? "red" : Color.blue(p) > 200 && Color.red(p) < 60 ? "blue"
				: p == g.getPixel(g.getWidth() / 2, g.getHeight() / 2) ? "placeholder" : "other";
	}
}
