// Stand-in for the app's own PHP backend: accounts (register, login, SMS gateway check, password recovery by e-mail).
package server;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import com.GalbeBex.GlobalVariables;

class Accounts {
	/** Path part of the avatar host handed out at login: avatars are at host()/UPSD/dir/file. */
	static final String UPSD = "avatar";
	static final String DOMAIN = "localhost"; // of the chat server

	Accounts(final Backend b) {
		final Store s = b.store;
		b.route("user2_5.php", r -> {
			if (!"register".equals(r.param("act")))
				return null;
			String code = r.param("code"), phone = r.param("user");
			if (s.byPhone(code, phone) != null)
				return Reply.text(Reply.response("exist", "The number " + phone + " is already registered"));
			Store.User u = s.addUser(code, r.param("country"), phone, r.param("mail"), r.param("name"),
					r.param("pass"), r.param("sex"));
			u.protectionMail = u.email;
			u.lat = number(r.param("lat"));
			u.lng = number(r.param("lng"));
			try {
				chatAccount(u);
			} catch (Exception e) {
				s.remove(u);
				return Reply.text(Reply.response("error", "The chat account could not be made: " + e.getMessage()));
			}
			return Reply.text(Reply.response("ok", "Welcome, " + u.name));
		});
		b.route(GlobalVariables.LOGIN_USER, r -> {
			if (!"login".equals(r.param("act")))
				return null;
			Store.User u = s.byPhone(r.param("code"), r.param("user"));
			if (u == null)
				u = s.byAccount(r.param("user"));
			if (u == null)
				return Reply.text(Reply.response("none", "The account " + r.param("user") + " does not exist"));
			if (!u.password.equals(r.param("pass")))
				return Reply.text(Reply.response("error", "Wrong password"));
			if (u.mailUnverified && !"1".equals(r.param("auc")))
				return Reply.text(Reply.response("auc", "The e-mail " + u.email + " is not verified yet. Log in anyway?"));
			u.os = r.param("os");
			u.osVersion = r.param("ost");
			u.model = r.param("type");
			String xml = "<root>" + Reply.leaf("response_type", "ok") + Reply.leaf("response_description", "Welcome, " + u.name)
					+ Reply.leaf("updns", b.host()) + Reply.leaf("upsd", UPSD) + Reply.leaf("uptd", u.avatarDir)
					+ Reply.leaf("upn", u.avatarFile) + Reply.leaf("pst", u.signature) + Reply.leaf("ckdns", b.host())
					+ Reply.leaf("cksd", CheckIns.CKSD) + "</root>";
			return Reply.text(xml).cookie(Backend.SESSION, s.login(u)).cookie("uid", u.id).cookie("cuid", u.cuid)
					.cookie("user", enc(u.phone)).cookie("name", enc(u.name)).cookie("mail", enc(u.protectionMail))
					.cookie("opuseremail", enc(u.email)).cookie("opuser", u.chatName).cookie("oppass", u.chatPass)
					.cookie("pass", md5(u.password));
		});
		// the SMS gateway that receives the recovery SMS is on
		b.route(GlobalVariables.CHECK_FUNCTION, r -> "SMS_CAT".equals(r.param("ct")) && "check".equals(r.param("act"))
				? Reply.text("1") : null);
		b.route("user_find_password_mail.php", r -> {
			String mail = r.param("mail");
			for (Store.User u : s.users())
				if (mail != null && mail.equalsIgnoreCase(u.protectionMail)) {
					s.mail(u.protectionMail, "The password of " + u.phone + " is " + u.password);
					return Reply.text(Reply.response("ok", "The password was sent to " + mail));
				}
			return Reply.text(Reply.response("error", mail + " is the protection e-mail of no account"));
		});
	}

	/** In-band registration of the user's chat account on the chat server named by the property chat.port. */
	static void chatAccount(Store.User u) throws Exception {
		String port = System.getProperty("chat.port");
		if (port == null)
			return;
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", Integer.parseInt(port), DOMAIN);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		try {
			new AccountManager(x).createAccount(u.chatName, u.chatPass);
		} finally {
			x.disconnect();
		}
	}

	/** The user's chat address. */
	static String jid(Store.User u) {
		return u.chatName + "@" + DOMAIN;
	}

	static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder h = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			h.append(String.format("%02x", x));
		return h.toString();
	}
}
