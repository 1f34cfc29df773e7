package com.evmefen.print.merge;

import com.evmefen.dtx.DtxContentItem;
import com.evmefen.print.Pgl;
import com.evmefen.print.PglContent;
import com.evmefen.print.PglItem;
import com.evmefen.print.PglStory;
import com.evmefen.print.PglStoryElement;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EmDtdExt;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.HyperlinkType;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implements the inline content merge algorithm. Content of all processed stories 
 * of an aggregation object is merged in a template article.
 */
public class MergeText {

	/**
	 * Default attribute name describing the xml path to a PGL content item
	 */
	public static final String ATTR_XP_NAME = "xp";
	/**
	 * Default PGL cid attribute name to describe content item id
	 */	
	public static final String ATTR_CID_NAME = "cid";
	/**
	 * Default format name attribute name to describe usage format name 
	 */
	public static final String ATTR_FORMAT_NAME = "format";
	/**
	 * Default XML attribute name used to describe an element 
	 * merge id
	 */
	static final String ATTR_MERGEID_NAME = "mergeId";
	/**
	 * Default XML attribute name used to describe id
	 */
	static final String ATTR_ID_NAME = "id";
	/**
	 * Fixed prefix to add to element ids
	 */
	private static final String ELEMENT_ID_PREFIX = "_";

	/**
	 * Log
	 */
	private static final Logger log = Logger.getLogger(MergeText.class);
	/**
	 * A merge context interface to interrogate DTD info
	 */
	private MergeTextContext context;
	/**
	 * XML parser
	 */
	private DOMParser parser;
	/**
	 * Set of valid content set names for a DTD
	 */
	private Map<EmDtdExt, Set<String>> contentSetMap = new HashMap<EmDtdExt, Set<String>>();
	/**
	 * Set of valid container names
	 */
	private Set<String> containerNamesSet;
	/**
	 * Set of valid content set names
	 */
	private Set<String> contentSet;
	/**
	 * Set of elements used as merged content
	 */
	private Set<Element> usedElements = new HashSet<Element>();
	/**
	 * Map of merged and orphan items
	 */
	private Map<Element, Item> itemsMap = new HashMap<Element, Item>();
	/**
	 * Map of elements to category containers
	 */
	private Map<Element, Container> containerMap = new HashMap<Element, Container>();
	/**
	 * Map of all content items to loose containers
	 */
	private Map<Element, Container> elementToContainer = new HashMap<Element, Container>();
	/**
	 * Map of all content items to their mergeIds to use
	 * in merge algorithm
	 */
	private Map<String, Item> masterItemsMap;

	/**
	 * Constructs this MergeText object
	 * @param context interrogation interface
	 */
	public MergeText(MergeTextContext context) {
		super();
		this.context = context;
		parser = new DOMParser();
		try {
			// If any feature call throws, the later calls in this block are skipped and the error
			// is only logged. Construction still succeeds.
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(Exception ex) {
			log.error("ctor: "+ex);
		}
	}

	/**
	 * Merges stories content of the parameter
	 * @param storyMapList list of stories content
	 * @param channel channel name for content item "channel"
	 * @return a mapped 1 : 1 to mergeable story items "storyItem -> merged storyItem"
	 */
	public Map<MergeableStoryItem, MergeableStoryItem> merge(List<Map<String, List<StoryContent>>> storyMapList, 
			String channel) { 
		
		// A map to remember created aggregated contents
		Map<Document, List<Item>> docItemsMap = new HashMap<Document, List<Item>>();
		// A map to record all merged story items not based on merged aggregations
		Map<MergeableStoryItem, MergeableStoryItem> tomerged = new HashMap<MergeableStoryItem, MergeableStoryItem>();
		Iterator<Map<String, List<StoryContent>>> itstory = storyMapList.iterator();
		Set<String> pglItemIdSet = new HashSet<String>();

		// for all story slots
		while(itstory.hasNext()) {
			Map<String, List<StoryContent>> storyMap = itstory.next();
			Iterator<Map.Entry<String, List<StoryContent>>> it = storyMap.entrySet().iterator();

			// for all stories of the slot
			while(it.hasNext()) {
				Map.Entry<String, List<StoryContent>> e = it.next();
				String storyName = e.getKey();
				
				// Reset global maps
				masterItemsMap = null;
				containerMap.clear();
				elementToContainer.clear();
				usedElements.clear();
				itemsMap.clear();
				
				log.debug("story merge for: "+storyName);
				List<StoryContent> l = e.getValue();
				if (l.size() > 0) {
					
					// Initialize cache maps
					Iterator<StoryContent> its = l.iterator(); 
					pglItemIdSet.clear();
					int count = 0;

					// Prepare a cloned list of story contents to merge
					List<StoryContent> clist = new ArrayList<StoryContent>();
					while(its.hasNext()) {
						StoryContent sc = its.next();
						// if the story is mergeable and content is mergeable
						if (sc.mergeableStoryItem.isMergeable() && 
								(sc.xp != null || 
										(sc.xp = context.getContentItemXPath(sc.contentNode)) != null) && 
										sc.xp.length() > 0) {

							if (context.getMergeImages() || sc.mergeableStoryItem.getIsXml()) { 
								// get xp component values
								String xp = sc.xp;
								int pos;
								// Splits a predicate off the xp. For "/doc/p[@id='k1']" the '[' is
								// at 6, pos+5 lands on the quote at 11, sc.xp becomes "/doc/p" and
								// elementId becomes "k1". Any character acts as the delimiter. An
								// empty value gives pos2 == pos+1, and a missing closing delimiter
								// gives -1, so neither sets an id.
								if ((pos = xp.indexOf('[')) > 0) {
									sc.xp = xp.substring(0, pos);
									if (xp.startsWith("@id=", pos+1)) {
										pos += 5;
										char delim = xp.charAt(pos);
										int pos2 = xp.indexOf(delim, pos+1);
										if (pos2 > pos+1) {
											sc.elementId = xp.substring(pos+1, pos2);
										}
									}
								}
								// An empty content item id is treated like null. Such a content is
								// skipped without taking a pageOrder slot.
								if (sc.pglItemId == null && 
										(sc.pglItemId = context.getContentItemId(sc.contentNode)) != null &&
										sc.pglItemId.length() == 0) {
									sc.pglItemId = null;
								}
								if (sc.pglItemId == null) {
									log.error("no content item id");
									continue;
								}			
								// Only the first content with a given id in a story becomes a
								// candidate. The set is cleared per story, so ids may repeat
								// across stories.
								if (pglItemIdSet.add(sc.pglItemId)) {
									
									// Archive story content
									if (sc.formatName == null) {
										sc.formatName = context.getFormatName(sc.contentNode);
									}
									sc.order = context.getXmlOrder(sc.xp);
									sc.pageOrder = count++;
									clist.add(sc);
									log.debug("merge candidate: "+sc.mergeableStoryItem.getSourceName() + ", format:"+sc.formatName);
								}
							}
						}
					}
					
					// sort the story contents to merge
					if (clist.size() > 0) {
						StoryContent[] sca;
						clist.toArray(sca = new StoryContent[clist.size()]);
						Arrays.sort(sca);
	
						// The longest-text XML source becomes the target item. If no XML source
						// parses, itemIndex stays -1 and the story is skipped.
						int itemIndex = -1;
						// determine the content object with the largest text length
						Map<String, Document> loidToDoc = new HashMap<String, Document>();
						XPath xptext = null;
						try {
							xptext = new DOMXPath(".");
						}
						catch(JaxenException ex) {
							log.error("xptext: "+ex);
						}
						Document mergedDoc = null;
						int maxs = -1;
						// Each source loid is parsed once. Later contents with the same loid reuse
						// the cached document, or get null if its parse failed, since failures are
						// never cached.
						Set<String> visited = new HashSet<String>();
						for (int j=0; j<sca.length; j++) {
							StoryContent sc = sca[j];
							sc.isAsset = !sc.mergeableStoryItem.getIsXml();
							Document doc;
							if (!sc.isAsset) {
								if (visited.add(sc.mergeableStoryItem.getSourceLoid())) {
									try {
										// The destination content is read at most once per story
										// and only when non-empty. Its presence makes this an
										// update (isNewMerge false) instead of a new merge.
										if (sc.mergeableStoryItem.hasDestinationObject() && 
												mergedDoc == null) {
											byte[] buf = sc.mergeableStoryItem.readDestinationContent();
											if (buf.length > 0) {
												// The parser is shared, so getDocument must be read
												// before the next parse replaces the result.
												parser.parse(new InputSource(new ByteArrayInputStream(buf)));
												mergedDoc = parser.getDocument();
											}
										}
										sc.mergeableStoryItem.bindSourceVersionAndFormat();
										byte[] buf = sc.mergeableStoryItem.getSourceContentBuffer();
										parser.parse(new InputSource(new ByteArrayInputStream(buf)));
										doc = parser.getDocument();
										loidToDoc.put(sc.mergeableStoryItem.getSourceLoid(), doc);
										docItemsMap.put(doc, buildDocumentContentItems(doc, getContentSet(doc),
												channel));
										String s = xptext.stringValueOf(doc.getDocumentElement());
										int slen;
										// Strict comparison keeps the earliest content in sorted
										// order on a tie.
										if (maxs < (slen = s.length())) {
											maxs = slen;
											itemIndex = j;
										}
									}
									catch(Exception ex) {
										log.error("read or parse content for loid "+
												sc.mergeableStoryItem.getSourceLoid()+
												" : ", ex);
										doc = null;
									}

								} else {
									doc = loidToDoc.get(sc.mergeableStoryItem.getSourceLoid());
								}
								sc.doc = doc;
							}
						}

						// get preferred merged document
						if (itemIndex < 0) {
							continue;
						}

						boolean isNewMerge = mergedDoc == null;
						if (mergedDoc == null && (mergedDoc = loidToDoc.get(sca[itemIndex].mergeableStoryItem.
								getSourceLoid())) == null) {
							continue;
						}
						this.contentSet = getContentSet(mergedDoc);
						containerNamesSet = getContainerNames(mergedDoc);
						if (contentSet == null || contentSet.size() == 0) { 
							continue;
						}
						
						// create items for the merged document
						List<Item> masterContentItems;
						if (isNewMerge && context.getMergeFromScratch()) {
							// clone document 
							Document cloned = (Document)mergedDoc.cloneNode(true);
							cloned.removeChild(cloned.getDocumentElement());
							mergedDoc = cloned;
							masterContentItems = new LinkedList<Item>();
						}
						else {
							masterContentItems = buildDocumentContentItems(mergedDoc, contentSet,
									channel);
						}
						// Element ids are keyed with the "_" prefix so they cannot collide with a
						// mergeId of the same text. For example, mergeId "a1" and element id "a1"
						// become keys "a1" and "_a1".
						if (!isNewMerge) {
							docItemsMap.put(mergedDoc, masterContentItems);
							// create a map from mergeIds
							masterItemsMap = new HashMap<String, Item>();
							for (Item item : masterContentItems) {
								if (item.mergeId != null) {
									masterItemsMap.put(item.mergeId, item);
								}
								if (item.elementId != null) {
									masterItemsMap.put(ELEMENT_ID_PREFIX + item.elementId, item);
								}
							}
							// set element ids
							for (StoryContent sc : sca) {
								// Taking the master's element id lets findItem match the same
								// element id in the source documents.
								Item item = masterItemsMap.get(sc.pglItemId);
								if (item != null) {
									// adjust element ids
									sc.elementId = item.elementId;
								}
							}
						}

						Collections.sort(masterContentItems);
						EmDtdExt dtx = context.getDtx(mergedDoc);

						// create a pglitem mergeId set to recover used Pgl via pgx
						Set<String> cidset = new HashSet<String>();
						for (StoryContent sc : sca) {
							if (sc.pglItemId != null) {
								cidset.add(sc.pglItemId);
							}
						}
						// create a document mergeId pgl mergeId map to use in expanding 
						Map<Document, Map<String, Element>> docToCidMap = null;
						Set<Document> docset = new HashSet<Document>();
						for (StoryContent sc : sca) {
							if (sc.doc != null && docset.add(sc.doc)) {
								Pgl[] pgla = sc.mergeableStoryItem.getSourcePgxPglArray();
								if (pgla != null) {
									// map content items to elements
									Map<String, Element> cidToElement = processPgx(
											pgla, sc.pglLoid, sc.doc,
											cidset);
									if (cidToElement != null) {
										if (docToCidMap == null) {
											docToCidMap = new HashMap<Document, Map<String, Element>>();
										}
										docToCidMap.put(sc.doc, cidToElement);
									}
								}
							}
						}
						
						// Find target elements
						int orphanAssets = 0, totalAssets = 0;
						// XML contents are located in this order: element id among their
						// document's items, then the pgx mapping, then the xp. Assets try the same
						// steps across every parsed document.
						for (StoryContent sc : sca) {
							Map<String, Element> cidToElement = null;
							if (sc.doc != null) {
								List<Item> docItems = docItemsMap.get(sc.doc);
								if (docItems != null && sc.elementId != null) {
									findItem(sc, docItems);
								}
								if (sc.element == null && docToCidMap != null) {
									cidToElement = docToCidMap.get(sc.doc);
									if (cidToElement != null) {
										sc.setElement(cidToElement.get(sc.pglItemId));
									}
								}
								if (sc.element == null) {
									try {
										findXpath(sc, sc.doc, false, null,
												cidToElement);
									}
									catch(Exception ex) {
										log.error("findXpath: ", ex);
									}
								}
							}
							else if (sc.isAsset) {
								// try to find the item by its element id
								if (sc.elementId != null) {
									for (Map.Entry<Document, List<Item>> entry : docItemsMap.entrySet()) {
										List<Item> docItems = entry.getValue();
										findItem(sc, docItems);
										if (sc.element != null) {
											sc.doc = entry.getKey();
											break;
										}
									}
								}

								// try  to assign an id based on a Pgl mapping
								if (sc.element == null && docToCidMap != null) {
									for (Map.Entry<Document, Map<String, Element>> entry : docToCidMap.entrySet()) {
										cidToElement = entry.getValue();
										sc.setElement(cidToElement.get(sc.pglItemId));
										if (sc.element != null) {
											sc.doc = entry.getKey();
											break;
										}
									}
								}
								// try findxpath
								if (sc.element == null) {
									for (Document doc : docItemsMap.keySet()) {
										try {
											findXpath(sc, doc, true, dtx,
													null);
										}
										catch(Exception ex) {
											log.error("findXpath(img): ", ex);
										}
										if (sc.element != null) {
											break;
										}
									}
								}
								// An orphan asset is one whose element was found in no document.
								if (sc.doc == null) {
									orphanAssets++;
								}
								totalAssets++;
							}
							// Recording used elements stops findXpath from binding one element to
							// two contents.
							if (sc.element != null) {
								if (elementToContainer != null) {
									sc.container = elementToContainer.get(sc.element);
								}
								usedElements.add(sc.element);
							}
						}

						if (!context.getMergeImages()) {
							orphanAssets = 0;
						}

						if (totalAssets > 0) {
							// set the hyperlink solver
							sca[itemIndex].mergeableStoryItem.setNeedsHyperlinksResolution(true);
						}
						// if there's only 1 asset assign the element to a container
						if (orphanAssets == 1) {
							// if there's an asset place the asset in the best container
							// get xp container name
							StoryContent scasset = null;
							for (StoryContent sc : sca) {
								if (sc.isAsset && sc.doc == null) {
									scasset = sc;
									break;
								}
							}
							if (scasset != null) {
								String cname = getContainerName(scasset.xp);
								for (StoryContent sc : sca) {
									if (sc.container != null && 
											sc.container.name.equals(cname) &&
											sc.container.acceptAsset(scasset, 
													usedElements, dtx)) {
										sc.container.addAssetElement(
												scasset, 
												usedElements);
										setHyperlinkAttribute(scasset, dtx);
										orphanAssets = 0;
										break;
									}
								}
							}
						}
						else if (orphanAssets > 1) {
							// assign each orphan asset to the nearest accepting container  
							Set<StoryContent> visitedStoryContents = new HashSet<StoryContent>();
							Set<Container> visitedContainers = new HashSet<Container>();

							for (;orphanAssets>0; orphanAssets--) {
								double gmindist = Double.MAX_VALUE;
								StoryContent gasset = null;
								Container gcontainer = null;
								for (StoryContent sc : sca) {
									if (sc.isAsset && sc.doc == null && !visitedStoryContents.contains(sc)) {
										double mindist = Double.MAX_VALUE;
										Container container = null;
										String cname = getContainerName(sc.xp);
										for (StoryContent scc : sca) {
											if (sc != scc && scc.container != null && 
													!visitedContainers.contains(scc.container) &&
													scc.container.name.equals(cname) &&
													scc.container.acceptAsset(sc, usedElements, dtx)) {
												if (sc.shapeCenter == null || scc.shapeCenter == null) {
													mindist = 0;
													container = scc.container;
													break;
												}
												double d = sc.shapeCenter.distanceSq(scc.shapeCenter);
												if (d < mindist) {
													mindist = d;
													container = scc.container;
												}
											}
										}
										if (mindist < gmindist) {
											gmindist = mindist;
											gasset = sc;
											gcontainer = container;
										}
									}
								}
								// An asset with no accepting container keeps mindist at MAX_VALUE,
								// which never beats gmindist, so the loop ends. Leftover assets
								// then get asset documents below.
								if (gasset == null || gcontainer == null) {
									break;
								}
								gcontainer.addAssetElement(gasset, usedElements);
								setHyperlinkAttribute(gasset, dtx);
								visitedStoryContents.add(gasset);
								visitedContainers.add(gcontainer);
							}
						}

						// create items for unassigned assets
						if (orphanAssets > 0) {
							Set<String> contentSet = getContentSet(mergedDoc);
							for (StoryContent sc : sca) {
								if (sc.isAsset && sc.doc == null) {
									createAssetDocument(sc, contentSet);
									setHyperlinkAttribute(sc, dtx);
								}
							}
						}

						// create items for non merged elements
						for (StoryContent sc : sca) {
							if (sc.element != null && sc.item == null) {
								sc.item = new Item(sc, context);
								if (sc.container != null) {
									sc.container.addItem(sc.item);
								}
							}
							// Contents that found no element are put under the null key.
							// getInclusionDepth only looks up real elements.
							itemsMap.put(sc.element, sc.item);
						}

						// In update mode, a located source whose id or element id matches a master
						// item replaces that item's content in place instead of being inserted.
						if (!isNewMerge) {
							// replace non merged content
							for (StoryContent sc : sca) {
								if (!sc.merged && sc.element != null) {
									Item item = masterItemsMap.get(sc.pglItemId);
									if (item == null && sc.elementId != null) {
										item = masterItemsMap.get(ELEMENT_ID_PREFIX + sc.elementId);
									}
									if (item != null) {
										updateMasterItem(sc, item, mergedDoc);
									}
								}
							}
						}

						// now merge orphan items
						Item prev = null, next = null;
						Iterator<Item> iterator = masterContentItems.iterator();
						if (iterator.hasNext()) {
							next = iterator.next();
						}
						// The next item is the first master item with xmlOrder greater than
						// sc.order, and null means append at the end. The cursor only moves
						// forward, so this placement relies on sca following sc.order. Contents of
						// mergedDoc itself are already present and are skipped.
						for (StoryContent sc : sca) {
							if (!sc.merged && sc.element != null && sc.doc != mergedDoc) {
								while (next != null && next.xmlOrder <= sc.order) {
									if (iterator.hasNext()) {
										next = iterator.next();
									}
									else {
										next = null;
									}
								}
								insertItem(sc, next, mergedDoc);
								if (sc.container == null) {
									sc.merged = true;
								}
								else {
									sc.container.setMerged();
								}
							}
						}

						// store new content
						sca[itemIndex].merged = false;
						// create a map of all merged story items
						for (StoryContent sc : sca) {
							if (!sc.isAsset) {
								tomerged.put(sc.mergeableStoryItem, 
										sca[itemIndex].mergeableStoryItem);
							}
						}
						// merged all non container items 
						for (int j=0; j<sca.length; j++) {
							StoryContent sc = sca[j];
							if (sc.merged && !sc.isAsset) {
								sc.mergeableStoryItem.setMerged(true);
							}
						}
						// set container items
						for (int j=0; j<sca.length; j++) {
							StoryContent sc = sca[j];
							if (!sc.merged && sc.mergeableStoryItem.getIsXml()) {
								sc.mergeableStoryItem.setMerged(false);
								break;
							}
						}

						if (mergedDoc != null) {
							// write the new buffer both for images or text
							try {
								byte[] buf = Xml.toByteArray(mergedDoc, "UTF-8",
										false);
								sca[itemIndex].mergeableStoryItem.setContentChanged(true);
								sca[itemIndex].mergeableStoryItem.setProcessed(false);
								sca[itemIndex].mergeableStoryItem.setSourceContentBuffer(buf);
								if (context.getLogMergedContent()) {
									log.debug("story: "+storyName+":\n"+new String(buf, "UTF-8"));
								}
							}
							catch(Exception ex) {
								log.error(ex);
							}
						}
					}
				}
			}
		}
		return tomerged;
	}

	/**
	 * Finds an xpath target element in the document
	 * @param sc storycontent to search
	 * @param doc document to search
	 * @param checkHyperlink if true also checks for hyperlink target match
	 * @param dtx document dtx
	 * @param cidToElement specific mapping elements to Pgl data has already been done
	 * @throws Exception on errors
	 */
	private void findXpath(StoryContent sc, Document doc,
			boolean checkHyperlink, EmDtdExt dtx, Map<String, Element> cidToElement) 
			throws Exception {
		try {
			DOMXPath xpath = new DOMXPath(sc.xp);
			List<Node> nodes = xpath.selectNodes(doc);
			for (Node node : nodes) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element)node;
					if (!usedElements.contains(el)) {
						// create an element id
						String id = el.getAttribute(ATTR_ID_NAME);
						if (id.length() == 0 && sc.pglItemId != null) {
							id = sc.pglItemId;
						}
						if (id.length() > 0) {
							// check for id not already used in item mapping
							if ((masterItemsMap == null || 
									!masterItemsMap.containsKey(ELEMENT_ID_PREFIX + id)) &&
									(cidToElement == null || 
									!cidToElement.containsKey(ELEMENT_ID_PREFIX + id))) { 
								if (!checkHyperlink || 
										matchHyperlink(el, sc.mergeableStoryItem, dtx)) {
									sc.elementId = id;
									sc.element = el;
									sc.doc = doc;
									return;
								}
							}
						}
					}
				}
			}
		}
		catch(JaxenException ex) {
			// Only XPath errors are caught here. Other exceptions reach the caller, which logs
			// them.
			log.error("findXpath: ", ex);
		}
	}

	/**
	 * Match a candidate element hyperlink with a storycontent hyperlink 
	 * @param el element of contentitem
	 * @param mergeableStoryItem story item or story content
	 * @param dtx document dtx
	 * @return true when there's a hyperlink match
	 * @throws Exception on errors
	 */
	private boolean matchHyperlink(Element el,
			MergeableStoryItem mergeableStoryItem, EmDtdExt dtx) throws Exception {
		boolean matched = false;
		String name = el.getTagName();
		HyperlinkType ht;
		String uriattr;
		if (dtx != null && (ht = dtx.getHyperlinkType(null, name)) != null && (uriattr = ht.getUriAttributeName()) != null) {
			String href = el.getAttribute(uriattr);
			if (href.length() > 0) {
				// get uuid
				String s;
				// Only the first non-empty part of the link is compared, in the order uuid, loid,
				// path. No hyperlink type or an empty href gives false.
				MethodeURL murl = new MethodeURL(href);
				if ((s = murl.getUuid()) != null && s.length() > 0) {
					matched = EomDb.matchUuids(s, mergeableStoryItem.getSourceUuid());
				}
				else if ((s = murl.getLoid()) != null && s.length() > 0) {
					matched = s.equals(mergeableStoryItem.getSourceLoid());
				}
				else if ((s = murl.getPath()) != null && s.length() > 0) {
					matched = s.equals(mergeableStoryItem.getSourcePath());
				}
			}
		}

		return matched;
	}

	/**
	 * Retrieves the valid content set names appropriate to the document dtd
	 * @param doc document to process
	 * @return a content set
	 */
	private Set<String> getContentSet(Document doc) {
		EmDtdExt dtx = context.getDtx(doc);
		if (dtx != null) {
			containerNamesSet = dtx.getContainerNames();
			// Content set names are cached per dtx. Calling this also resets containerNamesSet
			// from the same dtx, and it returns null when the document has no dtx.
			Set<String> contentSet = contentSetMap.get(dtx);
			if (contentSet == null) {
				contentSet = new HashSet<String>();
				DtxContentItem[] dtxContentItems;
				if ((dtxContentItems = dtx.getContentItems()) != null) {
					for (int i=0; i<dtxContentItems.length; i++) {
						contentSet.add(dtxContentItems[i].getName());
					}
				}
				contentSetMap.put(dtx, contentSet);
			}
			return contentSet;
		}
		return null;
	}

	/**
	 * Retrieves the valid container names appropriate to the document dtd
	 * @param doc document to process
	 * @return a container set
	 */
	private Set<String> getContainerNames(Document doc) {
		EmDtdExt dtx = context.getDtx(doc);
		if (dtx != null) {
			return dtx.getContainerNames();
		}
		return null;
	}

	/**
	 * Sets an item to its story content
	 * @param sc the story content
	 * @param docItems items to search
	 */
	private void findItem(StoryContent sc, List<Item> docItems) {
		for (Item item : docItems) {
			// Requires a non-null sc.elementId. The first matching item is bound to the content in
			// both directions.
			if (sc.elementId.equals(item.elementId)) {
				sc.element = item.element;
				sc.container = item.container;
				sc.item = item;
				item.setStoryContent(sc, context);
				break;
			}
		}
	}

	/**
	 * Updates the master target merged item using the source story contents
	 * @param sc source story content
	 * @param masterItem target item
	 * @param mergedDoc new merged document
	 */
	private void updateMasterItem(StoryContent sc, Item masterItem,
			Document mergedDoc) {
		// When both sides are in containers, the whole master container body is replaced. Its
		// items are dropped from masterItemsMap so no later source matches them again.
		if (sc.container != null && masterItem.container != null) {
			Element parent = masterItem.container.element;
			eraseElement(parent);
			for (Node c = sc.container.element.getFirstChild(); c != null; c = c.getNextSibling()) {
				parent.appendChild(mergedDoc.importNode(c, true));
			}
			// erase merged items
			if (masterItem.container.itemList != null) {
				for (Item item : masterItem.container.itemList) {
					masterItemsMap.remove(item.mergeId);
					masterItemsMap.remove(ELEMENT_ID_PREFIX + item.elementId);
					item.merged = true;
				}
			}
			sc.container.setMerged();
		}
		else {
			// Only the children are replaced, so the master element keeps its own name and
			// attributes.
			eraseElement(masterItem.element);
			for (Node c = sc.element.getFirstChild(); c != null; 
			c = c.getNextSibling()) {
				masterItem.element.appendChild(mergedDoc.importNode(c, true));
			}
			sc.merged = true;
		}
	}

	/**
	 * Removes all contents of an element
	 * @param parent parent element
	 */
	private void eraseElement(Element parent) {
		Node next;
		for (Node c = parent.getFirstChild(); c != null; c = next) {
			// The sibling is read before removal, because a removed node no longer has siblings.
			next = c.getNextSibling();
			parent.removeChild(c);
		}
	}

	/**
	 * Generates a content specific hyperlink attribute using an eomid and contentId
	 * @param sc target story content
	 * @param dtx dtx
	 * @return true if an attribute has been set
	 */
	private boolean setHyperlinkAttribute(StoryContent sc, EmDtdExt dtx) {
		// get hyperlink attribute name
		String name = sc.element.getTagName();
		HyperlinkType ht;
		String uriattr;
		if (dtx != null && (ht = dtx.getHyperlinkType(null, name)) != null && 
				(uriattr = ht.getUriAttributeName()) != null) {
			// Overwrites any existing link. For loid "L1" and content id "c7" the value is
			// "?eomid=L1&contentId=c7", and without an id only "?eomid=L1". Requires sc.element to
			// be non-null.
			sc.element.setAttribute(uriattr, "?eomid=" + sc.mergeableStoryItem.getSourceLoid() + 
					(sc.pglItemId != null ? "&contentId=" + sc.pglItemId : "") ); 
			return true;
		}
		return false;
	}

	/**
	 * Extracts additional stories/content info from a PGX document
	 * @param pgla array of Pgl elements
	 * @param pglLoid full loid of the source pgl/pgx
	 * @param doc target document
	 * @param cidset set of contents to search
	 * @return a content item to target element map
	 */
	private Map<String, Element> processPgx(Pgl[] pgla, String pglLoid,
			Document doc, Set<String> cidset) {
		for (Pgl pgl : pgla) {
			// get PGL
			Property pglprop = pgl.getPglProperty();
			String l = pglprop.getAttribute("loid");

			// A pgl is used when it is the only one, when either loid is missing, or when the
			// loids are equal. The first such pgl with matching items decides the result.
			if (pgla.length == 1 || pglLoid == null ||
					l == null || pglLoid.equals(l)) {

				// get the pgl items to reconnect to doc
				Map<String, PglItem> idxToPglItem = new HashMap<String, PglItem>();
				PglStory[] sta = pgl.getStories();
				if (sta != null) {
					for (PglStory st : sta) {

						PglStoryElement[] stelems = st.getStoryElements();
						if (stelems != null) {
							for (PglStoryElement stelem : stelems) {

								PglContent[] contents = stelem.getContents();
								if (contents != null) {
									for (PglContent content : contents){

										PglItem[] items = content.getItems();
										if (items != null) {
											for (PglItem item : items) {

												String idx = item.getAttribute("idx");
												String itemid = item.getAttribute("id");

												// Only items of this story's candidates are kept.
												// Their idx is later matched against element id
												// attributes.
												if (idx != null && cidset.contains(itemid)) {
													idxToPglItem.put(idx, item);
												}
											}
										}
									}
								}
							}
						}
					}
				}

				if (idxToPglItem.size() > 0) {
					// get the element containers of this document
					Set<String>contentItemsSet = getContentSet(doc);
					Map<String, Element> cidToElement = new HashMap<String, Element>();
					mapContentItems(doc.getDocumentElement(), idxToPglItem, cidToElement, contentItemsSet);
					return cidToElement;
				}

			}

		}
		return null;
	}

	/**
	 * Sets item elements to target documents
	 * @param element root element
	 * @param idxToPglItem an index to Pgl item map
	 * @param cidToElement map to use to store a content item id to element mapping 
	 * @param contentItemsSet set of know content set element names
	 */
	private void mapContentItems(Element element,
			Map<String, PglItem> idxToPglItem,
			Map<String, Element> cidToElement,
			Set<String> contentItemsSet) {

		// This walks depth first over every element. A match is stored under the pgl item id and
		// under "_" plus the element id.
		String id = element.getAttribute(ATTR_ID_NAME);
		if (id.length() > 0) {

			PglItem item = idxToPglItem.get(id);
			if (item != null) {

				cidToElement.put(item.getId(), element);
				addToContainer(element, contentItemsSet);

				cidToElement.put(item.getId(), element);
				cidToElement.put(ELEMENT_ID_PREFIX + id, element);
			}

		}

		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				mapContentItems((Element)c, idxToPglItem, cidToElement, contentItemsSet);
			}
		}
	}

	/**
	 * Checks for container names
	 * @param name name to check
	 * @param contentItemsSet a document based set of content item names
	 * @return true if name is a container
	 */
	private boolean isContainerName(String name, Set<String> contentItemsSet) {
		// Requires containerNamesSet to have been set first, by getContainerNames or
		// getContentSet.
		return containerNamesSet.contains(name) 
			|| (contentItemsSet != null && contentItemsSet.contains(name));
	}

	/**
	 * Adds a container element to the document container set
	 * @param parent parent category
	 * @param contentItemsSet a document based set of content item names
	 * @return the corresponding Container object
	 */
	private Container getContainer(Element parent, Set<String> contentItemsSet) {
		// Containers are cached per element, so every lookup of one element yields the same
		// Container.
		Container c = containerMap.get(parent);
		if (c != null) {
			return c;
		}
		if (isContainerName(parent.getNodeName(), contentItemsSet)) {
			c = new Container(parent);
			containerMap.put(parent, c);
			return c;
		}
		return null;
	}

	/**
	 * Adds an element to the best container 
	 * @param element target element
	 * @param contentItemsSet set of possible articles
	 * @return the best container Container
	 */
	private Container addToContainer(Element element, Set<String> contentItemsSet) {
		// Only proper ancestors are considered, nearest first. The walk stops at the document
		// node.
		for (Node parentNode = element.getParentNode(); parentNode != null; parentNode = parentNode.getParentNode()){
			if (parentNode.getNodeType() != Node.ELEMENT_NODE) {
				break;
			}
			Container c;
			if ((c = getContainer((Element)parentNode, contentItemsSet)) != null) {
				elementToContainer.put(element, c);
				return c;
			}
		}
		return null;
	}

	/**
	 * Marks master items matching unmarked document items with their mergeId
	 * @param docItems document items
	 * @param masterContentItems current content items
	 * @param fromScratch if true unmarked matching master items are removed
	 */
	private void purgeDocuments(List<Item> docItems, List<Item> masterContentItems, boolean fromScratch) {
		Iterator<Item> iterator = masterContentItems.iterator();
		while (iterator.hasNext()) {
			Item curr = iterator.next();
			Iterator<Item> iterator2 = docItems.iterator();
			while (iterator2.hasNext()) {
				Item docItem = iterator2.next();
				// Each master item gives its mergeId to the first unmarked document item with
				// equal structure. An unmarked master match is removed only in fromScratch mode.
				if (docItem.mergeId == null && compareNodes(docItem.element, curr.element)) {
					if (curr.mergeId != null) {
						docItem.mergeId = curr.mergeId;
						break;
					}
					if (fromScratch) {
						curr.element.getParentNode().removeChild(curr.element);
						iterator.remove();
					}
					break;
				}
			}
		}
	}

	/**
	 * Removes all items without a mergeId from the list and their document
	 * @param items items to process
	 */
	private void removeUnmarkedItems(List<Item> items) {
		Iterator<Item> iterator = items.iterator();
		while (iterator.hasNext()) {
			Item curr = iterator.next();
			if (curr.mergeId == null) {
				// Requires each unmarked element to still have a parent.
				curr.element.getParentNode().removeChild(curr.element);
				iterator.remove();
			}
		}
	}

	/**
	 * Builds the content items of a document
	 * @param doc document to process
	 * @param contentSet document content set names
	 * @param channel target channel
	 * @return the list of content items
	 */
	private List<Item> buildDocumentContentItems(Document doc, Set<String> contentSet, String channel) {
		List<Item> docItems = new LinkedList<Item>();
		Element docel = doc.getDocumentElement();
		if (docel != null) {
			// Paths start at the root name, for example "/doc/p" for a p under root doc.
			String path = '/' + docel.getNodeName();
			buildItems(doc.getDocumentElement(), path, null, contentSet, channel, docItems);
			filterAlternateContentItems(docItems, channel);
		}
		return docItems;
	}

	/**
	 * Recursively collects the innermost content set elements accepted for the channel
	 * @param element current element
	 * @param path current element path
	 * @param container current container
	 * @param contentSet document content set names
	 * @param channel target channel
	 * @param masterContentItems list receiving the items
	 * @return true if an item has been built among the children
	 */
	private boolean buildItems(Element element, String path, Container container, Set<String> contentSet,
			String channel, List<Item> masterContentItems) {
		Node c = element.getFirstChild();
		// The nearest container, the element itself or an ancestor, is passed down to the items
		// below it.
		Container ccontainer = getContainer(element, contentSet);
		if (ccontainer != null) {
			container = ccontainer;
		}
		boolean built = false;
		for (; c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				String name = c.getNodeName();
				String mypath = path + '/' + name;
				// An element becomes an item only when the call on it reports no item among its
				// direct children. The method returns true only when a direct child became an
				// item, so items found deeper do not count.
				if (!buildItems((Element)c, mypath, container, contentSet, channel, masterContentItems)
						&& contentSet != null && contentSet.contains(name)) {
					Element ec = (Element)c;
					// Elements that already carry a mergeId are kept whatever their channel.
					if (ec.hasAttribute(ATTR_MERGEID_NAME) || getAcceptCode(ec, channel) > 0) {
						Item item;
						masterContentItems.add(item = new Item(mypath, context.getXmlOrder(mypath), ec));
						if (container != null) {
							elementToContainer.put(item.element, container);
							item.container = container;
							container.addItem(item);
						}
						built = true;
					}
				}
			}
		}
		return built;
	}

	/**
	 * Compares xml structure and values of 2 xml nodes
	 * @param n1 origin node
	 * @param n2 destination node
	 * @return true if equal
	 */
	private boolean compareNodes(Node n1, Node n2) {

		short t;
		if ((t = n1.getNodeType()) != n2.getNodeType()) { 
			return false;	
		}
		// Only text values and child structure are compared. Attributes and other node types count
		// as equal once their types match.
		switch(t) {

		case Node.TEXT_NODE:
			// compare nodeValues
			if (!n1.getNodeValue().equals(n2.getNodeValue())) {
				return false;
			}
			break;


		case Node.ELEMENT_NODE:
			Node c1 = n1.getFirstChild();
			Node c2 = n2.getFirstChild();

			while(c1 != null && c2 != null) {
				if (!compareNodes(c1, c2)) {
					return false;
				}
				c1 = c1.getNextSibling();
				c2 = c2.getNextSibling();
			}
			if ((c1 != null && c2 == null) ||
					(c1 == null && c2 != null)) {
				return false;
			}

			break;
		}

		return true;
	}

	/**
	 * Merges a StoryContent against a series of xp templates. If a merged value
	 * for the content item is found the value is replaced, otherwise the
	 * new value is inserted xml document
	 * @param sc story content to merge
	 * @param docItems document content items
	 * @param mergedDoc dtd document
	 * @param masterContentItems current content items
	 * @return the resolved items, null if nothing has been done
	 */
	private Item mergeItem(StoryContent sc, List<Item> docItems, Document mergedDoc, 
			List<Item> masterContentItems) {

		Item curr = null;
		Item prev = null;
		Item item = null;
		// find the last itemcontents with order <= than current sc order and merged cid
		Iterator<Item> iterator = masterContentItems.iterator();
		// Finds the master item with the same mergeId and returns null if it was already merged.
		// Otherwise the loop stops at the first item with a higher xmlOrder, leaving prev as the
		// last one before it.
		while (iterator.hasNext()) {
			item = iterator.next();
			if (item.mergeId != null && item.mergeId.equals(sc.pglItemId)) {
				if (!item.merged) {
					curr = item;
					curr.merged = true;
					break;
				}
				else {
					log.debug("not merged: already processed");
					return null;
				}
			}
			if (item.xmlOrder > sc.order) {
				// break out of loop
				break;
			}
			prev = item;
			item = null;
		}
		// search for target doc
		// first pass: xp match and mergeId match
		// second pass: xp match, target docitem mergeId null
		// third pass: mergeId match only
		// next creates a new unmerged item
		Item docitem = null, exactItem = null, unmergedItem = null, mergedItem = null;

		if (docItems != null) {
			Iterator<Item> iterator1 = docItems.iterator();
			while (iterator1.hasNext()) {
				Item n = iterator1.next();
				if (n.xp.equals(sc.xp)) {
					// xp match
					if (n.mergeId != null && n.mergeId.equals(sc.pglItemId)) {
						exactItem = n;
						break;
					}
					if (n.mergeId == null && unmergedItem == null) {
						unmergedItem = n;
					}
					else if (n.mergeId != null) {
						mergedItem = n;
					}
				}
			}
		}

		// Preference runs from exact xp and mergeId, to xp with no mergeId, to an xp match
		// carrying another mergeId (only when a master item exists), and finally to a new element.
		if (exactItem != null) {
			docitem = exactItem;
		}
		else if (unmergedItem != null) {
			docitem = unmergedItem;
		}
		else if (curr != null) {
			docitem = mergedItem;
		}

		if (docitem != null) {
			docItems.remove(docitem);
		}
		else {
			docitem = createItem(sc.xp, mergedDoc);
		}

		// merge by copying the contents and all sc attributes excluded those in dtx
		docitem.mergeId = sc.pglItemId;

		if (context.getAddFormat() && sc.formatName != null) {
			docitem.element.setAttribute(ATTR_FORMAT_NAME, sc.formatName);
			log.debug("format attribute set to: "+sc.formatName);
		}
		if (docitem.mergeId != null) {
			docitem.element.setAttribute(ATTR_MERGEID_NAME, docitem.mergeId);
		}

		if (docItems == masterContentItems) {
			// no need to do anything else
			return docitem;
		}
		docitem.merged = true;
		Element sourceel = docitem.element;
		if (docitem.element.getOwnerDocument() != mergedDoc) {
			// import docitem subtree to merged document
			docitem.element = (Element)mergedDoc.importNode(docitem.element, true);
		}

		// insert the items back 
		if (curr != null) {
			// replace node
			curr.element.getParentNode().replaceChild(docitem.element, curr.element);
			// reset the new element
			curr.element = docitem.element;
		}
		else if (item != null) {

			// current is before item
			mergeNode(docitem.element, item.element, true, sc, mergedDoc);
			masterContentItems.add(masterContentItems.indexOf(item), docitem);
		}
		else if (prev != null) {
			// current is after item
			mergeNode(docitem.element, prev.element, false, sc, mergedDoc);
			masterContentItems.add(docitem);
		}
		else {
			// not found: all items are greater than current sc: merge against root
			// add missing steps
			List<Node> stk = new ArrayList<Node>();
			Node p = sourceel;
			do {
				stk.add(p);
			}
			while ((p = p.getParentNode()) != null);
			int na = stk.size();
			// ignore documents without architecture
			if (na < 3) {
				return null;
			}
			na--;
			Node node, c;
			if ((c = mergedDoc.getDocumentElement()) == null) {
				node = mergedDoc;
			}
			else {
				// insert the missing items of the branch
				node = c;
				na--;
			}

			// copy the missing ancestors of the source element
			while (na > 1) {
				Node n = stk.get(--na);
				node.appendChild(c = mergedDoc.importNode(n, false));
				node = c;
			}
			// append last child
			node.appendChild(docitem.element);
			masterContentItems.add(docitem);
		}

		return docitem;
	}

	/**
	 * Inserts an orphan StoryContent sc before an element next 
	 * @param sc story content
	 * @param next target element
	 * @param mergedDoc target document
	 */
	private void insertItem(StoryContent sc, Item next, Document mergedDoc) {

		Deque<Node> stk = new ArrayDeque<Node>();
		Node node, p;
		// get the container/item node hierarchy
		if (sc.container == null) {
			node = sc.element;
		}
		else {
			node = sc.container.element;
		}
		p = node;
		while ((p = p.getParentNode()) != null) {
			stk.push(p);
		}
		// The stack holds every ancestor with the document node on top. At least the document and
		// its root are needed; both are popped so only the nodes below the root remain to be
		// matched.
		int na = stk.size();
		// ignore documents without architecture
		if (na < 2) {
			return;
		}
		stk.pop();

		// get the document element
		Node docel = stk.pop();

		// get the master hierarchy 
		Deque<Node> mstk = new ArrayDeque<Node>();
		Node mnode, mp;
		if (next != null) {
			if (next.container == null) {
				mnode = next.element;
			}
			else {
				mnode = next.container.element;
			}
			mp = mnode;
			while ((mp = mp.getParentNode()) != null) {
				mstk.push(mp);
			}
		}
		else {
			// insert at the last found position
			mnode = mergedDoc;
			// With no following item, the master chain is the last-element-child path from the
			// document down. Deque add puts it in the same top-down order that push gives for the
			// other branch.
			while ((mp = mnode.getLastChild()) != null && mp.getNodeType() == 
				Node.ELEMENT_NODE) {
				mstk.add(mnode);
				mnode = mp;
			}
		}
		int mna = mstk.size();
		if (mna > 1) {
			mstk.pop();
			mstk.pop();
		}
		else if (mna == 0) {
			// add document node
			mnode = mergedDoc.importNode(docel, false);
			mergedDoc.appendChild(mnode);
		}

		// remove common part
		boolean inContentSet = false;
		// Shared ancestors are skipped by name only, top down. The walk stops at the first shared
		// name that is in the content set, so that node is created fresh instead of reusing the
		// master's.
		mp = next != null ? mstk.peek() : mergedDoc.getDocumentElement();
		while (!stk.isEmpty() && !mstk.isEmpty()) {
			p = stk.peek();
			mp = mstk.peek();
			String name = p.getNodeName();
			String mname = mp.getNodeName();
			if (name.equals(mname)) {
				if ((inContentSet = contentSet.contains(name))) { 
					break;
				}
				stk.pop();
				mstk.pop();
			}
			else {
				break;
			}
		}

		if (mstk.isEmpty()) {
			mp = mnode;
		}

		// determine parent
		Node mparent;
		if (next == null && !mstk.isEmpty() && !inContentSet) {
			mparent = mp;
		}
		else {
			mparent = mp.getParentNode();
		}

		// A document may hold only one element child, so a parent resolved to the document node is
		// replaced by its root.
		if (mparent.getNodeType() == Node.DOCUMENT_NODE) {
			mparent = mergedDoc.getDocumentElement();
		}

		Node ref;
		if (next != null) {
			ref = mp;
		}
		else {
			ref = null;
		}

		// append in repository node order
		while (!stk.isEmpty()) {
			p = stk.pop();
			// create node
			if (next != null) {
				mparent = mparent.insertBefore(mergedDoc.importNode(p, false), ref);
				// Only the first created ancestor goes before ref. With ref reset to null,
				// insertBefore appends, so deeper ancestors nest inside it.
				ref = null;
			}
			else {
				mparent = mparent.appendChild(mergedDoc.importNode(p, false));
			}
		}

		// insert node or current container
		if (sc.container != null && getInclusionDepth(sc.container.element, 
				false) != 1) {
			if (next != null) {
				mparent = mparent.insertBefore(mergedDoc.importNode(sc.container.element, 
						false), ref);
			}
			else {
				mparent = mparent.appendChild(mergedDoc.importNode(sc.container.element, 
						false));
			}
			mergeContainer(sc.container.element, mparent, mergedDoc);
		}
		else {
			if (next != null) {
				mparent.insertBefore(node = mergedDoc.importNode(node, true), ref);
			}
			else {
				mparent.appendChild(node = mergedDoc.importNode(node, true));
			}
		}
	}

	/**
	 * Merges all content items of an unmapped element against the target document
	 * @param element source element
	 * @param mparent target parent node
	 * @param mergedDoc target document
	 */
	private void mergeContainer(Element element, Node mparent, Document mergedDoc) {
		// Children with depth 0, and all non-element children such as text, are not copied.
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				Element e = (Element)c;
				int incdepth = getInclusionDepth(e, true);
				if (incdepth == 1) {
					// append the content
					mparent.appendChild(mergedDoc.importNode(c, true));
				}
				else if (incdepth > 1) {
					// partially append the content
					Node mp;
					mp = mparent.appendChild(mergedDoc.importNode(e, false));
					mergeContainer(e, mp, mergedDoc);
				}
			}
		}
	}

	/**
	 * Local inclusion depth check
	 * @param element target element
	 * @param recursive true is the check is recursive
	 * @return 1 when the element is included, a positive value when a descendant
	 * is included in recursive mode, 0 otherwise
	 */
	private int getInclusionDepth(Element element, boolean recursive) {
		// Returns 1 for an element bound to story content. In recursive mode it returns the
		// distance to the first bound descendant plus one: for element > child > bound grandchild
		// it gives 3. Only the first child with a positive depth is counted.
		int n = 0;

		Item item;
		if ((item = itemsMap.get(element)) != null) {
			if (item.storyContent != null) {
				return 1;
			}
		}

		if (recursive) {
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element) {
					Element e = (Element)c;
					if ((n += getInclusionDepth(e, recursive)) > 0) {
						n++;
						break;
					}
				}
			}
		}

		return n;
	}

	/**
	 * Inserts content in a multiple target ContentSet structure before or after a reference node
	 * @param newn node to insert
	 * @param refn next or previous reference node
	 * @param insertBefore true if new node has to be inserted before refn
	 * @param sc target story content
	 * @param mergedDoc document
	 */
	private void mergeNode(Node newn, Node refn, boolean insertBefore, 
			StoryContent sc, Document mergedDoc) {
		// get the hierarchy
		List<Node> stk = new ArrayList<Node>();
		Node p = refn;
		do {
			stk.add(p);
		}
		while ((p = p.getParentNode()) != null);
		// The stack runs from refn up to the document node. Subtracting 2 gives the index of the
		// root element.
		int na = stk.size();
		// ignore documents without architecture
		if (na < 3) {
			return;
		}
		na -= 2;
		// get the components of xp
		String[] sa = sc.xp.split("/");
		int n = sa.length;
		Node node = stk.get(na--);
		Node c = null;
		int j;
		for (j=2; j<n-1 && na > 0; j++) {
			// follow associations
			c = stk.get(na);
			if (!c.getNodeName().equals(sa[j]) || 
					contentSet.contains(c.getNodeName())) {
				break;
			}
			node = c;
			na--;
		}

		// If the path diverged, the missing content set elements named by the remaining xp parts
		// are created as a new branch beside stk.get(na), and newn becomes its innermost child.
		if (j < n-1) {

			// create content set node inside node as node before node c or after c
			// if insertBefore == true, else after
			if (insertBefore) {
				node = node.insertBefore(mergedDoc.createElement(sa[j]), stk.get(na));
			}
			else {
				node = node.insertBefore(mergedDoc.createElement(sa[j]), stk.get(na).
						getNextSibling());
			}
			j++;
			while (j < n-1) {
				node = node.appendChild(mergedDoc.createElement(sa[j]));
				j++;
			}
			node.appendChild(newn);
		}
		else {
			if (insertBefore) {
				node.insertBefore(newn, stk.get(na));
			}
			else {
				node.insertBefore(newn, stk.get(na).getNextSibling());
			}
		}
	}
	
	/**
	 * Creates a new Item using a xp path an a Document
	 * @param xp path
	 * @param doc target document
	 * @return an item
	 */
	private Item createItem(String xp, Document doc) {
		Element el = createElement(xp, doc);
		if (el != null) {
			return new Item(xp, context.getXmlOrder(xp), el);
		}
		return null;
	}

	/**
	 * Creates the last path xp element
	 * @param xp path
	 * @param doc target document
	 * @return created element
	 */
	static Element createElement(String xp, Document doc) {
		// "/doc/body/p" gives element "p". A path whose only '/' is at index 0, such as "/p", or
		// one with no '/' gives null.
		int pos = xp.lastIndexOf('/');
		if (pos > 0) {
			// return created element
			return doc.createElement(xp.substring(pos+1));
		}
		return null;
	}

	/**
	 * Creates a document containing the assumed hierachical structure
	 * to store an orphan asset
	 * @param sc target stori content
	 * @param contentSet document content set names
	 */
	private void createAssetDocument(StoryContent sc, Set<String> contentSet) {

		try {

			sc.doc = Dom.createDocument();
			String []sa = sc.xp.split("/");
			Node n, parent = sc.doc;
			// For "/doc/body/img" this builds doc > body > img, and sc.element ends as the
			// innermost element.
			for (int i=1; i<sa.length; i++) {
				n = parent.appendChild(sc.element = sc.doc.createElement(sa[i]));
				parent = n;
			}
			addToContainer(sc.element, contentSet);
		}
		catch(Exception ex) {
			log.error("createAssetDocument: ", ex);
		}
	}

	/**
	 * Tries to retrieve the most likely container element
	 * @param xp target path
	 * @return container name
	 */
	private String getContainerName(String xp) {
		// search from last part to second part excluded
		String[] sa = xp.split("/");
		// Skips the last part (the item itself), index 0 (empty) and index 1 (the root). For
		// "/doc/section/body/p" it checks "body", then "section".
		for (int i=sa.length-2; i>1; i--) {
			if (containerNamesSet.contains(sa[i])) {
				return sa[i];
			}
		}
		return null;
	}
 
	/**
	 * Filters alternate items using alt id and channel abilitations
	 * @param items current items
	 * @param channel target channel
	 */
	private void filterAlternateContentItems(List<Item> items, String channel) {
		if (items.size() > 1) {
			// search all items with same altid
			Set<Item> visited = new HashSet<Item>();
			// use an master item array to speed up things
			Item[] mastera;
			items.toArray(mastera = new Item[items.size()]);
			Item[] ta = new Item[mastera.length];
			String prevaltid = null;
			int pos = 0;
			for (int i=0; i<mastera.length; i++) {
				Item item = mastera[i];
				// proceed when item has not mergeId assigned
				if (item.mergeId == null && visited.add(item)) {
					// this items is always primary
					if ((prevaltid = item.element.getAttribute("altid")).length() == 
						0) {
						prevaltid = null;
					}
					int maxcode = getAcceptCode(item.element, channel);
					int currj = i;
					for (int j=i+1; j<mastera.length; j++) {
						Item item1 = mastera[j];
						// proceed when item has not already been managed
						if (!visited.contains(item1)) {
							String altid = item1.element.getAttribute("altid");
							if (altid != null && altid.equals(prevaltid)) {
								// merge altid is the same: determine which is the best
								// determine the accept code
								visited.add(item1);
								int code = getAcceptCode(item1.element, channel);
								// The item with the higher accept code is kept, and ties go to the
								// later item. For codes 1, 3, 3 the third survives. Losers are
								// removed from the list and the document, whether or not they have
								// a mergeId.
								if (maxcode <= code) {
									maxcode = code;
									ta[pos++] = mastera[currj];
									currj = j;
								}
								else {
									ta[pos++] = mastera[j];
								}
							}
						}
					}
				}
			}

			if (pos > 0) {
				// remove all list items in the copyarray
				for (int i=0; i<pos; i++) {
					Item item = ta[i];
					items.remove(item);
					item.element.getParentNode().removeChild(item.element);
				}
			}
		}
	}

	/**
	 * Retrieves a code for the element: 0 when not valid, 1 when valid,
	 * greater than 1 when its channel attribute matches the channel
	 * slash hierarchy 
	 * @param ec candidate element
	 * @param channel target channel
	 * @return acceptance code
	 */
	private static int getAcceptCode(Element ec, String channel) {

		// With no target channel, or no channel attribute, every element is accepted with code 1.
		if (channel == null) {
			return 1;
		}

		// get the channel
		String ch = ec.getAttribute("channel");

		if (ch == null || ch.length() == 0) {
			return 1;
		}

		// The channel attribute is a comma list. Example: for channel "web/mobile", the entry
		// "web" matches because the next channel character is '/', so this returns 3+1=4. The
		// entry "webx" does not match. Any match returns at least 2, so it always outranks the
		// plain acceptance value 1.
		int channellen = channel.length();
		// simple dumb channel abilitation algorithm 
		String []sa = ch.split("\\s*,\\s*");
		int code = 1;
		int maxmatch = 0;
		for (int i=0; i<sa.length; i++) {
			String s = sa[i];

			// skip empty conditions
			int slen;
			if ((slen = s.length()) != 0) {
				char fc;
				// A lone "!" or "!<exact channel>" rejects the element at once. Other "!" entries,
				// such as "!print" for channel "web", are ignored.
				if ((fc = s.charAt(0)) == '!' && (s.length() == 1 
						|| channel.equals(s.substring(1)))) {
					// a full channel and global not
					return 0;
				}
				// accept only slash hierarchy
				if (fc != '!' && channel.startsWith(s) && 
						(slen == channellen || 
						channel.charAt(slen) == '/')) {
					// keep the longest match
					if (maxmatch < (slen+1)) {
						maxmatch = slen+1;
					}
				}
				else if (fc != '!') {
					// A non-matching positive entry drops the fallback code to 0, but any matching
					// entry still wins through maxmatch. So "print,web" is accepted for
					// "web/mobile", while "print" alone is not.
					code = 0;
				}

			}

		}

		if (maxmatch > code) {
			return maxmatch;
		}
		return code;		
	}
}
