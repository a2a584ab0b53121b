/*
 * Registers through the real chain of screens: map, login, register. Because each screen is built
 * on its own, results are passed back up by hand with receiveResult. The first test checks what
 * the backend stores from the form and that the map ends logged in. The second checks that missing
 * fields, mismatched passwords and a taken number all stop before any account is created or
 * changed.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class RegisterTest extends AppTestBase {
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Opens the picker behind a button and clicks the item at that index. This relies on the
	 * picker being the latest AlertDialog.
	 */
	private static void choose(Activity a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private MyMapActivity map;
	private LoginActivity login;
	/**
	 * Kept from open so a test can pass results back with the very intents that started the
	 * screens.
	 */
	private Intent toLogin, toRegister;

	/** The register screen opened from the login screen that the map's login button opens. */
	private RegisterActivity open() {
		map = startMap();
		map.findViewById(R.id.loginButton).performClick();
		toLogin = shadowOf(map).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
	}

	@Test
	public void registerANewAccountThenItLogsInByItself() {
		RegisterActivity reg = open();
		choose(reg, R.id.codeButton, 5);
		assertEquals(reg.getString(R.string.countrycode) + "+44", ((Button) reg.findViewById(R.id.codeButton)).getText().toString());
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
		// The chat name joins 00, the picked code 44 and the number: 00 + 44 + 7700900123 gives
		// 00447700900123.
		assertEquals("00447700900123", u.chatName);
		assertTrue(reg.isFinishing());
		assertEquals(3, shadowOf(reg).getResultCode());

		// The register result (code 3) goes to the login screen, which finishes and reports
		// strUser "register". The map then gets that intent with code 1 and becomes logged in,
		// keeping Carol's name and the picked code index 5.
		shadowOf(login).receiveResult(toRegister, 3, shadowOf(reg).getResultIntent());
		idle();
		assertTrue(login.isFinishing());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("register", result.getStringExtra("strUser"));
		assertEquals(u.id, HttpGetServerData.strUid);
		shadowOf(map).receiveResult(toLogin, 1, result);
		idle();
		assertEquals(View.GONE, map.findViewById(R.id.loginButton).getVisibility());
		assertEquals("Carol", MyMapActivity.strMyUserName);
		assertEquals("5", MyMapActivity.sp.getValue(LoginActivity.CODE));
	}

	@Test
	public void anEmptyFieldOrDifferentPasswordsSendNothingAndATakenNumberIsRefused() throws Exception {
		register("44", "13900000009", "pass_00", "Dan");
		RegisterActivity reg = open();
		// With every field empty, one press yields one toast that lists all six missing-field
		// messages. The loop therefore checks only that each message is contained in it.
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
		choose(reg, R.id.codeButton, 5);
		press(reg.findViewById(R.id.ensure));
		idle();
		assertEquals(reg.getString(R.string.twicepassnotequal), ShadowToast.getTextOfLatestToast());
		// pass_00 is the password set by register above, so the attempt with mismatched passwords
		// changed nothing on the backend.
		assertEquals("pass_00", backend.store.byPhone("44", "13900000009").password);

		type(reg, R.id.accountNewPasswdContent, "pass_99");
		press(reg.findViewById(R.id.ensure));
		idle();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The number 13900000009 is already registered", shadowOf(refusal).getMessage().toString());
		// There is still only one user: the refusal created no second account.
		assertEquals(1, backend.store.users().size());
		// the code to be sent again is the saved one, and the button shows it
		assertEquals(reg.getString(R.string.countrycode) + "+86", ((Button) reg.findViewById(R.id.codeButton)).getText().toString());
		assertTrue(!reg.isFinishing());
	}
}
