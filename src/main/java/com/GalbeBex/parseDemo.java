/*
 * Turns one XML protocol message into a list of Parse records using SAX callbacks. startElement
 * opens a fresh Parse when it meets a container tag and notes the element name in preTag.
 * characters then sends leaf text to a Parse setter chosen by that name. endElement adds the open
 * record to the list and usually clears it. The handler keeps parse, preTag and text between
 * callbacks, so events must arrive in document order. startDocument must run first to create the
 * list, and getParsedData is read after parsing ends.
 */
package com.GalbeBex;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds the state for one document at a time. Reusing it makes startDocument start a
 * new list, while the static mulist keeps its last value.
 */
public class parseDemo extends DefaultHandler
{
    /**
     * Stays null until startDocument runs, so getParsedData returns null before any parse.
     */
    private List<Parse> parses = null;
    /**
     * The record that is currently open. It is null between containers, except after tuser or ihck
     * close, which leave a fresh record open.
     */
    private Parse parse;
    /**
     * Set to null by every end tag, so text that arrives between a closing tag and the next
     * opening tag, such as indentation, reaches no setter.
     */
    private String preTag;// 作用是记录解析时的上一个节点名称
    private StringBuilder text = new StringBuilder();// the text of the current element so far
    /**
     * Holds the id attribute of the last task element. Attributes.getValue returns null when the
     * attribute is absent.
     */
    private String strTaskId = "";
    private String strTaskAct = "";

    /**
     * Static, so every handler instance shares it. It keeps the text of the last mtulist element
     * even after that handler is discarded.
     */
    public static StringBuffer mulist = new StringBuffer();


    /**
     * Returns the list field itself, which fills up as records close.
     */
    public List<Parse> getParsedData() {
        return parses;
    }

    @Override
    public void startDocument() throws SAXException {
        // Each parse gets a new list, so a list returned for an earlier document keeps its
        // records.
        parses = new ArrayList<Parse>();
    }

    @Override
    public void endDocument() throws SAXException{}

    @Override
    public void startElement(String namespaceURI, String localName,String qName,Attributes atts) throws SAXException {
        // Each test calls endsWith on the literal tag, so a branch is taken whenever localName is
        // a trailing part of that literal. Branches are checked in order and the first match wins;
        // for example, msg already satisfies the stmsg test. Any matching start replaces the open
        // record, and earlier field values are lost unless that record was closed first.
        if ("stmsg".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("task".endsWith(localName)) {			// Immediate request location
            parse = new Parse();
            strTaskId = atts.getValue("id");
            strTaskAct = atts.getValue("act");

            // With act="2", the id is stored as the id to delete instead of as the task id. For
            // example, id="7" act="2" sets needDeleteId to 7. With act="1", taskId is set to 7. A
            // missing act attribute falls to the else branch.
            if ("2".equals(strTaskAct)) {
                parse.setNeedDeleteId(strTaskId);
                parse.setTaskAct(strTaskAct);
            }
            else {
                parse.setTaskId(strTaskId);
                parse.setTaskAct(strTaskAct);
            }
        }
        else if ("isgfl".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("ifl".endsWith(localName)) {  	// First login
            parse = new Parse();
        }
        else if ("gflt".endsWith(localName)) {  // Get friends list
            parse = new Parse();
        }
        else if ("flist".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("response".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("onf".endsWith(localName)) {	// Note: online friends, off: offline friends, rqf: request friends
            parse = new Parse();				// Shl: share location, msg: message
        }
        else if ("off".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("rqf".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("shl".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("msg".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("count".endsWith(localName)) {	// Note: old and new message
            parse = new Parse();					// mind: current location user
        }
        else if ("mind".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("coor".endsWith(localName)) {	// Note: latitude and longitude
            parse = new Parse();
        }
        else if ("smrs".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("smr".endsWith(localName)) {	// Friends request sharing location
            parse = new Parse();
        }
        else if ("isgfl".endsWith(localName)) {
            parse = new Parse();
        }
        else if ("mtulist".endsWith(localName)) {
            parse = new Parse();
        }

        else if ("tuser".equals(localName)) {		// Save the current user to receive new task
            parse = new Parse();
        }

        else if ("ihck".endsWith(localName)) {		// Server heartbeat
            parse = new Parse();
        }

        // Set for every element, containers included. This lets container tags such as count,
        // isgfl, ifl, gflt, mtulist and ihck also carry text that characters maps.
        preTag = localName;
        // Clears the text gathered for the previous element so that only the new element's
        // characters build up.
        text.setLength(0);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)throws SAXException
    {
        // The null check keeps a closing tag from adding a record when none is open, for example
        // after a second close.
        if ("stmsg".endsWith(localName) && parse != null)
        {
            parses.add(parse);
            parse = null;
        }
        else if ("task".endsWith(localName) && parse != null) { // Instant request location
            parses.add(parse);
            parse = null;
        }
        else if ("isgfl".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("ifl".endsWith(localName) && parse != null) {// First login
            parses.add(parse);
            parse = null;
        }
        else if ("gflt".endsWith(localName) && parse != null) {// Get friends list
            parses.add(parse);
            parse = null;
        }
        else if ("flist".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("response".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("onf".endsWith(localName) && parse != null) {// Note: online friends, off: offline friends, rqf: request friends
            parses.add(parse);
            parse = null;
        }
        else if ("off".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("rqf".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("shl".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("msg".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("count".endsWith(localName) && parse != null) {// Note: old and new message
            parses.add(parse);								// mind: current location
            parse = null;
        }
        else if ("mind".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("coor".endsWith(localName) && parse != null) {// Note: latitude and longitude
            parses.add(parse);
            parse = null;
        }
        else if ("smrs".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("smr".endsWith(localName) && parse != null) {// Friends request sharing location
            parses.add(parse);
            parse = null;
        }
        else if ("isgfl".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("mtulist".endsWith(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }

        else if ("tuser".equals(localName) && parse != null) {			// Save the current user to receive new task
            parses.add(parse);
            parse = new Parse();
        }

        else if ("ihck".endsWith(localName)) {			// Server heartbeat
            parses.add(parse);
            parse = new Parse();
        }

        // Text after this end tag is appended to the text buffer but is dropped because no tag
        // matches null. The next start tag clears the buffer.
        preTag = null;
    }

    /**
     * Maps the text of a leaf element to a Parse setter, chosen by tag name. SAX may deliver one
     * text node over several calls. Each call sets the field to the element's text so far, so the
     * whole text is kept. Text for a mapped tag while no record is open throws NullPointerException,
     * so mapped leaves must sit inside a listed container.
     */
    @Override
    public void characters(char[] ch, int start, int length)throws SAXException
    {
        // Example: the text 1234 delivered as "12" and then "34" sets the field to 12 and then to
        // 1234.
        String data = text.append(ch, start, length).toString();
        if ("response_type".equals(preTag)) {
            parse.setResponse(data);
        }
        else if ("response_description".equals(preTag)) {
            parse.setResponseResult(data);
        }
        else if ("lat".equals(preTag)) {
            parse.setLat(data);
        }
        else if ("lng".equals(preTag)) {
            parse.setLng(data);
        }
        else if ("onfn".equals(preTag)) {   		// Note: online friends
            parse.setOnlineFriendName(data);		// onfn: name, onfu: user, onfi: id
        }
        else if ("onfu".equals(preTag)) {
            parse.setOnlineFriendUser(data);
        }
        else if ("offn".equals(preTag)) {		    // Note: offline friends
            parse.setOfflineFriendName(data);		// offn: name, offu: user, offi: id
        }
        else if ("offu".equals(preTag)) {
            parse.setOfflineFriendUser(data);
        }
        else if ("rqfn".equals(preTag)) {		    // Note: request friends
            parse.setRequestFriendName(data);		// rqfn: name, rqfu: user, rqfi:id
        }
        else if ("rqfu".equals(preTag)) {
            parse.setRequestFriendUser(data);
        }
        else if ("onfi".equals(preTag)) {
            parse.setOnlineId(data);
        }
        else if ("offi".equals(preTag)) {
            parse.setOfflineId(data);
        }
        else if ("rqfi".equals(preTag)) {
            parse.setRequestId(data);
        }
        else if ("shli".equals(preTag)) {
            parse.setShareLocationId(data);
        }

            // Friends list new agreement
        else if ("onflat".equals(preTag)) {
            parse.setOnlineFriendLatitude(data);
        }
        else if ("onflng".equals(preTag)) {
            parse.setOnlineFriendLongitude(data);
        }
        else if ("onfolat".equals(preTag)) {
            parse.setonlineFriendOriginLatitude(data);
        }
        else if ("onfolng".equals(preTag)) {
            parse.setonlineFriendOriginLongitude(data);
        }
        else if ("onfpst".equals(preTag)) {
            parse.setonfpst(data);
        }
        else if ("onfnn".equals(preTag)) {
            parse.setonfnn(data);
        }
        else if ("onfhta".equals(preTag)) {
            parse.setonfhta(data);
        }
        else if ("offlat".equals(preTag)) {
            parse.setOfflineFriendLatitude(data);
        }
        else if ("offlng".equals(preTag)) {
            parse.setOfflineFriendLongitude(data);
        }
        else if ("offolat".equals(preTag)) {
            parse.setofflineFriendOriginLatitude(data);
        }
        else if ("offolng".equals(preTag)) {
            parse.setofflineFriendOriginLongitude(data);
        }

        else if ("offm".equals(preTag)) {
            parse.setOfflineModel(data);
        }
        else if ("onfm".equals(preTag)) {
            parse.setOnlineModel(data);
        }
        else if ("onfou".equals(preTag)) {
            parse.setonlineFriendOpUser(data);
        }
        else if ("offou".equals(preTag)) {
            parse.setofflineFriendOpUser(data);
        }

        else if ("offpst".equals(preTag)) {
            parse.setoffpst(data);
        }
        else if ("offnn".equals(preTag)) {
            parse.setoffnn(data);
        }
        else if ("offhta".equals(preTag)) {
            parse.setoffhta(data);
        }

        else if ("shlu".equals(preTag)) {	// Sharing Location
            parse.setShareLocationUser(data);
        }
        else if ("shla".equals(preTag)) {
            parse.setShareLocationAct(data);
        }
        else if ("shln".equals(preTag)) {
            parse.setShareLocationName(data);
        }
        else if ("shllat".equals(preTag)) {
            parse.setShareLocationLatitude(data);
        }
        else if ("shllng".equals(preTag)) {
            parse.setShareLocationLongitude(data);
        }
        else if ("shlolat".equals(preTag)) {
            parse.setshareLocationOriginLatitude(data);
        }
        else if ("shlolng".equals(preTag)) {
            parse.setshareLocationOriginLongitude(data);
        }

        else if ("shllut".equals(preTag)) {
            parse.setShareLocationLastUpdateTime(data);
        }
        else if ("shlou".equals(preTag)) {
            parse.setshareLocationOpuser(data);
        }
            // Messages and new agreements
        else if ("msgi".equals(preTag)) {
            parse.setMessageId(data);
        }
        else if ("msgu".equals(preTag)) {
            parse.setMessageUser(data);
        }
        else if ("msgm".equals(preTag)) {
            parse.setMessageMemo(data);
        }

        else if ("count".equals(preTag)) {
            // count is both a container and a leaf here. Its text goes to the record that its own
            // start tag opened.
            parse.setCount(data);
        }
        else if ("user".equals(preTag)) {
            parse.setUser(data);
        }
        else if ("content".equals(preTag)) {
            parse.setContent(data);
        }
        else if ("date".equals(preTag)) {
            parse.setDate(data);
        }
        else if ("revert".equals(preTag)) {
            parse.setRevert(data);
        }

            // Friends request sharing location
        else if ("smri".equals(preTag)) {
            parse.setShareModeReqId(data);
        }
        else if ("smru".equals(preTag)) {
            parse.setShareModeReqUser(data);
        }
        else if ("smrn".equals(preTag)) {
            parse.setShareModeReqName(data);
        }
        else if ("isgfl".equals(preTag)) {
            // Text inside the isgfl container element, not a child, is stored on the record that
            // element opened.
            parse.setisGetFriendList(data);
        }

            // New searchfriend list
        else if ("onfs".equals(preTag)) {
            parse.setonlineFriendSex(data);
        }
        else if ("onfcci".equals(preTag)) {
            parse.setonlineFriendCountryCodeId(data);
        }
        else if ("onfc".equals(preTag)) {
            parse.setonlineFriendCode(data);
        }
        else if ("onfcnc".equals(preTag)) {
            parse.setonlineFriendCnCountry(data);
        }
        else if ("onfenc".equals(preTag)) {
            parse.setonlineFriendCountry(data);
        }
        else if ("onfola".equals(preTag)) {
            parse.setonlineAttentionFlag(data);
        }
        else if ("onfptd".equals(preTag)) {
            parse.setOnfptd(data);
        }
        else if ("onfpn".equals(preTag)) {
            parse.setOnfpn(data);
        }
        else if ("offs".equals(preTag)) {
            parse.setofflineFriendSex(data);
        }
        else if ("offcci".equals(preTag)) {
            parse.setofflineFriendCountryCodeId(data);
        }
        else if ("offc".equals(preTag)) {
            parse.setofflineFriendCode(data);
        }
        else if ("offcnc".equals(preTag)) {
            parse.setofflineFriendCnCountry(data);
        }
        else if ("offenc".equals(preTag)) {
            parse.setofflineFriendCountry(data);
        }
        else if ("offola".equals(preTag)) {
            parse.setofflineAttentionFlag(data);
        }
        else if ("offptd".equals(preTag)) {
            parse.setOffptd(data);
        }
        else if ("offpn".equals(preTag)) {
            parse.setOffpn(data);
        }
        else if ("shlsex".equals(preTag)) {
            parse.setshareLocationSex(data);
        }
        else if ("shlcci".equals(preTag)) {
            parse.setshareLocationCountryCodeId(data);
        }
        else if ("shlc".equals(preTag)) {
            parse.setshareLocationCode(data);
        }
        else if ("shlcnc".equals(preTag)) {
            parse.setshareLocationCnCountry(data);
        }
        else if ("shlenc".equals(preTag)) {
            parse.setshareLocationCountry(data);
        }
        else if ("offlut".equals(preTag)) {
            parse.setofflineUpdateTime(data);
        }
        else if ("onflut".equals(preTag)) {
            parse.setonlineUpdateTime(data);
        }

            // First login
        else if ("ifl".equals(preTag)) {
            // Text inside the ifl container is stored on the record that the same start tag
            // opened.
            parse.setFirstLogin(data);
        }

            // Get new friends list
        else if ("gflt".equals(preTag)) {
            // The gflt element's own text is stored as the fresh time on the record it opened.
            parse.setFreshTime(data);
        }

            // manager user
        else if ("mtulist".equals(preTag)) {
            // Clears the shared buffer first so it holds only the latest mtulist text, whole even
            // when that text is split across calls.
            mulist.setLength(0);
            // Outside this branch, mulist is neither cleared nor replaced, so readers see the last
            // mtulist value from any document.
            mulist.append(data);
            parse.setMtulist(data);
        }

            // Get the online friends in the background
        else if ("onftn".equals(preTag)) {
            parse.setOnftn(data);
        }
        else if ("onfotn".equals(preTag)) {
            parse.setOnfotn(data);
        }
        else if ("onfbtl".equals(preTag)) {
            parse.setOnfbtl(data);
        }

        else if ("offtn".equals(preTag)) {
            parse.setOfftn(data);
        }
        else if ("offotn".equals(preTag)) {
            parse.setOffotn(data);
        }
        else if ("offbtl".equals(preTag)) {
            parse.setOffbtl(data);
        }

            // Tasks
        else if ("ttu".equals(preTag)) {  // Instant request task  task - target user
            parse.setTtu(data);			  // t - task
        }
        else if ("tid".equals(preTag)) {
            parse.setTid(data);
        }
        else if ("tlat".equals(preTag)) {
            parse.setTlat(data);
        }
        else if ("tlng".equals(preTag)) {
            parse.setTlng(data);
        }
        else if ("tolat".equals(preTag)) {
            parse.setTolat(data);
        }
        else if ("tolng".equals(preTag)) {
            parse.setTolng(data);
        }
        else if ("tlut".equals(preTag)) {
            parse.setTlut(data);
        }
        else if ("tolst".equals(preTag)) {
            parse.setTolst(data);
        }
        else if ("tst".equals(preTag)) {
            parse.setTst(data);
        }
        else if ("turl".equals(preTag)) {
            parse.setTurl(data);
        }
        else if ("tct".equals(preTag)) {
            parse.setTct(data);
        }

            // Server heartbeat
        else if ("ihck".equals(preTag)) {
            // The heartbeat element's own text is stored on the record opened by its start tag.
            parse.setIhck(data);
        }
    }
}
