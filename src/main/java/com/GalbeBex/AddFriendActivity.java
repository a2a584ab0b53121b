/*
 * Lets the user add a friend by phone number or other text. The input and a country code chosen
 * from a single-choice dialog are posted to the server by addFriendTask on a worker thread. Its
 * onPostExecute signals the handler, which reads the reply and either closes with result code 18
 * and "operate" "yes", shows the reply text, or offers to invite an unregistered person. An
 * invitation runs GetFriendUrlTask for numeric input and then sendRequest, which opens an SMS or
 * e-mail composer. Each step reads shared fields such as strContent, telephone, nwitch,
 * strAddFriend and temporaryUrl, which earlier steps wrote.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddFriendActivity extends Activity {

	private ImageView cancelAddFriend = null;// 点击关闭窗口
	private Button addFriend = null;// 添加好友按钮
	private Button selectFriendButton = null;// 选择联系人按钮
	private Button codeButton = null;
	private EditText content;// 输入框
	/**
	 * Trimmed input text, also set from the contact picker, and read by addFriendTask on its
	 * worker thread.
	 */
	private String strContent = "";// 输入框的内容
	private String url = "";

	/**
	 * Raw server reply written by addFriendTask; the handler parses it with FillList, and it is
	 * null when the request failed.
	 */
	private String strAddFriend = "";
	/**
	 * Built by sendRequest as "+", the country code and the number, and used as the SMS recipient.
	 */
	private String strNumber = "";
	/**
	 * Label shown on codeButton, taken from item_countroy_code_show at index nwitch.
	 */
	private String strCode = "";

	private Handler handler = null;

	/**
	 * Replaced by the list FillList.getData returns; only its first entry, with keys "response"
	 * and "responseResult", is read.
	 */
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>(); // 创建List集合

	public static final String COLUMN_USER = "user";
	private String tellFriendText;
	private String noText;
	private String enterNumberText;
	private String readFailText;
	private String telephoneAlert;
	/**
	 * Selected country index into item_countroy_code_show, item_countroy_code,
	 * GlobalVariables.code and GlobalVariables.countroy, so it must be a valid index for each of
	 * them.
	 */
	private int nwitch = 0;
	/**
	 * Number left after the country code is stripped in addFriendTask; cleared on every add click.
	 */
	private String telephone="";

	/**
	 * Static, but rebuilt on each onCreate over the "contacts" preferences.
	 */
	private static SharedPreferencesHelper sp;
	public static final String CODE = "code";
	public static final String CLOSE_GPRS = "close";

	/**
	 * Invitation link from GetFriendUrlTask; while empty, the SMS body has no link.
	 */
	private String temporaryUrl="";
	/**
	 * Set by the home key and read in onRestart, so the "open" broadcast follows only a home
	 * press.
	 */
	private boolean isClickHome=false;

	private boolean isSendRequest = false;//控制按钮不被频繁点击

	private ProgressDialog loginProgressDialog = null; // 登录进度条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 关闭Title
		setContentView(R.layout.addfriends); // 加载布局
		initView(); // 初始化控件
		
		String strLoading = getString(R.string.checking); // Loading
		loginProgressDialog = new ProgressDialog(this);
		loginProgressDialog.setMessage(strLoading); // 设置过程条显示的消息
		loginProgressDialog.setIndeterminate(false); // 设置是否为不确定过程条
		loginProgressDialog.setCancelable(true); // 设置进度条是否可以按退回键取消
		
		sp = new SharedPreferencesHelper(AddFriendActivity.this, "contacts");
		// The stored index is kept as text under "code". Null or empty selects entry 0, and "3"
		// selects the fourth entry.
		String witch = sp.getValue(CODE);
		tellFriendText = getString(R.string.tellfriendtext);
		noText = getString(R.string.notext);
		enterNumberText = getString(R.string.enterphonenumber);
		readFailText = getString(R.string.readfail);
		telephoneAlert = getString(R.string.telephone_alert);

		if (witch != null) {
			if (witch.equals("")) {
				nwitch = 0;
				strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
			} else {
				nwitch = Integer.parseInt(witch);
				strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
			}
		}else {
			nwitch = 0;
			strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
		}
		// 点击按钮，关闭窗口
		cancelAddFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result code 18 with "operate" "no" tells the caller no friend was added; the
				// back key sends the same result.
				Intent data = new Intent();
				data.putExtra("operate", "no");
				setResult(18, data);
				finish();
				// finish() does not end this method, so the keyboard is still hidden after it.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
			}
		});
		
		// One builder is reused for every click, and setSingleChoiceItems is called again each
		// time so the checked row matches the current nwitch.
		final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(AddFriendActivity.this); 
		 
		codeButton.setText(strCode);
		codeButton.setOnClickListener(new OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                builder.setSingleChoiceItems(R.array.item_countroy_code, nwitch,  
                        new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog,  
                                    int which) {  
                                // The choice is kept only in this field; nothing here writes it
                                // back to the preferences.
                                nwitch = which;  
                                dialog.cancel();  
                                 
                                strCode =getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
                                codeButton.setText(strCode);
                            }  
                        });  
                builder.show();  
            }  
        }); 
		
		// 处理耗时操作结束后的返回结果handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 请求服务器成功处理
					// Cleared first so entries from an earlier reply cannot stay in the list.
					friendList.clear();
					friendList = FillList.getData(friendList, strAddFriend, 0); // 调用自定义数据填充方法
					if (friendList != null) {
						if (friendList.size() > 0) {
							String response = friendList.get(0).get("response").toString();
							String resultText = friendList.get(0).get("responseResult").toString();
							// "ok" and "exist" close the screen as a success, "none" offers an
							// invitation, and any other value only shows the reply text.
							if (response.equals("ok") || response.equals("exist")) {// 已经发送成功
								// 或者好友已经是您的好友
								ShowDialog.toastContent(AddFriendActivity.this, resultText);
								Intent data = new Intent();
								data.putExtra("operate", "yes");
								setResult(18, data);
								finish();
							} else if (response.equals("none")) {// 该好友没有注册
								new AlertDialog.Builder(AddFriendActivity.this).setIcon(R.drawable.selectfriend).setTitle(getString(R.string.friendtip)).setMessage(resultText)
										.setPositiveButton(tellFriendText, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// telephone is the number left after the country
												// code was stripped in addFriendTask. The invitation
												// link is only fetched when it is non-empty and
												// numeric; other text gets the e-mail invitation.
												if (!"".equals(telephone)) {
													if (CheckUserInfo.isNumber(telephone)) {
														loginProgressDialog.show(); // 显示进度条
														GetFriendUrlTask getFriendUrlTask=new GetFriendUrlTask();
														if (11 <= android.os.Build.VERSION.SDK_INT) {
															getFriendUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
																	telephone); // 新建任务，开启多线程
														} else {
															getFriendUrlTask.execute(telephone);
														}
														// Cleared so the next click starts from the text
														// field.
														strContent = "";
													} else {
														sendRequest(telephone);
													}
												}
											}
										}).setNegativeButton(noText, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												strContent = "";
											}
										}).show();
							} else {
								ShowDialog.toastContent(AddFriendActivity.this, resultText);
							}
						}
					}
					break;
				// No reply was received, so nothing is shown; onPostExecute has already re-enabled
				// the button.
				case 1:// 请求服务器失败无返回值结果

					break;
				}
			}
		};
		// 点击按钮，添加好友
		addFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSendRequest) {
					// The input is read again from the text field on every click, so a contact
					// number counts only as it now stands in the field.
					strContent = "";
					telephone="";
					if (strContent.equals("")) {
						strContent = content.getText().toString().trim();// 获取输入框的内容
					}

					if (!strContent.equals("")) {
						// Under the zh_CN language tag the input must pass isMobile before it is
						// sent; other languages send any non-empty text.
						if (GlobalVariables.languageTag.equals("zh_CN")) {
							if (CheckUserInfo.isMobile(strContent)) {
								isSendRequest = true;
								addFriendTask myAddFriendTask = new addFriendTask();
								// From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR runs
								// the task in the shared pool instead of the serial default;
								// doInBackground ignores the "" argument.
								if (11 <= android.os.Build.VERSION.SDK_INT) {
									myAddFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""); // 新建任务，开启多线程
								} else {
									myAddFriendTask.execute();
								}

							} else {
								ShowDialog.toastContent(AddFriendActivity.this, telephoneAlert);
							}
						} else {
							isSendRequest = true;
							addFriendTask myAddFriendTask = new addFriendTask();
							if (11 <= android.os.Build.VERSION.SDK_INT) {
								myAddFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""); // 新建任务，开启多线程
							} else {
								myAddFriendTask.execute();
							}
						}
					} else {
						ShowDialog.toastContent(AddFriendActivity.this, enterNumberText);
					}
				}

			}
		});

		selectFriendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the contact picker opens, if it was shown implicitly.
				m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				getContent();
			}
		});
	}

	/**
	 * Sends the add-friend request off the UI thread and reports back through the handler.
	 */
	public class addFriendTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... param) {
			// isSendRequest was set by the click that started this task and is cleared in
			// onPostExecute, so a second click is ignored until the reply has been handled.
			NetworkResult response = null;
			// strContent and nwitch were set on the UI thread before the task started.
			telephone = CheckUserInfo.replaceBlank(strContent);
			String code=GlobalVariables.code[nwitch];
			int n = CheckUserInfo.match(telephone, code);
			// When the country code starts the number or follows "+" or "00", it and that prefix
			// are cut off. For example, with code "44", "+447700900123" gives n = 1 and keeps the
			// text from index 3, "7700900123"; a national number such as "13866668888" with code
			// "86" stays whole.
			if (n >= 0 && n <= 2) {
				telephone = telephone.substring(n + code.length(), telephone.length());
			}

			// The request carries the stripped number, the country name, the country code and the
			// language tag.
			url = GlobalVariables.HTTP_URL + GlobalVariables.REQUEST_FRIEND;
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("friend", telephone));
			myParams.add(new BasicNameValuePair("country", GlobalVariables.countroy[nwitch]));
			myParams.add(new BasicNameValuePair("code", GlobalVariables.code[nwitch]));
			myParams.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			try {
				response = HttpGetServerData.postServerData(url, myParams,3);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed request stores null, and onPostExecute then sends message 1 instead of 0.
			if (response != null) {
				strAddFriend = response.getResult();
			} else {
				strAddFriend = null;
			}
			return strAddFriend;
		}

		@Override
		protected void onPostExecute(String result) {
			isSendRequest = false;
			if (result != null) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * A numeric strName gets an SMS; for example, code "44" and "7700900123" give the recipient
	 * "+447700900123", with the body holding the share text, temporaryUrl and smsContent when a
	 * link exists. Any other strName opens an e-mail share with the fixed subject and text and no
	 * recipient.
	 */
	public void sendRequest(final String strName) {
		strNumber = "";
		String smsContent=getString(R.string.smscontent);
		String emailTitle=getString(R.string.emailtitle);
		String emailContent=getString(R.string.emailcontent);
		String shareContent=getString(R.string.share_sms_content);
		if (CheckUserInfo.isNumeric(strName)) {
			strNumber = "+"+GlobalVariables.code[nwitch]+strName;
			String message="";
			if(!temporaryUrl.equals("")){
				message = shareContent+"："+temporaryUrl+smsContent;
			}else {
				message= smsContent;
			}
			Uri smsToUri = Uri.parse("smsto://" + strNumber);
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", message);
			startActivity(mIntent);
		} else {
			Intent email_intent = new Intent(Intent.ACTION_SEND); // 调用android的发送Email系统
			email_intent.setType("plain/text"); // 设置邮件内容格式
			email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);// 设置邮件标题
			email_intent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
			startActivity(email_intent);
		}
	}

	/**
	 * Request code 0 is the one onActivityResult handles.
	 */
	public void getContent() {
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		Intent intent = new Intent(Intent.ACTION_PICK, uri);
		startActivityForResult(intent, 0);
	}

	// 为了能接收和处理返回结果，需要重新定义onActivityReasult方法
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// cursor reads the picked contact and phone reads that contact's numbers; both are closed
		// in finally.
		Cursor cursor = null, phone = null;
		// resultCode is not checked; when data is null, cursor stays null and the field is left
		// unchanged.
		if (requestCode == 0) {
			try {
				if (data != null) {
					Uri contactUri = data.getData();
					if (contactUri != null) {
						cursor = getContentResolver().query(contactUri, null, null, null, null);
					} else {
						Toast.makeText(this, readFailText, Toast.LENGTH_LONG).show();
					}
				}
				// 取得联系人ID
				if (cursor != null && cursor.moveToFirst()) {
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
					// Every number of the contact is appended with a trailing comma, so two
					// numbers A and B give "A,B," before the last character is cut.
					StringBuffer sb_telephone = new StringBuffer();
					while (phone.moveToNext()) {
						String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						sb_telephone.append(number + ",");
					}
					if (sb_telephone.length() > 0) {
						String phoneNumber = CheckUserInfo.replaceBlank(sb_telephone.toString());
						// Drops the final comma that the loop appended.
						phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
						content.clearFocus();
						strContent = phoneNumber;
						content.setText(phoneNumber);
					}
				}
			} catch (Exception e) {
			} finally {
				if (phone != null)
					phone.close();
				if (cursor != null)
					cursor.close();
			}
		}
		// Called for every request code, including those not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		// The window type changes only when MyMapActivity.versionSdk is below 14.
		if (14 > MyMapActivity.versionSdk) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared before broadcasting, so each home press triggers at most one "open".
		if(isClickHome){
			isClickHome=false;
			Intent intent=new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with "operate" "no", and the event still goes on to super.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			data.putExtra("operate", "no");
			setResult(18, data);
			finish();
		}

		// Home broadcasts CLOSE_GPRS, remembers the press for onRestart and starts the home screen
		// in a new task.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome=true;
			Intent intent=new Intent();
			intent.setAction(CLOSE_GPRS);
			sendBroadcast(intent);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

	// 初始化布局控件
	public void initView() {
		cancelAddFriend = (ImageView) findViewById(R.id.cancelAddFriend);
		addFriend = (Button) findViewById(R.id.addFriendButton);
		content = (EditText) findViewById(R.id.accountContent);
		selectFriendButton = (Button) findViewById(R.id.selectFriend);
		codeButton = (Button) findViewById(R.id.codeSpinner);
	}
	
	/**
	 * Fetches an invitation link for a number by GET, passing the number as tuser, the current
	 * uid, the escaped user name as cuser and act=au.
	 */
	public class GetFriendUrlTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			NetworkResult response = null;
			String user_name =HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUserName);
			String url = GlobalVariables.HTTP_URL+"offline/"+GlobalVariables.SEND_URL_LOCATION+"?tuser=" + params[0] + "&uid=" + HttpGetServerData.strUid + "&cuser="
					+ user_name+"&act=au";// 通过Get方式向服务器传递参数
			try {
				response = HttpGetServerData.getHttpURLConnection(url, 2); // 向服务器发送Get请求
			} catch (IOException e) {
				e.printStackTrace();
			}
			return (response != null) ? response.getResult() : null; // 返回请求数据
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed and temporaryUrl reset first, so a link from an
			// earlier invitation is never reused.
			loginProgressDialog.cancel();
			temporaryUrl = "";
			if (result != null) { // 判断是否请求到了数据
				JSONTokener jsonParser = new JSONTokener(result);
				try {
					JSONObject jsonResult = new JSONObject(jsonParser);
					// temporaryUrl is set only when "result" is "1". sendRequest below runs
					// either way, and without a URL it sends the plain SMS text.
					if (jsonResult.getString("result").equals("1")) {
						temporaryUrl=jsonResult.getString("url");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Uses the telephone field, which holds the same number that was passed to the task.
			sendRequest(telephone);
		}
	}
}
