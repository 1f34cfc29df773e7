/*
 * Builds a mail or alert message from the XML string carried in an event's extra data. The
 * constructor parses that string with SAX, and the inner handler fills the public fields as
 * elements close, tracking nesting depth to tell direct children of the root from deeper ones.
 * When the root element closes, the handler turns the collected recipient lists into arrays and
 * replaces missing fields with defaults. Parse errors are printed to standard error and leave the
 * message partly filled.
 */
package com.evmefen.eom.events;

import EMEC.ext_event;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class EomMailMessage
{
    private static final byte LL = 0;
    private static final boolean LOG = LL >= 1;
    private static final boolean TRACE = LL >= 2;

    private static final Logger log = null;

    /**
     * Defaults (empty strings and arrays, current time) are applied only when the root element
     * closes; if parsing stops earlier, unset fields remain null.
     */
    public boolean isAlert;
    public String from;
    public String[] to;
    public String[] tog;
    public String subject;
    public String text;
    public Date dateTime;

    public EomMailMessage(ext_event event) {
        try {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            if (xr != null) {
                try {
                    // External entities and external DTD loading are turned off, and parsers that
                    // reject these feature names are used as they are.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (SAXException ex) {
                    // parser does not support these features
                }
                MailMessageContentH h = new MailMessageContentH();
                xr.setContentHandler(h);
                xr.setErrorHandler(h);
                // The string is turned into ISO-8859-1 bytes before parsing, so characters outside
                // that charset are not preserved.
                xr.parse(new InputSource(new ByteArrayInputStream(event.extra_data.extract_string().getBytes("ISO-8859-1"))));
            }
        }
        catch (Throwable ex) {
            System.err.println(ex);
        }
    }
    class MailMessageContentH extends DefaultHandler {
        ArrayList toAL = new ArrayList();
        ArrayList togAL = new ArrayList();
        /**
         * st is the depth of open elements; inside endElement, after decrementing, 1 means a child
         * of the root, 2 a grandchild and 0 the root itself.
         */
        int st;	// status: 0=root, 1=mailmessage, 2=target
        StringBuffer sb = new StringBuffer();

        public MailMessageContentH() {
            st = 0;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)  {
            // Text is reset at every element boundary, so each field receives only the text since
            // the last tag.
            sb.setLength(0);
            if (st == 1 && qName.equals("source")) {
            }
            st++;
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // For root/title the depth drops from 2 to 1 here, so title is matched as a child of
            // the root; user and group are matched one level deeper.
            st--;
            if (st == 1 && qName.equals("source"))
                from = sb.toString().trim();
            else if (st == 2 && qName.equals("user"))
                toAL.add(sb.toString().trim());
            else if (st == 2 && qName.equals("group"))
                togAL.add(sb.toString().trim());
            else if (st == 1 && qName.equals("title"))
                subject = sb.toString().trim();
            else if (st == 1 && qName.equals("text"))
                text = sb.toString().trim();
            else if (st == 1 && qName.equals("datetime"))
                try {dateTime = new Date(Long.parseLong(sb.toString().trim()) * 1000L);} catch (Exception ex) {}
            else if (st == 0){
                // The root's name alone decides isAlert: only a root named alert sets it.
                isAlert = qName.equals("alert");
                if (toAL.size() > 0) {
                    // Arrays are created only for non-empty lists; empty ones get zero-length
                    // arrays below.
                    toAL.toArray(to = new String[toAL.size()]);
                }
                toAL = null;
                if (togAL.size() > 0) {
                    togAL.toArray(tog = new String[togAL.size()]);
                }
                togAL = null;
                if (from == null)
                    from = "";
                if (to == null)
                    to = new String[0];
                if (tog == null)
                    tog = new String[0];
                if (subject == null)
                    subject = "";
                if (text == null)
                    text = "";
                if (dateTime == null)
                    dateTime = new Date();
            }
            sb.setLength(0);
        }

        @Override
        public void warning(SAXParseException ex) throws SAXException {
            System.err.println(" line: " + ex.getLineNumber());
        }

        @Override
        public void error(SAXParseException ex) throws SAXException {
            System.err.println(" line: " + ex.getLineNumber());
        }

        @Override
        public void fatalError(SAXParseException ex) throws SAXException {
            // Warnings and recoverable errors only print the line number and parsing continues;
            // fatal errors end the parse and reach the constructor's catch.
            throw new SAXException(ex + " line: " + ex.getLineNumber());
        }
    }
}
