/*
 * Reads a saved access token, its lifetime and the time it was saved from the "system" shared
 * preferences. It then sets up the Weibo singleton with the consumer key and secret. While the
 * token's age is below its lifetime, it installs the token on the singleton and returns 1;
 * otherwise it returns 2.
 */
package com.GalbeBex;

import android.content.Context;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

public class SetUpWeibo {
	
	public final static String CONSUMER_KEY ="YOUR_CONSUMER_KEY";
	public final static String CONSUMER_SECRET ="YOUR_CONSUMER_SECRET";	
	/**
	 * Preference keys under which the token, its lifetime and its save time are stored as strings.
	 */
	public final static String TOKEN = "xin_lang_token";
	public final static String EXPIRES_IN = "xin_lang_expires_in";
	public final static String SYSTEM_TIME = "xin_lang_system_time";	
	private SharedPreferencesHelper system;
	private String strToken="";
	private String strExpires_in="";
	private String strSystem_time="";
	private Context mContext;
    public Weibo weibo;
    public SetUpWeibo(Context context){
      this.mContext = context;
    }
	 public int weiboShare(){
		    int shareResult = 0;
		    system = new SharedPreferencesHelper(mContext, "system");
		    strToken = system.getValue(TOKEN);
			strExpires_in = system.getValue(EXPIRES_IN);
			strSystem_time = system.getValue(SYSTEM_TIME);
			long lnow_time = 0;
			lnow_time = CheckUserInfo.getGMT8Time();
	        weibo = Weibo.getInstance();
	        weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
	        boolean isLogin = false;
	        // All three values must be present, and the time values must parse as long; otherwise
	        // Long.parseLong throws.
	        if((strToken!=null)&&(strSystem_time!=null)&&(strExpires_in!=null)){
	        	long lOld_time = (long)Long.parseLong(strSystem_time);
		        long lExpires_in = (long)Long.parseLong(strExpires_in);
	        	// Age is the current time minus the save time, in whatever unit getGMT8Time shares
	        	// with the stored values. Example: saved 1000, lifetime 500, now 1400 gives age
	        	// 400 < 500, so the result is 1; at now 1600, age 600 gives 2.
	        	long lTime = lnow_time-lOld_time;
				if(lExpires_in>lTime){
                    // The access token is built from the saved token and the consumer secret, and
                    // set on the shared instance.
                    AccessToken accessToken = new AccessToken(strToken,CONSUMER_SECRET);
			        Weibo.getInstance().setAccessToken(accessToken);
			        return 1;
				}
	        }
		 // isLogin keeps its starting value of false, so this path returns 2.
		 if(!isLogin)
		     shareResult = 2;
		 else
			 shareResult = 3;
		 return shareResult;
 }
}
