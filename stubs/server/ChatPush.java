// Stand-in for the app's own PHP backend: chat notices pushed to a friend who is not on the chat server, shown in
// his next poll; new friends' subscriptions to each other's presence on the chat server.
package server;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

import com.GalbeBex.GlobalVariables;

class ChatPush {
	/** The quick actions by their `ft` index: where are you, leer, say hi, tease. */
	static final String[] FACES = { "asks where you are", "leers at you", "says hi", "teases you" };

	ChatPush(Backend b) {
		final Store s = b.store;
		b.route(GlobalVariables.PUSH_MESSAGE, r -> push(s, r, r.param("msg")));
		b.route(GlobalVariables.PUSH_FACE, r -> {
			int ft = (int) Accounts.number(r.param("ft"));
			return push(s, r, ft >= 0 && ft < FACES.length ? FACES[ft] : null);
		});
	}

	static Reply push(Store s, Request r, String text) {
		Store.User me = Friends.me(s, r), f = s.byId(r.param("fid"));
		if (me == null)
			return Friends.refused();
		if (f == null || !s.areFriends(me, f) || text == null)
			return Friends.answer("error", "No such friend");
		s.notice(f, "msg", Poll.msg(me, me.name + ": " + text));
		return Friends.answer("ok", "Sent to " + f.name);
	}

	/**
	 * New friends see each other's presence on the chat server (the app asks it before a push): each chat account
	 * approves the other's subscription ahead and asks for it. Needs no presence, so no offline message is taken.
	 */
	static void subscribe(Store.User a, Store.User b) {
		String port = System.getProperty("chat.port");
		if (port == null)
			return;
		try {
			XMPPConnection x = login(port, a), y = login(port, b);
			for (String type : new String[] { "subscribed", "subscribe" }) {
				x.sendPacket(presence(type, b));
				y.sendPacket(presence(type, a));
			}
			for (int i = 0; i < 250 && !(both(x, b) && both(y, a)); i++)
				Thread.sleep(20);
			x.disconnect();
			y.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static XMPPConnection login(String port, Store.User u) throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", Integer.parseInt(port), Accounts.DOMAIN);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setSendPresence(false);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		x.login(u.chatName, u.chatPass, "backend");
		return x;
	}

	static Presence presence(String type, Store.User to) {
		Presence p = new Presence(Presence.Type.valueOf(type));
		p.setTo(Accounts.jid(to));
		return p;
	}

	static boolean both(XMPPConnection x, Store.User u) {
		RosterEntry e = x.getRoster().getEntry(Accounts.jid(u));
		return e != null && e.getType() == RosterPacket.ItemType.both;
	}
}
