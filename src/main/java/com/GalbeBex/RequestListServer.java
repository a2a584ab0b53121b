/*
 * Polls the server for a friend/message list while the service runs. A main-thread Handler ticks
 * every five seconds, and on due ticks a pooled worker builds a GET request from global location,
 * user and device state. The worker then parses the reply into the shared FillList lists and turns
 * each entry into a broadcast for the rest of the app. The poll interval in seconds lives in the
 * static gfltime, seeded in onCreate and replaced after each request by the server-supplied
 * refresh time. onDestroy removes the pending tick, which stops further polls.
 */
package com.GalbeBex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.OfflineLocation.ConnectivityReceiver;

import java.io.IOException;

public class RequestListServer extends Service {
	
	/**
	 * Poll interval in seconds, shared between the tick and the worker thread that rewrites it
	 * after each response.
	 */
	private static int gfltime = 30;
	/**
	 * Elapsed seconds, advanced by 5 per tick.
	 */
	private static int timeCount = 0;
	/**
	 * Tick period in milliseconds; the tick adds a fixed 5 to timeCount, so this must stay 5000
	 * for timeCount to count seconds.
	 */
	private static int TIME = 5000;
	private String strResult = null;
	/**
	 * A Handler built here is tied to the main thread's looper, so ticks run there while the
	 * request itself runs on the pool.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable(){
		public void run(){
			// Wraps the counter; after the wrap it becomes 5 again, so the early-poll case fires
			// once more.
			if(100000 == timeCount){
				timeCount = 0;
			}
			timeCount += 5;
			// Polls on the first tick (5 s) and whenever elapsed seconds are a multiple of
			// gfltime. With gfltime 30 that is 5, 30, 60, 90; with a value not divisible by 5,
			// such as 7, only multiples of 35 match.
			if((5 == timeCount) || (0 == (timeCount % gfltime))){
				// A due tick with no network or an invalid session is skipped, not retried; the
				// next chance is the next matching multiple.
				if(ConnectivityReceiver.networkConnection){
					if(HttpGetServerData.isValid()){
						ThreadManager.threadPool.execute(RequestListRunnable);
					}
				}
			}
			//每五秒执行一次runnable.
			handler.postDelayed(runnable, TIME);
        }
	};

	/**
	 * Worker run on the thread pool: one HTTP GET, then the interval update and list parsing.
	 */
	private Runnable RequestListRunnable = new Runnable(){
		public void run(){
			String iac = "0";
			if(GpsLocation.isInChina){
				iac = "1";
			}
			// Cleared first so that a failed request leaves null and setData does not reparse an
			// earlier reply.
			strResult = null;
			NetworkResult netResult = null;
			String userName = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUser);
			String urlPath = GlobalVariables.HTTP_URL+GlobalVariables.MESSAGE+"?lat="+GpsLocation.listlat+"&lng="+GpsLocation.listlng+"&bg=in"+"&gfl="+GlobalVariables.gfl+"&hl="+GlobalVariables.languageTag+"&iac="+iac+"&ifl="+GlobalVariables.ifl+"&id="+HttpGetServerData.strUid+"&ucid="+HttpGetServerData.strCuid+"&user="+userName+"&btl="+MyMapActivity.batteryLevel+"&hta="+MyMapActivity.nfhta;
			// ibtf is sent only until a successful reply, because setData resets it.
			if(GlobalVariables.ibtf){
				urlPath += ("&ibtf="+1);
			}
			
			// An IOException is swallowed; netResult stays null, and only the interval update
			// below happens.
			try {
				netResult = HttpGetServerData.getHttpURLConnection(urlPath,2);
			} catch (IOException e) {
			}
			if(netResult != null){
				strResult = netResult.getResult();
			}
			int nTime = GlobalVariables.getRefreshListTime();
			// A zero refresh time falls back to 30 s, which also keeps the tick's modulo from
			// dividing by zero.
			if(0 == nTime){
				nTime = 30;
			}
			gfltime = nTime;
			if(strResult != null){
				setData();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it runs only as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		new ThreadPolicy();
		gfltime = GlobalVariables.gfltime;
		new SharedPreferencesHelper(this,"system");
		// The first tick comes after 10 ms and counts as the 5 s tick, so it polls right away.
		handler.postDelayed(runnable, 10);
	}

	@Override
	public void onDestroy() {
		if(runnable != null){
			// Removing the queued tick ends the self-reposting loop; a request already submitted
			// to the pool is not cancelled.
			handler.removeCallbacks(runnable);
		}		
	}
	
	@Override   
    public void onStart(Intent intent, int startid) { 
		
		// Each start command marks the user as logged in.
		GlobalVariables.setLogin(true);
		
	}
	
	/**
	 * Runs on the pool thread after a non-null reply. It rebuilds the shared lists from strResult,
	 * then walks every entry of FillList.list and dispatches on its "statue" value.
	 */
	public void setData(){
		FillList.list.clear();
		FillList.tempFriendsList.clear();
		if(strResult != null){
			// Resetting ibtf makes the next request omit it.
			if(GlobalVariables.ibtf)
				GlobalVariables.ibtf = false;
			FillList.onlineList.clear();
			FillList.offlineList.clear();
			FillList.temporaryList.clear();
			
			FillList.list = FillList.getData(FillList.list, strResult, 1);
			
			// The offline list is derived from onlineList after the parse, then sorted;
			// tempFriendsList is rebuilt with online entries first, then offline ones.
			FillList.offlineList = FillList.setOfflineFriendListData(FillList.offlineList, FillList.onlineList);
			FillList.offlineList = FillList.listSort(FillList.offlineList, 0);
			
			FillList.setTemporaryToList();
			FillList.tempFriendsList.clear();
			FillList.tempFriendsList = FillList.setFriendListData(FillList.tempFriendsList, FillList.onlineList);
			FillList.tempFriendsList = FillList.setFriendListData(FillList.tempFriendsList, FillList.offlineList);
			
			//刷新分享列表
			if(!GlobalVariables.isClearData){
				FillList.friendList = FillList.setOffShareListData(FillList.friendList, FillList.offlineList);
			}

			// isClearData skips the share-list refresh once and is then reset, so the next reply
			// refreshes it again.
			if(GlobalVariables.isClearData){
				GlobalVariables.isClearData = false;
			}
			// freeShare is broadcast on every successful reply, even when the share list was not
			// refreshed.
			Intent shareIntent = new Intent();
			shareIntent.setAction("freeShare");
			sendBroadcast(shareIntent);
						
			for(int i=0; i<FillList.list.size(); ++i){
				// Entries without a "statue" key are skipped.
				if(null != FillList.list.get(i).get("statue")){
					if(FillList.list.get(i).get("statue").toString().equals("request")){
						Intent intent = new Intent();
						intent.putExtra("id", FillList.list.get(i).get("requestId").toString());
						intent.putExtra("user", FillList.list.get(i).get("FriendUser").toString());
						intent.putExtra("email", FillList.list.get(i).get("FriendName").toString());
						intent.setAction("Request");
						sendBroadcast(intent);
					} else if(FillList.list.get(i).get("statue").toString().equals("shareLocation")){
						// "noShareLocation" sends no broadcast; it only clears the local sharing
						// flags when either is set.
						if(FillList.list.get(i).get("shareLocationAct").toString().equals("noShareLocation")){//停止分享																								
							if(GlobalVariables.isSharing || GlobalVariables.isShareSuccess){
								GlobalVariables.setSharing(false);	
								GlobalVariables.setShareSuccess(false);
							} 
						} else {	
							Intent intent = new Intent();
							intent.putExtra("id", FillList.list.get(i).get("shareLocationId").toString());
							intent.putExtra("user", FillList.list.get(i).get("shareLocationUser").toString());
							intent.putExtra("email", FillList.list.get(i).get("shareLocationDescription").toString());
							intent.putExtra("shareLocationAct", FillList.list.get(i).get("shareLocationAct").toString());
							intent.setAction("ShareLocation");
							sendBroadcast(intent);
						}
					} else if(FillList.list.get(i).get("statue").toString().equals("latlng")){
						double lat = 0;
						double lng = 0;
						String strLat = FillList.list.get(i).get("lat").toString();
						String strLng = FillList.list.get(i).get("lng").toString();
						// Both coordinates stay 0 when either string is empty, which the check
						// below treats as no position.
						if(!strLat.equals("") && !strLng.equals("")){
							lat = Double.parseDouble(strLat);
							lng = Double.parseDouble(strLng);
						}
						
						// A latitude of 0 (no position) keeps the old map position. The refresh
						// broadcast is still sent either way.
						if(0 != lat){
							MyMapActivity.lat = lat;
							MyMapActivity.lng = lng;
						}
						
						MyMapActivity.isRefreshLocation = true;
						Intent intent = new Intent();
						intent.setAction("refreshLocation");
						sendBroadcast(intent);
						
					} else if(FillList.list.get(i).get("statue").toString().equals("shareLocationInfo")){
						// This case goes out as the generic "Broadcast" action, with user taken
						// from shareLocationName and email from shareLocationUser.
						String usid;
						String fUser;
						String fEmail;
						usid = FillList.list.get(i).get("shareLocationId").toString();
						fUser = FillList.list.get(i).get("shareLocationName").toString();
						fEmail = FillList.list.get(i).get("shareLocationUser").toString();
					    Intent intent = new Intent();
					    intent.putExtra("id", usid);
					    intent.putExtra("user", fUser);
					    intent.putExtra("email", fEmail);
					    intent.setAction("Broadcast");
					    sendBroadcast(intent);
					} else if(FillList.list.get(i).get("statue").toString().equals("reqname")){
						// The "reqname" case uses the shareModelReq fields for the RequestName
						// broadcast.
						Intent intent = new Intent();
						intent.putExtra("id", FillList.list.get(i).get("shareModelReqId").toString());
						intent.putExtra("user", FillList.list.get(i).get("shareModelReqUser").toString());
						intent.putExtra("email", FillList.list.get(i).get("shareModelReqName").toString());
						intent.setAction("RequestName");
						sendBroadcast(intent);
					} else {
						// "message" entries need no handling here
						FillList.list.get(i).get("statue").toString().equals("message");
					}
				}
			}
		}
	}
}
