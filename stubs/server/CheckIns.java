// Stand-in for the app's own PHP backend: check-ins, their comments, praise and photos.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.GalbeBex.GlobalVariables;

class CheckIns {
	static class Rec {
		String id, uid, cday, lat, lng, olat, olng, accurate, address, msg, pname, ptdir;
		long ctime, utime;
		final Set<String> praise = new HashSet<String>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static class Comment {
		String id, uid, name, user, isOwn, review;
		long ctime;
	}

	static final String CKSD = "cksd";
	private final Backend b;
	private final List<Rec> recs = new ArrayList<Rec>(); // oldest first
	private long last;

	CheckIns(Backend b) {
		this.b = b;
		b.route(GlobalVariables.CHECKOUT_RECORD, this::record);
		b.route(GlobalVariables.CHECKOUT_REVIEW, this::review);
		b.route(GlobalVariables.UPLOAD_CK_IMAGE, this::upload);
	}

	/** Seconds now; kept unique, as the lists page by this time. */
	private synchronized long tick() {
		return last = Math.max(System.currentTimeMillis() / 1000, last + 1);
	}

	static String day(long sec, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(sec * 1000));
	}

	/** The acting user: the session's, else the one named by the parameter. */
	static Store.User me(Backend b, Request r, String param) {
		Store.User u = r.user();
		return u != null ? u : b.store.byId(r.param(param));
	}

	/** {"k":"v",...} with every value a string, but "data" (an array already written). */
	static String json(String... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			String v = kv[i + 1] == null ? "" : kv[i + 1];
			s.append(i > 0 ? "," : "").append(q(kv[i])).append(':')
					.append(kv[i].equals("data") ? v : q(v));
		}
		return s.append('}').toString();
	}

	static String q(String v) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : v.toCharArray())
			if (c == '"' || c == '\\')
				s.append('\\').append(c);
			else if (c < ' ')
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		return s.append('"').toString();
	}

	/** XML text the app's SAX handlers keep whole (they keep only the last piece of a text). */
	static String xml(String v) {
		v = v == null ? "" : v.replace("\r", "").replace("\n", " ");
		return v.matches(".*[<>&].*") ? "<![CDATA[" + v.replace("]]>", "]] >") + "]]>" : v;
	}

	private Rec find(String id) {
		for (Rec c : recs)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** Newest first: the records of `uids` that are the viewer's or his friends'. */
	private List<Rec> visible(Request r) {
		Store.User v = me(b, r, "cuid");
		Set<String> uids = new HashSet<String>(Arrays.asList(String.valueOf(r.param("uids")).split(",")));
		List<Rec> l = new ArrayList<Rec>();
		for (int i = recs.size() - 1; i >= 0; i--) {
			Rec c = recs.get(i);
			Store.User o = b.store.byId(c.uid);
			if (uids.contains(c.uid) && o != null && (v == null || v == o || b.store.areFriends(v, o)))
				l.add(c);
		}
		return l;
	}

	private String rows(List<Rec> l, Store.User v) {
		List<String> a = new ArrayList<String>();
		for (Rec c : l) {
			String s = json("id", c.id, "cday", c.cday, "uid", c.uid, "lat", c.lat, "lng", c.lng, "olat", c.olat,
					"olng", c.olng, "accurate", c.accurate, "address", c.address, "msg", c.msg, "ctime", "" + c.ctime,
					"utime", "" + c.utime, "cpraise", "" + c.praise.size(), "creview", "" + c.comments.size(),
					"lpraise", v != null && c.praise.contains(v.id) ? "1" : "0");
			if (c.pname != null)
				s = s.substring(0, s.length() - 1) + ",\"pname\":" + q(c.pname) + ",\"ptdir\":" + q(c.ptdir) + "}";
			a.add(s);
		}
		return "[" + String.join(",", a) + "]";
	}

	private synchronized Reply record(Request r) {
		String act = String.valueOf(r.param("act"));
		Store.User u = me(b, r, "uid");
		if (act.equals("addrd")) {
			if (u == null || r.param("msg") == null || r.param("msg").trim().isEmpty())
				return Reply.text(json("result", "0"));
			Rec c = new Rec();
			c.id = b.store.newId();
			c.uid = u.id;
			c.ctime = c.utime = tick();
			c.cday = day(c.ctime, "yyyyMMdd");
			c.lat = r.param("lat");
			c.lng = r.param("lng");
			c.olat = r.param("olat");
			c.olng = r.param("olng");
			c.accurate = r.param("accurate");
			c.address = r.param("address");
			c.msg = r.param("msg");
			recs.add(c);
			return Reply.text(json("result", c.id));
		}
		Store.User v = me(b, r, "cuid");
		String ctime = String.valueOf(r.param("ctime"));
		if (act.equals("getarrd") || act.equals("getahrd")) {
			// getarrd: the first page (ctime 0) or the records newer than ctime; getahrd: the page older than ctime
			List<Rec> all = visible(r), l = new ArrayList<Rec>();
			long t = Long.parseLong(ctime);
			for (Rec c : all)
				if (t == 0 || (act.equals("getarrd") ? c.ctime > t : c.ctime < t))
					l.add(c);
			if (t == 0 || act.equals("getahrd"))
				l = l.subList(0, Math.min(10, l.size()));
			String n = "" + (t == 0 ? all.size() : l.size());
			return Reply.text(json("utime", "" + Math.max(last, System.currentTimeMillis() / 1000), "s_total",
					act.equals("getarrd") ? n : "" + all.size(), "total", "" + l.size(), "data", rows(l, v)));
		}
		if (act.equals("getacd")) {
			// dates with counts, newest first, 10 a page, older than the cday sent
			List<String> days = new ArrayList<String>(), page = new ArrayList<String>();
			List<Integer> counts = new ArrayList<Integer>();
			for (Rec c : visible(r)) {
				int i = days.indexOf(c.cday);
				if (i < 0) {
					days.add(c.cday);
					counts.add(1);
				} else
					counts.set(i, counts.get(i) + 1);
			}
			String cday = String.valueOf(r.param("cday"));
			for (int i = 0; i < days.size() && page.size() < 10; i++)
				if (cday.equals("0") || days.get(i).compareTo(cday) < 0)
					page.add(json("cday", days.get(i), "count", "" + counts.get(i)));
			return Reply.text(json("s_total", "" + days.size(), "total", "" + page.size(), "data",
					"[" + String.join(",", page) + "]"));
		}
		if (act.equals("getadd")) {
			List<Rec> l = new ArrayList<Rec>();
			for (Rec c : visible(r))
				if (c.cday.equals(r.param("cday")))
					l.add(c);
			return Reply.text(json("total", "" + l.size(), "data", rows(l, v)));
		}
		Rec c = find(String.valueOf(r.param("tcrid")));
		if (act.equals("addcp"))
			return Reply.text(json("result", c != null && u != null && c.praise.add(u.id) ? "1" : "0"));
		// delrd, editrd: the owner's own record only
		boolean own = c != null && r.user() != null && c.uid.equals(r.user().id);
		String msg = r.param("msg");
		if (act.equals("delrd") && own)
			recs.remove(c);
		if (act.equals("editrd") && (own &= msg != null && !msg.trim().isEmpty())) {
			c.msg = msg;
			c.utime = tick();
		}
		if (act.equals("delrd") || act.equals("editrd"))
			return Reply.text(json("result", own ? "1" : "0"));
		return null;
	}

	private synchronized Reply review(Request r) {
		String act = String.valueOf(r.param("act"));
		if (act.equals("addrd")) {
			Rec c = find(String.valueOf(r.param("tcid")));
			Store.User u = me(b, r, "uid");
			String text = r.param("review");
			if (c == null || u == null || text == null || text.trim().isEmpty())
				return Reply.text(json("result", "0"));
			Comment m = new Comment();
			m.id = b.store.newId();
			m.uid = u.id;
			m.name = u.name;
			m.user = u.phone;
			m.isOwn = c.uid.equals(u.id) ? "1" : "0";
			m.review = text;
			m.ctime = tick();
			c.comments.add(m);
			return Reply.text(json("result", "1"));
		}
		if (act.equals("getrd")) {
			// newest first, 10 a page (p from 0), among the comments made up to sltime
			Rec c = find(String.valueOf(r.param("tcrid")));
			long sl = Long.parseLong(String.valueOf(r.param("sltime")));
			if (sl == 0)
				sl = Math.max(last, System.currentTimeMillis() / 1000);
			int skip = 10 * Integer.parseInt(String.valueOf(r.param("p"))), n = 0;
			List<String> a = new ArrayList<String>();
			for (int i = c == null ? -1 : c.comments.size() - 1; i >= 0 && a.size() < 10; i--) {
				Comment m = c.comments.get(i);
				if (m.ctime <= sl && n++ >= skip)
					a.add(json("id", m.id, "tcid", c.id, "uid", m.uid, "name", m.name, "user", m.user, "is_own",
							m.isOwn, "review", m.review, "ctime", "" + m.ctime));
			}
			return Reply.text(json("total", "" + a.size(), "sltime", "" + sl, "ifl", "0", "data",
					"[" + String.join(",", a) + "]"));
		}
		return null;
	}

	/** Multipart `photo` and `tcid`: reply "0,<ptdir>,<pname>"; the photo and its small copy are then served. */
	private synchronized Reply upload(Request r) {
		Rec c = find(String.valueOf(r.param("tcid")).trim());
		if (c == null || r.file() == null)
			return Reply.text("1");
		c.ptdir = c.cday.substring(0, 6);
		c.pname = c.id + "_" + tick() + ".jpg";
		String path = "/" + CKSD + "/" + c.ptdir + "/";
		b.publish(path + c.pname, r.file(), "image/jpeg");
		b.publish(path + c.pname.replace(".", "_1x."), r.file(), "image/jpeg");
		return Reply.text("0," + c.ptdir + "," + c.pname);
	}
}
