/*
 * Sends GET and form-encoded POST requests with HttpURLConnection and returns the status with the
 * body read as UTF-8 text. Both public calls go through request(), which joins every kept cookie
 * into one Cookie header. For the login kind, request() also replaces the session with the reply's
 * Set-Cookie values and copies the uid, cuid, user and name cookies into static fields. These
 * statics are shared by every screen and service, and isValid() reads them to decide whether
 * anyone is logged in.
 */
package com.GalbeBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * HTTP calls to the app's server. kind 1 (login) keeps the reply's cookies as the session; every
 * call sends the kept cookies back.
 */
public class HttpGetServerData {
	/**
	 * keepSession() replaces the list as a whole rather than editing it.
	 */
	public static List<Cookie> cookies = null;
	/**
	 * Decoded values of the login's cookies. All four are cleared on every kind 1 reply, even one
	 * that sets none of them.
	 */
	public static String strUid = null;
	public static String strCuid = null;
	public static String strUser = null;
	public static String strUserName = null;

	public static NetworkResult getHttpURLConnection(String url, int kind) throws IOException {
		return request(url, null, kind);
	}

	public static NetworkResult postServerData(String url, List<NameValuePair> params, int kind) throws IOException {
		StringBuilder body = new StringBuilder();
		// Names and values are percent-encoded as UTF-8 and the pairs joined with &. A null value
		// is sent as name= with nothing after it, and an empty list still sends an empty POST
		// body.
		for (NameValuePair p : params) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		return request(url, body.toString(), kind);
	}

	private static NetworkResult request(String url, String post, int kind) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(escape(url)).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		// With redirects off, a 3xx reply comes back as it is: its status and body are returned,
		// and for a login its cookies are still kept.
		con.setInstanceFollowRedirects(false);
		// The field is read once, so a login that swaps the list meanwhile does not change it
		// halfway through the loop.
		List<Cookie> kept = cookies;
		if (kept != null && !kept.isEmpty()) {
			StringBuilder c = new StringBuilder();
			for (Cookie k : kept)
				c.append(c.length() > 0 ? "; " : "").append(k.getName()).append('=').append(k.getValue());
			con.setRequestProperty("Cookie", c.toString());
		}
		try {
			// A null body means GET. Output and method must be set before the stream is opened.
			if (post != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			int status = con.getResponseCode();
			// getResponseCode() gives -1 when the reply is not valid HTTP, and callers then get
			// null instead of a result.
			if (status < 0)
				return null;
			if (kind == 1)
				keepSession(con);
			// Statuses of 400 and up carry their body on the error stream, where getInputStream()
			// would throw. That stream can be null when there is no body, which leaves the text
			// empty.
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int r; (r = in.read(b)) != -1;)
					buf.write(b, 0, r);
				in.close();
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return new NetworkResult(status, buf.toString("UTF-8"));
		} finally {
			// Runs even when reading throws, so the IOException reaches the caller after the
			// connection is released.
			con.disconnect();
		}
	}

	// Android's HttpURLConnection percent-encodes what a URL may not hold (spaces, quotes, non-ASCII
	// text); the JDK's sends it as it is, and the server cannot read the request.
	private static String escape(String url) throws UnsupportedEncodingException {
		StringBuilder s = new StringBuilder();
		// Works on the UTF-8 bytes, and every byte of a non-ASCII character is negative as a Java
		// byte, so all of them are escaped. A space becomes %20, and é (0xC3 0xA9) becomes %C3%A9.
		// % itself is left alone, so escapes already in the URL pass through once.
		for (byte b : url.getBytes("UTF-8"))
			s.append(b < 0x21 || "\"'<>{}|\\^`".indexOf(b) >= 0 ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
		return s.toString();
	}

	// The login reply's Set-Cookie headers become the session and the user's ids.
	private static void keepSession(HttpURLConnection con) {
		List<Cookie> list = new ArrayList<Cookie>();
		for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(e.getKey()))
				continue;
			for (String h : e.getValue()) {
				// Only the name=value before the first ; is kept, and attributes such as Path or
				// Expires are dropped. A header with no = or an empty name is skipped.
				String pair = h.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq <= 0)
					continue;
				BasicClientCookie c = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				c.setDomain(con.getURL().getHost());
				c.setPath("/");
				list.add(c);
			}
		}
		// Cleared first, so a login reply without these cookies leaves them null and isValid()
		// false.
		strUid = strCuid = strUser = strUserName = null;
		for (Cookie c : list) {
			if ("uid".equals(c.getName()))
				strUid = decode(c.getValue());
			else if ("cuid".equals(c.getName()))
				strCuid = decode(c.getValue());
			else if ("user".equals(c.getName()))
				strUser = decode(c.getValue());
			else if ("name".equals(c.getName()))
				strUserName = decode(c.getValue());
		}
		// Even an empty list replaces the old session, and isValid() then still needs strUid.
		cookies = list;
	}

	private static String decode(String s) {
		try {
			// The header's bytes are first rebuilt into UTF-8 characters, and then the percent
			// escapes are decoded: Ali%20B becomes Ali B, and a + also becomes a space.
			return URLDecoder.decode(utf8ToUnicode(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** A session exists: the login's cookies are kept and carried the user's id. */
	public static boolean isValid() {
		return cookies != null && strUid != null;
	}

	/** Encodes a value for a URL query. */
	public static String replaceSpecialCharacter(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String replace(String src, String from, String to) {
		return src.replace(from, to);
	}

	/**
	 * A header value arrives with one char per byte; when those bytes are UTF-8 they are joined
	 * back into the characters they encode. Other text is returned as it is.
	 */
	public static String utf8ToUnicode(String str) {
		byte[] b = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			// A char above 0xff cannot have come from a single byte, so the text is taken as
			// already decoded.
			if (str.charAt(i) > 0xff)
				return str;
			b[i] = (byte) str.charAt(i);
		}
		try {
			String s = new String(b, "UTF-8");
			// A U+FFFD in the result marks bytes that are not valid UTF-8, and the input is then
			// returned unchanged. Example: the two chars 0xC3 0xA9 become é.
			return s.indexOf('\ufffd') < 0 ? s : str;
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
}
