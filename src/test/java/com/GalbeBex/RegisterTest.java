package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class RegisterTest extends AppTestBase {
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void choose(android.app.Activity a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The register screen opened from the login screen that the map's login button opens. */
	private RegisterActivity[] open(MyMapActivity map, LoginActivity[] login, Intent[] asked) {
		map.findViewById(R.id.loginButton).performClick();
		asked[0] = shadowOf(map).getNextStartedActivityForResult().intent;
		login[0] = Robolectric.buildActivity(LoginActivity.class, asked[0]).setup().get();
		login[0].findViewById(R.id.registerButton).performClick();
		asked[1] = shadowOf(login[0]).getNextStartedActivityForResult().intent;
		return new RegisterActivity[] { Robolectric.buildActivity(RegisterActivity.class, asked[1]).setup().get() };
	}

	@Test
	public void registerANewAccountThenItLogsInByItself() {
		MyMapActivity map = startMap();
		LoginActivity[] login = new LoginActivity[1];
		Intent[] asked = new Intent[2];
		RegisterActivity reg = open(map, login, asked)[0];
		choose(reg, R.id.codeButton, 5);
		assertEquals(reg.getString(R.string.countrycode) + "+44", ((android.widget.Button) reg.findViewById(R.id.codeButton)).getText().toString());
		type(reg, R.id.accountContent, " 7700900123");
		type(reg, R.id.accountPasswdContent, "pass_77");
		type(reg, R.id.accountNewPasswdContent, "pass_77");
		type(reg, R.id.userInfo, "Carol");
		type(reg, R.id.emailContent, "carol@example.com ");
		choose(reg, R.id.sexButton, 1);
		press(reg.findViewById(R.id.ensure));
		idle();

		Store.User u = backend.store.byPhone("44", "7700900123");
		assertEquals("Carol", u.name);
		assertEquals("1", u.sex);
		assertEquals("United Kingdom", u.country);
		assertEquals("carol@example.com", u.email);
		assertEquals("pass_77", u.password);
		assertEquals("00447700900123", u.chatName);
		assertTrue(reg.isFinishing());
		assertEquals(3, shadowOf(reg).getResultCode());

		shadowOf(login[0]).receiveResult(asked[1], 3, shadowOf(reg).getResultIntent());
		idle();
		assertTrue(login[0].isFinishing());
		Intent result = shadowOf(login[0]).getResultIntent();
		assertEquals("register", result.getStringExtra("strUser"));
		assertEquals(u.id, HttpGetServerData.strUid);
		shadowOf(map).receiveResult(asked[0], 1, result);
		idle();
		assertEquals(View.GONE, map.findViewById(R.id.loginButton).getVisibility());
		assertEquals("Carol", MyMapActivity.strMyUserName);
		assertEquals("5", MyMapActivity.sp.getValue(LoginActivity.CODE));
	}

	@Test
	public void anEmptyFieldOrDifferentPasswordsShowsItsMessageAndSendsNothing() {
		MyMapActivity map = startMap();
		RegisterActivity reg = open(map, new LoginActivity[1], new Intent[2])[0];
		press(reg.findViewById(R.id.ensure));
		idle();
		String shown = ShadowToast.getTextOfLatestToast();
		for (int s : new int[] { R.string.mailnull, R.string.namenull, R.string.accountnull, R.string.passwordnull,
				R.string.confirmpasswordnull, R.string.sexnull })
			assertTrue(shown, shown.contains(reg.getString(s)));

		type(reg, R.id.accountContent, "13900000009");
		type(reg, R.id.accountPasswdContent, "pass_99");
		type(reg, R.id.accountNewPasswdContent, "pass_98");
		type(reg, R.id.userInfo, "Dan");
		type(reg, R.id.emailContent, "dan@example.com");
		choose(reg, R.id.sexButton, 0);
		press(reg.findViewById(R.id.ensure));
		idle();
		assertEquals(reg.getString(R.string.twicepassnotequal), ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.store.users().size());
		assertTrue(!reg.isFinishing());
	}
}
