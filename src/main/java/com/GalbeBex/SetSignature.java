/*
 * Edits the user's personal signature, limited to 30 characters, starting from the stored
 * GlobalVariables.pst. A counter shows the characters left as the text changes. Confirm trims the
 * text, shows a progress dialog and sends the signature as a GET query from a worker thread. The
 * worker reports to a UI-thread handler: message 0 carries the reply, and message 1 means no reply
 * and only dismisses the dialog. An "ok" reply stores the new signature and finishes with result
 * 26. The cancel image finishes with result 13.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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

public class SetSignature extends Activity{
	private ImageView cancelSetSignature =null;
	private Button ensure=null;
	private EditText signatureContent;
	private TextView textSize=null;
	private String strContent="";
	private String url="";
	private String strSetSignature="";
	private Handler handler=null;
	/**
	 * Parsed reply; index 0 holds "response" and index 1 holds "responseResult".
	 */
	List<Map<String, Object>> signatureList = new ArrayList<Map<String, Object>>();
	private boolean isClickHome = false;
	private ProgressDialog loadingProgressDialog = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.setsignature);
		initView();
		if(!"".equals(GlobalVariables.pst)){
			signatureContent.setText(GlobalVariables.pst);
		}
		// The filter is added after the pre-fill, so it limits later input only; text already set
		// is kept as it is.
		signatureContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		signatureContent.clearFocus();
		signatureContent.requestFocus();
		// With empty text the counter keeps the text set by the layout.
		int contentLength = signatureContent.getText().length();
		if(contentLength > 0){
			textSize.setText(""+(30 - contentLength));
		}

		/*****监控字符的变化*****/
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textCountSet();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textCountSet();
			}
			public void afterTextChanged(Editable s) {
				textCountSet();
			}
		};
		signatureContent.addTextChangedListener(watcher);
		cancelSetSignature.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View view){
				 Intent data = new Intent();
				 // The cancel image returns result 13 with "str" set to "26".
				 data.putExtra("str", "26");
				 setResult(13,data);
				 finish();
			}
		});
		// Built on the UI thread before the ensure listener is attached, so it exists before any
		// worker thread can post to it.
		handler=new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == 0){
					if(loadingProgressDialog != null){
						if(loadingProgressDialog.isShowing()){
							loadingProgressDialog.cancel();
						}
					}
				    signatureList.clear();									
					// A reply is acted on only when it parses into at least two entries. Otherwise
					// the dialog is closed and nothing is shown.
					signatureList = FillList.getData(signatureList,strSetSignature, 4);
					if(1 < signatureList.size()){
						String resultTip = signatureList.get(1).get("responseResult").toString();
						String responseStr = signatureList.get(0).get("response").toString();
						if(responseStr.equals("ok")){
							// Hiding the keyboard uses the focused view's token, so it relies on
							// getCurrentFocus returning a view.
							InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			  	            if (m.isActive()){ 
			  	         	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			  	         	    imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			  	            }
			  	            Toast.makeText(SetSignature.this,""+resultTip, Toast.LENGTH_LONG).show();
			  	            // Stores the trimmed text, not the encoded form that was sent.
			  	            GlobalVariables.setPst(strContent);
			  	            Intent data = new Intent();
			  	            data.putExtra("str", "26");
		  	                setResult(26,data);
		  	              	finish();
						}else{
							Toast.makeText(SetSignature.this,""+resultTip, Toast.LENGTH_LONG).show();
						}
					}
				}else if(1 == msg.what){
					if(loadingProgressDialog != null){
						if(loadingProgressDialog.isShowing()){
							loadingProgressDialog.cancel();
						}
					}
				}
			}
		};
		String loadingText = getString(R.string.submiting);
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		// Cancelable means Back can close the dialog while the request goes on; its reply is still
		// handled when it arrives.
		loadingProgressDialog.setCancelable(true);
		ensure.setOnClickListener(new View.OnClickListener() {      
			public void onClick(View view) {
				// Text is trimmed first, so text made only of spaces counts as empty and nothing
				// is sent.
				strContent = signatureContent.getText().toString().trim();
		        if("".equals(strContent)){
		        	Toast.makeText(SetSignature.this, getString(R.string.contentnull),Toast.LENGTH_LONG).show();
		       	}else{
		       		loadingProgressDialog.show();
		       	    Thread th = new Thread(new Runnable() {
				    	@Override
				    	public void run() {
				    		setSignatureFuction();
				    	}
				    });
		       	    th.start();
		       	 	th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					    @Override
					    public void uncaughtException(Thread thread, Throwable ex) {
					    
					    }
		       	 	});
		         }
			}
		 });
	}
	
	/**
	 * Shows 30 minus the length, for example 30 - 12 = 18 left. Past 30 it shows the limit toast
	 * and leaves the counter unchanged.
	 */
	private void textCountSet(){
		String textContent = signatureContent.getText().toString();
		int currentLength = textContent.length();
		if(30 < currentLength){
			Toast.makeText(SetSignature.this, getString(R.string.limit30), Toast.LENGTH_SHORT).show();
		}else{
			textSize.setText(""+(30 - currentLength));
		}
	}
	private void setSignatureFuction(){
		// The text is passed through replaceSpecialCharacter before it is placed in the query
		// string.
		String content = HttpGetServerData.replaceSpecialCharacter(strContent);
		url = GlobalVariables.HTTP_URL+"user_set_personal_signature2_63.php?personal_signature="+content+"&hl="+GlobalVariables.languageTag;
		// Reset before the request, so a failed call leaves null and leads to message 1.
		strSetSignature=null;
		NetworkResult ret = null;
		try {
			ret = HttpGetServerData.getHttpURLConnection(url,0);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		if (ret != null) {	
			strSetSignature = ret.getResult();
		}
		if(strSetSignature!=null){
			handler.sendEmptyMessage(0);
		}else{
			handler.sendEmptyMessage(1);
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{    
		// Back returns result 13 with an empty Intent, unlike the cancel image, which adds "str".
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {    
			 Intent data = new Intent();
			 setResult(13,data);
			 finish();
		}
		// Same Home handling as the share screen: broadcast "close", then start the home screen.
		if (keyCode == KeyEvent.KEYCODE_HOME){
		   isClickHome = true;
           Intent intent =new Intent();
           intent.setAction("close");
           sendBroadcast(intent);
		   Intent i = new Intent(Intent.ACTION_MAIN);   
		   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   i.addCategory(Intent.CATEGORY_HOME);
		   startActivity(i); 
		}
		return super.onKeyDown(keyCode, event);
	}
	public void onAttachedToWindow() {
		if(14 > MyMapActivity.versionSdk){
		 this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	@Override
	protected void onRestart() 
	{
       super.onRestart();
       // Sends "open" only after a Home press set the flag.
       if(isClickHome){
    	   isClickHome = false;
    	   Intent intent =new Intent();
    	   intent.setAction("open");
    	   sendBroadcast(intent);
       }
	}
	public void initView() {
		cancelSetSignature = (ImageView)findViewById(R.id.cancelSetSignature);
		ensure = (Button)findViewById(R.id.ensure);
		signatureContent = (EditText)findViewById(R.id.signatureEditText);
		textSize = (TextView)findViewById(R.id.textViewSize);
	}
}
