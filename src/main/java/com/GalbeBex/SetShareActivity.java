/*
 * Lets the user change the sharing mode and the attention flag for one friend, whose id, current
 * mode and flag arrive as the "model", "flag" and "id" extras. The radio buttons, the toggle and
 * their rows only edit the pending copies tempModel and tempFlag. Confirm compares these with the
 * originals and, for each one that differs, starts a request: a plain thread for the flag and an
 * AsyncTask for the mode. Each worker reports back to the UI-thread handler as message 0 or 1. On
 * an "ok" reply, the handler updates the friend's entry in GlobalVariables.friendMapList and
 * finishes with result 27. Pressing Home broadcasts "close", and returning after that broadcasts
 * "open".
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetShareActivity extends Activity {
	private RadioButton radiobuttonShareForever = null;
	private RadioButton radiobuttonShareConfirm = null;
	private ToggleButton attentionToggle = null;
	private Button buttonConfirmSetShare = null;
	private ImageView buttonCancelSetShare = null;
	private String model = null;
	private String id = null;
	/**
	 * Pending mode, "0" or "1", set by the radios and rows; the mode request sends it only when it
	 * differs from model.
	 */
	private String tempModel = "";
	private String flag = "";
	private String tempFlag = "";
	/**
	 * Sent back as the "model" extra of result 27. It stays "cancle" unless a reply with response
	 * "ok" sets it to "sure".
	 */
	private String setModel = "cancle";
	/**
	 * Parsed reply of the latest handled message; each handler case clears it and replaces it.
	 */
	private List<Map<String, Object>> modelList = new ArrayList<Map<String, Object>>();
	private RelativeLayout relativelayoutShareForever = null;
	private RelativeLayout relativelayoutAttention = null;
	private RelativeLayout relativelayoutShareConfirm = null;
	/**
	 * True only when the reply just handled had response "ok"; it decides whether the handler
	 * updates the list and finishes.
	 */
	private boolean isRunBack = false;
	/**
	 * Written on the flag thread before message 0 is sent, then read by the handler on the UI
	 * thread.
	 */
	private String attentionReply = null;
	/**
	 * Written in doInBackground before message 1 is sent, then read by the handler.
	 */
	private String modelReply = null;
	/**
	 * Set by a Home key press so that onRestart knows to send the matching "open" broadcast.
	 */
	private boolean isClickHome = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.setshare);		
		initView();
		Bundle bundle = getIntent().getExtras();
		// The extras must carry "model" and "flag". A missing key gives null, and the equals calls
		// below would then throw.
		model = bundle.getString("model");
		flag = bundle.getString("flag");
		id = bundle.getString("id");
		// The pending copies start equal to the originals, so pressing confirm without any edit
		// only shows the nochange toast.
		tempModel = model;
		tempFlag = flag;
		buttonConfirmSetShare.setOnClickListener(new ClickEvent());
		buttonCancelSetShare.setOnClickListener(new ClickEvent());
		relativelayoutShareForever.setOnClickListener(new ClickEvent());
		relativelayoutShareConfirm.setOnClickListener(new ClickEvent());
		relativelayoutAttention.setOnClickListener(new ClickEvent());
		// Only "0" selects share forever; any other mode value selects the confirm radio.
		if(model.equals("0")){
		    radiobuttonShareForever.setChecked(true);
		    radiobuttonShareConfirm.setChecked(false);
		}else{
			radiobuttonShareConfirm.setChecked(true);
		    radiobuttonShareForever.setChecked(false);
		}
		if(flag.equals("1")){
			attentionToggle.setChecked(true);
		}else{
			attentionToggle.setChecked(false);
		}
		// The listeners are attached after the initial setChecked calls, so the starting state
		// does not fire them.
		radiobuttonShareForever.setOnCheckedChangeListener(new CheckChangeEvent());
		radiobuttonShareConfirm.setOnCheckedChangeListener(new CheckChangeEvent());
		attentionToggle.setOnCheckedChangeListener(new CheckChangeEvent());
	}
	private void initView(){
		relativelayoutShareForever = (RelativeLayout)findViewById(R.id.shareForeverLayout);
		relativelayoutShareConfirm = (RelativeLayout)findViewById(R.id.shareConfirmLayout);
	    relativelayoutAttention = (RelativeLayout)findViewById(R.id.attentionLayout);
		radiobuttonShareForever = (RadioButton)findViewById(R.id.shareForeverRadioButton);
	    radiobuttonShareConfirm = (RadioButton)findViewById(R.id.shareConfirmRadioButton);
		attentionToggle = (ToggleButton)findViewById(R.id.attentionToggle);
		buttonConfirmSetShare = (Button)findViewById(R.id.confirmSetShare);
		buttonCancelSetShare = (ImageView)findViewById(R.id.cancelSetShare);
	}
	@Override
	public void onAttachedToWindow() {
		// Below SDK 14 the window type becomes a keyguard dialog; from 14 up the default type is
		// kept.
		if(14 > MyMapActivity.versionSdk){
		  this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	@Override
	protected void onRestart() 
	{
	   super.onRestart();
	   // Sends "open" only when the stop came from Home, which had sent "close".
	   if(isClickHome){
		   isClickHome = false;
		   Intent intent =new Intent();
		   intent.setAction("open");
		   sendBroadcast(intent);
	   }
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{    
		// Back returns result 27 with the current setModel and finishes, then still falls through
		// to super.onKeyDown.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {    
			Intent data = new Intent();
			data.putExtra("model", setModel);
			setResult(27, data);
			finish();
		}
		// Broadcasts "close", then brings up the home screen as a new task.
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

	private class CheckChangeEvent implements CompoundButton.OnCheckedChangeListener{ 
		/**
		 * The radios keep each other exclusive by hand. Unchecking the other radio fires that
		 * radio's listener in turn, but each branch assigns tempModel after that nested call, so
		 * its own value is the one left.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	    	switch(buttonView.getId()){
	    	  case R.id.shareForeverRadioButton:
	    		  if(radiobuttonShareConfirm.isChecked()){
			        	radiobuttonShareConfirm.setChecked(false);
			      }
	    		  radiobuttonShareForever.setChecked(isChecked);
	    		  tempModel = "0";
	    		  break;
	    	  case R.id.shareConfirmRadioButton:
	    		  if(radiobuttonShareForever.isChecked()){
			        	radiobuttonShareForever.setChecked(false);
			      }
	    		  radiobuttonShareConfirm.setChecked(isChecked);
	    		  tempModel = "1";
	    		  break;
	    	  // tempFlag follows the toggle's state after the change, whether a tap on the toggle
	    	  // or a tap on its row changed it.
	    	  case R.id.attentionToggle:
	    		  if(attentionToggle.isChecked()){
	    			 tempFlag = "1";
	    		  }else{
	    			 tempFlag = "0";
	    		  }
	    		  break;
	    	}
		}
	}
    private class ClickEvent implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.cancelSetShare:
					Intent data = new Intent();
					data.putExtra("model", setModel);
					setResult(27, data);
					finish();
					break;
				case R.id.confirmSetShare:
					// Only a change in the flag or the mode sends anything. With neither changed,
					// the screen stays open and only shows a toast.
					if(tempFlag.equals(flag)&&tempModel.equals(model)){
				    	   ShowDialog.toastContent(SetShareActivity.this,getString(R.string.nochange));
				    }else{
						if(!tempFlag.equals("")
							&&!tempFlag.equals(flag)
							){
							attentionFriendThread mAttentionFriendThread = new attentionFriendThread(tempFlag,GlobalVariables.HTTP_URL);
							// The request runs on its own thread; its message 0 and the model
							// task's message 1 may arrive in either order.
							mAttentionFriendThread.start();
						}
						// The mode request starts only when the pending mode differs and is not
						// empty; it runs at the same time as the flag thread.
						if(!tempModel.equals(model)&&!tempModel.equals("")){	
							String strTemp = GlobalVariables.HTTP_URL;
							setInfoThreadTask mSetInfoThreadTask = new setInfoThreadTask();
							// From API 11, plain execute runs AsyncTasks one after another on one
							// thread. The thread pool lets this task run without waiting behind
							// other tasks.
							if(11 <= android.os.Build.VERSION.SDK_INT){
								mSetInfoThreadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strTemp);
					    	}else{
					    		mSetInfoThreadTask.execute(strTemp);
					    	}
						}
					}
					break;
				// Tapping the row behaves like tapping its radio; the setChecked calls also fire
				// CheckChangeEvent.
				case R.id.shareForeverLayout:
					  if(radiobuttonShareConfirm.isChecked()){
						  radiobuttonShareConfirm.setChecked(false);
					  }
					  if(!radiobuttonShareForever.isChecked()){
						  radiobuttonShareForever.setChecked(true);
					  }
					  tempModel = "0";
					  break;
				case R.id.shareConfirmLayout:
					   if(radiobuttonShareForever.isChecked()){
						   radiobuttonShareForever.setChecked(false);
					   }
					   if(!radiobuttonShareConfirm.isChecked()){
						   radiobuttonShareConfirm.setChecked(true);
					   }
					   tempModel = "1";
					   break;
				// Flipping the toggle here fires CheckChangeEvent, and that sets tempFlag.
				case R.id.attentionLayout:
					   if(attentionToggle.isChecked()){
						  attentionToggle.setChecked(false);
					   }else{
						  attentionToggle.setChecked(true);
					   }
					   break;
			}
		}	
	}

	public class setInfoThreadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... param) {
			// Posts to GlobalVariables.HTTP_URL + GlobalVariables.FRIEND.
			String strUrl = param[0] + GlobalVariables.FRIEND ;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The request kind follows the original mode, not the new one. From "0" it sends
			// act=model, and from "1" it sends act=req_model. Any other number adds no act
			// parameter, and a non-number throws NumberFormatException.
			int n = Integer.parseInt(model);
            switch(n){
            case 0: 
            	  params.add(new BasicNameValuePair("act", "model"));
        		  params.add(new BasicNameValuePair("fid", id));
        		  params.add(new BasicNameValuePair("model", tempModel));
            	  break;
            case 1:
            	  params.add(new BasicNameValuePair("act", "req_model"));
        		  params.add(new BasicNameValuePair("fid", id));
        		  params.add(new BasicNameValuePair("req_model", tempModel));
            	  break;
            }
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			modelReply = null;
			NetworkResult ret = null;
			try {
				ret = HttpGetServerData.postServerData(strUrl, params, 3);
			} catch (IOException e) {
				e.printStackTrace();
			}		
			if (ret != null) {		 
				modelReply = ret.getResult();
			}
			// Without a reply no message is sent, so the handler never runs and the screen stays
			// as it is.
			if(modelReply!=null){
				handle.sendEmptyMessage(1);
			}
		return modelReply;				
		}
		/**
		 * The result is handled through handler message 1, so nothing is done here.
		 */
		@Override
		protected void onPostExecute(String result) {

		}
	}
	/**
	 * Posts act=olalert with the friend id and ola set to the new flag, then sends message 0 when
	 * a reply arrives.
	 */
	public class attentionFriendThread extends Thread{
		private String strFlag;
		private String strTemp;
		public attentionFriendThread(String flag,String address){
			strFlag=flag;
			strTemp=address;
		}
		public void run(){			
			String strUrl;
			strUrl = strTemp + GlobalVariables.FRIEND ;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("act", "olalert"));
			params.add(new BasicNameValuePair("fid", id));
			params.add(new BasicNameValuePair("ola", strFlag));
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			attentionReply = null;
			NetworkResult ret = null;
			try {
				ret = HttpGetServerData.postServerData(strUrl, params, 3);
			} catch (IOException e) {
				e.printStackTrace();
			}		
			if (ret != null) {		 
				attentionReply = ret.getResult();
			}
           if(attentionReply!=null){
        	  handle.sendEmptyMessage(0);
           }
		}
	}	
	 /**
	  * Created along with the activity, on the UI thread, so handleMessage runs there and may
	  * touch views and finish the activity.
	  */
	 Handler handle=new Handler(){
    	public void handleMessage(Message msg){
    	     switch(msg.what){
    	       case 0:
    	          modelList.clear();
    			  modelList = FillList.getData(modelList, attentionReply, 0);
    			  // As in case 1, only a "response" of "ok" counts as success. isRunBack is
    			  // cleared first, so it tells of this reply alone, not of an earlier one.
    			  isRunBack = false;
    			  if(modelList.size()>0){
    				  // The first entry's responseResult is shown as a toast for any reply, not
    				  // only an "ok" one.
    				  String strResult=modelList.get(0).get("responseResult").toString();
      			      Toast.makeText(SetShareActivity.this, strResult,Toast.LENGTH_LONG).show();
      			      if(modelList.get(0).get("response").toString().equals("ok")){
      			    	  setModel = "sure";
      			    	  isRunBack = true;
      			      }
    			  }
    			  if(isRunBack){
    				  // Records the new flag on the first entry whose "id" matches the friend id.
    				  // Entries without an id are skipped.
    				  if(!GlobalVariables.friendMapList.isEmpty()){
    					  for(int i = 0;i < GlobalVariables.friendMapList.size();i ++){
    						  if(GlobalVariables.friendMapList.get(i).get("id")!=null&&
    							   id.equals((GlobalVariables.friendMapList.get(i)).get("id").toString())){
    							   GlobalVariables.friendMapList.get(i).put("attentionFlag", tempFlag);
    		    		           break;
    		    	          }
    					  }
    		    	 }	
    			  	 // Finishing here means that, if both requests were sent, the first "ok" reply
    			  	 // closes the screen.
    			  	 Intent data = new Intent();
    			  	 setModel = "sure";
      			  	 data.putExtra("model", setModel);
      			 	 setResult(27, data);
     				 finish();
    			  }
    			  break;
    	       case 1:
    		      modelList.clear();
    		      modelList = FillList.getData(modelList,modelReply, 0);
    		      isRunBack = false;
    		      if(!modelList.isEmpty()&&modelList.size()>0){
    			     String strResponse = modelList.get(0).get("response").toString();
    			     String strResult=modelList.get(0).get("responseResult").toString();
    			     if(strResponse.equals("ok")){
    				    Toast.makeText(SetShareActivity.this, strResult,Toast.LENGTH_LONG).show();
    				    isRunBack = true;
    			     }else{
    				    Toast.makeText(SetShareActivity.this, strResult,Toast.LENGTH_LONG).show();
    			     }
    		      }
    			  if(isRunBack){
    				  // Only a friend whose original mode was "0" gets "model" set to "1" in the
    				  // shared list. From "1" the request was req_model, and the list is left
    				  // unchanged.
    				  if(model.equals("0")){
	    				  if(!GlobalVariables.friendMapList.isEmpty()){
	    					  for(int i = 0;i < GlobalVariables.friendMapList.size();i ++){
	    						  if(GlobalVariables.friendMapList.get(i).get("id")!=null&&
	    							   id.equals((GlobalVariables.friendMapList.get(i)).get("id").toString())){
	    							   GlobalVariables.friendMapList.get(i).put("model", "1");
	    		    		           break;
	    		    	          }
	    					  }
	    		    	 }
    				  }
      			  	  Intent data = new Intent();
      			  	  setModel = "sure";
      			  	  data.putExtra("model", setModel);
      			 	  setResult(27, data);
     				  finish();
    			  }
    			  break;
    	     }
    	}
	};
}
