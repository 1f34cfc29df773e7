/*
 * Builds an in-memory model of a print edition from an EOM object. load reads the object's XML and
 * parses it with SAX into a tree of books, sections and pages, plus id lookup maps and a metadata
 * map. Later calls query the repository's relationships to attach page links to shared Pgl objects
 * and to list print products. load must run first, since every other method reads db, obj, the
 * parsed arrays or the maps it fills. The nested handler tracks element depth and a stack of
 * containers to give each book or section its own item array.
 */
package com.evmefen.print;

import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ReadFormatHelper;
import EOM.RelationshipAdmin;
import EOM._Object;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.wa.util.EomDb;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class PrxEditionImpl implements PrxEdition {

    final static Logger log = Logger.getLogger("prxEditionImpl");

    /**
     * Xerces is requested by class name; createXMLReader throws SAXException when that class
     * cannot be loaded.
     */
    private static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";

    /** View name dall'oggetto PRX (Print Edition) al Pgl. */
    final static String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";

    /** Relationship name dall'oggetto PRX (Print Edition) al Pgl. */
    final static String RN_XSMILE_LINK = "Xsmile::Link";

    /** View name dal Pgl all'oggetto PRX (Print Edition) . */
    final static String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";

    /**
     * Trace di debug
     */
    protected static final boolean TRACE = true;

    /**
     * Set by load; supplies the relationship admin and the entity resolver, so it must be present
     * before any page or product lookup.
     */
    EomDb db;

    /**
     * The edition object whose relationships are listed in loadPagesImpl and getPrintProducts.
     */
    _Object obj;

    /**
     * Given to load, or fetched lazily by getInfo when null.
     */
    ObjectInfo info;

    /**
     * Built from the info system attributes in load; its name is passed to every PglImpl created
     * for a page link.
     */
    ProductInfo productInfo;

    String name;
    String id;
    /**
     * -1 means not yet computed; getStarsNumber replaces it with the parsed value or 0 and keeps
     * that result.
     */
    private int starnum = -1;
    /**
     * Raw "star" attribute of the root element; may be null.
     */
    String star;
    String editionPath;
    /**
     * hrefAux and hrefGrid come from the root element; PrxPageImpl copies them into a page that
     * lacks its own.
     */
    String hrefAux;
    String hrefGrid;
    String hrefPlate;

    /**
     * True only after loadPagesImpl ran with Pgl content loaded; loadPglLinks sets it back to
     * false.
     */
    boolean pglLoaded;

    /**
     * Page id to PrxPageImpl, filled during parsing; a page whose id repeats replaces the earlier
     * entry.
     */
    Map pageMap = new HashMap();

    Map bookMap = new HashMap();

    /**
     * Metadata entry id (from "id" or "idr") to the property of a child element of that entry;
     * with several children, the last one parsed wins. PrxPageImpl.getMetadata reads it by "mref"
     * or page id.
     */
    Map metaMap = new HashMap();

    /**
     * Items collected at the top level, converted when the root element closes.
     */
    PrxBookImpl[] books;

    /**
     * Every page in document order, across all books and sections.
     */
    PrxPageImpl[] pages;

    PrxEditionImpl[] children;

    /**
     * Cached by getPrintProducts; stays null until its first call.
     */
    Prp[] prpArray;

    /**
     * Property node for the root element, holding the whole parsed property tree.
     */
    private PropertyImpl prxProp;

    public PrxEditionImpl() {
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, name "ED" and star "2" give "ED-2"; a null or empty star returns the bare name.
     */
    public String getNameWithStars() {
        if (name != null && star != null && star.length() > 0) {
            return name + '-' + star;
        }
        return name;
    }

    public String getStars() {
        return star;
    }

    /**
     * A non-numeric star such as "x" yields 0, which is cached like a valid value.
     */
    public int getStarsNumber() {
        if (starnum < 0) {
            if (star != null && star.length() > 0) {
                try {
                    starnum = Integer.parseInt(star);
                } catch (NumberFormatException ex) {
                    starnum = 0;
                }
            } else {
                starnum = 0;
            }
        }
        return starnum;
    }

    public String getEditionPath() {
        return editionPath;
    }

    public PrxBook getBook(String id) {
        return (PrxBook) bookMap.get(id);
    }

    public PrxPage getPage(String id) {
        return (PrxPage) pageMap.get(id);
    }

    /**
     * Returns null before parsing and for any index outside the pages array.
     */
    public PrxPage getPageByIndex(int index) {
        if (pages != null && index >= 0 && index < pages.length) {
            return pages[index];
        }
        return null;
    }

    public PrxPage[] getPages() {
        return pages;
    }

    public PrxBook[] getBooks() {
        return books;
    }

    public PrxEdition[] getDerivedEditions() {
        return children;
    }

    /**
     * Runs the print product query on first use and returns the first product in relationship list
     * order, or null when there is none.
     */
    public Prp getPrintProduct() throws Exception {
        if (prpArray == null) {
            getPrintProducts();
        }
        if (prpArray != null && prpArray.length > 0) {
            return prpArray[0];
        }
        return null;
    }

    public EomDb getEomDb() {
        return db;
    }

    public ObjectInfo getInfo() throws Exception {
        if (info == null && obj != null) {
            info = obj.get_object_info();
        }
        return info;
    }

    public _Object getObject() {
        return obj;
    }

    public Property getEditionProperty() {
        return prxProp;
    }

    /**
     * Loads links and Pgl content only when content has not been loaded yet, then returns the
     * pages array whose link fields have been set.
     */
    @Override
    public PrxPage[] getPagesAndLinks() throws Exception {
        if (!pglLoaded) {
            loadPages(true);
        }
        return pages;
    }

    @Override
    public void loadPagesIfNotDone(boolean withLinks) throws Exception {
        if (!pglLoaded) {
            loadPages(withLinks);
        }
    }

    /**
     * Attaches links and initialises each Pgl without loading its content, leaving pglLoaded
     * false.
     */
    @Override
    public void loadPglLinks() throws Exception {
        loadPagesImpl(false, false);
    }

    @Override
    public void loadPages(boolean withLinks) throws Exception {
        loadPagesImpl(true, withLinks);
    }

    /**
     * Lists the edition's page link relationships, decodes each role name into a PrxPageLinkImpl,
     * and attaches it to the parsed page with the matching id.
     */
    protected void loadPagesImpl(boolean withPglContent, boolean withLinks) throws Exception {

        String product = null;
        if (productInfo != null) {
            product = productInfo.getName();
        }
        // Each PglImpl is initialised with this single edition name.
        String[] editions = new String[] { name };

        // Local to one call, so a repeated call creates new PglImpl objects instead of reusing
        // earlier ones.
        Map loidToPgl = new HashMap();

        // richiedi tutti i link "raw"
        RelationshipAdmin relAdmin = db.getRelationshipAdmin();
        ObjectRoleExItemsHolder holder = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder iterHolder = new ObjectRoleExItemIteratorHolder();

        // Results arrive in holder.value; the iterator holder is not read afterwards.
        relAdmin.list_ex(obj, RT_PRINT_PAGE_LINKS, RN_XSMILE_LINK, 0, holder, iterHolder);

        if (holder.value != null && holder.value.length > 0) {
            String rt, rn, id;
            PrxPageLinkImpl link;
            PrxPageImpl pg;
            PglImpl pgl;
            ObjectRoleExItem[] items = holder.value;
            for (int j = 0; j < items.length; j++) {
                rt = items[j].role_item.type;
                // Only items with the PrintPageLinked role type become links.
                if (rt.equals(RT_PRINT_PAGE_LINKED)) {
                    rn = items[j].role_item.name;
                    link = new PrxPageLinkImpl(items[j].object_item);
                    // name/id
                    StringTokenizer tokens = new StringTokenizer(rn, "@?&~", true);
                    try {
                        id = tokens.nextToken(); // primo token: id
                        while (tokens.hasMoreTokens()) {
                            String sep = tokens.nextToken(); // separatore
                            // A trailing separator such as "P12@" makes this call throw, and the
                            // catch below sets id to null.
                            String s = tokens.nextToken(); // dato
                            char c = sep.charAt(0);
                            switch(c) {
                            case '@':
                                // edition path in caso di link verso un'altra edizione
                                link.editionPath = s;
                                break;
                            case '?':
                                // parte e numero di pagina in caso di link verso un Pgl
                                try {
                                    // A non-numeric value leaves the field at 0; getPartPageNumber
                                    // then reports 1.
                                    link.partPageIndex = Integer.parseInt(s);
                                } catch (NumberFormatException nfe) {
                                }
                                break;
                            case '&':
                                // numero di carro in caso di link verso un'altra edizione
                                try {
                                    link.truckNumber = Integer.parseInt(s);
                                } catch (NumberFormatException nfe) {
                                }
                                break;
                            case '~':
                                // id della storia in caso di collegamento verso una "Story"
                                link.storyId = s;
                                break;
                            default:
                                break;
                            }
                        }
                    } catch (NoSuchElementException ex) {
                        // The lookup below then uses a null key, which matches only a page parsed
                        // without an id.
                        id = null;
                    }
                    // Story links are never attached to a page.
                    if (link.storyId == null) {
                        pg = (PrxPageImpl) pageMap.get(id);
                        // A link whose id matches no parsed page is dropped.
                        if (pg != null) {
                            // The serialised loid is the key, so pages linked to the same Pgl
                            // share one instance, initialised and loaded once.
                            String loid = EomDb.serialiseLoid(items[j].object_item.info.pstate.loid);
                            pgl = (PglImpl) loidToPgl.get(loid);
                            if (pgl == null) {
                                pgl = new PglImpl(null, false);
                                pgl.init(db, items[j].object_item.reference, items[j].object_item.info, product, editions);
                                if (withPglContent) {
                                    pgl.load(withLinks);
                                }
                                loidToPgl.put(loid, pgl);
                            }
                            link.linkedPgl = pgl;
                            // A later link for the same page replaces an earlier one.
                            pg.link = link;
                        }
                    }
                }
            }
        }
        pglLoaded = withPglContent;
    }

    /**
     * Lists PrintPageLinked relationships with any name and keeps those of role type
     * PrintPageLinks. Each product is loaded along with its editions, and the result is cached.
     */
    public Prp[] getPrintProducts() throws Exception {
        if (prpArray == null) {
            List prpList = new ArrayList();
            RelationshipAdmin relAdmin = db.getRelationshipAdmin();
            ObjectRoleExItemsHolder holder = new ObjectRoleExItemsHolder();
            ObjectRoleExItemIteratorHolder iterHolder = new ObjectRoleExItemIteratorHolder();

            relAdmin.list_ex (
                obj,
                PrxEditionImpl.RT_PRINT_PAGE_LINKED,
                "*",
                0,
                holder,
                iterHolder
            );

            if (holder.value != null && holder.value.length > 0) {

                String rt;
                String rn;
                ObjectRoleExItem[] items = holder.value;

                for (int j = 0; j < items.length; j++) {
                    rt = items[j].role_item.type;
                    if (rt.equals(PrxEditionImpl.RT_PRINT_PAGE_LINKS)) {
                        rn = items[j].source_role_item.name;
                        {
                            int atpos = rn.indexOf('@');
                            // For example, "E1@/x" gives "E1"; this edition id is only written to
                            // the debug log.
                            String edid = atpos >= 0? rn.substring(0, atpos): rn;
                            PrpImpl prp = new PrpImpl();
                            prp.load(db, items[j].object_item.reference, items[j].object_item.info);
                            prp.loadEditions();
                            if (TRACE) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("PRX print product link: role name: ");
                                sb.append(rn);
                                sb.append(" edition id: ");
                                sb.append(edid);
                                log.debug(sb);
                            }
                            prpList.add(prp);
                        }
                    }
                }
            }
            // prpArray is assigned a right-sized array before the copy. An empty query leaves a
            // zero-length array, so later calls do not query again.
            prpList.toArray(prpArray = new Prp[prpList.size()]);
        }
        return prpArray;
    }

    public static PrxEdition create(EomDb db, _Object obj, ObjectInfo info) throws Exception {
        PrxEditionImpl edition = new PrxEditionImpl();
        edition.load(db, obj, info);
        return edition;
    }

    public void load(EomDb db, _Object obj, ObjectInfo info) throws Exception {
        // Reads the whole object content into memory before parsing.
        byte[] buf = ReadFormatHelper.narrow(obj).read_all();
        load(db, obj, info, buf);
    }

    public void load(EomDb db, _Object obj, ObjectInfo info, byte[] content) throws Exception {

        this.db = db;
        this.obj = obj;
        this.info = info;
        // info must be non-null here; its system attributes feed ProductInfoImpl.
        this.productInfo = new ProductInfoImpl(info.system_attributes);

        InputSource input = new InputSource(new ByteArrayInputStream(content));
        // The eom system id gives relative entity references a base that EomEntityResolver
        // resolves through db.
        input.setSystemId("eom:///");
        EomEntityResolver resolver = new EomEntityResolver(db);
        XMLReader reader = XMLReaderFactory.createXMLReader(SAX_PARSER_CLASS);
        ContentH handler = new ContentH();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        reader.setEntityResolver(resolver);
        // The handler fills this edition's fields while parsing. Errors and warnings are only
        // logged, while a fatal error ends the parse and propagates out of load.
        reader.parse(input);
    }

    /**
     * Uses st as the depth of the element being opened, with the root at 0. Metadata is recognised
     * only at depth 1, books at depth 2 or more, and sections and pages at depth 4 or more. Inside
     * a pgl element at depth 5 or more, only the property tree grows.
     */
    class ContentH extends DefaultHandler implements ErrorHandler {

        /**
         * Collects text between tags; each start or end tag trims it and adds it to the current
         * property.
         */
        StringBuffer sb = new StringBuffer();

        PrxPageImpl page;

        PrxContainerImpl container;

        /**
         * Items of the container being built; at the root level this list becomes books.
         */
        List itemsList = new ArrayList();

        List globalPageList = new ArrayList();

        /**
         * Current node of the property tree that mirrors every element.
         */
        PropertyImpl propimpl;

        String metaid;

        int st;

        boolean inmetadata;

        boolean inpgl;

        /**
         * Linked list that saves the enclosing item list and container when a book or section
         * opens; the matching end tag restores them.
         */
        class Stack {
            
            List itemsList;
            
            PrxContainerImpl container;
            
            Stack next;

            Stack (Stack next, List itemsList, PrxContainerImpl container) {
                this.next = next;
                this.itemsList = itemsList;
                this.container = container;
            }
        }

        Stack stack;

        public void characters(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // Text preceding a child element belongs to the parent, so it is flushed to the parent
            // before the child becomes current.
            String s = sb.toString().trim();
            sb.setLength(0);
            // ----------------------------------------------------------------------------------------------------------
            try {
                // Every element, including those inside metadata or pgl, gets a property node.
                PropertyImpl childprop = new PropertyImpl(qName, propimpl, atts);
                if (propimpl != null) {
                    if (s.length() > 0) {
                        propimpl.addText(s);
                    }
                    propimpl.addProperty(childprop);
                }
                propimpl = childprop;
                if (!inpgl) {
                    // A depth-2 element in metadata names an entry; its depth-3 children are
                    // stored under that name.
                    if (inmetadata && st == 2) {
                        metaid = atts.getValue("id");
                        if (metaid == null) {
                            metaid = atts.getValue("idr");
                        }
                    } else if (inmetadata && st == 3) {
                        metaMap.put(metaid, propimpl);
                    } else if (!inmetadata) {
                        if (st >= 4 && localName.equals("page")) {
                            page = new PrxPageImpl(propimpl, container, PrxEditionImpl.this);
                            itemsList.add(page);
                            globalPageList.add(page);
                            pageMap.put(page.id, page);
                        } else if (st >= 4 && localName.equals("section")) {
                            PrxSectionImpl sec = new PrxSectionImpl(propimpl, container);
                            itemsList.add(sec);
                            // Pushes the current level so the section's children go into a fresh
                            // list.
                            stack = new Stack(stack, itemsList, container);
                            itemsList = new ArrayList();
                            container = sec;
                        } else if (st >= 2 && localName.equals("book")) {
                            PrxBookImpl bk = new PrxBookImpl(propimpl, container);
                            itemsList.add(bk);
                            stack = new Stack(stack, itemsList, container);
                            itemsList = new ArrayList();
                            container = bk;
                            bookMap.put(bk.id, bk);
                        } else if (st == 1 && localName.equals("metadata")) {
                            inmetadata = true;
                        } else if (st >= 5 && localName.equals("pgl")) {
                            inpgl = true;
                        } else if (st == 0) {
                            prxProp = propimpl;
                            name = atts.getValue("name");
                            id = atts.getValue("id");
                            star = atts.getValue("star");
                            editionPath = atts.getValue("editionPath");
                            hrefAux = atts.getValue("hrefAux");
                            hrefGrid = atts.getValue("hrefGrid");
                            hrefPlate = atts.getValue("hrefPlate");
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("startElement: ", ex);
            }
            // Incremented even after an exception, so depth stays balanced with endElement.
            st++;
        }

        public void endElement(String namespaceURI, String localName, String qName) {
            // Decrementing first makes st equal the depth this element had in startElement.
            st--;
            try {
                String s = sb.toString().trim();
                sb.setLength(0);
                if (s.length() > 0) {
                    propimpl.addText(s);
                }
                // Moves back to the parent property after attaching trailing text.
                propimpl = propimpl.getParentImpl();
                // Leaving a metadata entry clears its id.
                if (inmetadata && st == 2) {
                    metaid = null;
                } else if (inmetadata && st > 2) {
                    // nop.
                } else if (st >= 2 && localName.equals("book")) {
                   // Freezes the finished book's items into an array, then pops the saved level.
                   container.items =
                              (PrxBookItem[])itemsList.toArray(new PrxBookItem[itemsList.size()]);
                    container = stack.container;
                    itemsList = stack.itemsList;
                    stack = stack.next;
                } else if (st >= 4 && localName.equals("section")) {
                    container.items =
                              (PrxBookItem[])itemsList.toArray(new PrxBookItem[itemsList.size()]);
                    container = stack.container;
                    itemsList = stack.itemsList;
                    stack = stack.next;
                } else if (st == 1 && localName.equals("metadata")) {
                    inmetadata = false;
                } else if (st >= 5 && localName.equals("pgl")) {
                    inpgl = false;
                } else if (st == 0) {
                    // When the root closes, the top-level items become books and every collected
                    // page becomes pages.
                    books = (PrxBookImpl[])itemsList.toArray(new PrxBookImpl[itemsList.size()]);
                    pages = (PrxPageImpl[])globalPageList.toArray(new PrxPageImpl[globalPageList.size()]);
                }
            } catch (Exception ex) {
                log.error("endElement: ", ex);
            }
        }

        public void warning(SAXParseException ex) throws SAXException {
            // Warnings are logged only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.warn(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
            }
        }

        public void error(SAXParseException ex) throws SAXException {
            log.error(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }

        public void fatalError(SAXParseException ex) throws SAXException {
            // Throwing here stops the parse and propagates out of load.
            throw new SAXException(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }

    }

}
