/*
 * Runs the registration screen: it reads the account fields, the sex and the country code, checks
 * them in the click handler, and posts them to the server from a background task. The chosen
 * country is an index (nwitch) into several arrays, restored from shared preferences at start and
 * saved again only after the server answers "ok". RegisterTask fills strResult and then signals
 * the Handler, which parses the reply and either finishes with result code 3 or shows the server's
 * message. Cancel, Back and a successful registration all finish through setResult(3, ...), and
 * only success puts non-empty strings in the bundle.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 注册界面
 * */
public class RegisterActivity extends Activity{
	public static final String CLOSE_GPRS = "close";
	/**记住用户使用的国家代码序号的sp变量*/
	private static SharedPreferencesHelper sp = null;
	/**
	 * Preferences key in the "contacts" store that holds the country index as a decimal string,
	 * such as "5"; it is written only on a successful registration.
	 */
	public static final String CODE = "code";
	/**提示用户信息*/
	private static String strRegister = "";
	private String strDialogText;//对话框提示信息
	private ImageView registerCancle = null;//退出按钮
	private Button enSure = null;//注册
	private EditText userName = null;//用户昵称
	private EditText account = null;//用户登录账号
	private EditText passwd = null;//用户密码
	private EditText newpasswd = null;//用户重复输入密码
	private EditText email = null;//用户邮箱
	private String strUserName = "";//用户昵称
	private String strAccount = "";//用户登录账号
	private String strEmail = "";//用户邮箱
	private String strCode = "";//用户国家代码
	private String strPasswd = "";//用户密码
	private String strNewPasswd = "";//用户重复输入密码
	private String strLat = "";//纬度
	private String strLng = "";//经度
	private String strSex = "";//性别
	private String url = null;//url链接
	private String strResult = null;//URL返回参数
	ArrayAdapter<String> myAdapter = null;
	private Handler handler = null;//传递消息Message到主线程
	private boolean netStatue = false;	//网络状况
	/**
	 * Refilled from strResult on each reply; only the first map's "response" and "responseResult"
	 * entries are read.
	 */
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();//返回结果
	private InputMethodManager inputMethodManager =  null;//输入法管理
	/**
	 * One index reads item_countroy_code_show, GlobalVariables.code and GlobalVariables.countroy,
	 * so their entries must line up.
	 */
	private int nwitch = 0;//数组索引
	private ProgressDialog dialog = null;//等待提示
	/**
	 * Set when HOME is pressed and cleared in onRestart, so the "open" broadcast is sent once per
	 * trip through the home screen.
	 */
	private boolean isClickHome = false;
	private Button btnCodeButton = null;	//国家代码
	private Button btnSexButton = null;		//性别选择
	private String COUNTRY_CODE = null;		//国家代码文字
	private String SEX_TXT = null;			//性别选择文字

	/**
	 * 完成界面的加载与显示
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		registerCancle = (ImageView)findViewById(R.id.cancelRegister);
		enSure = (Button)findViewById(R.id.ensure);//注册
		email = (EditText)findViewById(R.id.emailContent);//邮箱
		userName = (EditText)findViewById(R.id.userInfo);//用户名
		account = (EditText)findViewById(R.id.accountContent);//账号
		passwd = (EditText)findViewById(R.id.accountPasswdContent);//密码
		newpasswd = (EditText)findViewById(R.id.accountNewPasswdContent);//重复密码
		btnCodeButton = (Button)findViewById(R.id.codeButton);	//国家代号
		btnSexButton = (Button)findViewById(R.id.sexButton);	//性别
		COUNTRY_CODE = getString(R.string.countrycode);	//国家代码默认值
		SEX_TXT = getString(R.string.sextext);			//性别选择前提
		//当前经纬度，传入注册函数
		strLat = Double.toString(GpsLocation.lat);
		strLng = Double.toString(GpsLocation.lng);
		sp = new SharedPreferencesHelper(this,"contacts");
		// A missing or empty value falls back to index 0; otherwise it is parsed, so "5" selects
		// entry 5 of the display array.
		String witch = sp.getValue(CODE);
		strRegister = getString(R.string.registmessage);
		//取国家代码
		if(witch!=null)
		{
			if(witch.equals(""))
			{
				nwitch = 0;
				strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
			}else
			{
				nwitch = Integer.parseInt(witch);
				strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
			}
		}
		else{
			nwitch = 0;
			strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
		}
		//判断是否联网
		netStatue = CheckNetwork.isNetworkAvailable(this);
		// With no network the screen still loads, but the user is offered the wireless settings.
		if(!netStatue)
			ShowNetworkMessage();
		//进度对话框设置
		strDialogText = getString(R.string.registering);
		dialog = new ProgressDialog(this);
		dialog.setMessage(strDialogText);
		dialog.setIndeterminate(false);//不明确进度
		dialog.setCancelable(true);//进度框可撤销
		// One builder serves both the sex and the country buttons; each click sets its own
		// single-choice items before show().
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//性别选择
		btnSexButton.setText(SEX_TXT);
		btnSexButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The list always opens with item 0 checked. The chosen text goes into strSex,
				// which RegisterTask compares with R.string.male.
				builder.setSingleChoiceItems(R.array.item_sex, 0, new DialogInterface.OnClickListener()
				{	
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						strSex = getResources().getStringArray(R.array.item_sex)[which];
						btnSexButton.setText(SEX_TXT+strSex);
					}
				});
				builder.show();
			}
		});
		inputMethodManager =  (InputMethodManager)userName.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		/*接收Message到主线程*/
		handler = new Handler()//异步处理消息
		{
			public void handleMessage(Message msg)//重写处理消息
			{
				//对话框取消
				if(dialog!=null)
					dialog.cancel();
				if(msg.what==0)//注册任务返回了结果
				{
					//数据加载到列表
					list.clear();
					list = FillList.getData(list,strResult,0);
					if(list!=null && list.size()>0)
					{
						//注册信息
						String result = list.get(0).get("responseResult").toString();
						// The server's "ok" is the only success; any other value shows
						// responseResult as the message.
						if(list.get(0).get("response").toString().equals("ok"))
						{
							sp.putValue(CODE, ""+nwitch);
							if(inputMethodManager!=null)
								inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
							GlobalVariables.setLoginStatueGlobalVariables(true);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("name", strUserName);
							bundle.putString("pass", strPasswd);
							bundle.putString("account", strAccount);
							// "number" is added only here, so the caller gets the country index
							// only after a successful registration.
							bundle.putInt("number", nwitch);
							intent.putExtras(bundle);
							setResult(3,intent);
							RegisterActivity.this.finish();
						}
						else
						{
							//注册失败，恢复保存的国家代码序号
							String witch = sp.getValue(CODE);
							if(witch!=null)
							{
								if(witch.equals("")){
									nwitch = 0;
								}
								else
									nwitch = Integer.parseInt(witch);

							}
							else 
								nwitch = 0;
							strCode = getResources().getStringArray(R.array.item_countroy_code_show)[nwitch];
							btnCodeButton.setText(COUNTRY_CODE+strCode);
							ShowDialog.showDialog(RegisterActivity.this, result, strRegister, getString(R.string.confirm));
						}
					}
				}
			}
		};
		/**点击退出图片，取消注册*/
		registerCancle.setOnClickListener(new OnClickListener()
		{
			// Returns empty name, pass and account with the same result code 3 that success uses.
			public void onClick(View v)
			{
				if(inputMethodManager!=null)
					inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("name", "");
				bundle.putString("pass", "");
				bundle.putString("account", "");
				intent.putExtras(bundle);
				setResult(3,intent);
				RegisterActivity.this.finish();
			}
		});
		/**获取用户输入值，提交注册*/
		enSure.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Validation and submission run on the press, not on release; returning false
				// still lets the button handle the touch itself.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.ok_button_focus);
					strEmail = "";
					strUserName = "";
					strAccount = "";
					strPasswd = "";
					strNewPasswd = "";
					strUserName = userName.getText().toString();//获取用户昵称
					strAccount = account.getText().toString();//获取用户登录账号
					strPasswd = passwd.getText().toString();//获取用户密码
					strNewPasswd = newpasswd.getText().toString();//获取用户二次输入密码
					strEmail = email.getText().toString();//获取用户邮箱
					// Checks run in order: empty fields, matching passwords, name format, numeric
					// account, both password formats, then email; the first failure shows a toast
					// and stops.
					if(strUserName.equals("") || strAccount.equals("") || strPasswd.equals("") || strNewPasswd.equals("") || strSex.equals("") || strEmail.equals(""))
					{
						// Collects one message for each empty field, so several missing fields are
						// reported together.
						StringBuffer str = new StringBuffer();
						if(strEmail.equals(""))
							str.append(getString(R.string.mailnull)+"\ufffd\ufffd");
						if(strUserName.equals(""))
							str.append(getString(R.string.namenull)+"\ufffd\ufffd");
						if(strAccount.equals(""))
							str.append(getString(R.string.accountnull)+"\ufffd\ufffd");
						if(strPasswd.equals(""))
							str.append(getString(R.string.passwordnull)+"\ufffd\ufffd");
						if(strNewPasswd.equals(""))
							str.append(getString(R.string.confirmpasswordnull)+"\ufffd\ufffd");
						if(strSex.equals(""))
							str.append(getString(R.string.sexnull));
						if(str.length()>0)
							ShowDialog.toastContent(RegisterActivity.this, str.toString());
					}
					else if(strPasswd.equals(strNewPasswd))
					{
						if(CheckUserInfo.checkString(strUserName,0))
						{
							// The trimmed account is kept in the field, and the task sends that
							// value.
							strAccount = strAccount.trim();
							if (CheckUserInfo.isNumber(strAccount))
							{
								if(CheckUserInfo.checkString(strPasswd,1))
								{
									if(CheckUserInfo.checkString(strNewPasswd,1))
									{
										strEmail = strEmail.trim();
										if(CheckUserInfo.isEmail(strEmail))
										{
											dialog.show();
											RegisterTask registerTask = new RegisterTask();
											 // From Honeycomb on, execute() runs tasks one at a
											 // time; the thread-pool executor lets this task start
											 // without waiting behind other tasks.
											 if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
												 registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
											 } else {
												 registerTask.execute();
											 }
										}
										else
											ShowDialog.toastContent(RegisterActivity.this, getString(R.string.mailformaterror));
									}
									else
										ShowDialog.toastContent(RegisterActivity.this, getString(R.string.confirmpassformaterror));
								}
								else
									ShowDialog.toastContent(RegisterActivity.this, getString(R.string.passformaterror));
							}
							else
							{
								ShowDialog.toastContent(RegisterActivity.this, getString(R.string.accountformaterror1));
							}
						}
						else
						{
							ShowDialog.toastContent(RegisterActivity.this, getString(R.string.nameformaterror));
						}
					}
					else
					{
						ShowDialog.toastContent(RegisterActivity.this, getString(R.string.twicepassnotequal));
					}
				}
				if(MotionEvent.ACTION_UP == event.getAction())
				{
					v.setBackgroundResource(R.drawable.ok_button_default);
				}
				return false;
			}
		});
		//国家代码选择
		btnCodeButton.setText(COUNTRY_CODE+strCode);
		btnCodeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {	
				// Opens with the current index checked. The choice changes nwitch and the label
				// only; it is saved only after the server's "ok".
				builder.setSingleChoiceItems(R.array.item_countroy_code, nwitch, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nwitch = which;
						dialog.cancel();
						strCode = getResources().getStringArray(R.array.item_countroy_code_show)[which];
						btnCodeButton.setText(COUNTRY_CODE+strCode);
					}		
				});
				builder.show();
			}
		});
	}
	/**
	 * The positive button opens the system wireless settings; the neutral button only closes the
	 * dialog.
	 */
	public void ShowNetworkMessage()
	{
		// 没有可用的网络
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.nousenet))
				.setMessage(getString(R.string.opennetwork));
		builder.setPositiveButton(getString(R.string.confirm),
				new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				RegisterActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));  
			}
		}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}
			}).create();  
		builder.show();  
	}
	protected void onDestroy()
	{
		super.onDestroy();
		// Hides the keyboard that onCreate and onRestart force open.
		if(inputMethodManager!=null)
			inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
	}
	/**
	 * SDK版本低于14时设置窗口类型
	 */
	@Override
	public void onAttachedToWindow() {
		// Below API 14, per the SDK value that MyMapActivity holds, the window type is set before
		// the window is attached.
		if(Build.VERSION_CODES.ICE_CREAM_SANDWICH > MyMapActivity.versionSdk)
		{
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	/**
	 * Activity called after onStop()
	 * 处理输入法
	 */
	protected void onRestart()
	{
		super.onRestart();
		// Gets the input manager again and forces the keyboard open on return to the screen.
		inputMethodManager =  (InputMethodManager)userName.getContext()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		//从Home键返回时发送open广播
		if(isClickHome)
		{
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Back ends the screen the same way as the cancel image: empty strings and result code 3.
		if(KeyEvent.KEYCODE_BACK==keyEvent.getKeyCode())
		{
			if(inputMethodManager!=null)
				inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", "");
			bundle.putString("pass", "");
			bundle.putString("account", "");
			intent.putExtras(bundle);
			setResult(3,intent);
			RegisterActivity.this.finish();
		}
		// HOME hides the keyboard, broadcasts "close", marks isClickHome and starts the home
		// screen; onRestart later sends "open".
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			if(inputMethodManager!=null)
				inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
			isClickHome = true;
			Intent intent = new Intent();
			intent.setAction("close");
			sendBroadcast(intent);
			Intent i= new Intent(Intent.ACTION_MAIN);  
			 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			i.addCategory(Intent.CATEGORY_HOME);  
			startActivity(i); 
		}
		// The key event is still passed on to the default handling after these actions.
		return super.onKeyDown(keyCode, keyEvent);
	}
	/**
	 * 中间层，启动异步线程，获取注册的结果
	 */
	public class RegisterTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground (String... params)
		{
			//去除中间所有的空格、回车以及tab
			strAccount = CheckUserInfo.replaceBlank(strAccount);
			String code = GlobalVariables.code[nwitch];
			//账号中包含国家代码时，去掉代码部分，剩下的为账号
			int n =CheckUserInfo.match(strAccount, code);
			// A code that starts the account or follows "+" or "00" is stripped along with that
			// prefix. For example, n = 2 after "00" and code "44" remove characters 0 to 3 and
			// keep the rest; a national number such as "13866668888" with code "86" stays whole.
			if(n>=0 && n<=2)
			{
				strAccount = strAccount.substring(n+code.length(),strAccount.length());
				ShowDialog.toastContent(RegisterActivity.this, RegisterActivity.this.getString(R.string.codeinaccount));
			}
					
			// Any sex other than the male string maps to "1". The click handler never submits with
			// strSex empty.
			String sexValue;
			if(strSex.equals(getString(R.string.male)))
				sexValue="0";
			else
				sexValue="1";
			// Form fields for the POST; "code" and "country" come from the same nwitch index as
			// the stripped prefix.
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("act", "register"));
			param.add(new BasicNameValuePair("user",strAccount));
			param.add(new BasicNameValuePair("pass",strPasswd));
			param.add(new BasicNameValuePair("name",strUserName));
			param.add(new BasicNameValuePair("sex",sexValue));
			param.add(new BasicNameValuePair("lat",strLat));
			param.add(new BasicNameValuePair("lng",strLng));
			param.add(new BasicNameValuePair("code", GlobalVariables.code[nwitch]));
			param.add(new BasicNameValuePair("country",GlobalVariables.countroy[nwitch]));
			param.add(new BasicNameValuePair("mail",strEmail));
			param.add(new BasicNameValuePair("hl",GlobalVariables.languageTag));
			url  = GlobalVariables.HTTP_URL+"user2_5.php";
			// Cleared first, so an IOException or a null network result leaves null and leads to
			// message 1.
			strResult = null;
			NetworkResult network = null;
			try
			{
				network = HttpGetServerData.postServerData(url,param,0);
			}catch(IOException e)
			{
				e.printStackTrace();
			}
			if(network!=null)
			{
				strResult = network.getResult();
			}
			return strResult;
		}
		@Override
		protected void onPostExecute(String result)
		{
			// Only the null check decides the message; the Handler parses the text from the field
			// strResult.
			if (result == null)
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(0);
		}
	}
}
