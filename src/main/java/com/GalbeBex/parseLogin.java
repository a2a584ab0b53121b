/*
 * Reads the XML reply to a login and fills a list of Parse records with server addresses and
 * settings. Most listed tags act as both container and leaf: the start tag opens a new record,
 * characters stores its own text through the matching setter, and the end tag adds the record to
 * the list. srv is an exception, because its child tags srvh and srvp set host and port on the
 * record srv opened. The result is usually one record per listed tag.
 */
package com.GalbeBex;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the open record, the last tag name and the text buffer between callbacks, so one instance
 * parses one document at a time.
 */
public class parseLogin extends DefaultHandler
{
    /**
     * Created by startDocument. It is null before any parse.
     */
    private List<Parse> parses = null;
    private Parse parse;
    private String preTag;//作用是记录解析时的上一个节点名称
    private StringBuilder text = new StringBuilder();// the text of the current element so far

    /**
     * Returns the same list object the handler adds to, not a copy.
     */
    public List<Parse> getParsedData() {
        return parses;
    }

    @Override
    public void startDocument() throws SAXException {
        parses = new ArrayList<Parse>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // A matching start tag replaces any record still open. Because response_type and
        // response_description are siblings, each ends up as a separate record.
        if ("response_type".equals(localName)) {
            parse = new Parse();
        }
        else if ("updns".equals(localName)) {
            parse = new Parse();
        }
        else if ("upsd".equals(localName)) { // Static data server IP
            parse = new Parse();
        }
        else if ("uptd".equals(localName)) { // Head image folder on the static data server
            parse = new Parse();
        }
        else if ("upn".equals(localName)) { // Default name
            parse = new Parse();
        }
        else if ("response_description".equals(localName)) {
            parse = new Parse();
        }
        else if ("srv".equals(localName)) {
            parse = new Parse();
        }
        else if ("pst".equals(localName)) {
            parse = new Parse();
        }
        else if ("cmlc".equals(localName)) {
            parse = new Parse();
        }
        else if ("ckdns".equals(localName)) {
            parse = new Parse();
        }
        else if ("cksd".equals(localName)) {
            parse = new Parse();
        }

        // Recorded for every tag, so leaf tags that open no record can still route text to the
        // record that is open.
        preTag = localName;
        // Starts the text buffer fresh for this element.
        text.setLength(0);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Adds the finished record only if one is open, then clears it so stray text cannot change
        // it.
        if ("response_type".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("updns".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("upsd".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("uptd".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("upn".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("response_description".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("srv".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("pst".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("cmlc".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("ckdns".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("cksd".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }

        // Makes text between a closing tag and the next opening tag go unmapped.
        preTag = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The text is joined across calls, so a value split as "80" and "80" ends as 8080.
        String data = text.append(ch, start, length).toString();

        if ("response_type".equals(preTag)) {
            parse.setResponse(data);
        }
        else if ("response_description".equals(preTag)) {
            parse.setResponseResult(data);
        }
        else if ("srvh".equals(preTag)) { // ServerName
            // srvh and srvp open no record of their own, so they must sit inside srv. Outside it,
            // parse is null and the call throws NullPointerException.
            parse.setSocketAddress(data);
        }
        else if ("srvp".equals(preTag)) { // ServerPort
            parse.setSocketPort(data);
        }
        else if ("updns".equals(preTag)) { // Background address
            parse.setUpdns(data);
        }
        else if ("upsd".equals(preTag)) {
            parse.setUpsd(data);
        }
        else if ("uptd".equals(preTag)) {
            parse.setUptd(data);
        }
        else if ("upn".equals(preTag)) {
            parse.setUpn(data);
        }
        else if ("pst".equals(preTag)) {
            parse.setpst(data);
        }
        else if ("cmlc".equals(preTag)) {
            parse.setcmlc(data);
        }
        else if ("ckdns".equals(preTag)) { // Background address
            parse.setCkdns(data);
        }
        else if ("cksd".equals(preTag)) {
            parse.setCksd(data);
        }
    }
}
