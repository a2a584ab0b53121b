/*
 * An Android screen that lists the entries of the shared static list
 * MateAddressBook.newAddressBook and sends a friend request for the entry whose button is tapped.
 * onCreate sizes the adapter from that list. If the list is empty, it first adds a placeholder
 * whose number and name are both the string "null", so a single notice row appears. A tapped
 * button starts tellFriendTask with the entry's id; the task posts it in the background and then
 * parses the reply with FillList on the UI thread. On "ok" the activity finishes with result code
 * 19 and "operate" set to "yes"; cancel and Back finish with code 19 and "no".
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WhoUserFindFriend extends Activity {
	
	private ImageView cancelAddFriend = null;
	/**
	 * The adapter's count is set once in onCreate; getCount returns that copy and does not follow
	 * later changes to the shared list.
	 */
	MyAdapter adapter = new MyAdapter();
	private ListView myListView = null;
	List<Map<String, Object>> addressBook = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> newAddressBook = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the parsed server reply; it is cleared and replaced each time a request finishes.
	 */
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
	/**
	 * Set when Home is pressed and reset in onRestart, so "open" is broadcast once per Home press.
	 */
	private boolean isClickHome = false;
	public static final String CLOSE_GPRS ="close";
	public static final String COLUMN_USER ="user";
	private String strShownText = null; 
	private String buttonText = ""; 
	private String noticeText= ""; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whouserfriend);
		
		// Must run before the listener is attached below, otherwise cancelAddFriend is still null.
		this.initView();
		
		// These strings are loaded once here and read by every getView call and by the task's
		// failure toast.
		buttonText = getString(R.string.addfriendtext);
		noticeText = getString(R.string.tipmessage4);
		
		strShownText = getString(R.string.servernoreply);
		
		cancelAddFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				Intent intent = new Intent();
				intent.putExtra("operate", "no");
				// Result code 19 with "operate" = "no" reports that nothing was added; the Back
				// key sends the same pair.
				WhoUserFindFriend.this.setResult(19, intent);
				WhoUserFindFriend.this.finish();
			}
		});
		
		// The list is static and shared, so the placeholder added below goes into that list itself
		// and stays there after this screen closes.
		int size = MateAddressBook.newAddressBook.size(); 
		if(size > 0){
			adapter.count = size;
			myListView.setAdapter(adapter);
		}else{
			// Both values are the literal "null" so getView can recognise the placeholder; with an
			// empty list the count becomes 1 and one notice row is shown.
			Map<String, Object> mp = new HashMap<String, Object>();
			mp.put("number", "null");
			mp.put("name", "null");
			MateAddressBook.newAddressBook.add(mp);
			adapter.count = MateAddressBook.newAddressBook.size();
			myListView.setAdapter(adapter);  //设置填充器
		}
	}
	
	
    @Override
	public void onAttachedToWindow() {
    	// Below SDK 14 (per MyMapActivity.versionSdk) the window type is changed before super
    	// attaches it.
    	if(14 > MyMapActivity.versionSdk){
    		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG); 	
    	}
		super.onAttachedToWindow(); 
	}
    
    @Override
   	protected void onRestart() {
   		super.onRestart();
   		// Only a return after a Home press re-sends "open"; other restarts do nothing extra.
   		if(isClickHome){
   			isClickHome = false;
   		    Intent startGPRS = new Intent();
   		    startGPRS.setAction("open");
		    sendBroadcast(startGPRS);
   		}
   	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is tested through event.getKeyCode(), Home through keyCode; in both cases the event
    	// still goes on to super.onKeyDown.
    	if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
			Intent intent = new Intent();
			intent.putExtra("operate", "no");
			WhoUserFindFriend.this.setResult(19, intent);
			WhoUserFindFriend.this.finish();
		}
    	if(keyCode == KeyEvent.KEYCODE_HOME){
    		isClickHome = true;
    		// Broadcasts "close" first, then brings up the home screen in a new task.
    		Intent closeGPRS = new Intent();
    		closeGPRS.setAction(WhoUserFindFriend.CLOSE_GPRS);
		    sendBroadcast(closeGPRS);
    		
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
    	}
		return super.onKeyDown(keyCode, event);
    }
    
    
    public void initView(){
		myListView = (ListView)findViewById(R.id.myListView);
		cancelAddFriend = (ImageView)findViewById(R.id.canceluserfriend);
    }
    
    
	/**
	 * MyAdapter 继承BaseAdapter
	 */
	public class MyAdapter extends BaseAdapter{
		int count = 0;
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row's map; getItemId does the same.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) { 
			ViewHolder holder = null;
			// A new row inflates its views once and stores them in a ViewHolder tag; a recycled
			// row reuses the holder, so every branch below must set visibility explicitly.
			if(convertView == null){ 
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.userfriendlistview, null);
				holder.name = (TextView) convertView.findViewById(R.id.whousername);
				holder.number = (TextView) convertView.findViewById(R.id.number); 
				holder.myLinearLayout = (LinearLayout) convertView.findViewById(R.id.nofitlayout);
				holder.tellFriend = (Button)convertView.findViewById(R.id.tellfriend);
				holder.notice = (TextView) convertView.findViewById(R.id.notice);  
				convertView.setTag(holder);// 给View添加一个格外的数据  
			}else{
				holder = (ViewHolder) convertView.getTag();// 把ViewHolder重新取出来复用  
			}
			
			// Positions at or past the shared list's current size skip binding and return the view
			// as it is.
			if(position < MateAddressBook.newAddressBook.size()){
				// The "number" value is converted without a null check; "name" may be absent and
				// then stays empty.
				final String number = MateAddressBook.newAddressBook.get(position).get("number").toString();  
			    String name = "";
			    if(MateAddressBook.newAddressBook.get(position).get("name") != null){
				  name = MateAddressBook.newAddressBook.get(position).get("name").toString();
			    }
			   // Placeholder row: only the notice layout is shown, and it carries the loaded
			   // notice text.
			   if(number.equals("null") && name.equals("null")){
				   holder.myLinearLayout.setVisibility(View.VISIBLE);
				   holder.number.setVisibility(View.GONE);
				   holder.name.setVisibility(View.GONE);
				   holder.tellFriend.setVisibility(View.GONE);
				   holder.notice.setText(noticeText);
			   }else{
				  // The id is captured as final so the click listener can send it later.
				  final String id = MateAddressBook.newAddressBook.get(position).get("id").toString();
				  // Entries whose number is "0" get no text or click listener; their name, number
				  // and button are hidden, so a recycled view shows nothing of another contact.
				  if(!number.equals("0")){
					 holder.number.setVisibility(View.VISIBLE); 
					 holder.tellFriend.setVisibility(View.VISIBLE);
					 holder.name.setVisibility(View.VISIBLE);
					 // A stored name of literally "null" is shown as blank.
					 if(name.equals("null")){
						 name = "";
					 } 
					 holder.name.setText(name);
					 holder.number.setText(number);
					 holder.tellFriend.setText(buttonText);
					 // A new listener replaces any earlier one, so a recycled button always sends
					 // this row's id.
					 holder.tellFriend.setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 tellFriendTask task = new tellFriendTask();
							 // From SDK 11 on, execute() runs tasks one at a time; the thread-pool
							 // executor lets requests from several taps run side by side.
							 if(11 <= Build.VERSION.SDK_INT){
								  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
							  }else{ 
								  task.execute(id);
							  }
							}
					 });
				   }else{
					 holder.number.setVisibility(View.GONE);
					 holder.name.setVisibility(View.GONE);
					 holder.tellFriend.setVisibility(View.GONE);
				   }
			   }
			}
			return convertView;
		}
	}
	
	
	/**
	 * View控件集合类
	 *         优化的另一种方案   减少对findViewById()方法的查找次数
	 */
	public final class ViewHolder{ 
		public TextView name ;
		public TextView number ;
		public Button tellFriend ; 
		public LinearLayout myLinearLayout; 
		public TextView notice ;
	}
    
    /**
     * 请求添加好友类
     */
    public class tellFriendTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Posts "fid" (the entry id) and "hl" (the language tag); the helper's third argument
			// is passed as it stands.
			String uriAPI =GlobalVariables.HTTP_URL + GlobalVariables.REQUEST_WHO_FRIEND;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("fid",params[0]));
			pairs.add(new BasicNameValuePair("hl",GlobalVariables.languageTag));
			
			String strAddFriend = null;
		    NetworkResult http = null;
			try {
				// An IOException is only printed, so http stays null and null is returned, which
				// onPostExecute shows as strShownText.
				http = HttpGetServerData.postServerData(uriAPI,pairs,3);
			} catch (IOException e) {
			    e.printStackTrace();
			}    
			if(null != http){
				strAddFriend = http.getResult();
			}
			return strAddFriend;
		}

		@Override
		protected void onPostExecute(String result) {
			if(null != result){ 
				friendList.clear();
				// The first parsed map is expected to carry "response" and "responseResult"; an
				// empty parse shows nothing.
				friendList = FillList.getData(friendList, result, 0);
				if (null != friendList && friendList.size()>0) {
					String response = friendList.get(0).get("response").toString();
					String resultText = friendList.get(0).get("responseResult").toString();
					// "ok" shows the server text and finishes with "operate" = "yes"; any other
					// response shows the text and keeps the screen open.
					if (response.equals("ok")) { 
						Toast.makeText(WhoUserFindFriend.this, resultText, Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						intent.putExtra("operate", "yes");
						WhoUserFindFriend.this.setResult(19, intent);
						WhoUserFindFriend.this.finish();
					}else{
						Toast.makeText(WhoUserFindFriend.this, resultText, Toast.LENGTH_LONG).show();
					}
				}
			}else{
				Toast.makeText(WhoUserFindFriend.this, strShownText, Toast.LENGTH_SHORT).show();
			}
		}
    }
}
