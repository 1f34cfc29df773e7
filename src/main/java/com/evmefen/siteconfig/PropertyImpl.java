package com.evmefen.siteconfig;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A PropertyImpl is a tree node. Its attributes can be examined with the {@link #getAttributes}
 * methods and its children can be examined with the {@link #getProperties} and {@link #getText}
 * methods.
 */

public class PropertyImpl implements Property, WorkFolder {
    static final Logger log = Logger.getLogger("PropertyImpl");

    /**
     * Set only by the four-argument constructor. Nodes built by the parser leave it null, so the
     * inheritance lookups ignore their 'catalog' attribute.
     */
    SiteConfig siteConfig;
    String name;
    PropertyImpl[] workFolders;
    
    /**
     * Returns the value of an attribute.
     * Expect null if there is no such attribute.
     */
    public String getAttribute(String attName) { return (String)attmap.get(attName); }

    /**
     * Returns the list of attributes of this Property.
     */
    public Map getAttributes() { return attmap; }

    /**
     * Get last property matching given name.
     */
    public Property getProperty(String propertyName) {
        Ln ln;
        if ((ln = (Ln)nameToLast.get(propertyName)) != null)
            return (Property)ln.obj;
        return null;
    }

    /**
     * Get all properties matching given name.
     */
    public Property[] getProperties(String propertyName) {
        int n = 0;
        PropertyImpl last = null;
        Ln ln;
        if ((ln = (Ln)nameToLast.get(propertyName)) != null)
            last = (PropertyImpl)ln.obj;

        // Each node links back to the previous sibling with the same name, so counting the chain
        // from the last one gives the number of matches. No match gives an empty array.
        for (PropertyImpl prev = last; prev != null; prev = prev.prev)
            ++n;

        Property[] result = new Property[n];
        // Filled from the end because the chain runs backwards, which leaves the result in
        // document order.
        for (int j = n - 1; j >= 0; --j) {
            result[j] = last;
            last = last.prev;
        }
        return result;
    }

    /**
     * Returns a list of all sub-properties.
     */
    public Property[] getProperties() {
        // childrenCount counts only child properties, not text runs, so the array holds exactly
        // the PropertyImpl children.
        Property[] a = new Property[childrenCount];
        int jo = 0;

        for (Ln ln = children.first; ln != null; ln = ln.next) {
            if (ln.obj instanceof PropertyImpl)
                a[jo++] = (PropertyImpl)ln.obj;
        }
        return a;
    }

    /**
     * Returns the text contained in the property. Expect null if the property does not
     * contain any text.
     */
    public String getText() {
        Ln ln;
        // Text runs are indexed under the null key and only the last run is returned. For text
        // before and after a child, only the text after it comes back.
        if ((ln = (Ln)nameToLast.get(null)) != null)
            return (String)ln.obj;
        return null;
    }

    public Property getParent() {
        return parent;
    }

    /**
     * Serialises attributes, if any, and appends them to the specified {@link StringBuffer}.
     * The delimiter char should be a quote or an apostrophe.
     */
    public StringBuffer serialiseAttributes(StringBuffer sb, char quoteChar) {
        // Attributes come out in HashMap iteration order, not in the order they had in the source.
        Iterator it = attmap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            sb.append(' ');
            sb.append(entry.getKey());
            sb.append('='); sb.append(quoteChar);
            Xml.appendXmlAttributeValue(sb, entry.getValue().toString(), quoteChar);
            sb.append(quoteChar);
        }
        return sb;
    }

    protected Map attmap = new HashMap();
    protected Ll children = new Ll();
    protected int childrenCount;
    /**
     * Maps a child name to the list node of the last child with that name, and null to the last
     * text run. The prev links lead to the earlier ones.
     */
    protected Map nameToLast = new HashMap();
    protected PropertyImpl parent;
    protected PropertyImpl prev; //  private linked list, previous element with same name, parent == prev.parent

    public PropertyImpl() {}

    /**
     * Constructs a new empty property.
     */
    public PropertyImpl(String name, PropertyImpl parent, Attributes atts) {
        this(null, name, parent, atts);
    }


    /**
     * Constructs a new empty property.
     */
    public PropertyImpl(SiteConfig siteConfig, String name, PropertyImpl parent, Attributes atts) {
        this.siteConfig = siteConfig;
        this.name = name;
        this.parent = parent;

        if (atts != null) {
            int n = atts.getLength();
            for (int j = 0; j < n; ++j) {
                attmap.put(atts.getQName(j), atts.getValue(j));
            }
        }
    }

    public PropertyImpl getParentImpl() {
        return parent;
    }

    /**
     * Returns the name of the current property.
     */
    public String getName() { return name; }

    /**
     * Adds text as a child. Text following another text child is appended to it.
     */
    public void addText(String txt) {
        // Adjacent text is merged into one run, so the null entry in nameToLast keeps pointing at
        // the same list node.
        if (children.last != null && children.last.obj instanceof String) {
            children.last.obj = ((String)children.last.obj) + txt;
        }
        else {
            children.add(new Ln(txt));
            nameToLast.put(null, children.last);
        }
    }

    /**
     * Adds a child property.
     */
    public void addProperty(PropertyImpl prop) {
        ++childrenCount;
        children.add(new Ln(prop));
        Ln prevLn;
        // Must run before nameToLast is updated, or prop would link to itself. The parent is not
        // set here; it comes from the constructor.
        if ((prevLn = (Ln)nameToLast.get(prop.name)) != null) {
            prop.prev = (PropertyImpl)prevLn.obj;
        }
        nameToLast.put(prop.name, children.last);
    }

    /**
     * Replace a child property with another.
     */
    public void replaceProperty(PropertyImpl newProp, PropertyImpl oldProp) {
        Ln lastln;
        // Only same-name replacement is done, because the prev chain and nameToLast entry are kept
        // per name. Otherwise nothing changes.
        if (!newProp.name.equals(oldProp.name) || (lastln = (Ln)nameToLast.get(oldProp.name)) == null)
            return;

        Ln newln = new Ln(newProp);
        for (Ln ln = children.first; ln != null; ln = ln.next) {
            // Matched by identity. If oldProp is not a child of this node, the tree is left
            // unchanged.
            if (ln.obj == oldProp) {
                children.replace(newln, ln);
                PropertyImpl prev;
                // oldProp is not the last of its name, so find the sibling whose prev points at it
                // and relink that sibling to newProp.
                if ((prev = (PropertyImpl)lastln.obj) != oldProp) {
                    for (PropertyImpl p = prev.prev; p != null; p = p.prev) {
                        if (p == oldProp) {
                            prev.prev = newProp;
                            newProp.prev = oldProp.prev;
                            break;
                        }
                        prev = p;
                    }
                }
                else {
                    // oldProp was the last of its name, so newProp takes over its nameToLast
                    // entry.
                    newProp.prev = prev.prev;
                    nameToLast.put(newProp.name, newln);
                }
                oldProp.prev = null;
                oldProp.parent = null;
                newProp.parent = this;
                return;
            }
        }
    }

    protected void getNamePath(String propname, StringBuffer sb) {
        // Climbs only while the parent has the same element name, joining their 'name' attributes.
        // Nested folders named "a" and "b" give "/a/b". A missing attribute appends "null".
        if (parent != null && propname.equals(parent.getName())) {
            parent.getNamePath(propname, sb);
        }
        sb.append('/');
        sb.append(attmap.get("name"));
    }

    public String getNamePath() {
        String propname;
        if ((propname = getName()) != null) {
            StringBuffer sb = new StringBuffer();
            getNamePath(propname, sb);
            return sb.toString();
        }
        return "";
    }

    public String getDir() {
        return (String)attmap.get("dir");
    }

    /**
     * Returns the value of the first sub-property 'propertyName', climbing up the tree if necessary.
     */
    public Property getInheritedProperty(String propertyName) {
        Property prop;
        String catn;

        if ((prop = getProperty(propertyName)) != null) {
            log.debug("@== property: " + propertyName + " found on worfolder: " + getNamePath());
            return prop;
        }
        // Lookup order is the node's own child, then the catalog named by its 'catalog' attribute,
        // then the parent, recursively up to the root.
        if ((catn = getAttribute("catalog")) != null) {
            if (siteConfig != null) {
                if ((prop = siteConfig.getCatalog(catn)) != null && (prop = prop.getProperty(propertyName)) != null) {
                    log.debug("@== property: " + propertyName + " found on catalog: " + catn);
                    return prop;
                }
            }
        }
        if (parent != null)
            return parent.getInheritedProperty(propertyName);
        return null;
    }

    /**
     * Returns the named sub-property of this property and of each ancestor, from this one
     * upwards, stopping after one whose attribute 'inherit' is "none".
     */
    public Property[] getAllInheritedProperties(String propertyName) {
        List l = new ArrayList();
        PropertyImpl p = this;
        Property prop;
        do {
            // At each level a direct child wins over the catalog entry. Either one carrying
            // inherit="none" is added and then stops the climb.
            if ((prop = p.getProperty(propertyName)) != null)
                l.add(prop);
            else
            {
                String catn;
                if ((catn = p.getAttribute("catalog")) != null) {
                    if (p.siteConfig != null) {
                        if ((prop = p.siteConfig.getCatalog(catn)) != null && (prop = prop.getProperty(propertyName)) != null)
                            l.add(prop);
                    }
                }
            }
        } while ((prop == null || !"none".equals(prop.getAttribute("inherit"))) && (p = p.parent) != null);
        return (Property[])l.toArray(new Property[l.size()]);
    }

    /**
     * Constructs a Property tree given the path node in the eom-database.
     */
    public static PropertyImpl load(String path, EomDb db) throws Exception {
        EomEntityResolver er = new EomEntityResolver(db, true);
        byte[] buf = db.getContentByPath(path);
        // Empty content is reported as an error rather than parsed as an empty document.
        if (buf == null || buf.length <= 0)
            throw new Exception("no content");
        InputSource is = new InputSource(new ByteArrayInputStream(buf));
        // The system id lets the entity resolver and the parse error messages refer to the
        // database path.
        is.setSystemId(path);
        return load(is, er);
    }

    /**
     * Constructs a Property tree by parsing the given input source.
     */
    public static PropertyImpl load(InputSource is, EntityResolver er) throws Exception {
        ContentH h = new ContentH();
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // If no reader is created, nothing is parsed and null is returned.
        if (xr != null) {
            xr.setContentHandler(h);
            xr.setErrorHandler(h);
            if (er != null)
                xr.setEntityResolver(er);
            xr.parse(is);
        }
        return h.prop;
    }

    /**
     * Constructs a {@link com.evmefen.siteconfig.Property}
     * tree by piling up new nodes while the XML file is parsed.
     */
    static class ContentH extends DefaultHandler implements ErrorHandler {
        /**
         * Number of open elements; 0 means the next element is the root.
         */
        int depth;
        StringBuffer sb = new StringBuffer();
        PropertyImpl prop;

        /**
         * Collects characters. These are added as text to the current property when a new
         * element begins or an enclosing element ends.
         */
        public void characters(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        /**
         * Creates a new property from the specified attributes and adds it to current property
         * children, if any.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            try {
                // Text gathered since the last tag belongs to the current property and must be
                // flushed before descending. Whitespace-only text is dropped.
                String txt = sb.toString().trim();
                if (txt.length() == 0)
                    txt = null;
                sb.setLength(0);

                if (depth > 0) { // going down the tree
                    if (txt != null) {
                        prop.addText(txt);
                    }
                    // The new node becomes current. Its parent pointer was set by the constructor,
                    // so endElement can climb back.
                    prop.addProperty(prop = new PropertyImpl(qName, prop, atts));
                }
                else { // first node, initialise the tree
                    prop = new PropertyImpl(qName, prop, atts);
                }
            }
            catch (Exception ex) {
                log.error("startElement: ", ex);
            }
            // Incremented outside the try, so depth stays matched with endElement even if building
            // the node failed.
            ++depth;
        }

        /**
         * Goes up the tree by one level; adds text to current property if any. Does not create
         * any new node.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            --depth;
            try {
                // The root is never left, so prop still holds it when parsing ends. Text in the
                // root after its last child is not stored.
                if (depth > 0) { // going up the tree
                    String txt = sb.toString().trim();
                    if (txt.length() == 0)
                        txt = null;
                    sb.setLength(0);

                    if (txt != null) {
                        prop.addText(txt);
                    }
                    prop = prop.getParentImpl();
                }
            }
            catch (Exception ex) {
                log.error("endElement: ", ex);
            }
        }

        public void warning(SAXParseException ex) throws SAXException
        {
            // Warnings are logged only when debug logging is on.
            if (log.isDebugEnabled()) {
                log.warn(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
            }
        }

        public void error(SAXParseException ex) throws SAXException
        {
            // Recoverable errors are only logged and parsing goes on. Fatal errors abort load by
            // throwing.
            log.error(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }

        public void fatalError(SAXParseException ex) throws SAXException
        {
            throw new SAXException(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }
    }

    /**
     * Children are written in document order. Text runs are escaped through Xml and attribute
     * values are quoted with double quotes.
     */
    public StringBuffer serialise(StringBuffer sb) {
        sb.append('<'); sb.append(name);
        serialiseAttributes(sb, '"');
        sb.append('>');
        for (Ln ln = children.first; ln != null; ln = ln.next) {
            if (ln.obj instanceof PropertyImpl)
                ((PropertyImpl)ln.obj).serialise(sb);
            else if (ln.obj instanceof String)
                Xml.appendXmlText(sb, (String)ln.obj);
        }
        sb.append("</");
        sb.append(name);
        sb.append('>');
        return sb;
    }

    /**
     * Sets the specified attribute to the specified value. Expect the old value, if any, to be
     * replaced.
     */
    public void setAttribute(String name, String value) {
        attmap.put(name, value);
    }

    public XPath createJaxenXPath(String xpath) throws JaxenException {
        return new BaseXPath(xpath, new PropertyNavigator());
    }

    public static XPath createJaxenXPathImpl(String xpath) throws JaxenException {
        return new BaseXPath(xpath, new PropertyNavigator());
    }
}
