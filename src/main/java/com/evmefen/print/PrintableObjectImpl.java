/*
 * Wraps a repository object and its database, fetching object info and linked pages on demand and
 * caching both. getPages lists the object's relationships, keeps those of the print-page-links
 * role type, parses each source role name into content id, product and edition, and loads a
 * PglImpl for each one under its content id.
 */
package com.evmefen.print;

import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.RelationshipAdmin;
import EOM._Object;

import com.evmefen.wa.util.EomDb;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PrintableObjectImpl 
implements PrintableObject {
	
	final static Logger log = Logger.getLogger("printableObjectImpl");
	
  static final String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";
  static final String RN_XSMILE_LINK = "Xsmile::Link";
  static final String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";
  protected static final boolean TRACE = false;
	
	EomDb db;
	_Object obj;
	ObjectInfo info;
	/**
	 * Content id to loaded PglImpl; built on the first getPages call.
	 */
	Map pglMap;
	
	public PrintableObjectImpl() {}
	public PrintableObjectImpl(final EomDb db, _Object obj)
	throws Exception {
		this.db = db;
		this.obj = obj;
	}
	public PrintableObjectImpl(final EomDb db, _Object obj, ObjectInfo info)
	throws Exception {
		this.db = db;
		this.obj = obj;
		this.info = info;
	}
	public EomDb getEomDb() {
		return db;
	}
	public _Object getObject() {
		return obj;
	}
	/**
	 * Fetched from the object on first use and cached; it stays null when there is no object, and
	 * a null result is fetched again on the next call.
	 */
	public ObjectInfo getInfo()
	throws Exception {
		if (info == null) {
			if (obj != null) {
				info = obj.get_object_info();
			}
		}
		return info;
	}
	public Map getPages()
	throws Exception {
    // The map is assigned before the query runs, so the relationships are listed at most once per
    // instance and later calls return whatever the map holds.
    if (pglMap == null) {
    	pglMap = new HashMap();
      RelationshipAdmin ra = db.getRelationshipAdmin();
      ObjectRoleExItemsHolder itemsHolder = new ObjectRoleExItemsHolder();
      ObjectRoleExItemIteratorHolder iteratorHolder = new ObjectRoleExItemIteratorHolder();
      ra.list_ex(obj, RT_PRINT_PAGE_LINKED, "*", 0, itemsHolder, iteratorHolder);
      if (itemsHolder.value != null && itemsHolder.value.length > 0) {
        String rt, rn;
        ObjectRoleExItem[] items = itemsHolder.value;
        for (int j=0;j<items.length;++j) {
        	rt = items[j].role_item.type;
          // Only items whose role type is RT_PRINT_PAGE_LINKS become pages; the rest are ignored.
          if (rt.equals(RT_PRINT_PAGE_LINKS)) {
            rn = items[j].source_role_item.name;
            // Splits the name at the first '@' and the first '/' after it: "c1@prod/ed2" gives
            // content id "c1", product "prod", editions ["ed2"]; "c1@prod" gives no editions; "c1"
            // is the content id alone.
            int atpos = rn.indexOf('@'); // g173695651@travel
            int slpos = rn.indexOf('/', atpos + 1);
            String contentid, product;
            String[] editions;
            if (atpos >= 0) {
              contentid= rn.substring(0, atpos);
              if (slpos >= 0) {
                product = rn.substring(atpos + 1, slpos);
                editions = new String[] { rn.substring(slpos + 1) };
              } else {
                product = rn.substring(atpos + 1);
                editions = null;
              }
            } else {
              contentid = rn;
              product = null;
              editions = null;
            }
            // Each link loads its own PglImpl; a repeated content id replaces the earlier map
            // entry.
            PglImpl pgl = new PglImpl(null, false);
            pgl.load(db, items[j].object_item.reference, items[j].object_item.info, product, editions, false);
            pglMap.put(contentid, pgl);
          }
        }
      }
    }
    return pglMap;
	}
}
