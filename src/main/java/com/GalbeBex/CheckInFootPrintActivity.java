/*
 * Shows a paged list of check-ins for one user or for a comma-joined set of users, with
 * pull-to-refresh for newer entries, a "more" footer for older ones, praising, and a zoomable
 * full-size picture popup. Network calls run on ThreadManager's pool or on plain threads and
 * report back through nhandler by message code: 1 starts a first page, 3 a further page, 2 and 6
 * end a page with success or failure, 4 and 5 end a refresh with success or failure, 7 carries a
 * praise reply, 9 centres the picture and 10 labels the chosen friend. The static list of row maps
 * is the one data store; the adapter shows at most adapter.count of its rows, capped by
 * TotalNumber, while TotalCount holds the server's total so getMore knows whether to offer more.
 * Choosing an entry in the friend popup swaps the current and previous user id and name and
 * reloads from the first page.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalbeBex.AsyncImageLoader.ImageCallback;
import com.markupartist.android.widget.PullToRefreshView;
import com.markupartist.android.widget.PullToRefreshView.OnHeaderRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckInFootPrintActivity extends Activity implements OnHeaderRefreshListener
{
	private PullToRefreshView pullToRefreshView;
	private ListView  myListView = null;
	private Button footprintButton;
	private Button friendButton;
	private Button addCheckInButton;
	private ImageView back;	
	private TextView friendText;
	// 好友分组名字
	private  List<String> friendList = new  ArrayList<String>();
	// 好友分组id
	private List<String> friendIdList = new  ArrayList<String>();
	/**
	 * Left padding in pixels for 20 dp, set in onCreate; static so the add button and every row's
	 * praise button use the same value.
	 */
	public static int npadding = 0;
	
	private LinearLayout loadingLayout = null;
	private LinearLayout searchLayout = null;
	private RelativeLayout topLayout = null;
	private ProgressDialog loadingProgressDialog =null;
	/**
	 * Number of rows currently held in list; the adapter never reports more than this, so it has
	 * to be updated whenever list changes size.
	 */
	private int TotalNumber=0;
	/**
	 * Index of the last visible child of the list, footer included, recorded on every scroll so
	 * the idle check can tell when the footer has been reached.
	 */
	private int lastItem = 0;
	/**
	 * Server total for the current user set, taken from FillList.s_total; compared with
	 * adapter.count to decide whether a "more" footer is needed.
	 */
	private int TotalCount = 0;
	
	private boolean isClickHome = false;
	/**
	 * True when rows of several users are mixed, so each row shows its author's name; set by the
	 * friend builder, the friend popup and message 6.
	 */
	private boolean showsAllPeople = false;
	/**
	 * Keeps the scroll listener from sending a second "more" request before message 2 has handled
	 * the page already asked for.
	 */
	private boolean isNext = true;
	public static String strNowPostion;
	/**
	 * The row store read by the adapter, the handler and every click listener; each map is one
	 * check-in keyed by id, uid, msg, ctime, cpraise, lpraise and so on, or the placeholder row
	 * whose id is the string "null".
	 */
	public static List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Tells message 2 whether the answer is a first page (true, set by message 1) or a further
	 * page (false, set by message 3).
	 */
	private boolean isFirst = true;
	/**
	 * While true, getMore also binds the adapter; message 2 clears it after the first further
	 * page, so later pages only notify and the list keeps its position.
	 */
	private boolean isFlash = true;
	private String strUserId;
	private boolean netState =true;  
	private boolean isNetworking = true;
	private String strUserName;
	private String url;
	/**
	 * After a switch in the friend popup these hold the id and name shown before it, so message 6
	 * can go back to them; empty until the first switch.
	 */
	private String strListId = "";
	private String strListName = "";
	private String strMeText;
	private String strAllpeople;
	
	public static String have_praise_text;
	private String strPraise = null;
	/* 是否需要刷新 */
	public static boolean isNeedRefresh = false;
	/**
	 * Set together with isNeedRefresh when the returning screen added a check-in; onActivityResult
	 * then fetches newer rows instead of only redrawing.
	 */
	public static boolean isAddCheckIn = false;
	/**
	 * Bundle key under which a CheckInformation is passed to CheckInMapActivity.
	 */
	public static String CHECK_INFO = "check_info";
	/**
	 * Default rounded avatar, drawn whenever a row's picture URL is rejected or its image is not
	 * loaded yet.
	 */
	public static Bitmap headBitmap = null;
	private PopupWindow m_popupWindow;
	private PopupWindow refresh_popupWindow;
	private ViewGroup popView = null;
	private String strNoCheckin_content;
	ProgressBar progressBar = null;
	/**
	 * Made once with the activity; message 1 resets its page size to 10 rather than creating a new
	 * adapter.
	 */
	MyAdapter adapter = new MyAdapter();

	private ImageView headImgView;
	/**
	 * Placeholder bitmaps decoded once in onCreate: the service row's icon, the empty thumbnail,
	 * and the picture shown while a full-size image downloads.
	 */
	private  Bitmap service_img = null;
	private  Bitmap empty_img = null;
	private  Bitmap detail_img = null;
	
	private ImageView uploadImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		new ThreadPolicy();

		// Uncaught exceptions go on to the handler that was the default before (the system's, which reports them).
		Thread.setDefaultUncaughtExceptionHandler(ThreadManager.handOnTo(Thread.getDefaultUncaughtExceptionHandler()));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkinfootprint);		
		Bundle bundle = this.getIntent().getExtras();
		// Both extras must be present: getString gives null for a missing key and toString on it
		// throws.
		strUserName = bundle.getString("userName").toString();
		strUserId = bundle.getString("id").toString();
		
		// Opening this screen marks the check-in badge as seen, but only if it was not already:
		// FillList.strIhck is cleared, badge_view becomes yes and notice_gone is broadcast.
		if(MyMapActivity.system != null)
		{
			String badge = MyMapActivity.system.getValue("badge_view");	
			if((badge == null) || ("no".equals(badge)))
			{
				FillList.strIhck = "";
				MyMapActivity.system.putValue("badge_view", "yes");				
				Intent intent = new Intent();
		        intent.setAction("notice_gone");
		        sendBroadcast(intent);	
			}		
		}
		
		back = (ImageView)this.findViewById(R.id.back);
		friendText = (TextView)this.findViewById(R.id.friendText);
		footprintButton =(Button)this.findViewById(R.id.footprint);
		friendButton = (Button)this.findViewById(R.id.friendButton);
		addCheckInButton = (Button) this.findViewById(R.id.addCheckInButton);
		pullToRefreshView = (PullToRefreshView) this.findViewById(R.id.main_pull_refresh_view);
		topLayout = (RelativeLayout)this.findViewById(R.id.checkinFootprintTop);
		myListView = (ListView)this.findViewById(R.id.list);
		
		// Radius 35, the same radius every avatar drawn in the rows uses.
		headBitmap = ImageUtils.getRoundedCornerBitmap(MyMapActivity.stateImageGreen,35);
		
		service_img = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.service_img));
		empty_img = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.empty_picture));
		detail_img = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.detail_pic_loading));
		npadding = ImageUtils.DipToPixels(this,20);
		
		have_praise_text = getString(R.string.have_praise_text);
		
		String footprintText = getString(R.string.maptext);		
		footprintButton.setText(footprintText);
		
		String strListTitle = getString(R.string.add_checkin);
		strMeText = getString(R.string.me_text);
		
		strNowPostion = getString(R.string.checkIn_position);
		strAllpeople = getString(R.string.all_people);
		// Labels other than Chinese get four times the padding: 80 dp instead of 20 dp to the left
		// of the add button's text.
		int nleft = npadding;
		String language = GlobalVariables.languageTag;
		if(!("zh_CN".equals(language) || "zh_TW".equals(language)))
		{
			nleft = npadding*4;
		}
		addCheckInButton.setPadding(nleft,0,0,0);
		addCheckInButton.setText(strListTitle);
		
		// Opens TrackActivity in add-check-in mode for the logged-in user's own id, not for the
		// user being shown, with request code 24.
		addCheckInButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("id", HttpGetServerData.strUid);
				intent.putExtra("tag", "add_checkin");
				intent.putExtra("userName", CheckInFootPrintActivity.this.strUserName);
				intent.setClass(CheckInFootPrintActivity.this, TrackActivity.class);	
				CheckInFootPrintActivity.this.startActivityForResult(intent,24);
			}
			
		});
		
		// The friend choices are built off the UI thread; setFriendListFunction posts message 10
		// when done so the selector label is set on the UI thread.
		ThreadManager.threadPool.execute(new Runnable()
		{		
			@Override
			public void run() 
			{
				setFriendListFunction();
			}
		});		
		
		strNoCheckin_content = getString(R.string.no_checkin_content);
		String loadingText = getString(R.string.loading);
		// Cancelable by the user; message 2 or 6 cancels it when the first page ends.
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		loadingProgressDialog.setCancelable(true);
		
		// Starts the first page: message 1 when the network is up, 0 otherwise.
		Loading();
		
		// Sends the popup's ids and names as two arrays in the same order, index i of one matching
		// index i of the other, with the all-people entry first when it exists.
		footprintButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", strUserId);
				intent.putExtra("user_name", strUserName);
				Bundle bundle = new Bundle();
				// 好友分组id
				bundle.putSerializable("listId",friendIdList.toArray(new String[friendIdList.size()]));
				// 好友分组名字
				bundle.putSerializable("listName",friendList.toArray(new String[friendList.size()]));	
				intent.putExtras(bundle);
				intent.setClass(CheckInFootPrintActivity.this, CheckInListMapActivity.class);	
				CheckInFootPrintActivity.this.startActivityForResult(intent,24);
			}
		});
		// Result code 30 is also what the back key returns.
		back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				Intent data = new Intent();
				CheckInFootPrintActivity.this.setResult(30, data);
				CheckInFootPrintActivity.this.finish();
			}
		});
		
		friendText.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				popFriendWindown();
			}
		});
		
		friendButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				popFriendWindown();
			}
		});
		
		pullToRefreshView.setOnHeaderRefreshListener(this);
		

		// Row clicks copy the row's fields into a CheckInformation and open the detail map with
		// request code 32.
		myListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				
				// The placeholder row (id "null") is no check-in: it opens nothing.
				if("null".equals(list.get(arg2).get("id")))
					return;
				Intent intent = new Intent();
				CheckInformation checkInfo = new CheckInformation();
				checkInfo.setId(list.get(arg2).get("uid").toString());
				checkInfo.setDate(list.get(arg2).get("formart_time").toString());
				checkInfo.setMsg(list.get(arg2).get("msg").toString());
				checkInfo.setAddress(list.get(arg2).get("address").toString());
				checkInfo.setTcrid(list.get(arg2).get("id").toString());
				checkInfo.setLat(list.get(arg2).get("lat").toString());
				checkInfo.setLng(list.get(arg2).get("lng").toString());
				checkInfo.setCpraise(list.get(arg2).get("cpraise").toString());
				checkInfo.setLpraise(list.get(arg2).get("lpraise").toString());
				checkInfo.setUserName(list.get(arg2).get("name").toString());	
				checkInfo.setUrl(list.get(arg2).get("url").toString());
				
				Bundle bundle = new  Bundle();
				bundle.putSerializable(CHECK_INFO, checkInfo);
				intent.putExtras(bundle);
				intent.setClass(CheckInFootPrintActivity.this, CheckInMapActivity.class);
				CheckInFootPrintActivity.this.startActivityForResult(intent,32);				
			}
		});			
	}
	
	/**
	 * Toggles the friend selector: a tap while it is open closes it, otherwise a new popup is
	 * built from the current friendList each time.
	 */
	private void popFriendWindown()
	{
		if(m_popupWindow != null && m_popupWindow.isShowing())
		{
			m_popupWindow.dismiss();
		}
		else
		{
			popView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.popupwindown_select_friend, null);	
			// A 140 by 180 dp focusable window; giving it a background drawable is what lets taps
			// outside close it.
			int nwidth = ImageUtils.DipToPixels(this, 140);
			int nheight = ImageUtils.DipToPixels(this, 180);
			m_popupWindow = new PopupWindow(popView, nwidth, nheight,true);
			m_popupWindow.setFocusable(true);
			m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
			ListView listView = (ListView)popView.findViewById(R.id.myListView);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.footprint_friendlist, R.id.friendName, friendList);	        
	        listView.setAdapter(adapter);	 
	        listView.setItemsCanFocus(true);
	        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        // Offset trace: a 480 px screen and a 100 px label give 190 px, which
	        // ImageUtils.PixelsToDip converts; half of that, negated, moves the popup left of the
	        // label.
	        int xoffInPixels = GlobalVariables.screenWidth/2 - friendText.getWidth()/2;
	        int xoffInDip = (int) ImageUtils.PixelsToDip(this, xoffInPixels);
			m_popupWindow.showAsDropDown(friendText, -xoffInDip/2, 0);		
			m_popupWindow.update();
			m_popupWindow.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss() 
				{
					
				}
			});
			
			listView.setOnItemClickListener(new OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					// friendList and friendIdList are index-aligned, so the tapped position gives
					// both the label and the id string, which may be one id or a comma-joined
					// list.
					strListName =   friendList.get(arg2).toString();
					strListId =  friendIdList.get(arg2).toString();
					friendText.setText(strListName);
					m_popupWindow.dismiss();
					if(strAllpeople.equals(strListName))
					{
						showsAllPeople = true;
					}
					else
					{
						showsAllPeople = false;
					}
					// Picking the entry already shown only relabels; otherwise the "more" footer
					// is removed and the current id and name are swapped with the chosen ones
					// before reloading.
					if(!strUserId.equals(strListId))
					{
						if(myListView.getFooterViewsCount() > 0)
						{
							myListView.removeFooterView(searchLayout);
						}						
						String strTempId = strUserId;
						String strTempName = strUserName;
						strUserId = strListId ;
						strListId = strTempId;		
						strUserName =strListName;
						strListName = strTempName;
						Loading();
					}
				}
			});		
		}
	}
	
	/**
	 * Builds the index-aligned name and id lists for the popup: "me" with the own id first, then
	 * online and offline friends. If either friend list has entries, an all-people entry goes in
	 * front whose id joins the own id and the listed friend ids with commas; own id u1, online a
	 * and b, offline c give "u1,a,b,c". That entry also becomes the shown user, so strUserId and
	 * strUserName change here before message 10 relabels the selector.
	 */
	private void setFriendListFunction()
	{
		showsAllPeople = false;
		StringBuffer sb = new StringBuffer();
		int sum = FillList.onlineList.size()+FillList.offlineList.size();
		if(sum > 0)
		{
			showsAllPeople = true;
			String strMyUser =  HttpGetServerData.strUid;
			sb.append(strMyUser);
			sb.append(",");
		}	
		// 自己的id
		friendList.add(strMeText);
		friendIdList.add(HttpGetServerData.strUid);
		if (!FillList.onlineList.isEmpty())
		{
			int size = FillList.onlineList.size();
			for (int i = 0; i < size; i++)
			{
				// Temporary friends (added to these lists at their end) have no name or id here.
				if("temporary".equals(FillList.onlineList.get(i).get("statue")))
					continue;
				String userName = FillList.onlineList.get(i).get("FriendName").toString();
				String userId = FillList.onlineList.get(i).get("onlineId").toString();	
				// 好友分组名字
				friendList.add(userName);
				// 好友分组Id
				friendIdList.add(userId);
				if(showsAllPeople)
				{
					sb.append(userId);
					
					// A comma follows every id but the last of its list; the comma joining the two
					// lists is added before the offline loop.
					if(i <size -1)
					{
						sb.append(",");
					}
				}	
			}		
		}
		if (!FillList.offlineList.isEmpty())
		{
			int size = FillList.offlineList.size();
			int onlineCount = FillList.onlineList.size();
			if(onlineCount > 0 && size > 0)
			{
				sb.append(",");
			}
			for (int i = 0; i < size; i++)
			{
				if("temporary".equals(FillList.offlineList.get(i).get("statue")))
					continue;
				String userName = FillList.offlineList.get(i).get("FriendName").toString();
				String userId = FillList.offlineList.get(i).get("offlineId").toString();
				// 好友分组名字
				friendList.add(userName);
				// 好友分组Id
				friendIdList.add(userId);
				if(showsAllPeople)
				{
					sb.append(userId);
					
					if(i <size -1)
					{
						sb.append(",");
					}
				}
			}		
		}	
		if(showsAllPeople)
		{			
			String strUsers= sb.toString();
			// 好友分组名字
			friendList.add(0,strAllpeople);
			// 好友分组Id
			friendIdList.add(0,strUsers);
			
			// The all-people entry also becomes the current selection, replacing the id and name
			// from the extras.
			strUserId =strUsers;
			strUserName =strAllpeople;
		}
		// Message 10 is handled on the UI thread, where friendText may be changed.
		Message message = Message.obtain(nhandler);
		message.what = 10;
		message.sendToTarget();			
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
	/**
	 * Below SDK 14 the window gets the keyguard-dialog type, which on those versions lets
	 * onKeyDown receive the home key that it turns into the close and open broadcasts.
	 */
	public void onAttachedToWindow()
	{
		if(14 > MyMapActivity.versionSdk)
		{
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG); 
		}
		super.onAttachedToWindow();
	}
	
	/**
	 * Waits 500 ms after the pull, then fetches on the pool; the header stays in its refreshing
	 * state until message 4 or 5 completes it.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) 
	{		
		pullToRefreshView.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				ThreadManager.threadPool.execute(new Runnable()
				{		
					@Override
					public void run() 
					{
						refreshFuction();
					}
				});				
			}
		}, 500);
	}
	
	/**
	 * Fetches check-ins newer than the top row and puts them in front. The cursor is the ctime of
	 * the first row, or 0 for an empty list; the answer is parsed with flag 2 into a fresh list,
	 * which the UI thread prepends, so new [n1,n2] and old [o1,o2,o3] become [n1,n2,o1,o2,o3].
	 * Message 4 follows on success, 5 when the request fails or has no body.
	 */
	private void refreshFuction()
	{
		NetworkResult result = null;
		List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
		String strCtime = "0";
		if(!list.isEmpty())
		{
			strCtime = list.get(0).get("ctime").toString();
		}
		
		url = 
				GlobalVariables.HTTP_URL
				+ GlobalVariables.CHECKOUT_RECORD
				+ "?act=getarrd"
				+ "&uids="
				+ strUserId
				+ "&utime="
				+ FillList.strUtime
				+ "&ctime="
				+ strCtime
				+ "&cuid="
				+ HttpGetServerData.strCuid;
		try {
			result = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}		
		Message message = Message.obtain(nhandler);
		if (result != null)
		{
			String strResult = result.getResult();
			if (strResult != null)
			{
				// A refresh that gets an answer also marks the badge as seen, as onCreate does.
				if(!"".equals(FillList.strIhck))
				{
					MyMapActivity.system.putValue("badge_view", "yes");
					FillList.strIhck = "";			
				}
				// Entity-encoded quotes become plain quotes before the body is parsed.
				strResult = HttpGetServerData.replace(strResult, "&quot;", "\"");
				final List<Map<String, Object>> newList = FillList.setCheckInList(tempList,strResult,2);
				// The list the adapter reads changes on the UI thread only, before message 4 is handled.
				nhandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						if (!newList.isEmpty())
						{
							int size = newList.size();
							if (size > 0)
							{
								newList.addAll(list);
								list.clear();
								list.addAll(newList);
								newList.clear();
							}
						}	
						if(!list.isEmpty())
						{
							TotalNumber = list.size();
						}
					}
				});
				message.what = 4;
			}
			else 
			{
				message.what = 5;
			}			
		} 
		else
		{
			message.what = 5;
		}
		message.sendToTarget();	
	}
	
	/**
	 * Shows the "no new check-ins" strip under the top bar for one second after a refresh that
	 * finds nothing or fails; if the strip is still showing, the call only closes it.
	 */
	private void toastShow()
      {
		if(refresh_popupWindow != null && refresh_popupWindow.isShowing())
		{
			refresh_popupWindow.dismiss();
		}
		else
		{
			 // popwindow
			ViewGroup popView = (ViewGroup) getLayoutInflater().inflate(R.layout.popupwindown_refresh, null);
			int nheight = ImageUtils.DipToPixels(this,30);
			refresh_popupWindow = new PopupWindow(popView,LayoutParams.MATCH_PARENT,nheight,true);
			refresh_popupWindow.setFocusable(true);
			TextView text = (TextView)popView.findViewById(R.id.ToastText);
			text.setText(strNoCheckin_content);
			refresh_popupWindow.showAsDropDown(topLayout,0,0);
			refresh_popupWindow.update();	//刚开始需要更新
			nhandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					refresh_popupWindow.dismiss();
				}
			},1000);			
		}
      }
	
  // 加载更多
	public void getMore()
	{
		// Each call makes new footer views, searchLayout holding a "more" button and loadingLayout
		// a spinner with loading text, and the fields then point at the newest pair.
		loadingLayout = new  LinearLayout(this);
		loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		searchLayout = new  LinearLayout(this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		Button myButton = new Button(this);
		myButton.setText(getString(R.string.more));
		myButton.setTextSize(18);
		myButton.setTextColor(Color.BLACK);
		android.view.ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		myButton.setLayoutParams(layoutParams);
		
		myButton.setBackgroundResource(R.drawable.center_cell_bg_selector);
		myButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams s  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
		searchLayout.addView(myButton,s);
		 
		searchLayout.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		progressBar.setPadding(0,10,0,10);
		LinearLayout.LayoutParams progressBarParams  =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
		loadingLayout.addView(progressBar, progressBarParams);
		
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.loading));
		textView.setTextSize(16);
		textView.setTextColor(Color.BLACK);
		ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(layoutParams1);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(20,0, 0, 0);
		LinearLayout.LayoutParams textViewParams  = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);			
		loadingLayout.addView(textView, textViewParams);		
		loadingLayout.setBackgroundColor(Color.parseColor("#eaf1f9"));		
		loadingLayout.setGravity(Gravity.CENTER);
		
		// The "more" footer shows only while the server total exceeds the rows shown, for example
		// a total of 25 with count 10.
		if(TotalCount > adapter.count)
		{			
			if(myListView.getFooterViewsCount()<= 0)
			{
				myListView.addFooterView(searchLayout,null,false);
			}			
		}
		else
		{
			if(myListView.getFooterViewsCount() > 0)
			{
				myListView.removeFooterView(searchLayout);
			}
		}
		
		// Tapping "more" swaps the button footer for the loading footer and asks message 3 for the
		// next page.
		myButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{				
				myListView.removeFooterView(searchLayout);
				myListView.addFooterView(loadingLayout,null,false);
				Message message = Message.obtain(nhandler);
				message.what = 3;
				message.sendToTarget();
			}			
		});
		
		myListView.setOnScrollListener(new OnScrollListener() 
		{
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
			{
				// Index of the last visible child: first visible 4 with 7 visible gives 10.
				lastItem = arg1+arg2-1;
			}
		
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1)
			{
				// Rows sit at positions 0 to count-1, so position count is the footer; reaching it
				// when scrolling stops loads the next page just as tapping "more" does.
				if (arg1== SCROLL_STATE_IDLE && lastItem == adapter.count)
				{
					if(isNext)
					{
						isNext = false;
						myListView.removeFooterView(searchLayout);
						myListView.addFooterView(loadingLayout,null,false);
						Message message = Message.obtain(nhandler);
						message.what = 3;
						message.sendToTarget();
					}					
				}
			}
		});
		// The adapter is bound after the footer is added; ListView before API 19 shows only
		// footers added before setAdapter.
		if(isFlash)
		{
			myListView.setAdapter(adapter);
		}		
	}

	/**
	 * Holds a row's child views, stored on the row with setTag, so a recycled row skips the
	 * lookups.
	 */
	public final class ViewHolder 
	{
		public TextView showResult;
		public TextView serviceName;
		public TextView serviceDate;
		public TextView title;
		public Button   praise;
		public Button   support;
		public TextView date;
		public TextView userName;
		public TextView content;		
		public ImageView headImg;
		public ImageView praiseImg;
		public ImageView serviceImg;
		public ImageView checkinImg;
		public RelativeLayout shownResultLayout;
		public RelativeLayout shownCheckInforLayout;
	}
	
	public class MyAdapter extends BaseAdapter
	{

		/**
		 * Rows shown so far: starts at 10, grows by 10 with each further page in message 2 and
		 * goes back to 10 in message 1.
		 */
		int count = 10;
		int ListSize = 0;
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		
		@Override
		public int getCount() {
			// Returns min(count, TotalNumber): with 25 rows loaded and count 10 that is 10 rows,
			// with count 30 all 25.
			return count <=TotalNumber?count:TotalNumber;
		}

		@Override
		public Object getItem(int position) {
			return position <=TotalNumber?position:TotalNumber;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Binds one row: the placeholder row shows the service message, any other row a check-in
		 * with avatar, text, praise and comment buttons and an optional thumbnail. A position at
		 * or beyond list.size() returns the view without binding it.
		 */
		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) 
		{
				
			View view = arg1;
			final ViewHolder holder;
			
			if(list != null)
			{
				ListSize = list.size();
			}
			
			if(arg1 == null)
			{
				holder = new ViewHolder();	
				view= LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.checkin_evaluate, null);
				holder.title = (TextView)view.findViewById(R.id.checkInTitle);//标题
				holder.content = (TextView)view.findViewById(R.id.checkInContent);//内容
				holder.date = (TextView)view.findViewById(R.id.dateTextView);//日期
				holder.support = (Button)view.findViewById(R.id.supportButton);//评论
				holder.praise = (Button)view.findViewById(R.id.praiseButton);//点赞
				holder.headImg = (ImageView)view.findViewById(R.id.headImageView);//头像
				holder.praiseImg = (ImageView)view.findViewById(R.id.praiseImg);
				holder.checkinImg = (ImageView)view.findViewById(R.id.checkinImg);
				holder.serviceImg = (ImageView)view.findViewById(R.id.serviceImageView);
				holder.serviceDate = (TextView)view.findViewById(R.id.serviceDate);
				holder.serviceName = (TextView)view.findViewById(R.id.serviceName);
				holder.showResult  = (TextView)view.findViewById(R.id.shownResultText);
				holder.userName = (TextView)view.findViewById(R.id.userName);
				holder.shownResultLayout  = (RelativeLayout)view.findViewById(R.id.shownResultLayout);
				holder.shownCheckInforLayout  = (RelativeLayout)view.findViewById(R.id.shownCheckInforLayout);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)arg1.getTag();
			}
			if(position < ListSize)
			{
				String id = list.get(position).get("id").toString();
				if("null".equals(id))
				{
					holder.shownResultLayout.setVisibility(View.VISIBLE);	
					holder.shownCheckInforLayout.setVisibility(View.GONE);
					String strMsg = list.get(position).get("msg").toString();
					String strDate = list.get(position).get("date").toString();
					String strServiceName = list.get(position).get("service_name").toString();
					holder.serviceDate.setText(strDate);
					holder.serviceName.setText(strServiceName);
					holder.showResult.setText(strMsg);
					
					Bitmap headBitmap = ImageUtils.getRoundedCornerBitmap(service_img,35);
					holder.serviceImg.setImageBitmap(headBitmap);
				}
				else
				{
					holder.shownCheckInforLayout.setVisibility(View.VISIBLE);	
					holder.shownResultLayout.setVisibility(View.GONE);
					
					String date = list.get(position).get("formart_time").toString();	
					String address = list.get(position).get("address").toString();
					
					String msg = list.get(position).get("msg").toString();
					String cpraise = list.get(position).get("cpraise").toString();	
					String creview = list.get(position).get("creview").toString();	
					String lpraise = list.get(position).get("lpraise").toString();	
					String ImageUrl = list.get(position).get("url").toString();
					
					// Author names show only when several users are mixed; rows of the logged-in
					// user read as "me".
					if(showsAllPeople)
					{
						String userName = list.get(position).get("name").toString();
						holder.userName.setVisibility(View.VISIBLE);		
						if(userName.trim().equals(MyMapActivity.strMyUserName.trim()))
						{
							holder.userName.setText(strMeText);
						}
						else
						{
							holder.userName.setText(userName);
						}						
					}
					
					holder.date.setText(date);
					holder.title.setText(strNowPostion+address);
					holder.content.setText(msg);			

					holder.support.setText(creview);
					int   nid = position;	
					holder.headImg.setTag(nid);
					String strUid = list.get(position).get("uid").toString();
					Bitmap btmImage=null;
					// Avatar URL forms: an empty value stays empty; "myself" becomes the own
					// upload path under updns, upsd and uptd, ending in upn, or in strFileName
					// when upn is empty or equal to it; any other value is a path under updns and
					// upsd.
					if(!"".equals(ImageUrl))
					{
						if(ImageUrl.equals("myself"))
						{
							strUid = HttpGetServerData.strUid;
							if(!"".equals(GlobalVariables.upn) && !GlobalVariables.upn.equals(MyMapActivity.strFileName))
							{
								ImageUrl =	
										GlobalVariables.updns
								    	+"/"
								    	+ GlobalVariables.upsd
								    	+"/"
										+ GlobalVariables.uptd
										+"/"
								    	+ GlobalVariables.upn;
							}
							else
							{
								ImageUrl =	
									GlobalVariables.updns
							    	+"/"
							    	+ GlobalVariables.upsd
									+"/"
							    	+ GlobalVariables.uptd
									+"/"
							    	+ MyMapActivity.strFileName;
							}
						}
						else
						{
							ImageUrl =	
								GlobalVariables.updns
						    	+"/"
						    	+ GlobalVariables.upsd
						    	+"/"
						    	+ ImageUrl;
						}
					}
					// A URL the loader rejects gets the default avatar.
					boolean isExsitUrl = asyncImageLoader.checkUrl(ImageUrl);
					if(!isExsitUrl)
					{		
						holder.headImg.setImageBitmap(headBitmap);	
					}
					else
					{
						// A cached avatar file is named after the last URL segment, so a/b/c.png
						// is read as c.png from the SD-card folder when a card is present,
						// otherwise from the app path.
						String[] urlParts = ImageUrl.split("/");
						 if(AsyncImageLoader.isHaveSdCard())
		    	            {
		    	            	if(urlParts.length> 0)
		    	            	{
		    	            		btmImage = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path+urlParts[urlParts.length-1]);
		    	            	}
		    	            }
		    	            else
		    	            {
		    	            	if(urlParts.length> 0)
		    	            	{
		    	            		btmImage = BitmapFactory.decodeFile(AsyncImageLoader.path+urlParts[urlParts.length-1]);
		    	            	}
		    	            }
					       								
						if (btmImage!= null) 
						{							
							holder.headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(btmImage,35));
						}
						else
						{		
							// The callback finds its target view by tag: the row's position, set
							// on the avatar at every bind.
							Bitmap cachedImage = asyncImageLoader.loadDrawable(strUid, nid, ImageUrl,
							new ImageCallback() 
							{
								@Override
								public void imageLoaded(Bitmap imageDrawable,int id) 
								{
									ImageView imageViewByTag = (ImageView) myListView.findViewWithTag(id);
									if (imageViewByTag!= null) 
									{							
										imageViewByTag.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable,35));
									}
								}
							} , true);																		
							// Until the callback fires, the default avatar stands in.
							if(cachedImage==null)
							{
								holder.headImg.setImageBitmap(headBitmap);
							}
							else
							{
								holder.headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedImage,35));
							}
						}						
					}
					
					// lpraise above zero marks a row this user has praised, the state message 7
					// sets after an accepted praise; it selects the highlighted button and the
					// praise mark. An empty value leaves the row's previous look.
					if(!lpraise.equals(""))
					{
						if(Integer.parseInt(lpraise) > 0)
						{
							holder.praiseImg.setVisibility(View.VISIBLE);	
							holder.praise.setBackgroundResource(R.drawable.btn_nike_hover);	
						}
						else
						{
							holder.praiseImg.setVisibility(View.GONE);	
							holder.praise.setBackgroundResource(R.drawable.btn_nike);
						}					
					}

					holder.praise.setPadding(npadding, 0, 0, 0);
					holder.praise.setText(cpraise);
					holder.praise.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View arg0)
						{
							// An already praised row only shows a notice; otherwise the request
							// runs on a new thread and message 7 updates the row.
							int npraise = 0;
							String sum = list.get(position).get("lpraise").toString();
							if(!"".equals(sum))
							{
								npraise = Integer.parseInt(sum);
							}
							if (npraise > 0 ) 
							{
								ShowDialog.toastContent(CheckInFootPrintActivity.this,have_praise_text);
							}
							else 
							{								
								new Thread(new Runnable()
								{
									@Override
									public void run() 
									{
										String tcrid = list.get(position).get("id").toString();
										praiseFuction(tcrid);
									}
							    }).start();
							}
						}
					});
					
					// The comment button opens the same detail screen as tapping the row, with
					// request code 32.
					holder.support.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent();
							CheckInformation checkInfo = new CheckInformation();
							checkInfo.setId(list.get(position).get("uid").toString());
							checkInfo.setDate(list.get(position).get("formart_time").toString());
							checkInfo.setMsg(list.get(position).get("msg").toString());
							checkInfo.setAddress(list.get(position).get("address").toString());
							checkInfo.setTcrid(list.get(position).get("id").toString());
							checkInfo.setLat(list.get(position).get("lat").toString());
							checkInfo.setLng(list.get(position).get("lng").toString());
							checkInfo.setCpraise(list.get(position).get("cpraise").toString());
							checkInfo.setLpraise(list.get(position).get("lpraise").toString());
							checkInfo.setUserName(list.get(position).get("name").toString());
							checkInfo.setUrl(list.get(position).get("url").toString());
							
							Bundle bundle = new  Bundle();
							bundle.putSerializable(CHECK_INFO, checkInfo);
							intent.putExtras(bundle);
							intent.setClass(CheckInFootPrintActivity.this, CheckInMapActivity.class);
							CheckInFootPrintActivity.this.startActivityForResult(intent,32);	
						}
					});
					
					// A picture recorded in TrackActivity.checkinforList under this row's id takes
					// precedence over the row's own pname and ptdir.
					int ntcid = 0;
					boolean isTcid = false;
					if(!TrackActivity.checkinforList.isEmpty())
					{	
						String tcid = list.get(position).get("id").toString();
						int listNumber = TrackActivity.checkinforList.size();
						for(int i = 0; i < listNumber; i++)
						{
							String ptcid =TrackActivity.checkinforList.get(i).get("tcid").toString();
							if(tcid.equals(ptcid))
							{
								ntcid = i;
								isTcid = true;
								break;
							}
						}
					}					
					if (list.get(position).containsKey("pname") || isTcid)
					{
						String pname;
						String ptdir;
						
						if(isTcid)
						{
							pname= TrackActivity.checkinforList.get(ntcid).get("pname").toString();
							ptdir= TrackActivity.checkinforList.get(ntcid).get("ptdir").toString();
						}
						else
						{
							pname = list.get(position).get("pname").toString();
							ptdir = list.get(position).get("ptdir").toString();
						}
						holder.checkinImg.setVisibility(View.VISIBLE);
						// Thumbnail name: each dot becomes "_1x.", so photo.jpg is looked up and
						// fetched as photo_1x.jpg.
						String mx_pname = pname.replace(".", "_1x.");
						// The download callback finds the row that shows this thumbnail by this tag.
						holder.checkinImg.setTag(mx_pname);
						
						Bitmap cachedImage = null;
						String strUid1 = mx_pname;
						AsyncImageLoader asyncImageUpload1 = new AsyncImageLoader();
						if(AsyncImageLoader.isHaveSdCard())
						{
							cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path+strUid1);
						}
						else
						{
							cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.path+strUid1);
						}
						if(cachedImage != null)
						{					
							holder.checkinImg.setImageBitmap(cachedImage);
						}
						else
						{
							// Thumbnail URL is ckdns/cksd/ptdir/name; the callback finds the view
							// by the tag set just above.
							String url = 
									GlobalVariables.ckdns
							    	+"/"
							    	+ GlobalVariables.cksd
							    	+"/"
									+ ptdir
									+"/"
							    	+ mx_pname;
							cachedImage = asyncImageUpload1.loadDrawable(strUid1, 
									0,	
								url,  
								new ImageCallback() 
								{
									@Override
									public void imageLoaded(Bitmap imageDrawable,
											int id) {
							
										ImageView imageViewByTag = (ImageView) myListView.findViewWithTag(strUid1);
										if (imageViewByTag != null)
										{
											imageViewByTag.setImageBitmap(imageDrawable);
										}
									}
								} , 
								true);												
							// Until the download finishes, the empty picture stands in.
							if(cachedImage==null)
							{							
								holder.checkinImg.setImageBitmap(empty_img);
							}
							else
							{
								holder.checkinImg.setImageBitmap(cachedImage);
							}
						}
						final String strPtdir = ptdir;
						final String strPname = pname;
						// Tapping the thumbnail opens the full-size picture, using the pname
						// without the _1x suffix.
						holder.checkinImg.setOnClickListener(new OnClickListener() 
						{								
							@Override
							public void onClick(View arg0) 
							{
								downloadandShownDownloadImg(asyncImageLoader,strPtdir,strPname);
							}									
						});										
					}
					else
					{
						holder.checkinImg.setVisibility(View.GONE);
					}
				}
			}			
			return view;
		}
		
	}
	
	/* 加载好友足迹 */
	private void Loading()
	{
		netState = CheckNetwork.isNetworkAvailable(this);
		if (netState) 
		{
			if(!isNetworking)
			{
				isNetworking = true;
			}	
		}		
		Message message = Message.obtain(nhandler);
		if(netState)
		{
			message.what = 1;
		}
		else
		{
			message.what = 0;
		}
		message.sendToTarget();				
	}
	
	/**
	 * Fetches url, built by message 1 or 3, and merges the answer into list with
	 * FillList.setCheckInList, flag 1 for a first page and 3 for a further one. TotalNumber
	 * follows the list size and, for a non-empty list, TotalCount takes the server total before
	 * message 2; a failed request or empty body sends message 6.
	 */
	private void getDataFuction(int flag)
	{
		NetworkResult network = null;
		try {
			network = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		Message message = Message.obtain(nhandler);
		if(null != network)
		{
			String result = network.getResult();
			if (result != null)
			{
				result = HttpGetServerData.replace(result, "&quot;", "\"");
				 list = FillList.setCheckInList(list,result,flag);
				if(!list.isEmpty())
				{
					TotalNumber = list.size();
					TotalCount = FillList.s_total;
					
				}
				else
				{
					TotalNumber = 0;
				}
				
				message.what = 2;
			}
			else
			{
				message.what = 6;
			}			
		}
		else
		{
			message.what = 6;
		}
		message.sendToTarget();
	}
	
	/**
	 * Appends the placeholder row shown when a user set has no check-ins: id "null" so clicks
	 * ignore it and message 4 can remove it, ctime 0, and a text for "me" or for a friend chosen
	 * by the selector label.
	 */
	private void setServiceData()
	{
		String serviceString = getString(R.string.service_name);
		String text;
		if(strMeText.equals(friendText.getText()))
		{
			text = getString(R.string.service_content_me);
		}
		else
		{
			text = getString(R.string.service_content_friend);
		}			
		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", "null");
		map.put("service_name", serviceString);
		map.put("date", CheckUserInfo.getSystemTime(4));
		map.put("msg", text);
		map.put("ctime", 0);
		list.add(map);
	}

	/**
	 * Runs every step that touches views or the adapter on the UI thread, driven by message codes
	 * from worker threads; codes 0 and 8 match no case and change nothing.
	 */
	Handler nhandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int nwhat = msg.what;
			switch(nwhat)
			{
			// 更多
			case 3:
				// The next page's cursor is the ctime of the last row, sent with
				// FillList.strStotal and strTotal as st and ct.
				isFirst = false;
				int size = list.size() -1 ;
				String strCtime = list.get(size).get("ctime").toString();				
				url = 
				GlobalVariables.HTTP_URL
				+GlobalVariables.CHECKOUT_RECORD
				+ "?act=getahrd"
				+ "&uids="
				+ strUserId 	
				+ "&st="
				+ FillList.strStotal
				+ "&ct="
				+ FillList.strTotal
				+ "&ctime="
				+ strCtime
				+ "&cuid="
				+ HttpGetServerData.strUid;
				ThreadManager.threadPool.execute(new Runnable()
				{		
					@Override
					public void run() 
					{
						getDataFuction(3);
					}
				});									
				break;		
			case 2:

				if(loadingProgressDialog != null && loadingProgressDialog.isShowing())
				{
					loadingProgressDialog.cancel();
				}
				
				// First page: an empty answer adds the placeholder row, a total above the page
				// size builds the footer through getMore, otherwise the adapter is bound without a
				// footer.
				if(isFirst)
				{
					if(TotalNumber==0)
					{
						setServiceData();
						TotalNumber = list.size();
						myListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					else
					{
						if(TotalCount > adapter.count)
						{
							getMore();
						}
						else
						{
							myListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}						
				}
				else
				{
					// Further page: the loading footer goes, the page grows by ten, the scroll
					// trigger is armed again and getMore decides whether another "more" footer is
					// needed.
					myListView.removeFooterView(loadingLayout);
					adapter.count = adapter.count + 10;
					isNext = true;
					adapter.notifyDataSetChanged();
					isFlash = false;
					
					if(TotalCount > adapter.count)
					{
						getMore();
					}
				}
				break;
				
			case 1:	
				// A first load starts from scratch: rows cleared, page size 10, utime and ctime 0
				// so the server sends its newest page.
				loadingProgressDialog.show();
				if (!list.isEmpty())
				{
					list.clear();
				}
				if(adapter != null)
				{
					adapter.count = 10;
				}
				isFirst = true;
				isFlash = true;
				url = 
						GlobalVariables.HTTP_URL
						+ GlobalVariables.CHECKOUT_RECORD
						+ "?act=getarrd"
						+ "&uids="
						+ strUserId
						+ "&utime="
						+ "0"
						+ "&ctime="
						+ "0"
						+ "&cuid="
						+ HttpGetServerData.strUid;
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						getDataFuction(1);
					}
			    }).start();
				break;
				
			case 4:		
				pullToRefreshView.onHeaderRefreshComplete();
				myListView.removeFooterView(loadingLayout);
				// A positive FillList.refreshTotal means the refresh found rows, so the
				// placeholder row, if any, is dropped and the list jumps to the top.
				if (FillList.refreshTotal > 0)
				{
					int len = list.size();
					String id;
					for(int i = 0;  i < len; i++)
					{
						id = list.get(i).get("id").toString();
						if("null".equals(id))
						{
							list.remove(i);	
							break;
						}
					}
					TotalNumber = list.size();
					adapter.notifyDataSetChanged();					
					myListView.setSelection(0);
				}
				else
				{
					toastShow();
				}
				break;
				
			case 5:	
				pullToRefreshView.onHeaderRefreshComplete();
				myListView.removeFooterView(loadingLayout);
				toastShow();
				break;
			// A failed first page after a switch restores the previously parked id and name.
			case 6:	
				if(loadingProgressDialog != null && loadingProgressDialog.isShowing())
				{
					loadingProgressDialog.cancel();
				}
				
				if(isFirst && !"".equals(strListId) )
				{
					if(!strUserId.equals(strListId))
					{
						strUserId = strListId;
					}
					if(!strUserName.equals(strListName))
					{
						strUserName = strListName;
						showsAllPeople = strAllpeople.equals(strUserName);
						friendText.setText(strUserName);
					}
				}
				break;
			case 10:
				// Labels the selector: the own name shows as all people or as me depending on
				// showsAllPeople; any other user shows by name.
				if(strUserName.trim().equals(MyMapActivity.strMyUserName.trim()))
				{
					if(showsAllPeople )
					{
						friendText.setText(strAllpeople);
					}
					else
					{
						friendText.setText(strMeText);
					}
				}
				else
				{
					friendText.setText(strUserName);
				}
				break;	
			case 9:
				setImgCenter();
				break;	
			case 7:	
				// strPraise is the body kept by praiseFuction; result 1 means accepted, and the
				// row with the matching id gets cpraise plus one and lpraise 1, so cpraise 4
				// becomes 5.
				if(strPraise  != null)
				{
					Bundle bundle = msg.getData();
					String strTcrid = bundle.getString("id");
					JSONTokener nJsonParser = new JSONTokener(strPraise);
				    JSONObject pet = null;		    
				    try 
				    {
				    	pet = (JSONObject) nJsonParser.nextValue();
				    	String	 strResult = pet.getString("result");
				    	if(strResult.equals("1"))
				    	{
				    		int number = list.size();
				    		for(int i = 0; i < number;i++)
				    		{
				    			String tcrid = list.get(i).get("id").toString();
				    			if(strTcrid.equals(tcrid))
				    			{
				    				int praise = Integer.parseInt(list.get(i).get("cpraise").toString());
				    				praise++;
				    				list.get(i).put("lpraise","1");
				    				list.get(i).put("cpraise",praise+"");
				    				adapter.notifyDataSetChanged();
				    				break;
				    			}
				    		}
				    	}
				    	
				    } 
				    catch (JSONException e) 
				    {
				       e.printStackTrace();
				    }				
				}
				break;
			}
		}
	};
	
	/**
	 * Acts only when the static isNeedRefresh flag is set, and clears it. Result code 24 fetches
	 * newer rows if a check-in was added, else redraws; any other result recounts the rows and
	 * adds the placeholder when none are left.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(isNeedRefresh)
		{
			if(resultCode == 24)
			{
				if(isAddCheckIn)
				{
					isAddCheckIn = false;
					ThreadManager.threadPool.execute(new Runnable()
					{		
						@Override
						public void run() 
						{
							refreshFuction();
						}
					});	
				}
				else
				{
					TotalNumber = list.size();
					adapter.notifyDataSetChanged();
				}
				isNeedRefresh = false;
			}
			else
			{
				TotalNumber = list.size();
				if(TotalNumber==0)
				{
					setServiceData();
					TotalNumber = list.size();
				}
				isNeedRefresh = false;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void downloadandShownDownloadImg(AsyncImageLoader asyncImageUpload, 
			String ptdir,String pname)
	{
		if(img_popupWindow != null && img_popupWindow.isShowing())
		{
			img_popupWindow.dismiss();
		}
		else
		{
			View view = this.getLayoutInflater().inflate(R.layout.shown_download_image, null); 
			img_popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
			img_popupWindow.setTouchable(true);
			headImgView = (ImageView)view.findViewById(R.id.shownDownloadImg);
			downloadPgbar = (ProgressBar)view.findViewById(R.id.downloadPgbar);
			img_popupWindow.showAtLocation(topLayout, Gravity.NO_GRAVITY, 0, 0);	
			headImgView.setScaleType(ScaleType.MATRIX);
			
			String url = 
					GlobalVariables.ckdns
			    	+"/"
			    	+ GlobalVariables.cksd
			    	+"/"
					+ ptdir
					+"/"
			    	+ pname;
			String filename = pname;
			Bitmap cachedImage = null;
			boolean isUid = false;
			if(!isUid)
			{		
				if(AsyncImageLoader.isHaveSdCard())
				{
					cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path+filename);
				}
				else
				{
					cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.path+filename);
				}
			}
			Boolean result = false;
			if(cachedImage != null)
			{
				result = true;
				cachedImage = setImgSize(cachedImage);	
				headImgView.setImageBitmap(cachedImage);
			}
			else
			{				
				downloadPgbar.setVisibility(View.VISIBLE);
				int nid = 0;
				cachedImage = asyncImageUpload.loadDrawable(filename, 
						nid,
					url,  
					new ImageCallback() 
					{
						@Override
						public void imageLoaded(Bitmap imageDrawable,
								int id) 
						{
							downloadPgbar.setVisibility(View.GONE);
							imageDrawable = setImgSize(imageDrawable);	
							headImgView.setImageBitmap(imageDrawable);	
							Message message = Message.obtain(nhandler);
							message.what = 9;
							message.sendToTarget();		
						}										
					} , true);
				if(cachedImage!=null)
				{
					result = true;
					downloadPgbar.setVisibility(View.GONE);
					cachedImage = setImgSize(cachedImage);	
					headImgView.setImageBitmap(cachedImage);
				}
				else
				{
					result = true;
					detail_img = CheckUserInfo.resizeImage(detail_img,GlobalVariables.screenWidth,1);	
					headImgView.setImageBitmap(detail_img);
				}
			}
			
			// Each opening starts with fresh matrices and no gesture in progress.
			mode = NONE;
			matrix = new Matrix();
	        savedMatrix = new Matrix();
	        start = new PointF();
	        mid = new PointF();
	        
			if(result)
			{
				setImgCenter();	
			}			
			
			headImgView.setOnTouchListener(new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
		            ImageView imageView = (ImageView) view;
		            int nCount = event.getPointerCount();
		            switch (event.getAction() & MotionEvent.ACTION_MASK) 
		            {
		                case MotionEvent.ACTION_DOWN:
		                	// Moves always start from the matrix saved when the gesture began, so
		                	// each event applies the total offset from the start point rather than
		                	// a step.
		                	savedMatrix.set(matrix);
			                start.set(event.getX(), event.getY());
			                mode = DRAG;
			                if(1 == nCount)
			                {
			                	fstart_x = event.getX();
			                	fstart_y = event.getY();
	
			                }
		                    break;
		                    
		                case MotionEvent.ACTION_MOVE:
		                	if(mode == DRAG)
			                {
			                	matrix.set(savedMatrix);
			                    matrix.postTranslate(event.getX()-start.x,event.getY()-start.y);
			                }
		                	else if(mode == ZOOM)
		                	{
		                		float newDist = spacing(event);
			                    if(newDist > 10f)
			                    {
			                        matrix.set(savedMatrix);
			                        // Scale is the ratio of the current to the starting finger
			                        // distance, e.g. 150 over 100 gives 1.5, applied about the
			                        // fingers' midpoint.
			                        float scale = newDist/oldDist;
			                        matrix.postScale(scale,scale,mid.x,mid.y); 
			                    }
		                	}
		                    break;
		                    
		                case MotionEvent.ACTION_UP:
		                	if(1 == nCount)
			                {
		                		fend_x = event.getX();
			                	fend_y = event.getY();
			                	float fmove_x = Math.abs(fend_x - fstart_x);
				                float fmove_y = Math.abs(fend_y - fstart_y);			               
				                // A single-finger release within 10 px of its down point on both
				                // axes counts as a tap and closes the popup.
				                if(10 >= fmove_x && 10 >= fmove_y)
				                {
				                	img_popupWindow.dismiss();
				                	return true;
				                }
			                }
		                    break;
		                    
		                case MotionEvent.ACTION_POINTER_UP:
		                	// Lifting one of two fingers ends the gesture; the remaining finger
		                	// does not drag until the next down.
		                	mode = NONE;					                    
		                    break;
		                    
		                case MotionEvent.ACTION_POINTER_DOWN:
		                	oldDist = spacing(event);
			                // Below 10 px apart the zoom does not start, which keeps
			                // newDist/oldDist from dividing by a tiny distance.
			                if(oldDist > 10f)
			                {
			                    savedMatrix.set(matrix);
			                    midPoint(mid,event);
			                    mode = ZOOM;
			                }					                    
		                    break;		            
		            }		            
		            // The matrix is applied after every event, even those that left it unchanged.
		            imageView.setImageMatrix(matrix);
		            return true;
				}
			});	    	
		}	
	}
	private PopupWindow img_popupWindow;
	/**
	 * Touch modes of the picture popup: no gesture, one-finger drag, two-finger zoom.
	 */
	private static final int NONE = 0; 
	private static final int DRAG = 1; 
	private static final int ZOOM = 2;
		
	private int mode = NONE;

	private Matrix matrix;
    private Matrix savedMatrix;

    private float oldDist;
    private float fstart_x = 0;
    private float fstart_y = 0;
    private float fend_x = 0;
    private float fend_y = 0;
    
    private PointF start;
    private PointF mid;   
 
    private ProgressBar downloadPgbar;
	/**
	 * Resizes through CheckUserInfo.resizeImage with the screen width; used for every picture
	 * shown in the popup.
	 */
	private Bitmap setImgSize(Bitmap bitmap)
	{
		bitmap = CheckUserInfo.resizeImage(bitmap,GlobalVariables.screenWidth,1);		
		return bitmap;
	}
    
    /**
     * Centres the picture with a pure translation on a new matrix, which later drags start from: a
     * 480x800 screen and a 480x300 picture give x 0 and y 250; a side not smaller than the screen
     * starts at 0.
     */
    private void setImgCenter()
    {
    	matrix = new Matrix(); 
        int width = headImgView.getDrawable().getIntrinsicWidth();
        int height = headImgView.getDrawable().getIntrinsicHeight();
        
        int screenWidth = GlobalVariables.screenWidth;
        int screenHeight = GlobalVariables.screenHeight;
        
        int startX = 0;
        int startY = 0;
        
        if(width >= screenWidth)
        {
        	startX = 0;
        }
        else
        {
        	startX = (screenWidth - width)/2;
        }
        
        if(height >= screenHeight)
        {
        	startY = 0;
        }
        else
        {
        	startY = (screenHeight- height)/2;
        }
        
        matrix.postTranslate(startX, startY);
        headImgView.setImageMatrix(matrix);
    }
    /**
     * Distance between the first two pointers, e.g. offsets of 3 and 4 give 5; the event must
     * carry two pointers.
     */
    private float spacing(MotionEvent event) 
    {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Sets point to the midpoint of the first two pointers, the centre of a pinch zoom.
     */
    private void midPoint(PointF point, MotionEvent event) 
    {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);
    }
    
    /**
     * Runs on a worker thread: sends the praise for one check-in with the own uid and the name and
     * user escaped by replaceSpecialCharacter, then keeps the body in strPraise for message 7,
     * which also gets the check-in id; a failed request or empty body sends 8.
     */
    private void praiseFuction(String strTcrid)
    {
		String name = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUserName);
		String user = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUser);

    	String url = 
    			GlobalVariables.HTTP_URL
   				+ GlobalVariables.CHECKOUT_RECORD
   				+ "?act=addcp"
   				+ "&tcrid="
   				+ strTcrid
   				+ "&uid="
   				+ HttpGetServerData.strUid
   				+ "&name="
   				+ name
   				+ "&user="
   				+ user;
    	NetworkResult network = null;
		try {
			network = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		Message message = Message.obtain(nhandler);
		Bundle nbundle = new Bundle();
		if(null != network)
		{
			strPraise  = network.getResult();
			if (strPraise  != null)
			{
				strPraise  = HttpGetServerData.replace(strPraise , "&quot;", "\"");
				message.what = 7;				
				nbundle.putString("id",strTcrid );
			}
			else
			{
				message.what = 8;
			}			
		}
		else
		{
			message.what = 8;
		}
		message.setData(nbundle);
		message.sendToTarget();	
    }
    
    @Override
	protected void onRestart() 
	{
		super.onRestart();
		// After a home press seen by onKeyDown, coming back broadcasts open, pairing with the
		// close sent then.
		if(isClickHome)
		{
			isClickHome = false;
			Intent intent = new Intent();
	        intent.setAction("open");
	        sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
		{
			// Back closes the picture popup first; with no popup it leaves with result 30, as the
			// back icon does.
			if(img_popupWindow != null && img_popupWindow.isShowing())
			{
				img_popupWindow.dismiss();
				return false;
			}
			else
			{
				Intent data = new Intent();
				CheckInFootPrintActivity.this.setResult(30, data);
				CheckInFootPrintActivity.this.finish();
			}	
		}
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			// The home key sets isClickHome for onRestart, broadcasts close and starts the home
			// screen in a new task.
			isClickHome = true;
			Intent intent = new Intent();
	        intent.setAction("close");
	        sendBroadcast(intent);
			Intent i = new Intent(Intent.ACTION_MAIN);      
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			i.addCategory(Intent.CATEGORY_HOME);      		
			startActivity(i);
		} 
		
		return super.onKeyDown(keyCode, event);
	}  

}
