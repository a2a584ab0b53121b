/*
 * Lets the user choose how to recover a password, by SMS or by e-mail. Tapping the SMS row shows a
 * dialog and runs CheckSMSCatTask, which asks the server whether the SMS service is available and,
 * on the reply "1", opens a messaging app addressed to GlobalVariables.TELEPHONE_NUMBER with a
 * prefilled body. The e-mail button opens EmaliFindPasswdActivity with request code 14. Back
 * returns result code 7 with strUser set to findPasswd, and HOME broadcasts close, answered by
 * open in onRestart.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class FindPasswdMethodActivity extends Activity {
	/**
	 * Set by HOME so onRestart sends the open broadcast once on return.
	 */
	private boolean isClickHome = false;
	
	// show the find passwd methods
	private RelativeLayout messageFindPasswdLayout = null;
	private Button emailFindPasswdButton = null;
	private ImageView backButton = null;
	private String smsContent = "";
	private String checkContent = "";
	private String tipSmscat = "";
	private ProgressDialog checkProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_passwd_method);
		
		// Read once here because the task callbacks use them later.
		smsContent = getString(R.string.sms_find_passwd_text);
		tipSmscat = getString(R.string.tip_sms_cat);
		checkContent = getString(R.string.checking);
		// Set view
	    messageFindPasswdLayout = (RelativeLayout)findViewById(R.id.messageFindPasswdLayout);
	    emailFindPasswdButton = (Button)findViewById(R.id.emailFindPasswdButton);
	    backButton = (ImageView)findViewById(R.id.backMore);
	    //Loading hint
		checkProgressDialog = new ProgressDialog(this);
		checkProgressDialog.setMessage(checkContent);
		checkProgressDialog.setIndeterminate(false);
		checkProgressDialog.setCancelable(true);
	    
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
			    data.putExtra("strUser", "findPasswd");
				setResult(7, data);
				finish();
			}
		});
		
		messageFindPasswdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check sms_cat is running or not,if OK then send message
				checkProgressDialog.show();
				CheckSMSCatTask checkTask = new CheckSMSCatTask();
				if (11 <= Build.VERSION.SDK_INT) {
					// The task ignores its parameters; the argument only fills the varargs call.
					checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	        	} else {
	        		checkTask.execute(new String[0]);
	        	}
			}
		});
		
		emailFindPasswdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setClass(FindPasswdMethodActivity.this, EmaliFindPasswdActivity.class);  
                startActivityForResult(intent,14);
			}
		});
	}
	
	@Override
	public void onAttachedToWindow() {
		// On these older versions this window type lets the HOME key reach onKeyDown below.
		if (MyMapActivity.versionSdk < 14) { // < 4.0
		    this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(isClickHome) {
		   isClickHome = false;
		   //send a message to reopen the gprs
		   Intent intent = new Intent();   
           intent.setAction("open");   
           sendBroadcast(intent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After the result is set, the call still falls through to super.onKeyDown at the end.
		if ((KeyEvent.KEYCODE_BACK == event.getKeyCode())) {
			Intent data = new Intent();
		    data.putExtra("strUser", "findPasswd");
			setResult(7, data);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			//send a message to close the gprs
			Intent intent = new Intent();   
            intent.setAction("close");   
            sendBroadcast(intent);
			// here jump to desktop
		    Intent i= new Intent(Intent.ACTION_MAIN);   
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		    i.addCategory(Intent.CATEGORY_HOME);    
		    startActivity(i); 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class CheckSMSCatTask extends AsyncTask<String, Integer, String> {
		
		@Override
	    protected String doInBackground(String... params) {
			String strResult = null;
			NetworkResult network=null;
			// The query names the SMS_CAT check, and the whole reply body is the result.
			String url = GlobalVariables.HTTP_URL + GlobalVariables.CHECK_FUNCTION + "?ct=" + "SMS_CAT"+"&act=check"+"&pass="+"YOUR_CHECK_PASS";
			try {
				 network = HttpGetServerData.getHttpURLConnection(url, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

		    // An IOException leaves network null, so null is returned.
		    if(null != network) {
	    		strResult = network.getResult();
	        }
	    	return strResult;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// The dialog is closed before the result is checked, so it also closes when the
	    	// request failed.
	    	if(null != checkProgressDialog) {
	    		checkProgressDialog.cancel();
	    	}
	    	if(null != result) {
	    		// Only the exact text 1 opens the SMS screen; a null result shows nothing, and any
	    		// other text shows the tip toast.
	    		if("1".equals(result)) {
	    			// Open a sms Activity 
	    			Uri smsToUri = Uri.parse("smsto:" + GlobalVariables.TELEPHONE_NUMBER);  
	    			// ACTION_SENDTO with an smsto URI opens a messaging app, and sms_body prefills
	    			// the text.
	    			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
	    			mIntent.putExtra("sms_body", smsContent); 
	    			startActivity(mIntent);
	    		} else {
	    			ShowDialog.toastContent(FindPasswdMethodActivity.this, tipSmscat);
	    		}
	    	}
	    }
	}
}
