// Stand-in for the app's own PHP backend: the users' tracks, stored per user and day.
package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.GalbeBex.GlobalVariables;

class Tracks {
	private final Backend b;
	// user id -> points "lat,lng,olat,olng,accuracy,speed,altitude,time" (time: seconds, or "t1-t2-..." for a stay)
	private final Map<String, List<String>> points = new HashMap<String, List<String>>();

	Tracks(Backend b) {
		this.b = b;
		b.route(GlobalVariables.TRACK, this::track);
	}

	private static long time(String point) {
		String[] f = point.split(",");
		return f.length > 7 ? Long.parseLong(f[7].split("-")[0].trim()) : 0;
	}

	/** upload: uid, fd (points each ended by ';'); download: uid, num = days back, for a friend who shares. */
	private synchronized Reply track(Request r) {
		String act = String.valueOf(r.param("act"));
		if (act.equals("upload")) {
			Store.User u = CheckIns.me(b, r, "uid");
			if (u == null)
				return Reply.text(CheckIns.json("ret", "0"));
			List<String> l = points.computeIfAbsent(u.id, k -> new ArrayList<String>());
			for (String p : String.valueOf(r.param("fd")).split(";"))
				if (p.split(",").length > 7)
					l.add(p);
			l.sort((x, y) -> Long.compare(time(x), time(y)));
			return Reply.text(CheckIns.json("ret", "1"));
		}
		if (act.equals("download")) {
			Store.User o = b.store.byId(r.param("uid")), v = r.user();
			String day = LocalDate.now().minusDays(Long.parseLong(r.param("num"))).format(DateTimeFormatter.BASIC_ISO_DATE);
			StringBuilder fd = new StringBuilder();
			if (o != null && v != null && b.store.sharesWith(o, v))
				for (String p : points.getOrDefault(o.id, new ArrayList<String>()))
					if (CheckIns.day(time(p), "yyyyMMdd").equals(day))
						fd.append(p).append(';');
			if (fd.length() == 0)
				return Reply.text(CheckIns.json("ret", "0", "data", "[]"));
			return Reply.text(CheckIns.json("ret", "1", "data", "[" + CheckIns.json("fd", fd.toString()) + "]"));
		}
		return null;
	}
}
