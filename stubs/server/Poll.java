// Stand-in for the app's own PHP backend: the poll (the friend list with positions, the pending requests and the
// queued notices of the user; it stores the position, battery and accuracy he sends).
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.GalbeBex.GlobalVariables;

class Poll {
	static final int GFLT = 30;                 // seconds to the next poll
	static final long ONLINE_MS = 3 * GFLT * 1000L; // polled this recently = online

	Poll(final Backend b) {
		final Store s = b.store;
		b.route(GlobalVariables.MESSAGE, r -> {
			Store.User me = Friends.me(s, r);
			if (me == null)
				return Friends.refused();
			long now = System.currentTimeMillis();
			boolean wasOffline = now - me.seen > ONLINE_MS;
			me.seen = now;
			double lat = Accounts.number(r.param("lat")), lng = Accounts.number(r.param("lng"));
			if (lat != 0 || lng != 0) {
				me.lat = lat;
				me.lng = lng;
				me.located = now;
			}
			if (r.param("btl") != null)
				me.battery = r.param("btl");
			if (r.param("hta") != null)
				me.accuracy = r.param("hta");
			if (wasOffline)
				for (Store.Link k : s.links(me, true))
					if (k.verified && "1".equals(k.olalert))
						s.notice(k.owner, "msg", msg(me, me.name + " is online"));
			StringBuilder x = new StringBuilder("<root><coor>");
			x.append(Reply.leaf("lat", me.lat)).append(Reply.leaf("lng", me.lng)).append("</coor>");
			x.append(Reply.leaf("gflt", GFLT)).append(Reply.leaf("ifl", 0)).append(Reply.leaf("isgfl", 0));
			List<Map<String, String>> notices = s.takeNotices(me);
			for (Map<String, String> n : notices)
				if ("task".equals(n.get("type")))
					x.append(render(n));
			for (Store.Link k : s.links(me, false)) {
				Store.User f = k.other;
				if (k.verified) {
					x.append(record(now - f.seen < ONLINE_MS ? "onf" : "off", friend(s, me, f)));
				} else { // a request not answered yet: no share mode
					Map<String, String> m = new LinkedHashMap<String, String>();
					m.put("i", f.id);
					m.put("n", f.name);
					m.put("u", f.phone);
					m.put("pst", f.signature);
					m.put("nn", k.remark);
					x.append(record("off", m));
				}
			}
			for (Store.Temp t : s.temps(me)) {
				boolean at = t.located > 0;
				x.append("<tuser>").append(Reply.leaf("ttu", t.phone)).append(Reply.leaf("tid", t.id))
						.append(Reply.leaf("tst", at ? 1 : 0)).append(Reply.leaf("turl", Friends.link(b, t)))
						.append(Reply.leaf("tct", t.created / 1000));
				if (at)
					x.append(Reply.leaf("tlat", t.lat)).append(Reply.leaf("tlng", t.lng)).append(Reply.leaf("tolat", t.lat))
							.append(Reply.leaf("tolng", t.lng)).append(Reply.leaf("tlut", t.located / 1000))
							.append(Reply.leaf("tolst", now - t.located < ONLINE_MS ? 1 : 0));
				x.append("</tuser>");
			}
			for (Store.Link k : s.links(me, true)) {
				Store.User f = k.owner;
				if (!k.verified && !k.refused)
					x.append("<rqf>").append(Reply.leaf("rqfi", f.id)).append(Reply.leaf("rqfn", f.name))
							.append(Reply.leaf("rqfu", f.phone)).append("</rqf>");
				if (k.verified && k.reqModel != null)
					x.append("<smr>").append(Reply.leaf("smri", f.id)).append(Reply.leaf("smru", f.phone))
							.append(Reply.leaf("smrn", f.name)).append("</smr>");
				if (k.verified && k.asked)
					x.append("<shl>").append(Reply.leaf("shli", f.id)).append(Reply.leaf("shlu", f.phone))
							.append(Reply.leaf("shla", "requestShareLocation")).append(Reply.leaf("shln", f.name)).append("</shl>");
			}
			for (Map<String, String> n : notices)
				if (!"task".equals(n.get("type")))
					x.append(render(n));
			return Reply.text(x.append("</root>").toString());
		});
	}

	/** The leaves (without their on/off prefix) of friend `f` as `viewer` sees him. */
	static Map<String, String> friend(Store s, Store.User viewer, Store.User f) {
		Store.Link k = s.link(viewer, f);
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("i", f.id);
		m.put("n", f.name);
		m.put("u", f.phone);
		m.put("lat", String.valueOf(f.lat));
		m.put("lng", String.valueOf(f.lng));
		m.put("olat", String.valueOf(f.lat));
		m.put("olng", String.valueOf(f.lng));
		m.put("m", k.model);
		m.put("ou", Accounts.jid(f));
		m.put("ola", k.olalert);
		m.put("lut", String.valueOf((f.located > 0 ? f.located : f.seen) / 1000));
		m.put("s", f.sex);
		m.put("cci", String.valueOf(java.util.Arrays.asList(GlobalVariables.code).indexOf(f.code)));
		m.put("c", f.code);
		m.put("cnc", f.country);
		m.put("enc", f.country);
		m.put("pst", f.signature);
		m.put("nn", k.remark);
		m.put("tn", or0(f.os));
		m.put("otn", or0(f.osVersion));
		m.put("btl", or0(f.battery));
		m.put("hta", or0(f.accuracy));
		m.put("ptd", f.avatarDir);
		m.put("pn", f.avatarFile);
		return m;
	}

	/** The `shl` leaves that show friend `f`'s position to whom he shares it with. */
	static Map<String, String> shareInfo(Store.User f) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("shli", f.id);
		m.put("shlu", f.phone);
		m.put("shla", "shareLocation");
		m.put("shln", f.name);
		m.put("shllat", String.valueOf(f.lat));
		m.put("shllng", String.valueOf(f.lng));
		m.put("shllut", String.valueOf((f.located > 0 ? f.located : f.seen) / 1000));
		m.put("shlou", Accounts.jid(f));
		m.put("shlsex", f.sex);
		m.put("shlcci", String.valueOf(java.util.Arrays.asList(GlobalVariables.code).indexOf(f.code)));
		m.put("shlc", f.code);
		m.put("shlcnc", f.country);
		m.put("shlenc", f.country);
		return m;
	}

	/** The `msg` leaves of a notice from `from`. */
	static Map<String, String> msg(Store.User from, String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("msgi", from.id);
		m.put("msgu", from.phone);
		m.put("msgm", text);
		return m;
	}

	static String or0(String v) {
		return v == null || v.isEmpty() ? "0" : v;
	}

	/** `<p><p+leaf>value</p+leaf>...</p>` */
	static String record(String p, Map<String, String> leaves) {
		StringBuilder x = new StringBuilder("<" + p + ">");
		for (Map.Entry<String, String> e : leaves.entrySet())
			x.append(Reply.leaf(p + e.getKey(), e.getValue()));
		return x.append("</" + p + ">").toString();
	}

	/** A queued notice: its fields as leaves, as its own text (a field named as its type) or as attributes (a task). */
	static String render(Map<String, String> n) {
		String type = n.get("type");
		StringBuilder x = new StringBuilder("<" + type);
		if ("task".equals(type)) {
			for (Map.Entry<String, String> e : n.entrySet())
				if (!"type".equals(e.getKey()))
					x.append(' ').append(e.getKey()).append("=\"").append(Reply.esc(e.getValue())).append('"');
			return x.append("/>").toString();
		}
		x.append('>');
		for (Map.Entry<String, String> e : n.entrySet())
			if (type.equals(e.getKey()))
				x.append(Reply.esc(e.getValue()));
			else if (!"type".equals(e.getKey()))
				x.append(Reply.leaf(e.getKey(), e.getValue()));
		return x.append("</" + type + ">").toString();
	}
}
