/*
 * Runs a one-to-one chat screen. It sends text over an XMPP chat on the shared ConnectionService
 * connection, and takes incoming messages from a "chatMessage" broadcast, which it passes to the
 * Handler. Both directions are stored in the local message database, and older history is paged
 * back twenty rows at a time through a header button. tempList mirrors the stored rows
 * newest-first, while list holds the shown rows oldest-first; getData rebuilds list from tempList
 * and MyAdapter draws list. Edit mode shows check boxes whose chosen chat ids collect in the
 * static deleteList until a delete button removes them. Leaving returns result 17 or 16 depending
 * on flag, sometimes carrying a shared place to open.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;

public class ChatActivity extends Activity {
	
	public static final String OPPASS = "oppass";
	/**
	 * Preference key under which onCreate reads the logged-in user's name from the "contacts"
	 * SharedPreferencesHelper; that name keys every database query here.
	 */
	public static final String OPUSER = "opuser";
	
	/**
	 * Filled from R.string.dateinfoinvalid in onCreate and shown by openSharedPlace when a shared
	 * place id is no longer in the share list.
	 */
	private static String dateTip = "";
	
	private Button sendMessageButton = null, editRecord = null, deleteRecordButton = null, deleteAllRecordButton = null;
	private TextView chatName = null;
	private ImageView cancelChat = null;
	private Chat newChat;			  // 获取Chat的类
	private EditText chatContent = null;  // 消息内容
	private ListView chatListView = null; // 用于显示聊天的具体内容
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
	
	private String loginName;
	private String strContent;
	private String name, account;
	/**
	 * id is the friend id sent as "fid" by NoticeTask; flag picks the result code (17 when "0",
	 * otherwise 16) and, when not "0", the home-style back icon.
	 */
	private String id, flag = "";
	private String editButtonText = "";
	private String friendUrl = "";
	/**
	 * The part of account before the first '@', used for database queries and to match incoming
	 * broadcasts; it stays null when account has no '@'.
	 */
	private String chatAccount;
	/**
	 * Static, so it outlives a single screen; each map holds only the key "userId", whose value is
	 * a message chat id, not a user id.
	 */
	public static List<Map<String, Object>> deleteList = new ArrayList<Map<String, Object>>();// 需要删除的条数集合
	/**
	 * Rows shown by MyAdapter, oldest first, so adapter position equals index here.
	 */
	private ArrayList<DetailEntity> list = new ArrayList<DetailEntity>();
	private ChatManager chatmanager = null;// 聊天管理
	private DBHelper db = null;
	/**
	 * offset counts stored rows already read, counted from the newest. It grows by pageSize per
	 * page and by the number of live messages added since the last page.
	 */
	private int offset = 0, pageSize = 20;// 起始取数据的值
	/**
	 * Kept newest-first: live messages are inserted at index 0 and each older page is appended at
	 * the end.
	 */
	private List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
	private boolean selecting = false;// 判断历史消息是否显示多选按钮
	/**
	 * Only the first call of addLoadingButton reads the first page and advances offset.
	 */
	private int addLoadingButtonCalls = 0;// 判断第一次取数据时标记
	/**
	 * Total stored messages for this user and friend pair, counted in addLoadingButton; it decides
	 * whether the load header exists and when it is removed.
	 */
	private int ncount = 0;// 消息记录总数
	private int nWidth = 0;
	/**
	 * Size of list captured just before an older page is loaded, so that message 2 can restore the
	 * scroll position; -1 means no restore is pending.
	 */
	private int currentItem = -1;// 上次的currentItem
	
    private Context mContext;
    private SharedPreferencesHelper sp;
    private MyAdapter adapter = null;
    private RelativeLayout listViewLayout = null, deleteLayout = null;
    /**
     * Set when Home is pressed in onKeyDown, so that onRestart knows to broadcast "open" once on
     * return.
     */
    private boolean isClickHome = false;
    
	// 加载更多
	private LinearLayout loadingLayout = null;
	
    /**
     * Forwards only broadcasts whose friendId equals chatAccount; messages for other friends are
     * ignored here. Geo extras are copied only when mtype is "geo", otherwise they stay empty
     * strings.
     */
    protected BroadcastReceiver messageReceiver = new BroadcastReceiver(){//继承BroadcastReceiver的接口
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("chatMessage"))
            {
            	Bundle bundle = intent.getExtras();
            	String user = bundle.getString("userId");
            	String friend = bundle.getString("friendId");
            	String content =  bundle.getString("content");
            	String time =  bundle.getString("time");
            	String mid = "";
            	String lat = "";
            	String lng = "";
            	String mtype = bundle.getString("mtype");
            	if("geo".equals(mtype)){
            		mid = bundle.getString("mid");
            		lat = bundle.getString("lat");
            		lng = bundle.getString("lng");
            	}
             
            	if(friend.equals(chatAccount))
        		{        		
	                // Goes to the Handler as what 1, so the row is added and stored on the UI
	                // thread.
	                Message msg = Message.obtain(handler, 1, "");
	                
		            Bundle bd = new Bundle();
		            bd.putString("user", user);
		            bd.putString("friend", friend);
		            bd.putString("content", content);
		            bd.putString("time", time);
		            bd.putString("mtype", mtype);
		            if("geo".equals(mtype)){
		            	bd.putString("mid", mid);
		            	bd.putString("lat", lat);
		            	bd.putString("lng", lng);
		            }
					msg.setData(bd);
					msg.sendToTarget();
        		}
            }
        }  
    };
    
	/**
	 * what 0 follows an outgoing send, what 1 carries an incoming message, and what 2 follows a
	 * page load or an edit-mode change and may restore the scroll position.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String content, time, user, friend, mtype;
			String mid = "", lat = "", lng = "";
			switch (msg.what) {
			case 0:
				chatListView.setStackFromBottom(true);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				content = msg.getData().getString("content");
				time = msg.getData().getString("time");
				user = msg.getData().getString("user");
                friend = msg.getData().getString("friend");
                mtype = msg.getData().getString("mtype");
                if("geo".equals(mtype)){
                	mid = msg.getData().getString("mid");
            		lat = msg.getData().getString("lat");
            		lng = msg.getData().getString("lng");
                }
				// Layout 1 puts the row on the friend's side with the friend's avatar; its chat id
				// is empty until the insert below returns one.
				DetailEntity row = new DetailEntity("", time, content, 1, friendUrl, mid, lat, lng, mtype, "false");
				list.add(row);
				adapter.notifyDataSetChanged();
				chatListView.setSelection(list.size()- 1);
				
                db = new DBHelper(ChatActivity.this); 
                db.insertMessage(user, friend, content, "1", "1,"+friendUrl, time, mid, mtype, lat, lng);	
                // 得到消息Id
                Cursor cursor = db.selectMaxId();
    			cursor.moveToFirst();
    			String id = cursor.getString(cursor.getColumnIndex("maxid"));
    			cursor.close();
    			db.close();
                row.setChatId(id);
                
                Map<String, Object> map = new HashMap<String, Object>();
				map.put("content", content);
				map.put("isfrom", "1");
				map.put("time", time);
				map.put("id", id);
				map.put("mid", mid);
				map.put("mtype", mtype);
				map.put("mlat", lat);
				map.put("mlng", lng);
				map.put("come", "yes");
				// Put at the front with "come" = "yes" so that the next load-more click adds it to
				// offset and does not read it again as part of an older page.
				tempList.add(0, map);
		        break;                
			case 2:
				if(currentItem >= 0){
					// Example: 20 rows were shown (currentItem 20) and 20 older ones were loaded
					// (size 40); position 20 is the row that was on top before, so the view stays
					// where the user was.
					int position = list.size() - currentItem;
					if(position >= 0 && position < list.size()){
					currentItem = -1;
					chatListView.setStackFromBottom(true);
					chatListView.setStackFromBottom(false);
					chatListView.setSelection(position);
					}	
				}
				else
					chatListView.setStackFromBottom(true);
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 父类的方法完成相应的初始化
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		setContentView(R.layout.chatlayout);// 设置当前Activity的布局
		initView();
		MyMapActivity.isCurrentPage = false;
		mContext = getApplicationContext();
		// Ten dip in pixels; it scales the header padding and the button height (4.5 times, about
		// 45dip).
		nWidth = ImageUtils.DipToPixels(mContext, 10);
		sp = new SharedPreferencesHelper(this, "contacts");
		loginName = sp.getValue(ChatActivity.OPUSER);
        // 根据屏幕设置相应的位置
        switch (GlobalVariables.screenWidth) {
		case 240:
			deleteLayout.setPadding(0, 5, 0, 0);
			break;
		case 320:
			deleteLayout.setPadding(0, 8, 0, 0);
			break;
		case 480:
			deleteLayout.setPadding(0, 10, 0, 0);
			break;
		default:
			deleteLayout.setPadding(0, 10, 0, 0);
			break;
		}
		
        // 添加在Service里面启用
        IntentFilter filter = new IntentFilter();
        filter.addAction("chatMessage"); 
        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(messageReceiver, filter);
        
        // 多选所用文字提示
        editButtonText = this.getString(R.string.edit);
        dateTip = this.getString(R.string.dateinfoinvalid);

		// 通过Bundle机制传递数值
		Bundle bundle = this.getIntent().getExtras();
		// Each of these extras must be present; a missing one makes the get or toString call
		// throw.
		id = bundle.getString("id").toString();
		name = bundle.get("name").toString(); // 得到好友的名字
		account = bundle.get("account").toString();// 得到好友的账号
		friendUrl = bundle.getString("url").toString();
		flag = bundle.getString("flag").toString();
		
		if(!"0".equals(flag)){
			cancelChat.setBackgroundResource(R.drawable.home_button_selector);
		}
		
		// 聊天时候用
		if (account.contains("@")) {
			// Example: "alice@host" gives chatAccount "alice".
			String[] chat = account.split("@");
			chatAccount = chat[0];
		}
		adapter = new MyAdapter();
		
		// Adds the load header before setAdapter, which older ListView versions require for
		// addHeaderView, and reads the first page.
		addLoadingButton();
		
		chatListView.setAdapter(adapter);
		// Tells listeners which friend's chat is open; onDestroy sends "null" to clear it.
		Intent intent2 = new Intent();
		intent2.putExtra("user", chatAccount);
		intent2.setAction("chating");
		sendBroadcast(intent2);// 发送广播
		
		// 去除未阅读消息
		GlobalVariables.removeMessageRecord(chatAccount);

		chatName.setText(name);
		
		// 返回点击事件
		cancelChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isNeed false tells the caller that no shared place should be opened.
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNeed", false);
				data.putExtras(bundle);
				if("0".equals(flag))
					setResult(17, data);
				else
					setResult(16, data);
				finish();
			}
		});
		
		// The chat is made only if the connection is up now; sendMessage creates it later if
		// needed.
		if (ConnectionService.con != null) { // 向服务器发送消息
			if (ConnectionService.con.isConnected()) {
				chatmanager = ConnectionService.con.getChatManager();// 获取聊天管理
				newChat = chatmanager.createChat(account, null);// 创建聊天窗口
			}
		}

		// 限制消息长度为140字符
		chatContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
		
		// “发送”按钮点击事件
		sendMessageButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Action 0 is ACTION_DOWN and 1 is ACTION_UP, so sending happens on press.
				// Returning false leaves normal button handling in place.
				if (event.getAction() == 0) {
					v.setBackgroundResource(R.drawable.w_btn_hover);//设置输入框背景
					strContent = ""; //初始化类全局变量
					strContent = chatContent.getText().toString(); //从输入框获得输入的内容
					// Empty input shows a toast; when there is no live connection nothing happens
					// and the text is kept.
					if (!"".equals(strContent)) {	//判断输入框内容是否为空
	                        if (ConnectionService.con != null) { //向服务器发送消息  
	                            if (ConnectionService.con.isConnected()) { 
	                            	String nowTime = CheckUserInfo.getSystemTime(0);
	                            	String mid = "";
	                            	String lat = "";
	                            	String lng = "";
	                            	String mtype = "chat";
									// Layout 0 is the user's own side, shown with the user's own
									// avatar url.
									DetailEntity row = new DetailEntity("", nowTime, strContent, 0, GlobalVariables.myUrl, mid, lat, lng, mtype, "false");
									if(sendMessage(nowTime, row)){
										// 当消息发送成功后才保存数据
										saveDataThread dataThread = new saveDataThread();
										// run(...) is called directly rather than start(), so the
										// insert and id lookup finish on this thread before the
										// push notice is considered.
										dataThread.run(loginName, chatAccount, strContent, GlobalVariables.myUrl, row);
										
										// 发送Notice推送
										boolean boolStatus = CheckUserInfo.getUserChatStatus(account);
										if(!boolStatus){
											NoticeTask task = new NoticeTask();	
											// executeOnExecutor exists only from API 11, so older
											// systems fall back to execute.
											if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
												task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strContent);
 									        }
 									        else{
 									        	task.execute(strContent);
 									        }
										}
									}
	                            }
	                        }
					} else { // 消息为空时执行
						Toast.makeText(ChatActivity.this,ChatActivity.this.getString(R.string.messagenull),Toast.LENGTH_LONG).show();
					}
				}
				if (1 == event.getAction()) {
					v.setBackgroundResource(R.drawable.w_btn);
				}
				return false;
			}
		});
		
		// 输入框FocusChange事件
		chatContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// While typing, new rows always scroll into view; without focus the list does
					// not auto-scroll.
					chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				}
			}
		});

		// 键盘点击发送事件
		chatContent.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action follows the same path as the send button.
				if(actionId == EditorInfo.IME_ACTION_SEND){ //当按了发送
					strContent = chatContent.getText().toString();
					if ("".equals(strContent)) {
						Toast.makeText(ChatActivity.this,ChatActivity.this.getString(R.string.messagenull),Toast.LENGTH_LONG).show();
					}
					else
					{
                            if (ConnectionService.con != null) { 
                                if (ConnectionService.con.isConnected()) { 
                                	String nowTime = CheckUserInfo.getSystemTime(0);
                                	String mid = "";
                                	String lat = "";
                                	String lng = "";
                                	String mtype = "chat";
									DetailEntity row = new DetailEntity("", nowTime, strContent, 0, GlobalVariables.myUrl, mid, lat, lng, mtype, "false");
									if(sendMessage(nowTime, row)){
										// 当消息发送成功后才保存数据
										saveDataThread dataThread = new saveDataThread();
										dataThread.run(loginName, chatAccount, strContent, GlobalVariables.myUrl, row);
										
										// 发送Notice推送
										boolean boolStatus = CheckUserInfo.getUserChatStatus(account);
										if(!boolStatus){
											NoticeTask task = new NoticeTask();	
											if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
												task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strContent);
 									        }
 									        else{
 									        	task.execute(strContent);
 									        }
										}
									}
                                }
                            }
					}
				}
				return false;
			}
		});
		
		// 编辑和取消历史消息事件
		editRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared on every toggle, so choices never carry over between edit sessions.
				deleteList.clear();
				// The mode is read from the button's own text: showing the localized "cancel"
				// means edit mode is on.
				if(editButtonText.equals(ChatActivity.this.getString(R.string.cancel))){
                    deleteLayout.setVisibility(View.GONE);
                    sendMessageButton.setVisibility(View.VISIBLE);
                    chatContent.setVisibility(View.VISIBLE);
					editButtonText = ChatActivity.this.getString(R.string.edit);
                    editRecord.setText(editButtonText);
                    selecting = false;
                    // Message 2 redraws every row, so the check boxes appear or hide.
                    Message msg = new Message();
					msg.what = 2; //发送消息
					Bundle bd = new Bundle();
					msg.setData(bd);
					handler.sendMessage(msg); //发送handler
				}
				else
				{
                    deleteLayout.setVisibility(View.VISIBLE);
                    sendMessageButton.setVisibility(View.GONE);
                    chatContent.setVisibility(View.GONE);
					editButtonText = ChatActivity.this.getString(R.string.cancel);
                    editRecord.setText(editButtonText);
                    selecting = true;
					Message msg = new Message();
					msg.what = 2; //发送消息
					Bundle bd = new Bundle();
					msg.setData(bd);
					handler.sendMessage(msg); //发送handler
				}
			}
        });

		// 删除历史消息事件
		deleteAllRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    				if(!list.isEmpty()){
                        int size = list.size();
                        for (int i = 0; i < size; i += 1) {
                        	// Marks every row "true" so all boxes show checked while the
                        	// confirmation is up; cancelling sets them back to "false".
                        	list.get(i).setCheckValue("true");
						}
                        if(adapter != null)
                        	adapter.notifyDataSetChanged();
                    	
						AlertDialog.Builder msgDg = new AlertDialog.Builder(ChatActivity.this);//AlertDialog.Builder代表一个对话框的构造器
						msgDg.setTitle(ChatActivity.this.getString(R.string.tip));//设置title
						msgDg.setMessage(ChatActivity.this.getString(R.string.wether_delete_all));
						msgDg.setPositiveButton(ChatActivity.this.getString(R.string.confirm),new DialogInterface.OnClickListener() {// 设置对话框的确定按钮 
                             @Override 
                             public void onClick(DialogInterface dialog, int which) {// 确定按钮的响应事件 
                            	 dialog.cancel();
                     			// The database delete runs in the background while list is cleared
                     			// at once on the UI thread.
                     			DeleteAllRecordTask deleteTask = new DeleteAllRecordTask();
	     				        if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
	     				        	deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	     				        }
	     				        else{
	     				        	deleteTask.execute("");
	     				        }
	     				    	list.clear(); // 清空选项
	     				        
	     				        // With nothing left there is no history to page, so the load
	     				        // header goes away.
	     				        if(loadingLayout != null)
	     				        	chatListView.removeHeaderView(loadingLayout);
	     				        
	     				        if(adapter != null)
	   				        		adapter.notifyDataSetChanged();
	     				        
	     				        if(deleteLayout.isShown()){
		     				    	selecting = false;
		                            deleteLayout.setVisibility(View.GONE);
		                            sendMessageButton.setVisibility(View.VISIBLE);
		                            chatContent.setVisibility(View.VISIBLE);
		         					editButtonText = ChatActivity.this.getString(R.string.edit);
		                            editRecord.setText(editButtonText);
	     				        }
                             }
                         });
						msgDg.setNegativeButton(ChatActivity.this.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								int size = list.size();
                                for (int i = 0; i < size; i += 1) {
                                	list.get(i).setCheckValue("false");
        						}
                                if(adapter != null)
                                	adapter.notifyDataSetChanged();
							}
						});
				    	msgDg.show();
    				}
    				else
    				{
    					ShowDialog.toastContent(ChatActivity.this, ChatActivity.this.getString(R.string.nomessage));
    					
    					if(deleteLayout.isShown()){
	     				    	selecting = false;
	                            deleteLayout.setVisibility(View.GONE);
	                            sendMessageButton.setVisibility(View.VISIBLE);
	                            chatContent.setVisibility(View.VISIBLE);
	         					editButtonText = ChatActivity.this.getString(R.string.edit);
	                            editRecord.setText(editButtonText);
	     				    }
    				}
            }
        });
		
		// 删除选中消息事件
		deleteRecordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (list.size() != 0) {
					if (deleteList.size() > 0) {
	                    db = new DBHelper(ChatActivity.this);
	    				// If the table query returns no rows, the table is created instead and
	    				// nothing is deleted.
	    				Cursor cursor = db.selectTable(0);
	    				if (cursor.getCount() > 0) {
	    					db.upgradeDatabase();
		                    // Walking backwards means removing index i never shifts entries still
		                    // to be visited; the inner loops over tempList and list do the same.
		                    for (int i = deleteList.size()-1; i >= 0; i -= 1) {
		                    	String id = deleteList.get(i).get("userId").toString();
		                    	db.delete(id);
		                    	for(int k=tempList.size()-1;k>=0;k-=1)
		                    		if(id.equals(tempList.get(k).get("id")))
		                    			tempList.remove(k);
		                    	deleteList.remove(i);
		                    	for(int j=list.size()-1;j>=0;j-=1)
		                    	{
		                    		String listId = list.get(j).getChatId();
		                    		if(id.equals(listId))
		                    		{
		                    			list.remove(j);			
		                    		}
		                    	}
		    				}
	    				}
	    				else {
	    					db.createTable(0);
	    				}
	    				cursor.close();
	    				db.close();
	    				
	    				// 消息全部删除后退出多选状态
	    				if(list.size() == 0){
	    					selecting = false;
	    					if(deleteLayout.isShown()){
		    				    	selecting = false;
		                            deleteLayout.setVisibility(View.GONE);
		                            sendMessageButton.setVisibility(View.VISIBLE);
		                            chatContent.setVisibility(View.VISIBLE);
		         					editButtonText = ChatActivity.this.getString(R.string.edit);
		                            editRecord.setText(editButtonText);
		     				}
                        	}
	    				else{
	    					selecting = true;
	    				}       
	                    Message msg = new Message();
	        			msg.what = 2; //发送消息
	        			Bundle bd = new Bundle();
	        			msg.setData(bd);
	        			handler.sendMessage(msg); //发送handler
					} else {
						 ShowDialog.toastContent(ChatActivity.this, ChatActivity.this.getString(R.string.choseonemessage));
					}
				} else {
					ShowDialog.toastContent(ChatActivity.this, ChatActivity.this.getString(R.string.nomessage));
                	selecting = false;
                	
                	// 退出多选状态
					if(deleteLayout.isShown()){
                    	deleteLayout.setVisibility(View.GONE);
                        sendMessageButton.setVisibility(View.VISIBLE);
                        chatContent.setVisibility(View.VISIBLE);
     					editButtonText = ChatActivity.this.getString(R.string.edit);
                        editRecord.setText(editButtonText);
					}
				}
			}
		});
		
		// 关闭键盘
		chatListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeKeyboard();
				return false;
			}
		});
		listViewLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeKeyboard();
				return false;
			}
		});
	}
	
	/**
	 * Sends the strContent field, not the row's text, with an "mtype" property of "chat". On
	 * XMPPException it returns false, the input is kept and the row is not added.
	 */
	public boolean sendMessage(String nowTime, DetailEntity row){
		boolean sent = false;
		org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message();
		newMessage.setBody(strContent);
		newMessage.setProperty("mtype", "chat");
		try {
			if (newChat == null) { // the connection came up after the screen opened
				chatmanager = ConnectionService.con.getChatManager();
				newChat = chatmanager.createChat(account, null);
			}
			newChat.sendMessage(newMessage);  // 发送信息 
			chatContent.setText("");		  // 清空内容
			
			// The row is appended only after the send returned, so failed messages never show.
			list.add(row);

			Message msg = new Message();
			msg.what = 0; //发送消息
			handler.sendMessage(msg); //发送handler
			sent = true;
		} catch (XMPPException e1) {
			e1.printStackTrace();
		}	
		return sent;
	}
		
	public void closeKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(chatContent.getWindowToken(), 0);
	}
	
	/**
	 * Counts stored messages. Only when there are more than pageSize of them is a header with a
	 * load button added; the first call also reads the newest page.
	 */
	public void addLoadingButton(){
		db = new DBHelper(this);
		Cursor cursor = db.selectTable(0);
		if (cursor.getCount() > 0) {
			db.upgradeDatabase();
			Cursor cursorCount = db.selectMessages(loginName, chatAccount);
			ncount = cursorCount.getCount();
			cursorCount.close();		
		}
		else {
			db.createTable(0);
		}
		cursor.close();
		db.close();	
		
		if(pageSize < ncount){		
		//加载更多布局
		LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		LayoutParams FFlayoutParams =
			    new LinearLayout.LayoutParams(
			      LayoutParams.FILL_PARENT, (int)(4.5*nWidth));	
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(nWidth*2, nWidth*2, nWidth*2, nWidth*2);
		
		Button button = new Button(this);
		button.setTextSize(18);
		button.setTextColor(R.color.black);
		button.setText(this.getString(R.string.loadhistorymessage));
		button.setLayoutParams(
		                new LayoutParams(
		                	LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		button.setGravity(Gravity.CENTER);
		
		layout.addView(button, FFlayoutParams);
		layout.setGravity(Gravity.CENTER);
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(layout, mLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		
		//设置加载文字布局背景为选择颜色
		button.setBackgroundResource(R.drawable.ensure_button_selector);
		chatListView.addHeaderView(loadingLayout);
		button.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// offset值需要计算
				int count = getNowChatCount();
				// Example: 45 stored rows, first page read (offset 20), then 2 live messages
				// arrived. The click moves offset to 22, reads rows 22 to 41, and then offset
				// becomes 42.
				currentItem = list.size();
				if(count > 0){
					offset += count;
					// Once counted into offset, those live rows are marked "no" so a later click
					// does not count them twice.
					clearNowChatCount();
				}
				
				readSqliteData();
				
				offset += pageSize;
				// Continuing the example: 45 > 42 keeps the header; the next click reads from 42,
				// sets offset to 62, and removes the header.
				if(ncount <= offset)
				{
					if (chatListView.getHeaderViewsCount() > 0) {
						chatListView.removeHeaderView(loadingLayout);
					}
				}
			}});
		}
		if(addLoadingButtonCalls == 0){
			readSqliteData();
			offset += pageSize;
		}
		addLoadingButtonCalls++;
	}
	
	/**
	 * Turns every "come" = "yes" mark in tempList into "no".
	 */
	public void clearNowChatCount(){
		int size = tempList.size();
		for(int i=0;i<size;i+=1){
			if(tempList.get(i).get("come").toString().equals("yes"))
				tempList.get(i).put("come", "no");
		}
	}
	
	// 获取到来消息的数量，便于取数据
	public int getNowChatCount(){
		// Counts tempList rows marked "come" = "yes": messages sent or received since the last
		// page was read.
		int count = 0;
		int size = tempList.size();
		for(int i=0;i<size;i+=1){
			if(tempList.get(i).get("come").toString().equals("yes"))
				count++;
		}
		return count;
	}

	// 获取Sqlite中的数据
	protected void readSqliteData(){
		db = new DBHelper(this);
		Cursor cursor, cursorCount = db.selectMessages(loginName, chatAccount);
		int ncount = cursorCount.getCount();
		cursorCount.close();
		
		// 使用条件查询
		if(pageSize < ncount)
			cursor = db.selectMessagePage(loginName, chatAccount, offset, pageSize);
		else
			cursor = db.selectMessagePage(loginName, chatAccount, offset, ncount);
		
		if (cursor != null) 
		{
			getData(cursor);
			
			// The redraw message is sent only when something is shown.
			if(list.size() > 0){
			Message msg = new Message();
			msg.what = 2; //发送消息
			Bundle bd = new Bundle();
			msg.setData(bd);
			handler.sendMessage(msg); //发送handler
			}
		}
		cursor.close();
		db.close();
	}
	
	// 获取数据
	private void getData(Cursor cursor){
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				map = new HashMap<String, Object>();
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				String isfrom = cursor.getString(cursor
						.getColumnIndex("isfrom"));

				String time = cursor.getString(cursor.getColumnIndex("time"));
				String id = cursor.getString(cursor.getColumnIndex("chat_id"));
				String mid = cursor.getString(cursor.getColumnIndex("mid"));
				String mtype = cursor.getString(cursor.getColumnIndex("mtype"));
				String mlat = cursor.getString(cursor.getColumnIndex("mlat"));
				String mlng = cursor.getString(cursor.getColumnIndex("mlng"));
				String headUrl = "";
				// isfrom may hold "flag,url"; for example "1,abc" gives flag "1" and avatar "abc".
				// Without a comma the avatar stays "" and the adapter shows the placeholder.
				if (isfrom.contains(",")) {
					String[] str = isfrom.split(",");
					isfrom = str[0];
					headUrl = str[1];
				}
				map.put("content", content);
				map.put("isfrom", isfrom);
				map.put("time", time);
				map.put("id", id);
				map.put("url", headUrl);
				map.put("mid", mid);
				map.put("mtype", mtype);
				map.put("mlat", mlat);
				map.put("mlng", mlng);
				// Paged rows are marked "no" so they never change offset.
				map.put("come", "no");
				tempList.add(map);

				cursor.moveToNext();
			}	
		} catch (Exception e) {

		} 
		 
		int i = tempList.size()-1;
		String chatId, content, mid, lat, lng, url, isfrom, time, mtype;
		DetailEntity row = null;
		list.clear();
		// Walking tempList from its end gives list in oldest-first order.
		for(;i>=0;i-=1)
		{
			isfrom = tempList.get(i).get("isfrom").toString();
			time = tempList.get(i).get("time").toString();
			content = tempList.get(i).get("content").toString();
			chatId = tempList.get(i).get("id").toString();
			mid = tempList.get(i).get("mid").toString();
			mtype = "";
			// A missing mtype becomes "", which the adapter treats as plain chat.
			if (tempList.get(i).get("mtype") != null)
				mtype = tempList.get(i).get("mtype").toString();
			lat = tempList.get(i).get("mlat").toString();
			lng = tempList.get(i).get("mlng").toString();
			url = tempList.get(i).get("url").toString();
			
			if (isfrom.equals("1")) {
				// A stored avatar of the literal text "null" is replaced by the friend's current
				// url.
				if (url.equals("null"))
					url = friendUrl;
				row = new DetailEntity(chatId, time, content, 1, url, mid, lat, lng, mtype, "false");
			} else {
				row = new DetailEntity(chatId, time, content, 0, url, mid, lat, lng, mtype, "false");
			}
			list.add(row);
		}
	}
	
	@Override
	protected void onDestroy() {
		Intent intent = new Intent();
		intent.putExtra("user", "null");
		intent.setAction("chating");
		sendBroadcast(intent);
		
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	
    @Override
    public void onAttachedToWindow() {
        // Below Ice Cream Sandwich this window type lets KEYCODE_HOME reach onKeyDown's Home
        // branch.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > MyMapActivity.versionSdk)
        	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Broadcasts "open" only when returning from the Home screen left by onKeyDown.
    	if(isClickHome){
    		isClickHome = false;
    		
    		Intent intent2 = new Intent();
    		intent2.setAction("open");
    		sendBroadcast(intent2);// 发送广播
    	}    	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back gives the same result as the back icon, then the event still goes to the
		// superclass.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNeed", false);
			data.putExtras(bundle);
			if("0".equals(flag))
				setResult(17, data);
			else
				setResult(16, data);
			finish();
		}
		
		// 把按键事件传递给服务
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Broadcasts "close", launches the Home screen, and marks the exit so onRestart sends
			// "open".
			isClickHome = true;
        	
        	Intent intent2 = new Intent();
        	intent2.setAction("close");
        	sendBroadcast(intent2);// 发送广播
        	
			Intent i= new Intent(Intent.ACTION_MAIN);

		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    i.addCategory(Intent.CATEGORY_HOME);

		    startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 初始化
	public void initView(){
		cancelChat = (ImageView) findViewById(R.id.cancelChat);// 关闭图标
		editRecord = (Button) findViewById(R.id.editText);
		deleteRecordButton = (Button) findViewById(R.id.deleteRecordButton);
		sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		chatName = (TextView) findViewById(R.id.chatTitle);// 发送聊天人的名字
		chatListView = (ListView) findViewById(R.id.chatListView);// 聊天记录
		chatContent = (EditText) findViewById(R.id.chatContent);
		listViewLayout = (RelativeLayout) findViewById(R.id.listViewLayout);
		deleteLayout = (RelativeLayout) findViewById(R.id.deleteLayout);
		// 删除全部信息按钮
		deleteAllRecordButton = (Button) findViewById(R.id.deleteAllRecordButton);
	}

	/**
	 * Fields ending in 1 belong to the user's own half of the row (layout 0); those ending in 2
	 * belong to the friend's half.
	 */
	public final class ViewHolder{
		ImageView headImg1;
		ImageButton myImageButton1;
		TextView title1;
		TextView tvDate1;
		TextView tvText1;
		CheckBox checkBox1;
		RelativeLayout me_list_layout;
		
		ImageView headImg2;
		ImageButton myImageButton2;
		TextView title2;
		TextView tvDate2;
		TextView tvText2;
		CheckBox checkBox2;
		RelativeLayout he_list_layout;
	}
	
	public class MyAdapter extends BaseAdapter{
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The position is used as the row id.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DetailEntity entity = list.get(position);
			ViewHolder holder = null;
			int itemLayout = entity.getLayoutID();
			if(convertView == null)
			{
				holder = new ViewHolder();
				// Both halves are inflated once per recycled view, and only their visibility
				// changes per row.
				convertView = LayoutInflater.from(ChatActivity.this.getApplicationContext()).inflate(R.layout.list_item_layout, null);
				holder.headImg1 = (ImageView)convertView.findViewById(R.id.messagegedetail_rov_icon1);
				holder.myImageButton1 = (ImageButton)convertView.findViewById(R.id.myImageButton1);
				holder.title1 = (TextView)convertView.findViewById(R.id.messagedetail_row_title1);
				holder.tvDate1 = (TextView)convertView.findViewById(R.id.messagedetail_row_date1);
				holder.tvText1 = (TextView)convertView.findViewById(R.id.messagedetail_row_text1);
				holder.checkBox1 = (CheckBox)convertView.findViewById(R.id.myCheckBox1);
				holder.me_list_layout = (RelativeLayout)convertView.findViewById(R.id.me_list_layout);
				
				holder.headImg2 = (ImageView)convertView.findViewById(R.id.messagegedetail_rov_icon2);
				holder.myImageButton2 = (ImageButton)convertView.findViewById(R.id.myImageButton2);
				holder.title2 = (TextView)convertView.findViewById(R.id.messagedetail_row_title2);
				holder.tvDate2 = (TextView)convertView.findViewById(R.id.messagedetail_row_date2);
				holder.tvText2 = (TextView)convertView.findViewById(R.id.messagedetail_row_text2);
				holder.checkBox2 = (CheckBox)convertView.findViewById(R.id.myCheckBox2);
				holder.he_list_layout = (RelativeLayout)convertView.findViewById(R.id.he_list_layout);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(itemLayout == 0){
				holder.me_list_layout.setVisibility(View.VISIBLE);
				holder.he_list_layout.setVisibility(View.GONE);
			}				
			else
			{
				holder.he_list_layout.setVisibility(View.VISIBLE);
				holder.me_list_layout.setVisibility(View.GONE);
			}
			
			String strCheckValue = entity.getCheckValue();
			String strHeadUrl = entity.getUrl();
			String strType = entity.getMtype();
			// An empty avatar url shows the shared green placeholder.
			if (strHeadUrl.equals("")) 
			{
				if(itemLayout == 0)
					holder.headImg1.setImageBitmap(MyMapActivity.stateImageGreen);
				else
					holder.headImg2.setImageBitmap(MyMapActivity.stateImageGreen);
			} 
			else 
			{
				// Returns a cached bitmap or null; on null the callback later finds the image view
				// tagged with the position and sets the rounded bitmap there.
				Bitmap cachedImage = asyncImageLoader.loadDrawable("no", position, strHeadUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable, int position) {
						ImageView imageViewByTag = (ImageView) chatListView.findViewWithTag(position);
						if (imageViewByTag != null)
							imageViewByTag.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable, 8));
					}
				}, true);
				if (cachedImage == null) 
				{
					if(itemLayout == 0)
						holder.headImg1.setImageBitmap(MyMapActivity.stateImageGreen);
					else
						holder.headImg2.setImageBitmap(MyMapActivity.stateImageGreen);
				}
				else
				{
					if(itemLayout == 0)
						holder.headImg1.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedImage, 8));
					else
						holder.headImg2.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedImage, 8));
				}
			}
				
			// 只有位置分享消息显示标题和查看按钮
			if("geo".equals(strType)){
				if(itemLayout == 0){
					holder.title1.setVisibility(View.VISIBLE);
					holder.myImageButton1.setVisibility(View.VISIBLE);
				}
				else{
					holder.title2.setVisibility(View.VISIBLE);
					holder.myImageButton2.setVisibility(View.VISIBLE);
				}
			}
			else{
				if(itemLayout == 0){
					holder.title1.setVisibility(View.GONE);
					holder.myImageButton1.setVisibility(View.GONE);
				}
				else{
					holder.title2.setVisibility(View.GONE);
					holder.myImageButton2.setVisibility(View.GONE);
				}
			}
			
			if("geo".equals(strType)){
				// The final copies are captured by the click listener, so each button opens its
				// own row's place.
				final String strMid = entity.getMid();
				final String strLat = entity.getLat();
				final String strLng = entity.getLng();
				if(itemLayout == 0){
					holder.myImageButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openSharedPlace(strMid, strLat, strLng);
						}
					});
				}
				else{
					holder.myImageButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openSharedPlace(strMid, strLat, strLng);
						}
					});
				}
			}

			if(itemLayout == 0){
				holder.tvDate1.setText(entity.getDate());
				holder.tvText1.setText(entity.getText());
			}
			else{
				holder.tvDate2.setText(entity.getDate());
				holder.tvText2.setText(entity.getText());
			}
			
			int size = deleteList.size();
			// value为"false"表示未全选
			if("false".equals(strCheckValue)){
				if(itemLayout == 0){
					holder.checkBox1.setChecked(false);
				}
				else{
					holder.checkBox2.setChecked(false);
				}
				
				// 全选时，也要进行非空判断和比较
				if(size > 0){
                    for (int i = deleteList.size()-1; i >= 0; i -= 1) {
                    	String id = deleteList.get(i).get("userId").toString();
                    	if(id.equals(entity.getChatId())){
                    		deleteList.remove(i);
                    	}
					}
				}
				// 更新数值
				size = deleteList.size();
			}
			else{
				if(itemLayout == 0){
					holder.checkBox1.setChecked(true);
				}
				else{
					holder.checkBox2.setChecked(true);
				}
			}
			
			// Any row whose chat id is still in deleteList is shown checked.
			if(size > 0){
                for (int i = 0; i < size; i += 1) {
                	String id = deleteList.get(i).get("userId").toString();
                	if(id.equals(entity.getChatId())){
                		if(itemLayout == 0){
            				holder.checkBox1.setChecked(true);
            			}
            			else{
            				holder.checkBox2.setChecked(true);
            			}
                	}
				}
			}
			
			// In edit mode the box is shown and wired to setOnChecked with this row's chat id.
			if(selecting){
				if(itemLayout == 0){
					holder.checkBox1.setVisibility(View.VISIBLE);
					holder.checkBox1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							setOnChecked(isChecked, entity.getChatId());
						}
					});
				}
				else{
					holder.checkBox2.setVisibility(View.VISIBLE);
					holder.checkBox2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							setOnChecked(isChecked, entity.getChatId());
						}
					});
				}
			}
			else
			{
				if(itemLayout == 0){
					holder.checkBox1.setVisibility(View.GONE);
				}
				else{
					holder.checkBox2.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
	
    /**
     * Opens the place only if its mid is still in FillList.mShareList. It then returns isNeed true
     * with mid, lat and lng and finishes; otherwise it shows the dateTip toast.
     */
    private void openSharedPlace(String strMid, String strLat, String strLng)
    {
    	// 查看是否正在Share数据里面，否则提示该分享已过期
    	boolean shared = findIdInShareList(strMid);
    	if(shared)
    	{
       		Intent intent = new Intent();
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("isNeed", true);
    		bundle.putString("mid", strMid);
    		bundle.putString("mlat", strLat);
    		bundle.putString("mlng", strLng);
    		intent.putExtras(bundle);
    		if("0".equals(flag))
    			setResult(17, intent);
    		else
    			setResult(16, intent);
    		finish();
    	}
    	else
    	{
    		Toast.makeText(ChatActivity.this, ChatActivity.dateTip, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Checking always appends a new entry; unchecking removes every entry with that chat id.
     */
    private void setOnChecked(boolean isChecked, String userId)
    {
    	if(isChecked)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("userId", userId);
			deleteList.add(map);
		}
		else
		{
			int size = deleteList.size()-1;
			if(size >= 0){
				for(int i=size;i>=0;i-=1){					
					String id = deleteList.get(i).get("userId").toString();					
					if(id.equals(userId)){
						deleteList.remove(i);
					}
				}
			}
		}
    }
    
	/**
	 * A linear scan of FillList.mShareList that stops at the first entry whose "mid" equals the
	 * given id.
	 */
	public boolean findIdInShareList(String mid) {
		boolean found = false;
		int size = FillList.mShareList.size();	
		for (int i = 0; i < size; i++) {
			String tempId = FillList.mShareList.get(i).get("mid").toString();
			if (mid.equals(tempId)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	// 异步批量删除该Id下的信息
	public class DeleteAllRecordTask extends AsyncTask<String, Integer, String> {
		@Override
		// 可变长的输入参数，与AsyncTask.exucute()对应
		protected String doInBackground(String... params) {
			db = new DBHelper(ChatActivity.this);
			// Removes every stored message for the loginName and chatAccount pair; the screen's
			// list was already cleared by the caller.
			db.deleteAll(loginName, chatAccount);
			db.close();
			return "";
		}

        // 当doInBackground完成后，系统会自动调用onPostExecute方法，并将doInBackground方法返回的值传入该方法。
		@Override
		protected void onPostExecute(String result) {

		}
	}
	
    // 发送通知
    public class NoticeTask extends AsyncTask<String, Integer, String> {
    	@Override
        //可变长的输入参数，与AsyncTask.exucute()对应
        protected String doInBackground( String... param ) {
    		String content = param[0];
    		// Text longer than 40 characters is shortened with CutString before sending.
    		int length = content.length();
    		if(40<length)
				content = CutString.getString(content,40, false);
    		
        	String url = GlobalVariables.HTTP_URL + GlobalVariables.PUSH_MESSAGE;
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
 		   	// Posts the friend id, the text and GlobalVariables.languageTag; an IOException is
 		   	// only printed.
 		   	params.add(new BasicNameValuePair("fid", id));
 		   	params.add(new BasicNameValuePair("msg", content));
 		    params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
 	    	try {
 				HttpGetServerData.postServerData(url, params, 3);
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
 	    	return content;
        }

        @Override
        protected void onPostExecute(String result) {
        	 
        }
    }
    
	class saveDataThread extends Thread {
		public void run(String user, String friend, String content,
				String url, DetailEntity detail) {
			Cursor cursor;
			// The time is taken again here, so the stored time can differ slightly from the
			// nowTime shown on the row.
			String time = CheckUserInfo.getSystemTime(0);
			
			db = new DBHelper(ChatActivity.this);

			// Outgoing rows are stored as plain chat, with mid "0" and coordinates "0.0".
			db.insertMessage(user, friend, content, "0", "0,"+url, time, "0", "chat", "0.0", "0.0");
			
			cursor = db.selectMaxId();
			cursor.moveToFirst();

			String id = cursor.getString(cursor
					.getColumnIndex("maxid"));
			cursor.close();		
			db.close();

			// Gives the shown row its database id so later per-row deletes can match it.
			detail.setChatId(id);
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("isfrom", "0");
			map.put("time", time);
			map.put("id", id);
			map.put("mid", "0");
			map.put("mtype", "chat");
			map.put("mlat", "0.0");
			map.put("mlng", "0.0");
			map.put("come", "yes");
			// Added at the front with "come" = "yes" so the next load-more click shifts offset
			// past it.
			tempList.add(0, map);
		}
	}
}
