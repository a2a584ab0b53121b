/*
 * Shows a screen for creating, editing or just viewing a meet at a map location, and for
 * cancelling it. onCreate reads a ShareInformation extra and picks one of three modes: a new meet,
 * the user's own saved meet, or someone else's meet shown read-only. It then fills the views and
 * starts a background reverse-geocoding lookup. Button clicks go through ClickEvent, which can
 * open the date-time picker, open the friend picker (answered in onActivityResult), submit through
 * addDateTask, or cancel through the delete popup and DeleteMeetRunnable. Every exit path returns
 * result code 21 with an Intent whose "flag", "position" and "mid" extras tell the caller what
 * happened.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvteTo.wheelview.NumericWheelAdapter;
import com.EvteTo.wheelview.OnWheelChangedListener;
import com.EvteTo.wheelview.WheelView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 约会界面
 */
public class AddDateActivity extends Activity {
	/** 约会内容输入框 */
	private EditText dateNote = null;
	/** 返回按钮 */
	private ImageView btnBackMap = null;
	/** 按钮确定约会 */
	private Button btnEnsure = null;
	/** 按钮删除约会 */
	private Button btnDeleteDate = null;
	/** 按钮查看路线 */
	private Button btnPath = null;
	/** 按钮设定约会时间 */
	private Button btnDateTime = null;
	/** 按钮选择好友 */
	private Button btnChoseFriend = null;
	/** 约会位置 */
	private RelativeLayout layoutDatePosition = null;
	/** 约会内容输入框字数 */
	private TextView tvDateNoteSize = null;
	/** 添加或回看约会标题*/
	private TextView tvAddDateTitle = null;
	/** 约会位置文本框 */
	private TextView tvDatePositionTextView = null;

	/**
	 * initView seeds these fields with the current time, and showDateTimePicker overwrites them
	 * from an existing time string. mMonth counts from 1, so January is 1 and not Calendar's 0.
	 */
	private Calendar calendar;
	private int mMonth, mYear, mDay, mHour, mMinute;
	/**
	 * showDateTimePicker builds a new Dialog each time it runs, and both of the dialog's buttons
	 * dismiss it through this field.
	 */
	private Dialog dialog;
	/** 选择的好友id */
	private String strDateFriendIdList = "";
	/** 选择的好友名字*/
	private String strDateFriendNameList = "";
	/** 约会内容*/
	private String strDateContent = "";
	/** 约会时间*/
	private String strDateTime = "";
	/** 请求URL地址*/
	private String url = "";
	/** 是否点击了主页*/
	private boolean isClickHome = false;
	/** 是否为更新*/
	private boolean isUpdate = false;
	/**
	 * Only read and written on the UI thread: by the ensure click, by onPreExecute and by
	 * onPostExecute.
	 */
	private boolean isSendRequest = false;
	/** 约会纬度*/
	private double lat = 0;
	/** 约会经度*/
	private double lng = 0;
	/**
	 * Taken from the ShareInformation id and sent back as "position" on submit and on delete. The
	 * back key and the back button send -1 instead.
	 */
	private int position = 0;
	/** 是新建约会还是查看已约会*/
	private String isCreate = null;
	/** 约会的id*/
	private String mid = null;
	/** 约会内容*/
	private String memo = null;
	/** 发起约会者id*/
	private String muid = null;
	/** 好友id列表*/
	private String mflist = null;
	/** 约会时间*/
	private String mt = null;


	/**
	 * Static, and reassigned on every onCreate. closeKeyboard looks up its own local instance
	 * instead of using this one.
	 */
	private static InputMethodManager imm = null;
	/**
	 * Holds "true" when the current user started the meet. It is only consulted when isCreate is
	 * not "true".
	 */
	private String isSelf = null;
	private ProgressDialog loadingProgressDialog = null;
	/**
	 * Label prefixes for the time and friend buttons. In read-only mode, onCreate swaps
	 * SELECT_FRIEND for the founder label.
	 */
	private String DATE_TIME = null;
	private String SELECT_FRIEND = null;
	/**
	 * Built lazily by getDeletePopupWindow and then reused for later delete clicks.
	 */
	private PopupWindow popupDeleteWindow;
	private AdView adView = null;

	/** 处理服务器返回结果 */
	private Handler handler = new Handler(){
		// Runs on the main thread with the reply posted by DeleteMeetRunnable. "1" shows the
		// success toast and any other non-null text shows the failure toast. A null reply, which
		// comes from a failed request, shows nothing.
		public void handleMessage(Message msg) { 
			String result = (String) msg.obj;
			if(result != null){
				if("1".equals(result)){
					Toast.makeText
					(AddDateActivity.this, AddDateActivity.this.getString(R.string.canceldateingsucess), Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText
					(AddDateActivity.this, AddDateActivity.this.getString(R.string.canceldateingfalse), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new ThreadPolicy();

		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.adddate);
		
		// initView must run before anything below touches the view fields, which stay null until
		// then.
		initView();
		initAdmob();
		
		String loadingText = getString(R.string.submiting);
		DATE_TIME = getString(R.string.appointmenttime);
		SELECT_FRIEND = getString(R.string.selectfriend);

		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(loadingText);
		loadingProgressDialog.setIndeterminate(false);
		loadingProgressDialog.setCancelable(true);


		// The caller must supply "share_info". Coordinates arrive as integers scaled by a million,
		// so 39904200 becomes 39.9042.
		ShareInformation infor = (ShareInformation) getIntent().getSerializableExtra("share_info");
		lat = infor.getLat() / 1e6;
		lng = infor.getLng() / 1e6;
		position = infor.getId();
		isCreate = infor.getIsCreate();
		isSelf = infor.getIsSelf();
		mid = infor.getMid();
		memo = infor.getMemo();
		muid = infor.getMuid();
		mflist = infor.getMflist();
		mt = infor.getMt();

		// mt must be non-null here. Any '=' separators become '-', which is the form
		// showDateTimePicker splits on.
		if (mt.contains("=")) {  
			mt = mt.replace("=", "-");
		}

		// ClickEvent keeps no state, so giving each button its own instance behaves the same as
		// sharing one.
		btnBackMap.setOnClickListener(new ClickEvent());
		btnDateTime.setOnClickListener(new ClickEvent());
		btnChoseFriend.setOnClickListener(new ClickEvent());
		btnEnsure.setOnClickListener(new ClickEvent());
		btnDeleteDate.setOnClickListener(new ClickEvent());
		btnPath.setOnClickListener(new ClickEvent());
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A new meet gets editing controls and an empty friend label. Otherwise isSelf chooses
		// between owner editing and a read-only view.
		if ("true".equals(isCreate)) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			btnEnsure.setVisibility(View.VISIBLE);
			btnDeleteDate.setVisibility(View.VISIBLE);
			tvDateNoteSize.setVisibility(View.VISIBLE);
			btnChoseFriend.setText(SELECT_FRIEND);
		}else {
			
			if ("true".equals(isSelf)) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				
				btnEnsure.setVisibility(View.VISIBLE);
				btnDeleteDate.setVisibility(View.VISIBLE);
				tvDateNoteSize.setVisibility(View.VISIBLE);
				
				// Each friend in friendMapList whose "id" appears among mflist's comma-separated
				// ids adds its nickname ("friendfnn"), or its "name" if the nickname is empty,
				// plus a comma. The names therefore follow friendMapList's order, not mflist's.
				String[] arrFriendIdList = mflist.split(",");
				if (!GlobalVariables.friendMapList.isEmpty()) {
					
					for (int i = 0; i < GlobalVariables.friendMapList.size(); i++) {
						
						String strFnn = "";
						
						if (GlobalVariables.friendMapList.get(i).get("friendfnn") != null) {
							strFnn = GlobalVariables.friendMapList.get(i).get("friendfnn").toString();
						}
						
						boolean isExist = false;
						
						for (int j = 0; j < arrFriendIdList.length; j++) {
							
							if (GlobalVariables.friendMapList.get(i).get("id").equals(arrFriendIdList[j])) {
								isExist = true;
								break;
							}
						} 
						
						if (isExist) {
							if ("".equals(strFnn)) {
								strDateFriendNameList += GlobalVariables.friendMapList.get(i).get("name") + ",";
							}else {
								strDateFriendNameList += strFnn + ",";
							}
						}
					}
				}
				
				// Drops the trailing comma, so "Ann,Bo," becomes "Ann,Bo".
				if (!"".equals(strDateFriendNameList) && strDateFriendNameList != null) {
					strDateFriendNameList = strDateFriendNameList.substring(0, 
							strDateFriendNameList.length() - 1);
				}
			} else {
				// Read-only mode hides the submit and delete buttons and the counter, and makes
				// the time, friend, note and position controls unclickable.
				btnEnsure.setVisibility(View.GONE);
				btnDeleteDate.setVisibility(View.GONE);
				tvDateNoteSize.setVisibility(View.GONE);
				
				btnDateTime.setClickable(false);
				btnDateTime.setCompoundDrawables(null, null, null, null);
				btnChoseFriend.setClickable(false);
				btnChoseFriend.setCompoundDrawables(null, null, null, null);
				dateNote.setClickable(false);
				dateNote.setHeight(-2);
				dateNote.setFocusable(false);
				layoutDatePosition.setClickable(false);

				// The friend label becomes the founder's display name followed by the noselfmeet
				// text. If muid is not in friendMapList, the name list stays empty.
				SELECT_FRIEND = getString(R.string.founder);
				
				if (!GlobalVariables.friendMapList.isEmpty()) {
					
					final int size = GlobalVariables.friendMapList.size();
					
					for(int i = 0; i < size; i++)
					{
						if(GlobalVariables.friendMapList.get(i).get("id").equals(muid))
						{
							String name = GlobalVariables.friendMapList.get(i).get("name").toString();
							String strFnn = "";
							
							if (GlobalVariables.friendMapList.get(i).get("friendfnn") != null) {
								strFnn = GlobalVariables.friendMapList.get(i).get("friendfnn").toString();
							}
							
							if (!"".equals(strFnn)) {
								name = strFnn;
							}
							
							strDateFriendNameList = name + getString(R.string.noselfmeet);
							
							break;
						}
					}
				}
				
			}
			
			// Owner and read-only modes seed the id list and time from the saved meet. The
			// unchanged check in the ensure case compares against these same values.
			btnChoseFriend.setText(SELECT_FRIEND + strDateFriendNameList);
			dateNote.setText(memo);
			strDateFriendIdList = mflist;
			strDateTime = mt;

		}

		dateNote.clearFocus();
		dateNote.requestFocus();

		

		// The counter is set up front only for a non-empty note; for example, a 12-character memo
		// shows 38. An empty note keeps whatever text the layout gives the counter.
		int contentLength = dateNote.getText().length();
		if (contentLength > 0) {
			tvDateNoteSize.setText("" + (50 - contentLength));
		}
		// All three callbacks call textCountSet, which reads the current text, so every call ends
		// with the same count.
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textCountSet();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				textCountSet();
			}

			public void afterTextChanged(Editable s) {
				textCountSet();
			}
		};
		dateNote.addTextChangedListener(watcher);
		
		tvAddDateTitle.setText(getString(R.string.datingandrguiding));
		btnDateTime.setText(DATE_TIME + strDateTime);
		
		// From Honeycomb on, the thread-pool executor lets this lookup run alongside other
		// AsyncTasks instead of queueing behind them. The "" argument is ignored by
		// doInBackground.
		GetAddressFromLatLngTask getAddress = new GetAddressFromLatLngTask();
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			getAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ("" ));
		}else {
			getAddress.execute("" );
		}
		
	}

	/*
	 * 关闭软键盘
	 */
	public void closeKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Uses the note's window token, so the note must already be attached to the window.
		imm.hideSoftInputFromWindow(dateNote.getWindowToken(),0);
	}
	/**
	 * 初始化Admob
	 */
	private void initAdmob() {
		
		// Adds a banner AdView to admobLayout and keeps it in adView so that onDestroy can release
		// it.
		LinearLayout layout = (LinearLayout) findViewById(R.id.admobLayout);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		AdSize adsize = AdSize.BANNER ; 
		
		adView = new AdView(
				this, 
				adsize, 
				GlobalVariables.adUnitId);
		
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		
	}

	@Override
	protected void onDestroy() {

		// The ad view is destroyed before super.onDestroy tears down the activity.
		if(adView != null ){
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The first call builds the popup. Later calls find it already built, dismiss it and return,
	 * and the deleteDate case then shows the same window again.
	 */
	private void getDeletePopupWindow() { 
        if(null != popupDeleteWindow) { 
            popupDeleteWindow.dismiss(); 
            return; 
        } else { 
            initPopupDeleteWindow();
        } 
    }
	
	protected void initPopupDeleteWindow() { 
		
		View popupDeleteWindow_view = getLayoutInflater().inflate(R.layout.popupdeletedialog, null, false);
		
        // The window fills the parent and takes focus. Setting a background drawable is what lets
        // a PopupWindow close on outside touches and the back key.
        popupDeleteWindow = new PopupWindow(popupDeleteWindow_view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true); 

        popupDeleteWindow.setBackgroundDrawable(new BitmapDrawable()); 
        
    	Button confirmDeleteButton = (Button) popupDeleteWindow_view.findViewById(R.id.confirmDeleteButton);
    	Button cancelDeleteButton = (Button) popupDeleteWindow_view.findViewById(R.id.cancelDeleteButton);
    	TextView deleteTextView = (TextView) popupDeleteWindow_view.findViewById(R.id.deleteTextView);
    	deleteTextView.setText(getString(R.string.Deletedate));
    	
    	confirmDeleteButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			
    			popupDeleteWindow.dismiss();
    			
    			// The server is only asked to cancel a saved meet (isCreate "false"). The activity
    			// returns right away without waiting for the reply, which later reaches the
    			// handler.
    			if ("false".equals(isCreate)) {
    				
    				ThreadManager.threadPool.execute(new DeleteMeetRunnable(mid));
				}
    			
    			// flag "1" marks a deletion. Only position and mid carry data, and the other
    			// fields are blanked.
    			Intent data = new Intent();
    			data.putExtra("position", position);
    			data.putExtra("flag", "1");
    			data.putExtra("mid", mid);
    			data.putExtra("muid", "");
    			data.putExtra("memo", "");
    			data.putExtra("mt", "");
    			data.putExtra("mlat", 0);
    			data.putExtra("mlng", 0);
    			data.putExtra("mflist", "");
    			data.putExtra("statue", "");
    			//设置返回数据
    			AddDateActivity.this.setResult(21, data);
    			AddDateActivity.this.finish();
    		}
    	});

    	cancelDeleteButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			popupDeleteWindow.dismiss();
    		}
    	});
    }
	
	/**
	 * Runs on ThreadManager's pool. It posts act=cancel with the meet id and language tag, then
	 * hands the reply to the handler. The reply is null if the request threw IOException or
	 * returned no result.
	 */
	public class DeleteMeetRunnable implements Runnable{

		private String strMid = null;

		public DeleteMeetRunnable(String mid){
			strMid = mid;
		}

		@Override
		public void run() {

			String reply = null;
			String url = GlobalVariables.HTTP_URL + GlobalVariables.USER_MEET;
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			myParams.add(new BasicNameValuePair("act", "cancel"));
			myParams.add(new BasicNameValuePair("mid", strMid));
			myParams.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));

			NetworkResult httpResult = null;
			try {
				httpResult = HttpGetServerData.postServerData(url, myParams, 3);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			if( httpResult != null ){
				reply = httpResult.getResult();
			}
			
			// Message.obtain(handler) sets the target, so sendToTarget delivers the reply on the
			// handler's thread. That is the main thread, because the handler is created when the
			// activity is built.
			Message message = Message.obtain(handler);
			message.obj = reply;
			message.sendToTarget();
		}

	}
	/**
	 * The counter shows the characters left of the 50 the note may hold.
	 */
	private void textCountSet() {

		// The LengthFilter(50) set in initView keeps the length at or below 50, so the update
		// runs. Seven characters show "43".
		String textContent = dateNote.getText().toString();
		int currentLength = textContent.length();

		if (50 >= currentLength) {
			tvDateNoteSize.setText("" + (50 - currentLength));
		}


	}

	/**
	 * 判断字符串是否包括中文
	 * 
	 * @param pValue
	 * @return 
	 * 		<li>true 包含中文字符
	 * 		<li>false 不包含中文字符
	 */
	public boolean isChineseStr(String pValue) {  
		// Any character whose code is above 256 counts: "abc" gives false, 'é' (233) gives false,
		// and a CJK character gives true.
		for (int i = 0; i < pValue.length(); i++) {  
			if (pValue.charAt(i) > 256) {  
				return true;  
			}  
		}  
		return false;  
	}

	/**
	 * 显示约会时间dialog
	 * @param strTime
	 */
	private void showDateTimePicker(String strTime) {
		// An empty time keeps the current m* values, which hold the present moment from initView
		// unless an earlier parse changed them. Otherwise the text must have the form "yyyy-MM-dd
		// HH:mm[:ss]", and any seconds are ignored.
		if ("".equals(strTime)) {
			
		}else {
			
			String[] temp = strTime.split(" ");
			String[] tempDate = temp[0].split("-");
			String[] tempTime = temp[1].split(":");
			
			mYear = Integer.parseInt(tempDate[0]);
			mMonth = Integer.parseInt(tempDate[1]);
			mDay = Integer.parseInt(tempDate[2]);
			mHour = Integer.parseInt(tempTime[0]);
			mMinute = Integer.parseInt(tempTime[1]);
			
		}
				
		// Month lengths are looked up by the month number as a string: 31-day months, 30-day
		// months, and February as the fallback.
		final String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		final String[] months_little = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);

		dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.setdatetime));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_layout, null);

		final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel(getString(R.string.month));
		// Wheel items count from 0, so month 3 is item 2.
		wv_month.setCurrentItem(mMonth - 1);

		// mMonth从1开始计数
		final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// February has 29 days when the year is divisible by 4 but not by 100, or divisible by
		// 400. So 2000 gives 29 days and 1900 gives 28.
		if (list_big.contains(String.valueOf(mMonth))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(mMonth))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((mYear % 4 == 0 && mYear % 100 != 0) || mYear % 400 == 0)
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			else
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
		}
		wv_day.setLabel(getString(R.string.day_month));
		// Day 1 is item 0. Hours and minutes start at 0, so their items equal their values.
		wv_day.setCurrentItem(mDay - 1);

		final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(mHour);

		final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(mMinute);

		// 添加"月"监听
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {

			// There is no year wheel, so February's length always follows mYear, the parsed or
			// current year.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {

					if (((mYear % 4 == 0) && (mYear % 100 != 0))
							|| (mYear % 400 == 0))
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}

			}
		};

		// 添加"月"监听
		wv_month.addChangingListener(wheelListener_month);
		// The wheel text size depends on language and screen width. en_US uses smaller sizes, and
		// unlisted widths fall back to the 480 values.
		int textSize = 0;
		
		if (!"en_US".equals(GlobalVariables.languageTag)){
			
			switch (GlobalVariables.screenWidth) {
			case 320:
				textSize = 22;
				break;
			case 480:
				textSize = 30;
				break;
			case 240:
				textSize = 12;
				break;

			default:
				textSize = 30;
				break;
			}
		}else {
			
			switch (GlobalVariables.screenWidth) {
			case 320:
				textSize = 14;
				break;
			case 480:
				textSize = 20;
				break;
			case 240:
				textSize = 10;
				break;

			default:
				textSize = 20;
				break;
			}
		}

		// 设置字体大小
		wv_day.textSize = textSize;
		wv_hours.textSize = textSize;
		wv_mins.textSize = textSize;
		wv_month.textSize = textSize;

		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);

		btn_sure.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The year is always mYear. For month item 4, day item 8, hour 9 and minute 5, the
				// result ends "-05-09 09:05:00".
				DecimalFormat decimal = new DecimalFormat("00");
				strDateTime = mYear + "-" 
						+ decimal.format((wv_month.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_day.getCurrentItem() + 1)) + " "
						+ decimal.format(wv_hours.getCurrentItem()) + ":"
						+ decimal.format(wv_mins.getCurrentItem()) + ":00";

				btnDateTime.setText(DATE_TIME + strDateTime);
				dialog.dismiss();

			}
		});

		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// The content is set only after every listener is attached.
		dialog.setContentView(view);
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request and result code 22 come from ChoseFriendActivity. Its "id" and "name" extras
		// replace both lists entirely, and a missing extra would throw on toString.
		super.onActivityResult(requestCode, resultCode, data);

		// 接受子页面返回的数据 即选中好友的id
		if (22 == requestCode && 22 == resultCode) {
			// 清空数据
			strDateFriendIdList = "";
			strDateFriendNameList = "";
			Bundle bundle = data.getExtras();
			strDateFriendIdList = bundle.getString("id").toString();
			strDateFriendNameList = bundle.getString("name").toString();
			btnChoseFriend.setText(SELECT_FRIEND + strDateFriendNameList);
		}

	}

	/**
	 * 找控件
	 */
	public void initView(){
		dateNote = (EditText) findViewById(R.id.dateNote);
		btnBackMap = (ImageView) findViewById(R.id.backMap);
		btnEnsure = (Button) findViewById(R.id.ensure);
		btnDeleteDate = (Button) findViewById(R.id.deleteDate);
		btnDateTime = (Button) findViewById(R.id.dateTimeButton);
		btnChoseFriend = (Button) findViewById(R.id.choseFriendButton);
		layoutDatePosition = (RelativeLayout) findViewById(R.id.datePositionLayout);
		btnPath = (Button) findViewById(R.id.pathButton);
		tvAddDateTitle = (TextView) findViewById(R.id.addDateTitle);
		tvDatePositionTextView = (TextView) findViewById(R.id.datePositionTextView);
		tvDateNoteSize = (TextView) findViewById(R.id.dateNoteSize);
		
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH) + 1;
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		
		dateNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		
	}
	
	@Override
    public void onAttachedToWindow() { 
        // The SDK level comes from MyMapActivity.versionSdk, not Build.VERSION.SDK_INT. The window
        // type is changed before super attaches the window.
        if(Build.VERSION_CODES.ICE_CREAM_SANDWICH > MyMapActivity.versionSdk) {
        	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        
        super.onAttachedToWindow();
    }

	/**
	 * This pairs with the home-key branch of onKeyDown: after "close" was broadcast there,
	 * returning here broadcasts "open" once and clears the flag.
	 */
	protected void onRestart() {  
		super.onRestart();  
		if(isClickHome){  
			isClickHome = false;  
			Intent intent = new Intent();  
			intent.setAction("open");  
			this.sendBroadcast(intent);  
		}  
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns position -1 and flag "0" with all fields blanked. super.onKeyDown still
		// runs after finish.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			data.putExtra("position", -1);
			data.putExtra("flag", "0");
			data.putExtra("mid", "");         
			data.putExtra("muid", "");
			data.putExtra("memo", ""); 
			data.putExtra("mt", "");
			data.putExtra("mlat", 0);
			data.putExtra("mlng", 0);
			data.putExtra("mflist", ""); 
			data.putExtra("statue", ""); 
			//设置返回数据
			setResult(21, data);
			AddDateActivity.this.finish();

		}

		// The home key records isClickHome, broadcasts "close" and starts the launcher, which lets
		// onRestart broadcast "open" later.
		if(keyCode == KeyEvent.KEYCODE_HOME){
			isClickHome = true;
			Intent intent=new Intent();  
			intent.setAction("close");        
			this.sendBroadcast(intent);  
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches on the clicked view's id. Unknown ids do nothing.
	 */
	private class ClickEvent implements android.view.View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backMap:{
				Intent data = new Intent();
				data.putExtra("position", -1);
				data.putExtra("flag", "0");
				data.putExtra("mid", "");         
				data.putExtra("muid", "");
				data.putExtra("memo", ""); 
				data.putExtra("mt", "");
				data.putExtra("mlat", 0);
				data.putExtra("mlng", 0);
				data.putExtra("mflist", ""); 
				data.putExtra("statue", ""); 
				//设置返回数据
				AddDateActivity.this.setResult(21, data);
				AddDateActivity.this.finish();
			}
			break;
			case R.id.ensure:{
				
				// isSendRequest blocks a second submit while one is running. addDateTask sets it
				// in onPreExecute and clears it in onPostExecute.
				if (!isSendRequest) {
					
					strDateContent = dateNote.getText().toString().trim();
					
					// Submitting needs a non-empty friend name list and a non-empty trimmed note.
					// The time may still be empty.
					if (!"".equals(strDateFriendNameList) && !"".equals(strDateContent)) {
						
						boolean unchanged = false;
						
						// For an existing meet, identical content, friends and time count as
						// "no change" and nothing is sent.
						if (memo != null && !memo.equals("")) {
							if (strDateContent.equals(memo) && strDateFriendIdList.equals(mflist) && strDateTime.equals(mt)) {
								unchanged = true;
							}
						}
						
						if(unchanged){
							String strText=getString(R.string.nochange);
							Toast.makeText(AddDateActivity.this, strText, Toast.LENGTH_SHORT).show();
						}else {
							addDateTask myAddDateTask = new addDateTask();
							
							if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
								myAddDateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ("" ));
							}else {
								myAddDateTask.execute();
							}
						}
						
					}else {
						
						// If both are missing, one combined toast is shown. Otherwise a separate
						// toast appears for each missing item.
						if ("".equals(strDateFriendNameList) && "".equals(strDateContent)) {
							String strToast = getString(R.string.pleasechosefriend) + "\n" +
									getString(R.string.datecontentnotnull);
							Toast.makeText(AddDateActivity.this, strToast, Toast.LENGTH_LONG).show();
							return;
						}
						
						if ("".equals(strDateFriendNameList)) {
							
							Toast.makeText(AddDateActivity.this,
									getString(R.string.pleasechosefriend),
									Toast.LENGTH_LONG).show();
						}
						
						if (("").equals(strDateContent)) {
							
							Toast.makeText(AddDateActivity.this,
									getString(R.string.datecontentnotnull),
									Toast.LENGTH_LONG).show();
						}
					}
					
				}
			}
			break;
			case R.id.choseFriendButton:{
				// The current ids go to the picker under "friendList", and request code 22 is the
				// one onActivityResult matches.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("friendList", strDateFriendIdList);
				intent.putExtras(bundle);
				intent.setClass(AddDateActivity.this, ChoseFriendActivity.class);
				AddDateActivity.this.startActivityForResult(intent, 22);
			}
			break;
			case R.id.dateTimeButton:
				showDateTimePicker(strDateTime);
				break;
			case R.id.pathButton:{
					// Builds a Google Maps directions URI: saddr is MyMapActivity's static
					// position and daddr is this meet's lat and lng.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?saddr=" + 
									MyMapActivity.lat + "," 
									+ MyMapActivity.lng + "&daddr=" + lat + "," 
									+ lng));

					startActivity(i);
				}
			break;
			case R.id.deleteDate:
				// A second click first dismisses the open popup, then shows it again at the bottom
				// of the clicked view.
				getDeletePopupWindow();
                popupDeleteWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				
				break;

			default:
				break;
			} 

		}
	}
	
	/**
	 * 通过经纬度获取地址信息
	 */
	public class GetAddressFromLatLngTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			
			
			// Coordinates are passed as decimal strings built by string concatenation, for example
			// "39.9042".
			return GpsLocation.getAddressFromLatLng( (lat + ""),( lng + "") );
		}
		
		@Override
		protected void onPostExecute(String result) {

			// An empty address leaves the position text as the layout set it.
			if (!"".equals(result)) {
				tvDatePositionTextView.setText(result);
			}
			
		}
	}

	/**
	 * 提交约会信息AsyncTask
	 *
	 */
	public class addDateTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			
			// Set on the UI thread before doInBackground starts, so a second ensure click is
			// ignored until onPostExecute.
			isSendRequest = true;
			if (loadingProgressDialog != null) {
				loadingProgressDialog.show();
			}
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			url = GlobalVariables.HTTP_URL + GlobalVariables.USER_MEET;
			String strAddDate = null;
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			// An empty mid or an empty memo sends "add"; otherwise "update" with the mid. memo
			// must be non-null. isUpdate carries the choice to onPostExecute.
			if ("".equals(mid) || memo.length() <= 0) {

				myParams.add(new BasicNameValuePair("act", "add"));
				isUpdate = false;
				
			}else {
				
				myParams.add(new BasicNameValuePair("act", "update"));
				myParams.add(new BasicNameValuePair("mid", mid));
				isUpdate = true;
				
			}
			
			// The same fields go with both add and update, including the coordinates as decimal
			// strings.
			myParams.add(new BasicNameValuePair("flist", strDateFriendIdList));
			myParams.add(new BasicNameValuePair("mt", strDateTime));
			myParams.add(new BasicNameValuePair("ct", strDateContent));
			myParams.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			myParams.add(new BasicNameValuePair
					("mlat", lat + ""));
			myParams.add(new BasicNameValuePair
					("mlng", "" + lng));

			NetworkResult httpResult = null;
			try {
				httpResult = HttpGetServerData.postServerData(url, myParams, 3);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			if( httpResult != null ){
				strAddDate = httpResult.getResult();
			}
			
			
			return strAddDate;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if (loadingProgressDialog != null) {
				if (loadingProgressDialog.isShowing()) {
					loadingProgressDialog.dismiss();
				}
			}
			
			isSendRequest = false;
			
			// A null reply only clears the busy state, and the screen stays open. "-1" shows the
			// update-failure toast or the quota toast that includes GlobalVariables.cmlc. "0"
			// shows nothing. Any other reply counts as success.
			if (null != result) {
				
				if ("-1".equals(result) || "0".equals(result)) {
					if ("-1".equals(result)) {
						if (isUpdate) {
							Toast.makeText(AddDateActivity.this,
									AddDateActivity.this.getString(R.string.udpadefalseagain),
									Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText
							(AddDateActivity.this, AddDateActivity.this.getString(R.string.indicatorsusedup1) + GlobalVariables.cmlc + AddDateActivity.this.getString(R.string.indicatorsusedup2), Toast.LENGTH_SHORT).show();

						}
					}
				}else {
					Intent data = new Intent();
					
					data.putExtra("position", position);
					
					if (isUpdate) {
						data.putExtra("mid", mid);
						data.putExtra("flag", "2");
						Toast.makeText(AddDateActivity.this,
								getString(R.string.updatedatesucess),
								Toast.LENGTH_SHORT).show();
					}else {
						// For an add, the server reply itself is the new meet id. flag "0" marks a
						// new meet and "2" an update.
						data.putExtra("mid", result);
						data.putExtra("flag", "0");
						Toast.makeText(AddDateActivity.this,
								getString(R.string.adddatesucess),
								Toast.LENGTH_SHORT).show();
					}

					// The result carries the submitted values back, with muid from
					// HttpGetServerData.strUid and "statue" set to "date".
					data.putExtra("muid", HttpGetServerData.strUid);
					data.putExtra("memo", strDateContent); 
					data.putExtra("mt", strDateTime);
					data.putExtra("mlat", lat);
					data.putExtra("mlng", lng);
					data.putExtra("mflist", strDateFriendIdList); 
					data.putExtra("statue", "date"); 
					AddDateActivity.this.setResult(21, data);
					AddDateActivity.this.finish();
				}
			}
			
		}
		
		
	}

}
