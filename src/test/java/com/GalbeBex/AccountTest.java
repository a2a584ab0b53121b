/*
 * Tests the account screen of a newly registered, logged-in user: signature, logout, name,
 * password, protection e-mail and avatar changes, each checked on the screens and in the backend's
 * stored user through me(). account() builds the chain map, More, account and keeps map and more
 * in fields. The tests can then check that a logout finishes every screen of the chain and that a
 * fresh map is started in its place. Server effects are awaited with idle() or idleFor(), and
 * results of child screens are handed back with back().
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class AccountTest extends MoreTestBase {
	/**
	 * Every test registers this same phone; each test runs against its own backend started in
	 * AppTestBase, so the numbers do not clash.
	 */
	static final String PHONE = "13800000001";

	Operation more;
	MyMapActivity map;

	/** The account screen of a new user logged in through the map, with the "More" menu and the map under it. */
	AccountActivity account() throws Exception {
		map = loggedIn(PHONE, "secret1", "Ann");
		more = more(map);
		return open(more, R.id.accountButton, AccountActivity.class);
	}

	Store.User me() {
		// Looks the user up under country code 86, the code loggedIn() registers with.
		return backend.store.byPhone("86", PHONE);
	}

	@Test
	public void changeTheSignatureOfAtMost30Characters() throws Exception {
		AccountActivity account = account();
		SetSignature sign = open(account, R.id.signatureButton, SetSignature.class);
		EditText edit = (EditText) sign.findViewById(R.id.signatureEditText);
		edit.setText("");
		// append goes through the field's input filters as typing would: 40 characters go in and
		// the field keeps the first 30.
		edit.append("Out for a walk by the river, back at six");	// 40 typed
		assertEquals("Out for a walk by the river, b", edit.getText().toString());
		// The counter shows the characters left: 30 allowed minus 30 kept gives 0.
		assertEquals("0", text(sign, R.id.textViewSize));
		sign.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals("Out for a walk by the river, b", me().signature);
		// The signature screen's result must reach the account screen before its button shows the
		// new text.
		back(account, sign);
		assertEquals(account.getString(R.string.signature) + "Out for a walk by the river, b", text(account, R.id.signatureButton));
	}

	@Test
	public void logOutBackOnTheMapWhereTheAccountButtonAsksToLogIn() throws Exception {
		AccountActivity account = account();
		account.findViewById(R.id.loginoutButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(account.getString(R.string.logouttext), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 3.5 s of looper time lets posts delayed by up to that long run; after that all three
		// screens are finishing and the session is no longer valid.
		idleFor(3500);
		assertTrue(account.isFinishing());
		assertTrue(more.isFinishing());
		assertTrue(map.isFinishing());
		assertFalse(HttpGetServerData.isValid());
		// The logout starts a new map screen in place of the finished one, and on it the login
		// button is visible again.
		MyMapActivity map2 = show(lastStarted(account), MyMapActivity.class);
		assertEquals(View.VISIBLE, map2.findViewById(R.id.loginButton).getVisibility());
		Operation more2 = more(map2);
		more2.findViewById(R.id.accountButton).performClick();
		assertEquals(more2.getString(R.string.dounderlogin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// While logged out, the account button only shows the log-in prompt and starts no screen.
		assertEquals(null, lastStarted(more2));
	}

	@Test
	public void aFootprintUploadSlowerThanThreeSecondsLogsOutOnce() throws Exception {
		AccountActivity account = account();
		account.findViewById(R.id.loginoutButton).performClick();
		// Holding the monitor of SubmitFootprintRecord.class blocks any code that synchronizes on
		// that class for 3.5 s of real time, past the three-second mark, while the confirmed
		// logout proceeds on the main looper.
		synchronized (SubmitFootprintRecord.class) { // the track service is still uploading
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Thread.sleep(3500);
		}
		idle();
		// Drains every activity the account screen started and counts the map screens among them;
		// the logout must start exactly one.
		int maps = 0;
		for (Intent i; (i = shadowOf(account).getNextStartedActivity()) != null;)
			maps += MyMapActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
		assertEquals(1, maps);
		assertFalse(HttpGetServerData.isValid());
	}

	@Test
	public void changeTheNameThenTheAppLogsOutAndTheNewNameShows() throws Exception {
		AccountActivity account = account();
		ModifyPasswd name = open(account, R.id.nameButton, ModifyPasswd.class);
		((EditText) name.findViewById(R.id.accountNameValue)).setText("Annie");
		name.findViewById(R.id.nameButton).performClick();
		idle();
		assertEquals("Annie", me().name);
		// After the save the app logs out, so every screen of the chain finishes.
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(name.isFinishing() && account.isFinishing() && more.isFinishing() && map.isFinishing());
		List<String> stopped = new ArrayList<String>(); // the old login's chat and track end with it
		// Drains every stop request recorded for the map and keeps the short class names, which
		// begin with a dot for classes in the app's package.
		for (Intent i; (i = shadowOf(map).getNextStoppedService()) != null;)
			stopped.add(i.getComponent().getShortClassName());
		assertTrue(stopped.containsAll(List.of(".ConnectionService", ".SubmitTrackService")));
		MyMapActivity map2 = show(lastStarted(name), MyMapActivity.class);
		assertEquals(View.VISIBLE, map2.findViewById(R.id.loginButton).getVisibility());
		// Logging in again with the unchanged password and reopening the account screen shows the
		// name read back from the server.
		login(map2, PHONE, "secret1");
		account = open(more(map2), R.id.accountButton, AccountActivity.class);
		assertEquals(account.getString(R.string.myname) + "Annie", text(account, R.id.nameButton));
	}

	@Test
	public void changeThePasswordOnlyWithTheRightOldOne() throws Exception {
		AccountActivity account = account();
		// Opening the password screen is wrapped so the test also checks that an uncaught
		// exception still reaches the handler that was in place before the screen opened.
		ModifyPasswd pass = assertHandsOnUncaught(() -> open(account, R.id.changePasswdButton, ModifyPasswd.class));
		((EditText) pass.findViewById(R.id.accountOldPwdValue)).setText("guess12");
		((EditText) pass.findViewById(R.id.accountNewPwdValue)).setText("secret2");
		((EditText) pass.findViewById(R.id.accountConfirmNewPwdValue)).setText("secret2");
		pass.findViewById(R.id.modifyPwdButton).performClick();
		idle();
		// A wrong old password leaves the stored password, the screen and the session as they
		// were.
		assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
		assertEquals("secret1", me().password);
		assertFalse(pass.isFinishing());
		assertTrue(HttpGetServerData.isValid());

		((EditText) pass.findViewById(R.id.accountOldPwdValue)).setText("secret1");
		pass.findViewById(R.id.modifyPwdButton).performClick();
		idle();
		assertEquals("secret2", me().password);
		assertTrue(pass.isFinishing() && account.isFinishing() && map.isFinishing());
		assertFalse(HttpGetServerData.isValid());
		MyMapActivity map2 = show(lastStarted(pass), MyMapActivity.class);
		// The login with the new password succeeds, which login() shows by its login screen
		// finishing.
		assertTrue(login(map2, PHONE, "secret2").isFinishing());
		assertTrue(HttpGetServerData.isValid());
	}

	@Test
	public void setTheProtectionEmailButNotABadAddress() throws Exception {
		AccountActivity account = account();
		SetPasswdProtectionActivity mail = open(account, R.id.setEmailButton, SetPasswdProtectionActivity.class);
		EditText edit = (EditText) mail.findViewById(R.id.passMailEditText);
		// An address without an at sign is refused: the field gets the format error and is
		// emptied.
		edit.setText("ann.example.org");
		mail.findViewById(R.id.setPasswdMailButton).performClick();
		idle();
		assertEquals(mail.getString(R.string.mailformaterror), String.valueOf(edit.getError()));
		assertEquals("", edit.getText().toString());
		assertFalse(mail.isFinishing());

		edit.setText("ann@example.org");
		mail.findViewById(R.id.setPasswdMailButton).performClick();
		idle();
		assertEquals("ann@example.org", me().protectionMail);
		// On success the screen finishes with result code 18 for the account screen.
		assertEquals(18, shadowOf(mail).getResultCode());
		assertTrue(mail.isFinishing());
	}

	/**
	 * Runs with native graphics so bitmaps have real pixels that survive encoding, upload and
	 * decoding for the colour checks.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changeTheAvatarFromTheGalleryThenItIsUploadedAndShown() throws Exception {
		AccountActivity account = account();
		account.findViewById(R.id.headButton).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imgButton).performClick();
		Intent pick = lastStarted(account);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery result carries a content URI, and the screen then asks to crop that same
		// image.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = lastStarted(account);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getData().toString());
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The crop result returns a 64×64 red bitmap in the data extra, which the screen uploads
		// and shows.
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		idle();

		Store.User u = me();
		assertTrue(u.avatarFile != null);
		// The stored file is read back from the backend under /avatar/, then the user's directory
		// and file name.
		InputStream in = new URL(backend.host() + "/avatar/" + u.avatarDir + "/" + u.avatarFile).openStream();
		assertEquals(Color.RED, redness(BitmapFactory.decodeStream(in)));
		in.close();
		assertEquals(Color.RED, redness(((BitmapDrawable) ((ImageView) account.findViewById(R.id.userHeadImg)).getDrawable()).getBitmap()));
		// A newly opened account screen must show the red avatar as well.
		account = open(more, R.id.accountButton, AccountActivity.class);
		assertEquals(Color.RED, redness(((BitmapDrawable) ((ImageView) account.findViewById(R.id.userHeadImg)).getDrawable()).getBitmap()));
	}

	/** The centre pixel, counted as pure red when near it (JPEG shifts colours a little). */
	static int redness(Bitmap b) {
		// A pixel such as red 250, green 10, blue 5 counts as Color.RED; one like 200, 0, 0 is
		// returned unchanged, so a failing assertEquals prints the colour found.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(c) > 230 && Color.green(c) < 30 && Color.blue(c) < 30 ? Color.RED : c;
	}
}
