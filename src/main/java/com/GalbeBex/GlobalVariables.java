package com.GalbeBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide settings and state. Endpoint paths are relative to HTTP_URL; the stand-in backend
 * registers its routes by these same constants.
 */
public class GlobalVariables {
	// Server settings: every absolute URL points at the local server.
	public static String HTTP_URL = "http://127.0.0.1:8080/FindFriend1/";
	public static String PUBLIC_HTTP_URL = "http://127.0.0.1:8080/FindFriend1/";
	// Callers append "hl=..." directly, so it ends with "?".
	public static String UNCONDITIONAL_PUBLIC_HTTP_URL = "http://127.0.0.1:8080/FindFriend1/public_unconditional.php?";
	public static String TELEPHONE_NUMBER = "10690000000";
	// Chat (XMPP) server: host, c2s port and service name (the domain of the chat names)
	public static String XMPP_HOST = "127.0.0.1";
	public static int XMPP_PORT = 5222;
	public static String XMPP_SERVICE = "localhost";
	public static String adUnitId = "YOUR_AD_UNIT_ID";
	public static final String VERSION = "1.0";

	// Endpoint paths
	public static final String LOGIN_USER = "user2_5.php";
	public static final String MESSAGE = "user_message2_5.php";
	public static final String FRIEND = "user_friend2_5.php";
	public static final String SHARE_LOCATION = "user_share_location2_5.php";
	public static final String REQUEST_SHARELOCATION = "user_request_location2_5.php";
	public static final String REQUEST_FRIEND = "user_request_friend2_5.php";
	public static final String REQUEST_WHO_FRIEND = "user_request_who_friend2_5.php";
	public static final String MODIFY_REMARK_URL = "user_set_remark2_5.php";
	// Called as HTTP_URL + "offline/" + SEND_URL_LOCATION.
	public static final String SEND_URL_LOCATION = "temporary_friend.php";
	public static final String CHECK_FUNCTION = "check_function.php";
	public static final String CHECKOUT_RECORD = "checkin_record.php";
	public static final String CHECKOUT_REVIEW = "checkin_review.php";
	public static final String MIND_FEEDBACK_IDEA = "feedback_list.php";
	public static final String MIND_FEEDBACK_ADD = "feedback_add.php";
	public static final String PUSH_MESSAGE = "push_message.php";
	public static final String PUSH_MEET = "push_meet.php";
	public static final String PUSH_FACE = "push_face.php";
	public static final String TRACK = "user_track.php";
	public static final String USER_MEET = "user_meet.php";
	// The contacts match (MyMapActivity): ?nums=<n1,n2,...>; reply "id,number;..." or "none".
	public static final String ADDRESS_BOOK = "mate_address_book.php";
	public static final String PUBLIC_MESSAGE = "public_message.php";
	// Called as ckdns + "/findfriend1/" + UPLOAD_CK_IMAGE.
	public static final String UPLOAD_CK_IMAGE = "upload_checkin_image.php";

	// Preference keys
	public static final String KEEP_PASSWD = "keep_passwd";
	public static final String PUBLIC_DATE = "public_date";
	public static final String PUBLIC_LOGIN_DATE = "public_login_date";

	// Dial codes and countries, in the order of R.array.item_countroy_code
	public static final String[] code = { "86", "852", "853", "886", "1", "44", "81", "82", "65", "61", "49", "33" };
	public static final String[] countroy = { "China", "Hong Kong", "Macau", "Taiwan", "United States",
			"United Kingdom", "Japan", "South Korea", "Singapore", "Australia", "Germany", "France" };

	public static String languageTag = Locale.getDefault().toString();
	public static int screenWidth = 480;
	public static int screenHeight = 800;

	// Image hosts and the user's own picture, from the login reply
	public static String updns = "";
	public static String upsd = "";
	public static String uptd = "";
	public static String upn = "";
	public static String ckdns = "";
	public static String cksd = "";
	public static String myUrl = "";
	public static String pst = "";
	public static String cmlc = "";
	public static String shareUserEmail = "";

	// Poll state
	public static String gfl = "1";
	public static String ifl = "1";
	public static int gfltime = 30;
	private static int refreshListTime = 0;
	public static boolean ibtf = false;
	public static int requestListCount = 0;
	public static boolean isStopRequestList = false;

	public static boolean isLogin = false;
	public static boolean loginStatue = false;
	public static boolean isLoginOut = false;
	public static boolean isClearData = false;
	public static boolean isSharing = false;
	public static boolean isShareSuccess = false;
	public static boolean isNeedShown = false;
	public static boolean isActivityDestroy = false;

	public static List<Map<String, Object>> friendMapList = new ArrayList<Map<String, Object>>();
	// Unread chat messages by chat name ("00" + country code + phone)
	private static Map<String, Integer> messageRecord = new HashMap<String, Integer>();

	public static void setLogin(boolean b) {
		isLogin = b;
	}

	public static void setLoginStatueGlobalVariables(boolean b) {
		loginStatue = b;
	}

	public static void setStopRequest(boolean b) {
		isStopRequestList = b;
	}

	public static void setSharing(boolean b) {
		isSharing = b;
	}

	public static void setShareSuccess(boolean b) {
		isShareSuccess = b;
	}

	public static void setShareUserEmail(String s) {
		shareUserEmail = s;
	}

	public static void setifl(String s) {
		ifl = s;
	}

	public static void setgfl(String s) {
		gfl = s;
	}

	/** Seconds between polls; text that is not a number keeps the old value. */
	public static void setRefreshListTime(String s) {
		try {
			refreshListTime = Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
		}
	}

	public static int getRefreshListTime() {
		return refreshListTime;
	}

	public static void setUpdns(String s) {
		updns = s;
	}

	public static void setUpsd(String s) {
		upsd = s;
	}

	public static void setUptd(String s) {
		uptd = s;
	}

	public static void setUpn(String s) {
		upn = s;
	}

	public static void setUpLoadUrl(String s) {
		myUrl = s;
	}

	public static void setPst(String s) {
		pst = s;
	}

	public static void setCmlc(String s) {
		cmlc = s;
	}

	public static synchronized int getMessageCount(String chatName) {
		Integer n = messageRecord.get(chatName);
		return n == null ? 0 : n;
	}

	/** Counts one more unread message from that chat name (for the message receiver). */
	public static synchronized void addMessageRecord(String chatName) {
		messageRecord.put(chatName, getMessageCount(chatName) + 1);
	}

	public static synchronized void removeMessageRecord(String chatName) {
		messageRecord.remove(chatName);
	}
}
