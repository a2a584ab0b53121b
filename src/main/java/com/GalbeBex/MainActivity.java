/*
 * Runs the splash screen and decides whether to show a five-page picture intro before opening
 * MyMapActivity. Only when the language string is zh_CN or zh_TW does it read the revision stored
 * in the "system" preferences and compare it with the installed versionName. A first run or a
 * newer version shows the intro and stores the new revision; every other case calls start(1). The
 * intro's Gallery gets its pages from ImageAdapter, which decodes down-sampled bitmaps through
 * getBitmap and keeps them in a soft-reference cache. start schedules the switch to MyMapActivity
 * and opens, then closes, the database once.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MainActivity extends Activity {
	 private DBManager dbHelper = null;
	/**
	 * Defaults to 2.0 and is replaced by the installed versionName only in the zh_CN and zh_TW
	 * branch of onCreate.
	 */
	public static String REVISION_VALUE = "2.0";
	private static String REVISION = "revision";
	private static SharedPreferencesHelper system = null;
	/**
	 * Delay in milliseconds before MyMapActivity opens; start(0) lowers it to 1000, and otherwise
	 * 3000 is used.
	 */
	private  int nWelcomeScreenDisplay =  3000;      //最后停留的时间设置
	private RelativeLayout myRelativeLayout = null;
	private Button myTagButton1 = null;
	private Button myTagButton2 = null;
	private Button myTagButton3 = null;
	private Button myTagButton4 = null;
	private Button myTagButton5 = null;
	private Button actionButton = null;
	/////galley init start/////////////////////////////////////////////
	private int GALLERY_LENGTH = 5;
	/**
	 * True when the intro should be shown; any language other than zh_CN or zh_TW leaves it false.
	 */
	private boolean isLoading = false;
	private Gallery gallery = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Keyed by gallery position 0 to 4. Soft references let the collector free a bitmap under
	 * memory pressure, after which getBitmap decodes it again.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> cache = new HashMap<Integer, SoftReference<Bitmap>>();
	/////galley init end/////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.splash);   //展示的欢迎Activity
		String strLanguage =  getString(R.string.language);
		if("zh_CN".equals(strLanguage)||"zh_TW".equals(strLanguage))
		{
			try {
				REVISION_VALUE = getPackageManager().getPackageInfo("com.GalbeBex", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			system  = new SharedPreferencesHelper(this, "system");  //Prefs File
			String value = system.getValue(REVISION);
			if(null!=value){
				// Revisions are compared number by number only when both contain a dot; for
				// example, stored "2.9" against installed "2.10" shows the intro.
				if((value.contains("."))&&(REVISION_VALUE.contains("."))){
					String[] old_revision = value.split("\\.");
					String[] new_revision = REVISION_VALUE.split("\\.");
					int compare = 0;
					// Missing parts count as 0: stored "2.1" against installed "2.1.3" compares
					// 2=2, then 1=1, then 0<3, giving a negative result. A non-numeric part makes
					// Integer.parseInt throw NumberFormatException, which nothing here catches.
					for (int i = 0; compare == 0 && i < Math.max(old_revision.length, new_revision.length); i++)
						compare = Integer.compare(i < old_revision.length ? Integer.parseInt(old_revision[i]) : 0,
								i < new_revision.length ? Integer.parseInt(new_revision[i]) : 0);
					// An equal or older installed revision skips the intro and leaves the stored
					// value unchanged.
					if(compare < 0){
						isLoading = true;
						system.putValue(REVISION, REVISION_VALUE);
					}else{
						isLoading = false;
					}
				}else{
					// If either revision lacks a dot, no comparison is made and the intro is
					// skipped.
					isLoading = false;	
				}
			}else{
				// No stored revision means a first launch, so the intro is shown and the current
				// revision is saved.
				isLoading = true;
				system.putValue(REVISION, REVISION_VALUE);
			}
		}
		if(isLoading){
			// The same two drawables are shared by all five tag buttons; they are final so the
			// selection listener can use them.
			final Drawable drawableBlue = new GradientDrawable();
			final Drawable drawableGRAY = new GradientDrawable();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screen size is read only on this path; getBitmap divides the image size by it when
			// picking a sample size.
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			myRelativeLayout = (RelativeLayout)findViewById(R.id.tagLayout);
			myRelativeLayout.setVisibility(View.VISIBLE);
			myTagButton1= (Button)findViewById(R.id.tagButton1);
			myTagButton2 = (Button)findViewById(R.id.tagButton2);
			myTagButton3 = (Button)findViewById(R.id.tagButton3);
			myTagButton4= (Button)findViewById(R.id.tagButton4);
			myTagButton5= (Button)findViewById(R.id.tagButton5);
			actionButton = (Button)findViewById(R.id.actionButton);
			((GradientDrawable) drawableBlue).setColor(Color.parseColor("#024786"));
			((GradientDrawable) drawableBlue).setCornerRadius(3);
			((GradientDrawable) drawableGRAY).setColor(Color.GRAY);
			((GradientDrawable) drawableGRAY).setCornerRadius(3);	
			gallery = (Gallery) findViewById(R.id.myGallery);
			gallery.setVisibility(View.VISIBLE);
			gallery.setAdapter(new ImageAdapter(this));
		    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					gallery.setUnselectedAlpha((float) 1.1);	
				
					// Each page paints its matching tag button blue and the rest gray. The action
					// button shows only on the last page, position 4.
					switch (position) {
					case 0:
						actionButton.setVisibility(View.GONE);
						myTagButton1.setBackgroundDrawable(drawableBlue);
						myTagButton2.setBackgroundDrawable(drawableGRAY);
						myTagButton3.setBackgroundDrawable(drawableGRAY);
						myTagButton4.setBackgroundDrawable(drawableGRAY);
						myTagButton5.setBackgroundDrawable(drawableGRAY);						
						break;
					case 1:
						actionButton.setVisibility(View.GONE);
						myTagButton1.setBackgroundDrawable(drawableGRAY);
						myTagButton2.setBackgroundDrawable(drawableBlue);
						myTagButton3.setBackgroundDrawable(drawableGRAY);
						myTagButton4.setBackgroundDrawable(drawableGRAY);
						myTagButton5.setBackgroundDrawable(drawableGRAY);					
						break;
					case 2:
						actionButton.setVisibility(View.GONE);
						myTagButton1.setBackgroundDrawable(drawableGRAY);
						myTagButton2.setBackgroundDrawable(drawableGRAY);
						myTagButton3.setBackgroundDrawable(drawableBlue);
						myTagButton4.setBackgroundDrawable(drawableGRAY);
						myTagButton5.setBackgroundDrawable(drawableGRAY);						
						break;
					case 3:
						actionButton.setVisibility(View.GONE);
						myTagButton1.setBackgroundDrawable(drawableGRAY);
						myTagButton2.setBackgroundDrawable(drawableGRAY);
						myTagButton3.setBackgroundDrawable(drawableGRAY);
						myTagButton4.setBackgroundDrawable(drawableBlue);
						myTagButton5.setBackgroundDrawable(drawableGRAY);						
						break;
					case 4:
						actionButton.setVisibility(View.VISIBLE);
						// A new listener is attached every time page 4 is selected. A click hides
						// the button and starts the map after the shorter 1000 ms delay.
						actionButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								actionButton.setVisibility(View.GONE);
								start(0);
							}
						});
						myTagButton1.setBackgroundDrawable(drawableGRAY);
						myTagButton2.setBackgroundDrawable(drawableGRAY);
						myTagButton3.setBackgroundDrawable(drawableGRAY);
						myTagButton4.setBackgroundDrawable(drawableGRAY);
						myTagButton5.setBackgroundDrawable(drawableBlue);						
						break;						
					default:
						break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});				
		}else{
			// With no intro, the map opens after the default 3000 ms.
			start(1);
		}

	}

	/**
	 * 按钮监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// The back key asks for confirmation instead of finishing; returning true below keeps
			// the default back handling from running.
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.friendtip))
			.setMessage(getString(R.string.surequit))
			.setIcon(R.drawable.selectfriend)
			.setPositiveButton(getString(R.string.quit), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int whichButton) {
					arg0.dismiss();
			        // Quitting calls restartPackage for this package, then ends the process with
			        // System.exit.
			        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
			        String packageName = getPackageName();
			        am.restartPackage(packageName);    
			        System.exit(0);
				}
			}).setNegativeButton(getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int whichButton) {
					arg0.dismiss();
				}
			}).show();	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}		
	 /**
     * 图片适配器
     */
    public class ImageAdapter extends BaseAdapter {
        private Context myContext;

        public ImageAdapter(Context context) {
            myContext = context;
        }

        /** 返回图片数组的大小 */
        public int getCount() {
            // Five pages, matching the five cases in getBitmap and in the selection switch.
            return GALLERY_LENGTH;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /** 重写方法，每次返回一个ImageView实例，用于展示图片 */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on each call and convertView is not reused; bitmap reuse
            // comes from the cache in getBitmap.
            ImageView image = new ImageView(myContext);
            Bitmap bitmap = getBitmap(position,myContext);
    		if (bitmap != null) {   	
    			image.setScaleType(ImageView.ScaleType.FIT_XY);
    			image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
    					ViewGroup.LayoutParams.FILL_PARENT));
    			image.setImageBitmap(bitmap);
            }
            return image;
        }
    }
    /** 获取Bitmap资源 */
	private Bitmap getBitmap(int position,Context mycontext) {

		/////cache bitmap////////////////////////////////
		Bitmap bitmap = null;
		if (cache.containsKey(position)) {
			SoftReference<Bitmap> softReference = cache.get(position);
			// If the key is present but its reference was cleared, the method falls through and
			// decodes again.
			bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass decodes only the dimensions into outWidth and outHeight, not the pixels.
		opts.inJustDecodeBounds = true;
		InputStream is = null;
		// Positions outside 0 to 4 leave is null, so the pixel decode below is skipped, nothing is
		// cached and null is returned.
		switch (position) {
		case 0:
			is = getResources().openRawResource(R.drawable.bg_image1);
			break;
		case 1:
			is = getResources().openRawResource(R.drawable.bg_image2);
			break;
		case 2:
			is = getResources().openRawResource(R.drawable.bg_image3);
			break;
		case 3:
			is = getResources().openRawResource(R.drawable.bg_image4);
			break;
		case 4:
			is = getResources().openRawResource(R.drawable.bg_image5);
			break;			
		default:
			break;
		}
		BitmapFactory.decodeStream(is, null, opts);
        int imgWidth = opts.outWidth;
        int imgHeight = opts.outHeight;
        // Integer division, with ties going to scaleX. A 1440x2560 image on a 720x1280 screen
        // gives scaleX 2 and scaleY 2, so scale 2. A 1000x1500 image gives 1 and 1. An image
        // smaller than the screen gives 0 and 0, and scale stays 1.
        int scaleX = imgWidth/screenWidth;
        int scaleY = imgHeight/screenHeight;
        int scale = 1;
		if (scaleX>=scaleY&&scaleX>=1) {
			scale = scaleX;
		}
		if (scaleY>scaleX&&scaleY>=1) {
			scale = scaleY;
		}
		opts.inJustDecodeBounds = false;
		// The second pass decodes the pixels, sub-sampled by scale, in ARGB_8888.
		opts.inSampleSize = scale;
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (is!= null) {
			try {
				// The bounds pass read the stream; the resource's stream goes back to its start.
				is.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			// A null decode result is still cached; its empty reference just causes a fresh decode
			// on the next call.
			cache.put(position,new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}	
	
    @Override
	protected void onDestroy() {
    	super.onDestroy();
		if (!cache.isEmpty()) {
			cache.clear();
			cache = null;
		}
	}    
	public void start(int intAnimation){
		if(intAnimation==0){
			// Any value other than 0 keeps the current delay, which is 3000 ms unless an earlier
			// start(0) changed it.
			nWelcomeScreenDisplay = 1000;
		}
		// The Handler is created on the calling thread. After the delay it opens MyMapActivity and
		// finishes this splash, so back does not return to it.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				Intent mainIntent = new Intent(MainActivity.this, 
						MyMapActivity.class);  //从欢迎Activity到实际的Activity
				MainActivity.this.startActivity(mainIntent);
				MainActivity.this.finish();
			}
		}, nWelcomeScreenDisplay);
		// Runs right after scheduling, before the delayed switch fires, and opens and closes the
		// database once.
		dbHelper = new DBManager(this);
		dbHelper.openDatabase();
		dbHelper.closeDatabase();
	}    
}
