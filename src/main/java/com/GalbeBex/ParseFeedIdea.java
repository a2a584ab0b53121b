package com.GalbeBex;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns a feed document into ParseSetFeedIdea records, one for each count or mind
 * element.
 */
public class ParseFeedIdea extends DefaultHandler {

	private List<ParseSetFeedIdea> parses;
	private ParseSetFeedIdea parse;
	public static StringBuffer mulist = new StringBuffer() ;
	private String preTag;// 用来记录上一个标签名
	private StringBuilder text = new StringBuilder();// the text of the current element so far

	/**
	 * This is null until startDocument has run, and each new document replaces the list.
	 */
	public List<ParseSetFeedIdea> getParsedData() {
		return this.parses;
	}

	public void startDocument() throws SAXException {
		parses = new ArrayList<ParseSetFeedIdea>();
	}

	public void endDocument() throws SAXException {

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		
		// Opening a matching element replaces any record that is still open.
		if ("count".equals(localName)) {
			parse = new ParseSetFeedIdea();

		} else if ("mind".equals(localName)) {
			parse = new ParseSetFeedIdea();

		}
		preTag = localName;
		text.setLength(0);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

			// The first matching end tag appends the record and clears it. A later end tag finds
			// null and adds nothing.
			if ("count".equals(localName) && parse != null) {
				parses.add(parse);
				parse = null;
			} else if ("mind".equals(localName) && parse != null) {
				parses.add(parse);
				parse = null;
			}
		
		// Clearing preTag makes the text between elements get ignored.
		preTag = null;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may deliver one element's text in several chunks. Each call sets the field to the
		// element's text so far, so the whole text is kept.
		String data = text.append(ch, start, length).toString();
		
		 // user, content, date and revert must appear while a record is open; otherwise parse is
		 // null here and the call throws.
		 if ("count".equals(preTag)){
			 parse.setCount(data);
		}
		else if ("user".equals(preTag)){
			 parse.setUser(data) ;
		}
		else if ("content".equals(preTag)){
			 parse.setContent(data);
		}
		else if ("date".equals(preTag)){
			 parse.setDate(data);
		}
		 else if ("revert".equals(preTag))
		 {
			 parse.setRevert(data) ;
		 }
		 
	}
}
