/*
 * Turns incoming XMPP chat messages into app broadcasts, stored unread records and alerts. A
 * client binds, takes the instance from MyBinder and calls listen, which hooks a chat listener
 * onto the connection held in ConnectionService.con. Every chat created there gets the single
 * shared MessageListenerEx. For each message with a body, processMessage decodes the text, builds
 * a timestamp and broadcasts "chatMessage". It stores and counts the message unless its sender is
 * the chat reported open through "chating" broadcasts, then plays a sound and vibrates as the
 * "system" preferences allow.
 */
package com.GalbeBex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

/** 
 * @Description: chat Message Service*/
public class MessageServer extends Service {
	/**
	 * Keys in the "system" preferences; a value of "true", or a null value, turns the sound or the
	 * vibration on.
	 */
	public static final String OPEN_VOICE = "voice";// voice
	public static final String OPEN_SHAKE = "shake";// shake
	private final IBinder binder = new MyBinder();
	private ChatManager chatmanager = null;
	private static Vibrator vibrator = null;
	/**
	 * A single listener serves every chat, so strVoice and strShake are simply overwritten from
	 * the preferences on each message.
	 */
	private MessageListenerEx messageListener = new MessageListenerEx();
	private MediaPlayer msgMediaPlayer = null;
	private String strVoice = "";
	private String strShake = "";
	private SharedPreferencesHelper system;
	/**
	 * Set from the "user" extra of each "chating" broadcast; it starts as the text "null", so
	 * every message is stored as unread until a chat reports itself open.
	 */
	private String openChat = "null";// the chat ChatActivity has open
	private BroadcastReceiver openChatReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			openChat = intent.getStringExtra("user");
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the whole life of the service and unregistered in onDestroy.
		registerReceiver(openChatReceiver, new IntentFilter("chating"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * @Description: registers the chat listener on the current connection*/
	public void listen() {
		// system and the player are only set here, and processMessage reads system; this holds
		// because the listener that calls it is only added below.
		system = new SharedPreferencesHelper(MessageServer.this, "system");
		msgMediaPlayer = MediaPlayer.create(MessageServer.this, R.raw.msg);// notification sound
		// If the connection is missing or down, nothing is registered, and listen has to be called
		// again once it is up.
		if (com.GalbeBex.ConnectionService.con != null
				&& com.GalbeBex.ConnectionService.con.isConnected()) {
			chatmanager = com.GalbeBex.ConnectionService.con
					.getChatManager();
			chatmanager.addChatListener(new ChatManagerListenerEx());
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public class MyBinder extends Binder {
		MessageServer getService() {
			return MessageServer.this;
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(openChatReceiver);
	}

	public class ChatManagerListenerEx implements ChatManagerListener {

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			chat.addMessageListener(messageListener);

		}
	}

	public class MessageListenerEx implements MessageListener {

		@Override
		public void processMessage(Chat chat, Message message) {
			if (message.getBody() == null) // e.g. a chat state: no text to show or keep
				return;
			String mtype = (String) message.getProperty("mtype");
			// Splitting at "@" keeps the local part: "alice@host/res" gives "alice", which is used
			// as userId and friendId.
			String[] user = message.getTo().split("@");
			String[] fromName = message.getFrom().split("@");
			String content = "";
			if (message.getTo().contains("/")) {
				// Only the exact resource "iPhone-base64-2.2" triggers URL decoding, e.g.
				// "bob@host/iPhone-base64-2.2" splits into the address and that resource; if
				// decoding throws, content stays empty.
				String[] toAndResource = message.getTo().split("/");
				if (toAndResource.length > 0) {
					// iPhone clients send URL-encoded bodies
					if (toAndResource[1].equals("iPhone-base64-2.2")) {
						try {
							content = URLDecoder.decode(message.getBody(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					} else {
						content = message.getBody();
					}
				}

			} else {
				content = message.getBody();
			}
			StringBuffer date = new StringBuffer();
			if (message.getBody() != null) {

				// A delay extension marks a message sent earlier, and its stamp becomes year-MM-dd
				// HH:mm:ss through Date's getters (year counted from 1900, month from 0, default
				// time zone), each part padded to two digits: month 3, day 5, 9:07:03 ends in
				// "-03-05 09:07:03".
				DelayInformation delay = (DelayInformation) message.getExtension(
						"x", "jabber:x:delay");
				strVoice = system.getValue(OPEN_VOICE);
				strShake = system.getValue(OPEN_SHAKE);
				if (delay != null) {
					Date sentDate = delay.getStamp();
					date.append(new StringBuilder("" + (sentDate.getYear() + 1900)).append(
							"-"));
					int month = sentDate.getMonth() + 1;
					if (12 < month) {
						month = 1;
					}
					int day = sentDate.getDate();
					int hour = sentDate.getHours();

					int minutes = sentDate.getMinutes();
					int seconds = delay.getStamp().getSeconds();
					if (10 > month) {
						date.append(new StringBuilder("0").append(month).append(
								"-"));
					} else {
						date.append(new StringBuilder("" + month).append("-"));
					}
					if (10 > day) {

						date.append(new StringBuilder("0").append(day));
					} else {
						date.append(day);
					}
					if (10 > hour) {

						date.append(new StringBuilder(" 0").append(hour)
								.append(":"));
					} else {
						date.append(new StringBuilder(" ").append(hour).append(
								":"));
					}
					if (10 > minutes) {

						date.append(new StringBuilder("0").append(minutes)
								.append(":"));
					} else {
						date.append(new StringBuilder("" + minutes).append(":"));
					}
					if (10 > seconds) {

						date.append(new StringBuilder("0").append(seconds));
					} else {
						date.append(seconds);
					}

				} else {
					// Without a delay stamp the current time from CheckUserInfo.getSystemTime(0)
					// is used.
					date.append(CheckUserInfo.getSystemTime(0));
				}
			}
			Intent intent = new Intent();
			// Only geo messages carry lat, lng and mid; for others these extras are absent and the
			// database insert below falls back to empty strings.
			if ("geo".equals(mtype)) {
				String lat = (String) message.getProperty("lat");
				String lng = (String) message.getProperty("lng");
				String mid = (String) message.getProperty("mid");
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				intent.putExtra("mid", mid);
			}
			intent.putExtra("mtype", mtype);
			intent.putExtra("friendId", fromName[0]);
			intent.putExtra("content", content);
			intent.putExtra("userId", user[0]);
			intent.putExtra("time", date.toString());
			intent.setAction("chatMessage");
			// setPackage keeps both broadcasts inside this app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			// A chat that is not open keeps the message and counts it as unread; the open one stores it itself.
			if (!fromName[0].equals(openChat)) {
				DBHelper db = new DBHelper(MessageServer.this);
				db.insertMessage(user[0], fromName[0], content, "1", "1,null", date.toString(), intent.getExtras()
						.getString("mid", ""), mtype, intent.getExtras().getString("lat", ""), intent.getExtras().getString("lng", ""));
				db.close();
				// Adds one unread record for the sender, then "chatMessageChange" tells receivers
				// in the app to refresh.
				GlobalVariables.addMessageRecord(fromName[0]);
				sendBroadcast(new Intent("chatMessageChange").setPackage(getPackageName()));
			}
			if ("true".equals(strVoice) || strVoice == null) {
				try {
					if (msgMediaPlayer != null) {
						// stop and prepare rewind a player that is already playing so each message
						// restarts the sound; playback errors are only printed, so the vibration
						// still follows.
						msgMediaPlayer.stop();
						msgMediaPlayer.prepare();
					} else {
						msgMediaPlayer = MediaPlayer.create(MessageServer.this,
								R.raw.msg);
					}
					msgMediaPlayer.start();
					if (!msgMediaPlayer.isPlaying()) {
						msgMediaPlayer.release();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ("true".equals(strShake) || strShake == null) {
				if (null == vibrator) {
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				}
				// Timings alternate off and on, starting with off: wait 400 ms, buzz 300, wait
				// 400, buzz 300, then 1000 off; -1 plays the pattern once.
				long[] pattern = { 400, 300, 400, 300, 1000 };
				vibrator.vibrate(pattern, -1);
			}

		}

	}
}
