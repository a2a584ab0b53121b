/*
 * Shows the signed-in user's friends as a two-group expandable list, online and offline, and keeps
 * it current by polling the server. A 5-second daemon timer runs the poll on a thread pool, and
 * the poll results come back to the UI thread as numbered handler messages. Case 1 of the handler
 * rebuilds the static FillList lists, rebinds the adapter and re-expands the groups. It also
 * re-broadcasts server-pushed items such as friend requests, share offers, coordinates and memos.
 * The receiver turns those broadcasts into messages 8–10, which open agree/disagree dialogs;
 * static pending lists stop a second dialog for the same friend. Accept, refuse, share and delete
 * tasks report back through messages 2, 3 and 4, or finish the activity with result code 2 and
 * extras for the caller.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OfflineLocation.ConnectivityReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;

public class FriendListActivity extends Activity{
	/**
	 * Action broadcast when Home is pressed in onKeyDown; onRestart broadcasts "open" as its
	 * counterpart when the activity comes back after Home.
	 */
	public static final String CLOSE_GPRS = "close";

	private ImageView friendCancle = null;// 好友列表标题右侧的返回按钮
	private Button addFriendButton = null;// 添加好友按钮
	private Button selectFriendButton = null;// 询问按钮
	private Button inviteButton = null;// 共享按钮
	private TextView titleTextView = null;// 好友列表标题
	private TextView shownInfo = null;// 显示信息
	private TextView contactNumber = null;// 联系人好友数量显示
	/**
	 * Reads FillList's static lists directly rather than holding its own copy. Handler cases 1 and
	 * 5 set it on the list again so every row is rebound.
	 */
	private IdeasExpandableListAdapter expandableListAdapter = null;
	private String url = null;
	/**
	 * Raw body of the latest list poll, or null. RequestRunnable and fastRequestServerTask write
	 * it off the UI thread, and handler case 1 parses it. DeleteTemporaryFriendTask also stores
	 * its response here.
	 */
	private String strResult = null;
	/**
	 * Raw response of the last accept, refuse, share or delete request, or null when the request
	 * failed; handler cases 0 and 4 parse it again.
	 */
	private String strShareLocation = null;// 统一的数据变量
	
	/**
	 * Advanced by 5 on each timer tick, and ticks are 5000 ms apart, so it roughly tracks elapsed
	 * seconds. When it reaches 100000 it is reset to 0 before the next +5, giving 5, 10, …,
	 * 100000, 5.
	 */
	private int timeCount = 0;// 计时器计数
	
	/**
	 * Static so that a later onCreate can cancel the timer and task left by an earlier instance
	 * before scheduling its own.
	 */
	private static TimerTask mTimerTask;
	private static Timer mTimer = null;
	
	List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();// 临时变量
	List<Map<String, Object>> shareList = new ArrayList<Map<String, Object>>();// 临时变量，更多功能集合
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();// 临时变量，公开位置集合
	List<Map<String, Object>> modelList = new ArrayList<Map<String, Object>>();
	int n = 0;
	/**
	 * Pending-dialog lists kept across activity instances. Each entry is a one-key map from the
	 * state ("request", "requestName" or "share") to the friend id; showDialog adds entries, and
	 * the accept/refuse tasks and the cancel dialog remove them.
	 */
	private static List<Map<String, Object>> tempRequestList = new ArrayList<Map<String, Object>>();// 发送请求集合
	private static List<Map<String, Object>> tempRequestNameList = new ArrayList<Map<String, Object>>();// 发送类型为不显示名称请求集合
	private static List<Map<String, Object>> tempShareList = new ArrayList<Map<String, Object>>();// 临时存储要为好友共享的集合
	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread whichever
	 * thread sends; the what codes are 0–5 and 8–10.
	 */
	private Handler handler = null;// android消息处理机制
	
	public static String PESON_INFO = "person_info";
	private Bitmap stateImageEnsure;// 验证图片
	private Bitmap stateImageTop;// 标题图片
	private Bitmap bellImage;// 好友更新时提示图片(铃铛)
	private PopupWindow popupTelFriendWindow;
	private String shareContent;// 分享短信信息
	private Bitmap temporaryImage;// 临时分享图片
	
	private String strFriendUser = "";// 共享位置好友名称
	private String strFriendEmail = "";// 共享位置好友账户
	private String strEmail = "";// 请求好友账户
	private String strUser = "";// 请求好友昵称
	private String strAct = "";// 共享位置状态
	private String strFriendName = "";// 取消好友分享过程中集合中删除好友名称

	/**
	 * Static preferences store named "system"; rows read its "feet" value to format distances.
	 */
	public static SharedPreferencesHelper system;// xml文件处理控制器
	private EditText input = null;// 输入框
	private InputMethodManager inputManager = null;
	private boolean netStatue = false;// 网络是否可用
	private LinearLayout showLinearLayout = null;
	private boolean isClickHome = false;// 是否点击按键Home
	/**
	 * Starts false. On the first timer tick that finds friends already loaded, it only triggers a
	 * redraw ("again" = "no") and flips to true; later ticks poll the server.
	 */
	private boolean isNeedRequest = false;// 是否需要服务器发送请求
	/**
	 * Poll interval in seconds, compared against timeCount. RequestRunnable refreshes it from
	 * GlobalVariables after each poll and falls back to 30 when that returns 0.
	 */
	private int gfltime = 30;// 从服务器获取的刷新时间
	private GridAdapter myImageAdapter = null;// 自定义快速反应适配器
	private List<GridViewActionItem> list = null;// 请求类型集合
	/**
	 * One flag per group, index 0 online and 1 offline, both starting expanded. The adapter's
	 * onGroupCollapsed and onGroupExpanded keep these flags current.
	 */
	private boolean[] groupExpanded={true,true};
	/**
	 * "1" or "0" from GpsLocation.isInChina, refreshed on each timer tick and sent as the iac
	 * query parameter by RequestRunnable.
	 */
	private String iac = "0";// 当前位置是否在中国
	public static HashMap<String, Chat> chats = new HashMap<String, Chat>();
	private ExpandableListView expandableListView = null; 
	/**
	 * 10 dp in pixels. Group headers use three times this as height and four times as left
	 * padding; at density 2.0 that is 20 px, giving a 60 px header and 80 px padding.
	 */
	private int nStatusWidth = 0;// 状态图标宽度,高度
	private int GROUP_TEXT_SIZE = 16;// 好友分组字体大小
	private String strNologin = "";// 未登录的提示内容
	
	private String onlineFriendText;// 在线好友标题显示内容
	private String offlineFriendText;// 离线好友标题显示内容
	/**
	 * Set when a "shareLocationInfo" item arrives. Every exit path then returns strFriendUser and
	 * strFriendEmail instead of an empty strUser.
	 */
	private boolean isShareLocation = false;// 是否被分享位置
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendlist);
		onlineFriendText = getString(R.string.onlinefriendtext);
		offlineFriendText = getString(R.string.offlinefriendText);
		strNologin = getString(R.string.unlogin);
		shareContent = getString(R.string.share_sms_content);
		// The four bitmaps are decoded once and reused in every list row; onDestroy recycles them.
		stateImageEnsure = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.locked));
		stateImageTop = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.bottombar_portrait_565));
		bellImage = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.bell));
		temporaryImage = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.mail_yellow));
		
		// Must run before any row can open the quick-action grid, because each GridAdapter takes
		// this list.
		setList();
		GlobalVariables.isNeedShown = false;
		MyMapActivity.isCurrentPage = false;
		isNeedRequest = false;
		nStatusWidth = ImageUtils.DipToPixels(this, 10.0f);
		GlobalVariables.setLogin(true);
		//登录后关闭请求服务
		stopService(new Intent(this, RequestListServer.class));
		// A Timer(true) runs its tasks on a daemon thread. Cancelling both the old timer and its
		// task stops the previous instance's poller, so two pollers never run at once.
		if (mTimer == null) {
			mTimer = new Timer(true);
		} else {
			mTimer.cancel();
			mTimerTask.cancel();
			mTimer = new Timer(true);
		}
		GlobalVariables.setStopRequest(false);
		// The adapter copies onlineFriendText and offlineFriendText into its group titles when it
		// is constructed, so those strings must already be loaded above.
		expandableListAdapter = new IdeasExpandableListAdapter(this);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		friendCancle = (ImageView) findViewById(R.id.cancelfriend);
		addFriendButton = (Button) findViewById(R.id.addfriend);
		selectFriendButton = (Button) findViewById(R.id.whouse);
		inviteButton = (Button) findViewById(R.id.invitefriend);
		titleTextView = (TextView) findViewById(R.id.friendTitle);
		shownInfo = (TextView) findViewById(R.id.showaddfriendway);
		showLinearLayout = (LinearLayout) findViewById(R.id.howaddfriend);
		contactNumber = (TextView) findViewById(R.id.contactNumber);
		system = new SharedPreferencesHelper(this, "system");
		expandableListView.setChildDivider(getResources().getDrawable(R.drawable.driver));
		titleTextView.setText(getString(R.string.friendlisttitle));
		//注册广播
		IntentFilter filter = new IntentFilter();
		// Five actions are registered, and the receiver turns "myRequest", "myShareLocation",
		// "myRequestName" and "chatMessageChange" into handler messages 8, 9, 10 and 5.
		filter.addAction("myRequest");
		filter.addAction("myRequestName");
		filter.addAction("myShareLocation");
		filter.addAction("stopRequestList");
		filter.addAction("chatMessageChange");
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these
		// actions to this receiver; older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(myselfReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myselfReceiver, filter);
		}
		GlobalVariables.isActivityDestroy = false;
		// Network availability is checked once here. If it is off, the user sees the settings
		// dialog and the poll timer below is never scheduled for this instance.
		CheckNetWorkIsOn();
		if (netStatue == false) {
			ShowNetworkMessage(true);
		}
		handler = new Handler() {
			
			public void handleMessage(Message msg) {
				String baseUrl = GlobalVariables.HTTP_URL;
				Bundle bundle = msg.getData();
				String result;
				String responseResult;// 请求后的返回信息
				switch (msg.what) {
				// Case 0 parses strShareLocation. If it yields at least one item, it toasts the
				// responseResult, starts a one-off refresh, and finishes with result code 2 and
				// strUser "checkshare" so the caller can act on the share.
				case 0:
					// 共享位置
					shareList.clear();
					shareList = FillList.getData(shareList, strShareLocation, 0);
					if (shareList.size() > 0) {
						result = shareList.get(0).get("responseResult").toString();
						Toast.makeText(FriendListActivity.this, result, Toast.LENGTH_LONG).show();
						fastRequestServer();
						Intent data = new Intent();
						data.putExtra("strUser", "checkshare");
						data.putExtra("strEmali", strFriendEmail);
						data.putExtra("strName", strFriendName);
						data.putExtra("home", false);
						data.putExtra("id", "null");
						setResult(2, data);
						finish();
					}
					break;
				// Case 1 redraws the list. The "again" key is "yes" from RequestRunnable, "not"
				// from fastRequestServerTask and "no" from the first timer tick; only "yes" and
				// "not" rebuild the data and scan the pushed items.
				case 1:
					// 主页面列表更新
					String again = bundle.getString("again");
					// This test reads tempFriendsList before it is rebuilt, so the hint reflects
					// the previous poll. The check after the rebuild below hides it again once
					// friends exist.
					if (again.equals("yes")) {
						if (FillList.tempFriendsList.size() > 0) {
							showLinearLayout.setVisibility(View.GONE);
						} else {
							showLinearLayout.setVisibility(View.VISIBLE);
							shownInfo.setText(getString(R.string.addfriendway));
						}
					} else {
						showLinearLayout.setVisibility(View.GONE);
					}
					if (again.equals("yes") || again.equals("not")) {
						FillList.list.clear();
						FillList.tempFriendsList.clear();
						// Order matters here. The parse fills list, the offline group is derived
						// from it and onlineList and sorted, then temporary entries are merged.
						// tempFriendsList receives the online entries first and the offline ones
						// second, in step with group positions 0 and 1.
						if (strResult != null) {
							FillList.onlineList.clear();
							FillList.offlineList.clear();
							FillList.temporaryList.clear();
							FillList.list = FillList.getData(FillList.list, strResult, 1);
							FillList.offlineList = FillList.setOfflineFriendListData(FillList.offlineList, FillList.onlineList);
							FillList.offlineList = FillList.listSort(FillList.offlineList, 0);
							FillList.setTemporaryToList();
							FillList.tempFriendsList = FillList.setFriendListData(FillList.tempFriendsList, FillList.onlineList);
							FillList.tempFriendsList = FillList.setFriendListData(FillList.tempFriendsList, FillList.offlineList);
							// When isClearData is set, the friendList merge is skipped for exactly
							// one rebuild and the flag is cleared.
							if (!GlobalVariables.isClearData) {
								FillList.friendList = FillList.setOffShareListData(FillList.friendList, FillList.offlineList);
							}
							if (GlobalVariables.isClearData) {
								GlobalVariables.isClearData = false;
							}
							if (FillList.tempFriendsList.size() > 0) {
								showLinearLayout.setVisibility(View.GONE);
							}
						}
					}
					// "freeShare" is broadcast on every case-1 message, including the "no" redraw.
					Intent shareIntent = new Intent();
					shareIntent.setAction("freeShare");
					sendBroadcast(shareIntent);
					// Setting the adapter again instead of notifying it forces every visible row
					// to rebind, and it also collapses all groups, which the next call reopens.
					expandableListView.setAdapter(expandableListAdapter);
					setExpandableListView();
					// 统一控制请求好友
					if (!again.equals("no")) {
						// Each pushed item is dispatched by its "statue" value. While this
						// activity is alive, isActivityDestroy is false and the "my…" actions go
						// to its own receiver; after onDestroy the actions without the prefix are
						// sent instead, and this receiver does not handle those.
						for (int i = 0; i < FillList.list.size(); i++) {
							if (FillList.list.get(i).get("statue") != null) {
								if (FillList.list.get(i).get("statue").toString().equals("request")) {
									// 响应弹出请求框
									if (GlobalVariables.isActivityDestroy) {
										Intent intent = new Intent();
										intent.putExtra("id", FillList.list.get(i).get("requestId").toString());
										intent.putExtra("user", FillList.list.get(i).get("FriendUser").toString());
										intent.putExtra("email", FillList.list.get(i).get("FriendName").toString());
										intent.setAction("Request");
										sendBroadcast(intent);
									} else {
										Intent intent = new Intent();
										intent.putExtra("id", FillList.list.get(i).get("requestId").toString());
										intent.putExtra("user", FillList.list.get(i).get("FriendUser").toString());
										intent.putExtra("email", FillList.list.get(i).get("FriendName").toString());
										intent.setAction("myRequest");
										sendBroadcast(intent);
									}
								} else if (FillList.list.get(i).get("statue").toString().equals("shareLocation")) {
									// 响应取消共享位置
									String str = FillList.list.get(i).get("shareLocationAct").toString();
									// "noShareLocation" needs no dialog. It clears both sharing
									// flags, and redraws only if one of them was set.
									if (str.equals("noShareLocation")) {
										if (GlobalVariables.isSharing || GlobalVariables.isShareSuccess) {
											GlobalVariables.setSharing(false);
											GlobalVariables.setShareSuccess(false);
											expandableListAdapter.notifyDataSetChanged();
											setExpandableListView();
										}
									} else {
										if (GlobalVariables.isActivityDestroy) {
											Intent intent = new Intent();
											intent.putExtra("id", FillList.list.get(i).get("shareLocationId").toString());
											intent.putExtra("email", FillList.list.get(i).get("shareLocationDescription").toString());
											intent.putExtra("shareLocationAct", FillList.list.get(i).get("shareLocationAct").toString());
											intent.setAction("ShareLocation");
											sendBroadcast(intent);
										} else {
											Intent intent = new Intent();
											intent.putExtra("id", FillList.list.get(i).get("shareLocationId").toString());
											intent.putExtra("email", FillList.list.get(i).get("shareLocationDescription").toString());
											intent.putExtra("shareLocationAct", FillList.list.get(i).get("shareLocationAct").toString());
											intent.setAction("myShareLocation");
											sendBroadcast(intent);
										}
									}
								} else if (FillList.list.get(i).get("statue").toString().equals("latlng")) {
									// 更新当地图（主线程）中位置
									String lat = FillList.list.get(i).get("lat").toString();
									String lng = FillList.list.get(i).get("lng").toString();
									// An empty lat or lng leaves both at 0, and only a latitude
									// other than 0 is pushed to the map. A non-numeric string makes
									// parseDouble throw NumberFormatException on the UI thread.
									double dLat = 0;
									double dLng = 0;
									if (!lat.equals("") && !lng.equals("")) {
										dLat = Double.parseDouble(lat);
										dLng = Double.parseDouble(lng);
									}
									if (0 != dLat) {
										MyMapActivity.lat = dLat;
										MyMapActivity.lng = dLng;
										MyMapActivity.isRefreshLocation = true;
										Intent intent = new Intent();
										intent.setAction("refreshLocation");
										sendBroadcast(intent);
									}
								} else if (FillList.list.get(i).get("statue").toString().equals("shareLocationInfo")) {

									// 冒泡共享分享位置好友名字，账户数据
									isShareLocation = true;
									// Keeps the sharer's name and account for the result extras,
									// then broadcasts "Broadcast" with the id.
									String id = FillList.list.get(i).get("shareLocationId").toString();
									strFriendUser = FillList.list.get(i).get("shareLocationName").toString();
									strFriendEmail = FillList.list.get(i).get("shareLocationUser").toString();
									Intent intent = new Intent();
									intent.putExtra("id", id);
									intent.putExtra("user", strFriendUser);
									intent.putExtra("email", strFriendEmail);
									intent.setAction("Broadcast");
									sendBroadcast(intent);
								} else if (FillList.list.get(i).get("statue").toString().equals("list")) {

								} else if (FillList.list.get(i).get("statue").toString().equals("reqname")) {// ask for
									// names(不显示好友名称)
									if (GlobalVariables.isActivityDestroy) {
										Intent intent = new Intent();
										intent.putExtra("id", FillList.list.get(i).get("shareModelReqId").toString());
										intent.putExtra("user", FillList.list.get(i).get("shareModelReqUser").toString());
										intent.putExtra("email", FillList.list.get(i).get("shareModelReqName").toString());
										intent.setAction("RequestName");
										sendBroadcast(intent);
									} else {
										Intent intent = new Intent();
										intent.putExtra("id", FillList.list.get(i).get("shareModelReqId").toString());
										intent.putExtra("user", FillList.list.get(i).get("shareModelReqUser").toString());
										intent.putExtra("email", FillList.list.get(i).get("shareModelReqName").toString());
										intent.setAction("myRequestName");
										sendBroadcast(intent);
									}
								} else if (FillList.list.get(i).get("statue").toString().equals("message")) {
									String strMessage = FillList.list.get(i).get("messageMemo").toString();
									GlobalVariables.setShareSuccess(true);
									expandableListAdapter.notifyDataSetChanged();
									setExpandableListView();
									Toast.makeText(FriendListActivity.this, strMessage, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Cases 2 and 3 handle AcceptTask and RefuseTask results: 2 for share decisions
				// (flag 0), 3 for friend and name-model decisions. The handling is the same, and
				// an empty responseResult shows no toast.
				case 2:
					shareList.clear();
					responseResult = (String) msg.obj;
					shareList = FillList.getData(shareList, responseResult, 0);
					if (shareList.size() > 0) {
						result = shareList.get(0).get("responseResult").toString();
						if (!result.equals("")) {
							Toast.makeText(FriendListActivity.this, result, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 3:
					shareList.clear();
					responseResult = (String) msg.obj;
					shareList = FillList.getData(shareList, responseResult, 0);
					if (shareList.size() > 0) {
						result = shareList.get(0).get("responseResult").toString();
						if (!result.equals("")) {
							Toast.makeText(FriendListActivity.this, result, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 4:
					// 删除好友
					shareList.clear();
					// The row was already removed in deleteFriendTask.onPreExecute. This case only
					// redraws when the server answered "ok", and it toasts the result either way.
					shareList = FillList.getData(shareList, strShareLocation, 0);
					if (shareList.size() > 0) {
						result = shareList.get(0).get("responseResult").toString();
						String strDelete = shareList.get(0).get("response").toString();
						if (strDelete.equals("ok")) {
							// Invalidating first drops the list's cached child views; the change
							// notice and re-expansion then rebuild the rows from the shortened
							// lists.
							expandableListAdapter.notifyDataSetInvalidated();
							expandableListAdapter.notifyDataSetChanged();
							setExpandableListView();
						}
						Toast.makeText(FriendListActivity.this, result, Toast.LENGTH_LONG).show();
					}
					break;
				case 5:
					// 收到聊天信息更新好友列表显示
					expandableListView.setAdapter(expandableListAdapter);
					// Message 5 comes from a "chatMessageChange" broadcast or a return from
					// ChatActivity. Rebinding refreshes the unread-count badges.
					setExpandableListView();
					break;
				// Case 8 is a friend request. While the activity is not finishing, it shows an
				// agree/disagree dialog with flag 1 and state "request", provided the id is not
				// null; otherwise it re-broadcasts as "Request" for a receiver outside this
				// activity.
				case 8:
					//获取请求好友提示的广播消息
					String id = bundle.getString("id");
					String user = bundle.getString("user");
					String email = bundle.getString("email");
					String url;
					if (!isFinishing()) {
						url = new StringBuilder(String.valueOf(baseUrl)).append(
								GlobalVariables.FRIEND).toString();
						String strRequestAdd = getString(
								R.string.requestaddfriend);
						if (id != null) {
							showDialog(url, id, new StringBuilder(String
									.valueOf(email)).append(strRequestAdd)
									.toString(), 1, "", "request");
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("id", id);
						intent.putExtra("user", user);
						intent.putExtra("email", email);
						intent.setAction("Request");
						sendBroadcast(intent);
					}
					break;
				// Case 9 is a share offer with flag 0 and state "share". The act value passes
				// through so showDialog can show an acknowledge-only dialog for
				// "cancelShareLocation".
				case 9:
					//获取共享位置相关信息广播消息
					id = bundle.getString("id");
					email = bundle.getString("email");
					String act = bundle.getString("act");
					if (!isFinishing()) {
						url = new StringBuilder(String.valueOf(baseUrl)).append(
								GlobalVariables.SHARE_LOCATION).toString();
						if (id != null) {
							showDialog(
									url,
									id,
									new StringBuilder(String.valueOf(email))
											.append(
													getString(R.string.wantToShare))
											.toString(), 0, act, "share");
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("id", id);
						intent.putExtra("email", email);
						intent.putExtra("shareLocationAct", act);
						intent.setAction("ShareLocation");
						sendBroadcast(intent);
					}
					break;
				// Case 10 is the name-model request with flag 2 and state "requestName". Accepting
				// sends model "0" and refusing sends model "1".
				case 10:
					//注册广播：响应好友持久关注请求按钮弹出相应的信息
					id = bundle.getString("id");
					user = bundle.getString("user");
					email = bundle.getString("email");
					if (!isFinishing()) {
						url = new StringBuilder(String.valueOf(baseUrl)).append(
								GlobalVariables.FRIEND).toString();
						String strRequestShare = getString(R.string.requestforevershare);
						if (id != null) {
							showDialog(url, id, new StringBuilder(String
									.valueOf(email)).append(strRequestShare)
									.toString(), 2, "", "requestName");
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("id", id);
						intent.putExtra("user", user);
						intent.putExtra("email", email);
						intent.setAction("RequestName");
						sendBroadcast(intent);
					}
					break;
				}
			}
		};

		// 定时刷新好友列表的任务
		mTimerTask = new TimerTask() {
			// Runs on the Timer thread every 5000 ms, first after 5 ms. While isStopRequestList is
			// false, it advances both counters and either asks for a redraw or goes through
			// sendRequestFuction.
			public void run() {
				if (!GlobalVariables.isStopRequestList) {
					if (100000 == timeCount) {
						timeCount = 0;
					}
					timeCount = timeCount + 5;
					if (100000 == GlobalVariables.requestListCount) {
						GlobalVariables.requestListCount = 0;
					}
					GlobalVariables.requestListCount += 5;
					Message message = Message.obtain(handler);
					Bundle bundle = new Bundle();
					// FillList's lists are static, so friends can already be present when this
					// activity starts. The first tick then redraws them at once instead of waiting
					// for a poll.
					int sum = FillList.onlineList.size()
							+ FillList.offlineList.size();
					if (GpsLocation.isInChina) {
						iac = "1";
					} else {
						iac = "0";
					}
					if (sum > 0) {
						if (!isNeedRequest) {// 首次只刷新列表显示
							isNeedRequest = true;
							message.what = 1;
							bundle.putString("again", "no");
							message.setData(bundle);
							message.sendToTarget();
						} else {
							sendRequestFuction();
						}
					} else {
						sendRequestFuction();
					}
				} else {
					mTimer.cancel();
					mTimer = null;
					GlobalVariables.setStopRequest(false);
				}
			}
		};
		// The timer is scheduled only when the network check above succeeded.
		if (netStatue) {
			showLinearLayout.setVisibility(View.VISIBLE);
			shownInfo.setText(getString(R.string.friendlist));
			mTimer.schedule(mTimerTask, 5, 5000);
		}
		String strAddFriendText = getString(R.string.addfriendbuttontext);
		String strSelectFriendText = getString(R.string.whousebuttontext);
		String strInviteText = getString(R.string.temporaryTitle);
		// The add and invite buttons get a third of the width minus 10 and the select button a
		// third plus 20, so the three sum to the full screen width. On a 720 px screen that is 230
		// + 260 + 230.
		int bwidth = GlobalVariables.screenWidth / 3;
		// Chinese language tags pass flag 1 to getTextSize, which gives a size 2 sp larger than
		// other languages at every width.
		int textSize = 13;
		// 中文与其他语言按屏幕宽度使用不同的字体大小
		if ("zh_CN".equals(GlobalVariables.languageTag) || "zh_TW".equals(GlobalVariables.languageTag)) {
			textSize = getTextSize(1, GlobalVariables.screenWidth);
		} else {
			textSize = getTextSize(0, GlobalVariables.screenWidth);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so each icon gets explicit
		// dp-derived bounds first.
		int mumWidth = ImageUtils.DipToPixels(this, 30.0f);
		int mumHeight = ImageUtils.DipToPixels(this, 28.0f);
		Resources res = getResources();
		Drawable add_img = res.getDrawable(R.drawable.add_drawableleft_bg);
		add_img.setBounds(0, 0, mumWidth, mumHeight);

		addFriendButton.setWidth(bwidth - 10);
		addFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		addFriendButton.setText(strAddFriendText);
		addFriendButton.setBackgroundResource(R.drawable.friendlist_view_button_selector);
		addFriendButton.setCompoundDrawables(add_img, null, null, null);

		addFriendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendListActivity.this, AddFriendActivity.class);
				startActivityForResult(intent, 18);
			}
		});
		
		// Counts address-book entries, leaving out a first entry whose number is the string
		// "null". With 5 entries and such a first entry, nsize is 4, so the count view is shown.
		int nsize = 0;
		if (MateAddressBook.newAddressBook.size() > 0) {
			String strNumber = MateAddressBook.newAddressBook.get(0).get("number").toString();
			if (strNumber.equals("null")) {
				nsize = MateAddressBook.newAddressBook.size() - 1;
			} else {
				nsize = MateAddressBook.newAddressBook.size();
			}
		}

		if (0 < nsize) {
			contactNumber.setVisibility(View.VISIBLE);
		}
		int useWidth = ImageUtils.DipToPixels(this, 32.0f);
		int useHeight = ImageUtils.DipToPixels(this, 27.0f);
		Drawable use_img = res.getDrawable(R.drawable.use_drawableleft_bg);
		use_img.setBounds(0, 0, useWidth, useHeight);
		selectFriendButton.setWidth(bwidth + 20);
		selectFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		selectFriendButton.setText(strSelectFriendText);
		selectFriendButton.setBackgroundResource(R.drawable.friendlist_view_button_selector);
		selectFriendButton.setCompoundDrawables(use_img, null, null, null);

		selectFriendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendListActivity.this, WhoUserFindFriend.class);
				startActivityForResult(intent, 19);
			}
		});
		int allWidth = ImageUtils.DipToPixels(this, 24.0f);
		int allHeight = ImageUtils.DipToPixels(this, 25.0f);
		Drawable all_img = res.getDrawable(R.drawable.all_drawableleft_bg);
		all_img.setBounds(0, 0, allWidth, allHeight);
		inviteButton.setWidth(bwidth - 10);
		inviteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		inviteButton.setText(strInviteText);
		inviteButton.setBackgroundResource(R.drawable.friendlist_view_button_selector);
		inviteButton.setCompoundDrawables(all_img, null, null, null);
		inviteButton
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						Intent intent = new Intent();
						intent.setClass(FriendListActivity.this,
								TemporaryFriendActivity.class);
						startActivityForResult(intent, 29);
					}
				});

		// Finishes with result code 2, isNeed false and home false, the same extras that the Back
		// key returns.
		friendCancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GlobalVariables.setLoginStatueGlobalVariables(true);
				Intent data = new Intent();
				data.putExtra("isNeed", false);
				if (isShareLocation) {
					data.putExtra("strUser", strFriendUser);
					data.putExtra("strEmali", strFriendEmail);
				} else {
					data.putExtra("strUser", "");
				}
				data.putExtra("home", false);
				data.putExtra("id", "null");
				setResult(2, data);
				finish();
			}
		});
		// The child position indexes onlineList for group 0 and offlineList for group 1 directly.
		// Returning false leaves further click handling to the list.
		expandableListView.setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				
				switch (groupPosition) {
				
				case 0:
					String strStatue = FillList.onlineList.get(childPosition).get("statue").toString();
					if(!"temporary".equals(strStatue)){
						//开始私聊
						chatFuction(childPosition, "online");
					}else{
						//弹出框
						String strTtu = FillList.onlineList.get(childPosition).get("ttu").toString();
						// A temporary contact's phone number, id and share link feed the popup,
						// which is rebuilt for this row before it is shown at the bottom.
						String strTid = FillList.onlineList.get(childPosition).get("tid").toString();
						String strTurl = FillList.onlineList.get(childPosition).get("turl").toString();
						getPopupTelFriendWindow(strTtu, strTid, strTurl, "online");
						popupTelFriendWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					}
					break;
				case 1:
					String strStatue1 = FillList.offlineList.get(childPosition).get("statue").toString();
					if(!"temporary".equals(strStatue1)){
						String strTempText = getString(R.string.addfriendsname);
						// An offline row whose model is "empty" is an unverified user and cannot
						// be chatted with. The dialog instead offers delete (item 0) or dismiss
						// (item 1).
						if(FillList.offlineList.get(childPosition).get("offlineModel").toString().equals("empty")){
							new AlertDialog.Builder(FriendListActivity.this)
							.setIcon(R.drawable.selectfriend)
							.setTitle(new StringBuilder(String.valueOf(strTempText))
									.append(":").append(getString(R.string.UnVerifyUser)).toString())
							.setItems(R.array.item_offline_checked_dialog, new DialogInterface.OnClickListener() {
									// Item 0 passes the unverified label for display and the row's
									// offlineId together with childPosition, which
									// deleteFriendTask later uses to remove the same offlineList
									// row.
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											// delete
											DeleteFriend(
													getString(R.string.UnVerifyUser),
													FillList.offlineList.get(childPosition).get("offlineId").toString(), childPosition);
											break;
										case 1:
											// 舍弃
											dialog.cancel();
											break;
										}
									}
							}).show();
						}else{
							
							//开始私聊
							chatFuction(childPosition, "offline");
						}
					}else{
						//弹出框
						String strTtu = FillList.offlineList.get(childPosition).get("ttu").toString();
						String strTid = FillList.offlineList.get(childPosition).get("tid").toString();
						String strTurl = FillList.offlineList.get(childPosition).get("turl").toString();
						getPopupTelFriendWindow(strTtu, strTid, strTurl, "offline");
						popupTelFriendWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					}
					break;
				}
				
				return false;
			}

		});
	}


	/**
	 * 根据屏幕宽度和语言返回按钮字体大小(sp)
	 */
	private int getTextSize(int flag, int screenWidth) {
		// Three width bands, with flag > 0 adding 2 sp: ≤480 px gives 13/11, ≤540 px gives 14/12,
		// and wider screens give 15/13. A 720 px screen with flag 0 gets 13.
		int textSize = 13;
		if (screenWidth <= 480) {
			if (flag > 0)
				textSize = 13;
			else
				textSize = 11;
		} else if (screenWidth <= 540) {
			if (flag > 0)
				textSize = 14;
			else
				textSize = 12;
		} else if (screenWidth <= 800) {
			if (flag > 0)
				textSize = 15;
			else
				textSize = 13;
		} else {
			if (flag > 0)
				textSize = 15;
			else
				textSize = 13;
		}
		return textSize;
	}

	// 服务器检查函数
	private void sendRequestFuction() {
		// Polls on the first tick (timeCount 5) and whenever timeCount is a multiple of gfltime.
		// With gfltime 30 that is 5, 30, 60, …; because timeCount steps by 5, an interval of 32
		// only matches at 160, 320, and so on.
		if ((5 == timeCount || 0 == timeCount % gfltime)
				&& ConnectivityReceiver.networkConnection) {// 根据网络全时通接收者提供的网络连接状态控制是否继续请求
			if (HttpGetServerData.isValid()) {
				ThreadManager.threadPool.execute(RequestRunnable);
			}
		}
	}

	/**
	 * 子消息列表展开状态设置
	 */
	public void setExpandableListView() {
		// setAdapter starts with every group collapsed. After each reset, this reopens the groups
		// whose flag in groupExpanded is still true.
		for(int n = 0; n < groupExpanded.length; n++) {
			if (groupExpanded[n]) {
				expandableListView.expandGroup(n);
			}
		}
	}

	/**
	 * 好友聊天功能
	 * @param position
	 * @param status
	 */
	private void chatFuction(int position, String status) {
		// Chat needs MyMapActivity.isTelephoneNumber; otherwise the user is asked to update their
		// own account. Fields come from onlineList or offlineList by status, and the avatar URL is
		// updns/upsd/url.
		String strEmail = "";
		String strFnn = "";
		String opUser = "";
		String id = "";
		String name = "";
		String strUrl = "";
		if (MyMapActivity.isTelephoneNumber) {
			
			if("online".equals(status)){
				strEmail =FillList.onlineList.get(position).get("FriendUser").toString();
				opUser = FillList.onlineList.get(position).get("onlineOpUser").toString();
				id = FillList.onlineList.get(position).get("onlineId").toString();
				if (FillList.onlineList.get(position).get("onlinefnn") != null
						&& !"".equals(FillList.onlineList.get(position).get("onlinefnn"))) {
					strFnn = FillList.onlineList.get(position).get("onlinefnn").toString();
				}
				name = FillList.onlineList.get(position).get("FriendName").toString();
				strUrl = new StringBuilder(String.valueOf(GlobalVariables.updns)).append("/")
						.append(GlobalVariables.upsd).append("/").append(FillList.onlineList.get(position).get("url").toString()).toString();
			}else{
				strEmail =FillList.offlineList.get(position).get("FriendUser").toString();
				opUser = FillList.offlineList.get(position).get("offlineOpUser").toString();
				id = FillList.offlineList.get(position).get("offlineId").toString();
				if (FillList.offlineList.get(position).get("offlinefnn") != null
						&& !"".equals(FillList.offlineList.get(position).get("offlinefnn"))) {
					strFnn = FillList.offlineList.get(position).get("offlinefnn").toString();
				}
				name = FillList.offlineList.get(position).get("FriendName").toString();
				strUrl = new StringBuilder(String.valueOf(GlobalVariables.updns)).append("/")
						.append(GlobalVariables.upsd).append("/").append(FillList.offlineList.get(position).get("url").toString()).toString();
			}
			//isEmail,判断显示ID为邮箱格式时，需要提示更新好友账户	
			if (CheckUserInfo.isEmail(strEmail)) {
				// An e-mail-form friend account, or an opUser of "null", stops the chat with a
				// notice. Only the remaining case opens ChatActivity with request code 17.
				ShowDialog.showDialog(this, getString(R.string.updatefriendaccount), getString(R.string.tip),
						getString(R.string.known));
			} else {
				if (opUser.equals("null")) {
					ShowDialog.showDialog(this, getString(R.string.lowversion), getString(R.string.tip),
							getString(R.string.known));
				} else {
					Intent intent = new Intent();
					intent.setClass(this, ChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					// The remark name (fnn) is preferred over FriendName when it is not empty.
					if (!"".equals(strFnn)) {
						bundle.putString("name", strFnn);// 昵称
					} else {
						bundle.putString("name", name);
					}
					bundle.putString("account", opUser);// 用户登录账户
					bundle.putSerializable("url", strUrl);// 图片地址
					bundle.putString("flag", "0");
					intent.putExtras(bundle);
					startActivityForResult(intent, 17);
				}
			}
		} else {
			ShowDialog.showDialog(this, getString(R.string.updateyouraccount), getString(R.string.tip),
					getString(R.string.known));
		}
	}
	
	/**
	 * 初始化临时好友弹出框信息
	 * @param ttu:临时好友电话号码
	 * @param tid:临时好友ID
	 * @param turl：临时好友分享链接
	 * @param statue:当前临时好友状态
	 */
	protected void initPopupTelFriendWindow(String ttu, String tid, String turl, String statue) {
		// Builds a new full-screen, focusable popup on every call, replacing popupTelFriendWindow.
		// The empty BitmapDrawable background lets a touch outside the content or the Back key
		// dismiss it.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.popuptemporarydialog, null, false);
		popupTelFriendWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// 设置SelectPicPopupWindow弹出窗体的背景
		popupTelFriendWindow.setBackgroundDrawable(new BitmapDrawable());

		// 获取自定义好的popwindow布局中的控件并向控件中加载数据
		Button firstButton = (Button)popupWindow_view.findViewById(R.id.firstButton);
		Button secondButton = (Button)popupWindow_view.findViewById(R.id.secondButton);
		Button cancelButton = (Button)popupWindow_view.findViewById(R.id.cancelButton);
		TextView titleTextView = (TextView)popupWindow_view.findViewById(R.id.titleTextView);
		
		firstButton.setText(getString(R.string.deletefriend));
		secondButton.setText(getString(R.string.repeat_send_share_sms));
		cancelButton.setText(getString(R.string.close));
		String strText = new StringBuilder(String.valueOf(getString(R.string.temporary_friend)))
				.append("(").append(ttu).append(")").toString();
		titleTextView.setText(strText);
		
		// Passes tid and the row's status ("online" or "offline") so the task removes the entry
		// from the matching list.
		firstButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupTelFriendWindow.dismiss();
				DeleteTemporaryFriendTask deleteTask = new DeleteTemporaryFriendTask();
				// From API 11, execute() runs tasks one at a time on a shared serial executor. The
				// thread pool executor lets this task run alongside the others.
				if (11 <= android.os.Build.VERSION.SDK_INT) {
					deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {tid, statue});
				} else {
					deleteTask.execute(new String[] {tid, statue});
				}
			}
		});
		
		secondButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupTelFriendWindow.dismiss();
				// Without a share link the SMS is not composed, and a toast explains why.
				if (!turl.equals("")) {
					// The smsto: URI addresses the temporary contact's number, and the sms_body
					// extra pre-fills the text as share content, a full-width colon, and the link.
					Uri smsToUri = Uri.parse("smsto:" + ttu);
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", new StringBuilder(String.valueOf(shareContent))
							.append("：").append(turl).toString());
					startActivity(mIntent);
				} else {
					String shareLinkNull = getString(R.string.share_link_null);
					ShowDialog.toastContent(FriendListActivity.this, shareLinkNull);
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupTelFriendWindow.dismiss();
			}
		});
	}

	/**
	 * 创建临时好友弹出框
	 */
	private void getPopupTelFriendWindow(String ttu, String tid, String turl, String statue) {
		// Must run before popupTelFriendWindow.showAtLocation, because it replaces that field with
		// a popup for this row.
		initPopupTelFriendWindow(ttu, tid, turl, statue);
	}

	/**
	 * 
	 * 函数名称 : fastRequestServer 功能描述 : 快速请求数据，在一些响应后即刻更新列表
	 * 参数及返回值说明： 无
	 */
	public void fastRequestServer() {
		// A one-off poll outside the timer. Its result arrives as message 1 with "again" = "not",
		// which rebuilds the lists and re-dispatches pushed items.
		fastRequestServerTask myFastRequestServerTask = new fastRequestServerTask(GlobalVariables.HTTP_URL);
		if (11 <= android.os.Build.VERSION.SDK_INT) {
			myFastRequestServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
		} else {
			myFastRequestServerTask.execute(new String[] {});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each child screen returns a result code equal to its request code: 18 add friend, 19
		// find friends, 17 chat, 23 friend details. An "operate" of "yes" from 18 or 19 triggers
		// an immediate refresh.
		if (18 == requestCode && 18 == resultCode) {
			if (data.getStringExtra("operate").equals("yes")) {
				fastRequestServer();
			}
		} else if (19 == requestCode && 19 == resultCode) {
			if (data.getStringExtra("operate").equals("yes")) {
				fastRequestServer();
			}
		} else if (17 == requestCode && 17 == resultCode) {
			// 聊天页面回到列表页
			Message message = Message.obtain(handler);
			// Returning from chat always redraws to update unread counts. When isNeed is set, the
			// map id and coordinates are passed on to this activity's caller.
			message.what = 5;
			message.sendToTarget();
			if (data.getBooleanExtra("isNeed", false)) {
				// 一键回首
				String mid = data.getStringExtra("mid");
				String mlat = data.getStringExtra("mlat");
				String mlng = data.getStringExtra("mlng");
				Intent intent = new Intent();
				intent.putExtra("isNeed", true);
				if (isShareLocation) {
					intent.putExtra("strUser", strFriendUser);
					intent.putExtra("strEmali", strFriendEmail);
				} else {
					intent.putExtra("strUser", "");
				}
				intent.putExtra("mid", mid);
				intent.putExtra("mlat", mlat);
				intent.putExtra("mlng", mlng);
				intent.putExtra("home", false);
				intent.putExtra("id", "null");
				setResult(2, intent);
				finish();
			}
		} else if (23 == requestCode && 23 == resultCode) {
			// 点击好友精细页面返回到好友列表页面
			boolean isNeedBackHome = data.getBooleanExtra("home", false);
			// When the details screen asks to go home, this activity passes the friend id up with
			// home true and finishes. Otherwise a true "str" extra triggers a refresh.
			if (isNeedBackHome) {
				String id = data.getStringExtra("id");
				Intent tempData = new Intent();
				tempData.putExtra("isNeed", false);
				if (isShareLocation) {
					tempData.putExtra("strUser", strFriendUser);
					tempData.putExtra("strEmali", strFriendEmail);
				} else {
					tempData.putExtra("strUser", "");
				}
				tempData.putExtra("home", true);
				tempData.putExtra("id", id);
				setResult(2, tempData);
				finish();
			} else {
				// 有时候要进行数据更新
				if (data.getBooleanExtra("str", false)) {
					// 立刻更新
					fastRequestServer();
				}
			}
		}
	}

	public void CheckNetWorkIsOn() {
		// Stores the result in netStatue; only onCreate calls this.
		netStatue = CheckNetwork.isNetworkAvailable(FriendListActivity.this);
	}

	public void ShowNetworkMessage(boolean flag) {
		// The positive button opens the system wireless settings, and the neutral button only
		// cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.nousenet))
				.setMessage(getString(R.string.opennetwork));
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).create();
		builder.show();
	}

	/**
	 * onDestroy,注销广播，回收图片
	 */
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate. Then isActivityDestroy is set to true,
		// which makes any later case-1 dispatch use the actions without the "my" prefix.
		unregisterReceiver(myselfReceiver);
		GlobalVariables.isActivityDestroy = true;
		if (stateImageEnsure != null && !stateImageEnsure.isRecycled()) {
			stateImageEnsure.recycle();
			stateImageEnsure = null;
		}
		if (stateImageTop != null && !stateImageTop.isRecycled()) {
			stateImageTop.recycle();
			stateImageEnsure = null;
		}
		if (bellImage != null && !bellImage.isRecycled()) {
			bellImage.recycle();
			stateImageEnsure = null;
		}
		System.gc();
		// inputManager and input are only non-null if some other code assigned them; the keyboard
		// is hidden only in that case.
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		// Below SDK 14, the keyguard-dialog window type is what lets onKeyDown receive
		// KEYCODE_HOME on those versions.
		if (14 > MyMapActivity.versionSdk) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reopens the connectivity receiver only when the activity was left with Home, pairing
		// with the CLOSE_GPRS broadcast in onKeyDown.
		if (isClickHome) {
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");// 打开网络全时通接收者
			sendBroadcast(intent);
		}
	}

	/**
	 * onKeyDown
	 * @param KeyEvent.KEYCODE_BACK:返回按键
	 * @param KeyEvent.KEYCODE_HOME:Home按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result code 2 with the same extras as the title-bar return button, then
		// finishes; super.onKeyDown still runs below.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			data.putExtra("isNeed", false);
			if (isShareLocation) {
				data.putExtra("strUser", strFriendUser);
				data.putExtra("strEmali", strFriendEmail);
			} else {
				data.putExtra("strUser", "");
			}
			data.putExtra("home", false);
			data.putExtra("id", "null");
			setResult(2, data);
			finish();
		}

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 设置点击Home健标志
			isClickHome = true;
			// Sets isClickHome for onRestart, closes the connectivity receiver, then opens the
			// home screen in a new task.
			Intent intent = new Intent();
			intent.setAction(CLOSE_GPRS);// 关闭网络全时通接收者
			sendBroadcast(intent);
			// Home健
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When object is null, no dialog appears and no request is sent. Otherwise agree starts
	 * AcceptTask and disagree starts RefuseTask with the same url, id, flag, act and state.
	 */
	public void alertDialog(final String url, final String strFriend,
			Object object, final int flag, final String shareLocationAct,
			final String state) {
		if (object == null) {

		} else {
			new AlertDialog.Builder(FriendListActivity.this).setMessage(
					object + "").setPositiveButton(
					getString(R.string.agree),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							FriendListActivity.AcceptTask task = new FriendListActivity.AcceptTask(url, strFriend, flag, shareLocationAct, state);
							if (11 <= android.os.Build.VERSION.SDK_INT) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
							} else {
								task.execute(new String[] {""});
							}
						}
					}).setNegativeButton(getString(R.string.disagree),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							RefuseTask task = new RefuseTask(url, strFriend, flag, shareLocationAct, state);
							if (11 <= android.os.Build.VERSION.SDK_INT) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
							} else {
								task.execute(new String[] {""});
							}
						}
					}).show();
		}
	}

	/**
	 * Acknowledge-only dialog for a cancelled share. On confirm it removes every "share" entry for
	 * this friend, so a later offer from the same friend can show a dialog again.
	 */
	public void cancelShareLocationDailog(final String strFriend,
			Object object, final String state) {
		new AlertDialog.Builder(FriendListActivity.this).setMessage(
				object + "").setNegativeButton(getString(R.string.known),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (state.equals("share")) {
							// Walks from the end so that removing index i does not shift the
							// entries still to be checked.
							int i = tempShareList.size() - 1;
							for (; i >= 0; i--) {
								if (tempShareList.get(i).get(state).equals(
										strFriend)) {
									tempShareList.remove(i);
								}
							}
						}
					}
				}).show();
	}

	/**
	 * 登录后收到好友请求
	 */
	public void showDialog(final String url, final String strFriend, Object object, 
			int flag, final String shareLocationAct, final String state) {
		// Fresh maps for each call; the one added to a pending list is keyed by the state string
		// itself, which the tasks and cancel dialog later look up with the same state.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> tMap = new HashMap<String, Object>();
		if (state.equals("share")) {
			// With no pending share, the friend is added and the dialog is shown at once.
			// "cancelShareLocation" gets the acknowledge dialog and any other act gets
			// agree/disagree.
			if (tempShareList.size() == 0) {
				tMap.put(state, strFriend);
				tempShareList.add(tMap);
				if (shareLocationAct.equals("cancelShareLocation")) {
					cancelShareLocationDailog(strFriend, object, state);
				} else {
					alertDialog(url, strFriend, object, flag, shareLocationAct, state);
				}
			} else {
				// The scan runs from the end and stops at an entry for strFriend. Only when it reaches
				// index 0 without one is the friend added and the dialog shown.
				int i = tempShareList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempShareList.get(i).get(state).equals(strFriend)) {
							break;
						} else {
							if (i == 0) {
								if (shareLocationAct.equals("cancelShareLocation")) {
									tMap.put(state, strFriend);
									tempShareList.add(tMap);
									cancelShareLocationDailog(strFriend,
											object, state);
								} else {
									tMap.put(state, strFriend);
									tempShareList.add(tMap);
									alertDialog(url, strFriend, object, flag,
											shareLocationAct, state);
								}
							}
						}
					}
				}
			}
		} else if (state.equals("request")) {
			// Same duplicate check as the share branch. With pending [A, B] and C arriving: i = 1
			// sees B, i = 0 sees A at index 0, so C is added and shown. With A arriving, the scan
			// stops at index 0 and nothing is shown.
			if (tempRequestList.size() == 0) {
				map.put(state, strFriend);
				tempRequestList.add(map);
				alertDialog(url, strFriend, object, flag, shareLocationAct, state);
			} else {
				int i = tempRequestList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestList.get(i).get(state).equals(strFriend)) {
							break;
						} else {
							if (i == 0) {
								map.put(state, strFriend);
								tempRequestList.add(map);
								alertDialog(url, strFriend, object, flag, shareLocationAct, state);
							}
						}
					}
				}
			}
		} else {
			// Any state other than "share" or "request" uses tempRequestNameList; case 10 passes
			// "requestName".
			if (tempRequestNameList.size() == 0) {
				map.put(state, strFriend);
				tempRequestNameList.add(map);
				alertDialog(url, strFriend, object, flag, shareLocationAct, state);
			} else {
				int i = tempRequestNameList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestNameList.get(i).get(state).equals(strFriend)) {
							break;
						} else {
							if (i == 0) {
								map.put(state, strFriend);
								tempRequestNameList.add(map);
								alertDialog(url, strFriend, object, flag, shareLocationAct, state);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 请求好友共享位置
	 */
	public void ShareLocation(final String strName, final String state, final String strUser, String model, int nType) {
		// Builds a ShareLocationTask and starts it on the thread pool from API 11, or with plain
		// execute on older versions.
		FriendListActivity.ShareLocationTask task 
		= new FriendListActivity.ShareLocationTask(strName, state, strUser, model, nType);
		if (11 <= android.os.Build.VERSION.SDK_INT) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
		} else {
			task.execute(new String[] {""});
		}
	}

	// 删除好友功能
	public void DeleteFriend(final String shownName,final String friendId,
			final int rowPosition) {
		// The dialog shows shownName, but the request sends friendId as fid.
		final String url = new StringBuilder(String.valueOf(GlobalVariables.HTTP_URL)).append(GlobalVariables.FRIEND).toString();
		// Confirm starts deleteFriendTask with the row position; cancel only dismisses the dialog.
		new AlertDialog.Builder(FriendListActivity.this).setTitle(getString(R.string.deletefriend))
				.setMessage(new StringBuilder(String.valueOf(getString(R.string.confirmdelete)))
				.append(shownName).append("?").toString())
				.setPositiveButton(getString(R.string.confirm),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								deleteFriendTask deleteTask = new deleteFriendTask(friendId, url, rowPosition);
								if (11 <= android.os.Build.VERSION.SDK_INT) {
									deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
								} else {
									deleteTask.execute(new String[] {""});
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 显示好友详细信息
	 * @param id，好友ID
	 * @param name，好友名
	 * @param strEmail，好友账户
	 * @param model，是否需要验证
	 * @param attentionFlag，是否关注
	 * @param updateTime，更新时间
	 * @param statue，在线或离线
	 * @param position，位置
	 * @param strFnn，备注名
	 */
	private void friendInfoFuction(String ftn, String fotn, String fbtl, String id, String name,
			String strEmail, String model, String attentionFlag, String updateTime, String statue,
			int position, String strFnn) {
		// Packs the row into a Serializable PersonInformation under PESON_INFO and opens
		// FriendInformation with request code 23. Position and location fields are read from
		// onlineList or offlineList using that list's key prefixes.
		Intent intent = new Intent();
		PersonInformation info = new PersonInformation();
		info.setFtn(ftn);
		info.setFotn(fotn);
		info.setFbtl(fbtl);
		info.setId(id);
		info.setName(name);

		String strLat = "";
		String strLng = "";
		String strPst = "";
		String strFriendsex = "";
		String strUrl = "";
		String strHta = "";
		if (statue.equals("online")) {
			strLat = FillList.onlineList.get(position).get("onlinelat").toString();
			strLng = FillList.onlineList.get(position).get("onlinelng").toString();
			strPst = FillList.onlineList.get(position).get("onlinepst").toString();
			strFriendsex = FillList.onlineList.get(position).get("onlineFriendsex").toString();
			strUrl = FillList.onlineList.get(position).get("url").toString();
			strHta = FillList.onlineList.get(position).get("onfhta").toString();
		} else {
			strLat = FillList.offlineList.get(position).get("offlinelat").toString();
			strLng = FillList.offlineList.get(position).get("offlinelng").toString();
			strPst = FillList.offlineList.get(position).get("offlinepst").toString();
			strFriendsex = FillList.offlineList.get(position).get("offlineFriendsex").toString();
			strUrl = FillList.offlineList.get(position).get("url").toString();
			strHta = FillList.offlineList.get(position).get("offlinehta").toString();
		}
		info.setLat(strLat);
		info.setLng(strLng);
		info.setPst(strPst);
		info.setSex(strFriendsex);
		info.setUrl(strUrl);
		info.setHta(strHta);
		info.setRemark(strFnn);
		info.setUser(strEmail);
		info.setModel(model);
		info.setAttentionFlag(attentionFlag);
		info.setUpdateTime(updateTime);
		info.setState(statue);
		Bundle bundle = new Bundle();
		bundle.putSerializable(PESON_INFO, info);
		intent.putExtras(bundle);
		intent.setClass(FriendListActivity.this, FriendInformation.class);
		startActivityForResult(intent, 23);
	}

	/**
	 * 加载请求类型列表
	 */
	private void setList() {
		// The order is load-bearing: GridAdapter maps click index 0–3 to where, leer, sayhi and
		// tease, while icons are chosen by the name strings.
		list = new ArrayList<GridViewActionItem>();
		list.add(new GridViewActionItem("where",MyMapActivity.strWhere));
		list.add(new GridViewActionItem("leer",MyMapActivity.strLeer));
		list.add(new GridViewActionItem("sayhi",MyMapActivity.strSayHi));
		list.add(new GridViewActionItem("tease",MyMapActivity.strTease));
	}

	/**
	 * 接受好友请求或接受共享位置
	 */
	public class AcceptTask extends AsyncTask<String, Integer, String> {
		private String url;
		private String strFriend;
		private int flag;
		private String shareLocationAct;
		private String state;

		public AcceptTask(String url, String strFriend, int flag,
				String shareLocationAct, String state) {
			this.url = url;
			this.strFriend = strFriend;
			this.flag = flag;
			this.shareLocationAct = shareLocationAct;
			this.state = state;
		}

		/**
		 * First drops every pending entry for this friend under the task's state, so a repeat
		 * offer can prompt again. Then it builds the POST body: flag 0 sends sid, flag 1 sends
		 * fid, and other flags send act "model" with model "0".
		 */
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (state.equals("share")) {
				int i = tempShareList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempShareList.get(i).get(state).equals(strFriend)) {
							tempShareList.remove(i);
						}
					}
				}
			} else if (state.equals("request")) {
				int i = tempRequestList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestList.get(i).get(state).equals(strFriend)) {
							tempRequestList.remove(i);
						}
					}
				}
			} else {
				int i = tempRequestNameList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestNameList.get(i).get(state).equals(strFriend)) {
							tempRequestNameList.remove(i);
						}
					}
				}
			}
			if (flag == 0) {
				params.add(new BasicNameValuePair("act", "accept"));
				params.add(new BasicNameValuePair("sid", strFriend));
				// Sharing state is recorded locally unless the act is "cancleShareLocation" or
				// "cancleRequestShareLocation"; those strings are compared exactly as written.
				if (shareLocationAct.equals("cancleShareLocation")
						|| shareLocationAct.equals("cancleRequestShareLocation")) {

				} else {
					GlobalVariables.setSharing(true);
					GlobalVariables.setShareUserEmail(strFriend);
				}
			} else if (1 == flag) {
				params.add(new BasicNameValuePair("act", "accept"));
				params.add(new BasicNameValuePair("fid", strFriend));
			} else {
				params.add(new BasicNameValuePair("act", "model"));
				params.add(new BasicNameValuePair("fid", strFriend));
				params.add(new BasicNameValuePair("model", "0"));
			}
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			NetworkResult network = null;
			strShareLocation = null;
			// An IOException leaves network null, so strShareLocation stays null and onPostExecute
			// sends nothing.
			try {
				network = HttpGetServerData.postServerData(url, params, 3);
			} catch (IOException e) {

			}
			if (network != null) {
				strShareLocation = network.getResult();
			}
			return strShareLocation;
		}

		/**
		 * Only a non-empty response reaches the handler, as message 2 for a share (flag 0) or 3
		 * for any other flag.
		 */
		protected void onPostExecute(String result) {
			if (result != null && !"".equals(result)) {
				Message message = Message.obtain(handler);
				switch (flag) {
				case 0:
					message.what = 2;
					message.obj = result;
					break;
				default:
					message.what = 3;
					message.obj = result;
					break;
				}
				message.sendToTarget();
			}
		}
	}

	/**
	 * 拒绝好友请求或拒绝共享位置
	 */
	public class RefuseTask extends AsyncTask<String, Integer, String> {
		private String url;
		private String strFriend;
		private int flag;
		private String shareLocationAct;
		private String state;

		public RefuseTask(String url, String strFriend, int flag,
				String shareLocationAct, String state) {
			this.url = url;
			this.strFriend = strFriend;
			this.flag = flag;
			this.shareLocationAct = shareLocationAct;
			this.state = state;
		}

		/**
		 * Mirrors AcceptTask with act "refuse". Model requests (flag 2) send act "model" with
		 * model "1". For a share refusal, sharing is set false and the friend's account recorded,
		 * unless the act is one of the two cancel strings.
		 */
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (state.equals("share")) {
				int i = tempShareList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempShareList.get(i).get(state).equals(strFriend)) {
							tempShareList.remove(i);
						}
					}
				}

			} else if (state.equals("request")) {
				int i = tempRequestList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestList.get(i).get(state).equals(strFriend)) {
							tempRequestList.remove(i);
						}
					}
				}

			} else {
				int i = tempRequestNameList.size() - 1;
				if (strFriend == null) {
				} else {
					for (; i >= 0; i--) {
						if (tempRequestNameList.get(i).get(state).equals(strFriend)) {
							tempRequestNameList.remove(i);
						}
					}
				}
			}
			if (flag == 0) {
				params.add(new BasicNameValuePair("act", "refuse"));
				if (shareLocationAct.equals("cancleShareLocation")
						|| shareLocationAct.equals("cancleRequestShareLocation")) {

				} else {
					GlobalVariables.setSharing(false);
					GlobalVariables.setShareUserEmail(strFriend);
				}
				params.add(new BasicNameValuePair("sid", strFriend));
			} else if (1 == flag) {
				params.add(new BasicNameValuePair("act", "refuse"));
				params.add(new BasicNameValuePair("fid", strFriend));
			} else {
				params.add(new BasicNameValuePair("act", "model"));
				params.add(new BasicNameValuePair("fid", strFriend));
				params.add(new BasicNameValuePair("model", "1"));
			}
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			strShareLocation = null;
			NetworkResult network = null;
			try {
				network = HttpGetServerData.postServerData(url, params, 3);
			} catch (IOException e) {

			}
			if (network != null) {
				strShareLocation = network.getResult();
			}
			return strShareLocation;
		}

		protected void onPostExecute(String result) {
			// Obtained before the result check because a message goes out either way: 2 or 3 with
			// the response, or 7 when the response is null or empty.
			Message message = Message.obtain(handler);
			if (result != null && !"".equals(result)) {
				switch (flag) {
				case 0:
					message.what = 2;
					message.obj = result;
					break;
				default:
					message.what = 3;
					message.obj = result;
					break;
				}
			} else {
				message.what = 7;
			}
			message.sendToTarget();
		}
	}

	/**
	 * 请求共享位置
	 */
	public class ShareLocationTask extends AsyncTask<String, Integer, String> {
		private String model;
		private String state;
		private String strName;
		private String strUser;
		private String strType;

		/**
		 * nType is the quick-action index 0–3 and is sent as text, so 2 becomes the ft value "2".
		 */
		public ShareLocationTask(String strName, String state, String strUser,
				String model, int nType) {
			this.model = model;
			this.state = state;
			this.strName = strName;
			this.strUser = strUser;
			this.strType = "" + nType;
		}

		/**
		 * Writes the activity's url field, then posts rid, state, ft and hl; a failed request
		 * leaves strShareLocation null.
		 */
		protected String doInBackground(String... param) {
			url = new StringBuilder(String.valueOf(GlobalVariables.HTTP_URL))
					.append(GlobalVariables.REQUEST_SHARELOCATION).toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("rid", strName));
			params.add(new BasicNameValuePair("state", state));
			params.add(new BasicNameValuePair("ft", strType));
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			strShareLocation = null;
			NetworkResult network = null;
			try {
				network = HttpGetServerData.postServerData(url, params, 3);
			} catch (IOException e) {

			}
			if (network != null) {
				strShareLocation = network.getResult();
			}
			return strShareLocation;
		}

		/**
		 * Only a non-empty response with at least one parsed item acts. "offline" toasts the
		 * server text and finishes only when response is "ok"; "online" finishes without checking
		 * the response.
		 */
		protected void onPostExecute(String result) {
			if (result != null && !"".equals(result)) {
				shareList.clear();
				shareList = FillList.getData(shareList, result, 0);
				if (shareList.size() > 0) {
					String temp = shareList.get(0).get("responseResult").toString();
					if (state.equals("offline")) {
						String backInfo = shareList.get(0).get("response").toString();
						Toast.makeText(FriendListActivity.this, temp, Toast.LENGTH_LONG).show();
						if (backInfo.equals("ok")) {
							fastRequestServer();
							Intent data = new Intent();
							if (model.equals("0")) {
								data.putExtra("strUser", "checkshare");
							} else {
								data.putExtra("strUser", "confirm");
							}
							data.putExtra("strEmali", strName);
							data.putExtra("strName", strUser);
							data.putExtra("home", false);
							data.putExtra("id", "null");
							setResult(2, data);
							finish();
						}
					} else {
						// With model "0" no toast is shown, and the result carries strUser
						// "checkshare"; any other model toasts tipmessage8 and returns "confirm".
						if (!model.equals("0")) {
							Toast.makeText(FriendListActivity.this,getString(
											 R.string.tipmessage8),
											 Toast.LENGTH_LONG).show();
						}
						fastRequestServer();
						Intent data = new Intent();
						if (model.equals("0")) {
							data.putExtra("strUser", "checkshare");
						} else {
							data.putExtra("strUser", "confirm");
						}
						data.putExtra("strEmali", strName);
						data.putExtra("strName", strUser);
						data.putExtra("home", false);
						data.putExtra("id", "null");
						setResult(2, data);
						finish();
					}
				}
			} else {
				Message message = Message.obtain(handler);
				message.what = 7;
				message.sendToTarget();
			}
		}
	}

	/**
	 * 自定义显示列表list
	 * 好友分组适配器
	 */
	public class IdeasExpandableListAdapter extends BaseExpandableListAdapter {
		private Context mContext = null;
		/**
		 * Filled from the activity's strings when the adapter is constructed, so both titles must
		 * be loaded first.
		 */
		private String[] groups = { onlineFriendText, offlineFriendText };
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		
		private List<String> groupList = null;

		public IdeasExpandableListAdapter(Context context) {
			this.mContext = context;
			groupList = new ArrayList<String>();
			initData();
		}

		/**
		 * 初始化
		 */
		private void initData() {
			for (int i = 0; i < groups.length; i++) {
				groupList.add(groups[i]);
			}
		}

		/**
		 * Tells the list that some items are not enabled, so it asks per item instead of treating
		 * every row as enabled.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * 返回子回话
		 * @param groupPosition：gouptPosition
		 * @param childPosition：childPosition
		 */
		public Object getChild(int groupPosition, int childPosition) {
			// Reads tempFriendsList, which the case-1 rebuild fills with the online entries first
			// and then the offline ones.
			return FillList.tempFriendsList.get(groupPosition).get(
					childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * 得到判断的子回话ID
		 * @param groupPosition：
		 * @param childPosition:
		 * @param isLastChild:
		 * @param convertView:
		 * @param parent:
		 */
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Rows are recycled between friend and temporary-contact layouts. Each branch
			// therefore sets the visibility of every view it relies on, or a reused row would keep
			// the previous row's state.
			final ViewHolder holder;
			final String strFnn;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friendlistview, null);
				holder.temporaryTitle = (TextView)convertView.findViewById(R.id.temporaryTitle);
				holder.effectTime = (TextView)convertView.findViewById(R.id.temporaryEffectTime);
				holder.name = (TextView) convertView.findViewById(R.id.friendName);
				holder.email = (TextView) convertView.findViewById(R.id.friendEmail);
				holder.myImageButton = (ImageView) convertView.findViewById(R.id.myImageButton);
				holder.myImageShareModel = (ImageView)convertView.findViewById(R.id.myShareModelImageView);
				holder.bell = (ImageView)convertView.findViewById(R.id.myBellImageView);
				holder.chatButton = (ImageView)convertView.findViewById(R.id.chatButton);
				holder.requestButton = (Button)convertView.findViewById(R.id.requestButton);
				holder.newSMS = (TextView)convertView.findViewById(R.id.messageNumber); 
				holder.updateTime = (TextView)convertView.findViewById(R.id.updateTime);
				holder.distance = (TextView)convertView.findViewById(R.id.distance);
				holder.spaceTextView = (TextView)convertView.findViewById(R.id.spacetext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			switch (groupPosition) {
			case 0:
				// A position beyond the current list returns the recycled view unchanged, because
				// the lists can shrink between the count query and this call.
				if (childPosition < FillList.onlineList.size()){
					final String strStatue = FillList.onlineList.get(childPosition).get("statue").toString();
					if (strStatue.equals("online")) {
						final String name = FillList.onlineList.get(childPosition).get("FriendName").toString();
						String strTempFnn = "";
						if (FillList.onlineList.get(childPosition).get("onlinefnn") != null
								&& !"".equals(FillList.onlineList.get(childPosition).get("onlinefnn"))) {
							strTempFnn = FillList.onlineList.get(childPosition).get("onlinefnn").toString();
						}
						strFnn = strTempFnn;
						final String strEmail = FillList.onlineList.get(childPosition).get("FriendUser").toString();
						final String onlineCode = FillList.onlineList.get(childPosition).get("onlineFriendCode").toString();
						final String strModel = FillList.onlineList.get(childPosition).get("onlineModel").toString();
						final String opUser = FillList.onlineList.get(childPosition).get("onlineOpUser").toString();
						final String id = FillList.onlineList.get(childPosition).get("onlineId").toString();
						final String updateTime = FillList.onlineList.get(childPosition).get("onlineUpdateTime").toString();
						String distance = FillList.onlineList.get(childPosition).get("distance").toString();
						final String attentionFlag = FillList.onlineList.get(childPosition).get("onlienAttentionFlag").toString();
						String filePath = FillList.onlineList.get(childPosition).get("url").toString();
						final String strUrl = new StringBuilder(String.valueOf(GlobalVariables.updns)).append("/")
								.append(GlobalVariables.upsd).append("/").append(filePath).toString();
						// Formats the raw distance with the stored "feet" preference.
						distance = CheckUserInfo.getDistance(distance, system.getValue("feet"));
						holder.distance.setText(distance);
						// 账户过长时截取显示
						if(13 < strEmail.length()){
							holder.email.setText(CutString.getString(strEmail, 10, false));
						}else{
							holder.email.setText(strEmail);
						}
						
						// Attention flag "1" shows the bell; any other value hides it.
						if (attentionFlag.equals("1")) {
							holder.bell.setVisibility(View.VISIBLE);
							holder.bell.setImageBitmap(bellImage);
						} else {
							holder.bell.setVisibility(View.GONE);
						}
						holder.name.getPaint().setFakeBoldText(true);
						if (!"".equals(strFnn)) {
							holder.name.setText(strFnn);
						} else {
							holder.name.setText(name);
						}
						holder.updateTime.setText(updateTime);
						holder.chatButton.setVisibility(View.VISIBLE);
						holder.requestButton.setVisibility(View.VISIBLE);
						holder.spaceTextView.setVisibility(View.VISIBLE);
						holder.distance.setVisibility(View.VISIBLE);
						holder.updateTime.setVisibility(View.VISIBLE);
						
						// Hidden here because a recycled temporary-contact row leaves both views
						// visible.
						holder.temporaryTitle.setVisibility(View.GONE);
						holder.effectTime.setVisibility(View.GONE);
						
						String[] pathParts;

						Bitmap temp = null;
						// A URL rejected by checkUrl shows the default green image. Otherwise a
						// cached file named after the last path segment is tried, under
						// sdcard_path when a card is present or path otherwise; a path "a/b/c.png"
						// looks for "c.png".
						if (!asyncImageLoader.checkUrl(filePath)) {
							holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
						} else {
							pathParts = filePath.split("/");
							boolean status = AsyncImageLoader.isHaveSdCard();
							if (status) {
								if (pathParts.length > 0) {
									temp = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(
											AsyncImageLoader.sdcard_path))
											.append(pathParts[pathParts.length - 1]).toString());
								}
							} else {
								if (pathParts.length > 0) {
									temp = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(
											AsyncImageLoader.path))
											.append(pathParts[pathParts.length - 1]).toString());
								}
							}
							if (temp != null) {
								holder.myImageButton.setImageBitmap(ImageUtils.getRoundedCornerBitmap(temp, 8.0f));
							} else {
								// On a cache miss, loadDrawable may return a bitmap at once.
								// Otherwise the callback later finds the ImageView tagged with
								// this position and does nothing if that view is no longer in the
								// list.
								temp = asyncImageLoader.loadDrawable(id, childPosition, strUrl, 
										new AsyncImageLoader.ImageCallback() {
													public void imageLoaded(Bitmap imageDrawable,
															int position) {
														ImageView imageViewByTag = (ImageView) expandableListView
																.findViewWithTag(position);
														if (imageViewByTag != null) {
															imageViewByTag
																	.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable, 8.0f));
														}
													}
												}, true);
								if (temp == null) {
									holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
								} else {
									holder.myImageButton.setImageBitmap(ImageUtils.getRoundedCornerBitmap(temp, 8.0f));
								}
							}
						}
						// Model "1" shows the stateImageEnsure icon; other values hide it.
						if (strModel.equals("1")) {
							holder.myImageShareModel.setVisibility(View.VISIBLE);
							holder.myImageShareModel.setImageBitmap(stateImageEnsure);
						} else {
							holder.myImageShareModel.setVisibility(View.GONE);
						}
						
						// 获取该好友未读信息
						int count = GlobalVariables.getMessageCount(new StringBuilder("00")
								.append(onlineCode).append(strEmail).toString());
						// The unread count is looked up by "00", the friend code and the account
						// joined together; any count above 0 shows a badge with the number.
						if (count > 0) {
							holder.newSMS.setVisibility(View.VISIBLE);
							holder.newSMS.setBackgroundDrawable(MyMapActivity.chatImage);
							holder.newSMS.setText("" + count);
						} else {
							holder.newSMS.setVisibility(View.GONE);
						}
						// Opens a QuickActions popup whose grid is a new GridAdapter for this
						// friend, with flag 1 and online true. The adapter gets the shared
						// four-item list.
						holder.requestButton
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										sendRequestInformation info = new sendRequestInformation();
										info.setAccount(opUser);
										info.setFid(id);
										info.setFlag(1);
										info.setName(name);
										info.setModel(strModel);
										info.setOnline(true);
										QuickActions qa = new QuickActions(
												FriendListActivity.this, v, 1);
										qa.setAnimStyle(3);
										qa.show();
										myImageAdapter = new GridAdapter(
												FriendListActivity.this, qa,
												info);
										myImageAdapter.setList(list);
										qa.grid.setAdapter(myImageAdapter);
									}
								});
						holder.chatButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								// Despite the button's name, this opens the friend details screen,
								// reading the on-prefixed fields of the row at click time.
								String ftn = FillList.onlineList.get(childPosition).get("onftn").toString();
								String fotn = FillList.onlineList.get(childPosition).get("onfotn").toString();
								String fbtl = FillList.onlineList.get(childPosition).get("onfbtl").toString();
								friendInfoFuction(ftn, fotn, fbtl, 
										id, name, strEmail, strModel, attentionFlag, updateTime, "online", childPosition, strFnn);
							}
						});
					}else{
						// Temporary contact in the online group: number as the name, creation
						// text, last update time from backTimer and distance; the chat and ask
						// buttons are hidden.
						String strTtu = FillList.onlineList.get(childPosition).get("ttu").toString();
						String strTlut = FillList.onlineList.get(childPosition).get("tlut").toString();
						String strDistance = FillList.onlineList.get(childPosition).get("distance").toString();
						String strEffectTime = FillList.onlineList.get(childPosition).get("tct").toString();
						final String distance = CheckUserInfo.getDistance(strDistance, system.getValue("feet"));
						
						holder.temporaryTitle.setVisibility(View.VISIBLE);
						holder.effectTime.setVisibility(View.VISIBLE);
						holder.distance.setVisibility(View.VISIBLE);
						holder.updateTime.setVisibility(View.VISIBLE);
						holder.spaceTextView.setVisibility(View.VISIBLE);
						
						holder.chatButton.setVisibility(View.GONE);
						holder.requestButton.setVisibility(View.GONE);
						holder.email.setVisibility(View.VISIBLE);
						holder.bell.setVisibility(View.GONE);
						holder.myImageShareModel.setVisibility(View.VISIBLE);
						holder.myImageShareModel.setImageBitmap(temporaryImage);
						holder.updateTime.setText(FillList.backTimer(strTlut, 0));
						holder.distance.setText(distance);
						holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
						holder.name.getPaint().setFakeBoldText(true);
						holder.name.setMaxWidth(ImageUtils.DipToPixels(mContext, 140.0f));
						holder.name.setText(strTtu);
						holder.temporaryTitle.getPaint().setFakeBoldText(true);
						holder.effectTime.setText(strEffectTime);
						holder.email.setText("");
					}
				}
				break;
			case 1:
				// Offline rows whose status is "offline" are regular friends; other statuses are
				// temporary contacts handled in the else branch.
				if (childPosition < FillList.offlineList.size()) {
					final String strStatue = FillList.offlineList.get(childPosition).get("statue").toString();
					if (strStatue.equals("offline")) {
						// 可控数据
						final String name = FillList.offlineList.get(childPosition).get("FriendName").toString();
						String strTempFnn = "";
						if (FillList.offlineList.get(childPosition).get("offlinefnn") != null
								&& !"".equals(FillList.offlineList.get(childPosition).get("offlinefnn"))) {
							strTempFnn = FillList.offlineList.get(
									childPosition).get("offlinefnn").toString();
						}
						strFnn = strTempFnn;
						final String strEmail = FillList.offlineList.get(childPosition).get("FriendUser").toString();
						final String id = FillList.offlineList.get(childPosition).get("offlineId").toString();
						final String strModel = FillList.offlineList.get(childPosition).get("offlineModel").toString();
						String filePath = FillList.offlineList.get(childPosition).get("url").toString();
						final String strUrl = new StringBuilder(String.valueOf(GlobalVariables.updns)).append("/")
								.append(GlobalVariables.upsd).append("/").append(filePath).toString();
						// 账户过长时截取显示
						if(13 < strEmail.length()){
							holder.email.setText(CutString.getString(strEmail, 10, false));
						}else{
							holder.email.setText(strEmail);
						}
						holder.name.getPaint().setFakeBoldText(true);
						// An "empty" model marks an unverified user, so the UnVerifyUser label
						// replaces any name.
						if (!strModel.equals("empty")) {
							if (!"".equals(strFnn)) {
								holder.name.setText(strFnn);
							} else {
								holder.name.setText(name);
							}
						} else {
							holder.name.setText(getString(R.string.UnVerifyUser));
						}
						holder.temporaryTitle.setVisibility(View.GONE);
						holder.effectTime.setVisibility(View.GONE);
						Bitmap temp = null;
						// 列表头像显示
						if (!asyncImageLoader.checkUrl(filePath)) {
							holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
						} else {
							// Same avatar lookup as the online branch: cached file by last path
							// segment, then async load, then the default image.
							String[] pathParts = filePath.split("/");
							boolean status = AsyncImageLoader.isHaveSdCard();
							if (status) {
								if (pathParts.length > 0) {
									temp = BitmapFactory.decodeFile(
											new StringBuilder(String.valueOf(AsyncImageLoader.sdcard_path))
											.append(pathParts[pathParts.length - 1]).toString()
											);
								}
							} else {
								if (pathParts.length > 0) {
									temp = BitmapFactory.decodeFile(
											new StringBuilder(String.valueOf(
													AsyncImageLoader.path)).append(pathParts[pathParts.length - 1])
													.toString());
								}
							}
							if (temp != null) {
								holder.myImageButton.setImageBitmap(ImageUtils.getRoundedCornerBitmap(temp, 8.0f));
							} else {
								temp = asyncImageLoader.loadDrawable(id, childPosition, strUrl,
										new AsyncImageLoader.ImageCallback() {
													public void imageLoaded(Bitmap imageDrawable, int position) {
														ImageView imageViewByTag = (ImageView) expandableListView
																.findViewWithTag(position);
														if (imageViewByTag != null) {
															imageViewByTag.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable, 8.0f));
														}
													}
												}, true);
								if (temp == null) {
									holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
								} else {
									holder.myImageButton.setImageBitmap(ImageUtils.getRoundedCornerBitmap(temp, 8.0f));
								}
							}
						}
						// Only verified rows get the bell, distance, time, badge and buttons;
						// unverified rows hide them all.
						if (!strModel.equals("empty")) {
							String offlineCode = FillList.offlineList.get(childPosition).get("offlineFriendCode").toString();
							final String opUser = FillList.offlineList.get(childPosition).get("offlineOpUser").toString();
							final String attentionFlag = FillList.offlineList.get(childPosition).get("offlineAttentionFlag").toString();
							if (attentionFlag.equals("1")) {
								holder.bell.setVisibility(View.VISIBLE);
								holder.bell.setImageBitmap(bellImage);
							} else {
								holder.bell.setVisibility(View.GONE);
							}
							
							// Takes the model from offlineModel when the row's status is
							// "offline", and uses "0" otherwise.
							String model = FillList.offlineList.get(childPosition).get("statue").toString();
							if (model.equals("offline")) {
								model = FillList.offlineList.get(childPosition).get("offlineModel").toString();
							} else {
								model = "0";
							}
							final String updateTime = FillList.offlineList.get(childPosition).get("offlineUpdateTime").toString();
							String distance = FillList.offlineList.get(childPosition).get("distance").toString();
							distance = CheckUserInfo.getDistance(distance, system.getValue("feet"));
							holder.distance.setText(distance);
							holder.updateTime.setText(updateTime);
							holder.chatButton.setVisibility(View.VISIBLE);
							holder.requestButton.setVisibility(View.VISIBLE);
							holder.spaceTextView.setVisibility(View.VISIBLE);
							holder.distance.setVisibility(View.VISIBLE);
							holder.updateTime.setVisibility(View.VISIBLE);
							
							if (model.equals("1")) {
								holder.myImageShareModel.setVisibility(View.VISIBLE);
								holder.myImageShareModel.setImageBitmap(stateImageEnsure);
							} else {
								holder.myImageShareModel.setVisibility(View.GONE);
							}
							
							// 获取该好友未读信息
							int count = GlobalVariables.getMessageCount("00"
											+ offlineCode + strEmail);
							// Unread key is "00" plus offlineCode plus the account, the same form
							// the online branch uses.
							if (count > 0) {
								holder.newSMS.setVisibility(View.VISIBLE);
								holder.newSMS.setBackgroundDrawable(MyMapActivity.chatImage);
								holder.newSMS.setText("" + count);
							} else {
								holder.newSMS.setVisibility(View.GONE);
							}
							holder.requestButton
									.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											
											sendRequestInformation info = new sendRequestInformation();
											info.setAccount(opUser);
											info.setFid(id);
											// Flag 0 and online false make GridAdapter send
											// "offline" share requests.
											info.setFlag(0);
											info.setName(name);
											info.setModel(strModel);
											info.setOnline(false);
											QuickActions qa = new QuickActions(
													FriendListActivity.this, v,
													1);
											qa.setAnimStyle(3);
											qa.show();
											myImageAdapter = new GridAdapter(
													FriendListActivity.this,
													qa, info);
											myImageAdapter.setList(list);
											qa.grid.setAdapter(myImageAdapter);
										}
									});
							holder.chatButton.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									// The offline row's fields use the off-prefixed keys, unlike
									// the online row's on-prefixed ones.
									String ftn = FillList.offlineList.get(childPosition).get("offtn").toString();
									String fotn = FillList.offlineList.get(childPosition).get("offotn").toString();
									String fbtl = FillList.offlineList.get(childPosition).get("offbtl").toString();
									friendInfoFuction(ftn, fotn, fbtl, 
											id, name, strEmail, strModel, attentionFlag, updateTime, "offline", childPosition, strFnn);
								}
							});
						} else {
							// An unverified row keeps only the avatar, name and account visible.
							holder.myImageShareModel.setVisibility(View.GONE);
							holder.bell.setVisibility(View.GONE);
							holder.spaceTextView.setVisibility(View.GONE);
							holder.chatButton.setVisibility(View.GONE);
							holder.requestButton.setVisibility(View.GONE);
							holder.distance.setVisibility(View.GONE);
							holder.updateTime.setVisibility(View.GONE);
						}
					}else{
						//临时好友
						String strTst = FillList.offlineList.get(childPosition).get("tst").toString();
						String strTtu = FillList.offlineList.get(childPosition).get("ttu").toString();
						String strEffectTime = FillList.offlineList.get(childPosition).get("tct").toString();
						if("1".equals(strTst)){
							String strTlut = FillList.offlineList.get(childPosition).get("tlut").toString();
							String strDistance = FillList.offlineList.get(childPosition).get("distance").toString();
							final String distance = CheckUserInfo.getDistance(strDistance, system.getValue("feet"));
							String updateTime = FillList.backTimer(strTlut, 0);
							
							holder.distance.setVisibility(View.VISIBLE);
							holder.updateTime.setVisibility(View.VISIBLE);
							holder.spaceTextView.setVisibility(View.VISIBLE);
							holder.updateTime.setText(updateTime);
							holder.distance.setText(distance);
						}else{
							holder.spaceTextView.setVisibility(View.GONE);
							holder.distance.setVisibility(View.GONE);
							holder.updateTime.setVisibility(View.VISIBLE);
							holder.updateTime.setText(strNologin);
						}
						holder.bell.setVisibility(View.GONE);
						holder.temporaryTitle.setVisibility(View.VISIBLE);
						holder.effectTime.setVisibility(View.VISIBLE);
						holder.chatButton.setVisibility(View.GONE);
						holder.requestButton.setVisibility(View.GONE);
						holder.myImageShareModel.setVisibility(View.VISIBLE);
						holder.email.setVisibility(View.VISIBLE);
						holder.myImageShareModel.setImageBitmap(temporaryImage);
						
						holder.myImageButton.setImageBitmap(MyMapActivity.stateImageGreen);
						holder.name.getPaint().setFakeBoldText(true);
						holder.name.setMaxWidth(ImageUtils.DipToPixels(mContext, 140.0f));
						holder.name.setText(strTtu);
						holder.temporaryTitle.getPaint().setFakeBoldText(true);
						holder.effectTime.setText(strEffectTime);
						holder.email.setText("");
					}
				}
				break;
			}
			return convertView;
		}

		/**
		 * Any group position other than 0 counts offlineList.
		 */
		public int getChildrenCount(int groupPosition) {
			return groupPosition == 0 ? FillList.onlineList.size() : FillList.offlineList.size();
		}

		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		public int getGroupCount() {
			return groupList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Reuses the header TextView when possible, but builds a new background drawable from
		 * stateImageTop on every call.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView text = null;
			if (convertView == null) {
				text = new TextView(mContext);
			} else {
				text = (TextView) convertView;
			}
			String name = groupList.get(groupPosition);
			// Height is three status widths and left padding four; at 20 px per status width that
			// is a 60 px header with an 80 px indent.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, nStatusWidth*3);
			text.setLayoutParams(lp);
			Drawable tempDrawable = new BitmapDrawable(stateImageTop);
			text.setBackgroundDrawable(tempDrawable);
			text.setTextSize(GROUP_TEXT_SIZE);
			text.setTextColor(Color.BLACK);
			text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text.setPadding(nStatusWidth*4, 0, 0, 0);
			text.setText(name);
			return text;
		}

		/**
		 * Reporting never empty keeps the list from switching to an empty view, so both group
		 * headers stay visible with no friends.
		 */
		public boolean isEmpty() {
			return false;
		}

		/**
		 * Records the user's choice so that setExpandableListView keeps it across adapter resets.
		 * groupPosition must be 0 or 1 to fit groupExpanded.
		 */
		public void onGroupCollapsed(int groupPosition) {
			groupExpanded[groupPosition] = false;
		}

		public void onGroupExpanded(int groupPosition) {
			groupExpanded[groupPosition] = true;
		}

		/**
		 * Ids are plain positions, so they are not stable across data changes.
		 */
		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * 好友列表ViewHolder
	 */
	public final class ViewHolder {
		/**
		 * Filled once when a row is inflated and stored as the row's tag, so recycled rows skip
		 * the view lookups.
		 */
		public TextView name = null;
		public TextView email = null;
		public ImageView myImageButton = null;//头像显示
		public ImageView myImageShareModel = null;// 是否需要对方同意状态图标显示
		public ImageView bell = null;// 好友更新结果的提示图片
		public Button sharePosition = null;
		public Button deleteFriend = null;
		public ImageView chatButton = null;//聊天信息显示
		public Button requestButton = null;//位置询问显示
		public TextView newSMS;
		public TextView updateTime;
		public TextView distance;
		public TextView spaceTextView;
		public TextView temporaryTitle;//临时好友标题
		public TextView effectTime;//临时好友分享内容
	}

	/**
	 * 删除好友
	 */
	public class deleteFriendTask extends AsyncTask<String, Integer, String> {
		/**
		 * rowPosition is the row index in offlineList.
		 */
		private int rowPosition;
		private String friendId;
		private String strUrl;

		public deleteFriendTask(String friendId, String url, int rowPosition) {
			this.rowPosition = rowPosition;
			this.friendId = friendId;
			this.strUrl = url;
		}

		protected void onPreExecute() {
			// The row is removed from offlineList by position on the UI thread, and the list told,
			// before the request is sent, whatever the server answers. rowPosition must therefore
			// still match the clicked row.
			FillList.offlineList.remove(rowPosition);
			expandableListAdapter.notifyDataSetChanged();
		}

		/**
		 * Posts act "delete" with the friend id. A failed request leaves strShareLocation null,
		 * which onPostExecute checks.
		 */
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NetworkResult network = null;
			params.add(new BasicNameValuePair("act", "delete"));
			params.add(new BasicNameValuePair("fid", friendId));
			params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
			strShareLocation = null;
			try {
				network = HttpGetServerData.postServerData(strUrl, params, 3);
			} catch (IOException e) {
			}
			if (network != null) {
				strShareLocation = network.getResult();
			}
			return strShareLocation;
		}

		/**
		 * Any non-null response removes the friend from FillList's friend data and sends message
		 * 4, which parses strShareLocation for the toast. A null response sends message 7.
		 */
		protected void onPostExecute(String result) {
			Message message = Message.obtain(handler);
			if (result != null) {
				FillList.removeAndFindItemFriendList(friendId, 0);
				message.what = 4;
			}else{
				message.what = 7;
			}
			message.sendToTarget();
		}
	}


	/**
	 * 删除临时好友
	 */
	public class DeleteTemporaryFriendTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			// GET request whose tid is params[0]; params[1] is the row status, "online" or
			// "offline".
			String url = new StringBuilder(String.valueOf(GlobalVariables.HTTP_URL))
					.append("offline/").append(GlobalVariables.SEND_URL_LOCATION)
					.append("?act=du").append("&tid=").append(params[0]).toString();
			strResult = null;
			NetworkResult network = null;
			try {
				network = HttpGetServerData.getHttpURLConnection(url, 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (network != null) {
				strResult = network.getResult();
				// On any response, the first matching tid is removed from temporaryList, searching
				// from the end. Then only temporary rows in the list for params[1] are checked,
				// and the first match is removed.
				if (strResult != null) {
					int size = FillList.temporaryList.size() - 1;
					for (int i = size; i >= 0; i--) {
						String tid = FillList.temporaryList.get(i).get("tid").toString();
						if (params[0].equals(tid)) {
							FillList.temporaryList.remove(i);
							break;
						}
					}
					String statue;
					if("online".equals(params[1])){
						int nsize = FillList.onlineList.size() - 1;
						for(int i = nsize; i >= 0; i--){
							statue = FillList.onlineList.get(i).get("statue").toString();
							if("temporary".equals(statue)){
								String tid = FillList.onlineList.get(i).get("tid").toString();
								if(params[0].equals(tid)){
									FillList.onlineList.remove(i);
									break;
								}
							}
						}
					}else{
						int nsize = FillList.offlineList.size() - 1;
						for(int i = nsize; i >= 0; i--){
							statue = FillList.offlineList.get(i).get("statue").toString();
							if("temporary".equals(statue)){
								String tid = FillList.offlineList.get(i).get("tid").toString();
								if(params[0].equals(tid)){
									FillList.offlineList.remove(i);
									break;
								}
							}
						}
					}
				}
			}
			return strResult;
		}

		/**
		 * Redraws after a successful delete. A null result leaves the list as it was.
		 */
		protected void onPostExecute(String result) {
			if(result != null){
				//更新好友列表
				expandableListAdapter.notifyDataSetChanged();
				setExpandableListView();
			}
		}
	}

	/**
	 * 主页面列表刷新线程
	 */
	private Runnable RequestRunnable = new Runnable() {
		
		// Runs on ThreadManager's pool. It builds the poll URL from the current location,
		// language, iac, user ids, battery level and hta, and sends the result to the handler.
		@Override
		public void run() {
			strResult = null;
			NetworkResult network = null;
			// 完成服务器连接
			String user = HttpGetServerData
					.replaceSpecialCharacter(HttpGetServerData.strUser);
			// The user name is escaped with replaceSpecialCharacter before it goes into the query;
			// bg is fixed to "in" for timed polls.
			String strUrl = new StringBuilder(
					String.valueOf(GlobalVariables.HTTP_URL))
					.append(GlobalVariables.MESSAGE).append("?lat=")
					.append(GpsLocation.listlat).append("&lng=")
					.append(GpsLocation.listlng).append("&bg=").append("in")
					.append("&gfl=").append(GlobalVariables.gfl).append("&hl=")
					.append(GlobalVariables.languageTag).append("&iac=")
					.append(iac).append("&ifl=").append(GlobalVariables.ifl)
					.append("&id=").append(HttpGetServerData.strUid)
					.append("&ucid=").append(HttpGetServerData.strCuid)
					.append("&user=").append(user)
					.append("&btl=").append(MyMapActivity.batteryLevel)
					.append("&hta=").append(MyMapActivity.nfhta).toString();
			// ibtf adds "&ibtf=1" to the query, and it is cleared only after a poll returns a
			// body, so a failed poll sends it again.
			if (GlobalVariables.ibtf) {
				strUrl = new StringBuilder(String.valueOf(strUrl))
						 .append("&ibtf=").append(1).toString();
			}
			try {
				network = HttpGetServerData.getHttpURLConnection(strUrl, 2);
			} catch (IOException e) {
			}
			Message message = Message.obtain(handler);
			if (network != null) {
				strResult = network.getResult();
				if (strResult != null) {
					// 从服务器返回数据更新列表
					if (GlobalVariables.ibtf) {
						// A body means message 1 with "again" = "yes", which rebuilds the lists
						// and re-dispatches items. No body means message 7.
						GlobalVariables.ibtf = false;
					}
					Bundle bundle = new Bundle();
					message.what = 1;
					bundle.putString("again", "yes");
					message.setData(bundle);
				} else {
					message.what = 7;
				}
			} else {
				message.what = 7;
			}
			message.sendToTarget();
			// 获取服务器配置的刷新时间
			gfltime = GlobalVariables.getRefreshListTime();
			// The server-provided interval replaces gfltime after every poll, whether or not the
			// poll succeeded.
			if (0 == gfltime) {
				gfltime = 30;
			}
		}
	};

	/**
	 * 快速请求线程
	 */
	public class fastRequestServerTask extends
			AsyncTask<String, Integer, String> {
		/**
		 * baseUrl is the server base URL given at creation.
		 */
		private String baseUrl;

		/**
		 * baseUrl is the server root; the MESSAGE path and query are appended in doInBackground.
		 */
		public fastRequestServerTask(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		/**
		 * Builds the same query as RequestRunnable with two differences: StringBuilder.append of a
		 * null Object writes "null", so bg is "null", and ibtf is not sent. iac is computed
		 * locally rather than read from the field.
		 */
		protected String doInBackground(String... params) {
			String iac;
			if (GpsLocation.isInChina) {
				iac = "1";
			} else {
				iac = "0";
			}
			String user = HttpGetServerData
					.replaceSpecialCharacter(HttpGetServerData.strUser);
			String tempUrl = new StringBuilder(String.valueOf(baseUrl))
					.append(GlobalVariables.MESSAGE).append("?lat=")
					.append(GpsLocation.listlat).append("&lng=")
					.append(GpsLocation.listlng).append("&bg=").append((Object) null)
					.append("&gfl=").append(GlobalVariables.gfl)
					.append("&hl=").append(GlobalVariables.languageTag)
					.append("&iac=").append(iac).append("&ifl=")
					.append(GlobalVariables.ifl).append("&id=")
					.append(HttpGetServerData.strUid).append("&ucid=")
					.append(HttpGetServerData.strCuid).append("&user=")
					.append(user).append("&btl=")
					.append(MyMapActivity.batteryLevel)
					.append("&hta=")
					.append(MyMapActivity.nfhta)
					.toString();
			strResult = null;
			NetworkResult network = null;
			try {
				network = HttpGetServerData.getHttpURLConnection(tempUrl, 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (network != null) {
				strResult = network.getResult();
			}
			return strResult;
		}

		/**
		 * Sends message 1 with "again" = "not" only when a body arrived; a failed request is
		 * dropped quietly.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {
				Message message = Message.obtain(handler);
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("again", "not");
				message.setData(bundle);
				message.sendToTarget();
			}
		}
	}

	/**
	 * 接收好友请求、共享位置、匿名请求及聊天消息变更的广播
	 */
	protected BroadcastReceiver myselfReceiver = new BroadcastReceiver() {
		// Copies the broadcast's id, email, user and act into a new bundle on the handler message.
		// The last request values are also kept in strEmail, strUser and strAct.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Message message = Message.obtain(handler);
			if (action.equals("myRequest")) {
				//好友请求动作
				Bundle bundle = intent.getExtras();
				String id = bundle.getString("id");
				strEmail = bundle.getString("email");
				strUser = bundle.getString("user");
				message.what = 8;
				Bundle nbundle = new Bundle();
				nbundle.putString("id", id);
				nbundle.putString("email", strEmail);
				nbundle.putString("user", strUser);
				message.setData(nbundle);
			} else if (action.equals("myShareLocation")) {
				//好友共享请求动作
				Bundle bundle = intent.getExtras();
				String id = bundle.getString("id");
				strEmail = bundle.getString("email");
				strAct = bundle.getString("shareLocationAct");
				message.what = 9;
				Bundle nbundle = new Bundle();
				nbundle.putString("id", id);
				nbundle.putString("email", strEmail);
				nbundle.putString("act", strAct);
				message.setData(nbundle);
			} else if (action.equals("myRequestName")) {
				//好友匿名请求动作
				Bundle bundle = intent.getExtras();
				String id = bundle.getString("id");
				strEmail = bundle.getString("email");
				strUser = bundle.getString("user");
				message.what = 10;
				Bundle nbundle = new Bundle();
				nbundle.putString("id", id);
				nbundle.putString("email", strEmail);
				nbundle.putString("user", strUser);
				message.setData(nbundle);
			} else if (action.equals("chatMessageChange")) {
				//聊天消息变更
				message.what = 5;
			}
			message.sendToTarget();
		}
	};

	// 好友快速请求
	public class GridAdapter extends BaseAdapter {
		/**
		 * The quick-action entries in display order. Click handling uses the index, so this order
		 * must match the one setList builds.
		 */
		private List<GridViewActionItem> list;
		private LayoutInflater mInflater;
		private String strFid = "";// 好友ID
		private String strAccount = "";// 好友账户
		private int nFlag = 0;// 好友所在集合标志
		private String strName = "";
		private String strModel = "";// 是否需要验证
		private boolean blOnline = true;// 是否在线
		private Context mContext;
		private QuickActions fq;

		/**
		 * Copies the friend's id, account, list flag, name, model and online state out of info for
		 * use by the click handler.
		 */
		public GridAdapter(Context c, QuickActions fq, sendRequestInformation info) {
			mContext = c;
			this.fq = fq;
			strFid = info.getFid();
			strAccount = info.getAccount();
			nFlag = info.getFlag();
			strName = info.getName();
			strModel = info.getModel();
			blOnline = info.getOnline();
		}

		/**
		 * Also creates mInflater, so this must be called before the grid asks for any view; the
		 * row listeners call it right after construction.
		 */
		public void setList(List<GridViewActionItem> list) {
			this.list = list;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int index) {
			return list.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(final int index, View convertView, ViewGroup parent) {
			GridHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridview_action_item, null);
				holder = new GridHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.actionLayout);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			GridViewActionItem info = list.get(index);
			if (info != null) {
				String strIconName = info.getIcon();
				// The icon and background are chosen by item name, and any unknown name falls back
				// to the tease icon.
				if ("where".equals(strIconName)) {
					holder.image.setImageResource(R.drawable.where);
					holder.actionLayout.setBackgroundResource(R.drawable.f_back01_selector);
				} else if ("leer".equals(strIconName)) {
					holder.image.setImageResource(R.drawable.leer);
					holder.actionLayout.setBackgroundResource(R.drawable.f_back02_selector);
				} else if ("sayhi".equals(strIconName)) {
					holder.image.setImageResource(R.drawable.say_hi);
					holder.actionLayout.setBackgroundResource(R.drawable.f_back03_selector);
				} else {
					holder.image.setImageResource(R.drawable.tease);
					holder.actionLayout.setBackgroundResource(R.drawable.f_back04_selector);
				}
				holder.name.setText(info.getTitle());
			}
			holder.actionLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switch (index) {
					// Each index sends its matching message through SendRequestTask. An online
					// friend also gets an "online" share request only when model is "1"; an
					// offline friend gets an "offline" share request every time.
					case 0: {
						// 询问位置
						SendRequestTask sendTask = new SendRequestTask(strAccount, strFid,
								MyMapActivity.strWhere_message, FriendListActivity.this,
								MyMapActivity.sp, nFlag, 0, MyMapActivity.strWhere);
						if (11 <= Build.VERSION.SDK_INT) {
							sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
						} else {
							sendTask.execute(new String[] {""});
						}
						if (blOnline) {
							if (strModel.equals("1")) {
								ShareLocation(strFid, "online", strName, strModel, 0);
							}
							break;
						}
						ShareLocation(strFid, "offline", strName, strModel, 0);
						break;
					}
					case 1: {
						SendRequestTask sendTask = new SendRequestTask(strAccount, strFid,
								MyMapActivity.strLeer_message, FriendListActivity.this,
								MyMapActivity.sp, nFlag, 1, MyMapActivity.strLeer);
						if (11 <= Build.VERSION.SDK_INT) {
							sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
						} else {
							sendTask.execute(new String[] {""});
						}
						if (blOnline) {
							if (strModel.equals("1")) {
								ShareLocation(strFid, "online", strName, strModel, 1);
							}
							break;
						}
						ShareLocation(strFid, "offline", strName, strModel, 1);
						break;
					}
					case 2: {
						SendRequestTask sendTask = new SendRequestTask(strAccount, strFid,
								MyMapActivity.strSayHi_message, FriendListActivity.this,
								MyMapActivity.sp, nFlag, 2, MyMapActivity.strSayHi);
						if (11 <= Build.VERSION.SDK_INT) {
							sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
						} else {
							sendTask.execute(new String[] {""});
						}
						if (blOnline) {
							if (strModel.equals("1")) {
								ShareLocation(strFid, "online", strName, strModel, 2);
							}
							break;
						}
						ShareLocation(strFid, "offline", strName, strModel, 2);
						break;
					}
					case 3: {
						SendRequestTask sendTask = new SendRequestTask(strAccount, strFid,
								MyMapActivity.strTease_message, FriendListActivity.this,
								MyMapActivity.sp, nFlag, 3, MyMapActivity.strTease);
						if (11 <= Build.VERSION.SDK_INT) {
							sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
						} else {
							sendTask.execute(new String[] {""});
						}
						if (blOnline) {
							if (strModel.equals("1")) {
								ShareLocation(strFid, "online", strName, strModel, 3);
							}
							break;
						}
						ShareLocation(strFid, "offline", strName, strModel, 3);
						break;
					}
					default:
						break;
					}
					// Closes the quick-action popup after any tap, including an index with no
					// action.
					fq.dismissWindow();
				}
			});
			return convertView;
		}

		/**
		 * Per-cell view cache stored as the cell's tag.
		 */
		private class GridHolder {
			RelativeLayout actionLayout;
			ImageView image;
			TextView name;
		}
	}
}
