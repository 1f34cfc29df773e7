/*
 * Loads a page or product XML file from a repository object and drives the merge of its story
 * contents. loadPxpFile parses the file's content. If the root is a page element it builds one
 * page; otherwise it walks the product's editions and nested books, building a page for each page
 * element. Each page uses the grid named by its grid attribute and the file's coordinates mode.
 * The loaded edition and the database handle kept on the file are what mergeContents needs later.
 */
package com.evmefen.print.pxp;

import EOM.File;
import EOM.ObjectNotFound;
import EOM.Utils;

import com.evmefen.print.PrpImpl;
import com.evmefen.print.PrxEdition;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// represents a .pxp file
public class PxpFile {

	public enum CoordinatesMode {
		CM_GRID,
		CM_PAGE,
		CM_SPREAD
	}
	static final Logger log = Logger.getLogger("pxpFile");
	PrxEdition edition;
	PxpPglPage loader;
	EomDb db;
	String path;
	File file; // EOM file
	Element documentElement; // page element or product element
	/**
	 * Filled lazily by getCoordinatesMode from documentElement, so documentElement must be set
	 * before the first call.
	 */
	CoordinatesMode coordinatesMode;
	private PxpEdition pxpEdition;
	private PxpPage pxpPage;
	private String productName;

	/**
	 * Reads a major.minor.update version: major below 5 gives CM_GRID, above 5 gives CM_SPREAD,
	 * and for 5 the minor and update decide. E.g. "5.1.6" gives CM_PAGE, "5.1.7" CM_SPREAD,
	 * "5.0.9" CM_PAGE, "5.0.10" CM_SPREAD. A null element, fewer than three parts or a non-numeric
	 * major or minor gives CM_GRID.
	 */
	public static CoordinatesMode getCoordinatesMode(Element element) {
		String vers;
		if(element != null && (vers = element.getAttribute("version")).length() > 0) {
			String[] sa = vers.split("\\.");
			if(sa.length > 2) {
				try {
					int major = Integer.parseInt(sa[0]);
					if(major < 5) {
						return CoordinatesMode.CM_GRID;
					}
					if(major > 5) {
						return CoordinatesMode.CM_SPREAD;
					}
					int minor = Integer.parseInt(sa[1]);
					if(minor > 1) {
						return CoordinatesMode.CM_SPREAD;
					}
					// Splitting on non-digits keeps the leading number, so an update such as "7b"
					// reads as 7; an update starting with a non-digit gives an empty first part,
					// which fails to parse and falls to CM_GRID.
					String[] upds = sa[2].split("[^0-9]+");
					if(upds.length > 0) {
						int upd = Integer.parseInt(upds[0]);
						if((minor == 0 && upd < 10) || (minor == 1 && upd < 7)) {
							return CoordinatesMode.CM_PAGE;
						}
						return CoordinatesMode.CM_SPREAD;
					}
					else {
						return CoordinatesMode.CM_PAGE;
					}
				} catch(NumberFormatException ex) {
				}
			}
		}
		return CoordinatesMode.CM_GRID;
	}
	
	PxpFile(String path, PrxEdition edition) {
		this.path = path;
		this.edition = edition;
	}

	public String getPath() {
		return path;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Creates an empty edition on first call when none was loaded; mergeContents reads the field
	 * directly, so such an edition is still merged if a database is set.
	 */
	public PxpEdition getEdition() {
		if(pxpEdition == null) {
			pxpEdition = new PxpEdition(); 
		}
		return pxpEdition;
	}

	public String getProductName() {
		return productName;
	}

	public PxpPage getPage() {
		return pxpPage;
	}
	
	public CoordinatesMode getCoordinatesMode() {
		if(coordinatesMode != null) {
			return coordinatesMode;
		}
		
		return coordinatesMode = getCoordinatesMode(documentElement);
	}
	
	/**
	 * Only WebObject input is read; anything else returns null. A failure while reading or parsing
	 * is logged and the partly filled PxpFile is returned, so callers must check getPage or
	 * getEdition.
	 */
	public static PxpFile loadPxpFile(Object inobj, float scale) throws Exception {
		PxpFile pxpFile = null;
		if(inobj instanceof WebObject) {
			try {
				WebObject wo = (WebObject)inobj;
				EomDbObject o = wo.getEomDbObject();
				File file = o.getFile();
				pxpFile = new PxpFile(Utils.pathToString(file.get_path()), null);
				pxpFile.file = file;
				pxpFile.db = o.getEomDb();
				DOMParser parser = new DOMParser();
				// do not resolve external entities
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.parse(new InputSource(new ByteArrayInputStream(PxpProduct.fixupBadChars(file.read_all()))));
				parser.getDocument();
				Element docel = parser.getDocument().getDocumentElement();
				pxpFile.documentElement = docel;
				// A page root yields a single page and no edition; productName is still null here,
				// so that page's grid is looked up without a product name.
				if("page".equals(docel.getTagName())) {
					PxpPage page = PxpProduct.loadPage(docel,
							new PxpPage(docel, scale, pxpFile.db,
								PrpImpl.getGrid(docel.getAttribute("grid"), pxpFile.productName, pxpFile.db),
								pxpFile.getCoordinatesMode()));
					if(page != null) {
						pxpFile.pxpPage = page;
					}
				}
				else {
					// product file: load the pages of its editions
					PxpEdition ed = null;
					List<PxpPage> pagelist = new ArrayList<PxpPage>();
					Element productel = parser.getDocument().getDocumentElement();
					pxpFile.productName = productel.getAttribute("name");
					for(Node ednode = productel.getFirstChild(); ednode != null; ednode = ednode.getNextSibling()) {
						if(ednode.getNodeName().equals("edition")) {
							Element el = (Element)ednode;
							// getElementsByTagName searches all descendants, so pages nested only
							// inside books still keep an edition from being skipped.
							NodeList nl = el.getElementsByTagName("page");
							int pagecount = nl.getLength();
							if(pagecount == 0) {
								// ignore fully empty editions
								continue;
							}
							ed = new PxpEdition();
							ed.name = el.getAttribute("name");
							ed.stars = el.getAttribute("stars");
							for(Node cnode = ednode.getFirstChild(); cnode != null; cnode = cnode.getNextSibling()) {
								String cname;
								if((cname =  cnode.getNodeName()).equals("book")) {
									loadBook(cnode, pagelist, pxpFile, scale);
								}
								else if(cname.equals("page")) {
									PxpPage page = PxpProduct.loadPage(cnode,
											new PxpPage(cnode, scale, pxpFile.db,
												PrpImpl.getGrid(((Element)cnode).getAttribute("grid"), pxpFile.productName, pxpFile.db),
												pxpFile.getCoordinatesMode()));
									if(page != null) {
										pagelist.add(page);
									}
								}
							}
						}
					}
					ed.setPages((PxpPage[])pagelist.toArray(new PxpPage[pagelist.size()]));
					pxpFile.pxpEdition = ed;
					
				}
			}
			catch(Exception ex) {
				log.error("loadPxpProduct: ", ex);
			}
		}
		return pxpFile;
	}

	// recursive method
	static void loadBook(Node parent, List<PxpPage> pagelist, PxpFile pxpFile, float scale) {

		// Walks the children depth first, so pages are appended in document order with any book
		// nesting flattened.
		for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			String name;
			if((name = node.getNodeName()).equals("book")) {
				loadBook(node, pagelist, pxpFile, scale);
			}
			else if(name.equals("page")) {
				PxpPage page = PxpProduct.loadPage(node, 
					new PxpPage(node, scale, pxpFile.db,
						PrpImpl.getGrid(((Element)node).getAttribute("grid"), pxpFile.productName, pxpFile.db),
						pxpFile.getCoordinatesMode()));
				if(page != null) {
					pagelist.add(page);
				}
			}
		}
	}

	/**
	 * Same as the five-argument form with merged-content logging off.
	 */
	public static void mergeContents(PxpFile pxpFile, String groupingAttributeName, boolean mergeImages, boolean mergeFromScratch) throws ObjectNotFound {
		mergeContents(pxpFile, groupingAttributeName, mergeImages, mergeFromScratch, false);
	}

	/**
	 * Does nothing without a loaded edition and a database. The channel joins product name and
	 * edition, e.g. product "news", edition "city" and stars "2" give "news/city-2".
	 */
	public static void mergeContents(PxpFile pxpFile, final String groupingAttributeName,
									 final boolean mergeImages, final boolean mergeFromScratch, final boolean logMergedContent) throws ObjectNotFound {

		if (pxpFile != null && pxpFile.pxpEdition != null && pxpFile.db != null) {
			String channel = pxpFile.getProductName() + '/' + pxpFile.pxpEdition.getNameWithStars();
			pxpFile.pxpEdition.mergeStoryContents(pxpFile.db, channel, groupingAttributeName, mergeImages, mergeFromScratch, logMergedContent);
		}

	}
}
