/*
 * Holds a large set of text values in private String fields, each read and written only through
 * its own public getter and setter, with no parsing, validation or other logic between them. Every
 * field starts as the empty string, so a getter called before its setter returns "" rather than
 * null. A setter overwrites its field with the argument as given, so the last write wins and a
 * null argument is stored as is. The field names pair online and offline friend entries and also
 * cover a shared location, messages, tasks and a socket address and port. Five of the fields, with
 * the same accessor names, are also carried by ParseSetFeedIdea.
 */
package com.GalbeBex;

/**
 * The class declares no constructor, so the implicit no-argument constructor builds an instance
 * with every field at "". No field is static, so separate instances never share values.
 */
public class Parse {
	/**
	 * Response text and its result are kept in separate fields, so setting one leaves the other
	 * unchanged.
	 */
	private String strResponse = "";
	private String strResponseResult = "";
	/**
	 * Name and user pairs for three groups: online, offline and request. Each value in a pair is
	 * set on its own, so a name may be present while its user is still "".
	 */
	private String strOnlineFriendName = "";
	private String strOnlineFriendUser = "";
	private String strOfflineFriendName = "";
	private String strOfflineFriendUser = "";
	private String strRequestFriendName = "";
	private String strRequestFriendUser = "";
	/**
	 * Shared-location values, including latitude, longitude and last update time, are all stored
	 * as text. Coordinates are never converted here, so a caller that needs a number must parse
	 * it, and Double.parseDouble on the unset value "" throws NumberFormatException.
	 */
	private String strShareLocationUser = "";
	private String strShareLocationAct = "";
	private String strShareLocationDescription = "";
	private String strShareLocationName = "";
	private String strShareLocationLatitude = "";
	private String strShareLocationLongitude = "";
	private String strShareLocationLastUpdateTime = "";
	/**
	 * Message id, user and memo are stored apart from the short-named message fields near the end
	 * of the list, so setting one group does not fill the other.
	 */
	private String strMessageId = "";
	private String strMessageUser = "";
	private String strMessageMemo = "";
	/**
	 * These are the same five fields, with the same accessor names, as in ParseSetFeedIdea.
	 * Despite its n prefix, ncount is a String, so a count such as "12" comes back as text, and as
	 * "" when unset.
	 */
	private String ncount = "";
	private String strUser = "";
	private String strContent = "";
	private String strDate = "";
	private String strRevert = "";
	/**
	 * Friend coordinates are split by online and offline state, and the two pairs never affect
	 * each other.
	 */
	private String onlineFriendLatitude = "";
	private String onlineFriendLongitude = "";
	private String offlineFriendLatitude = "";
	private String offlineFriendLongitude = "";
	/**
	 * Model and id values for each group. The ids are text and are never compared or checked for
	 * duplicates here, so two groups may hold the same id.
	 */
	private String onlineModel = "";
	private String offlineModel = "";
	private String onlineId = "";
	private String offlineId = "";
	private String requestId = "";
	private String shareLocationId = "";
	/**
	 * These two fields are read and written through getLat, getLng, setLat and setLng, whose names
	 * omit the str prefix.
	 */
	private String strlng = "";
	private String strlat = "";
	/**
	 * A name, id and user for a share-mode request, each set by its own call, with no check that
	 * the three belong together.
	 */
	private String shareModeReqName = "";
	private String shareModeReqId = "";
	private String shareModeReqUser = "";
	/**
	 * This flag is kept as text rather than as a boolean. An instance never given a value reads ""
	 * here, not false, so callers must compare strings.
	 */
	private String isGetFriendList = "";
	/**
	 * The same per-person details are repeated for the online friend, the offline friend and the
	 * shared location. All fifteen fields are plain text with the same "" default.
	 */
	private String onlineFriendSex = "";
	private String onlineFriendCountryCodeId = "";
	private String onlineFriendCode = "";
	private String onlineFriendCnCountry = "";
	private String onlineFriendCountry = "";
	private String offlineFriendSex = "";
	private String offlineFriendCountryCodeId = "";
	private String offlineFriendCode = "";
	private String offlineFriendCnCountry = "";
	private String offlineFriendCountry = "";
	private String shareLocationSex = "";
	private String shareLocationCountryCodeId = "";
	private String shareLocationCode = "";
	private String shareLocationCnCountry = "";
	private String shareLocationCountry = "";
	/**
	 * Op-user, update-time and attention-flag fields. shareLocationOpuser uses a lowercase u while
	 * the friend fields use OpUser, and each accessor follows its own field's spelling.
	 */
	private String shareLocationOpuser = "";
	private String onlineFriendOpUser = "";
	private String offlineFriendOpUser = "";
	private String onlineUpdateTime = "";
	private String offlineUpdateTime = "";
	private String onlineAttentionFlag = "";
	private String offlineAttentionFlag = "" ;
	/**
	 * Origin coordinates are kept beside the plain coordinates above as separate fields, so
	 * setting onlineFriendLatitude leaves onlineFriendOriginLatitude at its old value.
	 */
	private String onlineFriendOriginLatitude = "";
	private String onlineFriendOriginLongitude = "";
	private String offlineFriendOriginLatitude = "";
	private String offlineFriendOriginLongitude = "";
	private String shareLocationOriginLatitude = "";
	private String shareLocationOriginLongitude = "";
	/**
	 * Task id and act, first login, fresh time, and socket address and port. The port is text:
	 * after setSocketPort("8080"), getSocketPort returns "8080", which Integer.parseInt turns into
	 * 8080. An unset port returns "", and Integer.parseInt("") throws NumberFormatException.
	 */
	private String taskId = "";
	private String taskAct = "";
	private String strFirstLogin = "";
	private String strFreshTime = "";
	private String strSocketAddress = "";
	private String strSocketPort = "";
	/**
	 * Short-named fields, each with its own getter and setter that read and write it directly.
	 * They follow the same "" default and overwrite rule as the rest.
	 */
	private String updns = "";
	private String upsd = "";
	private String uptd = "";
	private String upn = "";
	private String onfptd = "";
	private String onfpn = "";
	private String offptd = "";
	private String offpn = "";
	private String pst = "";
	private String onfpst = "";
	private String offpst = "";
	private String onfnn = "";
	private String offnn = "";
	private String onfhta = "";
	private String offhta = "";
	private String cmlc = "";
	private String mtulist = "";
	private String needDeleteId = "";
	private String onftn = "";
	private String onfotn = "";
	private String onfbtl = "";
	private String offtn = "";
	private String offotn = "";
	private String offbtl = "";
	private String muid = "";
	private String mid = "";
	private String memo = "";
	private String mt = "";
	private String mlat = "";
	private String mlng = "";
	private String mflist = "";
	private String ttu = "";
	private String tlat = "";
	private String tlng = "";
	private String tolat = "";
	private String tolng = "";
	private String tlut = "";
	private String tst = "";
	private String tolst = "";
	private String tid = "";
	private String turl = "";
	private String tct = "";
	private String ckdns = "";
	private String cksd = "";
	private String ihck = "";
	
	/**
	 * Accessors for the fields declared last come first, so accessor order does not follow
	 * declaration order. Look up an accessor by its field name.
	 */
	public String getIhck() {
		return ihck ;
	}
	
	public void setIhck(String content) {
		ihck = content ;
	}
	
	public String getCkdns() {
		return ckdns ;
	}
	
	public void setCkdns(String content) {
		ckdns = content ;
	}
	
	public String getCksd() {
		return cksd ;
	}
	
	public void setCksd(String content) {
		cksd = content ;
	}
	
	/**
	 * Each getter returns the stored reference directly and each setter replaces it. Strings are
	 * immutable, so a caller cannot change a stored value except through its setter.
	 */
	public String getTurl() {
		return turl ;
	}
	
	public void setTurl(String content) {
		turl = content ;
	}
	
	public String getTct() {
		return tct ;
	}
	
	public void setTct(String content) {
		tct = content ;
	}
	
	public String getTid() {
		return tid ;
	}
	
	public void setTid(String content) {
		tid = content ;
	}
	
	public String getTolst() {
		return tolst ;
	}
	
	public void setTolst(String content) {
		tolst = content ;
	}
	
	public String getTst() {
		return tst ;
	}
	
	public void setTst(String content) {
		tst = content ;
	}
	
	public String getTolng() {
		return tolng ;
	}
	
	public void setTolng(String content) {
		tolng = content ;
	}
	
	public String getTlut() {
		return tlut ;
	}
	
	public void setTlut(String content) {
		tlut = content ;
	}
	
	public String getTlng() {
		return tlng ;
	}
	
	public void setTlng(String content) {
		tlng = content ;
	}
	
	public String getTolat() {
		return tolat ;
	}
	
	public void setTolat(String content) {
		tolat = content ;
	}
	
	public String getTtu() {
		return ttu ;
	}
	
	public void setTtu(String content) {
		ttu = content ;
	}
	
	public String getTlat() {
		return tlat ;
	}
	
	public void setTlat(String content) {
		tlat = content ;
	}
	
	/**
	 * Online and offline versions of three short-named fields sit side by side, three for each
	 * state, and neither set ever copies into the other.
	 */
	public String getOnftn() {
		return onftn ;
	}
	
	public void setOnftn(String content) {
		onftn = content ;
	}
	
	public String getOnfotn() {
		return onfotn ;
	}
	
	public void setOnfotn(String content) {
		onfotn = content ;
	}
	
	public String getOnfbtl() {
		return onfbtl ;
	}
	
	public void setOnfbtl(String content) {
		onfbtl = content ;
	}
	
	public String getOfftn() {
		return offtn ;
	}
	
	public void setOfftn(String content) {
		offtn = content ;
	}
	
	public String getOffotn() {
		return offotn ;
	}
	
	public void setOffotn(String content) {
		offotn = content ;
	}
	
	public String getOffbtl() {
		return offbtl ;
	}
	
	public void setOffbtl(String content) {
		offbtl = content ;
	}
	
	/**
	 * This holds an id as text only. Storing it deletes nothing, and it keeps its value until a
	 * later setter call replaces it.
	 */
	public String getNeedDeleteId() {
		return needDeleteId ;
	}
	
	public void setNeedDeleteId(String content) {
		needDeleteId = content ;
	}
	
	public String getMtulist() {
		return mtulist ;
	}
	
	public void setMtulist(String content) {
		mtulist = content ;
	}
	
	/**
	 * From here down to setonfpst, the accessors keep the field's lowercase first letter after get
	 * and set, so callers must spell them as getcmlc, setonfnn and so on.
	 */
	public String getcmlc() {
		return cmlc ;
	}
	
	public void setcmlc(String content) {
		cmlc = content ;
	}
	
	public String getonfnn() {
		return onfnn ;
	}
	
	public void setonfnn(String content) {
		onfnn = content ;
	}
	
	public String getoffnn() {
		return offnn ;
	}
	
	public void setoffnn(String content) {
		offnn = content ;
	}
	
	public String getonfhta() {
		return onfhta ;
	}
	
	public void setonfhta(String content) {
		onfhta = content ;
	}
	
	public String getoffhta() {
		return offhta ;
	}
	
	public void setoffhta(String content) {
		offhta = content ;
	}
	
	public String getpst() {
		return pst ;
	}
	
	public void setpst(String content) {
		pst = content ;
	}
	
	public String getoffpst() {
		return offpst ;
	}
	
	public void setoffpst(String content) {
		offpst = content ;
	}
	
	public String getonfpst() {
		return onfpst ;
	}
	
	public void setonfpst(String content) {
		onfpst = content ;
	}
	
	/**
	 * Capitalized accessors resume here for the same family of short-named fields.
	 */
	public String getOffpn() {
		return offpn ;
	}
	
	public void setOffpn(String content) {
		offpn = content ;
	}
	
	public String getOffptd() {
		return offptd ;
	}
	
	public void setOffptd(String content) {
		offptd = content ;
	}
	
	public String getOnfpn() {
		return onfpn ;
	}
	
	public void setOnfpn(String content) {
		onfpn = content ;
	}
	
	public String getOnfptd() {
		return onfptd ;
	}
	
	public void setOnfptd(String content) {
		onfptd = content ;
	}
	
	/**
	 * Four accessor pairs share the up prefix, and each writes only its own field.
	 */
	public String getUpn() {
		return upn ;
	}
	
	public void setUpn(String content) {
		upn = content ;
	}
	
	public String getUptd() {
		return uptd ;
	}
	
	public void setUptd(String content) {
		uptd = content ;
	}
	
	public String getUpsd() {
		return upsd ;
	}
	
	public void setUpsd(String content) {
		upsd = content ;
	}
	
	public String getUpdns() {
		return updns ;
	}
	
	public void setUpdns(String content) {
		updns = content ;
	}
	
	
	/**
	 * These accessor names drop the str prefix of their fields: getFirstLogin reads strFirstLogin
	 * and getFreshTime reads strFreshTime.
	 */
	public String getFirstLogin() {
		return strFirstLogin ;
	}
	
	public void setFirstLogin(String content) {
		strFirstLogin = content ;
	}
	
	public String getFreshTime() {
		return strFreshTime ;
	}
	
	public void setFreshTime(String content) {
		strFreshTime = content ;
	}
	
	public String getTaskId() {
		return taskId ;
	}
	
	public void setTaskId(String content) {
		taskId = content ;
	}
	
	public String getTaskAct() {
		return taskAct ;
	}
	
	public void setTaskAct(String content) {
		taskAct = content ;
	}
	
	/**
	 * Address and port are set by separate calls. A caller that sets only one leaves the other at
	 * its previous value, or at "" if it was never set.
	 */
	public String getSocketAddress() {
		return strSocketAddress ;
	}
	
	public void setSocketAddress(String content) {
		strSocketAddress = content ;
	}
	
	public String getSocketPort() {
		return strSocketPort ;
	}
	
	public void setSocketPort(String content) {
		strSocketPort = content ;
	}
	
	/**
	 * From here through setisGetFriendList, the accessors keep the lowercase field name after get
	 * and set, as in getonlineFriendOriginLatitude, unlike getOnlineFriendLatitude further down.
	 */
	public String getonlineFriendOriginLatitude() {
		return onlineFriendOriginLatitude ;
	}
	
	public void setonlineFriendOriginLatitude(String content) {
		onlineFriendOriginLatitude = content ;
	}
	
	public String getonlineFriendOriginLongitude() {
		return onlineFriendOriginLongitude ;
	}
	
	public void setonlineFriendOriginLongitude(String content) {
		onlineFriendOriginLongitude = content ;
	}
	
	public String getofflineFriendOriginLatitude() {
		return offlineFriendOriginLatitude ;
	}
	
	public void setofflineFriendOriginLatitude(String content) {
		offlineFriendOriginLatitude = content ;
	}
	
	public String getofflineFriendOriginLongitude() {
		return offlineFriendOriginLongitude ;
	}
	
	public void setofflineFriendOriginLongitude(String content) {
		offlineFriendOriginLongitude = content ;
	}
	
	public String getshareLocationOriginLatitude() {
		return shareLocationOriginLatitude ;
	}
	
	public void setshareLocationOriginLatitude(String content) {
		shareLocationOriginLatitude = content ;
	}
	
	public String getshareLocationOriginLongitude() {
		return shareLocationOriginLongitude ;
	}
	
	public void setshareLocationOriginLongitude(String content) {
		shareLocationOriginLongitude = content ;
	}
	
	public String getonlineAttentionFlag() {
		return onlineAttentionFlag ;
	}
	
	public void setonlineAttentionFlag(String content) {
		onlineAttentionFlag = content ;
	}
	
	public String getofflineAttentionFlag() {
		return offlineAttentionFlag ;
	}
	
	public void setofflineAttentionFlag(String content) {
		offlineAttentionFlag = content ;
	}
	
	public String getshareLocationOpuser() {
		return shareLocationOpuser ;
	}
	
	public void setshareLocationOpuser(String content) {
		shareLocationOpuser = content ;
	}
	
	public String getonlineUpdateTime() {
		return onlineUpdateTime ;
	}
	
	public void setonlineUpdateTime(String content) {
		onlineUpdateTime = content ;
	}
	
	public String getofflineUpdateTime() {
		return offlineUpdateTime ;
	}
	
	public void setofflineUpdateTime(String content) {
		offlineUpdateTime = content ;
	}
	
	public String getonlineFriendOpUser() {
		return onlineFriendOpUser ;
	}
	
	public void setonlineFriendOpUser(String content) {
		onlineFriendOpUser = content ;
	}
	
	public String getofflineFriendOpUser() {
		return offlineFriendOpUser ;
	}
	
	public void setofflineFriendOpUser(String content) {
		offlineFriendOpUser = content ;
	}
	
	public String getshareLocationSex() {
		return shareLocationSex ;
	}
	
	public void setshareLocationSex(String content) {
		shareLocationSex = content ;
	}
	
	public String getshareLocationCountryCodeId() {
		return shareLocationCountryCodeId ;
	}
	
	public void setshareLocationCountryCodeId(String content) {
		shareLocationCountryCodeId = content ;
	}
	
	public String getshareLocationCode() {
		return shareLocationCode ;
	}
	
	public void setshareLocationCode(String content) {
		shareLocationCode = content ;
	}
	
	public String getshareLocationCnCountry() {
		return shareLocationCnCountry ;
	}
	
	public void setshareLocationCnCountry(String content) {
		shareLocationCnCountry = content ;
	}
	
	public String getshareLocationCountry() {
		return shareLocationCountry ;
	}
	
	public void setshareLocationCountry(String content) {
		shareLocationCountry = content ;
	}
	
	public String getonlineFriendSex() {
		return onlineFriendSex ;
	}
	
	public void setonlineFriendSex(String content) {
		onlineFriendSex = content ;
	}
	
	public String getonlineFriendCountryCodeId() {
		return onlineFriendCountryCodeId ;
	}
	
	public void setonlineFriendCountryCodeId(String content) {
		onlineFriendCountryCodeId = content ;
	}
	
	public String getonlineFriendCode() {
		return onlineFriendCode ;
	}
	
	public void setonlineFriendCode(String content) {
		onlineFriendCode = content ;
	}
	
	public String getonlineFriendCnCountry() {
		return onlineFriendCnCountry ;
	}
	
	public void setonlineFriendCnCountry(String content) {
		onlineFriendCnCountry = content ;
	}
	
	public String getonlineFriendCountry() {
		return onlineFriendCountry ;
	}
	
	public void setonlineFriendCountry(String content) {
		onlineFriendCountry = content ;
	}
	
	public String getofflineFriendSex() {
		return offlineFriendSex ;
	}
	
	public void setofflineFriendSex(String content) {
		offlineFriendSex = content ;
	}
	
	public String getofflineFriendCountryCodeId() {
		return offlineFriendCountryCodeId ;
	}
	
	public void setofflineFriendCountryCodeId(String content) {
		offlineFriendCountryCodeId = content ;
	}
	
	public String getofflineFriendCode() {
		return offlineFriendCode ;
	}
	
	public void setofflineFriendCode(String content) {
		offlineFriendCode = content ;
	}
	
	public String getofflineFriendCnCountry() {
		return offlineFriendCnCountry ;
	}
	
	public void setofflineFriendCnCountry(String content) {
		offlineFriendCnCountry = content ;
	}
	
	public String getofflineFriendCountry() {
		return offlineFriendCountry ;
	}
	
	public void setofflineFriendCountry(String content) {
		offlineFriendCountry = content ;
	}
	
	/**
	 * The accessor name becomes getisGetFriendList: get followed by the field's own is prefix.
	 */
	public String getisGetFriendList() {
		return isGetFriendList ;
	}
	
	public void setisGetFriendList(String content) {
		isGetFriendList = content ;
	}
	
	public String getShareModeReqName() {
		return shareModeReqName ;
	}
	
	public void setShareModeReqName(String content) {
		shareModeReqName = content ;
	}
	
	public String getShareModeReqId() {
		return shareModeReqId ;
	}
	
	public void setShareModeReqId(String content) {
		shareModeReqId = content ;
	}
	
	public String getShareModeReqUser() {
		return shareModeReqUser ;
	}
	
	public void setShareModeReqUser(String content) {
		shareModeReqUser = content ;
	}
	
	/**
	 * Here the getters for lat and lng come before their setters instead of being paired
	 * get-then-set as above. The behaviour is the same.
	 */
	public String getLat() {
		return strlat ;
	}
	
	public String getLng() {
		return strlng ;
	}
	
	public void setLat(String content) {
		strlat = content ;
	}
	
	public void setLng(String content) {
		strlng = content ;
	}
	
	
	/**
	 * Ids for the four groups, each independent. After setOnlineId("a") and then setOnlineId("b"),
	 * getOnlineId returns "b" and the other three ids are untouched.
	 */
	public String getOnlineId() {
		return onlineId ;
	}
	
	public String getOfflineId() {
		return offlineId ;
	}
	
	public String getRequestId() {
		return requestId ;
	}
	
	public String getShareLocationId() {
		return shareLocationId ;
	}
	
	public void setOnlineId(String content) {
		onlineId = content ;
	}
	
	public void setOfflineId(String content) {
		offlineId = content ;
	}
	
	public void setRequestId(String content) {
		requestId = content ;
	}
	
	public void setShareLocationId(String content) {
		shareLocationId = content ;
	}
	
	
	/**
	 * Model text for each state. Changing the online model never touches the offline one.
	 */
	public String getOnlineModel() {
		return onlineModel ;
	}
	
	public String getOfflineModel() {
		return offlineModel ;
	}
	
	public void setOnlineModel(String content) {
		onlineModel = content ;
	}
	
	public void setOfflineModel(String content) {
		offlineModel = content ;
	}
	
	/**
	 * Coordinates are returned as stored text with no range check, so a latitude set to "200" is
	 * kept and returned unchanged.
	 */
	public String getOnlineFriendLatitude() {
		return onlineFriendLatitude ;
	}
	
	public String getOnlineFriendLongitude() {
		return onlineFriendLongitude ;
	}
	
	public String getOfflineFriendLatitude() {
		return offlineFriendLatitude ;
	}
	
	public String getOfflineFriendLongitude() {
		return offlineFriendLongitude ;
	}
	
	public void setOnlineFriendLatitude(String content) {
		onlineFriendLatitude = content ;
	}
	
	public void setOnlineFriendLongitude(String content) {
		onlineFriendLongitude = content ;
	}
	
	
	public void setOfflineFriendLatitude(String content) {
		offlineFriendLatitude = content ;
	}
	
	public void setOfflineFriendLongitude(String content) {
		offlineFriendLongitude = content ;
	}
	
	/**
	 * getRevert through setDate mirror ParseSetFeedIdea's accessors, so code written against one
	 * can make the same calls on the other.
	 */
	public String getRevert() {
		return strRevert ;
	}
	
	public void setRevert(String content) {
		strRevert = content ;
	}
	
	/**
	 * Returns ncount as text. A caller that wants a number must parse it and handle the ""
	 * default.
	 */
	public String getCount() {
		return ncount ;
	}
	
	public String getUser() {
		return strUser ;
	}
	
	public String getContent() {
		return strContent ;
	}
	
	public String getDate() {
		return strDate ;
	}
	
	public void setCount(String content) {
		ncount = content ;
	}
	
	public void setUser(String content) {
		strUser = content ;
	}
	
	public void setContent(String content) {
		strContent = content ;
	}
	
	public void setDate(String content) {
		strDate = content ;
	}
	
	/**
	 * The message fields carry the str prefix, which their getters drop: getMessageMemo reads
	 * strMessageMemo.
	 */
	public String getMessageId() {
		return strMessageId ;
	}
	
	public String getMessageUser() {
		return strMessageUser ;
	}
	
	public String getMessageMemo() {
		return strMessageMemo ;
	}
	
	public void setMessageId(String content) {
		strMessageId = content ;
	}
	
	public void setMessageUser(String content) {
		strMessageUser = content ;
	}
	
	public void setMessageMemo(String content) {
		strMessageMemo = content ;
	}
	
	/**
	 * Each shared-location getter returns the text last passed to its setter, or "" if none.
	 * Latitude, longitude and last update time are not tied together, so each may come from a
	 * different update.
	 */
	public String getShareLocationName() {
		return strShareLocationName ;
	}
	
	public String getShareLocationLatitude() {
		return strShareLocationLatitude ;
	}
	
	public String getShareLocationLongitude() {
		return strShareLocationLongitude ;
	}
	
	public String getShareLocationLastUpdateTime() {
		return strShareLocationLastUpdateTime ;
	}
	
	public String getShareLocationUser() {
		return strShareLocationUser ;
	}
	
	public String getShareLocationAct() {
		return strShareLocationAct ;
	}
	
	public String getShareLocationDescription() {
		return strShareLocationDescription ;
	}
	
	public void setShareLocationName(String content) {
		strShareLocationName = content ;
	}
	
	public void setShareLocationLatitude(String content) {
		strShareLocationLatitude = content ;
	}
	
	public void setShareLocationLongitude(String content) {
		strShareLocationLongitude = content ;
	}
	
	public void setShareLocationLastUpdateTime(String content) {
		strShareLocationLastUpdateTime = content ;
	}
	
	public void setShareLocationUser(String content) {
		strShareLocationUser = content ;
	}
	
	public void setShareLocationAct(String content) {
		strShareLocationAct = content ;
	}
	
	public void setShareLocationDescription(String content) {
		strShareLocationDescription = content ;
	}
	
	
	/**
	 * A friend's name and user are set by two separate calls, and nothing here keeps them in step.
	 */
	public String getOnlineFriendName() {
		return strOnlineFriendName ;
	}
	
	public String getOnlineFriendUser() {
		return strOnlineFriendUser ;
	}
	
	public String getOfflineFriendName() {
		return strOfflineFriendName ;
	}
	
	public String getOfflineFriendUser() {
		return strOfflineFriendUser ;
	}
	
	public String getRequestFriendName() {
		return strRequestFriendName ;
	}
	
	public String getRequestFriendUser() {
		return strRequestFriendUser ;
	}
	
	public void setOnlineFriendName(String content) {
		strOnlineFriendName = content ;
	}
	
	public void setOnlineFriendUser(String content) {
		strOnlineFriendUser = content ;
	}
	
	public void setOfflineFriendName(String content) {
		strOfflineFriendName = content ;
	}
	
	public void setOfflineFriendUser(String content) {
		strOfflineFriendUser = content ;
	}
	
	public void setRequestFriendName(String content) {
		strRequestFriendName = content ;
	}
	
	public void setRequestFriendUser(String content) {
		strRequestFriendUser = content ;
	}
	
	
	/**
	 * Response and result are separate texts, so reading one says nothing about whether the other
	 * has been set.
	 */
	public String getResponse() {
		return strResponse ;
	}
	
	public String getResponseResult() {
		return strResponseResult ;
	}
	
	public void setResponse(String content) {
		strResponse = content ;
	}
	
	public void setResponseResult(String content) {
		strResponseResult = content ;
	}
	
	/**
	 * Lowercase-named accessors for short-named fields declared near the end. Like the others,
	 * they only store and return text.
	 */
	public String getmuid() {
		return muid ;
	}
	
	public void setmuid(String content) {
		muid = content ;
	}
	
	public String getmid() {
		return mid ;
	}
	
	public void setmid(String content) {
		mid = content ;
	}
	
	public String getmemo() {
		return memo ;
	}
	
	public void setmemo(String content) {
		memo = content ;
	}
	
	public String getmt() {
		return mt ;
	}
	
	public void setmt(String content) {
		mt = content ;
	}
	
	public String getmlat() {
		return mlat ;
	}
	
	public void setmlat(String content) {
		mlat = content ;
	}
	
	public String getmlng() {
		return mlng ;
	}
	
	public void setmlng(String content) {
		mlng = content ;
	}
	
	/**
	 * The last accessor pair follows the same overwrite rule: setmflist replaces the earlier value
	 * whole rather than appending to it.
	 */
	public String getmflist() {
		return mflist ;
	}
	
	public void setmflist(String content) {
		mflist = content ;
	}
	
}
