/*
 * Serializable holder of one meet's data, handed to AddDateActivity. The ints id, lat and lng
 * default to 0 and the string fields to null until set.
 */
package com.GalbeBex;

import java.io.Serializable;

/** A meet passed to AddDateActivity: lat/lng in micro-degrees, isCreate/isSelf "true"/"false". */
public class ShareInformation implements Serializable {
	/**
	 * Fixed so that the serialized form the receiving activity reads matches the one written, as
	 * long as the fields agree.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	/**
	 * 39.9 degrees is stored as 39900000. It fits an int, since 180 degrees is only 180000000.
	 */
	private int lat;
	private int lng;
	private String isCreate;
	private String isSelf;
	private String mid;
	private String muid;
	private String memo;
	private String mt;
	private String mflist;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLng() {
		return lng;
	}

	public void setLng(int lng) {
		this.lng = lng;
	}

	public String getIsCreate() {
		return isCreate;
	}

	public void setIsCreate(String isCreate) {
		this.isCreate = isCreate;
	}

	public String getIsSelf() {
		return isSelf;
	}

	public void setIsSelf(String isSelf) {
		this.isSelf = isSelf;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMuid() {
		return muid;
	}

	public void setMuid(String muid) {
		this.muid = muid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMt() {
		return mt;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public String getMflist() {
		return mflist;
	}

	public void setMflist(String mflist) {
		this.mflist = mflist;
	}
}
