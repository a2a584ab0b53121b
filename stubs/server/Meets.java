// Stand-in for the app's own PHP backend: meet-ups at a map point, and their push to an offline friend.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.GalbeBex.GlobalVariables;

class Meets {
	static class Meet {
		String id, muid, memo, mt, mlat, mlng, flist;
	}

	private final Backend b;
	private final List<Meet> meets = new ArrayList<Meet>();

	Meets(Backend b) {
		this.b = b;
		b.route(GlobalVariables.USER_MEET, this::meet);
		b.route(GlobalVariables.PUSH_MEET, this::push);
	}

	private Meet find(String id) {
		for (Meet m : meets)
			if (m.id.equals(id))
				return m;
		return null;
	}

	/** add: reply the new id; update: the id, or -1; cancel: 1 or 0; list: the user's meets as XML. */
	private synchronized Reply meet(Request r) {
		String act = String.valueOf(r.param("act"));
		Store.User u = r.user();
		Meet m = act.equals("add") ? new Meet() : find(String.valueOf(r.param("mid")));
		if (u == null)
			return Reply.text(act.equals("update") ? "-1" : "0");
		if (act.equals("add") || act.equals("update")) {
			if (m == null || act.equals("update") && !m.muid.equals(u.id))
				return Reply.text("-1");
			if (m.id == null) {
				m.id = b.store.newId();
				m.muid = u.id;
				meets.add(m);
			}
			m.flist = r.param("flist");
			m.mt = r.param("mt");
			m.memo = r.param("ct");
			m.mlat = r.param("mlat");
			m.mlng = r.param("mlng");
			return Reply.text(m.id);
		}
		if (act.equals("cancel")) {
			boolean ok = m != null && m.muid.equals(u.id);
			if (ok)
				meets.remove(m);
			return Reply.text(ok ? "1" : "0");
		}
		if (act.equals("list")) {
			StringBuilder s = new StringBuilder("<meets>");
			for (Meet e : meets)
				if (e.muid.equals(u.id) || Arrays.asList(String.valueOf(e.flist).split(",")).contains(u.id))
					s.append("<meet><muid>").append(e.muid).append("</muid><mid>").append(e.id).append("</mid><memo>")
							.append(CheckIns.xml(e.memo)).append("</memo><mt>").append(CheckIns.xml(e.mt))
							.append("</mt><mlat>").append(e.mlat).append("</mlat><mlng>").append(e.mlng)
							.append("</mlng><mflist>").append(e.flist).append("</mflist></meet>");
			return Reply.text(s.append("</meets>").toString());
		}
		return null;
	}

	/** fid, msg: a notice for the friend's next poll. */
	private Reply push(Request r) {
		Store.User u = r.user(), f = b.store.byId(r.param("fid"));
		if (u == null || f == null || !b.store.areFriends(u, f))
			return Reply.text("0");
		b.store.notice(f, "msg", Poll.msg(u, u.name + ": " + r.param("msg")));
		return Reply.text("1");
	}
}
