/*
 * Lets the signed-in user change either the display name or the password, chosen by the "key"
 * extra, and logs the user out once the server accepts the change. A click checks the network and
 * the input, shows the progress dialog and runs modifyFuction on a new thread. That thread sends
 * the HTTP request, keeps the reply in strResult and posts to handler, which runs on the main
 * thread. handler parses the reply with FillList and shows the server's text. On "ok" it clears
 * login state and cookies, broadcasts "loginout", opens MyMapActivity and finishes. The form
 * fields, strResult and the progress dialog are the state shared between click, worker and
 * handler.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @Description: acountMangeActivity
 */
public class ModifyPasswd extends Activity {
	private ImageView backMap = null;
	private Button modifyPass = null;
	private Button modifyName = null;
	private TextView user = null;
	private EditText oldPasswd = null;
	private EditText newPasswd = null;
	private EditText repeatPasswd = null;
	private EditText editUser = null;
	private String strOldPasswd = null;
	private String strNewPasswd = null;
	private String strRepeatPasswd = null;
	private String strResult = null;
	private String strEditUser = null;
	private boolean isClickHome = false;
	private Handler handler = null;
	private boolean netStatue = false;
	/**
	 * Reused by every password request and cleared before each one is filled.
	 */
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SharedPreferencesHelper sp;
	public static final String COOKIE_MAIL = "mail";
	public static final String COLUMN_PASSWD = "passwd";
	public static final String COLUMN_USER = "user";
	public static final String COLUMN_NAME = "name";
	public static final String IS_LOGINOUT = "loginout";
	private String strKey = null;
	private RelativeLayout relativeLayoutName = null;
	private RelativeLayout relativeLayoutPasswd = null;
	private SharedPreferencesHelper system;
	public static final String CLOSE_GPRS = "close";
	/**
	 * Built once in onCreate, shown before each request starts and cancelled in every handler
	 * branch.
	 */
	private ProgressDialog loadingProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setaccount);
		// Uncaught exceptions go on to the handler that was the default before (the system's, which reports them).
		Thread.setDefaultUncaughtExceptionHandler(ThreadManager.handOnTo(Thread.getDefaultUncaughtExceptionHandler()));
		relativeLayoutPasswd=(RelativeLayout)findViewById(R.id.accountPasswd);
		relativeLayoutName=(RelativeLayout)findViewById(R.id.setAccountName);
		backMap = (ImageView) findViewById(R.id.backMapButton);// back map button
		modifyPass = (Button) findViewById(R.id.modifyPwdButton);// modify password button
		modifyName = (Button) findViewById(R.id.nameButton);// modify name button
		user = (TextView) findViewById(R.id.setAccountTitle);// title
		sp = new SharedPreferencesHelper(ModifyPasswd.this, "contacts");
		system = new SharedPreferencesHelper(ModifyPasswd.this, "system");
		// The starting intent must carry extras with a "key" string; any value other than
		// "changeName" opens the password form.
		strKey = this.getIntent().getExtras().getString("key");
		if (strKey.equals("changeName")) {
			modifyName.setText(getString(R.string.editname));
			user.setText(getString(R.string.editname));
			relativeLayoutName.setVisibility(View.VISIBLE);
			// The other form's fields stay null, so only the button of the visible layout can be
			// used.
			editUser = (EditText) findViewById(R.id.accountNameValue);
		} else {
			modifyPass.setText(getString(R.string.editpass));
			user.setText(getString(R.string.editpass));
			relativeLayoutPasswd.setVisibility(View.VISIBLE);
			oldPasswd = (EditText) findViewById(R.id.accountOldPwdValue);
			newPasswd = (EditText) findViewById(R.id.accountNewPwdValue);
			repeatPasswd = (EditText) findViewById(R.id.accountConfirmNewPwdValue);
		}
		String loadingText = getString(R.string.submiting);
		loadingProgressDialog = new ProgressDialog(ModifyPasswd.this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		loadingProgressDialog.setCancelable(true);
		backMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("strUser", "modify");
				// Result code 11 with strUser "modify" is what both the back arrow and the back
				// key hand to the caller.
				ModifyPasswd.this.setResult(11, data);
				finish();
			}
		});

		modifyName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Offline, a dialog offers the wireless settings and no request is sent.
				netStatue = CheckNetwork.isNetworkAvailable(ModifyPasswd.this);
				if (!netStatue) {
					ShowNetworkMessage();
				} else {
					// The name is trimmed before the checks, so blank input counts as empty;
					// checkString mode 0 decides the format.
					strEditUser = editUser.getText().toString().trim();
					if (!strEditUser.equals("")) {
						if (CheckUserInfo.checkString(strEditUser, 0)) {
							loadingProgressDialog.show();
							// The request runs off the main thread; its outcome comes back only
							// through handler.
							Thread thread = new Thread(new Runnable() {
								public void run() {
									modifyFuction(0);
								}
							});
							thread.start();
						} else {
							editUser.setError(getString(R.string.nameformaterror));
						}
					} else {
						editUser.setError(getString(R.string.namenull));
					}
				}
			}
		});

		modifyPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				netStatue = CheckNetwork.isNetworkAvailable(ModifyPasswd.this);
				if (!netStatue) {
					ShowNetworkMessage();
				} else {
					// Passwords are taken untrimmed, unlike the name.
					strOldPasswd = oldPasswd.getText().toString();
					strNewPasswd = newPasswd.getText().toString();
					strRepeatPasswd = repeatPasswd.getText().toString();
					if (!strOldPasswd.equals("") && !strNewPasswd.equals("")
							&& !strRepeatPasswd.equals("")) {
						// Old password, new password and the match are checked in that order, and
						// only the first failure is marked.
						if (CheckUserInfo.checkString(strOldPasswd, 1)) {
							if (CheckUserInfo.checkString(strNewPasswd, 1)) {
								if (strRepeatPasswd.equals(strNewPasswd)) {
										loadingProgressDialog.show();
										Thread thread=new Thread(new Runnable() {

											@Override
											public void run() {
												modifyFuction(1);
											}
										});
										thread.start();
								} else {
									repeatPasswd
											.setError(getString(R.string.twicepassnotequal));
								}
							} else {
								newPasswd
										.setError(getString(R.string.newpassformaterror));
							}
						} else {
							oldPasswd
									.setError(getString(R.string.passformaterror));
						}
					}
					// These checks run whatever happened above, so every empty field gets its own
					// error even when the request was never started.
					if (strOldPasswd.equals("")) {
						oldPasswd.setError(getString(R.string.oldpasswordnull));
					}
					if (strNewPasswd.equals("")) {
						newPasswd.setError(getString(R.string.newpasswordnull));
					}

					if (strRepeatPasswd.equals("")) {
						repeatPasswd
								.setError(getString(R.string.confirmpasswordnull));
					}
				}
			}
		});

		// Created in onCreate on the main thread, so its messages run there, and it is assigned
		// before any click can start a worker.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0 is a password reply, 1 a name reply and anything else means no reply, the
				// reverse of modifyFuction's nflag numbering.
				if (msg.what == 0) {
					if(null!=loadingProgressDialog&&loadingProgressDialog.isShowing()){
						loadingProgressDialog.cancel();
					}
					list.clear();
					// Only the first parsed entry is read: its "responseResult" text feeds the
					// toast and its "response" code decides success.
					list = FillList.getData(list, strResult, 0);
					if (list.size() > 0) {
						String result = list.get(0).get("responseResult")
								.toString();
						String response = list.get(0).get("response").toString();
						if(!isFinishing()){
							if (response.equals("ok")) {
								GlobalVariables.setLogin(false);
								// The saved password becomes the new one unless KEEP_PASSWD is
								// "false", in which case it is cleared to null.
								sp.putValue(COLUMN_PASSWD, "false".equals(system.getValue(GlobalVariables.KEEP_PASSWD)) ? null : strNewPasswd);
								system.putValue(IS_LOGINOUT, "true");
								sp.putValue(COOKIE_MAIL, "");
								GlobalVariables.setLoginStatueGlobalVariables(false);
								// Dropping cookies and login flags and broadcasting "loginout"
								// forces a fresh login with the new credentials.
								HttpGetServerData.cookies = null;
								Intent logoutIntent = new Intent();
								logoutIntent.setAction(IS_LOGINOUT);
								sendBroadcast(logoutIntent);
								Intent intent1 = new Intent();
								intent1.setClass(ModifyPasswd.this,
										com.GalbeBex.MyMapActivity.class);
								startActivity(intent1);
								finish();

							}
							// The server's text is shown for success and refusal alike.
							Toast.makeText(ModifyPasswd.this, result,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (1 == msg.what) {
					if(null!=loadingProgressDialog&&
							loadingProgressDialog.isShowing()){
						loadingProgressDialog.cancel();
					}
					list.clear();
					list = FillList.getData(list, strResult, 0);
					if (list.size() > 0) {
						String result = list.get(0).get("responseResult").toString();
						String response = list.get(0).get("response").toString();
						if(response.equals("ok")){
							
							GlobalVariables.setLogin(false);
							// A name change clears the stored user instead of the password; the
							// rest of the logout matches the password branch, without the
							// isFinishing guard.
							sp.putValue(COLUMN_USER, "");
							system.putValue(IS_LOGINOUT, "true");
							sp.putValue(COOKIE_MAIL, "");
							GlobalVariables.setLoginStatueGlobalVariables(false);
							HttpGetServerData.cookies = null;
							Intent logoutIntent = new Intent();
							logoutIntent.setAction(IS_LOGINOUT);
							sendBroadcast(logoutIntent);
							Intent intent1 = new Intent();
							intent1.setClass(ModifyPasswd.this,
									com.GalbeBex.MyMapActivity.class);
							startActivity(intent1);
							finish();
						}
						Toast.makeText(ModifyPasswd.this, result,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Reached when the request threw or returned no result.
					if(null!=loadingProgressDialog&&
							loadingProgressDialog.isShowing()){
						loadingProgressDialog.cancel();
					}
					Toast.makeText(ModifyPasswd.this,
							getString(R.string.servernoreply), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * @Description: modify password and name
	 * @param nflag
	 *        0 modify user name
	 *        1 modify password
	 */
	private void modifyFuction(int nflag) {
		String url;
		NetworkResult network = null;
		// Reset first so a reply from an earlier request can never be taken for this one.
		strResult = null;
		String tempTag = GlobalVariables.languageTag;
		switch (nflag) {
		case 0:
		
			String s = "";
			strEditUser = strEditUser.trim();
			// The trimmed name passes through replaceSpecialCharacter before going into the query
			// string, along with the language tag as hl.
			String editUser = HttpGetServerData
					.replaceSpecialCharacter(strEditUser);
			s = GlobalVariables.HTTP_URL
					+ "user_setup_name2_6.php?name=" + editUser + "&hl="
					+ tempTag + "";
			try {
				network = HttpGetServerData.getHttpURLConnection(s, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != network) {
				strResult = network.getResult();
			}
			if (null != strResult) {
				// Any non-null result counts as a reply and goes to handler; only null posts 2.
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
			break;
		case 1:
			url = GlobalVariables.HTTP_URL
					+ "user_setup_password2_5.php";
			params.clear();
			params.add(new BasicNameValuePair("oldpass", strOldPasswd));
			params.add(new BasicNameValuePair("newpass", strNewPasswd));
			// The confirmation is sent along with the new password, and the language tag goes as
			// hl.
			params.add(new BasicNameValuePair("newpass1", strRepeatPasswd));
			params.add(new BasicNameValuePair("hl", tempTag));
			try {
				network = HttpGetServerData.postServerData(url, params, 3);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != network) {
				strResult = network.getResult();
			}
			if (null != strResult) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(2);
			}
			break;
		}
	}

	/**
	 * @Description: show internet message
	 */
	public void ShowNetworkMessage() {
		Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.nousenet))
				.setMessage(getString(R.string.opennetwork));
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The explicit component opens the wireless settings screen; the "/"
						// action is replaced by VIEW before starting.
						Intent mIntent = new Intent("/");
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
						ModifyPasswd.this.startActivity(mIntent);
					}
				});
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
		builder.show();
	}

	@Override
	public void onAttachedToWindow() {
		// on older platforms this window type lets the home key reach onKeyDown
		if (14 > MyMapActivity.versionSdk) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Set when the home key was pressed; coming back broadcasts "open" to pair with the
		// "close" sent on leaving.
		if (isClickHome) {
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			this.sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result as the back arrow; super.onKeyDown still runs
		// afterwards.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			data.putExtra("strUser", "modify");
			ModifyPasswd.this.setResult(11, data);
			finish();
		}
		// Home broadcasts "close", flags the return for onRestart and launches the home screen
		// itself.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			Intent intent = new Intent();
			intent.setAction("close");
			this.sendBroadcast(intent);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
}
