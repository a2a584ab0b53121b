/*
 * Sends chat and location messages to one friend over the shared XMPP connection in
 * ConnectionService.con. When the friend is not reachable by chat, it falls back to an HTTP push
 * through the server. The Chat is created once in the constructor, so a connection must be up at
 * construction for the send methods to work.
 */
package com.GalbeBex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class SendAddressToFriends {
	private String strFid = null;
	private Chat chat;
	private ChatManager chatmanager = null;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	private String strAccount = "";
	public SendAddressToFriends(String fUser, String fid){
		strFid = fid;
		strAccount = fUser;
		// chat stays null if the connection is absent or down at this moment; callers check
		// chatConnected() first, as SendRequestTask does.
		if(ConnectionService.con != null){
			if(ConnectionService.con.isConnected()){
				chatmanager = ConnectionService.con.getChatManager();
				chat = chatmanager.createChat(fUser, null);
			}
		}
	}
	
	/**
	 * Reports the connection's current state, which may differ from its state when chat was
	 * created.
	 */
	public boolean chatConnected(){
		if(ConnectionService.con != null){
			return ConnectionService.con.isConnected();
		}
		return false;
	}
	
	/**
	 * Sends a "geo" message carrying lat, lng and mid as properties, and returns true once the
	 * XMPP send succeeds, whatever happens with the push.
	 */
	public boolean sendMessageToFriend(String content, String slat, String slng, String smid){
		boolean isOk = false;
		Message newMessage = new Message();
		String mtype = "geo";
    	newMessage.setBody(content);
    	newMessage.setProperty("mtype", mtype);
    	newMessage.setProperty("lat", slat);
    	newMessage.setProperty("lng", slng);
    	newMessage.setProperty("mid", smid);
		try {
			chat.sendMessage(newMessage);
			// The push is sent only when getUserChatStatus reports false for the friend.
			boolean isPushed = CheckUserInfo.getUserChatStatus(strAccount);
			if(!isPushed){
				pushMessageToFriend(content);
			}
			isOk = true;
		} catch (XMPPException e) {
		}
		return isOk;
	}
	/* 		Send "Where are you?"  */
	public boolean whereAreYou(String strContent){
		// Sends a plain "chat" message, with no push fallback.
		boolean isSend = false;
		Message newMessage = new Message();
		String mtype = "chat";
		newMessage.setBody(strContent);
		newMessage.setProperty("mtype", mtype);
		try {
			chat.sendMessage(newMessage);
			isSend = true;
		} catch (XMPPException e) {
		}
		return isSend;
	}
	
	public void pushMessageToFriend(String content){
		String shortMessage = content;
		int len = shortMessage.length();
		// Bodies over 40 characters are cut to 40 by CutString before pushing.
		if(40 < len){
			shortMessage = CutString.getString(content, 40,false);
		}
		String urlPath = GlobalVariables.HTTP_URL+GlobalVariables.PUSH_MEET;
		// params is reused across calls; clearing it keeps pairs from an earlier call out of this
		// request.
		params.clear();
		
		params.add(new BasicNameValuePair("fid", strFid));
		params.add(new BasicNameValuePair("msg", shortMessage));
		params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
		try {
			HttpGetServerData.postServerData(urlPath, params,3);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
