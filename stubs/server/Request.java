// Stand-in for the app's own PHP backend: one HTTP request (query, urlencoded or multipart form, cookies).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Request {
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, String> cookies = new HashMap<String, String>();
	private final String path;
	private final Store store;
	private byte[] file;
	private String fileName;

	Request(HttpExchange ex, String path, Store store) throws IOException {
		this.path = path;
		this.store = store;
		parse(ex.getRequestURI().getRawQuery());
		String c = ex.getRequestHeaders().getFirst("Cookie");
		if (c != null)
			for (String p : c.split(";")) {
				int i = p.indexOf('=');
				if (i > 0)
					cookies.put(p.substring(0, i).trim(), p.substring(i + 1).trim());
			}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (body.length > 0)
			parse(new String(body, StandardCharsets.ISO_8859_1));
	}

	private void parse(String q) {
		if (q == null)
			return;
		for (String p : q.split("&")) {
			int i = p.indexOf('=');
			if (i < 0)
				params.put(decode(p), "");
			else
				params.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void multipart(byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h);
			String value = part.substring(h + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			String name = attr(head, "name");
			String fn = attr(head, "filename");
			if (fn != null) {
				if (file == null) {
					file = value.getBytes(StandardCharsets.ISO_8859_1);
					fileName = fn;
				}
			} else if (name != null)
				params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static String attr(String head, String a) {
		int i = head.indexOf(" " + a + "=\"");
		if (i < 0)
			i = head.indexOf(";" + a + "=\"");
		if (i < 0)
			return null;
		i += a.length() + 3;
		return head.substring(i, head.indexOf('"', i));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	public String param(String name) {
		return params.get(name);
	}

	public byte[] file() {
		return file;
	}

	public String fileName() {
		return fileName;
	}

	public String cookie(String name) {
		return cookies.get(name);
	}

	public Store.User user() {
		return store.session(cookie(Backend.SESSION));
	}

	public String path() {
		return path;
	}
}
