/*
 * Filters and expands a story's XML content DOM for a set of publication channels. The public
 * resolve entry stores the document, styles and story, then walks the tree recursively. In each
 * sibling group it drops or strikes through elements by their channel and exclusion codes, keeps
 * the best-matching element for each altid, and optionally prunes same-named alternates. It then
 * replaces elements carrying inherit or external href attributes with content copied from the
 * compound story or from external stories before descending. Stories that supply content are
 * collected, and the chained helpers afterwards filter, convert and write the internal styles.
 */
package com.evmefen.eom.story;

import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ContentResolver {
	private final static Logger log = Logger.getLogger(ContentResolver.class);

	/**
	 * Target channels. When null, channel matching is off, and only a bare "!" code still affects
	 * elements.
	 */
	private PubChannel[] pubChannels;
	/**
	 * When non-null, an element excluded by a bare "!" code, or by excluding the single target
	 * channel, gets this class appended instead of being removed.
	 */
	private String strikeThroughClass;
	/**
	 * When true, altid and zone attributes are not read and no alternate selection happens.
	 */
	private boolean ignoreAlternateContentItems;
	private boolean acceptMoreSpecificChannels;
	/**
	 * When true, an element that excludes any target channel is removed, not only one that
	 * excludes all of them.
	 */
	private boolean strictInclusion;
	private boolean resolveInheritance;
	/**
	 * When true, replaced elements get the source story and an inherited or external flag as DOM
	 * user data.
	 */
	private boolean markInherited;
	private boolean loadCslStyles;
	/**
	 * For each altid in the current sibling group, holds the element kept so far and its inclusion
	 * distance; it is cleared at the start of every resolve(Node) call.
	 */
	private Map<String, NodeData> altidToNodeData;
	/**
	 * Ids already followed along the current ancestor chain of inherit and external references;
	 * used to stop reference cycles.
	 */
	private Set<String> visitedIds;

	private Document document;
	private InternalStyles internalStyles;
	private PropertyCache propcache=new PropertyCache();

	private Set<Story> inheritedStories;
	private StoryImpl storyImpl;
	/**
	 * Root story of the story being resolved; inherit references are looked up in its content
	 * document and in its children's.
	 */
	private StoryImpl compoundStoryImpl;
	private boolean filterMultipleContentItems=true;
	private boolean removeChannelCopyExternalContentURLs;

	public ContentResolver() {
	}

	public ContentResolver(PubChannel pubChannel) {
		if (pubChannel != null) {
			this.pubChannels = new PubChannel[] { pubChannel };
		}
	}

	/**
	 * Only a single channel honours the ignoreAlternateContentItems argument; a null, empty or
	 * multi-channel array forces it to true. The strike-through class is stored trimmed.
	 */
	public ContentResolver(PubChannel[] pubChannels, boolean ignoreAlternateContentItems, String strikeThroughClass) {
		if (pubChannels != null && pubChannels.length > 0) {
			this.pubChannels = pubChannels;
		}
		if (pubChannels != null && pubChannels.length == 1) {
			this.ignoreAlternateContentItems = ignoreAlternateContentItems;
		} else {
			this.ignoreAlternateContentItems = true;
		}
		if (strikeThroughClass != null) {
			this.strikeThroughClass = strikeThroughClass.trim();
		}
	}
	
	public Story getStory() {
		return this.storyImpl;
	}

	public void setStory(Story story) {
		this.storyImpl = (StoryImpl) story;
	}

	public boolean getResolveInheritance() {
		return resolveInheritance;
	}

	public void setResolveInheritance(boolean resolveInheritance) {
		this.resolveInheritance = resolveInheritance;
	}

	public Set<Story> getInheritedStories() {
		return inheritedStories;
	}

	public PubChannel[] getPubChannels() {
		return pubChannels;
	}
	
	public void setRemoveChannelCopyExternalContentURLs(boolean removeChannelCopyExternalContentURLs) {
		this.removeChannelCopyExternalContentURLs = removeChannelCopyExternalContentURLs;
	}
	
	public void setPubChannels(PubChannel[] pubChannels) {
		this.pubChannels = pubChannels;
	}

	public String getStrikeThroughClass() {
		return strikeThroughClass;
	}

	public void setStrikeThroughClass(String strikeThroughClass) {
		this.strikeThroughClass = strikeThroughClass;
	}

	public boolean getIgnoreAlternateContentItems() {
		return ignoreAlternateContentItems;
	}

	public void setIgnoreAlternateContentItems(boolean ignoreAlternateContentItems) {
		this.ignoreAlternateContentItems = ignoreAlternateContentItems;
	}

	public void setFilterMultipleContentItems(boolean filterMultipleContentItems) {
		this.filterMultipleContentItems = filterMultipleContentItems;
	}

	public boolean getStrictInclusion() {
		return strictInclusion;
	}

	public void setStrictInclusion(boolean strictInclusion) {
		this.strictInclusion = strictInclusion;
	}

	public boolean getAcceptMoreSpecificChannels() {
		return acceptMoreSpecificChannels;
	}

	public void setAcceptMoreSpecificChannels(boolean acceptMoreSpecificChannels) {
		this.acceptMoreSpecificChannels = acceptMoreSpecificChannels;
	}

	public void setMarkInherited(boolean markInherited) {
		this.markInherited = markInherited;
	}

	public void setLoadCslStyles(boolean loadCslStyles) {
		this.loadCslStyles = loadCslStyles;
	}

	/**
	 * Candidate kept for one altid: the element and the inclusion distance it won with. A later
	 * sibling replaces it only with a distance no larger.
	 */
	static class NodeData {
		Node node;
		int incdist;

		public NodeData(Node node, int incdist) {
			this.node = node;
			this.incdist = incdist;
		}
	}

	/**
	 * Restituisce il documento (eventualmente modificato).
	 */
	public Document getDocument() {
		return document;
	}

	public ContentResolver setDocument(Document document) {
		this.document = document;
		return this;
	}

	public InternalStyles getInternalStyles() {
		return internalStyles;
	}

	public ContentResolver setInternalStyles(InternalStyles internalStyles) {
		this.internalStyles = internalStyles;
		return this;
	}

	public void mergeInternalStyles() {
		if(this.internalStyles!=null) this.internalStyles=this.internalStyles.merge();
	}
	
	public Story[] getStories() {
		if (inheritedStories != null) {
			return inheritedStories.toArray(new StoryImpl[inheritedStories.size()]);
		} else {
			return new Story[0];
		}
	}

	public ContentResolver addStory(Story story) {
		if (inheritedStories == null) {
			inheritedStories = new HashSet<Story>();
		}
		inheritedStories.add(story);
		return this;
	}

	/**
	 * Returns the latest last-modified date among the collected stories, or null when none was
	 * added. Example: dates of three days ago and one day ago yield the one-day-ago date.
	 */
	public Date getContentModificationTime() throws Exception {
		if (inheritedStories != null) {
			Date modified = null;
			for (Story story : inheritedStories) {
				Date m = story.getEomDbObject().getLastModified();
				if (modified != null && modified.before(m)) {
					modified = m;
				} else if (modified == null) {
					modified = m;
				}
			}
			return modified;
		}
		return null;
	}

	private ContentResolver addStories(List<Story> stories) {
		if (inheritedStories == null) {
			inheritedStories = new HashSet<Story>();
		}
		inheritedStories.addAll(stories);
		return this;
	}

	public ContentResolver addInternalStylesToDocument() {
		if (document != null && internalStyles != null) {
			internalStyles.toDocument(document);
		}
		return this;
	}

	/**
	 * Loading CSL styles reads the story's database, so it needs a story set by resolve or
	 * setStory; the standard CSL property comes from the page accessories, or is null when there
	 * are none. If web conversion throws, the unconverted styles are written as style attributes
	 * instead.
	 */
	public ContentResolver internalStylesToStyleAttribute(StyleConverterForWeb sconv, PubChannel[] includingChannels) {
		if (internalStyles != null) {
			if(loadCslStyles) {
				PageAccessories pgacc;
				Property stdcls;
				if ((pgacc = sconv.getPageAccessories()) != null) {
					stdcls = pgacc.getStandardStylesCsl();
				} else {
					stdcls = null;
				}
				internalStyles.loadCslStyles(document, propcache, ((StoryImpl) this.storyImpl).getEomDbObject().getEomDb(), stdcls);
			}
			InternalStyles is;
			try {
				is = internalStyles.convertForWeb(sconv);
			} catch(Exception ex) {
				is=internalStyles;
			}
			is.toStyleAttribute(document, includingChannels, acceptMoreSpecificChannels);
		}
		return this;
	}

	/**
	 * Serializes the current document, or returns null when none is set.
	 */
	public byte[] getContentBytes() {
		if (document != null) {
			return Xml.toByteArray(document, null, false);
		} else {
			return null;
		}
	}

	/**
	 * Inheritance is resolved only when a story is given, and the alternates map exists only when
	 * alternates are honoured. After the walk, styles are filtered to pubChannels and the per-pass
	 * maps are dropped, so a later pass starts without stale visited ids.
	 */
	public ContentResolver resolve(Document document, InternalStyles internalStyles, Story story) throws Exception {
		this.document = document;
		this.internalStyles = internalStyles;
		this.storyImpl = (StoryImpl) story;
		if (this.storyImpl != null) {
			this.resolveInheritance = true;
			this.compoundStoryImpl = this.storyImpl.getRootStory();
		} else {
			this.resolveInheritance = false;
		}
		if (document != null && document.getDocumentElement() != null) {
			if (!this.ignoreAlternateContentItems) {
				altidToNodeData = new HashMap<String, NodeData>();
			}
			resolve(document.getDocumentElement());
			if (internalStyles != null) {
				// filtra in base ai pubChannel
				this.internalStyles = internalStyles.filter(pubChannels, false);
			}
			altidToNodeData = null;
			visitedIds = null;
		}
		return this;
	}

	/**
	 * Makes three passes over the children of inode: channel filtering, same-name alternate
	 * pruning, then inherit and external resolution followed by recursion into each child.
	 * Filtering runs before expansion, so content copied into an element is filtered in turn when
	 * the recursion reaches it.
	 */
	private void resolve(Node inode) throws Exception {
		Node n, c;
		if (!ignoreAlternateContentItems) {
			altidToNodeData.clear();
		}
		/* Risolve inclusioni/esclusioni */
		children:
		for (c = inode.getFirstChild(); c != null; c = n) {
			// The next sibling is taken before c is handled because c may be removed from the
			// tree.
			n = c.getNextSibling();
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) c;
				el.getNodeName();
				boolean accepted = true;
				String ch = null;
				ch = el.getAttribute("channel");
				// getAttribute returns an empty string for a missing attribute, so an empty value
				// is treated as absent.
				if (ch.length() == 0) {
					ch = null;
				}
				String altid = null;
				if (pubChannels != null && !ignoreAlternateContentItems) {
					altid = el.getAttribute("altid");
					if (altid.length() == 0) {
						altid = null;
					}
				}
				if (ch != null || altid != null) {
					String[] sa = null;
					int k = 0;
					if (ch != null) {
						// The list is split on commas with optional spaces. Positive codes are
						// compacted to the front of sa and counted by k, and "!" codes are
						// exclusions. Example: "web, !print" leaves sa[0]="web", k=1, and print as
						// an excluded channel.
						Set<PubChannel> excluded = null;
						/* ---- inclusion / exclusion code adjustments */
						sa = ch.split("\\s*,\\s*");
						for (int i = 0; i < sa.length; i++) {
							String s = sa[i];
							int len;
							// Empty entries, such as those from "web,,print", match no branch and
							// are skipped.
							if ((len = s.length()) > 0 && s.charAt(0) != '!') {
								sa[k++] = s;
							} else if (len == 1) {
								// A bare "!" excludes the element from every channel: it is
								// removed, or only marked when a strike-through class is set.
								if (strikeThroughClass == null) {
									el.getParentNode().removeChild(el);
									continue children;
								} else {
									updateClassAttr(el, strikeThroughClass);
								}
							} else if (len > 1 && pubChannels != null) {
								// Excluding the single target's channel, or a channel it includes,
								// marks the element when strike-through is on; otherwise the
								// channel joins the excluded set.
								PubChannel excludedChannel = new PubChannel(s.substring(1).trim());
								if (strikeThroughClass != null && pubChannels != null && pubChannels.length == 1
										&& pubChannels[0].includes(excludedChannel, false)) {
									updateClassAttr(el, strikeThroughClass);
								} else {
									excluded = PubChannel.addExcludedChannels(pubChannels, excludedChannel, excluded);
								}
							}
						}
						// The element is dropped under strict inclusion when anything was
						// excluded, or when the excluded set has as many entries as there are
						// targets. The unlabeled continue still advances the children loop,
						// because the split loop has already ended.
						if (excluded != null && strictInclusion
								|| excluded != null && excluded.size() == pubChannels.length) {
							el.getParentNode().removeChild(el);
							continue;
						}
					}
					if (pubChannels != null) {
						String[] za = null;
						if (altid != null && !ignoreAlternateContentItems) {
							String zones = el.getAttribute("zone");
							if (zones != null && zones.length() > 0) {
								za = zones.split("\\s*,\\s*");
							}
						}
						// Each positive code is combined with each zone as "code#zone". With zones
						// only the candidates are "#zone", and an altid with neither gives one
						// unqualified channel. Example: codes web and app with zones top and side
						// give four candidates.
						List<PubChannel> list = new ArrayList<PubChannel>();
						if (k > 0 & za != null) {
							for (int i = 0; i < k; i++) {
								for (int j = 0; j < za.length; j++) {
									list.add(new PubChannel(sa[i] + '#' + za[j]));
								}
							}
						} else if (k > 0) {
							for (int i = 0; i < k; i++) {
								list.add(new PubChannel(sa[i]));
							}
						} else if (za != null) {
							for (int j = 0; j < za.length; j++) {
								list.add(new PubChannel('#' + za[j]));
							}
						} else if (altid != null) {
							list.add(new PubChannel(null, null, 0));
						}
						// Once any candidate exists, the element is kept only if some candidate's
						// minimum inclusion distance to the targets counts as an inclusion.
						// Without an altid the first match is enough; with one, every candidate is
						// tried to find the smallest distance.
						if (list.size() > 0) {
							accepted = false;
							int mindist = Integer.MAX_VALUE;
							for (Iterator<PubChannel> it = list.iterator(); it.hasNext();) {
								PubChannel pc = it.next();
								int incdist;
								if (!PubChannel.isInclusionCode(
										incdist = PubChannel.getMinInclusionDistance(pubChannels, pc),
										acceptMoreSpecificChannels)) {
									continue;
								}
								accepted = true;
								if (altid != null && !ignoreAlternateContentItems) {
									if (mindist > incdist) {
										mindist = incdist;
									}
								} else {
									mindist = incdist;
									break;
								}
							}
							// Among siblings sharing an altid, the smallest distance wins and a
							// tie goes to the later element, whose predecessor is removed.
							// Example: distances 2 then 1 keep the second element; 1 then 2 drop
							// it. Distances marked as more-specific exclusion codes skip the
							// comparison and keep the element.
							if (accepted && altid != null && !ignoreAlternateContentItems) {
								if (!PubChannel.isMoreSpecificExclusionCode(mindist)) {
									NodeData nd;
									if ((nd = altidToNodeData.get(altid)) != null) {
										if (nd.incdist >= mindist) {
											nd.node.getParentNode().removeChild(nd.node);
											nd.node = el;
											nd.incdist = mindist;
										} else {
											accepted = false;
										}
									} else {
										altidToNodeData.put(altid, new NodeData(el, mindist));
									}
								}
							}
						}
					}
				}
				if (!accepted) {
					el.getParentNode().removeChild(el);
				}
			}
		}

		// For one target channel, among altid siblings with the same element name, an element
		// whose channel includes the earlier one's replaces it, and one included by the earlier
		// one is removed. Equal channel strings keep both and make the later one the reference;
		// unrelated channels keep both and leave the earlier one as the reference.
		if (this.filterMultipleContentItems && pubChannels != null && pubChannels.length == 1
				&& !ignoreAlternateContentItems && !acceptMoreSpecificChannels && altidToNodeData.size() > 0) {
			PubChannel pc = pubChannels[0];
			Map<String, Element> cmap = new HashMap<String, Element>();
			for (c = inode.getFirstChild(); c != null; c = n) {
				n = c.getNextSibling();
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) c;
					if (el.getAttribute("altid").length() > 0) {
						String name = el.getNodeName();
						Element prevel;
						if ((prevel = cmap.get(name)) != null) {
							String prevchstr = prevel.getAttribute("channel");
							String chstr = el.getAttribute("channel");
							if (!prevchstr.equals(chstr)) {
								PubChannel prevch = new PubChannel(prevchstr);
								PubChannel ch = new PubChannel(chstr);
								if (ch.includes(prevch, false)) {
									inode.removeChild(prevel);
									cmap.put(name, el);
								} else if (prevch.includes(ch, false)) {
									inode.removeChild(el);
								}
							} else {
								cmap.put(name, el);
							}
						} else {
							cmap.put(name, el);
						}
					}
				}
			}
		}

		/* Risolve inheritance */
		for (c = inode.getFirstChild(); c != null; c = n) {
			n = c.getNextSibling();
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) c;
				String inherit, href;
				// Visited ids are copied before each child and restored after it, so a chain
				// blocks only ids along its own ancestors and siblings may reuse the same source.
				Set<String> savedVisited = visitedIds == null ? null : new HashSet<String>(visitedIds);
				// Inherited content replaces the element's content first, and href is read
				// afterwards, so an href copied from the source is resolved as well.
				if (this.compoundStoryImpl != null && (inherit = el.getAttribute("inherit")).length() > 0) {
					resolveInheritedElement(inherit, el);
				}
				if (this.storyImpl != null && (href = el.getAttribute("href")).length() > 0) {
					MethodeURL murl=new MethodeURL(href);
					if (!murl.isExternalContentItemIgnorableURL()) {
						resolveExternalContentItem(murl, el);
					} else {
						el.removeAttribute("href");
					}
				}
				resolve(el);
				visitedIds = savedVisited;
			}
		}
				
	}

	/**
	 * Appends val to the class list with a space: class "body" plus "strike" gives "body strike".
	 * A null or empty val leaves the element unchanged.
	 */
	private static void updateClassAttr(Element el, String val) {
		if (val != null && val.length() > 0) {
			String s = el.getAttribute("class");
			if (s != null && s.length() > 0) {
				s += ' ' + val;
			} else {
				s = val;
			}
			el.setAttribute("class", s);
		}
	}

	/* EXTERNAL CONTENT ITEMS -- START */
	
	private static class InheritedElement {
		Element element;
		Story story;
		MethodeURL resolvedUrl;
		boolean isChannelCopyExternalContentItemURL;

		public InheritedElement(Element element, Story story) {
			this(element, story, null, false);
		}

		public InheritedElement(Element element, Story story, MethodeURL methodeURL, boolean isChannelCopyExternalContentItemURL) {
			this.element = element;
			this.story = story;
			this.resolvedUrl = methodeURL;
			this.isChannelCopyExternalContentItemURL = isChannelCopyExternalContentItemURL;
		}
	}

	/**
	 * Returns false when id was already visited in the current chain, which callers treat as a
	 * cycle.
	 */
	private boolean addVisited(String id) {
	    if(visitedIds==null) {
	    	visitedIds=new HashSet<String>();
	    }
		return visitedIds.add(id);
    }

	/**
	 * Follows the id query parameter to an element, searching the root story's content first and
	 * then each child story in order; the first match wins. Inherit chains are followed
	 * recursively and end with null on a repeated id, as when a inherits b and b inherits a. A
	 * final element with a usable external href yields its external content when that resolves,
	 * and otherwise the element itself. Errors are logged and yield null.
	 */
	private InheritedElement resolveInheritedElement(String urlstr) {
		MethodeURL url = new MethodeURL(urlstr);
		try {
			String id = url.getQueryParam("id");
			if (id != null && id.length() > 0 && addVisited(id)) {
				Element el;
				Story story = this.compoundStoryImpl;
				if ((el = getElementById(story.getContentDocument(), id)) == null) {
					Story[] children = this.compoundStoryImpl.getChildren();
					if(children!=null) {
						for (int i=0; i<children.length; i++) {
							if ((el = getElementById(children[i].getContentDocument(), id)) != null) {
								story = children[i];
								break;
							}
						}
					}
				}
				if (el == null) {
					return null;
				}
				String inherit = el.getAttribute("inherit");
				if (inherit.length() == 0) {
					String href = el.getAttribute("href");
					if (href.length() > 0) {
						MethodeURL murl=new MethodeURL(href);
						if (!murl.isExternalContentItemIgnorableURL()) {
							InheritedElement ie = resolveExternalContentItemImpl(murl, story, el);
							if (ie != null) {
								return ie;
							}
						} else {
							el.removeAttribute("href");
						}
					}
					return new InheritedElement(el, story);
				} else {
					return resolveInheritedElement(inherit);
				}				
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.error("resolveInheritedElement priv: ", ex);
			return null;
		}
	}

	/**
	 * Records the source story, then copies its attributes and children into targetElement. With
	 * markInherited set, the story attached here later serves as the base story for external
	 * resolution inside the copied content.
	 */
	private void resolveInheritedElement(String urlstr, Element targetElement) {
		InheritedElement ie;
		if ((ie = resolveInheritedElement(urlstr)) != null) {
			addStory(ie.story);
			try {
				replaceElement(ie, targetElement, this.internalStyles);
				if (this.markInherited) {
					targetElement.setUserData("story", ie.story, null);
					targetElement.setUserData("inherited", "true", null);
				}
			} catch (Exception ex) {
				log.error("resolveInheritedElement", ex);
			}
		}
	}

	/**
	 * After copying, href points at the resolved URL, except that it is removed for a channel copy
	 * URL when removal is enabled.
	 */
	private void resolveExternalContentItem(MethodeURL murl, Element targetElement) {
		InheritedElement ie = resolveExternalContentItemImpl(murl, this.storyImpl, targetElement);
		if (ie != null) {
			addStory(ie.story);
			try {
				replaceElement(ie, targetElement, this.internalStyles);
				if(ie.resolvedUrl!=null && (!ie.isChannelCopyExternalContentItemURL || !this.removeChannelCopyExternalContentURLs)) {
					targetElement.setAttribute("href", ie.resolvedUrl.toString());
				} else if(ie.resolvedUrl!=null) {
					targetElement.removeAttribute("href");
				}
				if (this.markInherited) {
					targetElement.setUserData("story", ie.story, null);
					targetElement.setUserData("external", "true", null);
				}
			} catch (Exception ex) {
				log.error("resolveExternalContentItem", ex);
			}
		}
	}
	
	/**
	 * Walks from el up through its element ancestors to the nearest base URI stored by an earlier
	 * external resolution; returns null when none is found.
	 */
	private URI searchBaseURI(Element el) {
		while(el!=null) {
			URI bu;
			if((bu=(URI)el.getUserData("external-baseuri"))!=null) {
				return bu;
			}
			Node p=el.getParentNode();
			if(p.getNodeType()==Node.ELEMENT_NODE) {
				el=(Element)p;
			} else {
				el=null;
			}
		}
		return null;
	}

	/**
	 * Each target element is resolved at most once, as marked by the external-resolved user data.
	 * A relative URL is resolved against the nearest ancestor's base URI, and a story attached to
	 * the element replaces st. On success the URL gains the story's path when relative and its
	 * uuid, and it is stored as the base for descendants. Null is returned when the id was already
	 * visited, when the story or element is missing, or when loading fails.
	 */
	private InheritedElement resolveExternalContentItemImpl(MethodeURL murl, Story st, Element targetElement) {
		if (murl.isExternalContentItemURL()) {
			boolean isChannelCopyExternalContentItemURL=murl.isChannelCopyExternalContentItemURL();
			Element externalElement = null;
			Story externalStory = null;
			if (targetElement.getUserData("external-resolved") == null) {
				targetElement.setUserData("external-resolved", "true", null);
				if(murl.isRelativeURI()) {
					URI baseuri=searchBaseURI(targetElement);
					if(baseuri!=null) {
						murl=new MethodeURL(murl.resolve(baseuri));
					}
				}
				Story stel;
				if ((stel = (Story) targetElement.getUserData("story")) != null) {
					st = stel;
				}
				try {
					String id=murl.getQueryParam("id");
					if(!addVisited(id)) return null;
					externalStory = st.getExternalContentItem(murl, targetElement.getAttribute("id"));
					if (externalStory != null) {
						externalElement = externalStory.getExternalContentItemElement(murl.getQueryParam("id"));
						if(murl.isRelativeURI()) {
							murl.setPath(externalStory.getEomDbObject().getPath());
						}
						murl.setQueryParam("uuid", externalStory.getEomDbObject().getUuid());
						targetElement.setUserData("external-baseuri", murl, null);
					}
				} catch (Exception ex) {
					log.error("resolveExternalContentItem", ex);
				}
				if (externalElement != null && externalStory != null) {
					return new InheritedElement(externalElement, externalStory, murl, isChannelCopyExternalContentItemURL);
				}
			}
		}
		return null;
	}
	
	/**
	 * Target styles are updated from the source, the target's children are replaced by deep
	 * imports of the source's, and the source's attributes other than id are copied over. The
	 * target therefore keeps its own id and any attribute the source lacks. Rule copying runs
	 * after the import, and only when both ids are non-empty and styles exist.
	 */
	private void replaceElement(InheritedElement ie, Element targetElement, InternalStyles targetStyles) throws Exception {
		if (targetStyles != null) {
			targetStyles.update(ie.element, ie.story.getInternalStyles());
		}
		NamedNodeMap atts = ie.element.getAttributes();
		// Expects the source element to carry an id attribute, which elements found by
		// getElementById always have.
		String sourceId = atts.getNamedItem("id").getNodeValue();
		String targetId = targetElement.getAttribute("id");
		Node tn, t;
		for (t = targetElement.getFirstChild(); t != null; t = tn) {
			tn = t.getNextSibling();
			targetElement.removeChild(t);
		}
		Document od = targetElement.getOwnerDocument();
		for (t = ie.element.getFirstChild(); t != null; t = t.getNextSibling()) {
			targetElement.appendChild(od.importNode(t, true));
		}
		if (targetId.length() > 0 && sourceId.length() > 0 && targetStyles != null) {
			targetStyles.copyAndReplaceCorrespondingRules(ie.element, ie.story.getInternalStyles(), targetElement,
					targetId);
		}
		for (int i = 0, n = atts.getLength(); i < n; i++) {
			Node item = atts.item(i);
			if (!item.getNodeName().equals("id")) {
				targetElement.setAttribute(item.getNodeName(), item.getNodeValue());
			}
		}
	}

	/**
	 * Returns the first element in document order whose id attribute equals id, or null on null
	 * input, no match or an XPath error.
	 */
	private static Element getElementById(Document doc, String id) {
		if (doc != null && id != null) {
			XPath xp = null;
			try {
				// id is bound as a variable so quotes in it cannot alter the expression
				xp = new DOMXPath(".//*[@id = $id]");
				SimpleVariableContext vars = new SimpleVariableContext();
				vars.setVariableValue("id", id);
				xp.setVariableContext(vars);
				return (Element) xp.selectSingleNode(doc);
			} catch (Exception ex) {
				log.error("getResolvedDocument: " + ex);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/* EXTERNAL CONTENT ITEMS -- END */
	
}
