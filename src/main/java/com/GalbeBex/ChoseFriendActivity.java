/*
 * Lets the user pick friends from the global friend list and hands their ids and names back to the
 * caller as comma-joined strings. onCreate copies the rows of GlobalVariables.friendMapList whose
 * model is not "empty" into the static friendMapList that MyBaseAdapter draws. It then seeds the
 * static friendList with the friends whose ids arrive in the "friendList" extra. Each row's
 * checkbox adds to or removes from friendList, and the ensure button joins friendList into the
 * "id" and "name" extras. The ensure button, the back arrow and the back key all finish with
 * result code 22, and back returns whatever strFriendId and strFriendName hold at that moment.
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 功能：选择发给好友
*/
public class ChoseFriendActivity extends Activity {
    /** 返回箭头*/
    private ImageView btnBack = null;
    /** 确定按钮*/
    private Button btnEnsure = null;
    /** 好友列表*/
    private ListView friendListView = null;
    /** 好友Id*/
    private String strFriendId = "";
    /** 好友姓名*/
    private String strFriendName = "";
    /** 好友列表子项*/
    public static List<Map<String, Object>> friendMapList = new ArrayList<Map<String, Object>>();
    /**
     * Raw comma-separated friend id string from the "friendList" extra; incomingIdArray holds it
     * split on commas, so "3,5" gives {"3", "5"}.
     */
    private String incomingIds = "";
    private String incomingIdArray[];
    private MyBaseAdapter mMyBaseAdapter;
    /** 保存选择的好友*/
    public static List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
    
    @Override
	public void onAttachedToWindow() {
    	// On releases below Ice Cream Sandwich, as reported by MyMapActivity.versionSdk, the
    	// window is typed as a keyguard dialog before it is attached.
    	if (Build.VERSION_CODES.ICE_CREAM_SANDWICH>MyMapActivity.versionSdk) {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);   
        }
    	super.onAttachedToWindow();
    }
    /** 记录是否压home键*/
	private boolean isClickHome = false;
    @Override
	protected void onRestart() {
		super.onRestart();
		// isClickHome is set only by the home-key branch of onKeyDown, so this "open" broadcast
		// answers the "close" sent there, once per home press.
		if (isClickHome) {
			isClickHome = false;
			Intent tIntent = new Intent();
			tIntent.setAction("open");
			sendBroadcast(tIntent);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        new ThreadPolicy();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chosefriend);
        
        initView();
        
        // friendMapList is static and outlives the activity, so it is cleared before each refill;
        // without this, rows from an earlier visit would repeat.
        friendMapList.clear();
        int mSize = GlobalVariables.friendMapList.size();
		for (int i = 0; i < mSize ; i++) {
			String model = "";
			Map<String, Object> map = new HashMap<String, Object>();
			
			
			if (null != GlobalVariables.friendMapList.get(i).get("model")) {
				model = GlobalVariables.friendMapList.get(i).get("model").toString();
			}
			// A missing model counts as "" and the row is kept. The copy keeps the source keys
			// except "friendsex", which is stored as "sex".
			if (!model.equals("empty")) {
				map.put("name", GlobalVariables.friendMapList.get(i).get("name"));
				map.put("user", GlobalVariables.friendMapList.get(i).get("user"));
				map.put("id", GlobalVariables.friendMapList.get(i).get("id"));
				map.put("url", GlobalVariables.friendMapList.get(i).get("url"));
				map.put("lat", GlobalVariables.friendMapList.get(i).get("lat"));
				map.put("lng", GlobalVariables.friendMapList.get(i).get("lng"));
				map.put("distance", GlobalVariables.friendMapList.get(i).get("distance"));
				map.put("model", model);
				map.put("originlat", GlobalVariables.friendMapList.get(i).get("originlat"));
				map.put("originlng", GlobalVariables.friendMapList.get(i).get("originlng"));
				map.put("attentionFlag", GlobalVariables.friendMapList.get(i).get("attentionFlag"));
				map.put("time", GlobalVariables.friendMapList.get(i).get("time"));
				map.put("opUser", GlobalVariables.friendMapList.get(i).get("opUser"));
				map.put("sex", GlobalVariables.friendMapList.get(i).get("friendsex"));
				map.put("friendCountryCodeId", GlobalVariables.friendMapList.get(i).get("friendCountryCodeId"));
				map.put("friendCode", GlobalVariables.friendMapList.get(i).get("friendCode"));
				map.put("friendCnCountry", GlobalVariables.friendMapList.get(i).get("friendCnCountry"));
				map.put("friendCountry", GlobalVariables.friendMapList.get(i).get("friendCountry"));
				map.put("friendpst", GlobalVariables.friendMapList.get(i).get("friendpst"));
				map.put("friendfnn", GlobalVariables.friendMapList.get(i).get("friendfnn"));
				map.put("statue", GlobalVariables.friendMapList.get(i).get("statue"));
				friendMapList.add(map);
			}
		}
		
		// friendList is also static; it is refilled below with the preselected friends the list
		// shows, and by the checkbox listeners.
		friendList.clear();
		Bundle bundle = this.getIntent().getExtras();
		// When the extra is null or empty, no friend is preselected and both strings stay "", so
		// backing out returns empty strings.
		incomingIds = bundle.getString("friendList");
        if (!"".equals(incomingIds)&&null != incomingIds) {
        	// Preset so that leaving by back returns the incoming ids unchanged.
        	strFriendId = incomingIds;
        	incomingIdArray = incomingIds.split(",");
        	if (!GlobalVariables.friendMapList.isEmpty()) {
        		int friendMapListSize = GlobalVariables.friendMapList.size();
    			int incomingIdCount = incomingIdArray.length;
    			// Walks the global list in its own order, so names are joined in that order and
    			// not in the order of the extra. Each entry needs a non-null "id". Example: extra
    			// "5,3", where entry 3 comes first with friendfnn "B" and entry 5 has no friendfnn
    			// and name "A", gives strFriendName "B,A".
    			for (int i = 0; i < friendMapListSize; i++) {
    				String id = GlobalVariables.friendMapList.get(i).get("id").toString();
    				String strFnn = "";
    				if (null!=GlobalVariables.friendMapList.get(i).get("friendfnn")) {
						strFnn = GlobalVariables.friendMapList.get(i).get("friendfnn").toString();
					}
    				for (int j = 0; j < incomingIdCount; j++) {
    					if (id.equals(incomingIdArray[j])) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("userId", id);
							if ("".equals(strFnn)) {
								strFriendName += GlobalVariables.friendMapList.get(i).get("name").toString()+",";
								map.put("userName", GlobalVariables.friendMapList.get(i).get("name").toString());
							} else {
								strFriendName += strFnn+",";
								map.put("userName", strFnn);
							}
							// Selected from the start, whether or not its row is ever drawn.
							if (!"empty".equals(GlobalVariables.friendMapList.get(i).get("model"))) {
								friendList.add(map);
							}
							// Stops at the first matching id, so an id repeated in the extra adds
							// its friend only once.
							break;
						}
					}
    			}

				// Drops the trailing comma; the test needs at least two characters, so a lone ","
				// would be kept.
				if ((strFriendName.length() - 1) > 0) {
					strFriendName = strFriendName.substring(0, strFriendName
							.length() - 1);
				}
    		}	
        }
        
        btnBack.setOnClickListener(new ClickEvent());
        btnEnsure.setOnClickListener(new ClickEvent());
        // The adapter is set only after friendList is seeded, because getView reads friendList to
        // tick the preselected rows.
        mMyBaseAdapter = new MyBaseAdapter();
        friendListView.setAdapter(mMyBaseAdapter);
    }
    
    public void initView() {
    	btnBack = (ImageView)findViewById(R.id.backDate);
		btnEnsure = (Button)findViewById(R.id.ensure);
	    friendListView = (ListView)findViewById(R.id.friendListview);
	}
    
    private class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        	switch (view.getId()) {
			case R.id.ensure:
				// Both strings are rebuilt from friendList in selection order, replacing the
				// preset ones. With an empty selection they stay "" and the activity stays open
				// with a toast, so a later back returns empty strings.
				strFriendId = "";
            	strFriendName = "";
				int size = friendList.size();
				if (size != 0) {
					// For friendList [{userId 3, userName B}, {userId 5, userName A}] this gives
					// id "3,5" and name "B,A"; only the last entry gets no comma.
					int lastPosition = size - 1;
					for (int i = 0; i < size; i++) {
						if (i != (lastPosition)) {
							strFriendId += friendList.get(i).get("userId").toString()+",";
							strFriendName += friendList.get(i).get("userName").toString()+",";
						} else {
							strFriendId += friendList.get(i).get("userId").toString();
							strFriendName += friendList.get(i).get("userName").toString();
						}
					}
					Intent intent = new Intent();
	            	Bundle bundle = new Bundle();
					// 给ID赋值
					bundle.putString("id", strFriendId);
					// 给名字赋值
					bundle.putString("name", strFriendName);
					intent.putExtras(bundle);
					// 返回结果
					ChoseFriendActivity.this.setResult(22, intent);
					// 销毁
					ChoseFriendActivity.this.finish();
				} else {
					Toast.makeText(ChoseFriendActivity.this
							, getString(R.string.pleasechosefriend)
							,Toast.LENGTH_LONG).show();
				}
				break;
			// Returns the strings as they stand without reading friendList, so checkbox changes
			// reach the caller only through ensure.
			case R.id.backDate:
				Intent intent = new Intent();
            	Bundle bundle = new Bundle();
				// 给ID赋值
				bundle.putString("id", strFriendId);
				// 给名字赋值
				bundle.putString("name", strFriendName);
				intent.putExtras(bundle);
				// 返回结果
				ChoseFriendActivity.this.setResult(22, intent);
				// 销毁
				ChoseFriendActivity.this.finish();
				break;
			default:
				break;
			}
        }
    }
    
	/**
	 * 好友列表
	 * @function 功能：实现listView异步加载
	 */
	class MyBaseAdapter extends BaseAdapter {
		/**
		 * One loader per adapter; loadDrawable can return a bitmap at once, or deliver it later
		 * through the callback.
		 */
		private AsyncImageLoader asyncImageLoader =new AsyncImageLoader();
		/**
		 * Refreshed from friendMapList on each getView call and used only for the bounds check
		 * there.
		 */
		int listSize = 0;

		@Override
		public int getCount() {
			return friendMapList.size();
		}

		@Override
		public Object getItem(int position) {
			return friendMapList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			listSize = friendMapList.size();
			String model = "";
			if (position<listSize) {
				if (null != friendMapList.get(position).get("model")) {
					model = friendMapList.get(position).get("model").toString();
				}
				
				// onCreate already dropped rows whose model is "empty"; for such a row convertView
				// would be returned as passed in.
				if (!model.equals("empty")) {
					// A fresh row is inflated on every call and convertView is not reused, so each
					// row gets a new checkbox that has no listener yet.
					convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.chosefriendlistitem, null);
					CheckBox itemCheckBox = (CheckBox)convertView.findViewById(R.id.itemCheckBox);
					TextView name = (TextView) convertView.findViewById(R.id.friendName);
					ImageView image = (ImageView) convertView.findViewById(R.id.friendHeadImg);
					
					String strTempFnn = "";
					// A non-empty friendfnn is shown instead of the name, and the same choice
					// decides the userName stored in friendList.
					if(null != friendMapList.get(position).get("friendfnn")&&!"".equals(friendMapList.get(position).get("friendfnn"))){
						strTempFnn = friendMapList.get(position).get("friendfnn").toString();
					}
					final String strFnn = strTempFnn;
					// Each row needs non-null "name", "id" and "url" values, since toString is
					// called on them.
					final String userName = friendMapList.get(position).get("name").toString();
					final String userId = friendMapList.get(position).get("id").toString();
					String filePath = friendMapList.get(position).get("url").toString();
					String strUrl = GlobalVariables.updns + "/" + GlobalVariables.upsd
					+ "/" + filePath;
					if (!"".equals(strFnn)) {
						name.setText(strFnn);
					} else {
						name.setText(userName);
					}
					
					// A row is checked while its friend is in friendList (the preselected ones are
					// put there by onCreate). setChecked(true) runs before the listener is attached
					// below, so it does not fire the listener.
					for (int j = 0; j < friendList.size(); j++) {
						if (userId.equals(friendList.get(j).get("userId").toString())) {
							itemCheckBox.setChecked(true);
							break;
						}
					}
					
					Bitmap cacheImage = null;
					
					if (!asyncImageLoader.checkUrl(filePath)) {
						// 图片不存在
						image.setImageBitmap(MyMapActivity.stateImageGreen);
					} else {
						// Cached files are named by the last path segment, so "a/b/c.jpg" is
						// looked up as "c.jpg" under the SD-card path when a card is present, else
						// under AsyncImageLoader.path.
						final String[] pathParts = filePath.split("/");	
						boolean hasSdCard = AsyncImageLoader.isHaveSdCard();
						if(hasSdCard){
							if(pathParts.length > 0){
								cacheImage = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path+pathParts[pathParts.length - 1]);
							}
						}else{
							if(pathParts.length > 0){
								cacheImage = BitmapFactory.decodeFile(AsyncImageLoader.path+pathParts[pathParts.length - 1]);
							}
						}
					
                        if(cacheImage != null){	
    						// 设置圆角
    						image.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
    								cacheImage, 8.0f));   
                        }else{
                        	// A non-null return is shown at once. Otherwise the placeholder stays
                        	// until the callback finds the view tagged with this position; if the
                        	// row is no longer shown the callback does nothing.
                        	image.setTag(position);
                        	cacheImage = asyncImageLoader.loadDrawable(userId, position,
            						strUrl,
            						new AsyncImageLoader.ImageCallback() {
            							@Override
            							public void imageLoaded(Bitmap imageDrawable,
            									int position) {
            								ImageView imageViewByTag = (ImageView) friendListView
            										.findViewWithTag(position);
            								if (null != imageViewByTag) {
            									imageViewByTag
            											.setImageBitmap(ImageUtils
            													.getRoundedCornerBitmap(
            															imageDrawable,
            															8.0f));
            								}
            							}
            						},true);

            				// When the loader has nothing yet, the placeholder is shown until the
            				// callback replaces it.
            				if (cacheImage == null) {
            					image.setImageBitmap(MyMapActivity.stateImageGreen);
            				} else {	
            					// 设置圆角
            					image.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
            							cacheImage, 8.0f));
            				}
                        }	
					}
					
					// The listener is attached after the checked state is set, so only user taps
					// change friendList.
					itemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							// Checking adds one entry, using the same name rule as the row label.
							if (isChecked) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("userId", userId);
								if ("".equals(strFnn)) {
									map.put("userName", userName);
								} else {
									map.put("userName", strFnn);
								}
								friendList.add(map);
							} else {
								int size = friendList.size();
								if (size > 0) {
									// Unchecking removes every entry with this id, walking
									// backwards so that a removal does not shift indexes still to
									// be visited.
									for (int i = size - 1; i >= 0; i--) { 
										String id = friendList.get(i).get("userId").toString();
										if (id.equals(userId)) {
											friendList.remove(i);
										}
									}
								}
							}
						}
					});

				}
			}
			return convertView;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back returns the current strings with code 22, as the back arrow does, and the event is
		// still passed to super.onKeyDown.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent intent = new Intent();
        	Bundle bundle = new Bundle();
			// 给ID赋值
			bundle.putString("id", strFriendId);
			// 给名字赋值
			bundle.putString("name", strFriendName);
			intent.putExtras(bundle);
			// 返回结果
			ChoseFriendActivity.this.setResult(22, intent);
			// 销毁
			ChoseFriendActivity.this.finish();
		}
		// Home sets isClickHome for onRestart, broadcasts "close" and starts the home screen as a
		// new task.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			Intent mintent = new Intent();
			mintent.setAction("close");
			sendBroadcast(mintent);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
}
