/*
 * Fetches public messages from a server, keeps them in a shared static list, and caches the
 * scheduled ones in a local file. The constructor builds two request URLs from location, version,
 * locale, device id and a stored "lut" value. getPublicMessageFromService tries the unconditional
 * URL first and falls back to the parameterized one only when that request throws or returns an
 * empty body. A parsed reply stores its lut, and when ret is "1" it refills messageList and
 * rewrites the cache file with a computed "myctime" per message. On the first request, if nothing
 * was received, the cache is read back and filtered by time, and the handler is then sent message
 * 13.
 */
package com.CalvaTo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.GalbeBex.GlobalVariables;
import com.GalbeBex.GpsLocation;
import com.GalbeBex.HttpGetServerData;
import com.GalbeBex.MyMapActivity;
import com.GalbeBex.NetworkResult;
import com.GalbeBex.SharedPreferencesHelper;
import com.OfflineLocation.CreateFiles;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PublicMessage {
    /**
     * Static, so every instance shares it; only a ret of "1" clears it, and reading the cache only
     * adds to it.
     */
    public static List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
    /**
     * Holds the unconditional reply body only when that request returned HTTP 200; each new
     * instance resets it to null.
     */
    public static String unConditionalResult = null;
    private String unConditionUrl;
    private String strUrl;
    public Handler publicHandler = null;
    private static final String FILE_NAME = "publicmessage.txt";
    /**
     * Last ret value parsed; it keeps its previous value when parsing fails before ret is read.
     */
    public static String RET = null;
    // if islogin=0 so user login false
    // if islogin=1 so user login true
    private int loginState = 0;

    /**
     * All times in this class are epoch seconds, so a day and an hour are counted in seconds.
     */
    private final long ONE_DAY = 86400;
    private final long ONE_HOUR = 3600;

    /**
     * The tag is used both as the islogin query value and as loginState, which chooses which lut
     * key is read here and written back after parsing.
     */
    public PublicMessage(Handler handler, Context mcontext, int tag) {
        this.publicHandler = handler;
        this.loginState = tag;
        if (MyMapActivity.sp == null) {
            MyMapActivity.sp = new SharedPreferencesHelper(mcontext,
                    "contacts");
        }
        unConditionalResult = null;
        strUrl = new StringBuilder()
                .append(GlobalVariables.PUBLIC_HTTP_URL)
                .append(GlobalVariables.PUBLIC_MESSAGE)
                .append("?lat=")
                .append(GpsLocation.listlat)
                .append("&lng=")
                .append(GpsLocation.listlng)
                .append("&islogin=")
                .append(tag)
                .append("&sv=")
                .append(GlobalVariables.VERSION)
                .append("&ccode=")
                .append(MyMapActivity.COUNTRY_CODE)
                .append("&os=")
                .append("android")
                .append("&osv=")
                .append(Build.VERSION.RELEASE)
                .append("&hl=")
                .append(Locale.getDefault().toString())
                .append("&uuid=")
                .append(MyMapActivity.mDeviceID)
                .toString();
        String strLut = null;
        // A loginState of 0 uses the logged-out lut key. Any other value uses the login key and also
        // sends the stored name.
        if (loginState == 0) {
            strLut = MyMapActivity.sp
                    .getValue(GlobalVariables.PUBLIC_DATE);
        } else {
            strLut = MyMapActivity.sp
                    .getValue(GlobalVariables.PUBLIC_LOGIN_DATE);
            String name = MyMapActivity.sp.getValue("name");
            strUrl = strUrl + "&user=" + Uri.encode(null == name ? "" : name);
        }
        // With no stored lut for this login state, the server is sent "0".
        if (null == strLut) {
            strLut = "0";
        }

        strUrl = strUrl + "&lut=" + strLut;
        // "hl=" is appended directly, so the base URL must already end with a query separator.
        unConditionUrl = new StringBuilder()
                .append(GlobalVariables.UNCONDITIONAL_PUBLIC_HTTP_URL)
                .append("hl=").append(Locale.getDefault().toString()).toString();
    }

    public void getPublicMessageFromService() {
        NetworkResult network = null;
        try {
            network = HttpGetServerData.getHttpURLConnection(
                    unConditionUrl, 2);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The fallback runs when the unconditional request threw or gave an empty body; otherwise
        // a non-200 status leaves unConditionalResult null.
        if (null == network || network.getResult().equals("")) {
            try {
                network = HttpGetServerData.getHttpURLConnection(strUrl,
                        2);// 连接HTTP，获取JSON字符串
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (null != network) {
                String strResult = network.getResult();// 获取服务器的JSON字符串
                if (strResult != null) {
                    // HTML-escaped quotes are turned back into real quotes so the body parses as
                    // JSON.
                    strResult = HttpGetServerData.replace(strResult,
                            "&quot;", "\"");
                    setPublicMessageList(strResult);// 将JSON字符串转换成JSON对象
                }

            }

            // The flag is cleared on the first call even when messages arrived, so the cache is
            // restored at most once and only into an empty list.
            if (MyMapActivity.firstRequestPublicMsg) {
                MyMapActivity.firstRequestPublicMsg = false;
                if (messageList.isEmpty() || 0 == messageList.size()) {
                    readPublicMsg();
                }
            }

        } else {
            if (HttpURLConnection.HTTP_OK == network.getStatusCode()) {
                unConditionalResult = network.getResult();
            }
        }
        // Message 13 is sent on every path, whether or not any request succeeded.
        publicHandler.sendEmptyMessage(13);
    }

    /**
     * 解析服务器返回的JSON字符串，保存lut时间，ret为1时更新公共消息列表
     */
    public void setPublicMessageList(String string) {
        // Both "ret" and "lut" must be present or getString throws and nothing is stored. The lut
        // is saved before ret is checked, so any reply carrying both fields advances it, while
        // only ret "1" replaces the list.
        JSONTokener jsonParser = new JSONTokener(string);

        try {
            JSONObject jsonResult = new JSONObject(jsonParser);
            String strRet = jsonResult.getString("ret");
            String strLut = jsonResult.getString("lut");
            RET = strRet;
            if (0 == loginState) {
                MyMapActivity.sp.putValue(GlobalVariables.PUBLIC_DATE,
                        strLut);
            } else {
                MyMapActivity.sp.putValue(GlobalVariables.PUBLIC_LOGIN_DATE,
                        strLut);
            }
            if ("".equals(strRet) || null == strRet) {
                return;
            } else {
                if (strRet.equals("1")) {
                    if (!messageList.isEmpty()) {
                        messageList.clear();
                    }
                    // The whole reply string is parsed again, with tag 1 marking it as server
                    // data.
                    stringToJSONObject(string, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A tag above 0 means server data and 0 means cached data. Each item needs all ten fields; a
     * missing one aborts the loop, leaving earlier items in messageList and skipping the file
     * rewrite.
     */
    private void stringToJSONObject(String string, int tag) {
        Map<String, Object> map = new HashMap<String, Object>();
        boolean isUpDisk = false;
        try {
            JSONObject jsonObject = new JSONObject(string);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            long currentTime = 0;

            StringBuffer newPublicMsg = new StringBuffer();
            for (int i = 0; i < jsonArray.length(); i++) {
                map = new HashMap<String, Object>();
                JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                String msgTag = jsonObject2.getString("tag");
                String id = jsonObject2.getString("id");
                String msg = jsonObject2.getString("msg");
                String ctime = jsonObject2.getString("ctime");
                long vtime = jsonObject2.getLong("vtime");
                String url = jsonObject2.getString("url");
                String type = jsonObject2.getString("type");
                int dtype = jsonObject2.getInt("dtype");
                String ltype = jsonObject2.getString("ltype");
                String btn = jsonObject2.getString("btn");
                map.put("tag", msgTag);
                map.put("id", id);
                map.put("btn", btn);
                map.put("msg", msg);
                map.put("ctime", ctime);
                map.put("vtime", vtime + "");
                map.put("url", url);
                map.put("type", type);
                map.put("dtype", dtype + "");
                map.put("ltype", ltype);

                // Every server item is shown. dtype 1001 is never cached, 1002 is scheduled for
                // the next local midnight, and any other dtype for one hour ahead. If every item
                // is 1001, the old cache file stays.
                if (tag > 0) {
                    messageList.add(map);
                    if (1001 != dtype) {
                        isUpDisk = true;
                        if (1002 == dtype) {
                            currentTime = getCurrentTimes(0);
                        } else {
                            currentTime = getCurrentTimes(1);
                        }
                        jsonObject2.put("myctime", currentTime);
                        newPublicMsg.append(jsonObject2.toString());
                        newPublicMsg.append(",");
                    }
                } else {
                    // A cached item past its vtime is dropped, and the flag forces a rewrite
                    // without it. For example, with vtime 1000 seconds ahead and myctime 5 seconds
                    // ago, the item is shown and its myctime is moved forward. If myctime is still
                    // ahead, it stays in the file but is not shown.
                    currentTime = System.currentTimeMillis() / 1000;
                    if (0 < vtime - currentTime) {
                        long myctime = jsonObject2.getLong("myctime");
                        if (0 < currentTime - myctime) {
                            isUpDisk = true;
                            if (1002 == dtype) {
                                currentTime = getCurrentTimes(0);
                            } else {
                                currentTime = getCurrentTimes(1);
                            }
                            messageList.add(map);
                            jsonObject2.put("myctime", currentTime);
                        }
                        newPublicMsg.append(jsonObject2.toString());
                        newPublicMsg.append(",");
                    } else {
                        isUpDisk = true;
                    }
                }
            }

            // The file is rewritten only when something changed. The old one is deleted first, so
            // when every item has expired the cache just disappears. Items are stored comma-joined
            // without brackets, and the trailing comma is removed.
            if (isUpDisk) {
                deletePublicMsg();
                if (0 < newPublicMsg.length()) {
                    String temp = newPublicMsg
                            .delete(newPublicMsg.length() - 1,
                                    newPublicMsg.length()).toString();
                    savePublicMsg(temp);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag 0 rebuilds today's date as a zero-padded "yyyy-MM-dd" string and parses it back to get
     * local midnight, then adds a day. At 15:30 that gives the coming midnight, while tag 1 gives
     * 16:30. A parse failure returns 0.
     */
    private long getCurrentTimes(int tag) {
        long currentTime = 0;
        if (0 == tag) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            StringBuffer buffer = new StringBuffer();
            buffer.append(year + "-");
            if (10 > month) {
                buffer.append("0" + month + "-");
            } else {
                buffer.append(month + "-");
            }
            if (10 > day) {
                buffer.append("0" + day);
            } else {
                buffer.append(day);
            }
            try {
                Date date = df.parse(buffer.toString());
                cal.setTime(date);
                currentTime = cal.getTimeInMillis() / 1000;
                currentTime += ONE_DAY;
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            currentTime = System.currentTimeMillis() / 1000;
            currentTime += ONE_HOUR;
        }
        return currentTime;
    }

    private void deletePublicMsg() {
        CreateFiles file = new CreateFiles();
        file.deleteFile(FILE_NAME);
    }

    private void savePublicMsg(String strData) {
        CreateFiles file = new CreateFiles();
        try {
            String fileName = file.CreateText(FILE_NAME);
            file.print(strData, fileName, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached text is a comma-joined list of objects, so it is wrapped in {"data":[ ... ]} to
     * match the server reply shape and then parsed with tag 0.
     */
    private void readPublicMsg() {
        CreateFiles file = new CreateFiles();
        String strRead = null;
        try {
            String fileName = file.CreateText(FILE_NAME);
            strRead = file.readFileSdcardFile(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != strRead && !strRead.isEmpty()) {
            String strLeft = "{\"data\":[";

            String strRight = "]}";
            strLeft += strRead;
            strLeft += strRight;
            stringToJSONObject(strLeft, 0);
        }

    }
}
