/*
 * Edits the remark for a friend, using the id and remark passed as extras. The submit button runs
 * SetRemarkTask off the UI thread to post fid, nickname and language. onPostExecute parses the
 * reply; on "ok" it returns the new remark with result code 26 and finishes. It then writes the
 * remark into the matching entries of FillList.mShareList and FillList.friendList. Cancel and back
 * also return 26, with remark "error".
 */
package com.GalbeBex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class SetRemark extends Activity
{
    private boolean isClickHome             = false;
	private String strRemark                = null;
	private String id                       = null;
	private Button setRemark                = null;
	/**
	 * Text from the latest submit; read by the background task as "nickname" and written into the
	 * shared lists on success.
	 */
	private String strContent               = null;
	private ImageView cancelButton          = null;
	private EditText myEditText             = null;
	/**
	 * Reused on each request and cleared at the start of doInBackground, so parameters never pile
	 * up.
	 */
	private List<NameValuePair> myParams    = new ArrayList<NameValuePair>();
	private List<Map<String, Object>> list  = new ArrayList<Map<String, Object>>();
	private boolean isSetRemark             = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		new ThreadPolicy();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.setremark);		
		// The launching intent must carry extras, and id must be non-null, because onPostExecute
		// calls id.equals.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		strRemark = bundle.getString("remark");
		initView();
		myEditText.setText(strRemark);
		myEditText.clearFocus();
		myEditText.requestFocus();	
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// Cancel returns the same code 26 as success, so the caller must check for the
				// "error" remark to tell them apart.
				Intent data = new Intent();	
				data.putExtra("remark","error");
				setResult(26, data);
				finish();
			}		
		});		
		setRemark.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// isSetRemark is set when the task is started and cleared in onPostExecute. While
				// it is set, taps are ignored.
				if(!isSetRemark)
				{
					// Not trimmed, so a remark made only of spaces counts as non-empty and is
					// sent.
					strContent = myEditText.getText().toString();
					if(strContent.length() > 0)//设置备注时，输入的数据不为空串
					{
						isSetRemark = true;
						SetRemarkTask remarkTask = new SetRemarkTask();
						// From Honeycomb on, the task runs on the thread pool executor instead of
						// the default serial one; the base URL arrives as params[0].
						if(Build.VERSION_CODES.HONEYCOMB<=android.os.Build.VERSION.SDK_INT)
						{
							remarkTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, GlobalVariables.HTTP_URL);
						}
						else
						{
							remarkTask.execute(GlobalVariables.HTTP_URL);
						}	 
					}
					else
					{
						Toast.makeText(SetRemark.this, getString(R.string.contentnull), Toast.LENGTH_LONG).show();
					}
				}		
			}	
		});
	}
	
    public class SetRemarkTask extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Stays null when the post throws or returns no result; onPostExecute then does
			// nothing beyond clearing the flag.
			String strResult = null;
			myParams.clear();
			myParams.add(new BasicNameValuePair("fid",id));
			myParams.add(new BasicNameValuePair("nickname",strContent));
			myParams.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			String url = params[0] + GlobalVariables.MODIFY_REMARK_URL;
			NetworkResult network = null;
			try 
			{
				network = HttpGetServerData.postServerData(url , myParams ,3);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}	
			if(network != null)
	    	{
	    		strResult = network.getResult();
	    	}			
			return strResult;	
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// Cleared before any check, so a failed or empty reply also lets the user tap submit
			// again.
			isSetRemark = false;
			if(result != null)
			{
				list.clear();				
				list = FillList.getData(list, result, 4);
				// Needs at least two entries: "response" comes from the first and "responseResult"
				// from the second; with fewer, nothing is shown.
				if(1 < list.size())
				{
					String strResponse = list.get(0).get("response").toString();
					String strResponseResult = list.get(1).get("responseResult").toString();
					if(strResponse.equals("ok"))
					{
						int size = FillList.mShareList.size();
						int length = FillList.friendList.size();
						Toast.makeText(SetRemark.this, strResponseResult, Toast.LENGTH_SHORT).show();
						Intent data = new Intent();	
					    data.putExtra("remark",strContent);
						setResult(26, data);
						// finish() only schedules the close, so the list updates below still run
						// in this callback.
						finish();
						// Only the first share entry whose "muid" equals id is renamed.
						for(int i =0;i<size;i++)
						{
							String muid = FillList.mShareList.get(i).get("muid").toString();
							if(id.equals(muid))
							{
								FillList.mShareList.get(i).put("name", strContent);				
								break;
							}											
						}
						// Each friend entry's "statue" selects its id and name keys; the method
						// returns after the first match.
						for(int j=0;j<length;j++)
						{
							String state = FillList.friendList.get(j).get("statue").toString();
							if("online".equals(state))
							{
								String strId = FillList.friendList.get(j).get("onlineId").toString();
								if(id.equals(strId))
								{
									FillList.friendList.get(j).put("onlinefnn", strContent);
									return;
								}
							}
							else if("shareLocationInfo".equals(state))
							{
								String strId = FillList.friendList.get(j).get("shareLocationId").toString();
								if(id.equals(strId))
								{
									FillList.friendList.get(j).put("shareLocationFnn", strContent);
									return;
								}
							}
							else
							{
								// String.valueOf turns a missing id into the string "null" instead
								// of throwing, so such entries just fail to match.
								String strId = String.valueOf(FillList.friendList.get(j).get("offlineId")); // temporary friends have none
								if(id.equals(strId))
								{
									FillList.friendList.get(j).put("offlinefnn", strContent);
									return;
								}
							}							
						}
					}
					else
					{
						Toast.makeText(SetRemark.this, strResponseResult, Toast.LENGTH_SHORT).show();
					}						
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{	
		// Back returns 26 with remark "error", the same as the cancel image.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
		{
			Intent data = new Intent();	
	    	data.putExtra("remark","error");
	    	setResult(26, data);
			finish();
		}	
		if( keyCode == KeyEvent.KEYCODE_HOME )
		{
	        // Records the home press so onRestart sends "open" after this "close" broadcast.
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
	
	@SuppressLint("InlinedApi") 
	@Override
	public void onAttachedToWindow()
	{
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

	public void initView()
	{
		cancelButton = (ImageView) findViewById(R.id.cancelRemark);
		setRemark    = (Button) findViewById(R.id.ensure);
		myEditText   = (EditText) findViewById(R.id.myEditText);
	}
}
