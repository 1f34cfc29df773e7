/*
 * Holds one edition of a product file and merges the story contents of its pages.
 * mergeStoryContents groups pages by pgl loid, so pages sharing a loid fill one story map. It
 * collects each page's story contents into its map, then passes all maps to MergeText with a
 * context that reads the cid, xp and format attributes from each content's element. Afterwards,
 * each content whose item the merger mapped is linked to the merged result. The loader sets name
 * and stars, which also form the merge channel.
 */
package com.evmefen.print.pxp;

import EOM.ObjectNotFound;

import com.evmefen.dtx.DtxCache;
import com.evmefen.print.PrxEdition;
import com.evmefen.print.merge.MergeText;
import com.evmefen.print.merge.MergeTextContext;
import com.evmefen.print.merge.MergeableStoryItem;
import com.evmefen.print.merge.StoryContent;
import com.evmefen.siteconfig.ContentItems;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EmDtdExt;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.SiteConfigCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PxpEdition extends PxpContainer {

	Map props = new HashMap<>();
	PrxEdition prxEdition;
	PxpPglPage[] prxPxpPglPages;
	PxpPglPage[] pglPages;
	Map pagemap = new HashMap<>();
	String name;
	String stars;
	String editionPdfPath;
	String editionPdfLoid; // loid of a full edition merged PDF document

	public Map getProps() {
		return props;
	}

	public PrxEdition getData() {
		return prxEdition;
	}

	/**
	 * Joins name and stars with a dash, e.g. name "city" and stars "2" give "city-2"; if either is
	 * null the bare name is returned, which may itself be null.
	 */
	public String getNameWithStars() {
		if(name != null && stars != null) {
			return name + '-' + stars;
		}
		return name;
	}

	public String getEditionPdfLoid() {
		return editionPdfLoid;
	}

	public void mergeStoryContents(EomDb db, String channel, final String groupingAttributeName,
								   final boolean mergeImages, final boolean mergeFromScratch, final boolean logMergedContent) throws ObjectNotFound {

		// With no pages nothing is grouped or merged.
		PxpPage[] pages = getPages();
		if (pages != null) {
			Map<String, Map<String, List<StoryContent>>> pglToStoryMap =
					new HashMap<>();
			List<Map<String, List<StoryContent>>> storyMapList =
					new ArrayList<>();

			// Keyed by identity rather than equals: a HashMap's hash code changes as pages add
			// entries to it, so a content-based key would stop matching once the map filled up.
			Map<Object, Map<String, PxpMergeableStoryContent>> mergeableMapMap =
					new IdentityHashMap<Object, Map<String, PxpMergeableStoryContent>>();

			for (PxpPage page : pages) {
				Map<String, List<StoryContent>> storyMap = null;

				String pglLoid = page.getPglLoid();
				if (pglLoid != null) {
					storyMap = pglToStoryMap.get(pglLoid);
				}

				// The first page of a given loid creates the map and later pages with that loid
				// reuse it; pages with no loid never share, so each gets a fresh map.
				if (storyMap == null) {
					storyMapList.add(storyMap = new HashMap<>());
					if (pglLoid != null) {
						pglToStoryMap.put(pglLoid, storyMap);
					}
				}

				Map<String, PxpMergeableStoryContent> mergeableMap = mergeableMapMap.get(storyMap);
				if (mergeableMap == null) {
					mergeableMapMap.put(storyMap, mergeableMap = new HashMap<>());
				}
				page.getStoryContents(storyMap, groupingAttributeName, db, mergeableMap);
			}

			// The context is built per call, so the content items it loads lazily are cached only
			// for this merge.
			MergeText merger = new MergeText(new MergeTextContext() {

				private ContentItems contentItems;

				@Override
				public String getContentItemId(Object contentNode) {
					if(contentNode != null) {
						Element el = (Element) ((PxpContent) contentNode).getNode();
						if(el != null) {
							// Under the DOM rules getAttribute gives an empty string, not null,
							// when the attribute is absent.
							return el.getAttribute("cid");
						}
					}
					return null;
				}
				@Override
				public String getContentItemXPath(Object contentNode) {
					if(contentNode != null) {
						Element el = (Element) ((PxpContent) contentNode).getNode();
						if(el != null) {
							return el.getAttribute("xp");
						}
					}
					return null;
				}
				@Override
				public String getFormatName(Object contentNode) {
					if(contentNode != null) {
						Element el = (Element) ((PxpContent) contentNode).getNode();
						if(el != null) {
							return el.getAttribute("format");
						}
					}
					return null;
				}
				@Override
				public boolean getAddFormat() {
					return true;
				}
				@Override
				public EmDtdExt getDtx(Document doc) {
					return DtxCache.getEmDtdExt(doc, null, db);
				}
				@Override
				public boolean getLogMergedContent() {
					return logMergedContent;
				}
				@Override
				public boolean getMergeFromScratch() {
					return mergeFromScratch;
				}
				@Override
				public boolean getMergeImages() {
					return mergeImages;
				}

				@Override
				public int getXmlOrder(String xpath) {
					// Site config is read at most once; on failure an empty ContentItems is kept,
					// so later lookups use it instead of retrying and the error is logged once.
					if(contentItems == null) {
						try {
							SiteConfig sc = SiteConfigCache.getSiteConfig(null, db, null);
							contentItems = sc.getContentItems();
						} catch (Exception ex) {
							Logger.getLogger(getClass()).error("getXmlOrder", ex);
							contentItems = new ContentItems();
						}
						
					}
					return contentItems.getXmlOrder(xpath);
				}
			});

			Map<MergeableStoryItem, MergeableStoryItem> 
				mergedMap = merger.merge(storyMapList, channel);

			for (Map<String, List<StoryContent>> map : storyMapList) {
				Iterator<List<StoryContent>> it = map.values().iterator();
				while(it.hasNext()) {
					List<StoryContent> sclist = it.next();
					for (StoryContent sc : sclist) {
						PxpContent c = (PxpContent) sc.getContentNode();
						if(c != null) {
							MergeableStoryItem mi = sc.getItem();
							MergeableStoryItem mapped = mergedMap.get(mi);
							// Only items that are mergeable and that the merger returned a mapping
							// for get linked; other contents keep their previous mergeableContent.
							if (mi.isMergeable() && mapped != null) {

								c.mergeableContent = (PxpMergeableStoryContent) mapped;

							}						
						}
					}
				}
			}
		}
	}
}
