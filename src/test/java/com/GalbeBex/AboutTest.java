/*
 * Drives the About, Help and tell-a-friend screens reached from the More menu against the test
 * backend. The version check runs twice: first with the backend's version not newer, so only the
 * "newest" toast shows, then with a newer version and download address set in the backend's store,
 * so the offer dialog appears and its download button starts a view intent for that address. The
 * help test checks the address the WebView loads and fetches it directly to see the backend serve
 * a page. The share test walks the popup's three buttons in turn.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends MoreTestBase {
	@Test
	public void aboutShowsTheVersionAndTheCheckSaysWhetherANewerOneExists() throws Exception {
		MyVersionInfo about = open(more(startMap()), R.id.aboutusButton, MyVersionInfo.class);
		assertEquals(about.getString(R.string.version) + GlobalVariables.VERSION,
				((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
		about.findViewById(R.id.checkVersionButton).performClick();
		idle();
		assertEquals(about.getString(R.string.aleadynewestversion), ShadowToast.getTextOfLatestToast());
		// showResult dismisses MyVersionInfo's progress dialog before any outcome, so it must be
		// closed here.
		assertTrue(!MyVersionInfo.checkVersionProgressDialog.isShowing());

		backend.store.version = "1.1";
		backend.store.versionUrl = backend.host() + "/FindFriend1/findfriend-1.1.apk";
		about.findViewById(R.id.checkVersionButton).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message is built from two strings around the server's version, so "1.1"
		// appears in it.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent download = lastStarted(about);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(backend.store.versionUrl, download.getDataString());
	}

	@Test
	public void helpOpensTheHelpPageOfTheServerInTheWebView() throws Exception {
		Instructions help = open(more(startMap()), R.id.instructions, Instructions.class);
		String url = shadowOf((WebView) help.findViewById(R.id.mywebview)).getLastLoadedUrl();
		assertFalse(((WebView) help.findViewById(R.id.mywebview)).getSettings().getJavaScriptEnabled()); // the page comes over plain HTTP
		// The URL is passed as the assertion message so that a failure shows the address actually
		// loaded.
		assertTrue(url, url.startsWith(backend.url() + "faq2_5.php?"));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, con.getResponseCode());
		InputStream in = con.getInputStream();
		// The \A delimiter makes next() return the whole stream as one token.
		assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<html>"));
		in.close();
	}

	@Test
	public void tellFriendsBySmsByEmailAndOnWeibo() throws Exception {
		Operation more = more(startMap());
		more.findViewById(R.id.tellFriend).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.firstButton).performClick();
		Intent sms = lastStarted(more);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent carries no number: its data is only the smsto: scheme, and the text goes
		// in sms_body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(more.getString(R.string.smscontent), sms.getStringExtra("sms_body"));

		// Each choice is preceded by another tap on the tell-friend button, and the popup instance
		// from the first tap is used for the next button.
		more.findViewById(R.id.tellFriend).performClick();
		popup.getContentView().findViewById(R.id.secondButton).performClick();
		Intent mail = lastStarted(more);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(more.getString(R.string.emailtitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(more.getString(R.string.emailcontent), mail.getStringExtra(Intent.EXTRA_TEXT));

		more.findViewById(R.id.tellFriend).performClick();
		popup.getContentView().findViewById(R.id.threeButton).performClick();
		// The third button starts a share screen whose text box is filled with the same text as
		// the SMS body.
		com.GalbeBex.wxapi.WeiboShareActivity weibo = show(lastStarted(more), com.GalbeBex.wxapi.WeiboShareActivity.class);
		assertEquals(more.getString(R.string.smscontent), ((EditText) weibo.findViewById(R.id.share_content)).getText().toString());
		// After that choice the popup must be closed.
		assertTrue(!popup.isShowing());
	}
}
