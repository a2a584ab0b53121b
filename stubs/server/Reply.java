// Stand-in for the app's own PHP backend: one HTTP reply.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Reply {
	final byte[] data;
	final String type;
	final List<String> cookies = new ArrayList<String>();

	Reply(byte[] data, String type) {
		this.data = data;
		this.type = type;
	}

	public static Reply text(String body) {
		return new Reply(body.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	public static Reply bytes(byte[] data, String type) {
		return new Reply(data, type);
	}

	public Reply cookie(String name, String value) {
		cookies.add(name + "=" + value + "; Path=/");
		return this;
	}

	public static String response(String type, String description) {
		return "<root><response><response_type>" + type + "</response_type><response_description>" + esc(description)
				+ "</response_description></response></root>";
	}

	/** `<name>value</name>`, the value escaped for XML. */
	public static String leaf(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : value.toString()) + "</" + name + ">";
	}

	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
