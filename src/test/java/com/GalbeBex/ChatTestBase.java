/*
 * Starts a local chat server once per test class on a free port, and points both
 * GlobalVariables.XMPP_PORT and the "chat.port" system property at it until the class ends. A test
 * logs a user in through the map with chatLogin, or with loginOnMap and then chatServiceStarts.
 * loginOnMap makes MessageServer bindable under Robolectric, and chatServiceStarts runs the
 * ConnectionService that the map started until it holds a connection. device logs other accounts
 * straight into the server as extra phones. Each such connection is kept in devices and
 * disconnected after every test.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.Store;

/** Tests with the chat server (prosody) up for the class, and users' other phones logged in to it. */
public abstract class ChatTestBase extends AppTestBase {
	/**
	 * phone is static, so numbers from next() keep counting across all tests of the class run and
	 * do not repeat within it.
	 */
	static int port, phone = 1000;
	final List<XMPPConnection> devices = new ArrayList<XMPPConnection>();

	@BeforeClass
	public static void startChatServer() throws Exception {
		// Port 0 lets the OS pick a free port. The socket closes before the script starts, so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The script must exit with 0, or the whole class fails before any test runs.
		assertEquals(0, new ProcessBuilder("bash", "tools/chat-server.sh", "start", "" + port).inheritIO().start().waitFor());
		GlobalVariables.XMPP_PORT = port;
		System.setProperty("chat.port", "" + port);
	}

	@AfterClass
	public static void stopChatServer() throws Exception {
		System.clearProperty("chat.port");
		// Sets the port back to 5222 so that later test classes see that value.
		GlobalVariables.XMPP_PORT = 5222;
		new ProcessBuilder("bash", "tools/chat-server.sh", "stop", "" + port).inheritIO().start().waitFor();
	}

	@After
	public void logOutDevices() {
		for (XMPPConnection x : devices)
			x.disconnect();
	}

	/** A phone number not yet used on this chat server. */
	static String next() {
		// For example, the first call gives "13700001000" and the next "13700001001".
		return "1370000" + (phone++);
	}

	/** Logs u in through the map, then runs the chat service the map started. */
	MyMapActivity chatLogin(Store.User u) throws Exception {
		MyMapActivity map = loginOnMap(u);
		chatServiceStarts();
		return map;
	}

	/** Logs u in through the map; the chat service it starts does not run yet. */
	MyMapActivity loginOnMap(Store.User u) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService for MessageServer in the app now gets the binder of a service built and
		// created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageServer.class),
				Robolectric.buildService(MessageServer.class).create().get().onBind(null));
		MyMapActivity map = startMap();
		login(map, u.phone, u.password);
		return map;
	}

	/** Runs the chat service the map started, until its login has ended. */
	void chatServiceStarts() {
		Intent i;
		// Skips other started-service intents until it reaches the one for ConnectionService.
		while (!(i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()
				.equals(ConnectionService.class.getName()))
			;
		// Runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(ConnectionService.class, i).create().startCommand(0, 1);
		waitFor(() -> ConnectionService.con != null); // then MessageServer listens and the user is available
	}

	/** The friend's phone: his chat account logged in on the chat server. */
	XMPPConnection device(Store.User u) throws Exception {
		// Connects over plain TCP to this class's server, with security disabled.
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", port, GlobalVariables.XMPP_SERVICE);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		x.login(u.chatName, u.chatPass, "phone");
		devices.add(x);
		return x;
	}

	/** Friends both ways; b polled just now, so he is on a's online list. */
	void befriend(Store.User a, Store.User b) {
		backend.store.verify(a, b);
		b.seen = System.currentTimeMillis();
	}

	/** The texts of the push notices queued for u's next poll. */
	List<String> pushes(Store.User u) {
		// Idles first, so app work still pending has queued its notices before they are read.
		idle();
		List<String> l = new ArrayList<String>();
		// Keeps only notices of type "msg", taking their "msgm" text.
		for (Map<String, String> n : backend.store.takeNotices(u))
			if ("msg".equals(n.get("type")))
				l.add(n.get("msgm"));
		return l;
	}
}
