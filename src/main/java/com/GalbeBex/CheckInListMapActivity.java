/*
 * Shows the check-in points of one user, or of several users, on a map, one day at a time, with a
 * pageable list of days beside it. onCreate reads the user id, name and friend lists from the
 * intent, then starts a background load of the first page of days. The results come back through
 * nhandler: message 3 selects the first day and fetches its points on another thread, and message
 * 5 rebuilds the markers through refreshOverlays. Tapping a marker, or pressing the previous and
 * next buttons, calls popView to move the detail bubble to that point. Network work runs on worker
 * threads, while UI changes run only in nhandler; dateList, footPrintList, strCurrentDay and the
 * cursor fields are shared between those threads.
 */
package com.GalbeBex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.markupartist.android.widget.PullDownToRefreshView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"deprecation", "unchecked"})
public class CheckInListMapActivity extends MapActivity implements PullDownToRefreshView.OnFooterRefreshListener{

	// Assigned in init. It is public static, so other classes can reach it, and it outlives any
	// single instance of the activity.
	public static MapView 										myMapView = null;	//地图
	// Only read here: onCreate applies it once as the starting zoom.
	private static int 											intZoomLevel = 14;	//地图级别
	// Rows of the day list. This file reads the keys "cday", "date_fomart" and "count".
	// getDateListFuction replaces the list on a worker thread, and DateAdapter reads it on the UI
	// thread.
	public static List<Map<String, Object>> 					dateList = new ArrayList<Map<String,Object>>();
	
	private ImageView 											backButton =null;	 //返回按钮
	private RelativeLayout 										controlLayout = null; //地图组件
	private TextView 											contentTextView = null; //显示更新的状态信息
	private TextView											trackTopTitle = null;   //标题
	private MapController 										mMapController;         //地图操作
	private ListView 											dateListView = null;    //日期列表
	private DateAdapter 										adapter = null;         //日期列表适配器
	private PopupWindow 										m_popupWindow = null;   //自定义弹出框
	private Button												friendButton = null;    //选择朋友按钮
	private PullDownToRefreshView 								pullToRefreshView = null;   //下拉刷新组件
	
	private boolean 											isClickHome = false;    //是否点击主页
	private Resources 											resources = null;       //地图资源
	private Drawable 											markDrawable =  null;    //地图上标记
	private OverlayItem											overlayitem = null;     //地图叠加层
	// Counts ACTION_MOVE events since the last ACTION_UP, so that a release after fewer than 3
	// moves counts as a tap.
	private int 												nCountMove = 0;         //移动次数
	private int 												screenWidth = 0;        //屏幕宽度
	private String 												strCurrentDay = "";     //当前日期
	private String												userName = "";          //用户名称
	// Holds the items in the same order as their overlays were added to the map. The index a
	// RefreshItemizedOverlay holds, and the pre/next cursor, both point into this list.
	private ArrayList<OverlayItem> 								allOverlays = new ArrayList<OverlayItem>();   //地图叠加层集合
	private View 												detailView = null;            //签到点详细信息
	// The row count that DateAdapter reports. It is set from dateList.size() after a load, and is
	// not read from the list live.
	private int													TotalNumber = 0;        //总数目
	// -1 means no first tap is waiting for a double-tap partner.
	private long 												lastTouchTime = -1;     //上次触摸时间   
	// Cursor for the pre/next buttons. After each press it points one step past the item just
	// shown, in the direction of that press.
	private int													friendItems = 0;        //朋友计数
	private int													itemSelected = 0;       //被选择索引
	// Points of the selected day, with keys such as id, cday, uid, lat, lng and address.
	// getDateFootPrintFuction refills it.
	private List<Map<String, Object>> 							footPrintList = new ArrayList<Map<String,Object>>();
	// friendList and friendIdList are parallel: the same index gives a friend's name and that
	// friend's id. Arrays.asList makes them fixed-size.
	private List<String>										friendList = new ArrayList<String>();
	private List<String>										friendIdList = new ArrayList<String>();
	private ProgressDialog 										loadingProgressDialog = null;   //加载进度对话框
	// May hold several ids joined by commas; refreshOverlays checks for a comma to decide how to
	// filter rows.
	private String 												strUid;                         //朋友ID
	// Raw responses of the last day-list and point requests. Each is null when its request failed
	// or returned nothing, and message 3 tests strDateInforResult.
	private String 												strDateInforResult, strDataInforResult;
	// Record which of the pre/next buttons was pressed last, so that a change of direction can
	// skip the item already on screen.
	private boolean 											pre = false,next = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.checkin_list_in_map);
		// init must run first, because the code below dereferences myMapView and the other views
		// it finds.
		init();
		myMapView.getOverlays();
		resources = this.getResources();
		markDrawable = resources.getDrawable(R.drawable.startpin_down);
		myMapView.displayZoomControls(true);
		myMapView.setSatellite(false);
		myMapView.setStreetView(false);
		
		mMapController = myMapView.getController();
		mMapController.setZoom(intZoomLevel);
		// The bubble is added to the map once and hidden; popView only repositions it and shows
		// it.
		detailView = getLayoutInflater().inflate(R.layout.overlay_pop, null);
		myMapView.addView(detailView, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		detailView.setVisibility(View.GONE);
		
		// The intent must carry "id" and "user_name". A missing bundle or key makes toString throw
		// a NullPointerException here.
		Bundle b = this.getIntent().getExtras();
		strUid = b.getString("id").toString();
		userName = b.getString("user_name").toString();
		
		// Both arrays must be present, the same length and in the same order, because a pick from
		// the friend popup indexes both lists.
		String[] recvId = getIntent().getStringArrayExtra("listId");
		String[] recvName = getIntent().getStringArrayExtra("listName");
		friendList = Arrays.asList(recvName);
		friendIdList = Arrays.asList(recvId);
		
		String strMeText = getString(R.string.me_text);
		// When the shown user is the signed-in user, the title shows the localized "me" text
		// instead of the name.
		if(userName.equals(MyMapActivity.strMyUserName)){
			userName = strMeText;
		}
		
		trackTopTitle.setText(userName);
		pullToRefreshView.setVisibility(View.VISIBLE);
		controlLayout.setVisibility(View.VISIBLE);
		
		String loadingText = getString(R.string.loading);
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		loadingProgressDialog.setCancelable(true);
		
		trackTopTitle.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popFriendWindown();
			}
		});
		
		friendButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popFriendWindown();
			}
		});
		
		adapter = new DateAdapter();
		dateListView = (ListView)findViewById(R.id.dateList);
		Button preButton = (Button)findViewById(R.id.preButton);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		
		// Example with 5 items: next has shown index 2, so friendItems is 3 and next is true. Pre
		// sees the change of direction, sets the cursor to 3-2=1, shows item 1 and leaves it at 0.
		// The next pre press takes the else branch, shows item 0 and wraps the cursor to 4. An
		// empty allOverlays shows nothing.
		preButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(allOverlays != null ){
					if(friendItems > 0 && friendItems < allOverlays.size()){
						if(!pre && next)
						{
							int ntempItem = friendItems - 2;
							if(ntempItem <0)
							{
								friendItems = allOverlays.size()-1;
							}else{
								friendItems = ntempItem;
							}
						}
						itemSelected = friendItems;
						myMapView.getController().setCenter(allOverlays.get(friendItems).getPoint());
						popView(allOverlays.get(friendItems).getPoint(),allOverlays.get(friendItems).getTitle(),allOverlays.get(friendItems).getSnippet());
						friendItems--;
					}else{
						friendItems = 0;
						if(allOverlays.size()>0){
							itemSelected = friendItems;
							myMapView.getController().setCenter(allOverlays.get(friendItems).getPoint());
							popView(allOverlays.get(friendItems).getPoint(),
									allOverlays.get(friendItems).getTitle(),
									allOverlays.get(friendItems).getSnippet());
							friendItems = allOverlays.size()-1;
						}
					}
					pre = true;
					next = false;
				}
			}
		});
		
		// Example with 5 items: the presses show 0, 1, 2, 3, 4, and then the cursor is 5, so the
		// else branch shows 0 again and sets it to 1. After pre has shown item 3, leaving the
		// cursor at 2, next adds 2 and shows item 4. A sum past the end is clamped to the last
		// index.
		nextButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(allOverlays != null ){
					if(friendItems < allOverlays.size()){
						if(pre && !next){
							int ntempItem = friendItems+2;
							if(ntempItem < allOverlays.size()){
								friendItems = ntempItem;
							}else{
								friendItems = allOverlays.size()-1;
							}
						}
						itemSelected = friendItems;
						myMapView.getController().setCenter(allOverlays.get(friendItems).getPoint());
						popView(allOverlays.get(friendItems).getPoint(),allOverlays.get(friendItems).getTitle(),allOverlays.get(friendItems).getSnippet());
						friendItems++;
					}else{
						friendItems = 0;
						if(allOverlays.size()>0){
							itemSelected = friendItems;
							myMapView.getController().setCenter(allOverlays.get(friendItems).getPoint());
							popView(allOverlays.get(friendItems).getPoint(),allOverlays.get(friendItems).getTitle(),allOverlays.get(friendItems).getSnippet());
							friendItems++;
						}
					}
					next = true;
					pre = false;
				}
			}
		});
		
		pullToRefreshView.setOnFooterRefreshListener(this);
		getDateFuction();
		// The worker thread resets the cursors and the current day before it fetches. The
		// highlight is updated at once on the UI thread.
		dateListView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				if(detailView.isShown()){
					detailView.setVisibility(View.GONE);
				}
				loadingProgressDialog.show();
				ThreadManager.threadPool.execute(new Runnable() {
					public void run() {
						pre = false;
						next = false;
						Map<String, Object> dateMap = dateList.get(arg2);
						strCurrentDay = dateMap.get("cday").toString();
						friendItems = itemSelected = 0;
						getDateFootPrintFuction(strCurrentDay);
					}
				});
				
				adapter.setSelectedPosition(arg2);
				adapter.notifyDataSetInvalidated();
			}
		});
		
		// Result code 24 is the same one onKeyDown returns for the back key.
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				setResult(24, intent);
				finish();
			}
		});
		
		// Returning false lets the map still pan and zoom. Two ACTION_DOWN events less than 250 ms
		// apart zoom in one level, and resetting lastTouchTime to -1 makes a third tap start a new
		// pair.
		myMapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int Action = event.getAction();
				if(Action == MotionEvent.ACTION_MOVE){
					nCountMove++;
				}else if(Action == MotionEvent.ACTION_UP){
					if(3 > nCountMove){
						detailView.setVisibility(View.GONE);
					}
					nCountMove = 0;
				}else if(Action == MotionEvent.ACTION_DOWN){
					long thisTime = System.currentTimeMillis();
					if(thisTime - lastTouchTime < 250){
						int zoomLevel = myMapView.getZoomLevel();
						mMapController.setZoom(++zoomLevel);
						lastTouchTime = -1;
					}else{
						lastTouchTime = thisTime;
					}
				}
				return false;
			}
		});
	}

	/**
	 * 获取日期列表
	 */
	private void getDateFuction(){
		// The dialog stays up until message 3 dismisses it. Flag 1 asks for the first page of
		// days.
		loadingProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				getDateListFuction(1);
			}
		}).start();	
	}
	
	/**
	 * 显示弹出菜单
	 */
	private void popFriendWindown(){
		// The same call shows the friend popup, and closes it when it is already open.
		if (m_popupWindow != null && m_popupWindow.isShowing()){
			m_popupWindow.dismiss();
		}else{
			ViewGroup popView = (ViewGroup) getLayoutInflater().inflate(R.layout.popupwindown_select_friend, null);
			// The popup size is 140 by 180 dip, converted to pixels.
			int nwidth = ImageUtils.DipToPixels(CheckInListMapActivity.this, 140);
			int nheight = ImageUtils.DipToPixels(CheckInListMapActivity.this, 180);

			m_popupWindow = new PopupWindow(popView, nwidth, nheight, true);
			m_popupWindow.setFocusable(true);
			m_popupWindow.setBackgroundDrawable(new BitmapDrawable());

			ListView listView = (ListView) popView.findViewById(R.id.myListView);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.footprint_friendlist,R.id.friendName,friendList);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Example: on a 480-pixel screen with a 200-pixel title, xoffInPixels is 140. That
			// value is converted to dip, halved and negated to give the horizontal offset.
			int xoffInPixels = GlobalVariables.screenWidth/2 - trackTopTitle.getWidth()/2;
			int xoffInDip = (int) ImageUtils.PixelsToDip(this,xoffInPixels);
			m_popupWindow.showAsDropDown(trackTopTitle, -(xoffInDip/2), 0);
			m_popupWindow.update();
			m_popupWindow.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
				}
			});
			
			// Switching friend changes strUid and the title, then reloads the day list from the
			// first page.
			listView.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					userName = friendList.get(arg2).toString();
					strUid = friendIdList.get(arg2).toString();
					trackTopTitle.setText(userName);
					m_popupWindow.dismiss();
					getDateFuction();
				}
			});
		}
	}
	
	/**
	 * 根据日期获取数据
	 * @param strCday
	 */
	private void getDateFootPrintFuction(String strCday){	
		// Builds the point query for one day: act=getadd with the uids, the day, and the signed-in
		// user's id as cuid.
		String url = GlobalVariables.HTTP_URL+GlobalVariables.CHECKOUT_RECORD;
		url += "?act=getadd";
		url += "&uids="+strUid;
		url += "&cday="+strCday;
		url += "&cuid="+HttpGetServerData.strUid;
		
		// Cleared first, so a failed request leaves it null and footPrintList keeps its old rows.
		strDataInforResult = null;
		NetworkResult network = null;
		try {
			network = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(network != null){
			strDataInforResult = network.getResult();
			if(strDataInforResult != null){
				if (footPrintList!=null && !footPrintList.isEmpty()){
					footPrintList.clear();
				}
				footPrintList = FillList.setCheckInList(footPrintList,strDataInforResult,4);
			}
		}
		// Sent even when the request fails, so the dialog is always dismissed and the map cleared.
		nhandler.sendEmptyMessage(5);
	}
	
	/**
	 * 获取日期
	 * @param flag
	 */
	private void getDateListFuction(int flag){
		// Flag 1 starts from the beginning with cday "0". Any other flag pages on from the cday of
		// the last loaded row; for example, with 10 rows it sends row 9's cday. If the list is
		// empty, cday stays "".
		String strCday = "";
		if(1 == flag){
			strCday = "0";
		}else{
			if(!dateList.isEmpty()){
				int size = dateList.size()-1;
				strCday = dateList.get(size).get("cday").toString();
			}
		}
		
		String url = GlobalVariables.HTTP_URL+GlobalVariables.CHECKOUT_RECORD;
		url += "?act=getacd";
		url += "&uids="+strUid;
		url += "&cday="+strCday;	
		
		strDateInforResult = null;		
		NetworkResult network = null;
		try {
			network = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Flag 1 replaces the list and sends message 3. Otherwise the new rows are appended with
		// mode 2 and message 4 is sent. TotalNumber changes only when FillList.date_count is above
		// zero.
		if(1 == flag){
			if(network != null){
				strDateInforResult = network.getResult();
				if(strDateInforResult != null){
					if(!dateList.isEmpty()){
						dateList.clear();
					}
					dateList = FillList.setDateList(dateList,strDateInforResult,1);
					TotalNumber = dateList.size();
				}
			}
			nhandler.sendEmptyMessage(3);
		}else{
			if(network != null){
				strDateInforResult = network.getResult();
				if(strDateInforResult != null){
					dateList = FillList.setDateList(dateList,strDateInforResult,2);
					if(FillList.date_count > 0){
						TotalNumber = dateList.size();
					}
				}
			}
			nhandler.sendEmptyMessage(4);
		}		
	}
	
	/**
	 * 下拉刷新
	 */
	public void onFooterRefresh(PullDownToRefreshView view) {
		// After a 500 ms delay, more days are fetched on the pool only while FillList.s_date_total
		// exceeds the rows already loaded. In every other case, message 7 just ends the footer
		// animation.
		pullToRefreshView.postDelayed(new Runnable() {
			public void run() {
				ThreadManager.threadPool.execute(new Runnable() {
					public void run() {
						if(!dateList.isEmpty()){
							if(FillList.s_date_total > dateList.size()){
								getDateListFuction(2);
							}else{
								nhandler.sendEmptyMessage(7);
							}
						}else{
							nhandler.sendEmptyMessage(7);
						}
					}
				});
			}
		}, 500);
	}
	
	/**
	 * 结果返回
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when both the request code and the result code are 31. When "bool" is true,
		// the intent must also carry "new_msg".
		if (31 == requestCode   
				&& 31 == resultCode) {   
			boolean bool =data.getBooleanExtra("bool", false);
			if(bool){
				String strNewMsg = data.getStringExtra("new_msg").toString();
				contentTextView.setText(strNewMsg);
				CheckInFootPrintActivity.isNeedRefresh = true;
			}
        } 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Created while the activity is constructed, so handleMessage runs on the main thread. Message
	// 3 means the first page of days has loaded, 4 that more days were appended, 5 that a day's
	// points have loaded, 6 asks for a redraw, and 7 ends the footer refresh.
	Handler nhandler = new Handler(){		
		public void handleMessage(Message msg){
			int nwhat = msg.what;
			switch(nwhat){
			case 3:
				if (loadingProgressDialog!= null && loadingProgressDialog.isShowing()) {  
					loadingProgressDialog.dismiss();  
		        }
				// Old markers are removed before the new days are shown, so points from the
				// previous user or page never stay on the map.
				if(!allOverlays.isEmpty()){
					allOverlays.clear();
				}
				if(!myMapView.getOverlays().isEmpty()){
					myMapView.getOverlays().clear();
					myMapView.invalidate();
				}
				// When the days loaded, the first day is highlighted and its points are fetched on
				// a new thread. That fetch ends with message 5.
				if (strDateInforResult != null){
					dateListView.setAdapter(adapter);
					if(dateList.size() > 0){
						Map<String, Object> temp = dateList.get(0);
						strCurrentDay = temp.get("cday").toString();
						new Thread(new Runnable() {
							public void run() {
								getDateFootPrintFuction(strCurrentDay);
							}
						}).start();
						adapter.setSelectedPosition(0);
						adapter.notifyDataSetInvalidated();	
					}					
				}
				break;
			case 4:
				if (loadingProgressDialog!= null && loadingProgressDialog.isShowing()) {  
					loadingProgressDialog.dismiss();  
		        }
				pullToRefreshView.onFooterRefreshComplete();
				// The list is refreshed only when at least one day is known.
				if(TotalNumber > 0){
					adapter.notifyDataSetChanged();
				}
				break;
			case 5:
				if (loadingProgressDialog!= null && loadingProgressDialog.isShowing()) {  
					loadingProgressDialog.dismiss();  
		        }
				
				if(!allOverlays.isEmpty()){
					allOverlays.clear();
				}
				if(!myMapView.getOverlays().isEmpty()){
					myMapView.getOverlays().clear();
					myMapView.invalidate();
				}
				// With no points, the map is left empty after the clear above.
				if(footPrintList != null && footPrintList.size() > 0){
					refreshOverlays();
				}
				break;
			case 6:
				if (loadingProgressDialog!= null && loadingProgressDialog.isShowing()) {  
					loadingProgressDialog.dismiss();  
		        }
				refreshOverlays();
				break;
			case 7:
				pullToRefreshView.onFooterRefreshComplete();
				break;
			}
		}
	};
	
	/**
	 * 刷新地图标注
	 */
	public void refreshOverlays(){
		// Rebuilds every marker from footPrintList, so allOverlays and the map's overlays always
		// start empty together.
		if(!allOverlays.isEmpty()){
			allOverlays.clear();
		}
		if(!myMapView.getOverlays().isEmpty()){
			myMapView.getOverlays().clear();
		}
		myMapView.invalidate();
		// Rows are kept only for strCurrentDay. With a comma in strUid, every user's rows for that
		// day are shown; otherwise only rows whose uid equals strUid.
		int nSize = footPrintList.size();
		for(int j=0;j<nSize;j++){
			Map<String, Object> temp = footPrintList.get(j);
			String day = temp.get("cday").toString();
			if(strUid.contains(",")){
				if(strCurrentDay.equals(day)){
					// Degrees are scaled to microdegrees and truncated, for example 39.9087
					// becomes 39908700.
					GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(temp.get("lat").toString()) * 1E6),	
							(int) (Double.parseDouble(temp.get("lng").toString()) * 1E6));
					// The map animates only when row 0 passes the filter; if row 0 is skipped, the
					// view does not move.
					if(j==0){
						myMapView.getController().animateTo(geoPoint);
					}
					
					String address = temp.get("address").toString();
					String id = temp.get("id").toString();
					overlayitem = new OverlayItem(geoPoint, address, id);   
					// Each point gets its own one-item overlay carrying its index in allOverlays,
					// which onTap copies into itemSelected.
					RefreshItemizedOverlay myRefresh = new RefreshItemizedOverlay(overlayitem, markDrawable,allOverlays.size());
					allOverlays.add(overlayitem);
					myMapView.getOverlays().add(myRefresh);
				}
			}else{
				String uid = temp.get("uid").toString();
				if(strCurrentDay.equals(day) && uid.equals(strUid)){
					GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(temp.get("lat").toString()) * 1E6),	
							(int) (Double.parseDouble(temp.get("lng").toString()) * 1E6));
					if(j==0){
						myMapView.getController().animateTo(geoPoint);
					}
					
					String address = temp.get("address").toString();
					String id = temp.get("id").toString();
					overlayitem = new OverlayItem(geoPoint, address, id);   
					RefreshItemizedOverlay myRefresh = new RefreshItemizedOverlay(overlayitem, markDrawable,allOverlays.size());
					allOverlays.add(overlayitem);
					myMapView.getOverlays().add(myRefresh);
				}
			}	
		}
	}
	
	/**
	 * 初始化
	 */
	public void init(){
		// Must run before any other use of these fields; onCreate calls it right after
		// setContentView.
		myMapView = (MapView)findViewById(R.id.checkInMap);
		backButton = (ImageView)findViewById(R.id.back);
		trackTopTitle = (TextView)findViewById(R.id.trackTitle);
		friendButton = (Button)findViewById(R.id.friendButton);
		controlLayout = (RelativeLayout)findViewById(R.id.mapControlLayout);
		pullToRefreshView = (PullDownToRefreshView)findViewById(R.id.dateLayout);
		screenWidth =  GlobalVariables.screenWidth;
		setHeightLevel();
	}

	// Filled by popView from the matching row, and read later by the detail click listener and the
	// image callback. Each popView call overwrites them, so both read the values of the latest
	// bubble.
	private String tempUserName,tempFormartTime,tempMsg,tempUid,tempImageUrl,tempLat,tempLng,tempCpraise,tempLpraise;
	/**
	 * 点击标注显示信息
	 * @param gp
	 * @param strTitle
	 * @param id
	 */
	public void popView(GeoPoint gp, final String strTitle, final String id) {
		// These views sit inside detailView. It is attached to the map, so the activity's
		// findViewById reaches them.
		LinearLayout trackLayout = (LinearLayout)findViewById( R.id.myLinearLayout);
		TextView title = (TextView) findViewById(R.id.friend_name);	
		TextView address = (TextView) findViewById(R.id.couponTitle);
		Button call = (Button)findViewById(R.id.call);
		Button sms = (Button)findViewById(R.id.sms);
		final ImageView headImage = (ImageView)findViewById(R.id.headimg);
		final ImageView detail = (ImageView)findViewById(R.id.detail);
		GeoPoint point = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
		// The bubble's layout point is moved to the tapped point; BOTTOM_CENTER anchors the bubble
		// above it.
		MapView.LayoutParams geoLP = (MapView.LayoutParams) detailView.getLayoutParams();
		geoLP.point = point;
		myMapView.updateViewLayout(detailView, geoLP);
		detailView.setVisibility(View.VISIBLE);	

		call.setVisibility(View.GONE);
		sms.setVisibility(View.GONE);
		
		// The item's snippet holds the row id. When no row matches, strDate stays null and the
		// temp fields keep the values of the previous match.
		String strDate = null;
		for(int i=0; i<footPrintList.size();i++){
			Map<String, Object> temp = footPrintList.get(i);
			String tempId = temp.get("id").toString();
			if(id.equals(tempId)){
				strDate = temp.get("date").toString();
				tempUserName = temp.get("name").toString();
				tempMsg = temp.get("msg").toString();
				tempImageUrl = temp.get("url").toString();
				tempUid = temp.get("uid").toString();
				tempFormartTime = temp.get("formart_time").toString();
				tempLat = temp.get("lat").toString();
				tempLng = temp.get("lng").toString();
				tempCpraise = temp.get("cpraise").toString();
				tempLpraise = temp.get("lpraise").toString();
				break;
			}
		}
		title.setText(strTitle);
		address.setTextSize(14);
		address.setText(strDate+" "+tempMsg);
		
		if(!"".equals(tempImageUrl))
		{
			// "myself" stands for the user's own picture. upn is used unless it is empty or equals
			// MyMapActivity.strFileName. Like a friend's url, it becomes a path under updns/upsd.
			if(tempImageUrl.equals("myself")){
				if(!"".equals(GlobalVariables.upn)
						&& (!GlobalVariables.upn.equals(MyMapActivity.strFileName))){
					tempImageUrl = GlobalVariables.uptd+"/"+GlobalVariables.upn;
				}else{
					tempImageUrl = GlobalVariables.uptd+"/"+MyMapActivity.strFileName;
				}
			}
		}
		
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		Bitmap cachedImage = null;
		// A URL rejected by checkUrl gets the default green image.
		if(!asyncImageLoader.checkUrl(tempImageUrl)){
			headImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(MyMapActivity.stateImageGreen, 8));
		}else{
			// The local cache file is named after the last path segment, so "a/b/c.jpg" is looked
			// up as "c.jpg" under the SD-card path or the internal path.
			String []urlParts=tempImageUrl.split("/");
			if(AsyncImageLoader.isHaveSdCard()){
				if(urlParts.length > 0){
					cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path+urlParts[urlParts.length-1]);
				}
			}else{
				if(urlParts.length > 0){
					cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.path+urlParts[urlParts.length-1]);
				}
			}
			if(cachedImage != null){
				headImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedImage, 8));
			}else{
				// On a cache miss, the picture is requested from updns/upsd/url. A bitmap returned
				// at once is used now; otherwise the callback sets it later.
				String url = GlobalVariables.updns+"/"+GlobalVariables.upsd+"/"+tempImageUrl;
				// This local copy shadows the strUid field and holds the uid as it was when the
				// request was made.
				final String strUid = tempUid;
				cachedImage = asyncImageLoader.loadDrawable(tempUid, 0 ,url, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable, int position) {
						// The bubble may show another user's record by now.
						if(strUid.equals(tempUid))
							headImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable, 8));
					}
				},true);
				if (cachedImage == null){
					headImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(MyMapActivity.stateImageGreen, 8));
				}else {
					headImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedImage, 8));
				}
			}
		}
				
		// The listener packs the latest temp values into a CheckInformation, opens
		// CheckInMapActivity with request code 24 and closes this activity.
		detail.setOnClickListener(new OnClickListener (){
			public void onClick(View v){
				Intent intent = new Intent();
				CheckInformation checkInfo = new CheckInformation();
				checkInfo.setId(tempUid);
				checkInfo.setDate(tempFormartTime);
				checkInfo.setMsg(tempMsg);
				checkInfo.setAddress(strTitle);
				checkInfo.setTcrid(id);
				checkInfo.setLat(tempLat);
				checkInfo.setLng(tempLng);
				checkInfo.setCpraise(tempCpraise);
				checkInfo.setLpraise(tempLpraise);
				checkInfo.setUserName(tempUserName);
				checkInfo.setUrl(tempImageUrl);
				Bundle bundle = new Bundle();
				bundle.putSerializable(CheckInFootPrintActivity.CHECK_INFO, checkInfo);
				intent.putExtras(bundle);
				intent.setClass(CheckInListMapActivity.this, CheckInMapActivity.class);
				startActivityForResult(intent, 24);
				CheckInListMapActivity.this.finish();
			}
		});
		
		//创建一个弹出视图的监听对象，处理弹出视图的单击等事件的接口
		trackLayout.setOnClickListener(new OnClickListener (){
			public void onClick(View v){
				detailView.setVisibility(View.GONE);
			}
		});
	}
	
	// Each instance wraps exactly one item. populate() must run after the item is added and before
	// the overlay is drawn or tapped.
	class RefreshItemizedOverlay extends ItemizedOverlay<OverlayItem>{
		private List<OverlayItem>items = new ArrayList<OverlayItem>();
		private Drawable marker;
		private int position = 0;
		
		public RefreshItemizedOverlay(OverlayItem item,Drawable marker,int position) {
			super(marker);
			this.marker=marker;
			this.position = position;
			items.clear();
			items.add(item);
			populate();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passing false for shadow draws only the marker. boundCenterBottom then sets the
			// marker's bounds so that its bottom centre sits on the point.
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}
		
		@Override
		protected boolean onTap(int i) {
			// The stored index is checked against allOverlays, because the list may have been
			// rebuilt since this overlay was made. Returning true consumes the tap.
			itemSelected = position;
			if(allOverlays != null && !allOverlays.isEmpty())
			{
				if(itemSelected < allOverlays.size()){
					GeoPoint gp = allOverlays.get(itemSelected).getPoint();
					popView(gp, allOverlays.get(itemSelected).getTitle(),allOverlays.get(itemSelected).getSnippet());
				}
			}
			return true;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}
	
	/**
	 * 日期列表适配器
	 */
	public class DateAdapter extends BaseAdapter{
		/**
		 * getCount reports TotalNumber, while getView fills in text only for positions inside
		 * dateList. selectedPosition -1 means no row is highlighted.
		 */
		int ListSize = 0;
		private int selectedPosition = -1;
		public int getCount() {
			return TotalNumber;
		}

		/**
		 * Returns the total count for every position rather than a row.
		 */
		public Object getItem(int position) {
			return TotalNumber;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void setSelectedPosition(int position) {
			  selectedPosition = position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if(dateList != null){
				ListSize = dateList.size();
			}
			
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.date_friendlist, null);
				holder.date = (TextView) convertView.findViewById(R.id.dateText);
				holder.dateNumber = (TextView) convertView.findViewById(R.id.dateNumber);
				holder.dateLayout = (RelativeLayout)convertView.findViewById(R.id.dateLayout);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(position < ListSize){
				String date = (dateList.get(position)).get("date_fomart").toString();
				String number = (dateList.get(position)).get("count").toString();
				holder.date.setText(date);	
				holder.dateNumber.setText(number);
			}
			if(selectedPosition == position){
				holder.dateLayout.setBackgroundResource(R.drawable.footprintbox_hover);
			}else{
				holder.dateLayout.setBackgroundResource(R.drawable.footprintbox);
			}
			return convertView;
		}		
	}
	
	// Stored with setTag so that a recycled row skips the findViewById lookups.
	public final class ViewHolder {
		public TextView date;
		public TextView dateNumber;
		public RelativeLayout dateLayout;
	}
	
	protected void setHeightLevel (){
		switch(screenWidth){	
		default:
			break;
		}	
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns result code 24 and finishes. Both keys still fall through to
        // super.onKeyDown.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent intent = new Intent();
			setResult(24,intent);
            finish();
        } 
        // HOME broadcasts "close", starts the home screen, and sets isClickHome so that onRestart
        // later broadcasts "open".
        if(keyCode ==KeyEvent.KEYCODE_HOME){
    		isClickHome = true;
    		Intent intent = new Intent();
			intent.setAction("close");
			this.sendBroadcast(intent); 
    		Intent i= new Intent(Intent.ACTION_MAIN);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		i.addCategory(Intent.CATEGORY_HOME);
    		startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
	}
	
	public void onAttachedToWindow() {
		// The window type is changed only when MyMapActivity.versionSdk is below 14.
		if (14 > MyMapActivity.versionSdk) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(isClickHome){
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			this.sendBroadcast(intent);  
		}
	}
	
	// MapActivity requires this; no route is ever drawn here, so it returns false.
	protected boolean isRouteDisplayed() {
		return false;
	}	
}
