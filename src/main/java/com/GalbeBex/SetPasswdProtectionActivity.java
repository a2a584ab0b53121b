/*
 * Lets the user submit an email address for password recovery and saves it locally once the server
 * accepts it. onCreate fills the field from the saved "mail" preference. The submit button checks
 * the input, shows a progress dialog and starts a worker thread. That thread posts the address and
 * signals the UI-thread handler with message 0 when a response string arrived, or 1 when none did.
 * On an "ok" response the handler saves the address, returns result code 18 and finishes; cancel
 * and back return 12.
 */
package com.GalbeBex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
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

public class SetPasswdProtectionActivity extends Activity 
{
	private ImageView cancelSetPasswordMail                 = null;
	private Button setPasswordMail                          = null;
	/**
	 * Preference key, in the "contacts" store, for the last accepted address; onCreate reads it to
	 * fill the field and sets strMail from it.
	 */
	public static final String COOKIE_MAIL                  = "mail";
	private EditText content                                = null;
	/**
	 * Address from the latest submit: written on the UI thread, read by the worker thread as the
	 * "mail" parameter, saved on success and cleared on rejection.
	 */
	private String strContent                               = "";
	private String url                                      = "";
	/**
	 * Raw response written by the worker thread; null means the request failed, and the handler
	 * reads it only after message 0.
	 */
	private String strSetMail                               = "";
	private Handler handler                                 = null;
	List<Map<String, Object>> mailList                      = new ArrayList<Map<String,Object>>();//存放设置找回密码返回的json字符串
    /**
     * Address saved before this screen opened; submitting the same value again only shows
     * tipmessage9 and sends no request.
     */
    private String strMail                                  = "";
    private static SharedPreferencesHelper sp               = null;
	/**
	 * Set by the home key and consumed by onRestart, so one "open" broadcast follows each "close"
	 * broadcast.
	 */
	private boolean isClickHome                             = false;
	private ProgressDialog loadingProgressDialog            = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passwordprotection);		
		initView();
		sp = new SharedPreferencesHelper(this,"contacts");
		String mail = sp.getValue(COOKIE_MAIL);
		if(mail != null && "" != mail)
		{
			content.setText(mail);
			strMail = mail;
		}		
		ArrayAdapter.createFromResource(
        this, R.array.protection_question_arry, android.R.layout.simple_spinner_item)
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String loadingText = getString(R.string.submiting);	        
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the dialog while the thread runs; the handler still
		// processes the result when it arrives.
		loadingProgressDialog.setCancelable(true);	
		
		cancelSetPasswordMail.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	if (imm.isActive())
            	{
            		 ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            		 getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	}
				Intent data = new Intent();	
				// Result code 12 tells the caller nothing changed; success uses 18.
				setResult(12, data);
				finish();	
			}		
		}); 	
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message 0 means strSetMail holds a response; the dialog is closed before it is
				// parsed.
				if(msg.what == 0)
				{	
					if((loadingProgressDialog != null) && loadingProgressDialog.isShowing())
					{
						loadingProgressDialog.cancel();
					}
			    	mailList.clear();
			    	mailList = FillList.getData(mailList, strSetMail, 0);//解析json字符串	
					// If parsing yields no entries, only the dialog is closed and no message is
					// shown.
					if(mailList.size() > 0)
					{
						// The first entry carries both fields: "responseResult" is the text shown
						// in either branch, and "response" equal to "ok" marks success.
						String result = mailList.get(0).get("responseResult").toString();
						if(mailList.get(0).get("response").toString().equals("ok"))
						{	
							// Saves strContent, the exact value that was posted, so the next visit
							// fills the field with it.
							sp.putValue(COOKIE_MAIL,strContent);	
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			            	if (imm.isActive())
			            	{
			            		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
			            		.hideSoftInputFromWindow(SetPasswdProtectionActivity.this.getCurrentFocus().
			            		getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			            	}
							Toast.makeText(SetPasswdProtectionActivity.this, result, Toast.LENGTH_LONG).show();									
							Intent data = new Intent();	
							setResult(18, data);
							finish();							
						}
						else
						{
							Toast.makeText(SetPasswdProtectionActivity.this, result, Toast.LENGTH_LONG).show();	
							// On rejection the field and strContent are emptied, so the next
							// submit reads fresh input.
							content.setText("");
							strContent = "";
						}
					}			
				}
				else if(1 == msg.what)
				{
					if((loadingProgressDialog != null) && loadingProgressDialog.isShowing())
					{
						loadingProgressDialog.cancel();
					}
				}			
			}		
		};			
		setPasswordMail.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				strContent = "";
				if(strContent.equals(""))
				{
					strContent = content.getText().toString().trim();
				}
				if(!strContent.equals(""))
				{
					if(CheckUserInfo.isEmail(strContent))
					{
						if(strMail.equals(strContent))
						{
							Toast.makeText(SetPasswdProtectionActivity.this, getString(R.string.tipmessage9), Toast.LENGTH_LONG).show();
						}                                                                                                            
						else
						{
							// Shown before the thread starts; the handler closes it for both
							// message 0 and message 1.
							loadingProgressDialog.show();
							Thread thread = new Thread(new Runnable()
							{
								@Override
								public void run() 
								{
									setsetPasswordMailFuction();
								}			
							});
							thread.start();
						}
					}
					else
					{
						content.setText("");
						content.setError(getString(R.string.mailformaterror));
					}
				}
				else
				{
					content.setError(getString(R.string.protectemail));
				}				
			}		
		});
	}

	/**
	 * Runs on the worker thread and blocks on the network; it reports only through the handler,
	 * never by touching views.
	 */
	private void setsetPasswordMailFuction()
	{
		url = GlobalVariables.HTTP_URL + "user_setup_mail2_5.php";//URL
		List<NameValuePair> params = new ArrayList<NameValuePair>();//name/value键值对
		params.add(new BasicNameValuePair("mail",strContent));
		params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
		// Reset first so a failed request sends message 1 instead of reusing an earlier response.
		strSetMail = null;
    	NetworkResult network = null;
    	try 
    	{
			network = HttpGetServerData.postServerData(url , params ,3);
		} 
    	catch (IOException e) 
    	{
			// On IOException network stays null, so strSetMail stays null and message 1 is sent.
			e.printStackTrace();
		}
    	if(network != null)
    	{
    		strSetMail = network.getResult();
    	}
    	if(strSetMail!=null)
    	{
    		handler.sendEmptyMessage(0);
    	}
    	else
    	{
    		handler.sendEmptyMessage(1);
    	}
	}
	
	@SuppressLint("InlinedApi") 
	@Override
	public void onAttachedToWindow()
	{
		// Below API 14 the window type is set before the window attaches.
		if(14 > MyMapActivity.versionSdk)
		{
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();	
	}
	
	@Override 
	protected void onRestart()
	{
		super.onRestart();
		if(isClickHome)
		{
			isClickHome = false;
			Intent intent = new Intent();
            intent.setAction("open");
            sendBroadcast(intent);		
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{	
		// Back returns 12 like the cancel image, then still passes the key on to super.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
		{
			Intent data = new Intent();	
	    	setResult(12, data);
			finish();
		}	
		if( keyCode == KeyEvent.KEYCODE_HOME )
		{
	        // Marks the home press, broadcasts "close" and opens the home screen; onRestart later
	        // sends the matching "open".
	        isClickHome = true;
	        Intent intent = new Intent();
	        intent.setAction("close");
	        sendBroadcast(intent);  
		    Intent i= new Intent(Intent.ACTION_MAIN);
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    i.addCategory(Intent.CATEGORY_HOME);
		    startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run before onCreate uses content or attaches listeners, because the fields stay null
	 * until then.
	 */
	public void initView() 
	{
		cancelSetPasswordMail = (ImageView) findViewById(R.id.cancelSetPasswdMail);
		setPasswordMail = (Button) findViewById(R.id.setPasswdMailButton);
		content         = (EditText) findViewById(R.id.passMailEditText);
	}

}
