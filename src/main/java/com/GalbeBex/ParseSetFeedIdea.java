/*
 * Holds one record of five text values (count, user, content, date and revert) that ParseFeedIdea
 * creates and fills. Each value starts as "" and is replaced whole by its setter.
 */
package com.GalbeBex;

public class ParseSetFeedIdea {

	/**
	 * ncount is text despite its prefix. ParseFeedIdea may set it repeatedly as element text
	 * arrives.
	 */
	private String ncount = "" ;
	private String strUser = "" ;
	private String strContent = "" ;
	private String strDate = "" ;
	private String strRevert = "" ;
	
	public String getRevert() {
		return strRevert ;
	}
	
	public void setRevert(String content) {
		strRevert = content ;
	}
	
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
	
}
