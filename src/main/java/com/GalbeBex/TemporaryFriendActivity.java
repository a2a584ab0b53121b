/*
 * Screen where the user enters or picks a phone number, asks the server for a share link for that
 * number, and hands the link to the SMS composer. The Add button checks the input and calls
 * sendSMS, which shows a progress dialog and starts GetFriendUrlTask. The task's background step
 * fetches the server reply, and its UI-thread step parses the JSON and either opens the composer
 * or shows a toast. The telephoneNumber field carries the number from the click handler to the
 * task. The pick button opens the contacts picker, and onActivityResult fills the input with that
 * contact's numbers, while cancel, Back and Home each leave the screen in their own way.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TemporaryFriendActivity extends Activity {
	private ImageView cancelTemporaryFriendImg = null;
	private Button addTemporaryFriend = null;
	private TextView temporaryFriendTitle, addTemporaryText1, addTemporaryText2,
			telephoneText;
	private Button selectFriendButton = null;
	private String enterNumberText, readFailText, shareContent, telephoneAlert,
			strAddFriend = "";
	private EditText content;
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
	/**
	 * Written on the UI thread by the Add click handler, then read by GetFriendUrlTask both off
	 * the UI thread (to build the request URL) and in onPostExecute (to build the smsto address).
	 */
	private String telephoneNumber = "";

	/**
	 * Set only by the Home key in onKeyDown and cleared in onRestart, so the "open" broadcast goes
	 * out only when the screen returns after Home.
	 */
	private boolean isClickHome = false;
	private ProgressDialog loginProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.temporary_friend);
		// initView must run after setContentView and before the setText calls below, because those
		// calls dereference the views it assigns.
		initView();
		enterNumberText = getString(R.string.enterphonenumber);
		readFailText = getString(R.string.readfail);
		shareContent = getString(R.string.share_sms_content);
		telephoneAlert = getString(R.string.telephone_alert);
		String temporaryTitle = getString(R.string.temporaryTitle);
		String strText1 = getString(R.string.add_temporary);
		String strText2 = getString(R.string.add_temporary_tip);
		String strTelephoneText = getString(R.string.telephoneaccount);
		String strAddTemporaryFriendText = getString(R.string.temporary_button_text);

		telephoneText.setText(strTelephoneText);
		addTemporaryText1.setText(strText1);
		addTemporaryText2.setText(strText2);
		temporaryFriendTitle.setText(temporaryTitle);
		addTemporaryFriend.setText(strAddTemporaryFriendText);

		String strLoading = getString(R.string.checking);
		loginProgressDialog = new ProgressDialog(this);
		loginProgressDialog.setMessage(strLoading);
		loginProgressDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the dialog while the request keeps running;
		// onPostExecute still calls cancel on it.
		loginProgressDialog.setCancelable(true);

		cancelTemporaryFriendImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("operate", "no");
				// Result code 29 with operate=no is the same result that the Back key returns in
				// onKeyDown.
				setResult(29, data);
				finish();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the input field's window token, which identifies
				// the window it belongs to.
				imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
			}
		});

		addTemporaryFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				telephoneNumber = "";
				// Trimmed first, so input made only of spaces counts as empty and gets the
				// enterNumberText toast.
				telephoneNumber = content.getText().toString().trim();

				if (!telephoneNumber.equals("")) {
					String languageTag = GlobalVariables.languageTag;

					if (languageTag.equals("zh_CN")) { // 只有中国地区的用户需要校验
						if (CheckUserInfo.isMobile(telephoneNumber)) {
							sendSMS();
						} else {
							ShowDialog.toastContent(
									TemporaryFriendActivity.this,
									telephoneAlert);
						}
					} else {
						sendSMS();
					}
				} else {
					ShowDialog.toastContent(TemporaryFriendActivity.this,
							enterNumberText);
				}
			}
		});

		selectFriendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// With HIDE_IMPLICIT_ONLY the keyboard is hidden only if it was shown implicitly,
				// before the contacts picker opens.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

				getContent();
			}
		});
	}

	/**
	 * Sends no SMS itself: it shows the progress dialog and starts the request, and the composer
	 * opens later in onPostExecute.
	 */
	private void sendSMS() {
		loginProgressDialog.show();
		GetFriendUrlTask getFriendUrlTask = new GetFriendUrlTask();
		// On API 11 and up the task runs on the thread pool, so it does not wait behind other
		// AsyncTasks. doInBackground never reads the "" argument.
		if (11 <= Build.VERSION.SDK_INT) {
			getFriendUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"");
		} else {
			getFriendUrlTask.execute();
		}
	}

	public void getContent() {
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		Intent intent = new Intent(Intent.ACTION_PICK, uri);
		// Request code 0 is the only one onActivityResult handles.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cursor cursor = null, phones = null;
		if (requestCode == 0) {
			try {
				if (data != null) {
					// 得到uri，后面就是将uri解析
					Uri contactUri = data.getData();
					if (contactUri != null) {
						cursor = getContentResolver().query(contactUri, null,
								null, null, null);
					} else {
						Toast.makeText(TemporaryFriendActivity.this,
								readFailText, Toast.LENGTH_LONG).show();
					}
				}
				// The cursor stays null when no intent or no contact URI came back, so the input
				// field is left unchanged.
				if (cursor != null && cursor.moveToFirst()) {
					// The picked contact's _id is used as the contact_id filter for its phone
					// rows.
					String contactId = cursor.getString(cursor
							.getColumnIndex("_id"));
					// 得到联系人号码
					phones = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									"contact_id = ?",
									new String[] { contactId }, null);

					StringBuffer phoneBuffer = new StringBuffer();
					while (phones.moveToNext()) {
						String phoneNumber = phones.getString(phones
								.getColumnIndex("data1"));
						// Each number is followed by a comma; for the numbers 123 and 456 the
						// buffer becomes "123,456,".
						phoneBuffer.append(phoneNumber + ",");
					}
					if (phoneBuffer.length() > 0) {
						String result = CheckUserInfo
								.replaceBlank(phoneBuffer.toString());
						// Drops the last character, which in the buffer is the comma after the
						// last number: "123,456," becomes "123,456".
						result = result.substring(0, result.length() - 1);
						content.clearFocus();
						content.setText(result);
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs whether the lookup succeeded or threw, so both cursors are closed even when
				// the exception is swallowed above.
				if (phones != null)
					phones.close();
				if (cursor != null)
					cursor.close();
			}
		}
		// super runs for every request code, including 0.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * doInBackground runs off the UI thread, while onPostExecute runs on the UI thread and may
	 * touch the dialog and views.
	 */
	public class GetFriendUrlTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			strAddFriend = null;
			String Url = "", user = "";
			user = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUser);
			// The URL is HTTP_URL + "offline/" + SEND_URL_LOCATION, followed by tuser (the escaped
			// number), uid, cuser (the escaped user) and act=au.
			Url = GlobalVariables.HTTP_URL + "offline/"
					+ GlobalVariables.SEND_URL_LOCATION + "?tuser="
					+ HttpGetServerData.replaceSpecialCharacter(telephoneNumber) + "&uid=" + HttpGetServerData.strUid
					+ "&cuser=" + user + "&act=au";
			strAddFriend = null;
			NetworkResult network = null;
			try {
				// An IOException leaves network null, so null is returned and onPostExecute shows
				// the unable_shared_link toast.
				network = HttpGetServerData.getHttpURLConnection(Url, 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (network != null) {
				strAddFriend = network.getResult();
			}

			return strAddFriend;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is cancelled before any branch, so it closes on every outcome, including
			// a JSONException.
			loginProgressDialog.cancel();

			if (result != null) {
				JSONTokener jsonParser = new JSONTokener(result);
				try {
					JSONObject jsonResult = new JSONObject(jsonParser);
					// "result" equal to "1" means success. A body that is no JSON object or a
					// missing key throws JSONException, which is only logged, so no toast appears.
					if (jsonResult.getString("result").equals("1")) {
						String url = jsonResult.getString("url");
						// An empty url means there is nothing to share: a share_link_null toast
						// appears and no composer opens.
						if (url.equals("")) {
							String shareLinkNull = getString(
									R.string.share_link_null);
							ShowDialog.toastContent(
									TemporaryFriendActivity.this,
									shareLinkNull);
						} else {
							// Opens the SMS app addressed to the typed number, with the body
							// shareContent + "：" + url.
							Uri smsToUri = Uri.parse("smsto://"
									+ telephoneNumber);
							Intent mIntent = new Intent(Intent.ACTION_SENDTO,
									smsToUri);
							mIntent.putExtra("sms_body", shareContent + "："
									+ url);
							startActivity(mIntent);
						}
					} else {
						// Any result value other than "1" gets the temp_friend_alert toast.
						String strTempFriendAlert = getString(
								R.string.temp_friend_alert);
						Toast.makeText(TemporaryFriendActivity.this,
								strTempFriendAlert, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null result, meaning no reply was obtained, gets the unable_shared_link toast.
				String strUnableShareLink = getString(
						R.string.unable_shared_link);
				Toast.makeText(TemporaryFriendActivity.this,
						strUnableShareLink, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		// Only when MyMapActivity.versionSdk is below 14 is the window type changed, and it is
		// changed before super attaches the window.
		if (14 > MyMapActivity.versionSdk) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}

	/*
	 * 按Home键离开后再回到前台时，发送open广播
	 */
	protected void onRestart() {
		super.onRestart();
		if (isClickHome) {
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the same result as the cancel image; the event still passes to super at the
		// end.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			data.putExtra("operate", "no");
			setResult(29, data);
			finish();
		}
		// Home sets isClickHome, broadcasts "close" and starts the launcher's home activity in a
		// new task; onRestart later answers with "open".
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			Intent intent = new Intent();
			intent.setAction("close");
			sendBroadcast(intent);

			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}

		return super.onKeyDown(keyCode, event);
	}

	public static final String CODE = "code";
	public static final String COLUMN_USER = "user";
	/**
	 * CLOSE_GPRS equals the "close" action that onKeyDown broadcasts on Home.
	 */
	public static final String CLOSE_GPRS = "close";

	public void initView() {
		cancelTemporaryFriendImg = (ImageView) findViewById(R.id.cancelTemporaryFriend);
		temporaryFriendTitle = (TextView) findViewById(R.id.addTemporaryTitle);
		addTemporaryText1 = (TextView) findViewById(R.id.addTemporaryTextView);
		addTemporaryText2 = (TextView) findViewById(R.id.addTemporaryTextView2);
		telephoneText = (TextView) findViewById(R.id.telephoneTextView);
		addTemporaryFriend = (Button) findViewById(R.id.addTemporaryButton);
		content = (EditText) findViewById(R.id.accountContent);
		selectFriendButton = (Button) findViewById(R.id.selectFriend);
	}

}
