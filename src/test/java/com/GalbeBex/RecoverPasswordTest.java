/*
 * Follows the password recovery paths from the map's login screen. By SMS, the app hands a
 * composed message to the system with ACTION_SENDTO. By e-mail, it first checks the address format
 * on the device; the backend then either mails the account's password to that address or refuses
 * with a message the app shows. open and mailScreen rebuild each screen from the intent the screen
 * before it started, so every test begins from a fresh map.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RecoverPasswordTest extends AppTestBase {
	/** The recovery screen, opened from the login screen that the map's login button opens. */
	private FindPasswdMethodActivity open() {
		MyMapActivity map = startMap();
		map.findViewById(R.id.loginButton).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		login.findViewById(R.id.findpasswdText).performClick();
		Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FindPasswdMethodActivity.class, i).setup().get();
	}

	private EmaliFindPasswdActivity mailScreen(FindPasswdMethodActivity method) {
		method.findViewById(R.id.emailFindPasswdButton).performClick();
		Intent i = shadowOf(method).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EmaliFindPasswdActivity.class, i).setup().get();
	}

	@Test
	public void bySmsWhenTheGatewayIsOnTheComposerOpensWithTheRecoveryText() {
		FindPasswdMethodActivity method = open();
		method.findViewById(R.id.messageFindPasswdLayout).performClick();
		idle();
		// The recipient travels in the smsto URI and the text in the sms_body extra.
		Intent sms = shadowOf(method).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + GlobalVariables.TELEPHONE_NUMBER, sms.getDataString());
		assertEquals(method.getString(R.string.sms_find_passwd_text), sms.getStringExtra("sms_body"));
	}

	@Test
	public void byEmailTheServerMailsThePasswordToTheProtectionMail() throws Exception {
		register("86", "13800000005", "secret5", "Eve");
		EmaliFindPasswdActivity mail = mailScreen(open());
		((EditText) mail.findViewById(R.id.findPasswdMailEditText)).setText("13800000005@example.com");
		mail.findViewById(R.id.findPasswdMailButton).performClick();
		idle();
		// Exactly one mail is recorded, addressed to the typed address and carrying the password.
		// The screen then finishes with result code 14.
		assertEquals(1, backend.store.mails.size());
		assertTrue(backend.store.mails.get(0).startsWith("13800000005@example.com: "));
		assertTrue(backend.store.mails.get(0).contains("secret5"));
		assertEquals("The password was sent to 13800000005@example.com", ShadowToast.getTextOfLatestToast());
		assertTrue(mail.isFinishing());
		assertEquals(14, shadowOf(mail).getResultCode());
	}

	@Test
	public void anEmailOfNoAccountShowsTheRefusalAndABadOneSendsNothing() throws Exception {
		EmaliFindPasswdActivity mail = mailScreen(open());
		EditText field = (EditText) mail.findViewById(R.id.findPasswdMailEditText);
		// A malformed address fails on the device with a field error. The empty mail list checked
		// below shows nothing was mailed for either attempt.
		field.setText("not a mail");
		mail.findViewById(R.id.findPasswdMailButton).performClick();
		idle();
		assertEquals(mail.getString(R.string.mailformaterror), field.getError().toString());
		field.setText("nobody@example.com");
		mail.findViewById(R.id.findPasswdMailButton).performClick();
		idle();
		assertEquals("nobody@example.com is the protection e-mail of no account", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.store.mails.isEmpty());
		assertTrue(!mail.isFinishing());
	}
}
