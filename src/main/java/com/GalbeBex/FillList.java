/*
 * Turns server responses into lists of string-keyed maps that list screens read. JSON is used for
 * comments, per-day counts, tracks and check-ins; XML parsed by SAX handlers is used for feeds,
 * login settings, shares and the friend status stream. All state is static and shared across
 * calls: the online, offline, temporary and friend lists build up between calls, counters such as
 * comment_count and s_total are overwritten by each parse, and GlobalVariables.friendMapList works
 * as a cache of last-known friend fields that fills blanks in later responses. setStrContent must
 * run before any parse that formats times or distances. In getData with flag 1, the element with
 * the user's own position must come before the friend rows, because their distances are measured
 * from it.
 */
package com.GalbeBex;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Callers use the class only through static members, so the lists and counters below form one
 * process-wide state. Within this class, onlineList, offlineList, temporaryList and requestList
 * are only ever appended to. friendList is cleared only by getData with flag 1, and
 * needDeleteShareList is cleared before each deleteShare row.
 */
public class FillList {
    /**
     * Overwritten, never summed, by setFeedList and by getData with flag 2. Both take the count
     * carried by the first parsed element, and an empty count leaves the previous value.
     */
    public static int TotalNumber = 0;
    /**
     * Set only when setDateList runs with flag 1, from the response's "s_total" string.
     */
    public static int s_date_total = 0;
    /**
     * Parsed from strStotal by setCheckInList for every flag except 2, and used there to decide
     * whether the data rows are read.
     */
    public static int s_total = 0;
    /**
     * Holds the s_total of the last setCheckInList call with flag 2. That flag gates its rows on
     * this value instead of s_total, so a flag-2 call leaves s_total as it was.
     */
    public static int refreshTotal = 0;
    /**
     * The "total" of the last setDateList response; zero or less means its data array is not read.
     */
    public static int date_count = 0;
    /**
     * The "total" of the last setCommentList response; when it is zero or less the data array is
     * ignored even if one is present.
     */
    public static int comment_count = 0;
    /**
     * Holds rows with statue "online" from getData flag 1 (via setOnlineListData) plus temporary
     * rows moved here by setTemporaryToList. getUserNameAndImageUrl and getData flag 5 search it
     * by "onlineId" to resolve names and image urls.
     */
    public static List<Map<String, Object>> onlineList = new ArrayList<Map<String, Object>>();
    /**
     * Searched after onlineList for the same lookups. It is filled by setOfflineListData and
     * setTemporaryToList, not by getData itself.
     */
    public static List<Map<String, Object>> offlineList = new ArrayList<Map<String, Object>>();
    /**
     * Every temporary row parsed by getData flag 1 is appended here. It is the same map object
     * that goes into the returned list, so edits through either reference show in both;
     * setTemporaryToList later redistributes these maps.
     */
    public static List<Map<String, Object>> temporaryList = new ArrayList<Map<String, Object>>();
    public static List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public static List<Map<String, Object>> tempFriendsList = new ArrayList<Map<String, Object>>();
    /**
     * getData flag 5 removes the first entry whose "mid" matches a newly parsed share item, so a
     * re-sent item drops its older entry.
     */
    public static List<Map<String, Object>> mShareList = new ArrayList<Map<String, Object>>();
    /**
     * Holds at most one row: getData clears it before adding each deleteShare row, so only the
     * last such element of a response stays.
     */
    public static List<Map<String, Object>> needDeleteShareList = new ArrayList<Map<String, Object>>();
    /**
     * Appended to only through setRequestListData.
     */
    public static List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
    /**
     * Collects the rows that getData flag 1 selects: temporary rows with tst "1", online rows
     * whose model resolves to "0", newly seen offline friends with model "0", and every
     * shareLocationInfo row. It is emptied at the start of each flag-1 call.
     */
    public static List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
    /**
     * strIfl and strSltime are set by setCommentList only when it runs with flag 0 and the total
     * is positive.
     */
    public static String strIfl;
    public static String strSltime;
    /**
     * String form of the check-in total. setCheckInList replaces it from s_total when flag is 2 or
     * less, or from total when flag is 4 and total is not "0"; other flags reuse the value left by
     * an earlier call.
     */
    public static String strStotal;
    /**
     * Last non-"0" "total" seen by setCheckInList under any flag other than 2.
     */
    public static String strTotal;
    /**
     * The user's own coordinates as strings, taken from the position element of getData flag 1 and
     * possibly replaced by the GpsLocation fix. Every distance in this class is measured from
     * them.
     */
    private static String lat = null;
    private static String lng = null;
    /**
     * Latitude parsed from lat. 0 means no usable own position, and every distance then falls back
     * to strDistance1 instead of calling CheckUserInfo.GetDistance. The value persists between
     * calls, so a response without a position element reuses the earlier position.
     */
    private static double nlat = 0;
    /**
     * Set together with isNeedRequestShareData when getData meets an mtulist element; the text is
     * copied from parseDemo.mulist, not from that element.
     */
    public static String strSharePositionId = null;
    public static boolean isNeedRequestShareData = false;
    /**
     * Starts as "0" and is replaced by the "utime" of every setCheckInList call with flag 2 or
     * less.
     */
    public static String strUtime = "0";
    /**
     * Keeps the last ihck value other than "0"; an element carrying "0" leaves the earlier value
     * in place.
     */
    public static String strIhck = "";
    /**
     * Unit and label strings supplied through setStrContent. backTimer and the date labels append
     * them to numbers, so they must be set before any parse that formats times; unset, they
     * concatenate as the text "null".
     */
    private static String strDay;
    private static String strHour;
    private static String strMinutes;
    private static String strDistance1;
    private static String strEffectHour;
    private static String strEffectMinutes;
    /**
     * Public, unlike the other label strings, which are reachable only through setStrContent.
     */
    public static String strToday;
    private static String strYesterday;
    public Bitmap bmpTemp = null;
    public InputStream streamTemp = null;

    /**
     * Stores the strings the formatters append. backTimer uses day, hour and minutes when
     * reporting elapsed time, and effectHour and effectMinutes when counting down. distance1 is
     * the value used when no positive distance can be computed. today and yesterday replace the
     * month-day part of recent timestamps.
     */
    public static void setStrContent(String day, String hour, String minutes,
                                     String distance1, String effectHour,
                                     String effectMinutes, String today, String yesterday) {
        strDay = day;
        strHour = hour;
        strMinutes = minutes;
        strDistance1 = distance1;
        strEffectHour = effectHour;
        strEffectMinutes = effectMinutes;
        strToday = today;
        strYesterday = yesterday;
    }

    /**
     * Parses a comment response, a JSON object with "total" and a "data" array, and appends one
     * map per comment to list, returning that same list. An empty total adds nothing. A
     * non-numeric total throws NumberFormatException to the caller, because only JSONException is
     * caught. After a JSONException, the rows added before it stay in list.
     */
    public static List<Map<String, Object>> setCommentList(List<Map<String, Object>> list, String string, int flag) {
        JSONTokener tokener = new JSONTokener(string);
        try {
            // nextValue must yield a JSON object; a top-level array or scalar throws
            // ClassCastException out of this method.
            JSONObject jsonResult = (JSONObject) tokener.nextValue();
            String total = jsonResult.getString("total");
            if (!"".equals(total)) {
                // comment_count is updated before the positive check, so a zero total still
                // overwrites the previous count.
                comment_count = Integer.parseInt(total);
                if (comment_count > 0) {
                    // The paging values sltime and ifl are read only for flag 0; other flags leave
                    // the previous strSltime and strIfl.
                    if (flag == 0) {
                        strSltime = jsonResult.getString("sltime");
                        strIfl = jsonResult.getString("ifl");
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Parses the same text again to reach "data", so its content matches
                    // jsonResult. A positive total with no data array throws JSONException and
                    // leaves list unchanged.
                    JSONObject jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A fresh map per comment is needed because list stores references;
                        // reusing one map would make every row show the last comment.
                        map = new HashMap<String, Object>();
                        JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                        String id = jsonObject2.getString("id");
                        String tcrid = jsonObject2.getString("tcid");
                        String uid = jsonObject2.getString("uid");
                        String name = jsonObject2.getString("name");
                        String user = jsonObject2.getString("user");
                        String is_own = jsonObject2.getString("is_own");
                        String review = jsonObject2.getString("review");
                        String ctime = jsonObject2.getString("ctime");
                        // The labelling below splits this value on the space, so it depends on the
                        // "MM-dd HH:mm" pattern. For example, "11-05 14:25" gives the month-day
                        // "11-05" and the time "14:25".
                        String date = CheckUserInfo.TimeStamp2Date(ctime, "MM-dd HH:mm");
                        // Resolved from the friend lists, or the literal "myself" when uid is the
                        // signed-in user; an unknown uid gives "".
                        String url = getUserNameAndImageUrl(uid, "url");
                        String formart_time = "";
                        // Whole days elapsed since ctime, by integer division of seconds; -1 when
                        // ctime is empty.
                        long day = timeIsToday(ctime);
                        // Between one and two days old: build yesterday's zero-padded month-day
                        // from the current calendar (a current date of 11-06 gives "11-05").
                        // strYesterday is used only when the comment's month-day equals that
                        // string; otherwise the raw date stays.
                        if (0 < day && day < 2) {
                            Calendar c = Calendar.getInstance();
                            int nmonth = c.get(Calendar.MONTH) + 1;
                            int nday = c.get(Calendar.DATE) - 1;
                            StringBuffer buffer = new StringBuffer();
                            if (10 > nmonth)
                                buffer.append("0" + nmonth);
                            else
                                buffer.append(nmonth);
                            buffer.append("-");
                            if (10 > nday)
                                buffer.append("0" + nday);
                            else
                                buffer.append(nday);
                            // arry[0] is the month-day and arry[1] the time, so a match turns
                            // "11-05 14:25" into strYesterday + " 14:25".
                            String[] arry = date.split(" ");
                            if (arry[0].equals(buffer.toString()))
                                formart_time = strYesterday + " " + arry[1];
                            else
                                formart_time = date;
                        } else if (0 == day) {
                            Calendar c = Calendar.getInstance();
                            int nmonth = c.get(Calendar.MONTH) + 1;
                            int nday = c.get(Calendar.DATE);
                            StringBuffer buffer = new StringBuffer();
                            if (10 > nmonth)
                                buffer.append("0" + nmonth);
                            else
                                buffer.append(nmonth);
                            buffer.append("-");
                            if (10 > nday)
                                buffer.append("0" + nday);
                            else
                                buffer.append(nday);
                            String[] arry = date.split(" ");
                            if (arry[0].equals(buffer.toString()))
                                formart_time = strToday + " " + arry[1];
                            else
                                formart_time = strYesterday + " " + arry[1];
                        } else {
                            formart_time = date;
                        }

                        // "date" holds the labelled time and "url" the avatar lookup result; every
                        // other value is copied from the response as a string.
                        map.put("id", id);
                        map.put("tcrid", tcrid);
                        map.put("uid", uid);
                        map.put("name", name);
                        map.put("user", user);
                        map.put("is_own", is_own);
                        map.put("review", review);
                        map.put("ctime", ctime);
                        map.put("date", formart_time);
                        map.put("url", url);
                        list.add(map);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return list;
    }

    /**
     * Parses a per-day count response: each "data" element's cday and count become one map, with
     * cday reshaped into "MM-dd" under "date_fomart". Returns the passed list with rows appended;
     * after a JSONException the rows added so far remain.
     */
    public static List<Map<String, Object>> setDateList(List<Map<String, Object>> list, String string, int flag) {
        JSONTokener jsonParser = new JSONTokener(string);
        try {
            JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
            // Only flag 1 reads s_total; a non-numeric value throws NumberFormatException, which
            // the JSONException handler does not catch.
            if (1 == flag) {
                s_date_total = Integer.parseInt(jsonResult.getString("s_total"));
            }
            String total = jsonResult.getString("total");
            if (!"".equals(total)) {
                // date_count is overwritten before the positive check, so a zero total still
                // replaces the previous count.
                date_count = Integer.parseInt(total);
                if (date_count > 0) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap<String, Object>();
                        JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                        String cday = jsonObject2.getString("cday");
                        String count = jsonObject2.getString("count");
                        // Drops the first four characters and splits the rest into two month
                        // digits and the remaining day digits, so a cday ending in "1105" yields
                        // "11-05". A cday shorter than six characters throws
                        // StringIndexOutOfBoundsException, which is not caught.
                        String strDate = cday.substring(4);
                        String strMonth = strDate.substring(0, 2);
                        String strDay = strDate.substring(2);
                        map.put("cday", cday);
                        map.put("date_fomart", strMonth + "-" + strDay);
                        map.put("count", count);
                        list.add(map);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return list;
    }

    /**
     * Converts a track response into point maps keyed trackLat, trackLng, trackDate and trackTime,
     * plus trackAccuracy and trackSpeed for ret "1". With ret "1" many points are packed into each
     * element's "fd" string; with ret "2" each element is one point; any other ret adds nothing.
     * The passed list is returned with rows appended.
     */
    public static List<Map<String, Object>> setTrackList(List<Map<String, Object>> list,
                                                         String string) {
        JSONTokener jsonParser = new JSONTokener(string);
        try {
            JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
            String strRet = jsonResult.getString("ret");
            // With ret "1", fd is split on ';' into points and each point on ',' into fields.
            // Positions 0, 1, 4, 5 and 7 are read as latitude, longitude, accuracy, speed and
            // time, and a position beyond the field count stays "".
            if ("1".equals(strRet)) {
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject jsonObject = new JSONObject(string);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    map = new HashMap<String, Object>();
                    JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                    String strFd = jsonObject2.getString("fd");
                    // An fd containing no ';' adds no rows for that element, even when it holds
                    // one complete point.
                    if (!strFd.isEmpty() && strFd.contains(";")) {
                        String[] str = strFd.split(";");
                        int length = str.length;
                        for (int j = 0; j < length; j++) {
                            String strMsg = str[j];
                            // A point without ',' is skipped, so empty segments between ';'
                            // separators produce no rows.
                            if (!strMsg.isEmpty() && strMsg.contains(",")) {
                                String[] msg = strMsg.split(",");
                                int nlength = msg.length;
                                String lat = "";
                                String lng = "";
                                String date = "";
                                String time = "";
                                String accuracy = "";
                                String speed = "";
                                // Each point gets its own map, so the rows added for one element
                                // do not share state.
                                map = new HashMap<String, Object>();
                                if (nlength > 0)
                                    lat = msg[0];
                                if (1 < nlength)
                                    lng = msg[1];

                                if (4 < nlength)
                                    accuracy = msg[4];

                                if (5 < nlength)
                                    speed = msg[5];

                                // Field 7 is either one timestamp or a start-end range joined by
                                // '-'. A range sets trackTime to the start as "HH:mm" and
                                // trackDate to "[start-end]", for example "[09:10-09:45]". With
                                // fewer than eight fields both stay "".
                                if (7 < nlength) {
                                    date = msg[7];
                                    if (!date.isEmpty()) {
                                        if (date.contains("-")) {
                                            // The end time comes from the last piece, so a value
                                            // containing more than one '-' still uses the first
                                            // and last stamps.
                                            String[] strTime = date.split("-");
                                            if (strTime.length > 0) {
                                                date = CheckUserInfo.getStrTime(strTime[0], "HH:mm");
                                                time = date;
                                                date = "[" + date;
                                                date = date
                                                        + "-"
                                                        + CheckUserInfo.getStrTime(
                                                        strTime[strTime.length - 1], "HH:mm");
                                                date += "]";
                                            }
                                        } else {
                                            // A single stamp sets trackDate and trackTime to the
                                            // same "HH:mm" text, without brackets.
                                            date = CheckUserInfo.getStrTime(date, "HH:mm");
                                            time = date;
                                        }
                                    }
                                }
                                map.put("trackLat", lat);
                                map.put("trackLng", lng);
                                map.put("trackDate", date);
                                map.put("trackTime", time);
                                map.put("trackAccuracy", accuracy);
                                map.put("trackSpeed", speed);
                                list.add(map);
                            }
                        }
                    }
                }
            } else if ("2".equals(strRet)) {
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject jsonObject = new JSONObject(string);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    map = new HashMap<String, Object>();
                    JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                    String strLat = jsonObject2.getString("lat");
                    String strLng = jsonObject2.getString("lng");
                    String strDate = jsonObject2.getString("time");
                    strDate = CheckUserInfo.getStrTime(strDate, "HH:mm");
                    map.put("trackLat", strLat);
                    map.put("trackLng", strLng);
                    map.put("trackDate", strDate);
                    map.put("trackTime", strDate);
                    list.add(map);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return list;
    }

    /**
     * Returns a friend's display name when tag is "name" and the image url for any other tag. For
     * the signed-in user it returns HttpGetServerData.strUserName, or the literal "myself" in
     * place of a url. Otherwise onlineList is searched before offlineList, the first id match
     * wins, and an unknown uid returns "". A matching entry must carry FriendName and url, since
     * both are read with toString.
     */
    public static String getUserNameAndImageUrl(String uid, String tag) {
        String strUserNameImageUrl = "";
        // uid must not be null, since equals is called on it.
        if (!uid.equals(HttpGetServerData.strUid)) {
            for (int i = 0; i < onlineList.size(); i++) {
                String strId = String.valueOf(onlineList.get(i).get("onlineId")); // temporary friends have none
                if (strId.equals(uid)) {
                    if (tag.equals("name"))
                        strUserNameImageUrl = onlineList.get(i).get("FriendName").toString();
                    else
                        strUserNameImageUrl = onlineList.get(i).get("url").toString();
                    return strUserNameImageUrl;
                }
            }
            for (int i = 0; i < offlineList.size(); i++) {
                String strId = String.valueOf(offlineList.get(i).get("offlineId")); // temporary friends have none
                if (strId.equals(uid)) {
                    if (tag.equals("name"))
                        strUserNameImageUrl = offlineList.get(i).get("FriendName").toString();
                    else
                        strUserNameImageUrl = offlineList.get(i).get("url").toString();
                    return strUserNameImageUrl;
                }
            }
        } else {
            if (tag.equals("name"))
                strUserNameImageUrl = HttpGetServerData.strUserName;
            else
                strUserNameImageUrl = "myself";
        }
        return strUserNameImageUrl;
    }

    /**
     * Parses a check-in response into maps with location, address, message, praise and review
     * counts, plus the poster's resolved name and url. flag decides which totals are read and
     * which total gates the rows: flag 2 uses refreshTotal, and every other flag parses strStotal
     * into s_total. Nothing is added when that total is zero or less, or when strStotal is empty
     * or not numeric.
     */
    public static List<Map<String, Object>> setCheckInList(List<Map<String, Object>> list,
                                                           String string, int flag) {
        JSONTokener tokener = new JSONTokener(string);
        try {
            JSONObject jsonResult = (JSONObject) tokener.nextValue();
            // Flags up to 2 always take utime and s_total; for example, flag 2 with s_total "5"
            // sets refreshTotal to 5 and strStotal to "5".
            if (2 >= flag) {
                strUtime = jsonResult.getString("utime");
                String s_total = jsonResult.getString("s_total");
                if (2 == flag)
                    refreshTotal = Integer.parseInt(s_total);
                strStotal = s_total;
            }
            String total = jsonResult.getString("total");
            // Other flags store a non-"0" total in strTotal, and flag 4 also copies it into
            // strStotal. So flag 4 with total "12" gates on 12, while flag 3 gates on whatever
            // strStotal holds from an earlier call.
            if (2 != flag) {
                if (!"0".equals(total)) {
                    strTotal = total;
                    if (4 == flag)
                        strStotal = total;
                }
            }
            int temp_total;
            // CheckUserInfo.isNumeric screens strStotal before parseInt. temp_total is assigned
            // only inside this check, which is why the rows are read only here.
            if (!"".equals(strStotal) && CheckUserInfo.isNumeric(strStotal)) {
                if (2 == flag)
                    temp_total = refreshTotal;
                else {
                    // s_total is rewritten on every non-2 call that passes the check, even when
                    // the value is unchanged.
                    FillList.s_total = Integer.parseInt(strStotal);
                    temp_total = FillList.s_total;
                }
                if (temp_total > 0) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap<String, Object>();
                        JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                        String id = jsonObject2.getString("id");
                        String cday = jsonObject2.getString("cday");
                        String uid = jsonObject2.getString("uid");
                        String lat = jsonObject2.getString("lat");
                        String lng = jsonObject2.getString("lng");
                        String olat = jsonObject2.getString("olat");
                        String olng = jsonObject2.getString("olng");
                        String accurate = jsonObject2.getString("accurate");
                        String address = jsonObject2.getString("address");
                        String msg = jsonObject2.getString("msg");
                        String ctime = jsonObject2.getString("ctime");
                        String utime = jsonObject2.getString("utime");
                        String cpraise = jsonObject2.getString("cpraise");
                        String creview = jsonObject2.getString("creview");
                        String lpraise = jsonObject2.getString("lpraise");
                        // Each row scans onlineList and offlineList twice; rows posted by the
                        // signed-in user get the own user name and the url "myself".
                        String url = getUserNameAndImageUrl(uid, "url");
                        String name = getUserNameAndImageUrl(uid, "name");
                        String time = CheckUserInfo.TimeStamp2Date(ctime, "MM-dd HH:mm");
                        // Uses the same today/yesterday labelling as setCommentList, but the raw
                        // "MM-dd HH:mm" is kept under "date" and the label goes under
                        // "formart_time".
                        long day = timeIsToday(ctime);
                        String formart_time = "";
                        // One to two days old: the yesterday label applies only if the month-day
                        // equals yesterday's; otherwise the raw text is used.
                        if (0 < day && day < 2) {
                            Calendar c = Calendar.getInstance();
                            int nmonth = c.get(Calendar.MONTH) + 1;
                            int nday = c.get(Calendar.DATE) - 1;
                            StringBuffer buffer = new StringBuffer();
                            if (10 > nmonth)
                                buffer.append("0" + nmonth);
                            else
                                buffer.append(nmonth);
                            buffer.append("-");
                            if (10 > nday)
                                buffer.append("0" + nday);
                            else
                                buffer.append(nday);
                            String[] arry = time.split(" ");
                            if (arry[0].equals(buffer.toString()))
                                formart_time = strYesterday + " " + arry[1];
                            else
                                formart_time = time;
                        } else if (0 == day) {
                            Calendar c = Calendar.getInstance();
                            int nmonth = c.get(Calendar.MONTH) + 1;
                            int nday = c.get(Calendar.DATE);
                            StringBuffer buffer = new StringBuffer();
                            if (10 > nmonth)
                                buffer.append("0" + nmonth);
                            else
                                buffer.append(nmonth);
                            buffer.append("-");
                            if (10 > nday)
                                buffer.append("0" + nday);
                            else
                                buffer.append(nday);
                            String[] arry = time.split(" ");
                            if (arry[0].equals(buffer.toString()))
                                formart_time = strToday + " " + arry[1];
                            else
                                formart_time = strYesterday + " " + arry[1];
                        } else {
                            // Older check-ins and an empty ctime keep the raw text as
                            // formart_time.
                            formart_time = time;
                        }

                        map.put("id", id);
                        map.put("cday", cday);
                        map.put("uid", uid);
                        map.put("url", url);
                        map.put("lat", lat);
                        map.put("lng", lng);
                        map.put("olat", olat);
                        map.put("olng", olng);
                        map.put("accurate", accurate);
                        map.put("address", address);
                        map.put("msg", msg);
                        map.put("date", time);
                        map.put("ctime", ctime);
                        map.put("utime", utime);
                        map.put("formart_time", formart_time);
                        map.put("cpraise", cpraise);
                        map.put("creview", creview);
                        map.put("lpraise", lpraise);
                        map.put("name", name);
                        // pname and ptdir are optional; rows without pname carry neither key, so
                        // readers must allow null for both.
                        if (jsonObject2.has("pname")) {
                            String pname = jsonObject2.getString("pname");
                            String ptdir = jsonObject2.getString("ptdir");
                            map.put("pname", pname);
                            map.put("ptdir", ptdir);
                        }
                        list.add(map);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Parses an XML feed through ParseFeedIdea. Element 0 carries only the total count, stored in
     * TotalNumber when non-empty; elements from index 1 become rows with user, content, date and
     * revert. A null strResult returns list unchanged. Parser-setup and SAX errors are printed,
     * and the rows added so far are returned.
     */
    public static List<Map<String, Object>> setFeedList(List<Map<String, Object>> list, String strResult) {
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        if (strResult != null) {
            StringReader read = new StringReader(strResult);
            InputSource source = new InputSource(read);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // 创建内容处理器
                ParseFeedIdea myExampleHandler = new ParseFeedIdea();
                // 让解析器和内容处理器建立联系
                xr.setContentHandler(myExampleHandler);
                // An IOException is printed, and processing continues with whatever the handler
                // collected before the failure.
                try {
                    // 解析输入流InputSource的内容
                    xr.parse(source);
                } catch (IOException e) {

                    e.printStackTrace();
                }
                // 获取解析结果
                List<ParseSetFeedIdea> parses = myExampleHandler.getParsedData();
                // A non-numeric count throws NumberFormatException, which none of the handlers
                // here catch.
                if (parses.size() > 0) {
                    String strCount = parses.get(0).getCount();
                    if (!strCount.equals(""))
                        TotalNumber = Integer.parseInt(strCount);
                    int parseSize = parses.size();
                    // Starting at 1 skips the count element; a response that contains only the
                    // count adds no rows.
                    for (int i = 1; i < parseSize; i++) {
                        map = new HashMap<String, Object>();
                        map.put("user", parses.get(i).getUser());
                        map.put("content", parses.get(i).getContent());
                        map.put("date", parses.get(i).getDate());
                        map.put("revert", parses.get(i).getRevert());
                        list.add(map);
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Parses an XML response and appends one map per parsed element to list. The SAX handler is
     * chosen by flag (4 parseLogin, 5 parseShare, all others parseDemo), and the row shape by the
     * switch below. Flag 1, the friend status stream, also updates onlineList, temporaryList,
     * friendList, needDeleteShareList, the own position and GlobalVariables.friendMapList, which
     * is merged with each response. Any exception stops the loop and returns the rows built so
     * far; a null strResult returns null instead of the list.
     */
    public static List<Map<String, Object>> getData(List<Map<String, Object>> list, String strResult, int flag) {
        // Only flag 1 resets friendList, so after such a call it reflects only the latest status
        // response.
        if (1 == flag) {
            friendList.clear();
        }
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        HashMap<String, Object> tempMap = new HashMap<String, Object>();
        if (strResult != null) {
            StringReader read = new StringReader(strResult);
            InputSource source = new InputSource(read);
            SAXParserFactory spf;
            try {
                spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                List<Parse> parses;
                // Every branch attaches its handler before parse and reads the parsed list only
                // after parse returns, because the handlers build their lists while parsing.
                if (4 == flag) {
                    parseLogin myExampleHandler = new parseLogin();
                    xr.setContentHandler(myExampleHandler);
                    xr.parse(source);
                    parses = myExampleHandler.getParsedData();
                } else if (5 == flag) {
                    parseShare myExampleHandler = new parseShare();
                    xr.setContentHandler(myExampleHandler);
                    xr.parse(source);
                    parses = myExampleHandler.getParsedData();
                } else {
                    parseDemo myExampleHandler = new parseDemo();
                    xr.setContentHandler(myExampleHandler);
                    xr.parse(source);
                    parses = myExampleHandler.getParsedData();
                }
                if (parses.size() > 0) {
                    // With flag 2, element 0 holds the count and rows are read from element i+1,
                    // so parseSize is one less than the element count. For example, four parsed
                    // elements give a count from element 0 and rows from elements 1 to 3.
                    if (2 == flag) {
                        String strCount = parses.get(0).getCount();
                        if (!strCount.equals(""))
                            TotalNumber = Integer.parseInt(strCount);
                    }
                    int parseSize = 2 == flag ? parses.size() - 1 : parses.size();
                    for (int i = 0; i < parseSize; i++) {
                        map = new HashMap<String, Object>();
                        tempMap = new HashMap<String, Object>();
                        // These header values can appear on any element under any flag, and they
                        // are forwarded to GlobalVariables before the row itself is built.
                        String taskId = parses.get(i).getTaskId();
                        if ("" != parses.get(i).getFreshTime())
                            GlobalVariables.setRefreshListTime(parses.get(i).getFreshTime());

                        if ("" != parses.get(i).getFirstLogin()) {
                            GlobalVariables.setifl(parses.get(i).getFirstLogin());
                        }
                        if ("" != parses.get(i).getisGetFriendList()) {
                            GlobalVariables.setgfl(parses.get(i).getisGetFriendList());
                        }

                        // An element with task action "1" removes the first cached friend whose id
                        // equals its task id, before the element's own fields are merged.
                        if ("" != taskId && "1".equals(parses.get(i).getTaskAct())
                                && !GlobalVariables.friendMapList.isEmpty()) {
                            for (int k = 0; k < GlobalVariables.friendMapList.size(); k++) {
                                if (GlobalVariables.friendMapList.get(k).get("id") != null
                                        && taskId.equals(GlobalVariables.friendMapList.get(k).get("id").toString())) {
                                    GlobalVariables.friendMapList.remove(k);
                                    break;
                                }
                            }
                        }
                        // The switch only fills map; map is appended to list after the switch in
                        // every case, so branches that fill nothing still add an empty map.
                        switch (flag) {
                            case 0:
                                map.put("response", parses.get(i).getResponse());
                                map.put("responseResult", parses.get(i).getResponseResult());
                                map.put("statue", "response");
                                break;
                            // Each flag-1 element is classified by the first non-empty field in
                            // this chain: own lat, ihck, ttu, online id, offline name, request
                            // name, share user without latitude, share name, message user,
                            // share-mode request name, friend-list flag, mtulist, delete id. An
                            // element carrying several of these is handled only by the earliest
                            // matching test.
                            case 1:
                                // when point exist!
                                String onftn;
                                String onfotn;
                                String onfbtl;
                                String onfhta;
                                // Own position. A "0","0" pair from the server is replaced by the
                                // GpsLocation fix when that fix is non-zero. nlat then holds the
                                // latitude that switches distance calculation on for the following
                                // elements. A non-numeric lat throws and ends the whole parse
                                // through the catch below.
                                if (!parses.get(i).getLat().equals("")) {
                                    lat = "0.0";
                                    lng = "0.0";
                                    lat = parses.get(i).getLat();
                                    lng = parses.get(i).getLng();
                                    if ("0".equals(lat) && "0".equals(lng) && 0 != GpsLocation.lat && 0 != GpsLocation.lng) {
                                        lat = Double.toString(GpsLocation.lat);
                                        lng = Double.toString(GpsLocation.lng);
                                    }
                                    if (!lat.equals("")) {
                                        nlat = Double.parseDouble(lat);
                                    }
                                    map.put("lat", lat);
                                    map.put("lng", lng);
                                    map.put("statue", "latlng");
                                } else if (!parses.get(i).getIhck().equals("")) {
                                    String ihck = parses.get(i).getIhck();
                                    if (!"0".equals(ihck))
                                        strIhck = ihck;
                                } else if (!parses.get(i).getTtu().equals("")) {
                                    boolean bool = false;
                                    String strTtu = parses.get(i).getTtu();
                                    String strTst = parses.get(i).getTst();
                                    String strTid = parses.get(i).getTid();
                                    String strTurl = parses.get(i).getTurl();
                                    String strTct = parses.get(i).getTct();
                                    String strTlat = "";
                                    String strTlng = "";
                                    String strTolat = "";
                                    String strTolng = "";
                                    String strTlut = "";
                                    String strTolst = "";
                                    if (strTst.equals("1")) {
                                        bool = true;
                                        strTlat = parses.get(i).getTlat();
                                        strTlng = parses.get(i).getTlng();
                                        strTolat = parses.get(i).getTolat();
                                        strTolng = parses.get(i).getTolng();
                                        strTlut = parses.get(i).getTlut();
                                        strTolst = parses.get(i).getTolst();
                                        map.put("tolst", strTolst);
                                        map.put("tlat", strTlat);
                                        map.put("tlng", strTlng);
                                        map.put("tolat", strTolat);
                                        map.put("tolng", strTolng);
                                        map.put("tlut", strTlut);
                                        // Distances are stored as the Long from Math.round when
                                        // positive, otherwise as the strDistance1 string, so
                                        // readers of "distance" must handle both types.
                                        if (0 != nlat) {
                                            double distance = CheckUserInfo.GetDistance(lat, lng, strTlat,
                                                    strTlng);
                                            if (0 < distance) {
                                                map.put("distance", Math.round(distance));
                                            } else
                                                map.put("distance", strDistance1);
                                        } else
                                            map.put("distance", strDistance1);
                                    }
                                    map.put("turl", strTurl);
                                    String temporaryUpdateTime = backTimer(strTct, 1);
                                    map.put("tct", temporaryUpdateTime);
                                    map.put("ttu", strTtu);
                                    map.put("tid", strTid);
                                    map.put("tst", strTst);
                                    map.put("statue", "temporary");
                                    temporaryList.add(map);
                                    if (bool) {
                                        friendList.add(map);
                                    }
                                } else if (!parses.get(i).getOnlineId().equals("")) {
                                    String onlineUpdateTime = parses.get(i).getonlineUpdateTime();
                                    String strTime = "";
                                    String onlineId = parses.get(i).getOnlineId();
                                    String friendLat = parses.get(i).getOnlineFriendLatitude();
                                    String friendLng = parses.get(i).getOnlineFriendLongitude();
                                    String friendOriginLat = parses.get(i).getonlineFriendOriginLatitude();
                                    String friendOriginLng = parses.get(i).getonlineFriendOriginLongitude();
                                    String FriendName = parses.get(i).getOnlineFriendName();
                                    String FriendUser = parses.get(i).getOnlineFriendUser();
                                    String onlineModel = parses.get(i).getOnlineModel();
                                    String onlienAttentionFlag = parses.get(i).getonlineAttentionFlag();
                                    String onlineOpUser = parses.get(i).getonlineFriendOpUser();
                                    String onlineFriendsex = parses.get(i).getonlineFriendSex();
                                    String onlineFriendCountryCodeId = parses.get(i)
                                            .getonlineFriendCountryCodeId();
                                    String onlineFriendCode = parses.get(i).getonlineFriendCode();
                                    String onlineFriendCnCountry = parses.get(i).getonlineFriendCnCountry();
                                    String onlineFriendCountry = parses.get(i).getonlineFriendCountry();
                                    String onlinePst = parses.get(i).getonfpst();
                                    String onlineFnn = parses.get(i).getonfnn();
                                    onftn = parses.get(i).getOnftn();
                                    onfotn = parses.get(i).getOnfotn();
                                    onfbtl = parses.get(i).getOnfbtl();
                                    onfhta = parses.get(i).getonfhta();

                                    String url = "";
                                    // The image url is the ptd value and the pn value joined by
                                    // '/', built only when ptd is non-empty; otherwise the cached
                                    // url is used.
                                    if (!"".equals(parses.get(i).getOnfptd())) {
                                        url = parses.get(i).getOnfptd()
                                                + "/"
                                                + parses.get(i).getOnfpn();
                                    }
                                    // The raw model is kept separately because the merged value in
                                    // map may come from the cache; it is resolved again below to
                                    // decide friendList membership.
                                    String strModel = onlineModel;
                                    boolean isExist = false;
                                    int nLocation = -1;
                                    if (!GlobalVariables.friendMapList.isEmpty()) {
                                        for (int k = 0; k < GlobalVariables.friendMapList
                                                .size(); k++) {
                                            if (GlobalVariables.friendMapList.get(k)
                                                    .get("id") != null && onlineId.equals(
                                                    GlobalVariables.friendMapList.get(k).get("id")
                                                            .toString())) {
                                                isExist = true;
                                                nLocation = k;
                                                break;
                                            }
                                        }
                                    }

                                    // updateTime holds a backTimer label such as "2" + strHour,
                                    // while "time" keeps the raw stamp that getUpdateTime and
                                    // listSort compare.
                                    if (!onlineUpdateTime.equals("")) {
                                        strTime = backTimer(onlineUpdateTime, 0);
                                    }
                                    // The distance is recomputed for every row from the own
                                    // position, so it follows the latest position element seen.
                                    if (0 != nlat) {
                                        double distance = CheckUserInfo.GetDistance(lat, lng, friendLat,
                                                friendLng);
                                        if (0 < distance) {
                                            map.put("distance", Math.round(distance));
                                            tempMap.put("distance", Math.round(distance));
                                        } else {
                                            map.put("distance", strDistance1);
                                            tempMap.put("distance", strDistance1);
                                        }
                                    } else {
                                        map.put("distance", strDistance1);
                                        tempMap.put("distance", strDistance1);
                                    }

                                    map.put("onlineId", onlineId);
                                    tempMap.put("id", onlineId);
                                    map.put("onlinelat", friendLat);
                                    tempMap.put("lat", friendLat);
                                    map.put("onlinelng", friendLng);
                                    tempMap.put("lng", friendLng);
                                    map.put("onlineoriginlat", friendOriginLat);
                                    tempMap.put("originlat", friendOriginLat);
                                    map.put("onlineoriginlng", friendOriginLng);
                                    tempMap.put("originlng", friendOriginLng);
                                    if (!"".equals(onftn)) {
                                        map.put("onftn", onftn);
                                        tempMap.put("ftn", onftn);
                                    } else if (isExist) {
                                        map.put("onftn", GlobalVariables.friendMapList
                                                .get(nLocation).get("ftn").toString());
                                        tempMap.put("ftn", GlobalVariables.friendMapList
                                                .get(nLocation).get("ftn").toString());
                                    } else {
                                        map.put("onftn", onftn);
                                        tempMap.put("ftn", onftn);
                                    }
                                    if (!"".equals(onfotn)) {
                                        map.put("onfotn", onfotn);
                                        tempMap.put("fotn", onfotn);
                                    } else if (isExist) {
                                        map.put("onfotn", GlobalVariables.friendMapList
                                                .get(nLocation).get("fotn").toString());
                                        tempMap.put("fotn", GlobalVariables.friendMapList
                                                .get(nLocation).get("fotn").toString());
                                    } else {
                                        map.put("onfotn", onfotn);
                                        tempMap.put("fotn", onfotn);
                                    }
                                    if (!"".equals(onfbtl)) {
                                        map.put("onfbtl", onfbtl);
                                        tempMap.put("fbtl", onfbtl);
                                    } else if (isExist) {
                                        map.put("onfbtl", GlobalVariables.friendMapList
                                                .get(nLocation).get("fbtl").toString());
                                        tempMap.put("fbtl", GlobalVariables.friendMapList
                                                .get(nLocation).get("fbtl").toString());
                                    } else {
                                        map.put("onfbtl", onfbtl);
                                        tempMap.put("fbtl", onfbtl);
                                    }
                                    if (!"".equals(onfhta)) {
                                        map.put("onfhta", onfhta);
                                        tempMap.put("fhta", onfhta);
                                    } else if (isExist) {
                                        // fhta is tested with containsKey because not every cached
                                        // entry carries it; without it the empty response value is
                                        // used.
                                        if (GlobalVariables.friendMapList.get(nLocation)
                                                .containsKey("fhta")) {
                                            map.put("onfhta", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fhta").toString());
                                            tempMap.put("fhta", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fhta").toString());
                                        } else {
                                            map.put("onfhta", onfhta);
                                            tempMap.put("fhta", onfhta);
                                        }
                                    } else {
                                        map.put("onfhta", onfhta);
                                        tempMap.put("fhta", onfhta);
                                    }

                                    if (!"".equals(FriendName)) {
                                        map.put("FriendName", FriendName);
                                        tempMap.put("name", FriendName);
                                    } else if (isExist) {
                                        map.put("FriendName", GlobalVariables.friendMapList
                                                .get(nLocation).get("name").toString());
                                        tempMap.put("name", GlobalVariables.friendMapList
                                                .get(nLocation).get("name").toString());
                                    } else {
                                        map.put("FriendName", FriendName);
                                        tempMap.put("name", FriendName);
                                    }
                                    if (!"".equals(FriendUser)) {
                                        map.put("FriendUser", FriendUser);
                                        tempMap.put("user", FriendUser);
                                    } else if (isExist) {
                                        map.put("FriendUser", GlobalVariables.friendMapList
                                                .get(nLocation).get("user").toString());
                                        tempMap.put("user", GlobalVariables.friendMapList
                                                .get(nLocation).get("user").toString());
                                    } else {
                                        map.put("FriendUser", FriendUser);
                                        tempMap.put("user", FriendUser);
                                    }
                                    if (!"".equals(onlineModel)) {
                                        map.put("onlineModel", onlineModel);
                                        tempMap.put("model", onlineModel);
                                    } else if (isExist) {
                                        map.put("onlineModel", GlobalVariables.friendMapList
                                                .get(nLocation).get("model").toString());
                                        tempMap.put("model", GlobalVariables.friendMapList.get(nLocation)
                                                .get("model").toString());
                                    } else {
                                        map.put("onlineModel", onlineModel);
                                        tempMap.put("model", onlineModel);
                                    }

                                    if (!"".equals(onlienAttentionFlag)) {
                                        map.put("onlienAttentionFlag", onlienAttentionFlag);
                                        tempMap.put("attentionFlag", onlienAttentionFlag);
                                    } else if (isExist) {
                                        map.put("onlienAttentionFlag", GlobalVariables.friendMapList
                                                .get(nLocation).get("attentionFlag").toString());
                                        tempMap.put("attentionFlag", GlobalVariables.friendMapList
                                                .get(nLocation).get("attentionFlag").toString());
                                    } else {
                                        map.put("onlienAttentionFlag", onlienAttentionFlag);
                                        tempMap.put("attentionFlag", onlienAttentionFlag);
                                    }

                                    if (!"".equals(onlineOpUser)) {
                                        map.put("onlineOpUser", onlineOpUser);
                                        tempMap.put("opUser", onlineOpUser);
                                    } else if (isExist) {
                                        map.put("onlineOpUser", GlobalVariables.friendMapList
                                                .get(nLocation).get("opUser").toString());
                                        tempMap.put("opUser", GlobalVariables.friendMapList
                                                .get(nLocation).get("opUser").toString());
                                    } else {
                                        map.put("onlineOpUser", onlineOpUser);
                                        tempMap.put("opUser", onlineOpUser);
                                    }

                                    // An empty update time falls back to both the cached label and
                                    // the cached raw "time".
                                    if (!"".equals(onlineUpdateTime)) {
                                        map.put("onlineUpdateTime", strTime);
                                        tempMap.put("updateTime", strTime);
                                        tempMap.put("time", onlineUpdateTime);
                                    } else if (isExist) {
                                        map.put("onlineUpdateTime", GlobalVariables.friendMapList
                                                .get(nLocation).get("updateTime").toString());
                                        tempMap.put("updateTime",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("updateTime").toString());
                                        tempMap.put("time", GlobalVariables.friendMapList
                                                .get(nLocation).get("time").toString());
                                    } else {
                                        map.put("onlineUpdateTime", strTime);
                                        tempMap.put("updateTime", strTime);
                                        tempMap.put("time", onlineUpdateTime);
                                    }

                                    if (!"".equals(onlineFriendsex)) {
                                        map.put("onlineFriendsex", onlineFriendsex);
                                        tempMap.put("friendsex", onlineFriendsex);
                                    } else if (isExist) {
                                        map.put("onlineFriendsex",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendsex").toString());
                                        tempMap.put("friendsex", GlobalVariables.friendMapList
                                                .get(nLocation).get("friendsex").toString());
                                    } else {
                                        map.put("onlineFriendsex", onlineFriendsex);
                                        tempMap.put("friendsex", onlineFriendsex);
                                    }

                                    if (!"".equals(onlineFriendCountryCodeId)) {
                                        map.put("onlineFriendCountryCodeId", onlineFriendCountryCodeId);
                                        tempMap.put("friendCountryCodeId", onlineFriendCountryCodeId);
                                    } else if (isExist) {
                                        map.put("onlineFriendCountryCodeId",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCountryCodeId")
                                                        .toString());
                                        tempMap.put("friendCountryCodeId",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCountryCodeId")
                                                        .toString());
                                    } else {
                                        map.put("onlineFriendCountryCodeId", onlineFriendCountryCodeId);
                                        tempMap.put("friendCountryCodeId", onlineFriendCountryCodeId);
                                    }

                                    if (!"".equals(onlineFriendCode)) {
                                        map.put("onlineFriendCode", onlineFriendCode);
                                        tempMap.put("friendCode", onlineFriendCode);
                                    } else if (isExist) {
                                        map.put("onlineFriendCode",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCode")
                                                        .toString());
                                        tempMap.put("friendCode",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCode")
                                                        .toString());
                                    } else {
                                        map.put("onlineFriendCode", onlineFriendCode);
                                        tempMap.put("friendCode", onlineFriendCode);
                                    }

                                    if (!"".equals(onlineFriendCnCountry)) {
                                        map.put("onlineFriendCnCountry", onlineFriendCnCountry);
                                        tempMap.put("friendCnCountry", onlineFriendCnCountry);
                                    } else if (isExist) {
                                        map.put("onlineFriendCnCountry",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCnCountry")
                                                        .toString());
                                        tempMap.put("friendCnCountry",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCnCountry")
                                                        .toString());
                                    } else {
                                        map.put("onlineFriendCnCountry", onlineFriendCnCountry);
                                        tempMap.put("friendCnCountry", onlineFriendCnCountry);
                                    }

                                    if (!"".equals(onlineFriendCountry)) {
                                        map.put("onlineFriendCountry", onlineFriendCountry);
                                        tempMap.put("friendCountry", onlineFriendCountry);
                                    } else if (isExist) {
                                        map.put("onlineFriendCountry",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCountry")
                                                        .toString());
                                        tempMap.put("friendCountry",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendCountry")
                                                        .toString());
                                    } else {
                                        map.put("onlineFriendCountry", onlineFriendCountry);
                                        tempMap.put("friendCountry", onlineFriendCountry);
                                    }
                                    if (!"".equals(onlinePst)) {
                                        map.put("onlinepst", onlinePst);
                                        tempMap.put("friendpst", onlinePst);
                                    } else if (isExist) {
                                        // pst and fnn fall back to the cache only when nLocation
                                        // is within the cache and the entry has those keys;
                                        // otherwise the empty response value is used.
                                        if (nLocation < GlobalVariables.friendMapList
                                                .size()) {
                                            if (GlobalVariables.friendMapList
                                                    .get(nLocation).containsKey("friendpst")) {
                                                map.put("onlinepst", GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendpst")
                                                        .toString());
                                                tempMap.put("friendpst",
                                                        GlobalVariables.friendMapList
                                                                .get(nLocation).get("friendpst")
                                                                .toString());
                                            } else {
                                                map.put("onlinepst", onlinePst);
                                                tempMap.put("friendpst", onlinePst);
                                            }
                                        } else {
                                            map.put("onlinepst", onlinePst);
                                            tempMap.put("friendpst", onlinePst);
                                        }
                                    } else {
                                        map.put("onlinepst", onlinePst);
                                        tempMap.put("friendpst", onlinePst);
                                    }
                                    if (!"".equals(onlineFnn)) {
                                        map.put("onlinefnn", onlineFnn);
                                        tempMap.put("friendfnn", onlineFnn);
                                    } else if (isExist) {
                                        if (nLocation < GlobalVariables.friendMapList
                                                .size()) {
                                            if (GlobalVariables.friendMapList
                                                    .get(nLocation).containsKey("friendfnn")) {
                                                map.put("onlinefnn", GlobalVariables.friendMapList
                                                        .get(nLocation).get("friendfnn")
                                                        .toString());
                                                tempMap.put("friendfnn",
                                                        GlobalVariables.friendMapList
                                                                .get(nLocation).get("friendfnn")
                                                                .toString());
                                            } else {
                                                map.put("onlinefnn", onlineFnn);
                                                tempMap.put("friendfnn", onlineFnn);
                                            }
                                        } else {
                                            map.put("onlinefnn", onlineFnn);
                                            tempMap.put("friendfnn", onlineFnn);
                                        }
                                    } else {
                                        map.put("onlinefnn", onlineFnn);
                                        tempMap.put("friendfnn", onlineFnn);
                                    }

                                    if (!"".equals(url)) {
                                        map.put("url", url);
                                        tempMap.put("url", url);
                                    } else if (isExist) {
                                        if (nLocation < GlobalVariables.friendMapList
                                                .size()) {
                                            map.put("url", GlobalVariables.friendMapList
                                                    .get(nLocation).get("url").toString());
                                            tempMap.put("url", GlobalVariables.friendMapList
                                                    .get(nLocation).get("url").toString());
                                        } else {
                                            map.put("url", url);
                                            tempMap.put("url", url);
                                        }
                                    } else {
                                        map.put("url", url);
                                        tempMap.put("url", url);
                                    }
                                    map.put("statue", "online");
                                    tempMap.put("statue", "online");
                                    // The model deciding friendList membership comes from the
                                    // response or, when that is empty, from the cache; only "0"
                                    // adds the row to friendList.
                                    if ("".equals(strModel) && isExist) {
                                        strModel = GlobalVariables.friendMapList.get(nLocation)
                                                .get("model").toString();
                                    }
                                    if (strModel.equals("0")) {
                                        friendList.add(map);
                                    }
                                    // Every online row goes into onlineList regardless of model.
                                    setOnlineListData(map);
                                    // The cache entry is replaced as a whole by tempMap, which
                                    // already holds every merged field, or appended for a new id.
                                    if (isExist) {
                                        GlobalVariables.friendMapList.set(nLocation, tempMap);
                                    } else
                                        GlobalVariables.friendMapList.add(tempMap);
                                } else if (!parses.get(i).getOfflineFriendName().equals("")) {
                                    boolean isCheckUser;
                                    isCheckUser = false;
                                    String offlineId = parses.get(i).getOfflineId();
                                    String checkName = parses.get(i).getOfflineFriendName();
                                    String FriendUser = parses.get(i).getOfflineFriendUser();
                                    String offlinePst = parses.get(i).getoffpst();
                                    String offlineFnn = parses.get(i).getoffnn();
                                    String url = "";
                                    // The url is built the same way as for online friends, from
                                    // the ptd and pn values joined by '/'.
                                    if (!"".equals(parses.get(i).getOffptd())) {
                                        url = parses.get(i).getOffptd()
                                                + "/"
                                                + parses.get(i).getOffpn();
                                    }
                                    String model = "";
                                    String attention = "";
                                    boolean isExist = false;
                                    int nLocation = -1;
                                    if (!GlobalVariables.friendMapList.isEmpty()) {
                                        for (int k = 0; k < GlobalVariables.friendMapList
                                                .size(); k++) {
                                            if (GlobalVariables.friendMapList.get(k)
                                                    .get("id") != null && offlineId.equals(
                                                    GlobalVariables.friendMapList.get(k).get("id")
                                                            .toString())) {
                                                isExist = true;
                                                nLocation = k;
                                                break;
                                            }
                                        }
                                    }
                                    if (!"".equals(FriendUser)) {
                                        map.put("FriendUser", FriendUser);
                                        tempMap.put("user", FriendUser);
                                    } else if (isExist) {
                                        map.put("FriendUser", GlobalVariables.friendMapList
                                                .get(nLocation).get("user").toString());
                                        tempMap.put("user", GlobalVariables.friendMapList
                                                .get(nLocation).get("user").toString());
                                    } else {
                                        map.put("FriendUser", FriendUser);
                                        tempMap.put("user", FriendUser);
                                    }

                                    if (!"".equals(offlineId)) {
                                        map.put("offlineId", offlineId);
                                        tempMap.put("id", offlineId);
                                    } else if (isExist) {
                                        map.put("offlineId",
                                                GlobalVariables.friendMapList
                                                        .get(nLocation).get("id").toString());
                                        tempMap.put("offlineId", GlobalVariables.friendMapList
                                                .get(nLocation).get("id").toString());
                                    } else {
                                        map.put("offlineId", offlineId);
                                        tempMap.put("id", offlineId);
                                    }

                                    if (!"".equals(url)) {
                                        map.put("url", url);
                                        tempMap.put("url", url);
                                    } else if (isExist) {
                                        map.put("url", GlobalVariables.friendMapList
                                                .get(nLocation).get("url").toString());
                                        tempMap.put("url", GlobalVariables.friendMapList
                                                .get(nLocation).get("url").toString());
                                    } else {
                                        map.put("url", url);
                                        tempMap.put("url", url);
                                    }

                                    if (!"".equals(checkName)) {
                                        map.put("FriendName", checkName);
                                        tempMap.put("name", checkName);
                                    } else if (isExist) {
                                        map.put("FriendName", GlobalVariables.friendMapList
                                                .get(nLocation).get("name").toString());
                                        tempMap.put("name", GlobalVariables.friendMapList
                                                .get(nLocation).get("name").toString());
                                    } else {
                                        map.put("FriendName", checkName);
                                        tempMap.put("name", checkName);
                                    }

                                    if (!"".equals(offlinePst)) {
                                        map.put("offlinepst", offlinePst);
                                        tempMap.put("friendpst", offlinePst);
                                    } else if (isExist) {
                                        map.put("offlinepst", GlobalVariables.friendMapList
                                                .get(nLocation).get("friendpst").toString());
                                        tempMap.put("friendpst", GlobalVariables.friendMapList
                                                .get(nLocation).get("friendpst").toString());
                                    } else {
                                        map.put("offlinepst", offlinePst);
                                        tempMap.put("friendpst", offlinePst);
                                    }
                                    if (!"".equals(offlineFnn)) {
                                        map.put("offlinefnn", offlineFnn);
                                        tempMap.put("friendfnn", offlineFnn);
                                    } else if (isExist) {
                                        map.put("offlinefnn", GlobalVariables.friendMapList
                                                .get(nLocation).get("friendfnn").toString());
                                        tempMap.put("friendfnn", GlobalVariables.friendMapList
                                                .get(nLocation).get("friendfnn").toString());
                                    } else {
                                        map.put("offlinefnn", offlineFnn);
                                        tempMap.put("friendfnn", offlineFnn);
                                    }

                                    // isCheckUser records the no-location case, so that the cache
                                    // step below appends only when the id is absent and leaves an
                                    // existing entry untouched.
                                    if (parses.get(i).getOfflineModel().equals("")) {
                                        isCheckUser = true;
                                        map.put("offlineModel", "empty");
                                        tempMap.put("model", "empty");
                                    } else {
                                        String friendLat = parses.get(i)
                                                .getOfflineFriendLatitude();
                                        String friendLng = parses.get(i)
                                                .getOfflineFriendLongitude();
                                        String friendOriginLat = parses.get(i)
                                                .getofflineFriendOriginLatitude();
                                        String friendOriginLng = parses.get(i)
                                                .getofflineFriendOriginLongitude();
                                        String offlineUpdateTime = parses.get(i)
                                                .getofflineUpdateTime();
                                        String offtn = parses.get(i).getOfftn();
                                        String offotn = parses.get(i).getOffotn();
                                        String offbtl = parses.get(i).getOffbtl();
                                        String offhta = parses.get(i).getoffhta();
                                        String strTime = "";
                                        if (!offlineUpdateTime.equals("")) {
                                            strTime = backTimer(offlineUpdateTime, 0);
                                        }

                                        // Offline distances are also measured from the own
                                        // position and stored either as a Long or as the
                                        // strDistance1 string.
                                        if (0 != nlat) {
                                            double distance = CheckUserInfo.GetDistance(lat, lng,
                                                    friendLat, friendLng);
                                            if (0 < distance) {
                                                map.put("distance", Math.round(distance));
                                                tempMap.put("distance", Math.round(distance));
                                            } else {
                                                map.put("distance", strDistance1);
                                                tempMap.put("distance", strDistance1);
                                            }
                                        } else {
                                            map.put("distance", strDistance1);
                                            tempMap.put("distance", strDistance1);
                                        }
                                        // model and attention are kept outside the block because
                                        // findItemFriendList below compares them with the cached
                                        // entry.
                                        model = parses.get(i).getOfflineModel();
                                        attention = parses.get(i).getofflineAttentionFlag();
                                        String offlineOpUser = parses.get(i).getofflineFriendOpUser();
                                        String offlineFriendsex = parses.get(i).getofflineFriendSex();
                                        String friendCountryCodeId = parses.get(i)
                                                .getofflineFriendCountryCodeId();
                                        String friendCode = parses.get(i).getofflineFriendCode();
                                        String friendCnCountry = parses.get(i)
                                                .getofflineFriendCnCountry();
                                        String friendCountry = parses.get(i).getofflineFriendCountry();
                                        if (!"".equals(offtn)) {
                                            map.put("offtn", offtn);
                                            tempMap.put("ftn", offtn);
                                        } else if (isExist) {
                                            map.put("offtn", GlobalVariables.friendMapList
                                                    .get(nLocation).get("ftn").toString());
                                            tempMap.put("ftn", GlobalVariables.friendMapList
                                                    .get(nLocation).get("ftn").toString());
                                        } else {
                                            map.put("offtn", offtn);
                                            tempMap.put("ftn", offtn);
                                        }
                                        if (!"".equals(offotn)) {
                                            map.put("offotn", offotn);
                                            tempMap.put("fotn", offotn);
                                        } else if (isExist) {
                                            map.put("offotn", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fotn").toString());
                                            tempMap.put("fotn", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fotn").toString());
                                        } else {
                                            map.put("offotn", offotn);
                                            tempMap.put("fotn", offotn);
                                        }
                                        if (!"".equals(offbtl)) {
                                            map.put("offbtl", offbtl);
                                            tempMap.put("fbtl", offbtl);
                                        } else if (isExist) {
                                            map.put("offbtl", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fbtl").toString());
                                            tempMap.put("fbtl", GlobalVariables.friendMapList
                                                    .get(nLocation).get("fbtl").toString());
                                        } else {
                                            map.put("offbtl", offbtl);
                                            tempMap.put("fbtl", offbtl);
                                        }
                                        if (!"".equals(offhta)) {
                                            map.put("offlinehta", offhta);
                                            tempMap.put("fhta", offhta);
                                        } else if (isExist) {
                                            if (GlobalVariables.friendMapList.get(nLocation)
                                                    .containsKey("fhta")) {
                                                map.put("offlinehta", GlobalVariables.friendMapList
                                                        .get(nLocation).get("fhta").toString());
                                                tempMap.put("fhta", GlobalVariables.friendMapList
                                                        .get(nLocation).get("fhta").toString());
                                            } else {
                                                map.put("offlinehta", offhta);
                                                tempMap.put("fhta", offhta);
                                            }
                                        } else {
                                            map.put("offlinehta", offhta);
                                            tempMap.put("fhta", offhta);
                                        }
                                        if (!"".equals(friendLat)) {
                                            map.put("offlinelat", friendLat);
                                            tempMap.put("lat", friendLat);
                                        } else if (isExist) {
                                            map.put("offlinelat",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("lat").toString());
                                            tempMap.put("lat", GlobalVariables.friendMapList
                                                    .get(nLocation).get("lat").toString());
                                        } else {
                                            map.put("offlinelat", friendLat);
                                            tempMap.put("lat", friendLat);
                                        }

                                        if (!"".equals(friendLng)) {
                                            map.put("offlinelng", friendLng);
                                            tempMap.put("lng", friendLng);
                                        } else if (isExist) {
                                            map.put("offlinelng",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("lng").toString());
                                            tempMap.put("lng", GlobalVariables.friendMapList
                                                    .get(nLocation).get("lng").toString());
                                        } else {
                                            map.put("offlinelng", friendLng);
                                            tempMap.put("lng", friendLng);
                                        }
                                        if (!"".equals(friendOriginLat)) {
                                            map.put("offlineoriginlat", friendOriginLat);
                                            tempMap.put("originlat", friendOriginLat);
                                        } else if (isExist) {
                                            map.put(
                                                    "offlineoriginlat",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("originlat")
                                                            .toString());
                                            tempMap.put("originlat",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("originlat").toString());
                                        } else {
                                            map.put("offlineoriginlat", friendOriginLat);
                                            tempMap.put("originlat", friendOriginLat);
                                        }
                                        if (!"".equals(friendOriginLng)) {
                                            map.put("offlineoriginlng", friendOriginLng);
                                            tempMap.put("originlng", friendOriginLng);
                                        } else if (isExist) {
                                            map.put(
                                                    "offlineoriginlng",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("originlng")
                                                            .toString());
                                            tempMap.put("originlng",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("originlng").toString());
                                        } else {
                                            map.put("offlineoriginlng", friendOriginLng);
                                            tempMap.put("originlng", friendOriginLng);
                                        }
                                        if (!"".equals(model)) {
                                            map.put("offlineModel", model);
                                            tempMap.put("model", model);
                                        } else if (isExist) {
                                            map.put("offlineModel", GlobalVariables.friendMapList
                                                    .get(nLocation).get("model").toString());
                                            tempMap.put("model", GlobalVariables.friendMapList
                                                    .get(nLocation).get("model").toString());
                                        } else {
                                            map.put("offlineModel", model);
                                            tempMap.put("model", model);
                                        }
                                        if (!"".equals(attention)) {
                                            map.put("offlineAttentionFlag", attention);
                                            tempMap.put("attentionFlag", attention);
                                        } else if (isExist) {
                                            map.put(
                                                    "offlineAttentionFlag",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("attentionFlag")
                                                            .toString());
                                            tempMap.put("attentionFlag",
                                                    GlobalVariables.friendMapList.get(nLocation)
                                                            .get("attentionFlag").toString());
                                        } else {
                                            map.put("offlineAttentionFlag", attention);
                                            tempMap.put("attentionFlag", attention);
                                        }

                                        if (!"".equals(strTime)) {
                                            map.put("offlineUpdateTime", strTime);
                                            tempMap.put("updateTime", strTime);
                                        } else if (isExist) {
                                            map.put("offlineUpdateTime",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("updateTime")
                                                            .toString());
                                            tempMap.put("updateTime",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("updateTime")
                                                            .toString());
                                        } else {
                                            map.put("offlineUpdateTime", strTime);
                                            tempMap.put("updateTime", strTime);
                                        }
                                        // Unlike the online branch, the raw "time" always comes
                                        // from the response with no cache fallback, so an empty
                                        // value blanks it in the cache.
                                        tempMap.put("time", offlineUpdateTime);
                                        if (!"".equals(offlineOpUser)) {
                                            map.put("offlineOpUser", offlineOpUser);
                                            tempMap.put("opUser", offlineOpUser);
                                        } else if (isExist) {
                                            map.put("offlineOpUser", GlobalVariables.friendMapList
                                                    .get(nLocation).get("opUser").toString());
                                            tempMap.put("opUser", GlobalVariables.friendMapList
                                                    .get(nLocation).get("opUser").toString());
                                        } else {
                                            map.put("offlineOpUser", offlineOpUser);
                                            tempMap.put("opUser", offlineOpUser);
                                        }
                                        if (!"".equals(offlineFriendsex)) {
                                            map.put("offlineFriendsex", offlineFriendsex);
                                            tempMap.put("friendsex", offlineFriendsex);
                                        } else if (isExist) {
                                            map.put("offlineFriendsex",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendsex")
                                                            .toString());
                                            tempMap.put("friendsex", GlobalVariables.friendMapList
                                                    .get(nLocation).get("friendsex").toString());
                                        } else {
                                            map.put("offlineFriendsex", offlineFriendsex);
                                            tempMap.put("friendsex", offlineFriendsex);
                                        }
                                        if (!"".equals(friendCountryCodeId)) {
                                            map.put("offlineFriendCountryCodeId", friendCountryCodeId);
                                            tempMap.put("friendCountryCodeId", friendCountryCodeId);
                                        } else if (isExist) {
                                            map.put("offlineFriendCountryCodeId",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCountryCodeId")
                                                            .toString());
                                            tempMap.put("friendCountryCodeId",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCountryCodeId")
                                                            .toString());
                                        } else {
                                            map.put("offlineFriendCountryCodeId", friendCountryCodeId);
                                            tempMap.put("friendCountryCodeId", friendCountryCodeId);
                                        }
                                        if (!"".equals(friendCode)) {
                                            map.put("offlineFriendCode", friendCode);
                                            tempMap.put("friendCode", friendCode);
                                        } else if (isExist) {
                                            map.put("offlineFriendCode",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCode")
                                                            .toString());
                                            tempMap.put("friendCode",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCode")
                                                            .toString());
                                        } else {
                                            map.put("offlineFriendCode", friendCode);
                                            tempMap.put("friendCode", friendCode);
                                        }
                                        if (!"".equals(friendCnCountry)) {
                                            map.put("offlineFriendCnCountry", friendCnCountry);
                                            tempMap.put("friendCnCountry", friendCnCountry);
                                        } else if (isExist) {
                                            map.put("offlineFriendCnCountry",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCnCountry")
                                                            .toString());
                                            tempMap.put("friendCnCountry",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCnCountry")
                                                            .toString());
                                        } else {
                                            map.put("offlineFriendCnCountry", friendCnCountry);
                                            tempMap.put("friendCnCountry", friendCnCountry);
                                        }

                                        if (!"".equals(friendCountry)) {
                                            map.put("offlineFriendCountry", friendCountry);
                                            tempMap.put("friendCountry", friendCountry);
                                        } else if (isExist) {
                                            map.put("offlineFriendCountry",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCountry")
                                                            .toString());
                                            tempMap.put("friendCountry",
                                                    GlobalVariables.friendMapList
                                                            .get(nLocation).get("friendCountry")
                                                            .toString());
                                        } else {
                                            map.put("offlineFriendCountry", friendCountry);
                                            tempMap.put("friendCountry", friendCountry);
                                        }
                                        map.put("statue", "offline");
                                        tempMap.put("statue", "offline");
                                        // An existing entry is replaced here. A newly seen friend
                                        // instead joins friendList when its model is "0" and
                                        // reaches the cache through findItemFriendList below.
                                        if (isExist) {
                                            GlobalVariables.friendMapList.set(nLocation, tempMap);
                                        } else {
                                            if (parses.get(i).getOfflineModel().equals("0")) {
                                                friendList.add(map);
                                            }
                                        }
                                    }
                                    // Both checks scan the cache from the end. In the full case,
                                    // an entry replaced above is found again, so
                                    // findItemFriendList only syncs model and attention; a new id
                                    // returns false and is appended. Each offline id therefore
                                    // ends up in the cache once.
                                    if (isCheckUser) {
                                        if (!removeAndFindItemFriendList(offlineId, 1)) {
                                            GlobalVariables.friendMapList.add(tempMap);
                                        }
                                    } else {
                                        if (!findItemFriendList(offlineId, model, attention)) {
                                            GlobalVariables.friendMapList.add(tempMap);
                                        }
                                    }
                                } else if (!parses.get(i).getRequestFriendName().equals("")) {
                                    map.put("FriendName", parses.get(i).getRequestFriendName());
                                    map.put("FriendUser", parses.get(i).getRequestFriendUser());
                                    map.put("requestId", parses.get(i).getRequestId());
                                    map.put("statue", "request");
                                } else if (!parses.get(i).getShareLocationUser().equals("") && parses.get(i).getShareLocationLatitude().equals("")) {
                                    map.put("shareLocationUser", parses.get(i).getShareLocationUser());
                                    map.put("shareLocationAct", parses.get(i).getShareLocationAct());
                                    map.put("shareLocationDescription", parses.get(i).getShareLocationName());
                                    map.put("shareLocationId", parses.get(i).getShareLocationId());
                                    map.put("statue", "shareLocation");
                                } else if (!parses.get(i).getShareLocationName().equals("")) {
                                    boolean isExist = false;
                                    int nLocation = -1;
                                    String shareLocationId = parses.get(i).getShareLocationId();
                                    String friendLat = parses.get(i).getShareLocationLatitude();
                                    String friendLng = parses.get(i).getShareLocationLongitude();
                                    String friendOriginLat = parses.get(i).getShareLocationLatitude();
                                    String friendOriginLng = parses.get(i).getShareLocationLongitude();
                                    map.put("shareLocationUser", parses.get(i).getShareLocationUser());
                                    map.put("shareLocationAct", parses.get(i).getShareLocationAct());
                                    map.put("shareLocationDescription", parses.get(i).getShareLocationName());
                                    map.put("shareLocationName", parses.get(i).getShareLocationName());
                                    map.put("shareLocationLat", friendLat);
                                    map.put("shareLocationLng", friendLng);
                                    map.put("shareLocationOriginLat", friendOriginLat);
                                    map.put("shareLocationOriginLng", friendOriginLng);
                                    if (0 != nlat) {
                                        double distance = CheckUserInfo.GetDistance(lat, lng, friendLat, friendLng);
                                        if (0 < distance) {
                                            map.put("distance", Math.round(distance));
                                        } else
                                            map.put("distance", strDistance1);
                                    } else
                                        map.put("distance", strDistance1);
                                    String shareLocationUpdateTime = parses.get(i).getShareLocationLastUpdateTime();
                                    String strTime = "";
                                    if (!shareLocationUpdateTime.equals("")) {
                                        strTime = backTimer(shareLocationUpdateTime, 0);
                                    }
                                    map.put("shareLocationId", shareLocationId);
                                    map.put("shareLocationOpUser", parses.get(i).getshareLocationOpuser());
                                    map.put("shareLocationLastUpdateTime", strTime);
                                    map.put("shareLocationSex", parses.get(i).getshareLocationSex());
                                    map.put("shareLocationCountryCodeId", parses.get(i).getshareLocationCountryCodeId());
                                    map.put("shareLocationCode", parses.get(i).getshareLocationCode());
                                    map.put("shareLocationCnCountry", parses.get(i).getshareLocationCnCountry());
                                    map.put("shareLocationCountry", parses.get(i).getshareLocationCountry());

                                    // The cached entry must carry friendfnn and url, since both
                                    // are read with toString once the id matches.
                                    if (!GlobalVariables.friendMapList.isEmpty()) {
                                        for (int k = 0; k < GlobalVariables.friendMapList.size(); k++) {
                                            if (GlobalVariables.friendMapList.get(k).get("id") != null && shareLocationId.equals(GlobalVariables.friendMapList.get(k).get("id").toString())) {
                                                isExist = true;
                                                nLocation = k;
                                                break;
                                            }
                                        }
                                        if (isExist) {
                                            map.put("shareLocationFnn", GlobalVariables.friendMapList.get(nLocation).get("friendfnn").toString());
                                            map.put("url", GlobalVariables.friendMapList.get(nLocation).get("url").toString());
                                        } else {
                                            map.put("shareLocationFnn", "");
                                            map.put("url", "");
                                        }
                                    } else {
                                        map.put("shareLocationFnn", "");
                                        map.put("url", "");
                                    }
                                    map.put("statue", "shareLocationInfo");
                                    friendList.add(map);
                                } else if (!parses.get(i).getMessageUser().equals("")) {
                                    map.put("messageId", parses.get(i).getMessageId());
                                    map.put("messageUser", parses.get(i).getMessageUser());
                                    map.put("messageMemo", parses.get(i).getMessageMemo());
                                    map.put("statue", "message");
                                } else if (!parses.get(i).getShareModeReqName().equals("")) {
                                    map.put("shareModelReqId", parses.get(i).getShareModeReqId());
                                    map.put("shareModelReqUser", parses.get(i).getShareModeReqUser());
                                    map.put("shareModelReqName", parses.get(i).getShareModeReqName());
                                    map.put("statue", "reqname");
                                } else if (!parses.get(i).getisGetFriendList()
                                        .equals("")) {
                                    map.put("isGetList", parses.get(i).getisGetFriendList());
                                    map.put("statue", "list");
                                } else if (!parses.get(i).getMtulist().equals("")) {
                                    isNeedRequestShareData = true;
                                    strSharePositionId = parseDemo.mulist.toString();
                                } else if (!parses.get(i).getNeedDeleteId().equals("")) {
                                    needDeleteShareList.clear();
                                    map.put("shareId", parses.get(i).getNeedDeleteId());
                                    map.put("statue", "deleteShare");
                                    needDeleteShareList.add(map);
                                }
                                break;
                            // Reads element i+1 because element 0 holds the count read above.
                            case 2:
                                map.put("user", parses.get(i + 1).getUser());
                                map.put("content", parses.get(i + 1).getContent());
                                map.put("date", parses.get(i + 1).getDate());
                                map.put("revert", parses.get(i + 1).getRevert());
                                break;
                            case 3:
                                // Flag 3 rows carry only lat and lng as parsed; no position
                                // fallback or distance is applied.
                                map.put("lat", parses.get(i).getLat());
                                map.put("lng", parses.get(i).getLng());
                                break;
                            // Login configuration. The row keeps response if present, otherwise
                            // responseResult. The remaining values go straight into
                            // GlobalVariables.
                            case 4:
                                if ("" != parses.get(i).getResponse()) {
                                    map.put("response", parses.get(i).getResponse());
                                } else if ("" != parses.get(i).getResponseResult()) {
                                    map.put("responseResult", parses.get(i).getResponseResult());
                                } else {
                                    parses.get(i).getSocketAddress().toString();
                                }
                                if ("" != parses.get(i).getUpdns()) {
                                    GlobalVariables.setUpdns(parses.get(i).getUpdns());
                                }
                                if ("" != parses.get(i).getUpn()) {
                                    GlobalVariables.setUpn(parses.get(i).getUpn());
                                }
                                if ("" != parses.get(i).getUpsd()) {
                                    GlobalVariables.setUpsd(parses.get(i).getUpsd());
                                }
                                if ("" != parses.get(i).getUptd()) {
                                    GlobalVariables.setUptd(parses.get(i).getUptd());
                                }
                                if ("" != parses.get(i).getpst()) {
                                    GlobalVariables.setPst(parses.get(i).getpst());
                                }
                                if ("" != parses.get(i).getcmlc()) {
                                    GlobalVariables.setCmlc(parses.get(i).getcmlc());
                                }
                                // The upload url is rebuilt for every element from the current
                                // GlobalVariables parts joined with '/', so it reflects values set
                                // by this and earlier elements.
                                GlobalVariables.setUpLoadUrl(GlobalVariables.updns + "/" + GlobalVariables.upsd
                                        + "/" + GlobalVariables.uptd + "/" + GlobalVariables.upn);
                                if ("" != parses.get(i).getCkdns()) {
                                    GlobalVariables.ckdns = parses.get(i).getCkdns();
                                }
                                if ("" != parses.get(i).getCksd()) {
                                    GlobalVariables.cksd = parses.get(i).getCksd();
                                }
                                break;
                            // Shared item. The sender's display name comes from onlineList by
                            // onlineId, preferring a non-empty onlinefnn over FriendName.
                            // offlineList is searched the same way only when no online match
                            // exists. The online loop has no break, so the last match wins, and an
                            // unknown sender keeps the name "".
                            case 5:
                                if (!parses.get(i).getmuid().equals("")) {
                                    String muid = parses.get(i).getmuid();
                                    String name = "";
                                    boolean isFind = false;
                                    for (int j = 0; j < onlineList.size(); j++) {
                                        String id = onlineList.get(j).get("onlineId").toString();
                                        if (muid.equals(id)) {
                                            isFind = true;
                                            String strFnn = "";
                                            if (onlineList.get(j).get("onlinefnn") != null)
                                                strFnn = onlineList.get(j).get("onlinefnn").toString();
                                            if ("".equals(strFnn))
                                                name = onlineList.get(j).get("FriendName").toString();
                                            else
                                                name = strFnn;
                                        }
                                    }
                                    if (!isFind) {
                                        for (int j = 0; j < offlineList.size(); j++) {
                                            String id = offlineList.get(j).get("offlineId").toString();
                                            if (muid.equals(id)) {
                                                String strFnn = "";
                                                if (offlineList.get(j).get("offlinefnn") != null)
                                                    strFnn = offlineList.get(j).get("offlinefnn").toString();
                                                if ("".equals(strFnn))
                                                    name = offlineList.get(j).get("FriendName").toString();
                                                else
                                                    name = strFnn;
                                            }
                                        }
                                    }
                                    String mid = parses.get(i).getmid();
                                    // Removes the first existing mShareList entry with this mid;
                                    // the new row is returned in list and is not added to
                                    // mShareList here.
                                    for (int j = 0; j < mShareList.size(); j++) {
                                        String strId = mShareList.get(j).get("mid").toString();
                                        if (mid.equals(strId)) {
                                            mShareList.remove(j);
                                            break;
                                        }
                                    }
                                    map.put("muid", parses.get(i).getmuid());
                                    map.put("mid", mid);
                                    map.put("memo", parses.get(i).getmemo());
                                    map.put("mt", parses.get(i).getmt());
                                    map.put("mlat", parses.get(i).getmlat());
                                    map.put("mlng", parses.get(i).getmlng());
                                    map.put("mflist", parses.get(i).getmflist());
                                    map.put("name", name);
                                    map.put("statue", "date");
                                }
                                break;
                        }
                        list.add(map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            list = null;

        // The caller receives the same list object it passed in, or null when strResult was null.
        return list;
    }

    /**
     * Appends the given map itself rather than a copy, so later edits to that map show in
     * onlineList.
     */
    public static void setOnlineListData(Map<String, Object> map) {
        onlineList.add(map);
    }

    /**
     * Appends the map itself to offlineList; getData does not call it.
     */
    public static void setOfflineListData(Map<String, Object> map) {
        offlineList.add(map);
    }

    /**
     * Appends the map itself to requestList.
     */
    public static void setRequestListData(Map<String, Object> map) {
        requestList.add(map);
    }

    /**
     * Searches GlobalVariables.friendMapList from the end for tempId. On the first hit it
     * overwrites model and attentionFlag where they differ and returns true; otherwise it returns
     * false. Every scanned entry needs "id", and the matched one needs model and attentionFlag,
     * since all are read with toString.
     */
    public static boolean findItemFriendList(String tempId, String model, String tip) {
        int i = GlobalVariables.friendMapList.size() - 1;
        boolean z = false;
        while (i >= 0) {
            String id = GlobalVariables.friendMapList.get(i).get("id").toString();
            if (id.equals(tempId)) {
                String tempModel = GlobalVariables.friendMapList.get(i).get("model").toString();
                String tempTip = GlobalVariables.friendMapList.get(i)
                        .get("attentionFlag").toString();
                if (!(model.equals(tempModel))) {
                    GlobalVariables.friendMapList.get(i).put("model", model);
                }
                if (!(tip.equals(tempTip))) {
                    GlobalVariables.friendMapList.get(i).put("attentionFlag", tip);
                }
                z = true;
                break;
            }
            i--;
        }
        return z;
    }

    /**
     * Uses the same backward search by id. flag 0 also removes the match; any other flag only
     * reports whether it exists, and getData passes 1.
     */
    public static boolean removeAndFindItemFriendList(String tempId, int flag) {
        int i = GlobalVariables.friendMapList.size() - 1;
        boolean z = false;
        while (i >= 0) {
            String id = GlobalVariables.friendMapList.get(i).get("id").toString();
            if (id.equals(tempId)) {
                if (flag == 0) {
                    GlobalVariables.friendMapList.remove(i);
                }
                z = true;
                break;
            }
            i--;
        }
        return z;
    }

    /**
     * Flattens status rows into one schema for a friend list view: online- and offline-prefixed
     * keys become fnn, Id, Model, lat, lng and so on. Temporary rows keep only statue. Offline
     * rows whose model is "empty" get only fnn, Id, url, Model, name and user. Any statue other
     * than "temporary" and "online" is read as offline and must have offlineModel.
     */
    public static List<Map<String, Object>> setFriendListData(List<Map<String, Object>> list,
                                                              List<Map<String, Object>> tempList) {
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        for (int i = 0; i < tempList.size(); i++) {
            String statue = tempList.get(i).get("statue").toString();
            map = new HashMap<String, Object>();
            if (!"temporary".equals(statue)) {
                if ("online".equals(statue)) {
                    map.put("fnn", tempList.get(i).get("onlinefnn"));
                    map.put("FriendCode", tempList.get(i).get("onlineFriendCode"));
                    map.put("Model", tempList.get(i).get("onlineModel"));
                    map.put("OpUser", tempList.get(i).get("onlineOpUser"));
                    map.put("Id", tempList.get(i).get("onlineId"));
                    map.put("UpdateTime", tempList.get(i).get("onlineUpdateTime"));
                    map.put("distance", tempList.get(i).get("distance"));
                    // The source key is spelled exactly as getData stores it.
                    map.put("AttentionFlag", tempList.get(i).get("onlienAttentionFlag"));
                    map.put("url", tempList.get(i).get("url"));
                    map.put("hta", tempList.get(i).get("onfhta"));
                    map.put("lat", tempList.get(i).get("onlinelat"));
                    map.put("lng", tempList.get(i).get("onlinelng"));
                    map.put("pst", tempList.get(i).get("onlinepst"));
                    map.put("Friendsex", tempList.get(i).get("onlineFriendsex"));
                } else {
                    map.put("fnn", tempList.get(i).get("offlinefnn"));
                    map.put("Id", tempList.get(i).get("offlineId"));
                    map.put("url", tempList.get(i).get("url"));
                    String mode = tempList.get(i).get("offlineModel").toString();
                    map.put("Model", mode);
                    if (!("empty".equals(mode))) {
                        map.put("FriendCode", tempList.get(i).get("offlineFriendCode"));
                        map.put("AttentionFlag", tempList.get(i).get("offlineAttentionFlag"));
                        map.put("OpUser", tempList.get(i).get("offlineOpUser"));
                        map.put("UpdateTime", tempList.get(i).get("offlineUpdateTime"));
                        map.put("distance", tempList.get(i).get("distance"));
                        map.put("lat", tempList.get(i).get("offlinelat"));
                        map.put("lng", tempList.get(i).get("offlinelng"));
                        map.put("pst", tempList.get(i).get("offlinepst"));
                        map.put("Friendsex", tempList.get(i).get("offlineFriendsex"));
                        map.put("hta", tempList.get(i).get("offlinehta"));
                    }
                }
                map.put("FriendName", tempList.get(i).get("FriendName"));
                map.put("FriendUser", tempList.get(i).get("FriendUser"));
            }
            // statue is copied for every row, so callers can still tell temporary entries apart.
            map.put("statue", statue);
            list.add(map);
        }
        return list;
    }

    /**
     * Returns the raw "time" of the first cached friend with this id, or "" when none matches;
     * listSort compares these strings.
     */
    public static String getUpdateTime(String id) {
        int size = GlobalVariables.friendMapList.size();
        String updateTime = "";
        for (int i = 0; i < size; i++) {
            String strId = GlobalVariables.friendMapList.get(i).get("id").toString();
            if (id.equals(strId)) {
                updateTime = GlobalVariables.friendMapList.get(i).get("time").toString();
                break;
            }
        }
        return updateTime;
    }

    /**
     * Moves temporary rows into the status lists: tst "0" goes to offlineList; otherwise tolst "1"
     * goes to onlineList and anything else to offlineList. The maps themselves are added, and
     * temporaryList is not cleared, so a second call adds the same maps again.
     */
    public static void setTemporaryToList() {
        if (!temporaryList.isEmpty()) {
            int size = temporaryList.size();
            for (int i = 0; i < size; i++) {
                if (temporaryList.get(i).get("tst").toString().equals("0")) {
                    offlineList.add(temporaryList.get(i));
                } else {
                    if (temporaryList.get(i).get("tolst").toString().equals("1")) {
                        onlineList.add(temporaryList.get(i));
                    } else
                        offlineList.add(temporaryList.get(i));
                }
            }
        }
    }

    /**
     * Sorts in place, newest first, with a pairwise exchange. For each pair i<j whose ids are both
     * usable, the cached raw times are compared as strings and swapped when i's is smaller. flag 0
     * reads offlineId and excludes rows with model "empty"; other flags read "id" and exclude
     * temporary rows. Runs in O(n²) with two cache scans per comparison.
     */
    public static List<Map<String, Object>> listSort(List<Map<String, Object>> sortList, int flag) {
        int size = sortList.size();
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (j < size) {
                    String id1 = "";
                    String id2 = "";
                    if (flag == 0) {
                        String mode1 = sortList.get(i).get("offlineModel").toString();
                        String mode2 = sortList.get(j).get("offlineModel").toString();
                        if (!mode1.equals("empty") && !mode2.equals("empty")) {
                            id1 = sortList.get(i).get("offlineId").toString();
                            id2 = sortList.get(j).get("offlineId").toString();
                        }
                    } else {
                        String statue1 = sortList.get(i).get("statue").toString();
                        String statue2 = sortList.get(j).get("statue").toString();
                        if (!statue1.equals("temporary") && !statue2.equals("temporary")) {
                            id1 = sortList.get(i).get("id").toString();
                            id2 = sortList.get(j).get("id").toString();
                        }
                    }
                    // A pair involving an excluded row is never compared, so excluded rows keep
                    // their original indices.
                    if (!"".equals(id1) && !"".equals(id2)) {
                        String time1 = getUpdateTime(id1);
                        String time2 = getUpdateTime(id2);
                        // The comparison is lexicographic, so "999" sorts above "1000"; timestamps
                        // of equal length order correctly, and an id absent from the cache has
                        // time "" and sinks below every non-empty time.
                        int k = time1.compareTo(time2);
                        if (k < 0) {
                            Map<String, Object> temp = sortList.get(i);
                            sortList.set(i, sortList.get(j));
                            sortList.set(j, temp);
                        }
                    }
                }
            }
        }
        return sortList;
    }

    /**
     * For each id in the comma-separated flist, appends {opuser, id} taken from the first cached
     * friend with that id, in flist order. Ids with no cached entry are skipped. A flist without a
     * comma is treated as a single id.
     */
    public static List<Map<String, Object>> backFriendOpuser(List<Map<String, Object>> list, String flist) {
        String[] str;
        String opUser;
        String strUserId;
        int i;
        int j;
        int size = GlobalVariables.friendMapList.size();
        String id;
        if (flist.contains(",")) {
            str = flist.split(",");
            for (i = 0; i < str.length; i++) {
                id = str[i];
                j = 0;
                while (j < size) {
                    strUserId = GlobalVariables.friendMapList.get(j).get("id").toString();
                    if (id.equals(strUserId)) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        opUser = GlobalVariables.friendMapList.get(j).get("opUser").toString();
                        map.put("opuser", opUser);
                        map.put("id", id);
                        list.add(map);
                        break;
                    }
                    j++;
                }
            }
        } else {
            id = flist;
            for (j = 0; j < size; j++) {
                strUserId = GlobalVariables.friendMapList.get(j).get("id").toString();
                if (id.equals(strUserId)) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    opUser = GlobalVariables.friendMapList.get(j).get("opUser").toString();
                    map.put("opuser", opUser);
                    map.put("id", id);
                    list.add(map);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Copies the offline-prefixed fields of every row into a new map; keys absent from a source
     * row are stored with null values. Rows are not filtered by statue.
     */
    public static List<Map<String, Object>> setMapFriendListData(List<Map<String, Object>> list,
                                                                 List<Map<String, Object>> tempList) {
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        for (int i = 0; i < tempList.size(); i++) {
            map = new HashMap<String, Object>();
            map.put("FriendName", tempList.get(i).get("FriendName"));
            map.put("FriendUser", tempList.get(i).get("FriendUser"));
            map.put("offlineId", tempList.get(i).get("offlineId"));
            map.put("url", tempList.get(i).get("url"));
            map.put("distance", tempList.get(i).get("distance"));
            map.put("offlinelat", tempList.get(i).get("offlinelat"));
            map.put("offlinelng", tempList.get(i).get("offlinelng"));
            map.put("offlineoriginlat", tempList.get(i).get("offlineoriginlat"));
            map.put("offlineoriginlng", tempList.get(i).get("offlineoriginlng"));
            map.put("offlineModel", tempList.get(i).get("offlineModel"));
            map.put("offlineAttentionFlag", tempList.get(i).get("offlineAttentionFlag"));
            map.put("offlineUpdateTime", tempList.get(i).get("offlineUpdateTime"));
            map.put("offlineOpUser", tempList.get(i).get("offlineOpUser"));
            map.put("offlineFriendsex", tempList.get(i).get("offlineFriendsex"));
            map.put("offlineFriendCountryCodeId", tempList.get(i)
                    .get("offlineFriendCountryCodeId"));
            map.put("offlineFriendCode", tempList.get(i).get("offlineFriendCode"));
            map.put("offlineFriendCnCountry", tempList.get(i).get("offlineFriendCnCountry"));
            map.put("offlineFriendCountry", tempList.get(i).get("offlineFriendCountry"));
            map.put("offlinepst", tempList.get(i).get("offlinepst"));
            map.put("offlinefnn", tempList.get(i).get("offlinefnn"));
            map.put("offlinehta", tempList.get(i).get("offlinehta"));
            map.put("statue", tempList.get(i).get("statue"));
            list.add(map);
        }
        return list;
    }

    /**
     * Works like setMapFriendListData but keeps only rows whose statue is "offline" and whose
     * offlineModel is "0", and leaves offlineModel out of the copy.
     */
    public static List<Map<String, Object>> setOffShareListData(List<Map<String, Object>> list,
                                                                List<Map<String, Object>> tempList) {
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        for (int i = 0; i < tempList.size(); i++) {
            map = new HashMap<String, Object>();
            String strStatue = tempList.get(i).get("statue").toString();
            if ("offline".equals(strStatue)) {
                // equals on the literal accepts the Object value and is false for null or
                // non-string values.
                if ("0".equals(tempList.get(i).get("offlineModel"))) {
                    map.put("FriendName", tempList.get(i).get("FriendName"));
                    map.put("FriendUser", tempList.get(i).get("FriendUser"));
                    map.put("offlineId", tempList.get(i).get("offlineId"));
                    map.put("url", tempList.get(i).get("url"));
                    map.put("distance", tempList.get(i).get("distance"));
                    map.put("offlinelat", tempList.get(i).get("offlinelat"));
                    map.put("offlinelng", tempList.get(i).get("offlinelng"));
                    map.put("offlineoriginlat", tempList.get(i).get("offlineoriginlat"));
                    map.put("offlineoriginlng", tempList.get(i).get("offlineoriginlng"));
                    map.put("offlineAttentionFlag", tempList.get(i).get("offlineAttentionFlag"));
                    map.put("offlineUpdateTime", tempList.get(i).get("offlineUpdateTime"));
                    map.put("offlineOpUser", tempList.get(i).get("offlineOpUser"));
                    map.put("offlineFriendsex", tempList.get(i).get("offlineFriendsex"));
                    map.put("offlineFriendCountryCodeId", tempList.get(i)
                            .get("offlineFriendCountryCodeId"));
                    map.put("offlineFriendCode", tempList.get(i).get("offlineFriendCode"));
                    map.put("offlineFriendCnCountry", tempList.get(i)
                            .get("offlineFriendCnCountry"));
                    map.put("offlineFriendCountry", tempList.get(i).get("offlineFriendCountry"));
                    map.put("offlinepst", tempList.get(i).get("offlinepst"));
                    map.put("offlinefnn", tempList.get(i).get("offlinefnn"));
                    map.put("offlinehta", tempList.get(i).get("offlinehta"));
                    map.put("statue", tempList.get(i).get("statue"));
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * Treats the value from CheckUserInfo.compareDate as seconds and converts it to whole days by
     * integer division: 3600 gives 0, 90000 gives 1, 200000 gives 2. An empty time gives -1, which
     * the labelling code treats as neither today nor yesterday.
     */
    public static long timeIsToday(String time) {
        long day = -1;
        if (!time.equals("")) {
            long size = CheckUserInfo.compareDate(time);
            day = size / 86400;
        }
        return day;
    }

    /**
     * Formats a time as a short label built from the unit strings. flag 0 reports the largest
     * whole unit elapsed; a positive flag counts down what remains of a 24-hour window. An empty
     * time returns "".
     */
    public static String backTimer(String time, int flag) {
        StringBuffer strTime = new StringBuffer();
        if (!time.equals("")) {
            long size = CheckUserInfo.compareDate(time);
            long lSencond;
            if (flag > 0) {
                lSencond = 86400;
                // Countdown: remaining = 86400 - elapsed. Elapsed 80000 leaves 6400, which is 1
                // hour; elapsed 84000 leaves 2400, which is 0 hours and 40 minutes. Once elapsed
                // reaches 86400 the remainder is zero or negative and the label is 1 minute.
                size = lSencond - size;
                lSencond = 3600;
                long hour = size / lSencond;
                if (0 < hour) {
                    strTime.append(hour + strEffectHour);
                } else {
                    lSencond = 60;
                    long minute = size / lSencond - 60 * hour;
                    if (0 < minute) {
                        strTime.append(minute + strEffectMinutes);
                    } else {
                        strTime.append(1 + strEffectMinutes);
                    }
                }
            } else {
                lSencond = 86400;
                long day = size / lSencond;
                lSencond = 3600;
                long hour = size / lSencond;
                lSencond = 60;
                // minute is the remainder after whole hours. For example, 7500 seconds gives hour
                // 2 and minute 5, and the label is "2" + strHour because day is 0. Anything under
                // 60 seconds still shows 1 minute, so a fresh update is never labelled zero.
                long minute = size / lSencond - 60 * hour;
                if (0 < day) {
                    strTime.append(day + strDay);
                } else if (0 < hour) {
                    strTime.append(hour + strHour);
                } else if (0 < minute) {
                    strTime.append(minute + strMinutes);
                } else {
                    strTime.append(1 + strMinutes);
                }
            }
        }
        return strTime.toString();
    }

    /**
     * Builds offline rows from the friend cache for every friend not present in tempList, whose
     * rows must carry onlineId. Entries with a real model get refreshed distance and update labels
     * and come first, in cache order. Entries with model "empty" are appended afterwards by a
     * second pass using only cached values and the raw time. Both passes append to the passed list
     * and return it.
     */
    public static List<Map<String, Object>> setOfflineFriendListData(List<Map<String, Object>> list,
                                                                     List<Map<String, Object>> tempList) {
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        int tempListSize = tempList.size();
        String[] strOnline = new String[tempListSize];
        if (tempListSize != 0) {
            for (int i = 0; i < tempListSize; i++) {
                String strId = tempList.get(i).get("onlineId").toString();
                strOnline[i] = strId;
            }
        }
        for (int i = 0; i < GlobalVariables.friendMapList.size(); i++) {
            map = new HashMap<String, Object>();
            String strId = GlobalVariables.friendMapList.get(i).get("id").toString();
            int strOnlineLength = strOnline.length;
            // With no online rows every cached friend qualifies; apart from the membership check
            // the two branches build the same row.
            if (strOnlineLength > 0) {
                boolean isExist = false;
                for (int j = 0; j < strOnlineLength; j++) {
                    if (strId.equals(strOnline[j])) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    map.put("FriendName", GlobalVariables.friendMapList.get(i).get("name"));
                    map.put("FriendUser", GlobalVariables.friendMapList.get(i).get("user"));
                    map.put("offlineId", strId);
                    map.put("url", GlobalVariables.friendMapList.get(i).get("url"));
                    String model = GlobalVariables.friendMapList.get(i).get("model").toString();
                    if (!model.equals("empty")) {
                        String strLat = GlobalVariables.friendMapList.get(i).get("lat").toString();
                        String strLng = GlobalVariables.friendMapList.get(i).get("lng").toString();
                        map.put("offlinelat", strLat);
                        map.put("offlinelng", strLng);
                        String distance = GlobalVariables.friendMapList.get(i).get("distance")
                                .toString();
                        // The fresh distance from the own position is written back into the cache
                        // as a string. Without an own position, or with a non-positive result, the
                        // cached distance is kept.
                        if (0 != nlat) {
                            double ndistance = CheckUserInfo.GetDistance(lat, lng, strLat, strLng);
                            if (0 < ndistance) {
                                distance = Math.round(ndistance) + "";
                            }
                        }
                        // Every non-empty cached entry needs lat, lng, distance and time, since
                        // these are read with toString.
                        String time = GlobalVariables.friendMapList.get(i).get("time").toString();
                        String updateTime = backTimer(time, 0);
                        GlobalVariables.friendMapList.get(i).put("distance", distance);
                        map.put("distance", distance);
                        map.put("offlineModel", model);
                        map.put("offlineoriginlat", GlobalVariables.friendMapList.get(i).get("originlat"));
                        map.put("offlineoriginlng", GlobalVariables.friendMapList.get(i).get("originlng"));
                        map.put("offlineAttentionFlag", GlobalVariables.friendMapList.get(i).get("attentionFlag"));
                        map.put("offlineUpdateTime", updateTime);
                        map.put("offlineOpUser", GlobalVariables.friendMapList.get(i).get("opUser"));
                        map.put("offlineFriendsex", GlobalVariables.friendMapList.get(i).get("friendsex"));
                        map.put("offlineFriendCountryCodeId", GlobalVariables.friendMapList.get(i)
                                .get("friendCountryCodeId"));
                        map.put("offlineFriendCode", GlobalVariables.friendMapList.get(i).get("friendCode"));
                        map.put("offlineFriendCnCountry", GlobalVariables.friendMapList.get(i)
                                .get("friendCnCountry"));
                        map.put("offlineFriendCountry", GlobalVariables.friendMapList.get(i).get("friendCountry"));
                        map.put("offlinepst", GlobalVariables.friendMapList.get(i).get("friendpst"));
                        map.put("offlinefnn", GlobalVariables.friendMapList.get(i).get("friendfnn"));
                        map.put("offtn", GlobalVariables.friendMapList.get(i).get("ftn"));
                        map.put("offotn", GlobalVariables.friendMapList.get(i).get("fotn"));
                        map.put("offbtl", GlobalVariables.friendMapList.get(i).get("fbtl"));
                        map.put("offlinehta", GlobalVariables.friendMapList.get(i).get("fhta"));
                        map.put("statue", "offline");
                        list.add(map);
                    }

                }
            } else {
                map.put("FriendName", GlobalVariables.friendMapList.get(i).get("name"));
                map.put("FriendUser", GlobalVariables.friendMapList.get(i).get("user"));
                map.put("offlineId", strId);
                map.put("url", GlobalVariables.friendMapList.get(i).get("url"));
                String model = GlobalVariables.friendMapList.get(i).get("model").toString();
                if (!model.equals("empty")) {
                    String strLat = GlobalVariables.friendMapList.get(i).get("lat").toString();
                    String strLng = GlobalVariables.friendMapList.get(i).get("lng").toString();
                    map.put("offlinelat", strLat);
                    map.put("offlinelng", strLng);
                    String distance = GlobalVariables.friendMapList.get(i).get("distance")
                            .toString();
                    if (0 != nlat) {
                        double ndistance = CheckUserInfo.GetDistance(lat, lng, strLat, strLng);
                        if (0 < ndistance) {
                            distance = Math.round(ndistance) + "";
                        }
                    }
                    String time = GlobalVariables.friendMapList.get(i).get("time").toString();
                    String updateTime = backTimer(time, 0);
                    GlobalVariables.friendMapList.get(i).put("distance", distance);
                    map.put("distance", distance);
                    map.put("offlineModel", model);
                    map.put("offlineoriginlat", GlobalVariables.friendMapList.get(i).get("originlat"));
                    map.put("offlineoriginlng", GlobalVariables.friendMapList.get(i).get("originlng"));
                    map.put("offlineAttentionFlag", GlobalVariables.friendMapList.get(i).get("attentionFlag"));
                    map.put("offlineUpdateTime", updateTime);
                    map.put("offlineOpUser", GlobalVariables.friendMapList.get(i).get("opUser"));
                    map.put("offlineFriendsex", GlobalVariables.friendMapList.get(i).get("friendsex"));
                    map.put("offlineFriendCountryCodeId", GlobalVariables.friendMapList.get(i)
                            .get("friendCountryCodeId"));
                    map.put("offlineFriendCode", GlobalVariables.friendMapList.get(i).get("friendCode"));
                    map.put("offlineFriendCnCountry", GlobalVariables.friendMapList.get(i)
                            .get("friendCnCountry"));
                    map.put("offlineFriendCountry", GlobalVariables.friendMapList.get(i).get("friendCountry"));
                    map.put("offlinepst", GlobalVariables.friendMapList.get(i).get("friendpst"));
                    map.put("offlinefnn", GlobalVariables.friendMapList.get(i).get("friendfnn"));
                    map.put("offtn", GlobalVariables.friendMapList.get(i).get("ftn"));
                    map.put("offotn", GlobalVariables.friendMapList.get(i).get("fotn"));
                    map.put("offbtl", GlobalVariables.friendMapList.get(i).get("fbtl"));
                    map.put("offlinehta", GlobalVariables.friendMapList.get(i).get("fhta"));
                    map.put("statue", "offline");
                    list.add(map);
                }
            }
        }
        // Model "empty" entries are added here regardless of tempList, and their offlineUpdateTime
        // is the raw "time", not a backTimer label.
        for (int i = 0; i < GlobalVariables.friendMapList.size(); i++) {
            map = new HashMap<String, Object>();
            String model = GlobalVariables.friendMapList.get(i).get("model").toString();
            if (model.equals("empty")) {
                map.put("FriendName", GlobalVariables.friendMapList.get(i).get("name"));
                map.put("FriendUser", GlobalVariables.friendMapList.get(i).get("user"));
                map.put("offlineId", GlobalVariables.friendMapList.get(i).get("id"));
                map.put("url", GlobalVariables.friendMapList.get(i).get("url"));
                map.put("offlinelat", GlobalVariables.friendMapList.get(i).get("lat"));
                map.put("offlinelng", GlobalVariables.friendMapList.get(i).get("lng"));
                map.put("distance", GlobalVariables.friendMapList.get(i).get("distance"));
                map.put("offlineModel", model);
                map.put("offlineoriginlat", GlobalVariables.friendMapList.get(i).get("originlat"));
                map.put("offlineoriginlng", GlobalVariables.friendMapList.get(i).get("originlng"));
                map.put("offlineAttentionFlag", GlobalVariables.friendMapList.get(i).get("attentionFlag"));
                map.put("offlineUpdateTime", GlobalVariables.friendMapList.get(i).get("time"));
                map.put("offlineOpUser", GlobalVariables.friendMapList.get(i).get("opUser"));
                map.put("offlineFriendsex", GlobalVariables.friendMapList.get(i).get("friendsex"));
                map.put("offlineFriendCountryCodeId", GlobalVariables.friendMapList.get(i)
                        .get("friendCountryCodeId"));
                map.put("offlineFriendCode", GlobalVariables.friendMapList.get(i).get("friendCode"));
                map.put("offlineFriendCnCountry", GlobalVariables.friendMapList.get(i)
                        .get("friendCnCountry"));
                map.put("offlineFriendCountry", GlobalVariables.friendMapList.get(i).get("friendCountry"));
                map.put("offlinepst", GlobalVariables.friendMapList.get(i).get("friendpst"));
                map.put("offlinefnn", GlobalVariables.friendMapList.get(i).get("friendfnn"));
                map.put("offtn", GlobalVariables.friendMapList.get(i).get("ftn"));
                map.put("offotn", GlobalVariables.friendMapList.get(i).get("fotn"));
                map.put("offbtl", GlobalVariables.friendMapList.get(i).get("fbtl"));
                map.put("offlinehta", GlobalVariables.friendMapList.get(i).get("fhta"));
                map.put("statue", "offline");
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Returns the highest index whose map has an "id" equal to tempId, or -1 for an empty list or
     * no match; maps without "id" are skipped.
     */
    public static int isListContainsId(String tempId, List<Map<String, Object>> tempList) {
        if (!tempList.isEmpty()) {
            int size = tempList.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (tempList.get(i).containsKey("id")) {
                    String id = tempList.get(i).get("id").toString();
                    if (id.equals(tempId))
                        return i;
                }
            }
            return -1;
        } else
            return -1;
    }

    /**
     * Returns true when any non-temporary row's id equals tempId, where the id is onlineId if
     * present, else shareLocationId, else offlineId. Every row needs statue, and rows without the
     * first two ids need offlineId, or toString throws.
     */
    public static boolean isListContainId(String tempId, List<Map<String, Object>> tempList) {
        if (!tempList.isEmpty()) {
            int size = tempList.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (!tempList.get(i).get("statue").toString().equals("temporary")) {
                    String id;
                    if (tempList.get(i).get("onlineId") != null)
                        id = tempList.get(i).get("onlineId").toString();
                    else if(tempList.get(i).get("shareLocationId") != null)
                        id = tempList.get(i).get("shareLocationId").toString();
                    else
                        id = tempList.get(i).get("offlineId").toString();
                    if (id.equals(tempId))
                        return true;
                }
            }
            return false;
        } else
            return false;
    }
}
