package com.GalbeBex;

/** One chat row: chatId is the row's chat_id, layoutID 0 = sent by me, 1 = received. */
public class DetailEntity {
	private String chatId;
	private String date;
	private String text;
	private int layoutID;
	private String url;
	private String mid;
	private String lat;
	private String lng;
	private String mtype;
	private String checkValue;

	public DetailEntity(String chatId, String date, String text, int layoutID, String url, String mid,
			String lat, String lng, String mtype, String checkValue) {
		this.chatId = chatId;
		this.date = date;
		this.text = text;
		this.layoutID = layoutID;
		this.url = url;
		this.mid = mid;
		this.lat = lat;
		this.lng = lng;
		this.mtype = mtype;
		this.checkValue = checkValue;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public String getUrl() {
		return url;
	}

	public String getMid() {
		return mid;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getMtype() {
		return mtype;
	}

	public String getCheckValue() {
		return checkValue;
	}

	public void setCheckValue(String checkValue) {
		this.checkValue = checkValue;
	}
}
