// Stand-in for the app's own PHP backend: friends (requests, answers, share modes, location requests, remarks,
// temporary friends, the contacts match).
package server;

import java.util.HashMap;
import java.util.Map;

import com.GalbeBex.GlobalVariables;

class Friends {
	static final long SHARE_MS = 3600000L; // a granted location request lasts an hour

	Friends(final Backend b) {
		final Store s = b.store;
		b.route(GlobalVariables.REQUEST_FRIEND, r -> {
			Store.User me = me(s, r);
			return me == null ? refused() : request(s, me, s.byPhone(r.param("code"), r.param("friend")), r.param("friend"));
		});
		b.route(GlobalVariables.REQUEST_WHO_FRIEND, r -> {
			Store.User me = me(s, r);
			return me == null ? refused() : request(s, me, s.byId(r.param("fid")), r.param("fid"));
		});
		b.route(GlobalVariables.FRIEND, r -> {
			Store.User me = me(s, r), f = s.byId(r.param("fid"));
			if (me == null)
				return refused();
			String act = r.param("act");
			if (f == null || !"delete".equals(act) && !"accept".equals(act) && !"refuse".equals(act) && !s.areFriends(me, f))
				return answer("error", "No such friend");
			Store.Link in = s.link(f, me);
			if ("accept".equals(act) || "refuse".equals(act)) {
				if (in == null || in.verified)
					return answer("error", f.name + " has sent you no request");
				if ("refuse".equals(act)) {
					in.refused = true;
					return answer("ok", "You refused the request of " + f.name);
				}
				s.verify(me, f);
				return answer("ok", f.name + " is your friend now");
			} else if ("model".equals(act)) {
				in.model = s.link(me, f).model = r.param("model");
				in.reqModel = null;
				return answer("ok", "0".equals(r.param("model")) ? "You and " + f.name + " share your positions always"
						: "You and " + f.name + " share your positions on request");
			} else if ("req_model".equals(act)) {
				s.link(me, f).reqModel = r.param("req_model");
				return answer("ok", "Your request was sent to " + f.name);
			} else if ("olalert".equals(act)) {
				s.link(me, f).olalert = r.param("ola");
				return answer("ok", "1".equals(r.param("ola")) ? "You will be told when " + f.name + " comes online"
						: "Online alert for " + f.name + " is off");
			} else if ("delete".equals(act)) {
				if (in != null) {
					Map<String, String> m = new HashMap<String, String>();
					m.put("id", me.id);
					m.put("act", "1");
					s.notice(f, "task", m);
				}
				s.removeLink(me, f);
				return answer("ok", f.name + " was deleted");
			}
			return null;
		});
		b.route(GlobalVariables.REQUEST_SHARELOCATION, r -> {
			Store.User me = me(s, r), f = s.byId(r.param("rid"));
			if (me == null)
				return refused();
			if (f == null || !s.areFriends(me, f))
				return answer("error", "No such friend");
			if (s.sharesWith(f, me))
				return answer("ok", f.name + " shares the position with you");
			if ("0".equals(r.param("ft")))
				s.link(me, f).asked = true;
			return answer("ok", "Your request was sent to " + f.name);
		});
		b.route(GlobalVariables.SHARE_LOCATION, r -> {
			Store.User me = me(s, r), f = s.byId(r.param("sid"));
			if (me == null)
				return refused();
			if (f == null || !s.areFriends(me, f))
				return answer("error", "No such friend");
			s.link(f, me).asked = false;
			if ("accept".equals(r.param("act"))) {
				s.link(me, f).shareUntil = System.currentTimeMillis() + SHARE_MS;
				s.notice(f, "shl", Poll.shareInfo(me));
				return answer("ok", f.name + " sees your position now");
			}
			s.notice(f, "msg", Poll.msg(me, me.name + " does not share the position now"));
			return answer("ok", "Your position is not shared with " + f.name);
		});
		b.route(GlobalVariables.MODIFY_REMARK_URL, r -> {
			Store.User me = me(s, r), f = s.byId(r.param("fid"));
			if (me == null)
				return refused();
			if (f == null || s.link(me, f) == null)
				return answer("error", "No such friend");
			s.link(me, f).remark = r.param("nickname");
			return answer("ok", "The remark of " + f.name + " was saved");
		});
		b.route("offline/" + GlobalVariables.SEND_URL_LOCATION, r -> {
			Store.User me = me(s, r);
			String act = r.param("act");
			if ("au".equals(act)) {
				if (me == null)
					me = s.byId(r.param("uid"));
				String phone = r.param("tuser");
				if (me == null || phone == null || phone.trim().isEmpty())
					return Reply.text("{\"result\":\"0\",\"url\":\"\"}");
				Store.Temp t = s.addTemp(me, phone.trim());
				return Reply.text("{\"result\":\"1\",\"url\":\"" + link(b, t) + "\"}");
			}
			// du deletes one; the invitation link has one parameter, ul (it is sent inside XML): its page sends the
			// invitee's position back to it
			String tid = r.param("du".equals(act) ? "tid" : "ul");
			Store.Temp t = null;
			for (Store.Temp x : s.temps(null))
				if (x.id.equals(tid))
					t = x;
			if ("du".equals(act)) {
				if (t != null && t.owner == me)
					s.removeTemp(t);
				return Reply.text("{\"result\":\"" + (t != null && t.owner == me ? 1 : 0) + "\"}");
			}
			if (tid == null)
				return null;
			if (t == null)
				return Reply.text("This link has expired");
			if (r.param("lat") == null)
				return Reply.text("<html><body><p>" + Reply.esc(t.owner.name) + " asks where you are.</p><script>"
						+ "navigator.geolocation.getCurrentPosition(function(p){location.href='" + link(b, t)
						+ "&lat='+p.coords.latitude+'&lng='+p.coords.longitude;});</script></body></html>");
			t.lat = Accounts.number(r.param("lat"));
			t.lng = Accounts.number(r.param("lng"));
			t.located = System.currentTimeMillis();
			return Reply.text("Your position was sent to " + Reply.esc(t.owner.name));
		});
		// contacts match: GET ADDRESS_BOOK?nums=<numbers, comma-separated>; answers "id,number;..." for
		// the numbers of users who are not yet friends, or "none"
		b.route(GlobalVariables.ADDRESS_BOOK, r -> {
			Store.User me = me(s, r);
			StringBuilder out = new StringBuilder();
			for (String n : (r.param("nums") == null ? "" : r.param("nums")).split(",")) {
				String d = n.replaceAll("[^0-9]", "");
				for (Store.User u : s.users())
					if (u != me && !d.isEmpty() && (me == null || !s.areFriends(me, u))
							&& (d.equals(u.phone) || d.equals(u.code + u.phone) || d.equals("00" + u.code + u.phone))) {
						out.append(out.length() > 0 ? ";" : "").append(u.id).append(',').append(n);
						break;
					}
			}
			return Reply.text(out.length() > 0 ? out.toString() : "none");
		});
	}

	static String link(Backend b, Store.Temp t) {
		return b.url() + "offline/" + GlobalVariables.SEND_URL_LOCATION + "?ul=" + t.id;
	}

	/** A friend request from `me` to `f` (`asked` names him in the reply when he has no account). */
	static Reply request(Store s, Store.User me, Store.User f, String asked) {
		if (f == null)
			return answer("none", asked + " has no account yet");
		if (f == me)
			return answer("error", "This is your own account");
		if (s.areFriends(me, f))
			return answer("exist", f.name + " is your friend already");
		s.addLink(me, f).refused = false;
		return answer("ok", "Your request was sent to " + f.name);
	}

	/** The user of the session, or of the poll's `id` and `ucid`. */
	static Store.User me(Store s, Request r) {
		Store.User u = r.user();
		if (u == null) {
			u = s.byId(r.param("id"));
			if (u != null && !u.cuid.equals(r.param("ucid")))
				u = null;
		}
		return u;
	}

	static Reply answer(String type, String description) {
		return Reply.text(Reply.response(type, description));
	}

	static Reply refused() {
		return answer("error", "Please log in first");
	}
}
