/*
 * Shows a help page in a WebView, with a progress dialog that stays up until the page reports full
 * progress. The page URL is built from GlobalVariables.HTTP_URL, the OS release and
 * GlobalVariables.languageTag. The cancel button and the back key both finish the activity with
 * result code 9, and the back key also adds a strUser extra. Pressing home sets isClickHome,
 * broadcasts "close" and opens the home screen; the next onRestart clears the flag and broadcasts
 * "open".
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Instructions extends Activity{
	private WebView mWebView;
	private ImageView cancelButton = null;
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	public static final String CLOSE_GPRS = "close";
	/**
	 * Set only by the home-key branch of onKeyDown and cleared in onRestart, so each home press
	 * yields at most one "open" broadcast.
	 */
	private boolean isClickHome = false;	
	public static final String COLUMN_USER = "user";
	List<Map<String,Object>> friendList =  new ArrayList<Map<String,Object>>();
	private ProgressDialog checkProgressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.instructions);
		// This must run before the click listener below is set, because it assigns
		// cancelButton.
		initView();
		String loading = getString(R.string.loading);
		mWebView =  (WebView) findViewById(R.id.mywebview);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.requestFocus();
		// Pages load with JavaScript off and with no saved passwords or form data, while zoom
		// controls stay available.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient());
		checkProgressDialog = new ProgressDialog(this);
        checkProgressDialog.setMessage(loading);
        checkProgressDialog.setIndeterminate(false);
        // Cancelable, so the user can dismiss the dialog before the page reaches 100 percent.
        checkProgressDialog.setCancelable(true);
        checkProgressDialog.show();
 
		// run() is called directly, so no new thread starts and loadUrl is issued here on the UI
		// thread.
		webThread thread = new webThread();
	    thread.run();		
		
		mWebView.setWebChromeClient(new MyWebChromeClient());
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				Intent data= new Intent(); 
				// Result code 9 with no extras; the back key sends the same code but adds strUser.
				setResult(9,data );
				finish();
			}
		});
		
	}
	
	@Override
    public void onAttachedToWindow()
    {
        // Only below SDK 14, as read from MyMapActivity.versionSdk, does the window get the
        // keyguard-dialog type; on later versions the default type stays.
        if(14>MyMapActivity.versionSdk)
         this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);//2009
        super.onAttachedToWindow();
    }	
	
    @Override
    protected void onRestart() {
        super.onRestart();
        if(isClickHome)
        {
        	isClickHome=false;
        	Intent intent = new Intent();
        	intent.setAction("open");
            sendBroadcast(intent);
        }
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
			Intent data= new Intent(); 
			data.putExtra("strUser", "addFriend");
			setResult(9,data );
			finish();			
		}
		if(keyCode==KeyEvent.KEYCODE_HOME){
		isClickHome = true;
		Intent intent = new Intent();
		intent.setAction(CLOSE_GPRS);
		sendBroadcast(intent);		
		Intent i= new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		}		
		// Both key branches still fall through to the default key handling, and its result is
		// returned.
		return super.onKeyDown(keyCode, event);
	}		
	
	public  void initView() {
		cancelButton = (ImageView) findViewById(R.id.cancelAddFriend);
		mWebView =  (WebView) findViewById(R.id.mywebview);
	}
	public class webThread extends Thread {
		public webThread(){
			
		}
		@Override
		public void run() {
			// Query values are appended without URL encoding, and sv is fixed at 2.2.
			String stUrl = GlobalVariables.HTTP_URL + "faq2_5.php?sv=2.2&os="+Build.VERSION.RELEASE+"&hl="+GlobalVariables.languageTag;
			mWebView.loadUrl(stUrl);
		}
	}
	class MyWebChromeClient extends WebChromeClient {
		  @Override
		  public void onProgressChanged(WebView view, int newProgress) {
		     // The dialog is dismissed only at exactly 100; lower progress values leave it
		     // showing.
		     if(100 == newProgress){
		    	 if(null != checkProgressDialog){
		    		 checkProgressDialog.cancel(); 
		    	 }
		     }
		     super.onProgressChanged(view, newProgress);
		  }
		}        			
}
