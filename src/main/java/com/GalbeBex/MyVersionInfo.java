/*
 * Shows the about screen: a version label built from a string resource plus
 * GlobalVariables.VERSION, an introduction joined from four string resources, and buttons that
 * open two web pages in a browser or start an update check. Leaving by the back icon or the back
 * key returns result code 10 to the caller with the same "strUser" extra. Pressing Home broadcasts
 * "close" and shows the launcher, and coming back after that broadcasts "open".
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Update.UpdateManager;

/**
 * 关于我们
 */
public class MyVersionInfo extends Activity {
	private ImageView backMap=null;						//返回到地图
	private Button weiboButton=null;					//我的微博
	private Button netButton=null;						//打开网站
	private Button checkVersionButton=null;				//检查更新
	private TextView myIntroduction=null;
	private TextView versionTextView=null;
	/**
	 * Set only by the Home branch of onKeyDown and cleared in onRestart, so "open" is broadcast
	 * only after a return from Home, not after a return from the browser or another screen.
	 */
	private boolean isClickHome=false;					//是否点击过Home按钮
	public static final String CLOSE_GPRS="close";		//关闭GPRS
	/**
	 * Static, so it can be reached through the class without this instance; each onCreate replaces
	 * it with a new dialog bound to the current activity.
	 */
	public static ProgressDialog checkVersionProgressDialog=null;//检查版本进度调
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();								//设置线程策略
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);
		backMap=(ImageView)findViewById(R.id.backMap);	
		weiboButton=(Button)findViewById(R.id.weibo);
		netButton=(Button)findViewById(R.id.net);
		myIntroduction=(TextView)findViewById(R.id.introduction);
		versionTextView=(TextView) findViewById(R.id.versionTextView);	
		checkVersionButton=(Button) findViewById(R.id.checkVersionButton);
		String versionText=getString(R.string.version);			
		// No separator is added, so the version string follows the resource label directly.
		versionTextView.setText(versionText+GlobalVariables.VERSION);
		StringBuffer strContent=new StringBuffer();
		strContent.append(getString(R.string.aboutusContent2));
		strContent.append(getString(R.string.aboutusContent3));
		strContent.append(getString(R.string.aboutusContent4));
		strContent.append(getString(R.string.aboutusContent5));
		myIntroduction .setText(strContent);
		
		checkVersionProgressDialog=new ProgressDialog(MyVersionInfo.this);	//检查更新进度条	
		checkVersionProgressDialog.setMessage(getString(R.string.checking));
		checkVersionProgressDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the spinner with the back key while the check runs.
		checkVersionProgressDialog.setCancelable(true);
		
		//点击‘返回’图标	
				backMap.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent data=new Intent();
						data.putExtra("strUser", "version");
						// Result code 10 and the "strUser" extra match the back-key path, so the
						// caller gets the same result whichever way the user leaves.
						MyVersionInfo.this.setResult(10, data);
						finish();
					}
				});
				
				//点击‘新浪微博按钮’
				weiboButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String url="http://www.weibo.com/exampleuser";
						Intent weibo=new Intent(Intent.ACTION_VIEW);
						weibo.setData(Uri.parse(url));
						startActivity(weibo);
					}
				});
				
				//点击‘网站’按钮
				netButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String url="http://www.findfriend.example";
						Intent net=new Intent(Intent.ACTION_VIEW);
						net.setData(Uri.parse(url));
						startActivity(net);
					}
				});
				
				//检查版本
				checkVersionButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						checkVersionProgressDialog.show();
						// The dialog is shown before the check starts, and each click builds a new
						// UpdateManager bound to this activity.
						UpdateManager mUpdateManager = new UpdateManager(MyVersionInfo.this, true);
						mUpdateManager.checkUpdateInfo();
					}
				});
	}
	
	@Override
	public void onAttachedToWindow() {
		// Below SDK level 14 the window gets the keyguard-dialog type so that KEYCODE_HOME is
		// delivered to onKeyDown; at 14 and above the type is left unchanged.
		if (14 > MyMapActivity.versionSdk) {	//版本小于4.0
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);//允许Home键监听		
		}
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isClickHome) {
			isClickHome=false;
			Intent intent=new Intent();		//恢复GPRS
			intent.setAction("open");
			sendBroadcast(intent);		
		}
	}
	//处理回退键和Home键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finish the event still passes to super.onKeyDown, with the result already set.
		if (KeyEvent.KEYCODE_BACK==event.getKeyCode()) {	//点击了回退键
			Intent data=new Intent();
			data.putExtra("strUser", "version");
			this.setResult(10, data);
			finish();   
		}		
		// Broadcasts "close" first, then starts the launcher in a new task; isClickHome lets
		// onRestart send the matching "open".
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
