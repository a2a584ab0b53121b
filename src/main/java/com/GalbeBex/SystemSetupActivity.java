/*
 * A settings screen that loads the voice, shake, GPS-interval and distance-unit choices from a
 * SharedPreferencesHelper named "system", shows them on toggles and checkboxes, and writes each
 * change back as soon as the user makes it. The five GPS checkboxes act as one single-choice
 * group, and meter/feet act as a pair. A tap on a row layout (ClickEvent) and a tap on the
 * checkbox itself (CheckedChange) lead to the same updates. The back button and the back key both
 * finish with result code 5. The Home key broadcasts "close", and the next onRestart broadcasts
 * "open".
 */
package com.GalbeBex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

public class SystemSetupActivity extends Activity {
	/**
	 * Preference keys that other classes can read; the unit setting uses the literal key "feet"
	 * instead.
	 */
	public static final String SETUP_GPSTIME = "gps_time";
	public static final String OPEN_VOICE = "voice";
	public static final String OPEN_SHAKE = "shake";
	private ImageView btnBack = null;
	private ToggleButton tbVoice = null;
	private ToggleButton tbShake = null;
	private CheckBox gpscbx1,gpscbx2,gpscbx3,gpscbx4,gpscbx5;
	private CheckBox meterBx, feetBx;
	private RelativeLayout gpsLayout1, gpsLayout2, gpsLayout3, gpsLayout4, gpsLayout5;
	private RelativeLayout meterLayout = null;
	private RelativeLayout feetLayout = null;
	private RelativeLayout voiceLayout = null;
	private RelativeLayout shakeLayout = null;
	/**
	 * Assigned in onCreate before any listener is attached, so every handler below can write
	 * through it.
	 */
	private SharedPreferencesHelper system;
	/**
	 * Stored values read in onCreate; the click handlers keep strGpsTime equal to the last
	 * interval written.
	 */
	private String strVoice="", strShake="", strGpsTime="",strFeet="";
	/**
	 * Set when the Home key is pressed and cleared by the next onRestart, so "open" is broadcast
	 * once per Home press.
	 */
	private boolean isClickHome = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, because Android rejects the
		// request once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                	WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.systemsetup);
		
		// Must run after setContentView and before the listeners below, or the view fields would
		// still be null.
		initView();
		//读取系统设置各项的值
		system = new SharedPreferencesHelper(SystemSetupActivity.this, "system");
		strVoice = system.getValue(OPEN_VOICE);
		strShake = system.getValue(OPEN_SHAKE);
		strGpsTime = system.getValue(SETUP_GPSTIME);
		strFeet = system.getValue("feet");
		
		// Only the exact string "false" selects meters; null or any other value selects feet, so
		// feet is the default.
		if("false".equals(strFeet)){
			feetBx.setChecked(false);
			meterBx.setChecked(true);
		}else{
			feetBx.setChecked(true);
			meterBx.setChecked(false);
		}
		// A null or "time_0" value picks the first box. Any value not matched here, such as
		// "time_30" or "time_20", falls through to the fifth box.
		if(strGpsTime == null || "time_0".equals(strGpsTime)){
			gpscbx1.setChecked(true);
			gpscbx2.setChecked(false);
			gpscbx3.setChecked(false);
			gpscbx4.setChecked(false);
			gpscbx5.setChecked(false);
		}else if("time_5".equals(strGpsTime)){
			gpscbx1.setChecked(false);
			gpscbx2.setChecked(true);
			gpscbx3.setChecked(false);
			gpscbx4.setChecked(false);
			gpscbx5.setChecked(false);
		}else if("time_10".equals(strGpsTime)){
			gpscbx1.setChecked(false);
			gpscbx2.setChecked(false);
			gpscbx3.setChecked(true);
			gpscbx4.setChecked(false);
			gpscbx5.setChecked(false);
		}else if("time_15".equals(strGpsTime)){
			gpscbx1.setChecked(false);
			gpscbx2.setChecked(false);
			gpscbx3.setChecked(false);
			gpscbx4.setChecked(true);
			gpscbx5.setChecked(false);
		}else{
			gpscbx1.setChecked(false);
			gpscbx2.setChecked(false);
			gpscbx3.setChecked(false);
			gpscbx4.setChecked(false);
			gpscbx5.setChecked(true);
		}
		// A null value turns voice on, so it defaults to enabled; any other string except "true"
		// turns it off.
		if("true".equals(strVoice) || strVoice == null){
			tbVoice.setChecked(true);
		}else{
			tbVoice.setChecked(false);
		}
		if("true".equals(strShake) || strShake == null){
			tbShake.setChecked(true);
		}else{
			tbShake.setChecked(false);
		}
		
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent data = new Intent();
				// Returns result code 5 with an empty Intent, the same as the back-key path in
				// onKeyDown.
				SystemSetupActivity.this.setResult(5, data);
				SystemSetupActivity.this.finish();
			}
        });
		
		// A row tap flips the toggle. setChecked also fires the listener attached below, which
		// stores the same value again.
		voiceLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(tbVoice.isChecked()){ 
					tbVoice.setChecked(false);
					system.putValue(OPEN_VOICE, "false");
				}else{
					tbVoice.setChecked(true);
					system.putValue(OPEN_VOICE, "true");
				}
			}
        });
		shakeLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(tbShake.isChecked()){ 
					tbShake.setChecked(false);
					system.putValue(OPEN_SHAKE, "false");
				}else{
					tbShake.setChecked(true);
					system.putValue(OPEN_SHAKE, "true");
				}
			}
        });
		// Handles taps on the toggle itself. It is attached after the initial setChecked calls
		// above, so loading the screen writes nothing back.
		tbVoice.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					system.putValue(OPEN_VOICE, "true");
				}else{
					system.putValue(OPEN_VOICE, "false");
				}
			}
        });
		tbShake.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					system.putValue(OPEN_SHAKE, "true");
				}else{
					system.putValue(OPEN_SHAKE, "false");
				}
			}
        });
		
		// Rows use ClickEvent and the checkboxes use CheckedChange; both switch on the view id, so
		// each view must be registered with the matching class.
		gpsLayout1.setOnClickListener(new ClickEvent());
		gpsLayout2.setOnClickListener(new ClickEvent());
		gpsLayout3.setOnClickListener(new ClickEvent());
		gpsLayout4.setOnClickListener(new ClickEvent());
		gpsLayout5.setOnClickListener(new ClickEvent());
		gpscbx1.setOnClickListener(new CheckedChange());
		gpscbx2.setOnClickListener(new CheckedChange());
		gpscbx3.setOnClickListener(new CheckedChange());
		gpscbx4.setOnClickListener(new CheckedChange());
		gpscbx5.setOnClickListener(new CheckedChange());
		
		meterBx.setOnClickListener(new CheckedChange());
		feetBx.setOnClickListener(new CheckedChange());
		meterLayout.setOnClickListener(new ClickEvent());
		feetLayout.setOnClickListener(new ClickEvent());
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	public void onAttachedToWindow(){
		// For SDK levels below 14, as read from MyMapActivity.versionSdk, the window type is
		// changed before super runs, so the type is already in place when the window attaches.
		if(14 > MyMapActivity.versionSdk){
    		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
    	}
    	super.onAttachedToWindow();
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only after a Home press recorded by onKeyDown; clearing the flag first stops later
		// restarts from broadcasting again.
		if(isClickHome){
			isClickHome = false;
			Intent intent = new Intent(); 
	        intent.setAction("open");
	        sendBroadcast(intent);
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with result 5 but does not return early, so the key still reaches
		// super.onKeyDown below.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
			Intent data = new Intent();
			SystemSetupActivity.this.setResult(5, data);
			SystemSetupActivity.this.finish();
		}
		// Records the press, broadcasts "close", then starts the home screen in a new task itself.
		if(keyCode == KeyEvent.KEYCODE_HOME){
			isClickHome = true;
			Intent intent = new Intent(); 
	        intent.setAction("close");
	        sendBroadcast(intent);
			
			Intent i=new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Binds every view field by id; findViewById only finds them once the systemsetup layout is
	 * set.
	 */
	public void initView() {
		btnBack = (ImageView) findViewById(R.id.cancelSystemSetup);
		tbVoice = (ToggleButton) findViewById(R.id.voiceToggle);
		tbShake = (ToggleButton) findViewById(R.id.shakeToggle);
		gpscbx1 = (CheckBox)findViewById(R.id.gpsCheckBox1);
		gpscbx2 = (CheckBox)findViewById(R.id.gpsCheckBox2);
		gpscbx3 = (CheckBox)findViewById(R.id.gpsCheckBox3);
		gpscbx4 = (CheckBox)findViewById(R.id.gpsCheckBox4);
		gpscbx5 = (CheckBox)findViewById(R.id.gpsCheckBox5);
		meterBx = (CheckBox)findViewById(R.id.meterCheckBox);
		feetBx = (CheckBox)findViewById(R.id.feetCheckBox);
		gpsLayout1 = (RelativeLayout)findViewById(R.id.gpsLayout1);
		gpsLayout2 = (RelativeLayout)findViewById(R.id.gpsLayout2);
		gpsLayout3 = (RelativeLayout)findViewById(R.id.gpsLayout3);
		gpsLayout4 = (RelativeLayout)findViewById(R.id.gpsLayout4);
		gpsLayout5 = (RelativeLayout)findViewById(R.id.gpsLayout5);
		voiceLayout = (RelativeLayout)findViewById(R.id.voiceLayout);
		shakeLayout = (RelativeLayout)findViewById(R.id.shakeLayout);
		meterLayout = (RelativeLayout)findViewById(R.id.meterLayout);
		feetLayout = (RelativeLayout)findViewById(R.id.feetLayout);
	}
	
	/**
	 * Row taps. Each GPS case checks one box, clears the other four, and stores the matching
	 * value; for example, gpsLayout4 checks box 4 and stores "time_15".
	 */
	private class ClickEvent implements View.OnClickListener {  
        public void onClick(View v) {  
            switch (v.getId()) {  
               case R.id.gpsLayout1:
            	   gpscbx1.setChecked(true);
            	   gpscbx2.setChecked(false);
            	   gpscbx3.setChecked(false);
            	   gpscbx4.setChecked(false);
            	   gpscbx5.setChecked(false);
            	   strGpsTime = "time_0";
              	   system.putValue(SETUP_GPSTIME, "time_0");
            	   break;
               case R.id.gpsLayout2:
            	   gpscbx1.setChecked(false);
            	   gpscbx2.setChecked(true);
            	   gpscbx3.setChecked(false);
            	   gpscbx4.setChecked(false);
            	   gpscbx5.setChecked(false);
            	   strGpsTime = "time_5";
              	   system.putValue(SETUP_GPSTIME, "time_5");
            	   break;
               case R.id.gpsLayout3:
            	   gpscbx1.setChecked(false);
            	   gpscbx2.setChecked(false);
            	   gpscbx3.setChecked(true);
            	   gpscbx4.setChecked(false);
            	   gpscbx5.setChecked(false);
            	   strGpsTime = "time_10";
              	   system.putValue(SETUP_GPSTIME, "time_10");
            	   break;
               case R.id.gpsLayout4:
            	   gpscbx1.setChecked(false);
            	   gpscbx2.setChecked(false);
            	   gpscbx3.setChecked(false);
            	   gpscbx4.setChecked(true);
            	   gpscbx5.setChecked(false);
            	   strGpsTime = "time_15";
                   system.putValue(SETUP_GPSTIME, "time_15");
            	   break;
               case R.id.gpsLayout5:
            	   gpscbx1.setChecked(false);
            	   gpscbx2.setChecked(false);
            	   gpscbx3.setChecked(false);
            	   gpscbx4.setChecked(false);
            	   gpscbx5.setChecked(true);
            	   // The fifth choice stores "time_30", which onCreate reaches through its final
            	   // else branch.
            	   strGpsTime = "time_30";
              	   system.putValue(SETUP_GPSTIME, "time_30");
            	   break;
               // Meters is stored as "feet" = "false", the one value onCreate reads as meters.
               case R.id.meterLayout:
            	   meterBx.setChecked(true);
            	   feetBx.setChecked(false);
            	   system.putValue("feet", "false");
            	   break;
               case R.id.feetLayout:
            	   meterBx.setChecked(false);
            	   feetBx.setChecked(true);
            	   system.putValue("feet", "true");
            	   break;
            }  
        }  
   } 
   /**
    * Taps on the checkboxes themselves. A CheckBox has already flipped its own state when onClick
    * runs, so the explicit setChecked(true) re-checks a box the user tapped while it was already
    * checked, keeping one choice always selected.
    */
   private class CheckedChange implements View.OnClickListener {  
       public void onClick(View v) {  
           switch (v.getId()) {  
              case R.id.gpsCheckBox1:
           	       gpscbx1.setChecked(true);
           	       gpscbx2.setChecked(false);
           	       gpscbx3.setChecked(false);
           	       gpscbx4.setChecked(false);
           	       gpscbx5.setChecked(false);
           	       strGpsTime = "time_0";
             	   system.putValue(SETUP_GPSTIME, "time_0");
           	       break;
              case R.id.gpsCheckBox2:
           	       gpscbx1.setChecked(false);
           	       gpscbx2.setChecked(true);
           	       gpscbx3.setChecked(false);
           	       gpscbx4.setChecked(false);
           	       gpscbx5.setChecked(false);
           	       strGpsTime = "time_5";
             	   system.putValue(SETUP_GPSTIME, "time_5");
           	       break;
              case R.id.gpsCheckBox3:
           	       gpscbx1.setChecked(false);
           	       gpscbx2.setChecked(false);
           	       gpscbx3.setChecked(true);
           	       gpscbx4.setChecked(false);
           	       gpscbx5.setChecked(false);
           	       strGpsTime = "time_10";
             	   system.putValue(SETUP_GPSTIME, "time_10");
           	       break;
              case R.id.gpsCheckBox4:
           	       gpscbx1.setChecked(false);
           	       gpscbx2.setChecked(false);
           	       gpscbx3.setChecked(false);
           	       gpscbx4.setChecked(true);
           	       gpscbx5.setChecked(false);
           	       strGpsTime = "time_15";
                   system.putValue(SETUP_GPSTIME, "time_15");
           	       break;
              case R.id.gpsCheckBox5:
           	       gpscbx1.setChecked(false);
           	       gpscbx2.setChecked(false);
           	       gpscbx3.setChecked(false);
           	       gpscbx4.setChecked(false);
           	       gpscbx5.setChecked(true);
           	       strGpsTime = "time_30";
             	   system.putValue(SETUP_GPSTIME, "time_30");
           	       break;
              // Same unit pair as meterLayout/feetLayout in ClickEvent, so the stored "feet" value
              // does not depend on where the user tapped.
              case R.id.meterCheckBox:
           	       meterBx.setChecked(true);
           	       feetBx.setChecked(false);
           	       system.putValue("feet", "false");
           	       break;
              case R.id.feetCheckBox:
           	       meterBx.setChecked(false);
           	       feetBx.setChecked(true);
           	       system.putValue("feet", "true");
           	       break;
	   		   // Views not registered here are ignored.
	   		   default:
	   		       break;
           }  
       }  
    }
}
