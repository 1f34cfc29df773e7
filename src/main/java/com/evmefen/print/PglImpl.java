/*
 * Loads a print page layout from an EOM repository object and builds an in-memory model of it:
 * stories with their contents and items, layers with shapes, spreads with pages, and a property
 * tree of every element. The load calls resolve the object to raw XML, which may be a single pgl
 * or a pgx holding several pgl documents. The inner SAX handler writes straight into the outer
 * instance's maps and arrays and drops elements whose channel attribute does not match the
 * requested product and editions. After parsing, page accessories can remap item xpaths and
 * repository links can be attached to contents. init, or a load overload that calls it, must run
 * before load(boolean), because the handler reads product and editions when it is constructed.
 */
package com.evmefen.print;

import EOM.File;
import EOM.FileHelper;
import EOM.FormatRole;
import EOM.FormatRoleHelper;
import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ReadFormat;
import EOM.ReadFormatHelper;
import EOM.RelationshipAdmin;
import EOM.Role;
import EOM._Object;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.PageAccessoriesImpl;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Cloneable is needed because parsing a pgx takes a shallow clone of this instance for each
 * contained pgl document.
 */
public class PglImpl implements Pgl, Cloneable {
	static final Logger log = Logger.getLogger( "pglimpl" );
	
    /**
     * getLinks lists relationships by this type and keeps items whose role type is
     * RT_PRINT_PAGE_LINKED; getEditions does the reverse pairing.
     */
    public static final String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";
    public static final String RN_XSMILE_LINK = "Xsmile::Link";
    public static final String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";
    
	protected static final boolean TRACE = false; 
    
	EomDb db;
    _Object obj;
    ObjectInfo info;
    String name;
    ProductInfo productInfo;
    /**
     * Set from the root element's hrefAux attribute; page accessories are loaded only when this is
     * present.
     */
    String hrefAux;
    private String hrefGrid;
    String channel;
    /**
     * True whenever the root element carries a multiChannel attribute, whatever its value.
     */
    boolean multiChannel;
    PageAccessoriesImpl pageAccessories;
    Property gridProp;
    /**
     * Keyed by story name; the pgx handler gives each contained pgl a new map and sets the
     * master's map to null at the end.
     */
    Map storyMap = new HashMap();
    Map contentMap = new HashMap();
    /**
     * Keyed by the layer element's id attribute.
     */
    Map layerMap = new HashMap();
    Map itemMap = new HashMap();
    /**
     * Holds every element that has an id attribute, including elements removed by channel
     * filtering; a later duplicate id overwrites the earlier one.
     */
    Map propMap = new HashMap();
    
    /**
     * Created only when the first ld element is seen, keyed by that element's id; loadObjects uses
     * it to attach links to embedded SVG.
     */
    private Map<String,PglLayerDataImpl> layerDataMap;
    
    PglStoryImpl[] stories;
    PglLayerImpl[] layers;
    PglSpreadImpl[] spreads;
    PglPageImpl[] pages;
    
    boolean isPgx;
    PglImpl[] pgxPgls;
    PgxPglReference pgxPglRef;
    String product;
    String[] editions;
    /**
     * Defaults to true for the no-argument constructor, so create and loadPgl try to load page
     * accessories whenever hrefAux is present.
     */
    boolean loadPageAccessories = true;
    SiteConfig siteConfig;
    
   /**
    * Built on the first call to getEditions and then reused.
    */
   private Map<String,PrxEdition> editionMap;
    
    /**
     * Root of the property tree for the pgl element; serialise writes from here.
     */
    PropertyImpl pglProp;
    
    public PglImpl() {
    }
    
    public PglImpl(SiteConfig siteConfig, boolean loadPageAccessories) {
    	this.siteConfig = siteConfig;
    	this.loadPageAccessories = loadPageAccessories;
    }
    
    /**
     * Performs a shallow clone of this instance 
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
		// The clone shares the map objects and arrays held by this instance, which is why the pgx
		// handler replaces the maps with new ones after cloning instead of clearing them.
		return super.clone();
	}


	@Override
	public String getName() throws Exception {
        // Fetched from the repository only while the cached name is still null.
        if (name == null && obj != null)
            name = obj.get_name();
        return name;
    }
    
	@Override
	public String getGridHref() {
        return hrefGrid;
    }
    
	@Override
	public String getPageAccessoriesHref() {
        return hrefAux;
    }
    
	@Override
	public String getChannel() {
        String ch = null;
    	// Product info is built once from the object's system attributes; its name takes
    	// precedence over the root element's channel attribute, which is used only as a fallback.
    	if (productInfo == null && info != null) 
    		productInfo = new ProductInfoImpl(info.system_attributes);
        if (productInfo != null)
        	ch = productInfo.getName();
        if (ch == null)
        	ch = channel;
        return ch;
    }
    
	@Override
	public PageAccessories getPageAccessories() {
        return pageAccessories;
    }
    
	@Override
	public Property getGridProperty() {
        // Loaded once on demand; when loading fails, hrefGrid is cleared so later calls do not
        // retry and getGridHref returns null.
        if (gridProp == null && hrefGrid != null && db != null) {
            try {
                gridProp = PropertyImpl.load(hrefGrid, db);
            } catch (Exception ex) {
            	log.error("loading grid: " + hrefGrid + " : " + ex);
                hrefGrid = null;
            }
        }
        return gridProp;
    }
    
	@Override
	public void setGridProperty(Property grid) {
		// A non-null value set here stops getGridProperty from loading the grid from hrefGrid.
		gridProp = grid;
	}

	@Override
	public PglStory[] getStories() {
        // Null until a pgl root element has been closed by the parser.
        return stories;
    }
    
	@Override
	public Map getStoryMap() {
        return storyMap;
    }
    
	@Override
	public PglLayer[] getLayers() {
        return layers;
    }
    
	@Override
	public PglSpread[] getSpreads() {
        return spreads;
    }
    
	@Override
	public PglPage[] getPages() {
        return pages;
    }
    
	@Override
	public int getNumberOfPages() {
        // Returns 0 when nothing has been parsed yet or when no pgl content was found.
        if (pages != null)
            return pages.length;
        return 0;
    }
    
	@Override
	public PglContent getContent(String id) {
        // Content removed by channel filtering was never put in the map, so its id gives null.
        return (PglContent) contentMap.get(id);
    }

	@Override
	public PglItem getItem(String id) {
		return (PglItem) itemMap.get(id);
	}
	
	@Override
	public Map<String,PrxEdition> getEditions() throws Exception {
		// A pgx object always gets an empty map, because its editions are not looked up.
		if (editionMap == null) {
			editionMap = new HashMap<String,PrxEdition>();
			
			if (isPgx) return editionMap;
			
			RelationshipAdmin ra = db.getRelationshipAdmin();
			ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
			ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
			ra.list_ex(
				obj,
				RT_PRINT_PAGE_LINKED,
				"*",
				0,
				h,
				ith);

			if (h.value != null && h.value.length > 0) {
				ObjectRoleExItem[] items = h.value;
				for (int j = 0; j < items.length; j++) {
					String rt = items[j].role_item.type;
					// Only entries whose role type is RT_PRINT_PAGE_LINKS and whose object is a
					// print edition become entries of the map.
					if (rt.equals(RT_PRINT_PAGE_LINKS)) {
						if ("EOM::PrintEdition".equals(items[j].object_item.info.type)) {
							String rn = items[j].source_role_item.name; //<id>@<pg_obj_name>
	                    	int atpos = rn.indexOf('@');
	                    	String pgid;
	                    	// For example, a role name "p3@Front" gives the key "p3"; a name
	                    	// without '@' is used whole.
	                    	if (atpos >= 0) {
	                     		pgid = rn.substring(0, atpos);
	                    	} else
	                    		pgid = rn;
	                    	PrxEdition prxEdition = PrxEditionImpl.create(db, items[j].object_item.reference,
	                    				items[j].object_item.info);
	                    	// When two editions share the same page id, the later one in the list
	                    	// replaces the earlier.
	                    	editionMap.put(pgid.toString(), prxEdition);
						}
					}
				}
			}
		}
		return editionMap;
	}
	
	@Override
	public _Object getObject() {
        return obj;
    }
    
	@Override
	public EomDb getEomDb() {
        return db;
    }
    
	@Override
	public ObjectInfo getInfo() throws Exception {
        // Obtained from the repository object only if init was not given an info value.
        if (info == null && obj != null)
            info = obj.get_object_info();
        return info;
    }
    
    @Override
	public Pgl[] getPgxPglArray() {
        return pgxPgls;
    }

    @Override
	public PgxPglReference getPgxPglRefeference() {
        return pgxPglRef;
    }

	public Map getContentMap() {
        return contentMap;
    }

	/**
	 * An empty product is turned into null, which switches off channel filtering in the handler
	 * and product filtering in getLinks.
	 */
	public void init(EomDb db, _Object obj, ObjectInfo info, String product, String[] editions) {
        this.db = db;
        this.obj = obj;
        this.info = info;
        if (product != null && product.length() == 0)
        	product = null;
        this.product = product;
        this.editions = editions;
    }

    /**
     * No SiteConfig is set on this path, so the xpath remapping of items after parsing is skipped.
     */
    public static Pgl create(EomDb db, _Object obj, String product, String[] editions, boolean loadLinks) throws Exception {
        PglImpl pgl = new PglImpl();
        pgl.load(db, obj, null, product, editions, loadLinks);
        return pgl;
    }

    public void load(EomDb db, _Object obj, String product, String[] editions, boolean loadLinks) throws Exception {
        load(db, obj, null, product, editions, loadLinks);
    }

    public void load(EomDb db, _Object obj, ObjectInfo info, String product, String[] editions, boolean loadLinks) throws Exception {
        init(db, obj, info, product, editions);
        load(loadLinks);
    }

    /**
     * Chooses where the XML comes from: the object's whole content for names ending in .pgl, the
     * EOM::pgl format of an InDesign document, or otherwise the Xsmile::Shape format role, which
     * marks the object as a pgx.
     */
    public void load(boolean loadLinks) throws Exception {
		byte[] pglbuf = null;
		ObjectInfo info = getInfo();
		if (info.name.endsWith(".pgl")) {
			ReadFormat rf = ReadFormatHelper.narrow(obj);
			pglbuf = rf.read_all();
		} else if ("InDesignDocument".equals(info.type)) {
			File f = FileHelper.narrow(obj);
			ReadFormat rf = f.get_format("EOM::pgl");
			if (rf != null) {
				pglbuf = rf.read_all();
			}
		} else {
			isPgx = true;
			// A failure to read the pgx role is only logged at debug level and then treated as no
			// content.
			try {
			    Role r = obj.get_role("EOM::Format", "Xsmile::Shape");
			    if (r != null) {
			        FormatRole fr = FormatRoleHelper.narrow(r);
			        pglbuf = fr.read_all();
			    }
			} catch (Exception ex) {
				log.debug("getting Xsmile pgx role: " + EomDb.getError(ex));
			}
		}
        
        // With no buffer the model stays empty: the arrays remain null and no links are loaded.
        if (pglbuf == null) {
        	log.debug("no content");
        	return;
        }
        
        load(pglbuf, loadLinks);
    }
    
    public void loadPgx(byte[] pglbuf) throws Exception {
        // Links are never loaded for a pgx, and loadObjects also returns early when isPgx is set.
        isPgx = true;
        load(pglbuf, false);
    }
    
    public void load(byte[] pglbuf, boolean loadLinks) throws Exception {
        InputSource is = new InputSource(new ByteArrayInputStream(pglbuf));
        is.setSystemId("eom:///"); //hack to prevent http resolver being invoked
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // A new handler is made for each parse; it captures product and editions now and fills
        // this instance's fields as elements arrive.
        ContentH h = new ContentH(product, editions);
        xr.setContentHandler(h);
        xr.setErrorHandler(h);
        EomEntityResolver resolver = null;
        // The same resolver is reused below for the page accessories document.
        if (db != null) 
        {
        	resolver = new EomEntityResolver(db);
        	xr.setEntityResolver(resolver);
        }
        try {
            xr.parse(is);
        } catch (Exception ex) {
        	log.error("parse(loid, name): " + (obj != null ? obj.get_loid_string() + ", " + obj.get_name() : "") + " : " + ex);
            return;
        }
        // Page accessories are only read for a plain pgl and only when the repository is
        // available.
        if (!isPgx && loadPageAccessories && hrefAux != null && db != null) {
            try {
                byte[] buf = db.getContentByPath(hrefAux);
                if (buf != null && buf.length > 0) {
                    is = new InputSource(new ByteArrayInputStream(buf));
                    // The accessories path becomes the system id, which SAX uses as the base for
                    // relative references in that document.
                    is.setSystemId(hrefAux);
                    pageAccessories = new PageAccessoriesImpl();
                    pageAccessories.load(is, resolver);
                    //remap items based on pgaux (really raw) xpath to tag type
                    if (siteConfig != null) {
                    	// For each item kept by channel filtering, the walk goes from the item's
                    	// format up through its parents to the first one with a type attribute;
                    	// the site config content item of that type supplies the xp attribute used
                    	// as the item's xpath. For example, format "body" without a type whose
                    	// parent has type "text" resolves through content item "text".
                    	for (Iterator it = h.allItemList.iterator(); it.hasNext(); ) {
                    		PglItemImpl item = (PglItemImpl)it.next();
                    		Property p = pageAccessories.getFormat(item.getFormat());
                    		String type = null;
                    		while (p != null && (type = p.getAttribute("type")) == null) p = p.getParent();
                    		if ((p = siteConfig.getContentItem(type)) != null) {
                        		item.xpath = p.getAttribute("xp");
                    		}
                    	}
                    }
                }
            } catch (Exception ex) {
            	log.error("load page accessories: " + ex);
            }
        }
        // Linking runs only after a successful parse, so contents and layer data already exist to
        // receive linked objects.
        if (loadLinks)
            loadObjects();
    }
    
	@Override
	public void loadObjects() throws Exception {
        if (isPgx)
            return;
	    // Each link id is matched first against a content id and then against a layer data id; a
	    // link that matches neither is dropped.
	    Map idToLink = getLinks(db, obj, product, editions);
	    Set entrySet = idToLink.entrySet();
	    for (Iterator it = entrySet.iterator(); it.hasNext();) {
	        Map.Entry entry = (Map.Entry) it.next();
	        Link link = (Link) entry.getValue();
	        PglLinkedObjectImpl lo = new PglLinkedObjectImpl(link.product, link.edition, link.obj);
	        PglContentImpl content = (PglContentImpl) contentMap.get(entry.getKey());
	        if (content != null)
	            content.addLinkedObject(lo);
	        else {
	        	//check for embedded svg
	        	PglLayerDataImpl ld;
	        	if (layerDataMap != null && (ld = layerDataMap.get(entry.getKey())) != null) {
	        		ld.addLinkedObject(lo);
	        	}
	        }
	    }
	}

	/**
	 * SAX handler that builds the model. st is incremented at the end of startElement and
	 * decremented at the start of endElement, so both callbacks see the same depth for an element,
	 * with the pgl root at 0. Element kinds are told apart by depth and name together, and every
	 * element also becomes a PropertyImpl node in a tree tracked by prop.
	 */
	class ContentH extends DefaultHandler implements ErrorHandler {
        int st;
        /**
         * Collects character data between tags; it is trimmed and flushed into the current
         * property at the next start or end tag, so text split by child elements becomes separate
         * text pieces.
         */
        StringBuffer sb = new StringBuffer();
        PglStoryElementImpl storyElement;
        PglContentImpl content;
        PglItemImpl item;
        PglSpreadImpl spread;
        PglPageImpl page;
        PglLayerDataImpl layerData;
        /**
         * The per-parent lists below gather children until the parent closes and are then copied
         * into arrays; itemList serves one content, contentList one story, pageLayerList one page,
         * pageList one spread and svgList one svg element.
         */
        List storyList = new ArrayList();
        List storyElementList = new ArrayList();
        List contentList = new ArrayList();
        List itemList = new ArrayList();
        List layerList = new ArrayList();
        List spreadList = new ArrayList();
        List pageList = new ArrayList();
        List pageLayerList = new ArrayList();
        /**
         * Collects every item that passed the channel filter across all contents, for the xpath
         * remapping after the parse.
         */
        List allItemList = new ArrayList();
        List allPageList = new ArrayList();
        List<PropertyImpl> svgList = new ArrayList<PropertyImpl>(); 
        boolean inSvg;
        boolean inLayers;
        boolean inSpreads;
        PropertyImpl prop;
        PglLayerImpl layer;
        /**
         * Collects one clone per pgl element when parsing a pgx.
         */
        List pglList = new ArrayList();
        
        /**
         * Each story, content, item and svg child pushes one level here and pops it in endElement,
         * so the push and pop must stay paired. The new level copies the enclosing level's state,
         * and only then does the element's own channel attribute narrow it.
         */
        void pushChan(String chan) {
        	active = new Stack(active);
        	if (chan != null && chan.length() > 0)
        		updateActive(chan);
        }
        
        void popChan() {
        	if (active != null)
        		active = active.next;
        }
        
        public void characters(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }
        
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            String s = sb.toString().trim();
            sb.setLength(0);
            try {
            	// The property node is created before any filtering, so the property tree and
            	// propMap also contain elements that channel filtering removes from the model.
            	PropertyImpl childprop = new PropertyImpl(qName, prop, atts);
            	if (prop != null) {
            		if (s.length() > 0)
            			prop.addText(s);
            		prop.addProperty(childprop);
            	}
            	prop = childprop;
    			String id = prop.getAttribute("id");
    			if (id != null) 
    				propMap.put(id, prop);
    			
                // Returning here skips the st increment below, so the pgx element adds no depth
                // and each pgl inside it is handled at depth 0, just like a standalone pgl root.
                if (st == 0 && localName.equals("pgx")) 
                	return;

                // An item is built only when its channel level allows output and it sits inside a
                // content that was itself built.
                if (st >= 4 && localName.equals("item")) {
                	String chan = atts.getValue("channel");
                	pushChan(chan);
                	if (active.doOutput && content != null) {
                		item = new PglItemImpl(prop, chan, content);
                    	itemMap.put(item.getId(), item);
                	}
                }
                else if (st >= 3 && localName.equals("content")) {
                	String chan = atts.getValue("channel");
                	pushChan(chan);
                	if (active.doOutput && storyElement != null) {
                		content = new PglContentImpl(prop, chan, storyElement);
                		content.href = atts.getValue("href");
                    	contentMap.put(content.id, content);
                	}
                }
                else if (st >= 2 && localName.equals("story")) {
                	String chan = atts.getValue("channel");
                	pushChan(chan);
                    if (active.doOutput) {
                        String name = atts.getValue("name");
                        PglStoryImpl story = (PglStoryImpl) storyMap.get(name);
                        if (story == null) {
                            story = new PglStoryImpl(name);
                            storyMap.put(name, story);
                            storyList.add(story);
                        }
                        storyElement = new PglStoryElementImpl(prop, chan, story);
                    }
                }
                else if (st == 2 && localName.equals("ld") && inLayers) {
                	layerData = new PglLayerDataImpl(prop);
                	if (layerDataMap == null)
                		layerDataMap = new HashMap<String,PglLayerDataImpl>();
                	layerDataMap.put(id, layerData);
                }
                else if (st == 2 && localName.equals("layer") && inLayers) {
                	layerMap.put(prop.getAttribute("id"), layer = new PglLayerImpl(prop));
                    layerList.add(layer);
                    layer.layerData = layerData;
                    layerData = null;
                } else if (st == 3 && localName.equals("svg")) {
                	inSvg = true;
                } else if (st == 4 && inSvg) {
                	String chan = atts.getValue("channel");
                	pushChan(chan);
                    if (active.doOutput) {
                    	svgList.add(prop);
                    }
                } 
                else if (st == 4 && localName.equals("layer") && inSpreads) {
                    pageLayerList.add(new PglPageLayerImpl(prop));
                } else if (st == 3 && localName.equals("page") && inSpreads) {
                    pageList.add(page = new PglPageImpl(prop));
                    allPageList.add(page);
                } else if (st == 2 && localName.equals("spread") && inSpreads) {
                    spreadList.add(spread = new PglSpreadImpl(prop));
                } else if (st == 1 && localName.equals("layers")) {
                    inLayers = true;
                } else if (st == 1 && localName.equals("spreads")) {
                    inSpreads = true;
                } 
                else if (st == 0) {
                	pglProp = prop;
                    hrefAux = atts.getValue("hrefAux");
                    hrefGrid = atts.getValue("hrefGrid");
                    channel = atts.getValue("channel");
                    multiChannel = atts.getValue("multiChannel") != null;
                    if (isPgx) {
                        String loid = atts.getValue("loid");
                        String contentId = atts.getValue("sref");
                        // A reference is recorded when either loid or sref is non-empty.
                        if ((loid != null && loid.length() > 0) || (contentId != null && contentId.length() > 0))
                            pgxPglRef = new PgxPglReference(loid, contentId);
                    }
                }
            } catch (Exception ex) {
            	log.error("startElement: ", ex);
            }
            st++;
        }
        
        public void endElement(String namespaceURI, String localName, String qName) {
        	// Decremented first so the checks below use the depth the element had in startElement.
        	if (st > 0) st--;
            try {
            	String s = sb.toString().trim();
            	sb.setLength(0);
            	if (s.length() > 0)
            		prop.addText(s);
                // Moves back up the property tree after any trailing text has been attached to the
                // closing element.
                prop = prop.getParentImpl();

                if (st >= 4 && localName.equals("item")) {
                	if (active.doOutput) {
	                	if (item != null) {
	                		itemList.add(item);
	                		allItemList.add(item);
	                	}
                	}
                	// The pop happens after the output check, so the element's own level decides
                	// whether it is kept.
                	popChan();
                	item = null;
                }
                else if (st >= 3 && localName.equals("content")) {
                	if (active.doOutput) {
	                	if (content != null) {
	                		itemList.toArray(content.items = new PglItemImpl[itemList.size()]);
	                		contentList.add(content);
	                	}
                	}
            		popChan();
                	// Cleared whether or not the content was kept, so the items of a filtered
                	// content do not carry over into the next one.
                	itemList.clear();
                	content = null;
                }
                else if (st == 3 && localName.equals("page") && inSpreads) {
                    pageLayerList.toArray(page.layers = new PglPageLayerImpl[pageLayerList.size()]);
                    pageLayerList.clear();
                    page = null;
                } else if (st >= 2 && localName.equals("story")) {
                	if (active.doOutput) {
	                	if (storyElement != null) {
	                		contentList.toArray(storyElement.contents = new PglContentImpl[contentList.size()]);
	                		contentList.clear();
	                		// The finished story element, with its contents array, is added to the
	                		// story shared by its name.
	                		storyElement.parent.addStoryElement(storyElement);
	                	}
                	}
            		popChan();
                	storyElement = null;
                }
                else if (st == 3 && localName.equals("svg")) {
                	inSvg = false;
                    if (layer != null) {
                    	// The shapes go to the most recent layer started at depth 2, the layer
                    	// that encloses this svg element.
                    	layer.shapes = svgList.toArray(new PropertyImpl[svgList.size()]);
                    }
                    svgList.clear();
                } else if (st == 4 && inSvg) {
                	popChan();
                }
                else if (st == 2 && localName.equals("spread") && inSpreads) {
                    pageList.toArray(spread.pages = new PglPageImpl[pageList.size()]);
                    pageList.clear();
                    spread = null;
                } else if (st == 1 && localName.equals("layers")) {
                    inLayers = false;
                } else if (st == 1 && localName.equals("spreads")) {
                    inSpreads = false;
                } else if (st == 0 && localName.equals("pgl")) {
                    // The model arrays are built only here, when the pgl root closes.
                    storyList.toArray(stories = new PglStoryImpl[storyList.size()]);
                    layerList.toArray(layers = new PglLayerImpl[layerList.size()]);
                    spreadList.toArray(spreads = new PglSpreadImpl[spreadList.size()]);
                    allPageList.toArray(pages = new PglPageImpl[allPageList.size()]);
                    if (isPgx) {
                    	//Note: the clone DOES use the storyMap, contentMap etc data
                    	//So must if doing this reset prevent the clone overwriting the masters data
                    	PglImpl pgl = (PglImpl)PglImpl.this.clone();
                        pglList.add(pgl);
                        storyMap = new HashMap();
                        contentMap = new HashMap();
                        layerMap = new HashMap();
                        itemMap = new HashMap();
                        propMap = new HashMap();
                        pgxPglRef = null;
                        storyList.clear();
                        storyElementList.clear();
                        contentList.clear();
                        itemList.clear();
                        layerList.clear();
                        spreadList.clear();
                        pageList.clear();
                        pageLayerList.clear();
                        allItemList.clear();
                        allPageList.clear();
                    }
                } else if (st == 0 && localName.equals("pgx")) {
                    // After the pgx closes, the master keeps only the contained pgl documents; its
                    // own model fields are set to null or false.
                    pglList.toArray(pgxPgls = new PglImpl[pglList.size()]);
                    //reset master
                    pglProp = null;
                    storyMap = null;
                    contentMap = null;
                    layerMap = null;
                    itemMap = null;
                    propMap = null;
                    hrefAux = null;
                    hrefGrid = null;
                    channel = null;
                    multiChannel = false;
                    stories = null;
                    layers = null;
                    spreads = null;
                    pages = null;
                }
            } catch (Exception ex) {
            	log.error("endElement: ", ex);
            }
        }
        
        public void warning(SAXParseException ex) throws SAXException {
            // Warnings are reported at warn level, and only while debug logging is enabled.
            if (log.isDebugEnabled())
            	log.warn(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }
        
        public void error(SAXParseException ex) throws SAXException {
        	// Recoverable errors are only logged and the parse goes on.
        	log.error(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }
        
        public void fatalError(SAXParseException ex) throws SAXException {
            // Throwing here stops the parse; load(byte[], boolean) catches it, logs it and
            // returns.
            throw new SAXException(ex + " line: " + ex.getLineNumber() + " systemId: " + ex.getSystemId());
        }

        ContentH(String product, String[] editions) {
        	prepareChannels(product, editions);
        }

        Map productToDescendents = new HashMap();	//maps product to itself and its product/edition channels
        /**
         * Top of the channel level stack; null when no product was requested, in which case the
         * first pushChan starts a chain from a fresh level that allows output.
         */
        Stack active;
        Map chToProduct = new HashMap();	//maps channel with edition, to product
        Set desired; //channels requested by product and editions
       
        /**
         * For product "P" with editions ["E1","E2"]: desired becomes {P/E1, P/E2}, P maps to {P,
         * P/E1, P/E2} and each edition channel maps back to P. With no editions desired is {P};
         * with no product nothing is set and desired stays null.
         */
        void prepareChannels(String product, String[] editions) {
        	if (product != null) {
	        	Set productToEditions = new HashSet();
	            productToEditions.add(product);
	            desired = new HashSet();
	            if (editions != null) {
	        		String prefix = product + '/';
	        		for (int j = 0; j < editions.length; j++) {
	        			String t = prefix + editions[j];
	        			productToEditions.add(t);
		            	desired.add(t);
		            	chToProduct.put(t, product);
	        		}
	            } else {
	            	desired.add(product);
	            }
		        Set desc = (Set) productToDescendents.get(product);
		        if (desc != null)
		            desc.addAll(productToEditions);
		        else
		            productToDescendents.put(product, productToEditions);
	
	            active = new Stack(null);
        	}
        }
        
        /**
         * Narrows the current level from a comma-separated channel list where "!" marks a negative
         * token. This method only ever sets doOutput to false, and nested levels copy it, so once
         * a level is denied everything below it is denied too. With product P and edition E1: "!P"
         * expands to {P, P/E1}, leaves nothing desired, and denies; "Q" passes processPositive but
         * shares nothing with P/E1, and denies; "P" keeps P/E1 and allows output.
         */
        void updateActive(String channels) {
	    	if (PglImpl.this.product == null) {	//no product requested: no channel filtering
	    		return;
	    	}
            Set positiveChannels = new HashSet();
            Set negativeChannels = new HashSet();
        	StringTokenizer stc = new StringTokenizer(channels, ",");
        	while (stc.hasMoreTokens()) {
        		String tc = stc.nextToken().trim();
        		boolean positive = true;	
        		if (tc.length() > 0) {
        			if (tc.charAt(0) == '!') {
        				positive = false;
        				tc = tc.substring(1).trim();
        				// A lone "!" denies output for this level.
        				if (tc.length() == 0) {				//invalid - deny all
            				active.doOutput = false;
            				return;
        				}
        			}
        			int pos;
		        	String product, edition; 
        			if ((pos = tc.indexOf('/')) >= 0) {
			        	product = tc.substring(0, pos);
			        	// A token with an empty product, such as "/E1", is ignored.
			        	if (product.length() == 0)
			        		continue;
			        	edition = tc.substring(pos + 1);
        			} else {
			        	product = tc;
			        	edition = null;
        			}
			       	// A token such as "P/" is treated as the product "P" alone.
			       	if (edition != null && edition.length() == 0) {
			            edition = null;			//just interrogate product
			            tc = product;
			        }
		        	if (positive) {
		        		positiveChannels.add(tc);
		        	} else
		        		negativeChannels.add(tc);
        		}
        	}
        	// Negative channels build up from level to level, and each one also brings in its
        	// product's edition channels.
        	active.negativeChannels = combineWithExpansion(active.negativeChannels, negativeChannels);
        	Set diff = null;
    		if (desired != null) {
	        	diff = subtract(desired, active.negativeChannels);
	        	// When the negatives remove every desired channel, output is denied whatever the
	        	// positive tokens say.
	        	if (diff.size() == 0) {
	            	active.doOutput = false;
	            	return;
	        	}
    		}
        	// A list made only of negative tokens leaves the positive state inherited from the
        	// enclosing level.
        	if (positiveChannels.size() == 0)
        		return;
        	active.positiveChannels = processPositive(positiveChannels, active);
        	Set result = null;
    		if (diff != null) {
	        	result = intersect(diff, active.positiveChannels, active.expandedPositive);
    		}
	        if (result == null || result.size() == 0) {	//invalid or empty
	        	active.doOutput = false;
	        }
        }

        /**
         * A desired channel that has a product parent, such as "P/E1", is kept when the positive
         * set contains it or its product; a channel without a parent, such as "P", is kept only
         * when the expanded positive set contains it.
         */
        Set intersect(Set set1, Set set2, Set set2Expanded) {
            Set result = new HashSet();
            if (set1 != null) {
	            for (Iterator it = set1.iterator(); it.hasNext(); ) {
	       			String s = (String)it.next();
	       			String parent = (String)chToProduct.get(s);
	       			if ((parent != null && set2 != null && (set2.contains(s) || set2.contains(parent)))
	       					|| (parent == null && set2Expanded != null && set2Expanded.contains(s)))
		       			result.add(s);
	        	}
            }
            return result;
        }
        
        /**
         * Returns a new set, the union of set1 and the new entries, where each entry also brings
         * in the edition channels recorded for it as a product.
         */
        Set combineWithExpansion(Set set1, Set set2ToBeExpanded) {
            Set result = new HashSet();
            if (set1 != null) {
            	result.addAll(set1);
            }
            if (set2ToBeExpanded != null) {
	            for (Iterator it = set2ToBeExpanded.iterator(); it.hasNext(); ) {
	       			Object o = it.next();
	       			result.add(o);
	       			Set set = (Set) productToDescendents.get(o);
	       			if (set != null) {
	       				result.addAll(set);
	       			}
	        	}
            }
            return result;
        }
        
    }
    
	static void logset(Set set, String title) {
	}
    /**
     * Keeps only the positive tokens the enclosing level allows and records the expanded set on
     * the level. With enclosing positives {P/E1} and expanded {P/E1, P}: a child "P" is kept
     * because P is in the expanded set, but "P/E2" is skipped because P is not itself among the
     * enclosing positives.
     */
    static Set processPositive(Set setnew, Stack active) {
    	if (setnew != null && setnew.size() > 0) {
	    	Set result = new HashSet();
	        Set expandedPositive = new HashSet();
	        for (Iterator it = setnew.iterator(); it.hasNext(); ) {
	        	String tc = (String)it.next();
	        	String product, edition; 
	        	int pos;
	        	if ((pos = tc.indexOf('/')) >= 0) {
		        	product = tc.substring(0, pos);
		        	if (product.length() == 0)
		        		continue;
		        	edition = tc.substring(pos + 1);
	        	} else {
		        	product = tc;
		        	edition = null;
	        	}
	        	if (edition != null && edition.length() == 0) {
		            edition = null;			//just interrogate product
		            tc = product;
		        }

	        	if ((active.positiveChannels != null
	        			&& ((edition != null || (active.expandedPositive == null || !active.expandedPositive.contains(product)))
	         					&& !active.positiveChannels.contains(product))))
	        		continue;
	        	
	        	result.add(tc);
	        	expandedPositive.add(tc);
	        	// An edition token also adds its product to the expanded set, so a nested
	        	// product-only token and a desired product channel still match.
	        	if (edition != null) {		//passes all editions based on product name match
	        		expandedPositive.add(product);
	        	}
	        }
	        active.expandedPositive = expandedPositive;
	        return result;
    	}
       	// With no new positive tokens the enclosing level's positives are returned unchanged.
       	return active.positiveChannels;		//no change

    }
    
    /**
     * Returns the elements of from that are not in set, and an empty set when from is null; set
     * itself must not be null.
     */
    static Set subtract(Set from, Set set) {
        Set result = new HashSet();
        if (from != null) {
	        for (Iterator it = from.iterator(); it.hasNext(); ) {
	            Object o = it.next();
	            if (!set.contains(o))
	                result.add(o);
	        }
        }
       	return result;
    }
    
    /**
     * One channel level per filtered element, linked to the level of the enclosing element through
     * next.
     */
    static class Stack {
	    Stack next;
        boolean doOutput = true;
        Set expandedPositive;
        Set positiveChannels;
        Set negativeChannels;
        
        Stack(Stack next) { 
        	this.next = next;
        	if (next != null) {		//inherit from the enclosing level
        		doOutput = next.doOutput;
        		positiveChannels = next.positiveChannels;
        		expandedPositive = next.expandedPositive;
        		negativeChannels = next.negativeChannels;
        	}
        }
    }

	/**
	 * One repository link parsed from a role name; obj stays null when the linked object is not a
	 * valid file.
	 */
	public static class Link {
		public String id;
        public String product;
        public String edition;
        public ObjectInfo info;
        public EomDbObject obj;
        public Role objrole;
    }
    
    /**
     * Role names are read as id@product/edition. For example "c12@News/North" gives id c12,
     * product News and edition North, "c12@News" gives only a product, and "c12" gives only an id.
     * Links with a product are dropped if it differs from the requested product or if their
     * edition is not among the requested ones; links without a product are always kept as
     * candidates. When several links share an id, one is chosen by preference.
     */
    public static Map getLinks(EomDb db, _Object pgl, String product, String[] editions) throws Exception {
        Set editionSet = null;
        // An empty editions array is treated like null, so there is no edition filter and no
        // first-edition preference below.
        if (editions != null && editions.length > 0) {
            editionSet = new HashSet();
            for (int j = 0; j < editions.length; j++)
                editionSet.add(editions[j]);
        } else
        	editions = null;
        
        Map idToLink = new HashMap();
        
        RelationshipAdmin ra = db.getRelationshipAdmin();
        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
        ra.list_ex(pgl,
                RT_PRINT_PAGE_LINKS,
                RN_XSMILE_LINK,
                0, h, ith);
        
        if (h.value != null && h.value.length > 0) {
            ObjectRoleExItem[] items = h.value;
            for (int j = 0; j < items.length; j++) {
                String rt = items[j].role_item.type;
                if (!rt.equals(RT_PRINT_PAGE_LINKED)) {
                	continue;
                }
                String rn = items[j].role_item.name;
                Link link = new Link();
                link.objrole = items[j].role_item.reference;
                int atpos = rn.indexOf('@');
                // The slash is searched for only after the '@', so a slash inside the id is not
                // taken as the product and edition separator.
                int slpos = rn.indexOf('/', atpos + 1);
                if (atpos >= 0) {
                 	link.id = rn.substring(0, atpos);
                    if (slpos >= 0) {
                    	link.product = rn.substring(atpos + 1, slpos);
                    	link.edition = rn.substring(slpos + 1);
                    } else
                    	link.product = rn.substring(atpos + 1);
                } else
                	link.id = rn;
                if (link.product != null) {
	                if (product != null && !product.equals(link.product))
	                    continue;               //ignore products we are not interested in
	                if (link.edition != null && editionSet != null && !editionSet.contains(link.edition))
	                    continue;               //ignore editions we are not interested in
                }
                link.info = items[j].object_item.info;
                Link prev = (Link) idToLink.get(link.id);
                // 0 means there was no earlier link with this id, 1 that this link replaces it and
                // 2 that the earlier one stays; a link with a product beats one without, then one
                // with an edition beats one without, then the first requested edition wins, and
                // otherwise the later link wins.
                int stat = 0;       
                if (prev != null) {         //decide whether this link replaces the previous one
                    if (prev.product == null && link.product == null) {             
                        stat = 2;   //keep the previous one
                    } else if (prev.product == null) {      //prefer non-null product    
                        stat = 1;
                    } else if (link.product == null) { 
                        stat = 2; 
                    } else if (prev.edition == null && link.edition == null) {
                        stat = 2; 
                    } else if (prev.edition == null) {      //prefer non-null edition    
                        stat = 1;
                    } else if (link.edition == null) { 
                        stat = 2; 
                    } else if (editions != null) {
	                    // With editions ["North","South"], an earlier North link is kept, while an
	                    // earlier South link is replaced by any later link that has an edition.
	                    if (prev.edition.equals(editions[0]))   //prefer first edition 
	                        stat = 2; 
	                    else 
	                        stat = 1;
                    } else 
                        stat = 1; 	//no preference: the later one wins 
                }
                try {
                    if (stat < 2) { 
                        // The object wrapper is built only when the link might be stored; an
                        // invalid file keeps the earlier link if there is one, otherwise this link
                        // is still stored with obj left null.
                        EomDbObject o = new EomDbObject(db, (_Object)items[j].object_item.reference, (ObjectInfo)items[j].object_item.info);
	                    if (o.isValidFile()) {
	                    	link.obj = o;
                        } else {
                            if (prev != null)       //this subordinate object did not get populated
                                stat = 2; 
                        }
                    }
                    switch (stat) {
                    case 2:  //super or equal
                        break;
                    default:
                        idToLink.put(link.id, link);
                    }
                } catch (Exception ex) {
                	log.error("load link: ", ex);
                }           
            }
        }
        return idToLink;
    }
    
    /**
     * Only a WebObject is accepted; it is loaded with no product or edition filter and with links,
     * and any failure is logged and gives null.
     */
    public static PglImpl loadPgl(Object inobj) {
        if (inobj instanceof WebObject) {
            try {
                WebObject wo = (WebObject)inobj;
                EomDbObject o = wo.getEomDbObject();
                EomDb db = o.getEomDb();
                PglImpl pgl = new PglImpl();
                pgl.load(db, o.getEomObject(), o.getInfo(), null, null, true);
                return pgl;
            } catch (Exception ex) {
            	log.error("loadPgl: " + ex);
            }
        }
        return null; 
    }

	@Override
	public Property getProperty(String id) {
		return (Property)propMap.get(id);
	}

	@Override
	public StringBuffer serialise(StringBuffer sb) {
		// A pgx is written as a pgx element wrapping each contained pgl's root property; a pgl is
		// written from its root property, and with neither the buffer is returned unchanged.
		if (isPgx) {
			sb.append("<pgx>");
			if (pgxPgls != null)
				for (int i = 0; i < pgxPgls.length; i++)
					pgxPgls[i].pglProp.serialise(sb);
			sb.append("</pgx>");
		} else if (pglProp != null)
			return pglProp.serialise(sb);
		return sb;
	}

	@Override
	public PropertyImpl getPglProperty() {
		return pglProp;
	}
}
