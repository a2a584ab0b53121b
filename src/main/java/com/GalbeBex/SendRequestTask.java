/*
 * Background task that sends a "where are you" chat text to a friend and records the outgoing
 * message in the local database. When flag is 1, it also shows a confirmation toast and falls back
 * to an HTTP push. doInBackground drives the whole sequence, and nothing is sent or stored unless
 * the XMPP connection is up and the send succeeds.
 */
package com.GalbeBex;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendRequestTask extends AsyncTask<String, Integer, String>{

	private String strWhereAreYouText = null;
	private String strOpUser = null;
	private String fid = null;
	private Context context = null;
	private DBHelper db = null;
	private SharedPreferencesHelper sp = null;
	private String strText = null;
	private int flag = 0;
	private int type = 0;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * flag 1 enables the toast and the push fallback, and type is posted as ft in the push.
	 * content is the text sent, while str is the text stored.
	 */
	public SendRequestTask(String strAccount, String strFid, String content, Context mContext, SharedPreferencesHelper tempSp, int iFlag, int nType, String str){
		fid = strFid;
		strOpUser = strAccount;
		strWhereAreYouText = content;
		context = mContext;
		sp = tempSp;
		flag = iFlag;
		type = nType;
		strText = str;
	}

	@Override
	protected String doInBackground(String... params) {

		// The params argument here shadows the field of the same name; pushMessageToFriend uses
		// the field.
		SendAddressToFriends send = new SendAddressToFriends(strOpUser, fid);
		if(send.chatConnected()){
			boolean isSend = send.whereAreYou(strWhereAreYouText);
			if(isSend){
				if(1 == flag){
					// publishProgress makes onProgressUpdate show the toast on the UI thread.
					publishProgress(1);
					boolean isPushed = CheckUserInfo.getUserChatStatus(strOpUser);
					if(!isPushed){
						pushMessageToFriend(strWhereAreYouText);
					}
				}
				db = new DBHelper(context);
				// The database is upgraded before the insert and closed afterward.
				db.upgradeDatabase();
				String fUser = sp.getValue("opuser");
				String time = CheckUserInfo.getSystemTime(0);
				String where = "";
				// The stored peer is the account's part before '@': "alice@host" gives "alice". An
				// account without '@', or one starting with '@', leaves where empty, so no row is
				// inserted.
				if(strOpUser.contains("@")){
					String[] arrStr= strOpUser.split("@");
					if(arrStr.length > 0){
						where = arrStr[0];
					}
				}
				if(where.length() > 0){
					//新发的信息
					db.insertMessage(fUser, where, strText, "0", "0,"+GlobalVariables.myUrl, time, "", "chat", "", "");
				}				
				db.close();
			}
		}
		return null;
	}
	
	/**
	 * The result is always null, and nothing runs after completion.
	 */
	protected void onPostExecute(String result){}
	
	protected void onProgressUpdate(Integer... progress){	
		Toast.makeText(context, MyMapActivity.TIP_SEND_SUCCESS, Toast.LENGTH_SHORT).show();
	}
	
	public void pushMessageToFriend(String content){
		String shortMessage = content;
		int len = shortMessage.length();
		if(40 < len){
			shortMessage = CutString.getString(content, 40,false);
		}
		String urlPath = GlobalVariables.HTTP_URL+GlobalVariables.PUSH_FACE;
		params.clear();
		// The push carries only the friend id and the type code as ft.
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("ft", ""+type));
		try {
			HttpGetServerData.postServerData(urlPath, params,3);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
