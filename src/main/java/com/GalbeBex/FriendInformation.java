/*
 * Shows one friend's profile, received as a serialized PersonInformation extra, and lets the user
 * call or text them, view the avatar full size, open directions, see the track history, edit the
 * remark or share settings, or delete the friend. onCreate copies the profile into string fields,
 * fills the views, starts a reverse-geocoding AsyncTask and wires the click listeners. Child
 * screens report back through onActivityResult, which updates isModify and the remark. Deletion
 * runs DeleteFriendTask, which stores the server reply in strResult and signals handler on the UI
 * thread, where the shared friend lists in FillList and GlobalVariables are pruned. Each path that
 * finishes the screen sets result code 23 with id, str and home extras for the caller.
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendInformation extends Activity 
{
    public static int TRACK_ACTIVITY = 30;
	public static int SHOWN_IMAGE = 28;
	public static int SET_REMARK = 29;
    /**
     * Full-size avatar viewer. A new one is created on each avatar tap while none is showing, and
     * the back key dismisses it before doing anything else.
     */
    private PopupWindow m_popupWindow;
    /**
     * Created lazily by getPopupWindow and then kept for reuse.
     */
    private PopupWindow popupWindow;//拨打电话界面
    private PopupWindow popupDeleteWindow;//删除好友提示界面
    /**
     * Set when the HOME key is handled, so onRestart knows to broadcast "open" once when the user
     * comes back.
     */
    private boolean isClickHome = false;
    
    private ImageView headImg = null;//头像
    private ImageView sexImg = null;//性别
    private ImageView phoneImage = null;
    private ImageView batteryImage = null;
    
    private TextView positionTextView = null;
    private TextView setRemark = null;
    private TextView nameTextView = null;//用户名字
    private TextView addressTextView = null; 
    private TextView dateTextView = null; //日期
    private TextView signatureContentTextView = null;
    private TextView phoneSystemTextView = null;
    private TextView phoneBatteryTextView = null;
    private TextView distanceTextView = null;
    
    private RelativeLayout positionLayout = null;
    private RelativeLayout myLayout = null;
    private RelativeLayout topbarLayout = null;
    private ImageView cancelButton = null;//返回按钮
    private Button accountButton = null;//电话用户名按钮
    private Button setupShareButton = null;//分享设置
    private Button deletefriendButton = null;//删除好友按钮
    private Button setRemarkButton = null;
    private Button pathButton = null;
    private Button trackButton = null;//足迹
    private Handler handler  = null;
    
    /**
     * Parsed server reply for the delete request; FillList.getData refills it each time the
     * handler runs.
     */
    List<Map<String,Object>> friendInformationList = new ArrayList<Map<String,Object>>();   
	
	private String attentionFlag = "";
	private String remark = "";
	private String id = "";
	private String strName = "";//用户名
	private String strSex = "";//性别
	private String strUrl = "";//头像
	private String strPst = "";//签名
	private String strUser = "";//电话号码
	private String strModel = "";
	private String strFtn = "";
	private String strFotn = "";
	private String strFbtl = "";
	/**
	 * Written on the AsyncTask worker thread in DeleteFriendTask and read by handler after
	 * onPostExecute posts its message.
	 */
	private String strResult = "";//服务器接收后返回的数据
	private String strLat = "";
	private String strLng = "";
	private String strUpdateTime = "";
	private String strHta = "";
	private String strAccuracy = "";
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Local path of the cached avatar. It stays empty when the URL check fails, so the full-size
	 * viewer then falls back to the bundled dot image.
	 */
	private String imageFile = "";
	/**
	 * Returned to the caller as the "str" extra; true after a saved remark or a confirmed share
	 * change.
	 */
	private boolean isModify = false;
	private String remarkText = "";
	private String strKnown = "";
	private String strNoPermission = "";
	private String strViewTrackText = "";
	private AdView adView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,   
    	        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		setContentView(R.layout.friendinformation);
		// initView must run right after setContentView, because every view field used below is
		// null until it is looked up.
		initView();
		initAdmob();
		myLayout = (RelativeLayout)findViewById(R.id.friendInformationLayout);
		topbarLayout = (RelativeLayout)findViewById(R.id.friendinformationTop);
		strKnown = getString(R.string.known);
		strViewTrackText = getString(R.string.cannotviewtrack);
		strNoPermission = getString(R.string.no_permission);//通知措词
		strAccuracy = getString(R.string.accuracy);
		
		//取出FriendListActivity中传过来的好友属性值
		Intent intent = getIntent();
		// The profile is used without a null check, so this screen needs the PESON_INFO extra to
		// be present.
		PersonInformation infor = (PersonInformation)intent.getSerializableExtra(FriendListActivity.PESON_INFO);
		
		id = infor.getId();
		strName = infor.getName();//用户名
		strSex = infor.getSex();//性别
		strUrl = infor.getUrl();//头像
		strPst = infor.getPst();//签名
		strUser = infor.getUser();//电话号码
		strLat = infor.getLat();
		strLng = infor.getLng();
		strUpdateTime = infor.getUpdateTime();
		remark = infor.getRemark();
		strModel = infor.getModel();
		attentionFlag = infor.getAttentionFlag();
		strFtn = infor.getFtn();
		strFotn = infor.getFotn();
		strFbtl = infor.getfbtl();
		strHta = infor.getHta();
		
		// Model "0" is the only value that enables the position shortcut, the track history and
		// return-to-map. Here it also restyles the position row as clickable, with 10 dp of right
		// padding on the address and half that on the label.
		if("0".equals(strModel))
		{
			positionLayout.setBackgroundResource(R.drawable.coupon_top_selector);
			positionLayout.setPadding(0, 0, 0, 0);
			int paddingRight = ImageUtils.DipToPixels(this,10.0f);
			addressTextView.setPadding(0, 0, paddingRight, 0);
			positionTextView.setPadding(paddingRight/2, 0, 0, 0);
		}
		
		if(!"".equals(strFtn))//显示phone system
		{			
			phoneImage.setVisibility(View.VISIBLE);
			phoneSystemTextView.setVisibility(View.VISIBLE);
	        phoneSystemTextView.setText(strFtn + " " + strFotn);
		}
		
		if(!"".equals(strFbtl))//显示battery
		{
			batteryImage.setVisibility(View.VISIBLE);
			phoneBatteryTextView.setVisibility(View.VISIBLE);
			// The level must be a whole-number string. For example, "15" picks the low icon, "45"
			// the normal one and "85" the full one, while exactly 20 and exactly 80 both fall into
			// the middle case.
			int level= Integer.parseInt(strFbtl);
			if(20 > level)//电池电量小于20%，显示为红色
			{
				batteryImage.setBackgroundResource(R.drawable.battery_low);
			}
			else if(80 < level)//电池电量大于80%，显示为绿色
			{
				batteryImage.setBackgroundResource(R.drawable.battery_full);
			}
			else//显示为黄色
			{
				batteryImage.setBackgroundResource(R.drawable.battery);
			}
			phoneBatteryTextView.setText(strFbtl+"%");
		}
		
		String strMeter = getString(R.string.distance3);
		if(!"".equals(strHta))
		{
			// The accuracy is truncated, not rounded: "12.7" displays as 12 between the accuracy
			// label and the meter unit.
			int nhta = (int)Float.parseFloat(strHta);
			distanceTextView.setText(strAccuracy + nhta + strMeter);
		}
		else
		{
			String text = getString(R.string.unknown_accuracy);
			distanceTextView.setText(text);
		}
		
		setRemark.setText(remark);
				
		GetAddressFromLatLngTask getAddress = new GetAddressFromLatLngTask();
		// From API 11, plain execute() runs tasks one at a time, so the thread pool lets the
		// address lookup run alongside other AsyncTasks.
		if(11 <= Build.VERSION.SDK_INT)
        {
			getAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        }
		else
		{
			getAddress.execute("");
		}
		
		dateTextView.setText(strUpdateTime);//日期
		
		//头像显示
		Bitmap bm = null;
		// When the URL fails the check, the avatar is the shared green state image with rounded
		// corners.
		boolean bIsExistUrl = asyncImageLoader.checkUrl(strUrl);
		if(!bIsExistUrl)//url中为空
		{
			headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(MyMapActivity.stateImageGreen,8.0f));								
		}
		else//url存在
		{
			// Only the last path segment is used as the cache name. For example, "u/12/a.png"
			// becomes "a.png" under either the SD card path or the internal path.
			String [] strFileName = strUrl.split("/");//从url地址中取出显示的头像文件名
			
			//头像本地缓存处理
			if(AsyncImageLoader.isHaveSdCard())//判断是否存在SD卡，存在则从SD卡读取缓存头像
			{								
				if(strFileName.length > 0)//取出URL中的头像文件名
				{
					imageFile = AsyncImageLoader.sdcard_path + strFileName[strFileName.length - 1];
					bm = BitmapFactory.decodeFile(imageFile);
				}
			}
			else
			{
				if(strFileName.length > 0)//取出URL中的头像文件名
				{
					imageFile = AsyncImageLoader.path + strFileName[strFileName.length - 1];
					bm = BitmapFactory.decodeFile(imageFile);
				}
			}
			if(bm != null)
			{
				headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bm,8.0f));
			}
			else
			{
		        // On a cache miss, the download URL is built from the two global host parts plus
		        // the stored relative URL.
		        final String url = GlobalVariables.updns + "/" + GlobalVariables.upsd + "/" + strUrl;
			    // loadDrawable may return a bitmap at once. When it returns null, the green state
			    // image is shown below, and the callback replaces it once it delivers the image.
			    bm = asyncImageLoader.loadDrawable(id, 1000, url, new AsyncImageLoader.ImageCallback() {
					
					public void imageLoaded(Bitmap imageDrawable, int position) {
						headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imageDrawable,8.0f));
					}
				}, true);

				if (bm == null)
				{
					headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(MyMapActivity.stateImageGreen,8.0f));
				}
				else
				{
					headImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bm,8.0f));
				}
			}
		}
		//性别显示
		if("0".equals(strSex))//男
		{
			sexImg.setBackgroundResource(R.drawable.ic_sex_male);
		}
		else
		{
			sexImg.setBackgroundResource(R.drawable.ic_sex_female);
		}
		
		nameTextView.setText(strName);//用户名
		String strTelePhone = getString(R.string.telephoneaccount);
		accountButton.setText(strTelePhone + strUser);//电话号码
		signatureContentTextView.setText(strPst);//签名
		
		// Runs on the UI thread after DeleteFriendTask posts its message. It parses the shared
		// strResult, not the message's data bundle.
		handler =  new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == 0)//成功
				{
					friendInformationList.clear();
					friendInformationList = FillList.getData(friendInformationList, strResult, 0);
					
					if(friendInformationList != null && friendInformationList.size() > 0)
					{
						String resultText = friendInformationList.get(0).get("responseResult").toString();
						String response = friendInformationList.get(0).get("response").toString();
						// Only the reply "ok" removes the friend. Any other reply just shows the
						// server's responseResult text and keeps the screen open.
						if(response.equals("ok"))//删除成功
						{
							// The friend is removed from both shared lists before finishing.
							// friendMapList loses only its first entry with a matching id.
							removeItemList(id);
							if(!GlobalVariables.friendMapList.isEmpty())
							{
								for(int k = 0; k < GlobalVariables.friendMapList.size(); k++)
								{
									if(GlobalVariables.friendMapList.get(k).get("id") != null)
									{
										if(id.equals(GlobalVariables.friendMapList.get(k).get("id").toString()))
										{
											GlobalVariables.friendMapList.remove(k);
											break;
										}
									}
								}							
							}
							
							Toast.makeText(FriendInformation.this,resultText,Toast.LENGTH_LONG).show();
							// str is true here, and home is false, unlike the position shortcut,
							// which sends true.
							Intent i = new Intent();
							i.putExtra("str", true);
							i.putExtra("id", id);
							i.putExtra("home", false);
				    		setResult(23,i);
				    		finish();
						}
						else
						{
							Toast.makeText(FriendInformation.this,resultText,Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		
		headImg.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// A second tap on the avatar closes the viewer instead of opening another one.
				if(m_popupWindow != null && m_popupWindow.isShowing())
				{
					m_popupWindow.dismiss();
				}
				else
				{
					View view = getLayoutInflater().inflate(R.layout.shownimage, null);
					int layoutHeight = myLayout.getHeight();
					m_popupWindow = new PopupWindow(view,myLayout.getWidth(),layoutHeight);
		            m_popupWindow.setTouchable(true);		          		        
		            m_popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
					ImageView headImgView = (ImageView)view.findViewById(R.id.shownHeadImg);
					
					// Decodes the cached file again at full size; without a cached file, the
					// bundled green dot is shown.
					Bitmap mbmp = BitmapFactory.decodeFile(imageFile);
					if(mbmp != null)
					{
						headImgView.setImageBitmap(mbmp);
					}
					else
					{
						mbmp = BitmapFactory.decodeResource(getResources(), R.drawable.da_traffic_dot_green);
						headImgView.setImageBitmap(mbmp);
					}
					
					headImgView.setOnTouchListener(new View.OnTouchListener(){  
			            public boolean onTouch(View v, MotionEvent event) {  			          			            			            
			            	// Any touch on the enlarged image closes the viewer; returning false
			            	// leaves the event unconsumed.
			            	m_popupWindow.dismiss(); 			            
			                return false;  
			            }  
			        });
					
					// The negative y offset lifts the popup by the top bar's height, so it starts
					// at the top bar's top edge instead of below it.
					m_popupWindow.showAsDropDown(topbarLayout, 0, -topbarLayout.getHeight()); 
				}				
			}
		});
		
		accountButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Builds the call/SMS popup on first use; on later taps the existing one is
				// dismissed and shown again.
				getPopupWindow();
				popupWindow.showAtLocation((View) findViewById(R.id.friendInformationLayout), Gravity.BOTTOM, 0, 0); 
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.putExtra("id", id);
				i.putExtra("str", isModify);
				i.putExtra("home", false);
	    		setResult(23,i);
	    		finish();
			}
		});
		
		trackButton.setOnClickListener(new View.OnClickListener() //足迹
		{
			@Override
			public void onClick(View v) 
			{
				// Only model "0" opens TrackActivity, with request code 24; other models get a
				// no-permission dialog.
				if("0".equals(strModel))
				{
					Intent i = new Intent();
					i.putExtra("id", id);
					i.putExtra("tag", "footprint");
					i.setClass(FriendInformation.this, TrackActivity.class);
					startActivityForResult(i, 24);
				}
				else
				{
					ShowDialog.showDialog(FriendInformation.this, strViewTrackText, strNoPermission, strKnown);
				}
			}
		});
		
		//删除好友并回到好友列表activity	
		deletefriendButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				getDeletePopupWindow();
				popupDeleteWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0); 
			}
		});

		// SetRemark receives the id and the current remark; its reply arrives in onActivityResult
		// under code 26.
		setRemarkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putString("id", id);
				mBundle.putString("remark", remark);
				intent.putExtras(mBundle);
				intent.setClass(FriendInformation.this, SetRemark.class);
				startActivityForResult(intent, 26);
			}
		});
		
		pathButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a Google Maps directions query from the user's position stored in
				// MyMapActivity to the friend's stored coordinates; ACTION_VIEW lets the system
				// pick the handling app.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("http://maps.google.com/maps?"+"saddr="+ MyMapActivity.lat + "," + MyMapActivity.lng + "&daddr="+strLat+","+strLng));
				startActivity(i);
			}

		});
		
		// SetShareActivity receives the model, the attention flag and the id, and replies with
		// code 27.
		setupShareButton.setOnClickListener(new View.OnClickListener() //分享设置
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(FriendInformation.this, SetShareActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("model", strModel);
				mBundle.putString("flag", attentionFlag);
				mBundle.putString("id", id);
				intent.putExtras(mBundle);
				startActivityForResult(intent,27);
			}
		});
		
		//strModel为"0"时，返回并定位到地图
		positionLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if("0".equals(strModel))
				{
					Intent i = new Intent();
					i.putExtra("id", id);
					i.putExtra("str", isModify);
					i.putExtra("home", true);
		    		setResult(23,i);
		    		finish();
				}
			}
		});
	}
	
	/**
	 * Builds a banner AdView with the global ad unit id, adds it to the admob container and
	 * requests an ad; onDestroy releases it.
	 */
	private void initAdmob()
    {
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.admobLayout);//找到创建的Id;
	    adLayout.setGravity(Gravity.CENTER_HORIZONTAL);	    
	    AdSize adSize = AdSize.BANNER ; // 创建广告视图屏幕尺寸,
	    adView = new AdView(this, adSize,GlobalVariables.adUnitId);// 创建AdView对象;			 
	    adLayout.addView(adView);
	    
	    AdRequest adRequest = new AdRequest();// 创建AdRequest 对象;		
	    adView.loadAd(adRequest);		    		
    }
    
    
    @Override
    protected void onDestroy() {   	
    	if(adView != null)
    	{
    		adView.destroy(); 
    	}
    	super.onDestroy();
    }
    
    /**
     * Each branch needs the child to return the same code it was started with. Other results,
     * including those from TrackActivity's request 24, are ignored.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (26 == requestCode && 26 == resultCode) 
		{
			// The literal "error" marks a failed remark update and leaves the shown remark
			// unchanged.
			remarkText = data.getStringExtra("remark");
			if(remarkText.equals("error"))
			{
				isModify = false;
			}
			else
			{
				// run() is called directly, so the friendMapList update happens on this thread
				// before the new remark is shown.
				refreshDataThread refreshData = new refreshDataThread(id, remarkText);
				refreshData.run();
				isModify = true;
				remark = remarkText;
				setRemark.setText(remarkText);
			}
		}
		else if(27 == requestCode && 27 == resultCode)
    	{
    		// Only the reply "sure" marks the profile as modified. Any other model value clears
    		// isModify, even after an earlier change.
    		if(data.getStringExtra("model").equals("sure"))
    		{
    			isModify = true;
    		}
    		else
    		{
    			isModify = false;
    		}
    	}
	}
    
    //拨打电话和设置短信
    protected void initPopupWindow() 
    {
  		// 获取自定义布局文件popupdialog.xml的视图
  		View popupWindow_view = getLayoutInflater().inflate(R.layout.popupdialog,
  				null, false);
  		// 创建全屏PopupWindow实例
  		popupWindow = new PopupWindow(popupWindow_view,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, true);
  		// Giving the focusable popup a background drawable lets outside touches and the back key
  		// close it.
  		popupWindow.setBackgroundDrawable(new BitmapDrawable());
  		
  		Button callButton = (Button)popupWindow_view.findViewById(R.id.callButton);
  		Button smsButton = (Button)popupWindow_view.findViewById(R.id.smsButton);
  		Button cancelButton = (Button)popupWindow_view.findViewById(R.id.cancelButton);
  		TextView phoneTextView = (TextView)popupWindow_view.findViewById(R.id.phoneTextView);
  		
  		String strTelePhone = getString(R.string.telephoneaccount);
		// The number is shown with the same label as the account button.
		phoneTextView.setText(strTelePhone + strUser);
  		
  		callButton.setOnClickListener(new View.OnClickListener() 
  		{
  			public void onClick(View v) 
  			{
  				popupWindow.dismiss();
  				// ACTION_DIAL only fills the dialer with the number; the user still places the
  				// call.
  				Uri telUri = Uri.parse("tel:" + strUser);
				Intent intent = new Intent(Intent.ACTION_DIAL,telUri);
				startActivity(intent);
  			}
  		});

  		smsButton.setOnClickListener(new View.OnClickListener() 
  		{
  			public void onClick(View v) 
  			{
  				popupWindow.dismiss();
  				Uri smsToUri = Uri.parse("smsto:" + strUser);
				// smsto with an empty sms_body opens a blank message addressed to this number.
				Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );   
				mIntent.putExtra( "sms_body", "" );   
				startActivity(mIntent); 
  			}
  		});
  		
  		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
  	}
    
    /**
     * The first call builds the popup; later calls dismiss the existing instance so the caller's
     * showAtLocation can reopen it.
     */
    private void getPopupWindow()
    {
    	if(null != popupWindow)
    	{
    		popupWindow.dismiss();
    	}
    	else
    	{
    		initPopupWindow();
    	}    	
    }
    
    //提示是否删除
    protected void initPopupDeleteWindow() 
    {
  		// 获取自定义布局文件popupdeletedialog.xml的视图
    	View popupDeleteWindow_view = getLayoutInflater().inflate(R.layout.popupdeletedialog, null, false);
  		// 创建全屏PopupWindow实例
    	popupDeleteWindow = new PopupWindow(popupDeleteWindow_view,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, true);
    	// As with the call popup, the background drawable lets outside touches dismiss it.
    	popupDeleteWindow.setBackgroundDrawable(new BitmapDrawable());
  		
    	Button confirmDeleteButton = (Button)popupDeleteWindow_view.findViewById(R.id.confirmDeleteButton);
  		Button cancelDeleteButton = (Button)popupDeleteWindow_view.findViewById(R.id.cancelDeleteButton);
  		
  		confirmDeleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				popupDeleteWindow.dismiss();
				// The delete request goes to the friend endpoint, and its reply is handled by
				// handler.
				String strURL = GlobalVariables.HTTP_URL + GlobalVariables.FRIEND;
				DeleteFriendTask deleteFriendTask = new DeleteFriendTask(id,strURL);
				// Uses the parallel executor on API 11 and above, as for the address task.
				if(11 <= Build.VERSION.SDK_INT)
		        {
					deleteFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		        }
				else
				{
					deleteFriendTask.execute();
				}
			}
		});
		
		cancelDeleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				popupDeleteWindow.dismiss();
			}
		});
  	}
    
    private void getDeletePopupWindow()
    {
    	if(null != popupDeleteWindow)
    	{
    		popupDeleteWindow.dismiss();
    	}
    	else
    	{
    		initPopupDeleteWindow();
    	}    	
    }
    
    /**
     * Scans from the end and removes at most one entry. String.valueOf turns a missing "Id" into
     * the text "null" rather than throwing, so such entries are skipped.
     */
    private void removeItemList(String id)//从列表中把item项移除掉
	{
		int size = FillList.tempFriendsList.size();
		for(int i = size-1;i >= 0;i--)
		{
			String strId = String.valueOf(FillList.tempFriendsList.get(i).get("Id")); // temporary friends have none
			if(id.equals(strId))
			{				
				FillList.tempFriendsList.remove(i);
				break;
			}
		}
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {     	
    	// Back first closes the avatar viewer. Otherwise it sets code 23, finishes, and still
    	// falls through to the default key handling.
    	if(KeyEvent.KEYCODE_BACK==event.getKeyCode() ) 
    	{ 
			if(m_popupWindow != null && m_popupWindow.isShowing())
			{
				m_popupWindow.dismiss();
				return true;
			}
			else
			{
	    		Intent i = new Intent();
	    		i.putExtra("id", id);
				i.putExtra("str", isModify);
				i.putExtra("home", false);
	    		setResult(23,i);
	    		finish(); 
			}
    	}	 
    	// Broadcasts "close", launches the home screen and records the press so onRestart can
    	// broadcast "open".
    	if (keyCode == KeyEvent.KEYCODE_HOME) //按下 “HOME”键
		{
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
    
    public void onAttachedToWindow()
    {
   	 	// Checks MyMapActivity's stored SDK level rather than Build.VERSION; below 14, the window
   	 	// type is switched before the window attaches.
   	 	if(14 > MyMapActivity.versionSdk)
   	 	{
   	 		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);//KEYGUARD  
   	 	}
   	 	super.onAttachedToWindow();
    }
    
    protected void onRestart()
	{
		super.onRestart();
		
		// The flag is cleared so "open" goes out once per HOME press, not on every restart.
		if(isClickHome)
		{
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}
    
    
    /**
     * Looks up the view fields that onCreate uses, except the two outer layouts; an id missing
     * from the layout leaves its field null.
     */
    public void initView()
    {
    	phoneImage = (ImageView)this.findViewById(R.id.phoneImage);
    	batteryImage = (ImageView)this.findViewById(R.id.batteryImage);
    	phoneSystemTextView = (TextView)findViewById(R.id.systemContentTextView);
    	phoneBatteryTextView = (TextView)findViewById(R.id.batteryContentTextView);
    	distanceTextView = (TextView)findViewById(R.id.distanceTextView);
    	headImg = (ImageView)this.findViewById(R.id.headImg);
    	sexImg = (ImageView)this.findViewById(R.id.sexImg);
    	nameTextView = (TextView)this.findViewById(R.id.nameTextView);
    	addressTextView = (TextView)this.findViewById(R.id.addressTextView);
    	dateTextView = (TextView)this.findViewById(R.id.dateTextView);
    	signatureContentTextView = (TextView)this.findViewById(R.id.signatureContentTextView);
    	accountButton = (Button)this.findViewById(R.id.accountButton);
    	positionLayout = (RelativeLayout)this.findViewById(R.id.positionLayout);
    	deletefriendButton = (Button)this.findViewById(R.id.deletefriendButton);
    	cancelButton = (ImageView)this.findViewById(R.id.cancelFriendInformation);
    	setRemark = (TextView)this.findViewById(R.id.setRemark);
    	positionTextView = (TextView)this.findViewById(R.id.positionTextView);
    	
    	setRemarkButton = (Button)this.findViewById(R.id.remarkButton);
    	pathButton = (Button)this.findViewById(R.id.pathButton);
    	trackButton = (Button)this.findViewById(R.id.trackButton);
    	setupShareButton = (Button)this.findViewById(R.id.setupShareButton);
    }
    
    //***********************************************反向解析定位****************************************************/
    public class GetAddressFromLatLngTask extends AsyncTask<String,Integer,String>
    {
    	@Override
    	protected String doInBackground(String... params) {
			// Runs off the UI thread with the friend's latitude and longitude strings.
			return GpsLocation.getAddressFromLatLng(strLat, strLng);
    	}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		// An empty address leaves the text from the layout in place.
    		if(!"".equals(result))
    		{
    			addressTextView.setText(result);
    		}
    	}
    }
    
    //****************************************网络通信******************************************************/
    public class DeleteFriendTask extends AsyncTask<String,Integer,String>
    {
    	private String strUrl;
    	private String id;
    	
    	public DeleteFriendTask(String strId,String url)
    	{
    		id = strId;
    		strUrl = url;
    	}
    	
    	@Override
    	protected String doInBackground(String... params) 
    	{
    		// Form fields: the delete action, the friend id and the app's language tag.
    		List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("act", "delete"));
			param.add(new BasicNameValuePair("fid", id));
			param.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
    		
    		// strResult is reset first, so a failed or unanswered post ends up as null.
    		strResult = null;
    		NetworkResult network = null;
    		try {
				network = HttpGetServerData.postServerData(strUrl,param,3);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		if(network != null)
    		{
    			strResult = network.getResult();//服务器返回值
    		}
    		return strResult;
    	}
 
    	@Override
    	protected void onPostExecute(String result)
    	{
    		Message message = new Message();
    		Bundle nbundle = new Bundle();
    		// Both branches send a message to handler; the "tag" value marks whether the server
    		// answered.
    		if(strResult != null)//服务器有返回
    		{	
    			nbundle.putString("tag", "0");//成功
    			message.setData(nbundle);
    			handler.sendMessage(message);
    		}
    		else
    		{
    			nbundle.putString("tag", "1");//失败
    			message.setData(nbundle);
    			handler.sendMessage(message);
    		}
    	}
    }
    
    /**
     * Invoked through a direct run() call from onActivityResult. It writes the new remark into the
     * first friendMapList entry with a matching id, under the key "friendfnn".
     */
    public class refreshDataThread extends Thread
	{
		String strId;
		String strRemarkText;
		
		public refreshDataThread(String id,String text)
		{
			strId = id;
			strRemarkText = text;
		}
		
		public void run()
		{
			// The null check on "id" skips entries without one, so toString is never called on
			// null.
			if(!GlobalVariables.friendMapList.isEmpty())
			{
				for(int k = 0; k < GlobalVariables.friendMapList.size(); k++)
				{
					if(GlobalVariables.friendMapList.get(k).get("id") != null)
					{
						if(strId.equals(GlobalVariables.friendMapList.get(k).get("id").toString()))
						{
							GlobalVariables.friendMapList.get(k).put("friendfnn", strRemarkText);
							break;
						}
					}
				}
			}			
		}
	}
}
