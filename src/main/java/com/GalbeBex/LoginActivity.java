/*
 * Runs a login screen that takes an account and password, can remember the password, and keeps a
 * country-code choice as the index nwitch. Pressing the confirm button checks the input and starts
 * a worker thread that calls loginFunction. loginFunction posts the login form and sends the raw
 * reply to handler on the main thread as a Message. handler parses the reply, saves the account,
 * password choice, country index and chosen cookie values to the "contacts" and "system" stores,
 * then finishes with result code 1. Coming back from registration with result 3 runs
 * LoginAutomaticTask, which feeds the same handler with the tag "register".
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity {

	/**
	 * These keys are used in the two SharedPreferencesHelper stores. COOKIE_MAIL, OPUSER, OPPASS,
	 * COLUMN_NAME and COLUMN_USER are also matched as cookie names in handler.
	 */
	public static final String COLUMN_USER = "user";
	public static final String COLUMN_PASSWD = "passwd";
	public static final String CODE = "code";
	public static final String COLUMN_NAME = "name";
	public static final String COOKIE_MAIL = "mail";
	public static final String OPUSER = "opuser";
	public static final String OPUSER_EMAIL = "openuseremail";
	public static final String OPPASS = "oppass";
	public static final String COOKIE_NAME = "cookieName";
	public static final String COOKIE_PASSWD = "cookiePasswd";
	/**
	 * handler writes "false" under IS_LOGINOUT in the "system" store after a successful login.
	 */
	public static final String IS_LOGINOUT = "loginout";
	/**
	 * This action is broadcast when HOME is pressed, and onRestart later broadcasts "open" as its
	 * counterpart.
	 */
	public static final String CLOSE_GPRS = "close";

	/**
	 * Holds the application context, not the activity, so keeping it in a static field does not
	 * keep this screen alive.
	 */
	public static Context mContext;

	/**
	 * sp is the "contacts" store, holding the account, password, code index and cookie values.
	 * system holds the keep-password flag and IS_LOGINOUT. Both are static and are made again on
	 * every onCreate.
	 */
	private static SharedPreferencesHelper sp, system;
	private ToggleButton myToggleButton = null;
	private ImageView loginCancle = null;
	private Button enSure = null, registerButton = null;
	private TextView findpasswdTextView = null;
	private EditText account = null, passwd = null;
	/**
	 * The last trimmed credentials live here. The touch listener or onActivityResult writes them,
	 * and the worker thread and handler read them, so they must be set before a login starts.
	 */
	private String strAccount = "", strPasswd = "";
	private String url = "";
	private String strResult = "";
	private String strCode = "";
	private String strDialogText;

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private Button btnCodeButton = null;
	/**
	 * 0 means no login yet, 1 means login through the confirm button, and 2 means automatic login
	 * after registration. They map to the strUser extra values "", "login" and "register".
	 */
	private int isLogin = 0;
	private boolean netStatue = false;
	/**
	 * Index into item_countroy_code_show and GlobalVariables.code and countroy, so it must be in
	 * range for all of them.
	 */
	private int nwitch = 0;
	private ProgressDialog loginProgressDialog = null;
	/**
	 * Set when HOME is pressed and cleared again in onRestart.
	 */
	private boolean isClickHome = false;

	List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Reused list that is cleared at the start of every loginFunction call.
	 */
	List<NameValuePair> myParams = new ArrayList<NameValuePair>();

	private InputMethodManager inputMethodManager = null;

	/**
	 * Label text that is put in front of strCode on the country-code button.
	 */
	private String COUNTRY_CODE = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new ThreadPolicy();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		mContext = getApplicationContext();

		// 设置全局异常捕捉器（未捕获异常交给之前的默认处理器，即系统的）
		Thread.setDefaultUncaughtExceptionHandler(ThreadManager.handOnTo(Thread.getDefaultUncaughtExceptionHandler()));

		MyMapActivity.isCurrentPage = false;

		myToggleButton = (ToggleButton) findViewById(R.id.keepPasswdToggle);
		loginCancle = (ImageView) findViewById(R.id.cancelLogin);
		registerButton = (Button) findViewById(R.id.registerButton);
		enSure = (Button) findViewById(R.id.ensure);
		findpasswdTextView = (TextView) findViewById(R.id.findpasswdText);
		btnCodeButton = (Button) findViewById(R.id.codeButton);

		sp = new SharedPreferencesHelper(this, "contacts");
		system = new SharedPreferencesHelper(this, "system");

		account = (EditText) findViewById(R.id.accountContent);
		passwd = (EditText) findViewById(R.id.accountPasswdContent);

		strDialogText = getString(R.string.logining);
		COUNTRY_CODE = getString(R.string.countrycode);

		String strKeepPasswd = system.getValue(GlobalVariables.KEEP_PASSWD);
		system.getValue(IS_LOGINOUT);

		// Fills the account field with the last name saved by a successful login.
		account.setText(sp.getValue(COLUMN_NAME));
		account.requestFocus();

		// Calls toggleSoftInput with hide flags, so the keyboard state is toggled instead of being
		// forced shown.
		inputMethodManager = (InputMethodManager) passwd.getContext()
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		String witch = sp.getValue(CODE);

		// The password is restored when the flag is "true" and also when it is absent (null). On
		// first run the toggle therefore starts checked.
		if (strKeepPasswd != null && !"true".equals(strKeepPasswd)) {
			myToggleButton.setChecked(false);
		} else {
			passwd.setText(sp.getValue(COLUMN_PASSWD));
			myToggleButton.setChecked(true);
		}

		// 表示为国家区号索引
		if (witch != null) {
			// A null or empty stored index falls back to 0. Otherwise the stored string is parsed,
			// so "3" selects entry 3. A non-numeric value makes Integer.parseInt throw.
			if (witch.equals("")) {
				nwitch = 0;
				strCode = getResources().getStringArray(
						R.array.item_countroy_code_show)[nwitch];
			} else {
				nwitch = Integer.parseInt(witch);
				strCode = getResources().getStringArray(
						R.array.item_countroy_code_show)[nwitch];
			}
		} else {
			nwitch = 0;
			strCode = getResources().getStringArray(
					R.array.item_countroy_code_show)[nwitch];
		}

		// 判断网络是否可用
		netStatue = CheckNetwork.isNetworkAvailable(this);
		if (!netStatue) {
			ShowNetworkMessage();
		}

		// One dialog is made here and reused by confirm, retry and automatic login. handleMessage
		// cancels it whenever a reply arrives.
		loginProgressDialog = new ProgressDialog(this);
		loginProgressDialog.setMessage(strDialogText);
		// 设置ProgressDialog 的进度条是否不明确
		loginProgressDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回按键取消
		loginProgressDialog.setCancelable(true);

		// Request code 3 lets onActivityResult start the automatic login when registration returns
		// result code 3.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this,RegisterActivity.class);
				startActivityForResult(intent, 3);
			}
		});

		// Finishes with result code 1, the same as the back key and a successful login. The extra
		// is "" unless isLogin has changed.
		loginCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent data = new Intent();
				// 根据返回码设定返回值
				switch (isLogin) {
				case 0:
					data.putExtra("strUser", "");
					break;
				case 1:
					data.putExtra("strUser", "login");
					break;
				case 2:
					data.putExtra("strUser", "register");
					break;
				default:
					break;
				}
				setResult(1, data);
				finish();
			}
		});

		// The builder is made once and reused. Each click rebinds the items with the current
		// nwitch, so the checked entry always matches the current choice.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		btnCodeButton.setText(COUNTRY_CODE + strCode);
		btnCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				builder.setSingleChoiceItems(R.array.item_countroy_code,
						nwitch, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The index picked from item_countroy_code is also used in
								// item_countroy_code_show, so the two arrays must have the same
								// order and length.
								nwitch = which;
								dialog.cancel();
								strCode = getResources().getStringArray(
										R.array.item_countroy_code_show)[which];
								btnCodeButton.setText(COUNTRY_CODE + strCode);
							}
						});

				builder.show();
			}
		});

		// Login starts on ACTION_DOWN in a touch listener, not in a click. Returning false lets
		// the button still handle the event, and ACTION_UP puts the default background back.
		enSure.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction()) {
					arg0.setBackgroundResource(R.drawable.ok_button_focus);

					strAccount = "";
					strPasswd = "";
					strAccount = account.getText().toString();
					strPasswd = passwd.getText().toString();

					strPasswd = strPasswd.trim();
					strAccount = strAccount.trim();

					strAccount = CheckUserInfo.replaceBlank(strAccount);

					// If CheckUserInfo.match gives a position i from 0 to 2, the account is cut to
					// start after the code. For example, i = 1 with a two-character code drops the
					// first three characters, and a toast says the code was in the account.
					String code = GlobalVariables.code[nwitch];
					int i = CheckUserInfo.match(strAccount, code);
					if (i >= 0 && i <= 2) {
						strAccount = strAccount.substring(i + code.length(),
								strAccount.length());
						ShowDialog.toastContent(LoginActivity.this,
								getString(R.string.codeinaccount));
					}

					// Lists each empty field, split by a newline when both the account and the
					// password are missing.
					if (strAccount.equals("") || strPasswd.equals("")) {
						StringBuffer str = new StringBuffer();

						if (strAccount.equals(""))
							str.append(getString(R.string.accountnull));

						if (strPasswd.equals("")) {
							if (str.length() > 0)
								str.append("\n"
										+ getString(R.string.passwordnull));
							else
								str.append(getString(R.string.passwordnull));
						}

						if (str.length() > 0) {
							ShowDialog.toastContent(LoginActivity.this,
									str.toString());
						}

					} else {

						// Only email or numeric accounts go on. The request runs on a new Thread
						// because loginFunction blocks on the network.
						if (!CheckUserInfo.isEmail(strAccount)
								&& !CheckUserInfo.isNumber(strAccount)) {
							ShowDialog.toastContent(LoginActivity.this,
									getString(R.string.accountformaterror));
						} else {
							loginProgressDialog.show();
							new Thread(new Runnable() {
								public void run() {
									// Flag 0 sends auc "0"; only the retry from restart passes 1.
									loginFunction(strAccount, 0);
								}
							}).start();
						}
					}

				}

				if (MotionEvent.ACTION_UP == event.getAction()) {
					arg0.setBackgroundResource(R.drawable.ok_button_default);
				}
				return false;
			}
		});

		findpasswdTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
                intent.setClass(LoginActivity.this,	FindPasswdMethodActivity.class);
                startActivityForResult(intent, 7);
			}
		});
	}

	/**
	 * Runs on a worker thread. It builds the form, posts it, and always ends by sending one
	 * Message to handler, so the progress dialog is always closed.
	 */
	private void loginFunction(String user, int flag) {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String strImei = tm.getDeviceId();
		String type = android.os.Build.MODEL;

		// Takes the spaces out of the model name by splitting and joining. For example, "Nexus 5X"
		// becomes "Nexus5X", and runs of spaces add only empty pieces.
		if (type.contains(" ")) {
			String[] str = type.split(" ");
			type = "";
			for (int i = 0; i < str.length; i++) {
				type += str[i];
			}
		}

		myParams.clear();
		myParams.add(new BasicNameValuePair("act", "login"));
		myParams.add(new BasicNameValuePair("user", user));
		myParams.add(new BasicNameValuePair("pass", strPasswd));
		myParams.add(new BasicNameValuePair("os", "android"));
		myParams.add(new BasicNameValuePair("ost", android.os.Build.VERSION.RELEASE));
		myParams.add(new BasicNameValuePair("type", type));
		myParams.add(new BasicNameValuePair("uuid", strImei));
		myParams.add(new BasicNameValuePair("dt", MyMapActivity.mDeviceID));
		myParams.add(new BasicNameValuePair("version", GlobalVariables.VERSION));
		myParams.add(new BasicNameValuePair("code", GlobalVariables.code[nwitch]));
		myParams.add(new BasicNameValuePair("country", GlobalVariables.countroy[nwitch]));
		// auc is "1" only when the user agreed in the dialog shown after the server answered
		// "auc".
		if (flag == 0)
			myParams.add(new BasicNameValuePair("auc", "0"));
		else
			myParams.add(new BasicNameValuePair("auc", "1"));
		// lt is "1" for a manual login, while LoginAutomaticTask sends "0".
		myParams.add(new BasicNameValuePair("lt", "1"));
		myParams.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
		// 服务器地址
		url = GlobalVariables.HTTP_URL + GlobalVariables.LOGIN_USER;
		String strResult = null;
		NetworkResult network = null;
		// An IOException leaves network null, which is then reported as "fail".
		try {
			network = HttpGetServerData.postServerData(url, myParams, 1);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 发送消息
		Message message = Message.obtain(handler);
		Bundle bundle = new Bundle();

		if (network != null) {
			strResult = network.getResult();
			// A reply with a null body is tagged "fail" just like a failed request.
			if (strResult != null) {
				message.obj = "login";
				bundle.putString("result", strResult);
				message.setData(bundle);
			} else {
				message.obj = "fail";
				bundle.putString("result", strResult);
				message.setData(bundle);
			}
		} else {
			message.obj = "fail";
			bundle.putString("result", strResult);
			message.setData(bundle);
		}
		message.sendToTarget();
	}

	/**
	 * Made as a field initializer while the activity is built on the main thread, so it is bound
	 * to the main looper.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The tag is "login", "register" or "fail". Any tag other than "fail" is taken as a
			// server reply.
			String message = (String) msg.obj;
			// 结束后关闭ProgressDialog
			if (loginProgressDialog != null)
				loginProgressDialog.cancel();

			// 登陆成功并返回数据
			if (!message.equals("fail")) {
				String strResult = msg.getData().getString("result");
				// 选择记住密码标识
				if (myToggleButton.isChecked()) {
					system.putValue(GlobalVariables.KEEP_PASSWD, "true");
				} else {
					system.putValue(GlobalVariables.KEEP_PASSWD, "false");
				}

				list.clear();
				// The reply is parsed into a list whose entry 0 holds "response" and entry 1 holds
				// "responseResult".
				list = FillList.getData(list, strResult, 4);
				if (list != null && list.size() > 0) {
					String result = list.get(0).get("response").toString();
					String strResponseResult = list.get(1).get("responseResult").toString();

					// "ok" saves the session and returns to the caller. "auc" asks whether to
					// resend. Any other value shows the server text as a toast.
					if (result.equals("ok")) {
						// 登陆并置返回码
						if (message.equals("login"))
							isLogin = 1;
						else
							isLogin = 2;

						// 存登陆信息
						sp.putValue(COLUMN_NAME, strAccount);
						// The password is kept only when the toggle is checked; otherwise null is
						// written over it.
						sp.putValue(COLUMN_PASSWD, myToggleButton.isChecked() ? strPasswd : null);
						// Saved as a decimal string so that onCreate can parse it back, for
						// example 2 becomes "2".
						sp.putValue(CODE, ""+nwitch);

						system.putValue(IS_LOGINOUT, "false");
						// Walks the cookies from the last request and copies the known ones into
						// sp. Values of mail and opuseremail go through utf8ToUnicode and then URL
						// decoding before they are saved.
						if(HttpGetServerData.cookies != null){
							for (int i = 0; i < HttpGetServerData.cookies.size(); i++) {
								if (HttpGetServerData.cookies.get(i).getName().equals(COOKIE_MAIL)) {
									String mail = HttpGetServerData.cookies.get(i).getValue();
									mail = HttpGetServerData.utf8ToUnicode(mail);
									try {
										mail = URLDecoder.decode(mail, "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									sp.putValue(COOKIE_MAIL, mail);
								} else if (HttpGetServerData.cookies.get(i).getName().equals(OPUSER)){
									String opuser = HttpGetServerData.cookies.get(i).getValue();
									sp.putValue(OPUSER, opuser);
								} else if (HttpGetServerData.cookies.get(i).getName().equals("opuseremail")){
									String opuser = HttpGetServerData.cookies.get(i).getValue();
									opuser = HttpGetServerData.utf8ToUnicode(opuser);
									try {
										opuser = URLDecoder.decode(opuser, "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									sp.putValue(OPUSER_EMAIL, opuser);
								} else if (HttpGetServerData.cookies.get(i).getName().equals(OPPASS)){
									String opuser = HttpGetServerData.cookies.get(i).getValue();
									sp.putValue(OPPASS, opuser);
								} else if (HttpGetServerData.cookies.get(i).getName().equals(COLUMN_NAME)){
									// For these two cookie names the stored values come from
									// HttpGetServerData.strUserName and strUser, not from the
									// cookie value.
									sp.putValue(COLUMN_USER, HttpGetServerData.strUserName);
								} else if(HttpGetServerData.cookies.get(i).getName().equals(COLUMN_USER)){
									sp.putValue(COOKIE_NAME, HttpGetServerData.strUser);
								} else if (HttpGetServerData.cookies.get(i).getName().equals("pass")) {
									String str = HttpGetServerData.cookies.get(i).getValue();
									str = HttpGetServerData.utf8ToUnicode(str);
									try {
										str = URLDecoder.decode(str, "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									sp.putValue(COOKIE_PASSWD,HttpGetServerData.cookies.get(i).getValue());
								}
							}
						}

						// isLogin is 1 or 2 here, so the extra is "login" or "register".
						Intent data = new Intent();
						// 根据返回码设定返回值
						switch (isLogin) {
						case 0:
							data.putExtra("strUser", "");
							break;
						case 1:
							data.putExtra("strUser", "login");
							break;
						case 2:
							data.putExtra("strUser", "register");
							break;
						default:
							break;
						}
						setResult(1, data);
						finish();
					} else if (result.equals("auc")) {
						// 未验证邮箱登陆,返回该操作
						restart(strResponseResult);
					} else {
						// 验证信息错误
						ShowDialog.toastContent(LoginActivity.this,
								strResponseResult);
					}

				}

			}
		}

	};

	/**
	 * Logs in right after registration with the credentials from onActivityResult. It publishes 0
	 * and then 1 to update the UI, and returns null when the account is empty or the request
	 * fails.
	 */
	public class LoginAutomaticTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... password) {
			publishProgress(0);
			// Clears the shared strResult field so that a skipped or failed request returns null.
			strResult = null;

			if (!strAccount.equals("")) {
				final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String strImei = tm.getDeviceId();
				String type = android.os.Build.MODEL;

				if (type.contains(" ")) {
					String[] str = type.split(" ");
					type = "";
					for (int i = 0; i < str.length; i++) {
						type += str[i];
					}
				}

				// Progress 1 puts the new credentials into the fields on the UI thread while the
				// request is being sent.
				publishProgress(1);
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("act", "login"));
				param.add(new BasicNameValuePair("user", strAccount));
				param.add(new BasicNameValuePair("pass", strPasswd));
				param.add(new BasicNameValuePair("os", "android"));
				param.add(new BasicNameValuePair("ost",android.os.Build.VERSION.RELEASE));
				param.add(new BasicNameValuePair("type", type));
				param.add(new BasicNameValuePair("uuid", strImei));
				param.add(new BasicNameValuePair("dt", MyMapActivity.mDeviceID));
				param.add(new BasicNameValuePair("version",GlobalVariables.VERSION));
				param.add(new BasicNameValuePair("code", GlobalVariables.code[nwitch]));
				param.add(new BasicNameValuePair("country",GlobalVariables.countroy[nwitch]));
				param.add(new BasicNameValuePair("auc", "0"));
				param.add(new BasicNameValuePair("lt", "0"));
				param.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
				// 服务器资源
				url = GlobalVariables.HTTP_URL + GlobalVariables.LOGIN_USER;
				NetworkResult network = null;
				try {
					network = HttpGetServerData.postServerData(url, param, 1);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (network != null) {
					strResult = network.getResult();
				}
			}
			return strResult;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 覆写的一个方法，它执行在UI主线程中。当这个doInBackground()方法执行的时候在background
			// process调用publishProgress()来更新progress参数。这个方法会在每次publishProgress()调用时被执行。

			if (progress[0] == 0) {
				// Progress 0 shows the country and code from GlobalVariables, not the
				// item_countroy_code_show text that onCreate uses.
				String text = GlobalVariables.countroy[nwitch] + GlobalVariables.code[nwitch];
				btnCodeButton.setText(COUNTRY_CODE + text);
			} else {
				account.setText(strAccount);
				passwd.setText(strPasswd);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// 运行在UI线程当中。在doInBackground()完成后系统调用。并将doInBackground()方法的执行结果作为其参数传递。

			if (result != null) {
				Message message = Message.obtain(handler);
				Bundle bundle = new Bundle();
				message.obj = "register";
				bundle.putString("result", result);
				message.setData(bundle);
				message.sendToTarget();
			} else {
				Message message = Message.obtain(handler);
				Bundle bundle = new Bundle();
				message.obj = "fail";
				bundle.putString("result", result);
				message.setData(bundle);
				message.sendToTarget();
			}
		}
	}

	/**
	 * Shows the server text. Agree resends the login on a new thread with auc set to 1; disagree
	 * only closes the dialog.
	 */
	protected void restart(String text) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setNeutralButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginProgressDialog.show();
						new Thread(new Runnable() {
							public void run() {
								loginFunction(strAccount, 1);
							}
						}).start();
					}
				})
				.setNegativeButton(getString(R.string.disagree), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Only request 3 (registration) is handled; the find-password request 7 returns without any
	 * action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3:
			if (3 == resultCode) {
				strAccount = data.getStringExtra("account");
				strPasswd = data.getStringExtra("pass");
				// The registration "number" extra wins. If it is missing, the stored index is
				// used, or 0 when none is stored. For example, a stored "2" with no extra gives 2.
				String witch = sp.getValue(CODE);

				if (witch != null) {
					if (witch.equals("")) {
						nwitch = data.getIntExtra("number", 0);
					} else {
						nwitch = data.getIntExtra("number", Integer.parseInt(witch));
					}
				} else {
					nwitch = data.getIntExtra("number", 0);
				}

				// A non-empty account starts the automatic login. An empty one leaves the screen
				// as it is.
				if (!strAccount.equals("")) {
					loginProgressDialog.show();
					LoginAutomaticTask loginAutomaticTask = new LoginAutomaticTask();
					// From API 11 on, plain execute runs tasks one after another, so the thread
					// pool is chosen. The "" argument is never read.
					if (11 <= android.os.Build.VERSION.SDK_INT)
						loginAutomaticTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					else
						loginAutomaticTask.execute("");
				}
			}
			break;
		}
	}

	/**
	 * Warns that there is no network and offers to open the wireless settings. Cancel just closes
	 * the dialog.
	 */
	public void ShowNetworkMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.nousenet)).setMessage(getString(R.string.opennetwork));
		builder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						Intent mIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(mIntent);
					}
				}).setNeutralButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.cancel();
					}
				}).create();
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// Hides the keyboard that was toggled in onCreate, using the password field's window
		// token.
		super.onDestroy();
		if(inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
	}

	@Override
	public void onAttachedToWindow() {
		// the keyguard dialog window type lets onKeyDown receive the HOME key on old systems
		if (14 > MyMapActivity.versionSdk)
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	/**
	 * Hides the soft keyboard using the account field's window token.
	 */
	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(account.getWindowToken(), 0);
	}

	/**
	 * After a HOME press, returning here broadcasts "open" to match the CLOSE_GPRS broadcast.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isClickHome) {
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same result as the cancel image, and still passes the event on to
		// super afterwards.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
			Intent data = new Intent();
			// 根据返回码设定返回值
			switch (isLogin) {
			case 0:
				data.putExtra("strUser", "");
				break;
			case 1:
				data.putExtra("strUser", "login");
				break;
			case 2:
				data.putExtra("strUser", "register");
				break;
			default:
				break;
			}
			setResult(1, data);
			finish();
		}

		// HOME reaches this method only through the keyguard window type set in
		// onAttachedToWindow. It broadcasts CLOSE_GPRS and opens the launcher.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			Intent intent = new Intent();
			intent.setAction(CLOSE_GPRS);
			sendBroadcast(intent);

			Intent i = new Intent("android.intent.action.MAIN");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory("android.intent.category.HOME");
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

}
