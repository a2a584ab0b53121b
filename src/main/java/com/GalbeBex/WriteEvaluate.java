/*
 * An Android screen where the user types feedback and posts it together with the current GPS
 * position. The send button trims the text, checks the network, shows a progress dialog and runs
 * writeEvaluateFuction on a new thread. That thread stores the reply in strResult and posts
 * message 0 (reply) or 1 (none) to handler. handler runs on the UI thread, closes the dialog,
 * parses the reply with FillList and shows a toast. Cancel and Back finish with result code 15.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WriteEvaluate extends Activity {
	
	private EditText contentEditText = null;
	private ImageView cancelButton = null;
	private Button sendButton = null;
	String content = "";
	String name = "";
	String url = "";
	String strName = "";
	String totalEvaluate = "";
	String avgLevel = "";
	String bid = "";
	
	/**
	 * Refreshed from CheckNetwork on every send click.
	 */
	boolean netState = true;
	int id = 0;
	int level = 0;
	int strTemp = 0;
	double starLevel = 0;
	
	Bundle bundle;
	Bitmap BitmapLeft;
	Bitmap BitmapCenter;
	Bitmap BitmapRight;
	Bitmap center;
	Bitmap bitmap = null;
	int screenWidth = 0;
	
    /**
     * Written by the worker thread just before it posts message 0, and read by handler.
     */
    private String strResult = null;
	private Handler handler;
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private boolean isClickHome = false;
    public static final String CLOSE_GPRS ="close";
    
    private ProgressDialog loadingProgressDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 new ThreadPolicy();
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.newevaluate);
		
	
		screenWidth = GlobalVariables.screenWidth;
		
		cancelButton = (ImageView) findViewById(R.id.cancelEvaluate);
		sendButton = (Button) findViewById(R.id.sendEvaluate);
		contentEditText = (EditText) findViewById(R.id.evaluatecontent); 
		
		String loadingText = getString(R.string.submiting);
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		// Cancelable: dismissing the dialog does not stop the request, and its reply is still
		// shown.
		loadingProgressDialog.setCancelable(true);
	 
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("str", "22");
				// Result code 15 with "str" = "22"; the Back key sends the same pair.
				WriteEvaluate.this.setResult(15, intent);
				WriteEvaluate.this.finish();
			}
		});
		
		// Created on the UI thread in onCreate, so handleMessage can touch views; it must exist
		// before any send click starts the worker.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				 if(msg.what == 0){ 
					 if (null != loadingProgressDialog && loadingProgressDialog.isShowing()){
						 loadingProgressDialog.cancel();
					   }
						// If parsing yields no rows, only the dialog is closed and no toast
						// appears.
						list.clear();
						list = FillList.getData(list, strResult, 0);
						if (null != list && list.size()>0) {
							String response = list.get(0).get("response").toString();
							if(response.equals("ok")){
								Toast.makeText(WriteEvaluate.this,getString(R.string.addfeedbaksuccess) , Toast.LENGTH_LONG).show();
								// The input is cleared whether the server accepted the feedback or
								// rejected it.
								contentEditText.setText(""); 
							}else{
								Toast.makeText(WriteEvaluate.this, list.get(0).get("responseResult").toString(), Toast.LENGTH_LONG).show();
								contentEditText.setText("");   
							}
						}	
				}else{
					// No response: the dialog is closed and the failure is shown.
					if (null != loadingProgressDialog && loadingProgressDialog.isShowing()){
						 loadingProgressDialog.cancel();
				    }
					Toast.makeText(WriteEvaluate.this, getString(R.string.noservercheck), Toast.LENGTH_LONG).show();
				 }
			}
		};
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input made only of whitespace counts as empty and shows
				// the field error.
				content = contentEditText.getText().toString().trim();
				netState = CheckNetwork.isNetworkAvailable(WriteEvaluate.this);
				if (!content.equals("")) {
					// When CheckUserInfo.checkString(content, 2) fails, the text is cut with
					// CutString to 500.
					if(!CheckUserInfo.checkString(content, 2)){ 
						content = CutString.getString(content, 500, false);
					}
					// Without a network the request is not started and only a toast is shown.
					if(netState == true){
						loadingProgressDialog.show();
					    Thread thread = new Thread(
								new Runnable() { 
									@Override
									public void run() {
										// The network call runs off the UI thread; its result
										// comes back through handler.
										writeEvaluateFuction();}});
					    thread.start();
					}else{
						Toast.makeText(WriteEvaluate.this,getString(R.string.noservercheck) , Toast.LENGTH_LONG).show();
					}
				
				}else{
					contentEditText.setError(getString(R.string.enterfeedback));
				}
			}	
		});
	}
	private void writeEvaluateFuction() {
		String uriAPI = GlobalVariables.HTTP_URL
				+ GlobalVariables.MIND_FEEDBACK_ADD;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("content", content));
		// Latitude and longitude are read from GpsLocation's static fields at the moment of
		// sending.
		pairs.add(new BasicNameValuePair("lat", "" + GpsLocation.lat));
		pairs.add(new BasicNameValuePair("lng", "" + GpsLocation.lng));
		pairs.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
		 
		// Reset before each request so an earlier reply is never reported again.
		strResult = null;
		NetworkResult http = null;
		try {
			// An IOException is printed and leaves http null, which leads to message 1.
			http = HttpGetServerData.postServerData(uriAPI, pairs,3);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(null != http){
			strResult = http.getResult();
		}
		
		if (null != strResult) { 
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(1);
		} 
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
	public void onAttachedToWindow() {
    	if(14 > MyMapActivity.versionSdk){
    		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG); 	
    	}
		super.onAttachedToWindow(); 
	}
    
    @Override
	protected void onRestart() {
		super.onRestart(); 
		if(isClickHome){
			isClickHome = false;
		    Intent openIntent = new Intent();
		    openIntent.setAction("open");
		    sendBroadcast(openIntent);
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		Intent intent = new Intent();
			intent.putExtra("str", "22");
			WriteEvaluate.this.setResult(15, intent);
			WriteEvaluate.this.finish();
    	}
    	if(keyCode == KeyEvent.KEYCODE_HOME){ 
    		isClickHome = true;
    		Intent closeIntent = new Intent();
    		closeIntent.setAction(WriteEvaluate.CLOSE_GPRS);
		    sendBroadcast(closeIntent);
		    
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
    	// Every key reaching here is reported as handled and super.onKeyDown is never called.
    	return true; 
    }
}
