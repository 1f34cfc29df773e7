package com.evmefen.eom.tickets;

import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;
import com.evmefen.wa.graph.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * usage tickets factory, parsing tickets from their xml definition.
 * 
 */
public class UsageTicketsFactory extends DefaultHandler {

	/** metadata date format. */
	static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

	static final Logger log = Logger.getLogger ("ticketsfact");

	/**
	 * createDateFormat method.
	 * 
	 * @return the metadata date format.
	 */
	public static DateFormat createDateFormat () {
		SimpleDateFormat df = new SimpleDateFormat (METADATA_DATE_FORMAT);
		// All metadata dates use offset zero; an unknown zone ID would fall back to GMT as well.
		// The pattern is 4+2+2+2+2+2 = 14 digits, the length endElement checks for.
		df.setTimeZone (TimeZone.getTimeZone ("UT"));
		return df;
	}

    /**
     * Create an empty tickets object.
     *
     * @return tickets
     */
    public UsageTickets create () {
    	return new UsageTicketsImpl ();
    }

    /**
     * create method.
     * 
     * @param def definition of the created tickets object.
     * @return the created tickets.
     */
    public UsageTickets create (String def) {
    	return parse (def);
    }

	/**
	 * createTicket method.
	 * 
	 * @return the created ticket.
	 */
	public UsageTicket createTicket () {
		return new UsageTicketImpl ();
	}	//	createTicket

	/**
	 * createTicket method.
	 * 
	 * @return the created ticket.
	 */
	public UsageTicket createTicket (String type) {
		return new UsageTicketImpl (type);
	}	//	createTicket

	/**
	 * UsageTicketsFactory class default constructor.
	 * 
	 */
	public UsageTicketsFactory () {
		// Any failure here leaves xmlReader null, and parse then returns null for every input.
		try {
			dateFormat = createDateFormat ();
	        xmlReader = XMLReaderFactory.createXMLReader ();
	        if (xmlReader != null) {
		        xmlReader.setContentHandler (this);
		        // External entities and the external DTD are switched off. A reader that refuses a
		        // feature is only logged at debug, and the resolver below still answers every
		        // entity with empty input.
		        disableFeature (xmlReader, "http://xml.org/sax/features/external-general-entities");
		        disableFeature (xmlReader, "http://xml.org/sax/features/external-parameter-entities");
		        disableFeature (xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		        xmlReader.setEntityResolver (new EntityResolver () {
		        	public InputSource resolveEntity (String publicId, String systemId) {
		        		return new InputSource (new StringReader (""));
		        	}
		        });
	        }
		}
		catch (Exception ex) {
			log.error ("UsageTicketsFactory: " + ex);
		}
	}	//	UsageTicketsFactory

	/**
	 * disableFeature method.
	 * 
	 * @param reader xml reader.
	 * @param feature name of the feature to switch off.
	 */
	private static void disableFeature (XMLReader reader, String feature) {
		try {
			reader.setFeature (feature, false);
		}
		catch (Exception ex) {
			log.debug ("feature not supported: " + feature);
		}
	}	//	disableFeature

	/**
	 * parseDate method.
	 * 
	 * @param string date string.
	 * @return a date.
	 */
	public Date parseDate (String string) {
		if (dateFormat != null) {
			try {
				return dateFormat.parse (string);
			}
			catch (Exception ex) {
				log.error ("parseDate: " + ex);
			}
		}
		return null;
	}	//	parseDate

	/**
	 * formatDate method.
	 * 
	 * @param date given to be converted in string.
	 * @return date string.
	 */
	public String formatDate (Date date) {
		if (dateFormat != null) {
			if (date == null) {
				date = new Date ();
			}
			return dateFormat.format (date);
		}
		return null;
	}	//	formatDate

	/**
	 * getDateFormat method.
	 * 
	 * @return the used metadata date format.
	 */
	public DateFormat getDateFormat () {
		return dateFormat;
	}	//	getDateFormat

	//
    // object
    //

	StringBuffer sb = new StringBuffer ();
	/**
	 * These fields hold parse state and share one SimpleDateFormat, so one factory must not parse
	 * two documents at once.
	 */
	UsageTicketImpl ticket;
	UsageTicketsImpl tickets;
	TreeNode treeNode;
	/**
	 * state is the element depth: 1 inside the root, 2 inside a ticket, 3 and more inside its dt
	 * content.
	 */
	int state;
	DateFormat dateFormat;
    XMLReader xmlReader;
    int errors;

	protected UsageTickets parse (String def) {
	    errors = 0;
	    if (xmlReader != null) {
			state = 0;
			tickets = new UsageTicketsImpl ();
			try {
			    // A null or empty def gives an empty container, not null.
			    if (def != null && def.length () > 0) {
					// Each char is written as one ISO-8859-1 byte and the parser decodes the bytes
					// itself, so def is expected in the form getDataXMLString returns. Chars above
					// U+00FF become '?'.
					xmlReader.parse (new InputSource (new ByteArrayInputStream (def.getBytes ("ISO-8859-1"))));
					if (0 != errors) {
					    log.debug ("usage tickets parsed with error(s): " + def);
					}
			    }
			}
			catch (Exception ex) {
			    // Only a thrown exception returns null. Bad ids or dates are counted in errors,
			    // and the ticket is kept.
			    log.error ("parse:", ex);
			    log.debug ("usage tickets: " + def);
			    return null;
			}
			return tickets;
	    }
	    return null;
	}

	//
	// sax parser callbacks.
	//

	/**
	 * startElement method.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement (String ns, String localName, String raw, Attributes att) {
		// Any element directly under the root starts a new ticket, whatever its name.
		if (state == 1) {
			ticket = new UsageTicketImpl ();
		}
		else if (state == 2 && raw.equals ("dt")) {
			if (ticket != null) {
				treeNode = ticket.data;
			}
		}
		else if (state > 2) {
			// Text before a child start tag is dropped, since sb is reset below.
			String s = sb.toString ().trim ();
			if (s.length () > 0) {
				log.warn ("mixed mode not supported");
			}
			Ll attributes = null;
			int n = att.getLength ();
			if (n > 0) {
				attributes = new Ll ();
				for (int j = 0; j < n; j++) {
					attributes.add (new Ln (new Attribute (att.getQName (j), att.getValue (j))));
				}
			}
			// The new node becomes current; endElement steps back to its parent.
			treeNode = new TreeNode (new TicketNode (raw, attributes), treeNode);
		}
		sb.setLength (0);
		state ++;
	}	//	startElement

	/**
	 * endElement method.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement (String ns, String localName, String raw) {
		state --;
		String s = sb.toString ().trim ();
		if (state == 2 && raw.equals ("id")) {
			if (ticket != null) {
			    try {
    				// Parsed as long and cast, so out-of-range ids wrap: 4294967297 becomes 1.
    				ticket.id = (int) Long.parseLong (s);
			    }
			    catch (NumberFormatException ex) {
			        errors ++;
			        log.error ("invalid ticket id: " + s);
			    }
			}
		}
		else if (state == 2 && raw.equals ("tp")) {
			if (ticket != null) {
				ticket.type = s;
			}
		}
		else if (state == 2 && raw.equals ("c")) {
			if (ticket != null) {
				ticket.creator = s;
			}
		}
		else if (state == 2 && raw.equals ("cd")) {
		    //  date is 14 chars.
			if (s.length ()	== 14) {
				try {
 					ticket.created = dateFormat.parse (s);
				}
				catch (Exception ex) {
			        errors ++;
					log.error ("dateFormat.parse: " + ex);
				}
			}
		}
		else if (state == 2 && raw.equals ("dt")) {
			treeNode = null;
		}
		else if (state > 2) {
			// Whitespace-only text leaves the value null.
			if (s.length () > 0 &&
				treeNode != null) {
				((TicketNode) treeNode.obj).value = s;
			}
			if (treeNode != null) {
				treeNode = treeNode.parent;
			}
		}
		else if (state == 1) {
			if (ticket != null) {
				// Tickets are added at their end tag, in document order.
				tickets.add (ticket);
			}
			ticket = null;
		}
		else if (state == 0) {
		}
		sb.setLength (0);
	}	//	endElement

	/**
	 * characters method.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters (char ch[], int start, int length) {
		sb.append (ch, start, length);
	}	//	characters

}	//	UsageTicketsFactory
