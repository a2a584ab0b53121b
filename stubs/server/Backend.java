// Stand-in for the app's own PHP backend server: routes the app's paths to the endpoint modules.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {
	static final String BASE = "/FindFriend1/", SESSION = "PHPSESSID";
	public final Store store = new Store();
	private final HttpServer http;
	private final Map<String, List<Handler>> routes = new ConcurrentHashMap<String, List<Handler>>();
	private final Map<String, Reply> files = new ConcurrentHashMap<String, Reply>();

	private Backend(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		new Accounts(this);
		new Friends(this);
		new Poll(this);
		new ChatPush(this);
		new CheckIns(this);
		new Tracks(this);
		new Meets(this);
		new Account(this);
	}

	public static Backend start(int port) throws IOException {
		Backend b = new Backend(port);
		b.http.start();
		return b;
	}

	public String url() {
		return host() + BASE;
	}

	public String host() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void route(String path, Handler h) {
		int q = path.indexOf('?');
		routes.computeIfAbsent(q < 0 ? path : path.substring(0, q), k -> new ArrayList<Handler>()).add(h);
	}

	public void publish(String urlPath, byte[] data, String contentType) {
		files.put(urlPath, Reply.bytes(data, contentType));
	}

	private void serve(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath();
		Reply reply = files.get(p);
		try {
			// the app posts check-in photos to ckdns + "/findfriend1/"
			if (reply == null && p.regionMatches(true, 0, BASE, 0, BASE.length())) {
				Request r = new Request(ex, p.substring(BASE.length()), store);
				List<Handler> hs = routes.get(r.path());
				if (hs != null)
					for (int i = 0; i < hs.size() && reply == null; i++)
						reply = hs.get(i).handle(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(e.toString());
			ex.getResponseHeaders().add("Content-Type", reply.type);
			send(ex, 500, reply.data);
			return;
		}
		if (reply == null) {
			send(ex, 404, new byte[0]);
			return;
		}
		ex.getResponseHeaders().add("Content-Type", reply.type);
		for (String c : reply.cookies)
			ex.getResponseHeaders().add("Set-Cookie", c);
		send(ex, 200, reply.data);
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream o = ex.getResponseBody();
		o.write(data);
		o.close();
	}

	public static void main(String[] args) throws IOException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(b.url());
	}
}
