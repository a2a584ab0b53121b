/*
 * Drives the "More" screens from a map reached by real clicks through more and open. Each test
 * checks that bad input or a missing precondition is stopped on the device: a toast, a field error
 * or a dialog appears, and the screen stays open or no new screen starts. Where the test looks at
 * stored data, such as the password or the posted statuses, nothing has changed. Because every
 * screen is reached by clicking, each test also depends on the button ids of every screen along
 * the way.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.GalbeBex.wxapi.WeiboShareActivity;
import com.weibo.net.Weibo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The checks and failures the "More" screens rest on. */
public class MoreRulesTest extends MoreTestBase {
	@Test
	public void accountFormsRefuseBadInputWithoutAskingTheServer() throws Exception {
		// me is the backend's record of Ann, read at the end to check that the password is still
		// secret1.
		MyMapActivity map = loggedIn("13800000001", "secret1", "Ann");
		Store.User me = backend.store.byPhone("86", "13800000001");
		AccountActivity account = open(more(map), R.id.accountButton, AccountActivity.class);
		SetSignature sign = open(account, R.id.signatureButton, SetSignature.class);
		((EditText) sign.findViewById(R.id.signatureEditText)).setText("   ");
		// A signature made only of spaces counts as empty, so the form shows the contentnull toast
		// and does not finish.
		sign.findViewById(R.id.ensure).performClick();
		idle();
		assertEquals(sign.getString(R.string.contentnull), ShadowToast.getTextOfLatestToast());
		assertFalse(sign.isFinishing());

		ModifyPasswd pass = open(account, R.id.changePasswdButton, ModifyPasswd.class);
		EditText repeat = (EditText) pass.findViewById(R.id.accountConfirmNewPwdValue);
		((EditText) pass.findViewById(R.id.accountOldPwdValue)).setText("secret1");
		((EditText) pass.findViewById(R.id.accountNewPwdValue)).setText("secret2");
		// The repeat (secret3) differs from the new password (secret2), so the mismatch check
		// fires. Its message lands as the error of the repeat field, not in a toast.
		repeat.setText("secret3");
		pass.findViewById(R.id.modifyPwdButton).performClick();
		idle();
		assertEquals(pass.getString(R.string.twicepassnotequal), String.valueOf(repeat.getError()));
		assertEquals("secret1", me.password);
		assertTrue(HttpGetServerData.isValid());
	}

	@Test
	public void feedbackWithNoneYetSaysSoAndWritingNeedsALogin() throws Exception {
		FeedbackIdea fb = open(more(startMap()), R.id.ideasButton, FeedbackIdea.class);
		assertEquals(fb.getString(R.string.nofeedback), ((TextView) fb.findViewById(R.id.showEvaluateResult)).getText().toString());
		fb.findViewById(R.id.ensure).performClick();
		assertEquals(fb.getString(R.string.dounderlogin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// lastStarted returns null, so the refused write opened no screen.
		assertEquals(null, lastStarted(fb));
	}

	@Test
	public void updateCheckWithoutAServerSaysItGotNoReply() throws Exception {
		MyVersionInfo about = open(more(startMap()), R.id.aboutusButton, MyVersionInfo.class);
		GlobalVariables.HTTP_URL = "http://127.0.0.1:1/FindFriend1/";	// nothing listens there
		about.findViewById(R.id.checkVersionButton).performClick();
		idle();
		assertEquals(about.getString(R.string.servernoreply), ShadowToast.getTextOfLatestToast());
		assertFalse(MyVersionInfo.checkVersionProgressDialog.isShowing());
	}

	@Test
	public void weiboShareWithoutAuthorisationSaysSoAndPostsNothing() throws Exception {
		Operation more = more(startMap());
		more.findViewById(R.id.tellFriend).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.threeButton).performClick();
		WeiboShareActivity weibo = show(lastStarted(more), WeiboShareActivity.class);
		weibo.findViewById(R.id.xinlangButton).performClick();
		idle();
		assertEquals(weibo.getString(R.string.errcode_deny), ShadowToast.getTextOfLatestToast());
		assertTrue(Weibo.getInstance().statuses.isEmpty());
		assertFalse(weibo.isFinishing());
	}
}
