/*
 * Reads an XML document with SAX and passes attribute values to a HyperlinkProcessor, once for
 * each distinct value. A value is passed when an EM-dtdExt definition marks the attribute as a
 * hyperlink and the element's channels are selected by the configured channel list. The
 * constructor parses that list into the root frames of two linked stacks and a map of related
 * channels. startElement pushes a frame onto the element-name, desired and channel stacks, narrows
 * the frames from any channel attribute, then tests the attribute; endElement pops all three. A
 * processing instruction loads or refreshes the definition through the MethodeHyperlinks cache, so
 * links met before it are not reported.
 */
package com.evmefen.wa.util;

import com.evmefen.eom.EomEntityResolver;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reports the hyperlink attributes declared by the
 * EM-dtdExt extension of the parsed document, filtered by channel.
 */
public class HyperlinksParser extends DefaultHandler {

	private static final Logger log = Logger.getLogger(HyperlinksParser.class);
	
    /**
     * Null when the constructor got no base URI; the EM-dtdExt location is then used unresolved.
     */
    MethodeURL baseURI; // used only for getting EmDtdExt
    String channels;
    String channelType;
    
    /**
     * Attribute values already handed to the processor; a repeated value is skipped for the rest
     * of this instance's life, since parse never clears it.
     */
    HashSet visitedURLs = new HashSet();
    /**
     * Maps each configured channel to a StrStack of the channels configured after it in the same
     * entry, e.g. "P/A/B" gives "P" to [P/B, P/A], "P/A" to [P/B] and "P/B" to null; negating a
     * channel also drops these.
     */
    HashMap chToDescendents = new HashMap();
    
    /**
     * One frame per open element plus a root; a new frame shares its parent's set and updateStacks
     * assigns new sets instead of mutating, so popping restores the parent's selection.
     */
    Stack desiredStack;
    Stack chanStack;
    StrStack elementNameStack;
    
    /**
     * Reused for every element path and cleared before each use.
     */
    StringBuffer epathsb = new StringBuffer();
    
    /**
     * Null until an EM-dtdExt instruction loads it; while null, no attribute is tested.
     */
    EmDtdExt dtx;
    boolean checkDtxTimeStamp;

	EomDb db;
	HyperlinkProcessor hyperlinkProcessor;

	HyperlinksParser (
		URI baseURI, 
		String channels,
		String channelType,
		HyperlinkProcessor hyperlinkProcessor,
		EomDb db
	) {
		this.channels = channels;
		this.channelType = channelType;
    	this.baseURI = null;
        if (baseURI != null) {
        	this.baseURI = new MethodeURL(baseURI);
        }
        this.hyperlinkProcessor = hyperlinkProcessor;

		buildStacks(channels);
        this.db = db;
	}
    
    public void setCheckDtxTimestamp(boolean checkDtxTimeStamp) {
    	this.checkDtxTimeStamp = checkDtxTimeStamp;
    }
    
    void parse(byte buf[]) {
        try {
            // External DTDs and entities are switched off so parsing uses only the given bytes;
            // any failure is logged and swallowed, leaving callers only the processor calls
            // already made.
            XMLReader xr = (XMLReader)Class.forName("org.apache.xerces.parsers.SAXParser").newInstance();
            xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(this);

            xr.parse(new InputSource(new ByteArrayInputStream(buf)));

        } catch(Exception ex) {
        	log.error("parse ("+(baseURI!=null?baseURI.toString():"null")+"): ", ex);
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
    	if (target.equals("EM-dtdExt")) {
    		try {
	    		MethodeURL u = new MethodeURL(data);
	    		if (baseURI != null) {
	    			u = new MethodeURL(u.resolve(baseURI));
	    		}
	    		String path = u.getPath();

	    		// The cache is keyed by path; with timestamp checking on, an existing entry is
	    		// still compared with the stored object's modification time, and only a missing or
	    		// expired entry is reloaded.
	    		dtx = MethodeHyperlinks.getEmDtxExt(path);
	    		if (dtx == null || checkDtxTimeStamp) {
	    			
	    			EomDbObject o = new EomDbObject(db,u);
	    			if (o.isValid()) {
	    				long lastModified = o.getEomObject().get_modification_time();
	    				if (dtx == null || MethodeHyperlinks.isExpired(path, lastModified)) {
				    		dtx = MethodeHyperlinks.addEmDtdExt(
				    			path,
				    			lastModified,
				    			new InputSource(new ByteArrayInputStream(o.readContent())),
								new EomEntityResolver(db)
							);
	    				}
	    			}
	    		}

	    		if (dtx == null) {
		    		log.error("dtx file not found: " + data);
	    		}
	    		
    		} catch (Exception ex) {
        		log.error("processingInstruction: ", ex);
    		}
		}
	}

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
    throws SAXException {

    	// Frames are pushed before any test, so endElement always pops exactly one of each and the
    	// stacks stay balanced.
    	elementNameStack = new StrStack(elementNameStack, qName);

        desiredStack = new Stack(desiredStack, desiredStack.channels);
        chanStack = new Stack(chanStack, chanStack.channels);
    	String chan;
        // With no configured channel list, channel attributes are ignored, the root sets {""}
        // stay, and every marked link passes.
        if (channels != null
	        && (chan = atts.getValue("channel")) != null 
	        && chan.length() > 0
        ) {
    		updateStacks(chan);
        }
        String v;
        String a = null;
        if (dtx != null && (a = dtx.getAttributeName(namespaceURI, localName, channelType)) != null 
	        && (v = atts.getValue(a)) != null
	        && (v = v.trim()).length() > 0
	        && !visitedURLs.contains(v)
        ) {
        	Iterator it = chanStack.channels.iterator();
        	while (it.hasNext()) {
				if (desiredStack.channels.contains(it.next())) {
					// Desired Attribute Value
		        	visitedURLs.add(v);

		        	epathsb.setLength(0);
		        	String epath = elementNameStack.getPath(epathsb).toString();
					try {
						hyperlinkProcessor.processHyperlink(
							v,
							epath,
							namespaceURI, localName, qName,
							atts
						);
					} catch(Exception ex) {
						// Wrapped so it can leave the SAX callback; parse then logs it.
						throw new SAXException(ex);
					}
					break;
				}
			}
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

    	elementNameStack = elementNameStack.next;

        desiredStack = desiredStack.next;
        chanStack = chanStack.next;
    }
    
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Any external entity resolves to empty content, keeping only its system id.
        InputSource is = new InputSource(new ByteArrayInputStream(new byte[0]));
        is.setSystemId(systemId);
        return is;
    }


    void buildStacks(String desiredChannels) {

    	// Both roots hold "", so elements outside any channel attribute match.
    	desiredStack = new Stack(null, new HashSet());
    	chanStack = new Stack(null, new HashSet());
    	chanStack.channels.add("");

    	HashSet desired = desiredStack.channels;
    	desired.add(""); // desired element (i.e. no channel constraint)
    	
    	if (desiredChannels != null && (desiredChannels = desiredChannels.trim()).length() > 0) {
		    StringTokenizer stc = new StringTokenizer(desiredChannels, ",");
		    while (stc.hasMoreTokens()) {
		    	String tc = stc.nextToken().trim();
		    	if (tc.length() > 0) {
		    		
		    		StrStackStack strss = null;

		    		StringTokenizer st = new StringTokenizer(tc, "/");
		    		if (st.hasMoreTokens()) {

		    			// Only the first segment is the product; each later segment is joined to
		    			// it alone, so "P/A/B" yields "P/A" and "P/B", not "P/A/B".
		    			String product = st.nextToken();
		    			strss = new StrStackStack(null, product, null);

		    			if (st.hasMoreTokens()) {
		    				String parent = product;
		    				product += '/';
		    				do {

		    					String t = product + st.nextToken();
		    					
		    					// desired
		    					desired.add(t); 

			    				// all parent
		    					for (StrStackStack ss = strss; ss != null; ss = ss.next) {
		    						// Pushes t onto the list of every earlier entry, building the
		    						// chToDescendents lists.
		    						ss.strStack = new StrStack(ss.strStack, t);
		    					}

		    					// add the current as parent
		    					strss = new StrStackStack(strss, t, null);
		    				
		    				} while (st.hasMoreTokens());
		    				
		    			} else {
		    				// product+"/*"
		    				desired.add(product+"/*");
		    			}

		    			for (StrStackStack ss = strss; ss != null; ss = ss.next) {
		    				chToDescendents.put(ss.parent, ss.strStack);
		    			}
		    		}

		    	}
		    }
	    }
    }
    
    
    /**
     * Replaces the top frames' sets from a comma list such as "P/A,!Q"; positive entries form a
     * fresh channel set, and negated ones remove the entry, its product wildcard and its
     * chToDescendents list from a clone of the inherited desired set.
     */
    void updateStacks(String channels) {

    	HashSet chanset = null;
    	HashSet desiredset = null;

    	
		StringTokenizer stc = new StringTokenizer(channels, ",");
		while (stc.hasMoreTokens()) {

			String tc = stc.nextToken().trim();
			boolean positive = true;
			if (tc.length() > 0) {
	
				// a leading '!' excludes the channel
				if (tc.charAt(0) == '!') {
					positive = false;
					tc = tc.substring(1);
				}
				
				int pos;
				String product;
				String edition;
				if ((pos = tc.indexOf('/')) >= 0) {

					product = tc.substring(0, pos);
					// An entry such as "/X", with an empty product, is ignored.
					if (product.length() == 0) {
						continue;
					}

					edition = tc.substring(pos+1);
					// "P/" is treated like "P".
					if (edition.length() == 0) {
						edition = null;
						tc = product;
					}
				} else {
					product = tc;
					edition = null;
				}

				if (positive) {
					if (chanset == null) {
						chanset = new HashSet();
					}
					chanset.add(product+"/*");
					chanset.add(tc);
				} else {
					if (desiredset == null) {
						desiredset = (HashSet)desiredStack.channels.clone();
					}
					desiredset.remove(product+"/*");
					desiredset.remove(tc);

					for (StrStack ss = (StrStack)chToDescendents.get(tc); ss != null; ss = ss.next) {
						desiredset.remove(ss.str);
					}
				}
			}
		}

		if (chanset != null) {
			// Positive entries replace the inherited channels rather than adding to them, so "" is
			// lost and only a desired channel can match.
			chanStack.channels = chanset;
		}
		
		if (desiredset != null) {
			//if there is no longer a desired, set to empty set
			if (desiredset.size() == 1) {
				desiredset.clear();
			}
			desiredStack.channels = desiredset;
		}
    }

    private static class Stack {
        Stack next;
        HashSet channels;
        
        Stack(Stack next, HashSet channels) {
            this.next = next;
            this.channels = channels;
        }
    }
        
    private static class Chan {
        String name;
        boolean selectable;
    }
        

    private static class StrStack {
        StrStack next;
        String str;
        StrStack(StrStack next, String str) {
            this.next = next;
            this.str = str;
        }
        
        /**
         * @param sb : StringBuffer
         * @return StringBuffer
         */
    	StringBuffer getPath(StringBuffer sb) {
        	// Recurses to the root first so names come out outermost first, e.g. "/doc/body/a".
        	if (next != null) {
				next.getPath(sb);
        	}
        	sb.append('/').append(str);
        	return sb;
        }
    }

    private static class StrStackStack {
        StrStackStack next;
        String parent;
        StrStack strStack;
        StrStackStack(StrStackStack next, String parent, StrStack strStack) {
            this.next = next;
            this.parent = parent;
            this.strStack = strStack;
        }
    }
}
