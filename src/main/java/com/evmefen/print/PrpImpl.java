/*
 * Loads a print product from the XML content of an EOM object, building a tree of editions with a
 * SAX handler and indexing every parsed edition by id. It then binds those editions to their
 * stored objects through print page link relationships. Callers run load first, which fills the
 * grid and accessory hrefs, the channel and the edition tree. loadEditions then loads the matching
 * related objects into the editions in place. bindPxpFiles and the static helpers go on to build a
 * PxpProduct or a merged document from the result. Page grids are cached process-wide in a shared
 * map keyed by href and guarded by synchronization.
 */
package com.evmefen.print;

import EOM.FileSystemObjectHelper;
import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ReadFormatHelper;
import EOM.RelationshipAdmin;
import EOM.Utils;
import EOM._Object;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.print.pxp.PxpProduct;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * PrpImpl is the implementation of a PrintProduct object and provides the
 methods to load a Print Product with it's editions and all the outgoing
 links to PGL and PRL editions; it also provides the support to access all the
 elements of the product like editons and page lookups to other objects.
 */
public class PrpImpl implements Prp {
  static final Logger log = Logger.getLogger("prpImpl");
  private static final String SAX_PARSER_CLASS =
    "org.apache.xerces.parsers.SAXParser";
  static final String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";
  static final String RN_XSMILE_LINK = "Xsmile::Link";
  static final String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";

  protected static final boolean TRACE = false;

  /**
   * Shared by all instances; maps a grid href to its PageGrid. A null result is also stored when
   * loading fails, so a failing href is not retried.
   */
  private static final Map gridMap = new HashMap();

  EomDb db;
  _Object obj;
  ObjectInfo info;
  ProductInfo productInfo;
  String hrefAux;
  String hrefGrid;
  String channel;
  /**
   * Set by loadEditions; bindPxpFiles checks it so the edition objects are not loaded a second
   * time.
   */
  boolean editionsLoaded;
  /**
   * Top-level editions only, assigned when the SAX handler closes the document element; nested
   * editions hang off each edition's children.
   */
  PrxEditionImpl[] editions;
  /**
   * Parsed editions at any depth, keyed by id; the first edition seen with a given id wins.
   */
  Map editionMap = new HashMap();
  /**
   * Built lazily by getEditionByName from editionMap and never rebuilt, so it reflects editionMap
   * as it was on first use.
   */
  Map nameToEditionMap;

  /**
   * See {@link Prp#getProductInfo()}.
   */
  public ProductInfo getProductInfo() {
    return productInfo;
  }

  /**
   * See {@link Prp#getGridHref()}.
   */
  public String getGridHref() {
    return hrefGrid;
  }

  /**
   * See {@link Prp#getPageAccessoriesHref()}.
   */
  public String getPageAccessoriesHref() {
    return hrefAux;
  }

  /**
   * See {@link Prp#getChannel()}.
   */
  public String getChannel() {
    return channel;
  }

  /**
   * See {@link Prp#getTopLevelEditions()}.
   */
  public PrxEdition[] getTopLevelEditions() {
    return editions;
  }

  /**
   * Explicit traversal stack for getEditions: each frame holds a sibling array and the index to
   * resume at once the descended child array is exhausted.
   */
  static class Stack {
    PrxEdition[] editions;
    int index;
    Stack next;
    Stack(Stack next, PrxEdition[] editions, int index) {
      this.next = next;
      this.editions = editions;
      this.index = index;
    }
  }

  /**
   * See {@link Prp#getEditions()}.
   */
  public PrxEdition[] getEditions() {
    // Depth-first pre-order walk without recursion. Example: top level [A,B], where A has children
    // [A1]: adds A, pushes ([A,B],1), descends to [A1], adds A1, pops back to index 1, adds B,
    // then breaks on the empty stack, giving A, A1, B. Null editions give an empty array.
    List edlist = new ArrayList();
    PrxEdition[] editions = this.editions;
    
    int j = 0;
    Stack stack = null;
    while(editions != null) {
      if(j < editions.length) {
        edlist.add(editions[j]);
        PrxEdition[] children = editions[j].getDerivedEditions();
        // Advanced before pushing, so the saved frame resumes at the next sibling rather than
        // revisiting this one.
        j++;
        if(children != null && children.length > 0) {
          stack = new Stack(stack, editions, j);
          editions = children;
          j = 0;
        }
      } else if(stack == null) {
        break;
      } else {
        j = stack.index;
        editions = stack.editions;
        stack = stack.next;
      }
    }
    return (PrxEdition[])edlist.toArray(new PrxEdition[edlist.size()]);
  }

  /**
   * See {@link Prp#getEdition(String editionid)}
   */
  public PrxEdition getEdition(String editionid) {
    return (PrxEdition)editionMap.get(editionid);
  }

  /**
   * See {@link Prp#getEditionByName(String nameWithStars)}.
   */
  public PrxEdition getEditionByName(String nameWithStars) {
    // Editions sharing a name with stars collapse to one entry; the last one iterated wins, and
    // HashMap iteration order is unspecified.
    if(nameToEditionMap == null) {
      nameToEditionMap = new HashMap();
      Iterator it = editionMap.values().iterator();
      while(it.hasNext()) {
        PrxEdition ed = (PrxEdition)it.next();
        nameToEditionMap.put(ed.getNameWithStars(), ed);
      }
    }
    return (PrxEdition)nameToEditionMap.get(nameWithStars);
  }

  /**
   * See {@link Prp#getEomDb()}.
   */
  public EomDb getEomDb() {
    return db;
  }

  /**
   * See {@link Prp#getInfo()}.
   */
  public ObjectInfo getInfo() throws Exception {
    // Fetched once and cached; stays null when no object was loaded.
    if(info == null && obj != null) {
      info = obj.get_object_info();
    }
    return info;
  }

  /**
   * creates a PrpImpl and loads it from the given object
   */
  public static PrpImpl create(EomDb db, _Object obj, ObjectInfo info) throws Exception {
    PrpImpl ed = new PrpImpl();
    ed.load(db, obj, info);
    return ed;
  }

  /**
   * load the PRP from a _Object and ObjectInfo, reading all its content
   * in memory
   **/
  public void load(EomDb db, _Object obj, ObjectInfo info) throws Exception {
    // Reads the whole object content into memory, then delegates to the byte-array overload.
    byte[] buf = (ReadFormatHelper.narrow(obj)).read_all();
    load(db, obj, info, buf);
  }

  public void load(EomDb db, _Object obj, ObjectInfo info, byte[] content) throws Exception {
    this.db = db;
    this.obj = obj;
    // Callers may pass null info; it is then fetched from the object itself.
    if(info == null) {
      info = obj.get_object_info();
    }
    this.info = info;
    // Product attributes come from the object's system attributes, not from the XML body.
    productInfo = new ProductInfoImpl(info.system_attributes);

    InputSource is = new InputSource(new ByteArrayInputStream(content));
    // Gives the input a base URI so relative entity references resolve against it; the resolver
    // built on db then handles them.
    is.setSystemId("eom:///");
    EomEntityResolver resolver = new EomEntityResolver(db);

    XMLReader xr = null;

    xr = XMLReaderFactory.createXMLReader(SAX_PARSER_CLASS);

    // During parse the handler writes hrefGrid, hrefAux, channel, editions and editionMap on this
    // instance, so those fields are only meaningful after parse returns.
    ContentH h = new ContentH();
    xr.setContentHandler(h);
    xr.setErrorHandler(h);
    xr.setEntityResolver(resolver);
    xr.parse(is);
  }

  /**
   * loads the editions connected to this product by print page links
   */
  public void loadEditions() throws Exception {
    RelationshipAdmin ra = db.getRelationshipAdmin();
    ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
    // Lists objects related by print page links. Each role name is an edition id, optionally
    // followed by '@' and further text, which is stripped before the lookup. Example: role name
    // "ed7@x" loads the edition with id "ed7". Related items whose id is not in editionMap are
    // skipped, and editions with no related item stay unloaded.
    ra.list_ex(obj, RT_PRINT_PAGE_LINKS, RN_XSMILE_LINK, 0, h, ith);
    if(h.value != null && h.value.length > 0) {
      ObjectRoleExItem[] items = h.value;
      for(int j=0; j<items.length; j++) {
        String rt = items[j].role_item.type;
        if(rt.equals(RT_PRINT_PAGE_LINKED)) {
          String rn = items[j].role_item.name;
          String id;
          int atpos = rn.indexOf('@');
          if(atpos >= 0) {
            id = rn.substring(0, atpos);
          } else {
            id = rn;
          }
          PrxEditionImpl ed = (PrxEditionImpl)editionMap.get(id);
          if(ed != null) {
            ed.load(db, items[j].object_item.reference, items[j].object_item.info);
          }
        }
      }
    }
    // Set even when no links were found, so bindPxpFiles will not query again.
    editionsLoaded = true;
  }

  /**
   * Returns null when load has not run (productInfo unset). Otherwise it ensures editions are
   * loaded and prepares a PxpProduct at scale 1 with no root, using this object's file system
   * path.
   */
  public com.evmefen.print.pxp.PxpProduct bindPxpFiles() throws Exception {
    if(productInfo == null) {
      return null;
    }

    if(editionsLoaded == false) {
      loadEditions();
    }

    String path = Utils.pathToString(FileSystemObjectHelper.narrow(obj).get_path());
    com.evmefen.print.pxp.PxpProduct pxpprod =
      new com.evmefen.print.pxp.PxpProduct(
        this, path, db, 1f, null);
    pxpprod.prepare();
    return pxpprod;
  }

  /**
   * SAX handler reading the product attributes and the edition tree
   */
  class ContentH extends DefaultHandler implements ErrorHandler {
    /**
     * Element depth: 0 is the document element, 1 its children, and so on. It is incremented after
     * each start and decremented before each end, so both handlers see the same value for a given
     * element.
     */
    int st;
    /**
     * Saves the enclosing edition and its partly filled child list while a nested edition element
     * is being parsed.
     */
    class Stack {
      List editionList;
      PrxEditionImpl edition;
      Stack next;
      Stack(Stack next, List editionList, PrxEditionImpl edition) {
        this.next = next;
        this.editionList = editionList;
        this.edition = edition;
      }
    }
    StringBuffer sb = new StringBuffer();
    /**
     * Edition whose element is currently open; null at top level.
     */
    PrxEditionImpl edition;
    /**
     * Children being collected for the open edition, or the top-level editions when none is open.
     */
    List editionList = new ArrayList();
    Stack stack;
    boolean inEditions;

    public void characters(char[] ch, int start, int length) {
      sb.append(ch, start, length);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
      sb.setLength(0);
      try {
        // Edition elements count only at depth 2 or more inside editions, editions only at depth
        // 1, and document attributes only at depth 0. Example: prp > editions > edition a >
        // edition b gives top-level edition a with child b.
        if(st >= 2 && inEditions && localName.equals("edition")) {
          PrxEditionImpl ed = new PrxEditionImpl();
          ed.name = atts.getValue("name");
          ed.id = atts.getValue("id");
          ed.star = atts.getValue("star");
          ed.editionPath = atts.getValue("editionPath");
          String id = atts.getValue("id");
          // An edition with a missing or already seen id is kept out of editionMap and its
          // parent's list, yet still pushed so its end tag balances the stack; its own children
          // are still indexed.
          if(id != null && !editionMap.containsKey(id)) {
            editionMap.put(id, ed);
            editionList.add(ed);
          }

          // Pushes the parent context; the new edition's children are gathered in a fresh list
          // until its end tag.
          stack = new Stack(stack, editionList, edition);
          edition = ed;
          editionList = new ArrayList();
        } else if(st == 1 && localName.equals("editions")) {
          inEditions = true;
        } else if(st == 0) {
          hrefGrid = atts.getValue("hrefGrid");
          hrefAux = atts.getValue("hrefAux");
          channel = atts.getValue("channel");
        }
      } catch(Exception ex) {
        log.error("startElement: ", ex);
      }
      // Incremented even when the body threw, keeping depth balanced with endElement.
      st++;
    }

    public void endElement(String namespaceURI, String localName, String qName) {
      st--;

      try {
        if(st >= 2 && inEditions && localName.equals("edition")) {
          // Freezes the collected children into the edition's array, then restores the parent
          // edition and its list.
          editionList.toArray(edition.children = new PrxEditionImpl[editionList.size()]);
          edition = stack.edition;
          editionList = stack.editionList;
          stack = stack.next;
        } else if(st == 1 && localName.equals("editions")) {
          inEditions = false;
        } else if(st == 0) {
          // At the end of the document element, the top-level list becomes editions.
          editionList.toArray(editions = new PrxEditionImpl[editionList.size()]);
        }
      } catch(Exception ex) {
        log.error("endElement: ", ex);
      }
    }

    /**
     * Warnings are logged only when debug logging is on. Errors are logged and parsing continues,
     * while fatal errors abort load with a SAXException.
     */
    public void warning(SAXParseException ex) throws SAXException {
      if(log.isDebugEnabled()) {
        log.warn(ex + " line: "+ex.getLineNumber() + " systemId: " + ex.getSystemId());
      }
    }

    public void error(SAXParseException ex) throws SAXException {
      log.error(ex+ " line: "+ex.getLineNumber() + " systemId: " + ex.getSystemId());
    }

    public void fatalError(SAXParseException ex) throws SAXException {
      throw new SAXException(ex + " line: "+ex.getLineNumber() + " systemId: " + ex.getSystemId());
    }
  }

  /**
   * merge all the PRP XML files
   */
  public static org.w3c.dom.Document mergePxpFiles(Object inobj)
  {
    // Returns null for anything but a WebObject, and logs and returns null on any failure.
    // Editions are not loaded here before merging.
    if(inobj instanceof WebObject) {
      try {
        WebObject wo = (WebObject)inobj;
        EomDbObject o = wo.getEomDbObject();
        EomDb db = o.getEomDb();
        PrpImpl prp = new PrpImpl();
        prp.load(db, o.getEomObject(), o.getInfo(), wo.getContent());
        MergePxpFiles mpf = new MergePxpFiles(prp, o.getPath(), db);

        return mpf.merge();
      } catch(Exception ex) {
        log.error("mergePxPFiles: "+ex);
        return null;
      }
    }

    return null;
  }


  /**
   * loads the PxpProduct without reversing the shapes
   */
  public static PxpProduct loadPxpProductNoReorder(Object inobj, float scale) {
    // Each public overload only fixes the reverseShapes flag and the optional pxpRoot, then
    // delegates to loadPxpProductImpl.
    return loadPxpProductImpl(inobj, scale, false, null);
  }

  /**
   * loads the PxpProduct
   */
  public static PxpProduct loadPxpProduct(Object inobj, float scale) {
    return loadPxpProductImpl(inobj, scale, true, null);
  }

  /**
   * loads the PxpProduct from the given root without reversing the shapes
   */
  public static PxpProduct loadPxpProductNoReorder(Object inobj, float scale, String pxpRoot) {
    return loadPxpProductImpl(inobj, scale, false, pxpRoot);
  }

  /**
   * loads the PxpProduct from the given root
   */
  public static PxpProduct loadPxpProduct(Object inobj, float scale, String pxpRoot) {
    return loadPxpProductImpl(inobj, scale, true, pxpRoot);
  }

  /**
   * loads the PxpProduct of a PRP, or of a single edition when the object
   * is not a PRP
   */
  private static PxpProduct loadPxpProductImpl(Object inobj, float scale, boolean reverseShapes, String pxpRoot)
  {
    if(inobj instanceof WebObject) {
      try {
        WebObject wo = (WebObject)inobj;
        EomDbObject o = wo.getEomDbObject();
        EomDb db = o.getEomDb();
        String ext = o.getNameExtension();
        PrpImpl prp;
        String path;
        String namewithstars = null;
        // A .prp object is parsed as the product and all its editions are loaded. Any other
        // extension is treated as an edition: its product comes from getPrintProduct, and the path
        // from the product's object.
        if(ext.equals(".prp")) {
          prp = new PrpImpl();
          prp.load(db, o.getEomObject(), o.getInfo(), wo.getContent());
          prp.loadEditions();
          path = o.getPath();
        } else {
          PrxEditionImpl ed = new PrxEditionImpl();
          ed.load(db, o.getEomObject(), o.getInfo(), wo.getContent());
          prp = (PrpImpl)ed.getPrintProduct();
          namewithstars = ed.getNameWithStars();
          path = new EomDbObject(db, prp.obj).getPath();
        }

        PxpProduct pxpprod = new PxpProduct(prp, path, db, scale, pxpRoot);
        pxpprod.setReverseShapes(reverseShapes);
        pxpprod.prepare();
        // A product loads every edition, while an edition source loads only itself, matched by
        // name with stars; shapes are ordered in both cases.
        if(namewithstars == null) {
          pxpprod.load();
        } else {
          pxpprod.loadThisEditionOnly(namewithstars);
        }
        pxpprod.orderShapes();
        return pxpprod;
      } catch(Exception ex) {
        log.error("loadPxpProduct: ", ex);
        return null;
      }
    }

    return null;
  }

  /**
   * loads the PRP with its editions
   */
  public static PrpImpl loadPlan(Object inobj) {
    // Same steps as the .prp branch of loadPxpProductImpl, but returns the loaded product itself;
    // null for a non-WebObject or on any failure.
    if(inobj instanceof WebObject) {
      try {
        WebObject wo = (WebObject)inobj;
        EomDbObject o = wo.getEomDbObject();
        EomDb db = o.getEomDb();
        PrpImpl prp = new PrpImpl();
        prp.load(db, o.getEomObject(), o.getInfo(), wo.getContent());
        prp.loadEditions();

        return prp;
      } catch(Exception ex) {
        log.error("loadPlan: "+ex);
        return null;
      }
    }

    return null;
  }

  /**
   * returns the grid of the document in the specified path using the given db
   *
   * @param gridHref property path (eg return from {@link #getGridHref()}
   * @param productName the name of the product being loaded
   * @param db the database used to load the grid
   */
  public static PageGrid getGrid(String gridHref, String productName, EomDb db) {
    // A null or empty href returns null without touching the cache. Lookup and load run under the
    // map lock, so one href loads once; the first caller's productName builds the cached grid and
    // later names are ignored. If PropertyImpl.load fails or returns null, null is cached and
    // returned from then on.
    if(gridHref != null && gridHref.length() > 0) {
      synchronized(gridMap) {
        if(gridMap.containsKey(gridHref)) {
          return (PageGrid)gridMap.get(gridHref);
        } else {
          PageGridImpl grid = null;
          try {
            PropertyImpl prop = PropertyImpl.load(gridHref, db);
            if(prop != null) {
              grid = new PageGridImpl(prop, productName, db);
            }
          } catch(Exception ex) {
            log.error("getGrid: ", ex);
          }
          gridMap.put(gridHref, grid);
          return grid;
        }
      }
    }
    return null;
  }

}
