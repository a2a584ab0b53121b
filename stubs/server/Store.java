// Stand-in for the app's own PHP backend: its data (accounts, sessions, friendships, queued notices), in memory.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
	public static class User {
		public String id, cuid, code, country, phone, name, email, password, sex, chatName, chatPass, signature,
				protectionMail, avatarDir, avatarFile, model, battery, accuracy, os = "", osVersion = "";
		public double lat, lng;
		public long seen, located; // ms of the last poll, of the last position
		public boolean mailUnverified; // a login asks first (reply "auc") unless it agrees (auc=1)
	}

	/** One side of a friendship: what `owner` holds about `other`. */
	public static class Link {
		public final User owner, other;
		public boolean verified;          // both agreed
		public boolean refused;           // other refused owner's friend request
		public boolean asked;             // owner asks other for his position (unanswered)
		public String reqModel;           // owner asks other for this share mode (unanswered), or null
		public String remark = "";        // owner's name for other
		public String model = "1";        // share mode of the pair: "0" always, "1" on request
		public String olalert = "0";      // owner is told when other comes online
		public long shareUntil;           // owner shares with other until then (a granted request)

		Link(User owner, User other) {
			this.owner = owner;
			this.other = other;
		}
	}

	/** A temporary friend: a phone number invited by `owner` for 24 hours to share his position by a link. */
	public static class Temp {
		public String id, phone;
		public User owner;
		public long created = System.currentTimeMillis(), located; // ms
		public double lat, lng;
	}

	private final List<Temp> temps = new ArrayList<Temp>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Link> links = new LinkedHashMap<String, Link>();
	private final Map<String, List<Map<String, String>>> notices = new HashMap<String, List<Map<String, String>>>();
	private int nextId = 10000;
	/** Mails the server sent, as "to: text". */
	public final List<String> mails = new ArrayList<String>();

	public synchronized void mail(String to, String text) {
		mails.add(to + ": " + text);
	}

	public synchronized String newId() {
		return String.valueOf(++nextId);
	}

	public synchronized User addUser(String code, String country, String phone, String email, String name,
			String password, String sex) {
		User u = new User();
		u.id = newId();
		u.cuid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L));
		u.code = code;
		u.country = country;
		u.phone = phone;
		u.email = email;
		u.name = name;
		u.password = password;
		u.sex = sex;
		u.chatName = "00" + code + phone;
		u.chatPass = Long.toHexString(UUID.randomUUID().getLeastSignificantBits());
		u.signature = "";
		u.protectionMail = "";
		u.model = u.battery = u.accuracy = "";
		users.put(u.id, u);
		return u;
	}

	public synchronized void remove(User u) {
		users.remove(u.id);
	}

	public synchronized User byId(String id) {
		return id == null ? null : users.get(id);
	}

	public synchronized User byPhone(String code, String phone) {
		for (User u : users.values())
			if (u.phone.equals(phone) && (code == null || u.code.equals(code)))
				return u;
		return null;
	}

	/** By phone number (with or without its country code), e-mail or chat name. */
	public synchronized User byAccount(String account) {
		if (account == null)
			return null;
		for (User u : users.values())
			if (account.equals(u.phone) || account.equals(u.code + u.phone) || account.equals(u.chatName)
					|| account.equalsIgnoreCase(u.email))
				return u;
		return null;
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	public synchronized String login(User u) {
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, u.id);
		return s;
	}

	public synchronized User session(String s) {
		return s == null ? null : byId(sessions.get(s));
	}

	// friendships

	/** What `owner` holds about `other`, or null when they have no tie. */
	public synchronized Link link(User owner, User other) {
		return links.get(owner.id + ":" + other.id);
	}

	/** The tie of `owner` to `other`, made (unverified: a friend request) if missing. */
	public synchronized Link addLink(User owner, User other) {
		Link k = link(owner, other);
		if (k == null)
			links.put(owner.id + ":" + other.id, k = new Link(owner, other));
		return k;
	}

	/** Makes `a` and `b` friends both ways. */
	public synchronized void verify(User a, User b) {
		addLink(a, b).verified = true;
		addLink(b, a).verified = true;
		ChatPush.subscribe(a, b);
	}

	public synchronized void removeLink(User a, User b) {
		links.remove(a.id + ":" + b.id);
		links.remove(b.id + ":" + a.id);
	}

	/** All ties of `u` (verified or not), or with `incoming` all ties of others to `u`. */
	public synchronized List<Link> links(User u, boolean incoming) {
		List<Link> l = new ArrayList<Link>();
		for (Link k : links.values())
			if ((incoming ? k.other : k.owner) == u)
				l.add(k);
		return l;
	}

	public synchronized List<User> friends(User u) {
		List<User> l = new ArrayList<User>();
		for (Link k : links(u, false))
			if (k.verified)
				l.add(k.other);
		return l;
	}

	public synchronized boolean areFriends(User a, User b) {
		Link k = link(a, b);
		return k != null && k.verified;
	}

	public synchronized boolean sharesWith(User owner, User viewer) {
		Link k = link(owner, viewer);
		return owner == viewer || k != null && k.verified
				&& ("0".equals(k.model) || k.shareUntil > System.currentTimeMillis());
	}

	// feedback, public notices and the newest app version (served by Account)

	public static class Feedback {
		public String id, uid, content, revert = ""; // revert: the answer
		public long time; // s
	}

	public static class Notice {
		public String id, msg, url = "", type = "0", ltype = "0", btn = "", tag = "0";
		public int dtype = 1001; // 1001 shown once, 1002 again each day, others again each hour (by the app)
		public long ctime, vtime; // s: published, shown until
		public boolean unconditional;
	}

	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final List<Notice> publicNotices = new ArrayList<Notice>();
	public String version = com.GalbeBex.GlobalVariables.VERSION, versionUrl = "";

	/** Publishes a public notice shown until `vtime` (Unix seconds). */
	public synchronized Notice publish(String msg, long vtime) {
		Notice n = new Notice();
		n.id = newId();
		n.msg = msg;
		n.ctime = System.currentTimeMillis() / 1000;
		n.vtime = vtime;
		publicNotices.add(n);
		return n;
	}

	// temporary friends

	public synchronized Temp addTemp(User owner, String phone) {
		Temp t = new Temp();
		t.id = newId();
		t.owner = owner;
		t.phone = phone;
		temps.add(t);
		return t;
	}

	/** The temporary friends of `owner` (all, with null), dropping those older than 24 hours. */
	public synchronized List<Temp> temps(User owner) {
		List<Temp> l = new ArrayList<Temp>();
		for (java.util.Iterator<Temp> i = temps.iterator(); i.hasNext();) {
			Temp t = i.next();
			if (t.created < System.currentTimeMillis() - 86400000L)
				i.remove();
			else if (owner == null || t.owner == owner)
				l.add(t);
		}
		return l;
	}

	public synchronized void removeTemp(Temp t) {
		temps.remove(t);
	}

	// notices for the next poll: `type` is the element of the poll reply (e.g. "msg"), `fields` its leaves
	// (a field named as the type is the element's own text; a "task" takes its fields as attributes)

	public synchronized void notice(User to, String type, Map<String, String> fields) {
		Map<String, String> m = new LinkedHashMap<String, String>(fields);
		m.put("type", type);
		notices.computeIfAbsent(to.id, k -> new ArrayList<Map<String, String>>()).add(m);
	}

	/** Takes the queued notices of `u` (each has its `type`). */
	public synchronized List<Map<String, String>> takeNotices(User u) {
		List<Map<String, String>> l = notices.remove(u.id);
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}
}
