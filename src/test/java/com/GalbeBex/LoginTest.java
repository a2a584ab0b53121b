/*
 * Tests of the login screen opened from the map. A right phone and password finish the screen,
 * hide the map's login button and fill the static session fields of HttpGetServerData and
 * MyMapActivity. A wrong or blank password leaves the session invalid and shows a toast. The tests
 * reopen the screen through loginAgain to check what the saved "contacts" preferences refill: the
 * account always, and the password only while its keep toggle stayed checked. The last test covers
 * the unverified-mail question, which must be agreed to before the screen finishes.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class LoginTest extends AppTestBase {
	/** The login screen a new map screen opens after a logout (callers drop the cookies). */
	private LoginActivity loginAgain() {
		// The cookies are a static field shared by every screen, so nulling them here stands for
		// the logout.
		HttpGetServerData.cookies = null;
		MyMapActivity map = startMap();
		map.findViewById(R.id.loginButton).performClick();
		// The login screen is built from the very intent the map started for a result, so it gets
		// the same extras a real click gives it.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void logInWithPhoneAndPasswordThenTheKeptPasswordFillsTheFields() throws Exception {
		Store.User u = register("86", "13800000001", "secret1", "Ann");
		MyMapActivity map = startMap();
		// The screen only finishes when the server accepts the credentials.
		assertTrue(login(map, "13800000001", "secret1").isFinishing());
		assertEquals(u.id, HttpGetServerData.strUid);
		assertEquals(View.GONE, map.findViewById(R.id.loginButton).getVisibility());
		assertEquals("Ann", MyMapActivity.strMyUserName);
		// What OPUSER stores is the user's chat name, not the phone number.
		assertEquals(u.chatName, MyMapActivity.sp.getValue(LoginActivity.OPUSER));

		LoginActivity again = assertHandsOnUncaught(() -> loginAgain());
		assertEquals("13800000001", text(again, R.id.accountContent));
		assertEquals("secret1", text(again, R.id.accountPasswdContent));
		assertTrue(((ToggleButton) again.findViewById(R.id.keepPasswdToggle)).isChecked());
	}

	@Test
	public void aWrongPasswordShowsTheServersRefusal() throws Exception {
		register("86", "13800000002", "secret2", "Bob");
		MyMapActivity map = startMap();
		assertFalse(login(map, "13800000002", "wrong").isFinishing());
		// The toast carries the server's own refusal text, not a local string.
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(HttpGetServerData.isValid());
		assertEquals(View.VISIBLE, map.findViewById(R.id.loginButton).getVisibility());
	}

	@Test
	public void anEmptyPasswordSendsNothingTheCodeIsCutFromTheAccountAndUnkeptPasswordsAreNotFilled() throws Exception {
		register("86", "13800000003", "secret3", "Cy");
		MyMapActivity map = startMap();
		// A password of a single space counts as empty, so the local passwordnull message shows
		// and the session stays invalid.
		assertFalse(login(map, "13800000003", " ").isFinishing());
		assertEquals(map.getString(R.string.passwordnull), ShadowToast.getTextOfLatestToast());
		assertFalse(HttpGetServerData.isValid());

		LoginActivity login = loginAgain();
		((ToggleButton) login.findViewById(R.id.keepPasswdToggle)).setChecked(false);
		((EditText) login.findViewById(R.id.accountContent)).setText("86 13800000003");
		((EditText) login.findViewById(R.id.accountPasswdContent)).setText("secret3");
		// The account is typed as country code, a space, then the number. After login strUser
		// holds only the number, so the code prefix was cut.
		press(login.findViewById(R.id.ensure));
		idle();
		assertTrue(login.isFinishing());
		assertEquals("13800000003", HttpGetServerData.strUser);
		// With the keep toggle unchecked, no password is stored under COLUMN_PASSWD.
		assertEquals(null, new SharedPreferencesHelper(login, "contacts").getValue(LoginActivity.COLUMN_PASSWD));

		LoginActivity again = loginAgain();
		assertEquals("13800000003", text(again, R.id.accountContent));
		// The account is refilled, but the password field stays empty and the toggle stays off.
		assertEquals("", text(again, R.id.accountPasswdContent));
		assertFalse(((ToggleButton) again.findViewById(R.id.keepPasswdToggle)).isChecked());
	}

	@Test
	public void anUnverifiedMailAsksFirstAndAgreeingLogsIn() throws Exception {
		Store.User u = register("86", "13800000004", "secret4", "Di");
		// These flags on the store's user shape the login reply. The signature's "&" must come
		// through unchanged into GlobalVariables.pst.
		u.mailUnverified = true;
		u.signature = "Walks & talks";
		LoginActivity login = login(startMap(), "13800000004", "secret4");
		assertFalse(login.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("not verified"));
		// The neutral button is the agreeing choice; the screen only finishes after it.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(login.isFinishing());
		assertTrue(HttpGetServerData.isValid());
		assertEquals("Walks & talks", GlobalVariables.pst);
	}
}
