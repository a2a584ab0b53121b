package com.GalbeBex;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for meeting data. Each meet and address_component element becomes one Parse, filled from
 * the leaves named in characters.
 */
public class parseShare extends DefaultHandler
{
    private List<Parse> parses = null;
    private Parse parse;
    private String preTag;//作用是记录解析时的上一个节点名称
    private StringBuilder text = new StringBuilder();// the text of the current element so far

    public List<Parse> getParsedData()
    {
        return parses;
    }

    @Override
    public void startDocument() throws SAXException {
        parses = new ArrayList<Parse>();
    }

    @Override
    public void endDocument() throws SAXException{}

    @Override
    public void startElement(String namespaceURI, String localName,String qName,Attributes atts) throws SAXException
    {
        if ("meet".equals(localName)) {
            parse = new Parse();
        }
        else if ("address_component".equals(localName)) {
            parse = new Parse();
        }

        preTag = localName;
        text.setLength(0);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)throws SAXException
    {
        // A record is added when it closes even if no mapped leaf filled it, so empty entries are
        // possible.
        if ("meet".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }
        else if ("address_component".equals(localName) && parse != null) {
            parses.add(parse);
            parse = null;
        }

        preTag = null;
    }

    /**
     * Leaf text with no open record hits a null parse and throws. Mapped leaves must therefore
     * appear inside meet or address_component. Text delivered over several calls is joined, each
     * call setting the field to the element's text so far.
     */
    @Override
    public void characters(char[] ch, int start, int length)throws SAXException
    {
        String data = text.append(ch, start, length).toString();
        if ("muid".equals(preTag)) {
            parse.setmuid(data);
        }
        else if ("mid".equals(preTag)) {
            parse.setmid(data);
        }
        else if ("memo".equals(preTag)) {
            parse.setmemo(data);
        }
        else if ("mt".equals(preTag)) {
            parse.setmt(data);
        }
        else if ("mlat".equals(preTag)) {
            parse.setmlat(data);
        }
        else if ("mlng".equals(preTag)) {
            parse.setmlng(data);
        }
        else if ("mflist".equals(preTag)) {
            parse.setmflist(data);
        }
    }
}
