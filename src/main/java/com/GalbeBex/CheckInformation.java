/*
 * Serializable bean holding one record's text fields, all stored as strings behind plain getters
 * and setters.
 */
package com.GalbeBex;

import java.io.Serializable;

public class CheckInformation implements Serializable{
	/**
	 * A fixed value, so a saved instance still deserializes after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
    /**
     * Every field starts as an empty string rather than null, so each getter returns "" until set;
     * setters store whatever they're given, null included.
     */
    private String userName = "";
    private String id = "";
    private String date = "";
    private String msg = "";
    private String address = "";
    private String tcrid = "";
    /**
     * Coordinates are kept as text; callers must parse them before doing any arithmetic.
     */
    private String lat = "";
    private String lng = "";
    private String cpraise = "";
    private String lpraise = "";
    private String url = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTcrid() {
        return tcrid;
    }

    public void setTcrid(String tcrid) {
        this.tcrid = tcrid;
    }

    public String getLat() {
        return lat;
    }

    /**
     * The value is stored in lat even though the parameter is named latitude.
     */
    public void setLat(String latitude) {
        this.lat = latitude;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getCpraise() {
        return cpraise;
    }

    public void setCpraise(String cpraise) {
        this.cpraise = cpraise;
    }

    public String getLpraise() {
        return lpraise;
    }

    public void setLpraise(String lpraise) {
        this.lpraise = lpraise;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
