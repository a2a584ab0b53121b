/*
 * Plain data holder for one friend's record. Every field is a string that starts as null and is
 * filled through its setter, and the object travels between screens by Java serialization. No
 * field is parsed, checked or derived here, so whatever text a setter receives comes back
 * unchanged from its getter.
 */
package com.GalbeBex;

import java.io.Serializable;

/** A friend's details, passed from the friend list to FriendInformation. */
public class PersonInformation implements Serializable {
	/**
	 * The fixed serialVersionUID lets an instance written by one build be read by another while
	 * the fields stay compatible. Changing fields without regard to this can break passing the
	 * object from the friend list to FriendInformation.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String sex;
	private String url;
	private String pst;
	private String user;
	/**
	 * Coordinates are kept as text here, unlike ShareInformation's int micro-degrees. Any numeric
	 * conversion is left to the code that reads them.
	 */
	private String lat;
	private String lng;
	private String updateTime;
	private String remark;
	private String model;
	private String attentionFlag;
	private String ftn;
	private String fotn;
	private String fbtl;
	private String hta;
	private String state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPst() {
		return pst;
	}

	public void setPst(String pst) {
		this.pst = pst;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getAttentionFlag() {
		return attentionFlag;
	}

	public void setAttentionFlag(String attentionFlag) {
		this.attentionFlag = attentionFlag;
	}

	public String getFtn() {
		return ftn;
	}

	public void setFtn(String ftn) {
		this.ftn = ftn;
	}

	public String getFotn() {
		return fotn;
	}

	public void setFotn(String fotn) {
		this.fotn = fotn;
	}

	public String getfbtl() {
		return fbtl;
	}

	public void setFbtl(String fbtl) {
		this.fbtl = fbtl;
	}

	public String getHta() {
		return hta;
	}

	public void setHta(String hta) {
		this.hta = hta;
	}

	public void setState(String state) {
		this.state = state;
	}
}
