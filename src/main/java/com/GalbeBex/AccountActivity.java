/*
 * Shows and edits the signed-in user's account: onCreate reads the account and name from the
 * "contacts" preferences, fills the buttons, and loads the head image from a local file or,
 * failing that, from the server. Each button opens a sub-activity or dialog. A new head image goes
 * popup, then camera or gallery, then crop, then uploadTask, which posts the JPEG through
 * postToServer. On success it shows the image and saves it locally. Logout may first submit
 * footprints on a worker thread that races a 3-second timer. It then runs loginOutUser, which
 * resets shared state and broadcasts IS_LOGINOUT. The static sp and account are shared with the
 * static postToServer, so onCreate must run first.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountActivity extends Activity {
	private ImageView cancelAccount = null;
	private Button loginout = null, accountButton = null,nameButton = null,changePasswdButton = null,
			       setEmailButton = null,signatureButton = null,headButton = null;
	/**
	 * Static so the static postToServer can write the uploaded head file name; it stays null until
	 * onCreate assigns it.
	 */
	private static SharedPreferencesHelper sp;
	/**
	 * The "system" preferences hold the logout flags and the per-key value that decides whether
	 * footprints are submitted before logout.
	 */
	private SharedPreferencesHelper system;
	public static final String IS_LOGINOUT = "loginout";
	public static final String COLUMN_PASSWD = "passwd";
	public static final String COLUMN_USER = "user";	
	public static final String COLUMN_NAME = "name";	
	public static final String UPLOAD_TIME = "time";
	//联系人列表&群组列表
	List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
	public static boolean netWorkOK = true;
	public static final String CLOSE_GPRS = "close";
	public static final String COOKIE_MAIL = "mail";
	/**
	 * Both are static because postToServer writes them. The "head.png" default is replaced in
	 * onCreate by whatever is stored under the account key.
	 */
	private static String  strFileName = "head.png",account = "";
	
	private ImageView preImg = null;
	private Bitmap photo = null;
	/**
	 * photo and stream are set in onActivityResult before uploadTask starts, and stream is reused
	 * in onPostExecute to write the local copy.
	 */
	private ByteArrayOutputStream stream = null;
	/**
	 * Written by uploadTask on its worker thread and read back in onPostExecute.
	 */
	private boolean isSucess = false;
	private PopupWindow popupHeadWindow;
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * NONE has the value 0, which is also Activity.RESULT_CANCELED, so onActivityResult uses it to
	 * drop cancelled results.
	 */
	public static final int NONE = 0;
	public static final int PHOTOGRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 从相册中选图片
	public static final int PHOTORESULT = 3;// 结果
	/**
	 * Set when the home key is pressed and consumed by onRestart, which then broadcasts "open".
	 */
	private boolean isClickHome = false;
	private static String signatureText = null;
	private ProgressDialog waitProgressDialog = null;
	/**
	 * Message 0 is sent by the logout worker, the exception handler and the timer, so the wait
	 * dialog is closed on this handler's thread rather than on theirs.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:if(waitProgressDialog != null && waitProgressDialog.isShowing())
					   waitProgressDialog.cancel();
					break;
			default:
				break;
		}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		new ThreadPolicy(); //线程宽限	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);           
		setContentView(R.layout.account);
		initView();
		IntentFilter filter = new IntentFilter();	
		filter.addAction(IS_LOGINOUT);
	    // Paired with unregisterReceiver in onDestroy. The IS_LOGINOUT broadcast from loginOutUser
	    // also reaches this receiver and finishes the activity.
	    this.registerReceiver(broadReceiver, filter);
	    //加载本地数据
		sp = new SharedPreferencesHelper(AccountActivity.this, "contacts");
		system = new SharedPreferencesHelper(this,"system");
		// The COLUMN_NAME value is shown after the phone-account label, and COLUMN_USER after the
		// name label.
		account  = sp.getValue(COLUMN_NAME);
		String userName = sp.getValue(COLUMN_USER);	
		// The head image file name is keyed by the user's account.
		strFileName = sp.getValue(account);
		String phoneText = getString(R.string.telephoneaccount);
		String myNameText = getString(R.string.myname);
		String modifyPasswdText = getString(R.string.modifypasswd);
		signatureText = getString(R.string.signature);
		accountButton.setText(phoneText + account);
		nameButton.setText(myNameText + userName);
		accountButton.setTextColor(Color.GRAY);
		changePasswdButton.setText(modifyPasswdText);
		signatureButton.setText(signatureText + GlobalVariables.pst);
		//判断网络
		netWorkOK = CheckNetwork.isNetworkAvailable(this);
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setMessage(getString(R.string.wait));
		waitProgressDialog.setIndeterminate(false);
		waitProgressDialog.setCancelable(true);	
		//直接获取本地文件
		Bitmap bmp = null;
        // The folder depends on whether an SD card is present. decodeFile yields null when the
        // file is absent or undecodable, which sends control to the download branch.
        if(AsyncImageLoader.isHaveSdCard()){
        	 bmp = BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path + strFileName);
        }else{
			bmp = BitmapFactory.decodeFile(AsyncImageLoader.path + strFileName);
        }
		if(bmp != null){
			// Corners are rounded with radius 8, the same radius used after an upload or a
			// download.
			preImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bmp, 8));
		}else{
			if(netWorkOK)
			{
				// The URL joins four GlobalVariables parts with "/". upn is the head file name
				// that postToServer updates.
				String url = GlobalVariables.updns + "/" + GlobalVariables.upsd + "/" + GlobalVariables.uptd + "/" + GlobalVariables.upn;
				ImageDownloader downloader = new ImageDownloader();
	            downloader.download(url, preImg);
			}else{
				// Offline and no local file, so the shared placeholder bitmap is shown instead.
				preImg.setImageBitmap(MyMapActivity.stateImageGreen);
			}
		}
		//点击修改头像事件
		headButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The first call creates the popup. Later calls dismiss the existing one, which is
				// then shown again on the next line.
				getPopupHeadWindow();
				popupHeadWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);	
			}
		});
		//点击修改签名事件
		signatureButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//跳转到修改签名页面
				Intent intent = new Intent();
				intent.setClass(AccountActivity.this,SetSignature.class);
				// Request 13. onActivityResult refreshes the signature text only when SetSignature
				// returns result code 26.
				startActivityForResult(intent, 13);
			}
		});
		//点击修改姓名事件
		nameButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//跳转到修改姓名帐号密码页面
				Intent intent = new Intent();
				intent.setClass(AccountActivity.this,ModifyPasswd.class);
				Bundle extras = new Bundle(); 
				// The "key" extra selects which form ModifyPasswd shows; the password button below
				// passes "changePasswd" with the same request code 11.
				extras.putString("key", "changeName");
				intent.putExtras(extras);
				startActivityForResult(intent, 11);
			}
		});
		//点击修改密码事件
		changePasswdButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//跳转到修改设置信息页面
				Intent intent = new Intent();
				intent.setClass(AccountActivity.this,ModifyPasswd.class);
				Bundle extras = new Bundle(); 
				extras.putString("key", "changePasswd");
				intent.putExtras(extras);
				startActivityForResult(intent, 11);
			}
		});
		//点击关闭事件
		cancelAccount.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();					
				// Result code 6 with an empty intent, the same result the back key returns.
				setResult(6, data);					
				finish();		
			}
		});
		//点击设置邮箱事件
		setEmailButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//跳转到修改设置信息页面
				Intent intent = new Intent();
				intent.setClass(AccountActivity.this,SetPasswdProtectionActivity.class);
				// Request 12; onActivityResult has no branch of its own for it.
				startActivityForResult(intent, 12);
			}
		});
		//点击退出登录事件
		loginout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String logout = getString(R.string.loginout);
				String logoutText = getString(R.string.logouttext);
				String ensure = getString(R.string.confirm);
				String cancle = getString(R.string.cancel);
				new AlertDialog.Builder(AccountActivity.this)
				.setIcon(R.drawable.selectfriend)
				.setTitle(logout)
				.setMessage(logoutText)
				.setPositiveButton(ensure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								//提交足迹队列的数据
								String key = CheckUserInfo.getSystemTime(2);
								String timeString = system.getValue(key);
								if(timeString == null && GlobalVariables.isLogin){
									waitProgressDialog.show();
									// The worker submits footprints, logs out, then sends message
									// 0 so the handler closes the wait dialog on the main thread.
									// Whichever of worker, exception handler and timer comes first
									// logs out; the others find loggedOut set and do not.
									final AtomicBoolean loggedOut = new AtomicBoolean();
									final Thread thread = new Thread(new Runnable(){
										public void run() {
											SubmitFootprintRecord sfr = new SubmitFootprintRecord();
											sfr.init(AccountActivity.this);
											sfr.submitFootprintData();
											// getAndSet returns the old value, so only the first
											// of the three paths sees false and performs the
											// logout.
											if(loggedOut.getAndSet(true))
												return;
											loginOutUser();
											handler.sendEmptyMessage(0);
										}
									});
									thread.start();
									// If footprint submission throws, logout still happens here so
									// the wait dialog does not stay open.
									thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
										@Override
										public void uncaughtException(Thread t, Throwable e) {
											if(loggedOut.getAndSet(true))
												return;
											loginOutUser();
											handler.sendEmptyMessage(0);
										}
									});
									// The Timer runs on a daemon thread and fires once after 3000
									// ms. If the worker is still running and no path has logged
									// out, it interrupts the worker and logs out itself; otherwise
									// it does nothing.
									Timer mTimer = new Timer(true);
								    TimerTask timerTask = new TimerTask() {
								            @Override
								            public void run() {
								            	if(thread.isAlive() && !loggedOut.getAndSet(true)){
								            		thread.interrupt();
								            		loginOutUser();
								            		handler.sendEmptyMessage(0);
								            	}
								            }
								    };
								    mTimer.schedule(timerTask, 3000);
								}else{
									loginOutUser();
								}
							}
						})
				.setNegativeButton(cancle,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
						}).show();
			}
		});
	}

	/**
	 * Tears down the session in a fixed order. It stops the connection and track services, clears
	 * the pending image downloads, resets the login globals and friend lists, and persists the
	 * logout flags. It then drops the mail cookie, the head file entry and the HTTP cookies. Last,
	 * it broadcasts IS_LOGINOUT so listening activities finish, opens MyMapActivity and finishes
	 * this one.
	 */
	private void loginOutUser(){
		Intent intent = new Intent(AccountActivity.this,ConnectionService.class);
		stopService(intent);
		stopService(new Intent(AccountActivity.this,SubmitTrackService.class));
	 	if(!AsyncImageLoader.downList.isEmpty())
	 		AsyncImageLoader.downList.clear();
	 	GlobalVariables.setLogin(false); //置为未登录状态
	 	GlobalVariables.isLoginOut = true;
	 	GlobalVariables.pst = "";
	 	system.putValue(IS_LOGINOUT, "true");
	 	system.putValue("trackFirst", "true");
	 	sp.putValue(COOKIE_MAIL, "");
	 	// Emptying the value under the account key means the next onCreate finds no stored head
	 	// file name.
	 	sp.putValue(account, "");
	 	GlobalVariables.isClearData = true;
	 	GlobalVariables.setgfl("1"); //清空数据
	 	GlobalVariables.setifl("1"); //清空数据
	 	GlobalVariables.friendMapList.clear();
	 	FillList.friendList.clear();
	 	FillList.onlineList.clear();
	 	FillList.offlineList.clear();
		GlobalVariables.setLoginStatueGlobalVariables(false);
		MyMapActivity.lat = 0;
	 	system.putValue("user_id", null);
	 	// Setting the cookies to null makes later server requests start without the old session.
	 	HttpGetServerData.cookies = null; //放弃session
 		Intent intentBroadcast = new Intent();  
 		intentBroadcast.setAction(IS_LOGINOUT);  
 		// Goes to every receiver registered for IS_LOGINOUT, including this activity's
 		// broadReceiver.
 		sendBroadcast(intentBroadcast);
		Intent intent1 = new Intent();
		intent1.setClass(AccountActivity.this, MyMapActivity.class);
		startActivity(intent1);
		finish();
	}
	
	//弹出头像选择窗口
	private void getPopupHeadWindow() {
		if (popupHeadWindow != null) {
			popupHeadWindow.dismiss();
		} else {
			initPopupHeadWindow();
		}
	}
	//初始化头像选择窗口
	protected void initPopupHeadWindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.popupnotitledialog, null, false);
		// 创建PopupWindow实例,宽度和高度均为LayoutParams.MATCH_PARENT
		popupHeadWindow = new PopupWindow(popupWindow_view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
		// A background drawable is set so the PopupWindow can be dismissed by touches outside it
		// and by the back key.
		popupHeadWindow.setBackgroundDrawable(new BitmapDrawable());

		// 自定义view添加触摸事件
		Button photoButton = (Button) popupWindow_view.findViewById(R.id.photoButton);
		Button imgButton = (Button) popupWindow_view.findViewById(R.id.imgButton);
		Button cancelButton = (Button) popupWindow_view.findViewById(R.id.cancelButton);	
		photoButton.setText(getString(R.string.photo));
		imgButton.setText(getString(R.string.fromimg));
		cancelButton.setText(getString(R.string.cancel));
		// Each button dismisses the popup before acting, so it never stays open behind the camera
		// or the gallery.
		photoButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				popupHeadWindow.dismiss();
				//跳转到拍照页面
				Intent intentPhotograph = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to temp.jpg, the same path onActivityResult reads for
				// PHOTOGRAPH.
				intentPhotograph.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
				startActivityForResult(intentPhotograph, PHOTOGRAPH);
			}
		});
		imgButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupHeadWindow.dismiss();
				//跳转到相冊页面
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
				intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				startActivityForResult(intentFromGallery, PHOTOZOOM);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupHeadWindow.dismiss();

			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled camera, gallery or crop screens return code 0 and are ignored.
		if (resultCode == NONE)
			return;
		// 处理拍照
		if (PHOTOGRAPH == requestCode) {	
			// Handled before the null check on data because it reads the photo from temp.jpg
			// rather than from the returned intent. Its crop result comes back later as
			// PHOTORESULT.
			File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));				
		}
		if (data == null)
			return;
		// 处理从相册中选择图片
		if (PHOTOZOOM == requestCode) {
			Uri uri = data.getData();
			// The gallery returns the picked image's URI, which is passed straight to the crop
			// step.
			startPhotoZoom(uri);
		}
		// 处理结果
		if (PHOTORESULT == requestCode) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The crop intent was sent with return-data true, so the cropped bitmap arrives
				// under the "data" extra.
				photo = extras.getParcelable("data");
				stream = new ByteArrayOutputStream();
				uploadTask uT = new uploadTask();
				// From API 11 the task runs on the thread-pool executor so it can run beside other
				// AsyncTasks; older versions use plain execute.
				if (11 <= Build.VERSION.SDK_INT) {
					uT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					uT.execute("");
				}
			}
		}
		// 26 is the result code SetSignature returns after a change. The new text is read from
		// GlobalVariables.pst.
		if(13 == requestCode && 26 == resultCode){
			//修改签名回调
			signatureButton.setText(signatureText + GlobalVariables.pst);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Crops 1:1 to a 64 x 64 bitmap returned inline; the result comes back as PHOTORESULT.
	 */
	public void startPhotoZoom(Uri uri) {
		// The outputs are set to 64 and 64 with return-data true, so a small bitmap comes back in
		// the result intent instead of a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		int width = 64,height = 64;
		intent.putExtra("outputX", width); 
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESULT);
	}

	
	/**
	 * Parses the upload reply as comma-separated fields. Example: "0,abc,new.png" splits into 3
	 * parts; the first is "0" and 3 > 2, so strFileName and upn become "new.png", uptd becomes
	 * "abc", and the method returns true. "0,abc" also returns true but stores nothing. "1,x"
	 * returns false, and so does a reply with no comma.
	 */
	public static boolean postToServer(String url,InputStream stream) throws IOException{
		boolean isSucess = true;
	    String result = UploadImage.uploadImage(url,stream,0);
	    if(result.contains(",")){
	    	String [] array = result.split(",");
	    	int len = array.length;
	    	// A reply of just "," splits into zero elements, because split drops trailing empty
	    	// strings, so it takes the false branch here.
	    	if(len > 0){
	    		String strRet = array[0];
		    	if("0".equals(strRet)){
		    		if(2 < len){
		    			strFileName = array[2];
		    			// The head file name is stored under the user's account as key, the same key
		    			// onCreate reads and loginOutUser clears. It uses the static sp, so
		    			// onCreate must have run first.
		    			sp.putValue(account, strFileName);
		    			GlobalVariables.uptd = array[1];
		    			GlobalVariables.upn = strFileName;
		    		}    		
		    	}else{
		    		isSucess = false;
		    	}    	
	    	}else{
	    		isSucess = false;
	    	}   	    	
	    }else{
    		isSucess = false;
    	}  
		return isSucess;
	}
	/**
	 *  
	 * @描述: IO头像图片任务保存图片
	 */
	public class uploadTask extends AsyncTask<String, Integer, String> {	
		@Override
		protected String doInBackground(String... params) {
			// JPEG at quality 100 into the stream created in onActivityResult; the same bytes feed
			// the upload and, after success, the local file.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			InputStream is = new ByteArrayInputStream(stream.toByteArray());
			String url = GlobalVariables.updns + "/" + "FindFriend1/upload_image_2_62.php";			
			try {
				// IOException from the upload counts as a failure, so onPostExecute shows the
				// failure toast.
				isSucess = postToServer(url,is);
			} catch (IOException e) {
				isSucess = false;
				e.printStackTrace();
			}			
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {

		}
		@Override
		protected void onPostExecute(String result) {	
			// On success the rounded image is shown and "refreshLocation" is broadcast. The JPEG
			// is written under GlobalVariables.upn, which postToServer has just updated.
			if(isSucess){				
				preImg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(photo, 8));
				Intent intent = new Intent();
	        	intent.setAction("refreshLocation");
				sendBroadcast(intent);
				InputStream sbs = new ByteArrayInputStream(stream.toByteArray());
				try {
					AsyncImageLoader.writeFile(CheckUserInfo.toBytes(sbs), GlobalVariables.upn);
					sbs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Cleared here, while onActivityResult makes a new stream for each crop result.
				stream = null;
			}else{
				ShowDialog.toastContent(AccountActivity.this,getString(R.string.upfail));
			}	
		}	
	}
	/**
	*
	 * @描述：异步加载控制图片
	 */
	public class ImageDownloader {
		public void download(String url, ImageView imageView) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
			// The same executor choice as the upload: the thread pool from API 11, plain execute
			// before.
			if(11 <= Build.VERSION.SDK_INT){
		      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}else{;		      
			  task.execute(url);
			}
		}
	}
	/***
	 * 下载图片
	 */
	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String strUrl;
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * The placeholder is shown as soon as the task is built, before the download starts. A
		 * WeakReference keeps the task from holding on to the view.
		 */
		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			ImageView myImageView = imageViewReference.get();
			myImageView.setImageBitmap(MyMapActivity.stateImageGreen);
		}
		/**
		 * The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute()
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			strUrl = params[0];
			return AsyncImageLoader.loadImageFromUrl(strUrl, true,"no");
		}
		/**
		 * 异步执行完毕后
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task is treated as a failed download and gets the placeholder.
			if (isCancelled()) {
				bitmap = null;
			}
			if (bitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The downloaded image is re-encoded as JPEG at quality 75 and written under
				// GlobalVariables.upn before it is displayed.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				InputStream sbs = new ByteArrayInputStream(baos.toByteArray());			
				try {
					AsyncImageLoader.writeFile(CheckUserInfo.toBytes(sbs), GlobalVariables.upn);
			    } catch (IOException e) {
				  e.printStackTrace();
			    } 
				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 8));
					}
				}
			}else{
				ImageView imageView = imageViewReference.get();
				imageView.setImageBitmap(MyMapActivity.stateImageGreen);
			}
		}
	}
	/*
	 * 注销广播
	 */
	protected BroadcastReceiver broadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Finishes this activity when any component, including loginOutUser, broadcasts
			// IS_LOGINOUT.
			if (action.equals(IS_LOGINOUT)) {
				AccountActivity.this.finish();
			}
		}
	};
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadReceiver);
		super.onDestroy();
	}
	@Override
	public void onAttachedToWindow() {
		//如果SDK小于14
		if(14 > MyMapActivity.versionSdk){
			// The window type is changed only when MyMapActivity.versionSdk is below 14, and
			// before the window attaches.
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Pairs with the home-key branch of onKeyDown: after "close" was sent on leaving, "open"
		// is sent on coming back.
		if(isClickHome){
		    isClickHome = false;
		    Intent intent = new Intent();  
			intent.setAction("open");  
			sendBroadcast(intent);
		}	
	}
	// 增加回退事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result 6, as the close icon does. The event still goes on to
		// super.onKeyDown.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent data = new Intent();
			setResult(6, data);
			finish();
		}
		
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// The flag is set, CLOSE_GPRS is broadcast and the home screen is started; onRestart
			// later clears the flag and sends "open".
			isClickHome = true;
		    Intent intent = new Intent();  
			intent.setAction(CLOSE_GPRS);  
			sendBroadcast(intent);
			Intent i = new Intent ( Intent.ACTION_MAIN ) ; 
			i.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
			i.addCategory ( Intent.CATEGORY_HOME );
			startActivity ( i ) ;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 初始化控件
	public void initView() {
		// Must run after setContentView and before onCreate sets text and listeners on these
		// views.
		cancelAccount = (ImageView) findViewById(R.id.cancelAccount);
		loginout = (Button) findViewById(R.id.loginoutButton);
		accountButton = (Button)findViewById(R.id.accountButton);
		nameButton = (Button)findViewById(R.id.nameButton);
		changePasswdButton = (Button)findViewById(R.id.changePasswdButton);
		setEmailButton = (Button)findViewById(R.id.setEmailButton);
		preImg = (ImageView) findViewById(R.id.userHeadImg);
		headButton = (Button)findViewById(R.id.headButton);
		signatureButton = (Button)findViewById(R.id.signatureButton);
	}	
}
