package com.GalbeBex;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DelayInformationProvider;

/**
 * The chat connection shared by the app (con), made after login with the stored chat account
 * (prefs "contacts": opuser / oppass) on the server of GlobalVariables.XMPP_*. Once logged in it
 * binds MessageServer and has it listen. onDestroy disconnects.
 */
public class ConnectionService extends Service {
	public static XMPPConnection con = null;
	private Handler handler = new Handler();
	private boolean bound = false, destroyed = false;
	private Thread worker = null;
	private ServiceConnection messageConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			((MessageServer.MyBinder) service).getService().listen();
			// Available only now, so the messages the server kept for the user reach the listener.
			con.sendPacket(new Presence(Presence.Type.available));
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (con == null && (worker == null || !worker.isAlive())) {
			SharedPreferencesHelper sp = new SharedPreferencesHelper(this, "contacts");
			final String user = sp.getValue(ChatActivity.OPUSER);
			final String pass = sp.getValue(ChatActivity.OPPASS);
			worker = new Thread(new Runnable() {
				public void run() {
					login(user, pass);
				}
			});
			worker.start();
		}
		return START_STICKY;
	}

	private void login(String user, String pass) {
		// MessageServer reads the legacy delay stamp of offline messages.
		ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		ConnectionConfiguration config = new ConnectionConfiguration(GlobalVariables.XMPP_HOST,
				GlobalVariables.XMPP_PORT, GlobalVariables.XMPP_SERVICE);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		final XMPPConnection c = new XMPPConnection(config);
		try {
			c.connect();
			c.login(user, pass, "android");
		} catch (Exception e) {
			e.printStackTrace();
			c.disconnect();
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (destroyed) {
					disconnect(c);
					return;
				}
				con = c;
				bound = bindService(new Intent(ConnectionService.this, MessageServer.class), messageConnection,
						BIND_AUTO_CREATE);
			}
		});
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		if (bound)
			unbindService(messageConnection);
		if (con != null)
			disconnect(con);
		con = null;
		super.onDestroy();
	}

	// Off the main thread: disconnecting writes to the socket.
	private static void disconnect(final XMPPConnection c) {
		new Thread(new Runnable() {
			public void run() {
				c.disconnect();
			}
		}).start();
	}
}
