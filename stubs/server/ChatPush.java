// Stand-in for the app's own PHP backend: chat notices pushed to a friend who is not on the chat server, shown in
// his next poll.
package server;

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
}
