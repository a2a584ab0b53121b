/*
 * Hosts a settings menu under an AdMob banner and sends each button to its own screen with its own
 * request code: 5 system, 6 account, 7 find password, 8 feedback, 9 help, 10 about and 20 share. A
 * tell-a-friend popup offers SMS, email or a share screen. The account screen opens only when
 * GlobalVariables.isLogin is set; otherwise a login tip dialog appears. A receiver registered in
 * onCreate and removed in onDestroy closes this screen on a "loginout" broadcast. Back returns
 * result 4, and Home plus the later restart broadcast "close" and then "open".
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.GalbeBex.wxapi.WeiboShareActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Operation extends Activity {
	private ImageView backButton=null;							//返回键
	private Button systemButton=null;							//系统设置
	private Button instructionsButton=null;						//使用帮助
	private Button tellFriendButton=null;						//告诉朋友按钮
	private Button accountButton=null;							//账号设置
	private Button ideasButton=null;							//意见反馈
	private Button aboutusButton=null;							//关于我们
	private Button findPasswdButton=null;						//找回密码
	/**
	 * Null until the first tell-a-friend tap builds it; after that the same window is kept and
	 * reused.
	 */
	private PopupWindow popupWindow;
	/**
	 * Loaded once from resources in onCreate and read later by the popup's SMS handler.
	 */
	private String smsContent;     								//告诉朋友要发送的短信内容
	private String emailTitle;
	private String emailContent;									//提要标题和正文
	private SharedPreferencesHelper sp;
	public static final String CLOSE_GPRS="close";				//关闭GPRS
	public static final String COLUMN_USER="user";				//用户名列
	public static final String COLUMN_PASSWD="passwd";			//密码列
	public static final String COLUMN_NAME="name";				//名字列
	private boolean isClickHome=false;							//是否点击过Home按钮
	/**
	 * Null until initAdmob runs; onDestroy checks it before calling destroy.
	 */
	private AdView adView=null;				//AdMob广告条
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			//设置程序的标题不显示
		// Forces non-fullscreen mode, so the status bar stays visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
		setContentView(R.layout.operation);
		// Must run after setContentView, because it looks up admobLayout in the inflated layout.
		initAdmob();
		smsContent=getString(R.string.smscontent);
		emailTitle=getString(R.string.emailtitle);
		emailContent=getString(R.string.emailcontent);
		// Clears the map screen's isCurrentPage flag when this menu opens.
		MyMapActivity.isCurrentPage=false;						//不是当前页
		IntentFilter filter=new IntentFilter();
		filter.addAction("loginout");					//注销广播
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws, so both calls must stay together.
		registerReceiver(broadReceiver, filter);
		getApplicationContext();
		backButton=(ImageView)findViewById(R.id.backMap);
		systemButton=(Button)findViewById(R.id.systemButton);
		accountButton=(Button)findViewById(R.id.accountButton);
		ideasButton=(Button)findViewById(R.id.ideasButton);
		aboutusButton=(Button)findViewById(R.id.aboutusButton);
		instructionsButton=(Button)findViewById(R.id.instructions);
		tellFriendButton=(Button)findViewById(R.id.tellFriend);
		findPasswdButton=(Button)findViewById(R.id.findPasswdButton);
		sp=new SharedPreferencesHelper(this,"contacts");
		sp.getValue(COLUMN_NAME);
		//点击‘返回’图标	
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent data=new Intent();
				data.putExtra("strUser", "version");
				// Result code 4, the same code the back-key path sends.
				Operation.this.setResult(4, data);
				finish();
			}
		});
		//系统设置
		systemButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, SystemSetupActivity.class);
				startActivityForResult(intent,5);
			}
		});
		
		//账号设置
		accountButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a logged-in user reaches the account screen; anyone else gets the login tip
				// dialog.
				if(GlobalVariables.isLogin){
				Intent intent=new Intent();
				intent.setClass(Operation.this, AccountActivity.class);
				startActivityForResult(intent,6);
				}else{showLoginTip();}
			}
		});
		
		//意见反馈
		ideasButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, FeedbackIdea.class);
				startActivityForResult(intent, 8);
			}
		});
		
		//告诉朋友
		tellFriendButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// The first tap builds the popup; on later taps getPopupWindow dismisses the
				// existing window, and this line shows it again.
				getPopupWindow();
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
		
		//使用帮助
		instructionsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, Instructions.class);
				startActivityForResult(intent, 9);
			}
		});
		
		//找回密码
		findPasswdButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, FindPasswdMethodActivity.class);
				startActivityForResult(intent, 7);
			}
		});
		
		//关于我们
		aboutusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, MyVersionInfo.class);
				startActivityForResult(intent,10);
			}
		});		
	}
	
	//初始化AdMob
	private void initAdmob() {
		LinearLayout layout=(LinearLayout) findViewById(R.id.admobLayout);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);//居中显示
		//创建AdView控件
		AdSize adsize=AdSize.BANNER;
		// Uses the banner size and the ad unit id kept in GlobalVariables; the new AdRequest
		// carries no extra targeting.
		adView=new AdView(this, adsize, GlobalVariables.adUnitId);
		layout.addView(adView);//将AdView添加到界面中
		AdRequest adRequest=new AdRequest();
		adView.loadAd(adRequest);
	}
	//填写告诉朋友dialog
	protected void initPopupWindow(){
		LayoutInflater layoutInflater=getLayoutInflater();						//下面开始设置按钮对话框 
		View popupWindow_view=layoutInflater.inflate(R.layout.popupfourdialog, null,false);
		// Full-screen and focusable (last argument true), so the popup takes key and touch input
		// while it is shown.
		popupWindow=new PopupWindow(popupWindow_view,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,true);
		// A non-null background lets the focusable popup be dismissed by the back key or by a
		// touch outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		Button firstButton=(Button) popupWindow_view.findViewById(R.id.firstButton);
		Button secondButton=(Button) popupWindow_view.findViewById(R.id.secondButton);
		Button threeButton=(Button) popupWindow_view.findViewById(R.id.threeButton);
		Button cancelButton=(Button)popupWindow_view.findViewById(R.id.cancelButton);
		TextView titleTextView=(TextView) popupWindow_view.findViewById(R.id.titleTextView);
		firstButton.setText(getString(R.string.sms));
		secondButton.setText(getString(R.string.sendemail));
		threeButton.setText(getString(R.string.shareweibo));
		cancelButton.setText(getString(R.string.close));
		titleTextView.setText(getString(R.string.tellfriendtitle));
		//点击‘短信’onClick
		firstButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed before the messaging app opens, so it is not left on
				// screen behind it.
				popupWindow.dismiss();
				// The "smsto:" URI carries no number, so the messaging app opens with only the
				// body filled in.
				Uri smsToUri = Uri.parse( "smsto:" );    
				Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );  
				mIntent.putExtra( "sms_body" , smsContent);    
				startActivity( mIntent );  
			}
		});			
		//点击‘邮件’onClick
		secondButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);  
				// Plain-text type means any app that accepts shared text can receive the subject
				// and body, not only email clients.
				email_intent.setType("text/plain");  
				email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);  
				email_intent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);  
				startActivity(email_intent); 
			}
		});
		//点击‘分享到微博’
		threeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Operation.this, WeiboShareActivity.class);
				// Unlike the other two actions, this one dismisses the popup after starting the
				// share screen.
				startActivityForResult(intent,20);
				popupWindow.dismiss();
			}
		});
		
		//点击取消按钮
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	//Popupwindow对话框
		private void getPopupWindow() {
			// On the first call it builds the popup and leaves it undismissed; on any later call
			// it dismisses the existing window and returns without rebuilding it.
			if (null != popupWindow) {
				popupWindow.dismiss();
				return;
			} else {
				initPopupWindow();
			}
		}
		//是否显示弹出窗
		public void showLoginTip() {
			// Passes the login-required message, the tip title and the confirm label to
			// ShowDialog.
			ShowDialog.showDialog(this, getString(R.string.dounderlogin), getString(R.string.tip), getString(R.string.confirm));
		}
		//注销广播接收器
		protected BroadcastReceiver broadReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only "loginout" is in the filter, so this check repeats it, and any broadcast
				// received here finishes the screen.
				if (intent.getAction().equals("loginout")) {
					finish();
				}
			}
		};
		@Override
		protected void onDestroy() {
			unregisterReceiver(broadReceiver);				//注销广播接收器
			// Guards against adView never having been created.
			if (null!=adView){
				adView.destroy();							//释放AdMob资源
			}
			super.onDestroy();
		}
		@Override
		public void onAttachedToWindow() {
			// Same SDK check as the about screen: below level 14 the keyguard-dialog type lets the
			// Home key reach onKeyDown.
			if (14 > MyMapActivity.versionSdk) {	//版本小于4.0
				this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);//允许Home键监听		
			}
			super.onAttachedToWindow();
		}
		
		@Override
		protected void onRestart() {
			super.onRestart();						//调用父类
			// The flag is set only by the Home branch, so a return from a child screen sends no
			// "open" broadcast.
			if (isClickHome) {
				isClickHome=false;
				Intent intent=new Intent();		//恢复GPRS
				intent.setAction("open");
				sendBroadcast(intent);		
			}
		}
		//处理回退键和Home键
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// Sets result 4 and finishes, then still passes the event to super.onKeyDown.
			if (KeyEvent.KEYCODE_BACK==event.getKeyCode()) {	//点击了回退键
				Intent data=new Intent();
				data.putExtra("strUser", "version");			
				this.setResult(4, data);
				finish();   
			}	
			
			// Broadcasts "close" before starting the launcher, and marks isClickHome so onRestart
			// sends "open" on return.
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				isClickHome=true;							//表示点击了Home键
				Intent i = new Intent();
				i.setAction(CLOSE_GPRS);
				sendBroadcast(i);
				Intent intent=new Intent(Intent.ACTION_MAIN);	//Home键
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
				intent.addCategory(Intent.CATEGORY_HOME);//将主界面的类别设为CATEGORY_HOME  
				startActivity(intent); 
			}    

		return super.onKeyDown(keyCode, event);
		}
}
