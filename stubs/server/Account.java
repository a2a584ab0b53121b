// Stand-in for the app's own PHP backend: account settings, avatar, feedback, version and public notices.
package server;

import java.util.ArrayList;
import java.util.List;

import com.GalbeBex.GlobalVariables;

class Account {
	private final Backend b;

	Account(Backend b) {
		this.b = b;
		b.route("user_set_personal_signature2_63.php", r -> set(r, "personal_signature"));
		b.route("user_setup_name2_6.php", r -> set(r, "name"));
		b.route("user_setup_password2_5.php", r -> set(r, "newpass"));
		b.route("user_setup_mail2_5.php", r -> set(r, "mail"));
		b.route("upload_image_2_62.php", this::avatar);
		b.route(GlobalVariables.MIND_FEEDBACK_IDEA, this::feedback);
		b.route(GlobalVariables.MIND_FEEDBACK_ADD, this::addFeedback);
		b.route(GlobalVariables.PUBLIC_MESSAGE, r -> notices(r, false));
		b.route("version.php", r -> Reply.text(CheckIns.json("version", b.store.version, "url", b.store.versionUrl)));
		b.route("faq2_5.php", r -> Reply.text("<html><body><h3>Help</h3><p>Log in, then open Friends to add a friend by phone"
				+ " number. Friends who share their position show on the map; More holds the settings.</p></body></html>"));
		String u = GlobalVariables.UNCONDITIONAL_PUBLIC_HTTP_URL;
		b.route(u.substring(u.indexOf(Backend.BASE) + Backend.BASE.length()), r -> notices(r, true));
	}

	/** One setting of the session's user; the password needs the old one. */
	private Reply set(Request r, String p) {
		Store.User u = r.user();
		String v = r.param(p);
		String no = u == null ? "Please log in first" : v == null || v.trim().isEmpty() ? "The value is empty"
				: p.equals("newpass") && !v.equals(r.param("newpass1")) ? "The new passwords differ"
				: p.equals("newpass") && !u.password.equals(r.param("oldpass")) ? "The old password is wrong"
				: p.equals("mail") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "The e-mail address is not valid" : null;
		if (no != null)
			return Reply.text(Reply.response("fail", no));
		synchronized (b.store) {
			if (p.equals("name"))
				u.name = v.trim();
			else if (p.equals("newpass"))
				u.password = v;
			else if (p.equals("mail"))
				u.protectionMail = v;
			else
				u.signature = v;
		}
		return Reply.text(Reply.response("ok", "Saved"));
	}

	/** Multipart `photo` with `uid` (no session cookie): reply "0,<dir>,<file>", then the photo is served. */
	private Reply avatar(Request r) {
		Store.User u = b.store.byId(String.valueOf(r.param("uid")).trim());
		if (u == null || r.file() == null)
			return Reply.text("1");
		synchronized (b.store) {
			u.avatarDir = "head";
			u.avatarFile = u.id + "_" + System.currentTimeMillis() + ".jpg";
		}
		b.publish("/" + Accounts.UPSD + "/" + u.avatarDir + "/" + u.avatarFile, r.file(), "image/jpeg");
		return Reply.text("0," + u.avatarDir + "," + u.avatarFile);
	}

	/** offset: 10 items from there, newest first, with the total count first. */
	private Reply feedback(Request r) {
		StringBuilder s = new StringBuilder("<feedback>");
		synchronized (b.store) {
			List<Store.Feedback> l = b.store.feedback;
			s.append("<count>").append(l.size()).append("</count>");
			int from = Integer.parseInt(String.valueOf(r.param("offset")));
			for (int i = l.size() - 1 - from; i >= 0 && i >= l.size() - from - 10; i--) {
				Store.Feedback f = l.get(i);
				Store.User w = b.store.byId(f.uid);
				s.append("<mind><user>").append(CheckIns.xml(w == null ? "" : w.name)).append("</user><content>")
						.append(CheckIns.xml(f.content)).append("</content><date>")
						.append(CheckIns.day(f.time, "yyyy-MM-dd HH:mm")).append("</date><revert>")
						.append(CheckIns.xml(f.revert)).append("</revert></mind>");
			}
		}
		return Reply.text(s.append("</feedback>").toString());
	}

	private Reply addFeedback(Request r) {
		Store.User u = r.user();
		String c = r.param("content");
		if (u == null || c == null || c.trim().isEmpty())
			return Reply.text(Reply.response("fail", u == null ? "Please log in first" : "The feedback is empty"));
		Store.Feedback f = new Store.Feedback();
		f.uid = u.id;
		f.content = c.trim();
		f.time = System.currentTimeMillis() / 1000;
		synchronized (b.store) {
			f.id = b.store.newId();
			b.store.feedback.add(f);
		}
		return Reply.text(Reply.response("ok", "Thank you"));
	}

	/** The notices not yet expired and newer than `lut`; the unconditional ones alone, as plain text. */
	private Reply notices(Request r, boolean unconditional) {
		long now = System.currentTimeMillis() / 1000, lut = unconditional ? 0 : Long.parseLong(r.param("lut")), last = lut;
		List<String> a = new ArrayList<String>();
		synchronized (b.store) {
			for (Store.Notice n : b.store.publicNotices)
				if (n.vtime > now && n.ctime > lut && n.unconditional == unconditional) {
					last = Math.max(last, n.ctime);
					a.add(unconditional ? n.msg : CheckIns.json("tag", n.tag, "id", n.id, "msg", n.msg, "ctime", "" + n.ctime, "vtime",
							"" + n.vtime, "url", n.url, "type", n.type, "dtype", "" + n.dtype, "ltype", n.ltype, "btn", n.btn));
				}
		}
		if (unconditional)
			return Reply.text(String.join("\n", a));
		return Reply.text(CheckIns.json("ret", "1", "lut", "" + last, "data", "[" + String.join(",", a) + "]"));
	}
}
