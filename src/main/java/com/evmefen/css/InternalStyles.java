package com.evmefen.css;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.PubChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class InternalStyles {
	/**
	 * Pairs a channel name with the rulesets collected for it; update(Element, InternalStyles)
	 * builds one per distinct channel, and null counts as a channel of its own.
	 */
	static class NamedRulesets {
		String name;
		Ruleset[] rulesets;
		
		public NamedRulesets(String channel, Ruleset[] rs) {
			name = channel;
			rulesets = rs;
		}
	}
	protected static final Logger log = Logger.getLogger(InternalStyles.class);
	
	// === fields === //
	protected InternalStyle[] styles;
	
	// === public methods === //
	public InternalStyles(InternalStyle[] styles) {
		this.styles = styles;
	}
	
	/**
	 * Reads internal styles in two passes. First, each xml-stylesheet processing instruction among
	 * the document's own children that yields an internal style id becomes an InternalStyle. Then
	 * each style child of the document element is attached to, and parsed into, the first of those
	 * with an equal id. A style element with an empty or unmatched id is left untouched, and a
	 * null doc leaves styles null.
	 */
	public InternalStyles(Document doc, boolean removeFromDocument) {
		if(doc!=null) {
			List<InternalStyle> sl = new ArrayList<InternalStyle>();
			Element docel = null;
			for(Node c = doc.getFirstChild(); c!=null; c = c.getNextSibling()) {
				ProcessingInstruction pi;
				if( c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && (pi = (ProcessingInstruction)c).getTarget().equals("xml-stylesheet") ) {
					String id;
					StylePI spi = new StylePI(pi);
					if( (id = spi.getInternalStyleId())!=null ) {
						sl.add(new InternalStyle(spi,id));
					}
				}
			}
			
			styles = (InternalStyle[])sl.toArray(new InternalStyle[sl.size()]);
			// Only direct children of the document element are examined; style elements nested
			// deeper are never paired.
			if( (docel = doc.getDocumentElement())!=null ) {
				for(Node n=docel.getFirstChild(); n!=null; n=n.getNextSibling()) {
					if( "style".equals(n.getNodeName()) ) {
						Element el = (Element)n;
						String id = el.getAttribute("id");
						if( id!=null && id.length()>0 ) {
							for(int i=0; i<styles.length; i++) {
								if( id.equals(styles[i].getId()) ) {
									styles[i].setElement(el);
									styles[i].parseElementContent(el);
									break;
								}
							}
						}
					}
				}
			}
			
			// Removal runs after pairing so the element references are already known. An element
			// is removed only together with its instruction, and an element can only have been set
			// when docel was non-null.
			if( removeFromDocument ) {
				for(int i=0; i<styles.length; i++) {
					ProcessingInstruction pi;
					if( (pi=styles[i].getSpi().getPi())!=null ) {
						doc.removeChild(pi);
						
						Element el;
						if( (el=styles[i].getElement())!=null ) {
							docel.removeChild(el);
						}
					}
				}
			}
		}
	}

	/**
	 * Ids are gathered while the instructions are removed, so the second pass drops only style
	 * elements whose id belonged to a removed instruction; other style elements stay.
	 */
	public static void removeInternalStyles(Document doc) {
		if(doc!=null) {
			Set idset = new HashSet();
			// the next sibling is taken before a node may be removed
			for(Node c = doc.getFirstChild(), next; c!=null; c = next) {
				next = c.getNextSibling();
				ProcessingInstruction pi;
				if( c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && (pi = (ProcessingInstruction)c).getTarget().equals("xml-stylesheet") ) {
					String id;
					StylePI spi = new StylePI(pi);
					if( (id = spi.getInternalStyleId())!=null ) {
						idset.add(id);
						doc.removeChild(pi);
					}
				}
			}
			
			Element docel;
			if( (docel = doc.getDocumentElement())!=null ) {
				for(Node n=docel.getFirstChild(), next; n!=null; n=next) {
					next = n.getNextSibling();
					if( "style".equals(n.getNodeName()) && idset.contains(((Element)n).getAttribute("id")) ) {
						docel.removeChild(n);
					}
				}
			}
			
		}
	}
	
	public InternalStyles convertForWeb(StyleConverterForWeb sconv) throws Exception {
		InternalStyles is;		
		// Without styles or a converter, the styles come back unconverted in a new wrapper.
		if( styles==null || sconv==null  ) {
			return new InternalStyles(styles);
		}
		else {
			is = new InternalStyles(styles);
			// is wraps the same array as this instance, so each converted stylesheet is assigned
			// onto the shared InternalStyle objects.
			for(int i=0; i<is.styles.length; i++) {
				if( is.styles[i].css!=null ) {
					is.styles[i].css = is.styles[i].css.convertForWeb(sconv);
				}
			}
		}
		return is;
	}
	
	/**
	 * Old pairs are removed first, so repeated calls do not pile up. Each non-csl style is renamed
	 * by its array index: the entry at index 2 becomes _intcss2, and a csl style at index 1 leaves
	 * a gap. A style whose css serialises to null gets no pair, and instructions are inserted
	 * before the document element in list order.
	 */
	public void toDocument(Document doc) {
		Element docel;
		if( styles!=null && doc!=null && (docel=doc.getDocumentElement())!=null ) {
			// reset destination document
			removeInternalStyles(doc);
			
			// recreate:
			for(int i=0; i<styles.length; i++) {
				if( !(styles[i] instanceof CslStyle) ) {
					styles[i].setId("_intcss"+i);
					String s;
					if( (s=styles[i].cssToString())!=null ) {
						doc.insertBefore(doc.createProcessingInstruction("xml-stylesheet",styles[i].getPiData()),docel);
						Element el;
						docel.appendChild(el=doc.createElement("style"));
						el.setAttribute("id",styles[i].getId());
						el.appendChild(doc.createCDATASection(s));
					}
				}
			}
		}
	}
	
	/**
	 * Builds one CslStyle per distinct csl attribute value on the document element or any
	 * descendant, and appends those with css after the existing entries. The visited set stops a
	 * value used on many elements from being loaded twice. A failure is logged, and the styles
	 * found before it are still appended.
	 */
	public void loadCslStyles(Document doc, PropertyCache pcache, EomDb db, Property standardStyles) {
		if( doc!=null ) {
			Element docel;
			List<InternalStyle> sl = new ArrayList<InternalStyle>();
			if( (docel=doc.getDocumentElement())!=null ) {
				Set<String> visited = new HashSet<String>();
				XPath xp = null;
				try {
					xp = new DOMXPath(".//@csl");
					List<Node> nl = (List<Node>)xp.selectNodes(docel);
					if( nl.size()>0 ) {
						Iterator<Node> it = nl.iterator();
						while( it.hasNext() ) {
							Attr attr = (Attr)it.next();
							String v = attr.getNodeValue();
							if( visited.add(v) ) {
								CslStyle cslst = new CslStyle(v,pcache,db,standardStyles);
								if( cslst.css!=null ) {
									sl.add(cslst);
								}
							}
						}
					}
				}
				catch( Exception ex ) {
					log.error("csl: ",ex);
				}
			}
			if( styles==null ) {
				styles = (InternalStyle[])sl.toArray(new InternalStyle[sl.size()]);
			}
			else {
				int pos = styles.length;
				styles = Arrays.copyOf(styles, pos+sl.size());
				for(InternalStyle s : sl) {
					styles[pos++] = s;
				}
			}
		}
	}
	
	/**
	 * Removes the internal style pairs, merges the stylesheets of the chosen channels, then
	 * appends each ruleset's declarations to the elements its selector chain leads to by id or csl
	 * value. Attributes are written only in the final loop, and any failure is logged.
	 */
	public void toStyleAttribute(Document doc, PubChannel[] includingChannels, boolean acceptMoreSpecificChannels) {
		if( doc!=null && doc.getDocumentElement()!=null ) {
			// reset destination document
			removeInternalStyles(doc);

			// recreate: first build the element-to-style text map...
			CssStylesheet css = getMergedCss(includingChannels,acceptMoreSpecificChannels);
			if( css!=null && !css.isEmpty() ) {
				XPath xp = null;
				try {
					xp = new DOMXPath("//@*[name()='id' or name()='csl']");
					List<Node> nl = (List<Node>)xp.selectNodes(doc);
					if( nl.size()>0 ) {
						// With a repeated id, the later selected element wins; a csl value
						// collects every element carrying it, in selection order.
						Map<String,Element> id2el = new HashMap<String,Element>();
						Map<String,Element[]> csl2ela = new HashMap<String,Element[]>();
						Iterator<Node> it = nl.iterator();
						while( it.hasNext() ) {
							Attr attr = (Attr)it.next();
							Element el = attr.getOwnerElement();
							String v = attr.getNodeValue();
							if( attr.getNodeName().equals("id") ) {
								id2el.put(v,el);
							}
							else { // "csl"
								Element[] existing;
								if( (existing=(Element[])csl2ela.get(v))==null ) {
									csl2ela.put(v,new Element[]{el});
								}
								else {
									int pos = existing.length;
									existing = Arrays.copyOf(existing, pos+1);
									existing[pos] = el;
									csl2ela.put(v,existing);
								}
							}
						}
						
						// ...then merge the map with the rules from the stylsheet
						Map<Element,StringBuffer> el2style = new HashMap<Element,StringBuffer>();
						NTSelector nts;
						Statement[] statm = css.getStatements();
						for(int i=0; i<statm.length; i++) {
							if( statm[i] instanceof Ruleset ) {
								Ruleset rs = (Ruleset)statm[i];
								
								Selector s;
								Element el;
								if( (s=rs.getSelector()) instanceof NTSelector ) {
									// Walks the selector down its left branch; for
									// #box:last-child, the walk passes the last-child selector and
									// applies the rule to the element with id box. An id selector
									// always ends the walk, whether or not an element was found,
									// while a csl selector with no elements lets the walk go on
									// leftwards.
									do {
										nts = (NTSelector)s;
										if( nts instanceof IdSelector ) {
											String id =  ((IdSelector)nts).getValue();
											if( (el=(Element)id2el.get(id))!=null ) {
												updateStyle(el, rs, el2style);
											}
											break;
										}
										else if( nts instanceof AttributeSelector ) {
											AttributeSelector as = (AttributeSelector)nts;
											if( "csl".equals(as.name) && as.oper==2 ) {
												Element[] matched;
												if( (matched=(Element[])csl2ela.get(as.value))!=null ) {
													for(int j=0; j<matched.length; j++) {
														updateStyle(matched[j], rs, el2style);
													}
													break;
												}
											}
										}
									} while( nts.left instanceof NTSelector && ((s=nts.left)!=null) );
								}
							}
						}
						
						// ...finally write the styles in the destination document 
						Iterator<Map.Entry<Element,StringBuffer>> itel = el2style.entrySet().iterator();
						while( itel.hasNext() ) {
							Map.Entry<Element,StringBuffer> entry = itel.next();
							Element el = entry.getKey();
							StringBuffer sb = entry.getValue();
							// Buffers of two characters or fewer are not written. A buffer wrapped
							// in one pair of braces is unwrapped, so {color:red} becomes
							// color:red, while {a}{b} keeps its braces because its first closing
							// brace is not the last character.
							if( sb.length()>2 ) {
								String s= sb.toString();
								int pos;
								if( s.charAt(0)=='{' && (pos=s.indexOf('}',1))==s.length()-1 ) {
									s = s.substring(1, pos);
								}
								el.setAttribute("style", s);
							}
						}
					}
				}
				catch( Exception ex ) {
					log.error("toStyleAttribute: " + ex);
				}
			}
		}
	}
	
	/**
	 * Appends the selector's pseudo-element text and then the declarations to the element's
	 * buffer, so several rulesets for one element are concatenated in stylesheet order.
	 */
	private void updateStyle(Element el, Ruleset rs, Map<Element,StringBuffer> el2style) {
		StringBuffer sb;
		if( (sb=(StringBuffer)el2style.get(el))==null ) {
			sb = new StringBuffer();
			el2style.put(el,sb);
		}
		rs.getSelector().serialisePseudoElements(sb);
		rs.serialiseDeclarations(sb, false);
	}
	
	/**
	 * Returns a single style with no channel set, holding the statements of every stylesheet in
	 * list order; its css is null when no entry has css, and this instance is not changed.
	 */
	public InternalStyles merge() {
		InternalStyle st = new InternalStyle();
		if( styles!=null ) {
			CssStylesheet c, css = null;
			for(int i=0; i<styles.length; i++) {
				if( (c=styles[i].getCss())!=null ) {
					if( css!=null ) {
						css.addStatements(c.getStatements());
					}
					else {
						css = new CssStylesheet();
						css.addStatements(c.getStatements());
					}
				}
			}
			st.setCss(css);
		}
		return new InternalStyles(new InternalStyle[]{st});
	}
	
	/**
	 * Same merge, restricted to styles included in the given channels; returns null rather than an
	 * empty sheet when none qualify.
	 */
	public CssStylesheet getMergedCss(PubChannel[] includingChannels, boolean acceptMoreSpecificChannels) {
		CssStylesheet c, css = null;
		if( styles!=null ) {
			for(int i=0; i<styles.length; i++) {
				if( styles[i].isIncludedIn(includingChannels,acceptMoreSpecificChannels) && (c=styles[i].getCss())!=null ) {
						if( css!=null ) {
							css.addStatements(c.getStatements());
						}
						else {
							css = new CssStylesheet();
							css.addStatements(c.getStatements());
						}
				}
			}
		}
		return css;
	}
	
	/**
	 * Copies the included styles into a new array; with no styles or no channel list, the current
	 * array is wrapped unchanged.
	 */
	public InternalStyles filter(PubChannel[] includingChannels, boolean acceptMoreSpecificChannels) {
		if( styles==null || includingChannels==null ) {
			return new InternalStyles(styles);
		}
		List list = new ArrayList();
		for(int i=0; i<styles.length; i++) {
			if( styles[i].isIncludedIn(includingChannels,acceptMoreSpecificChannels) ) {
				list.add(styles[i]);
			}
		}
		return new InternalStyles((InternalStyle[])list.toArray(new InternalStyle[list.size()]));
	}
	
	/**
	 * First removes, from each of this instance's own stylesheets, the rules matching
	 * targetElement, working on the styles as they stood before any copy. Then each source rule
	 * matching sourceElement is cloned with targetId and added to this instance's style of the
	 * same channel.
	 */
	public void copyAndReplaceCorrespondingRules(Element sourceElement, InternalStyles sourceStyles, Element targetElement, String targetId) {
		CssStylesheet css;
		
		if( styles!=null ) {
			for(int i=0; i<styles.length; i++) {
				if( (css = styles[i].getCss())!=null ) {
					css.matchAndRemove(targetElement);
				}
			}
		}
		
		if( sourceStyles!=null && sourceStyles.styles!=null ) {
			for(int i=0; i<sourceStyles.styles.length; i++) {
				if( (css = sourceStyles.styles[i].getCss())!=null ) {
					Ruleset[] srsa = css.matchAndCloneWithNewId(sourceElement,targetId);
					if( srsa!=null ) {
						update(sourceStyles.styles[i].getChannel(),srsa);				
					}
				}
			}
		}
		
	}
	
	public void addStyles(InternalStyles sourceStyles) {
		if( sourceStyles!=null && sourceStyles.styles!=null ) {
			for(InternalStyle st: sourceStyles.styles) {
				addStyle(st);
			}
		}
	}
	
	/**
	 * A csl style is appended only if no csl style with an equal csl value exists. Any other style
	 * with css adds its statements to the first non-csl style of the same channel, null matching
	 * null, which is created and appended when missing. A null style, or one without css, is
	 * ignored.
	 */
	public void addStyle(InternalStyle style) {
		if( style instanceof CslStyle ) {
			CslStyle cslStyle = (CslStyle)style;
			boolean exists = false;
			for(int i=0; styles!=null && i<styles.length; i++) {
				if( styles[i] instanceof CslStyle ) {
					CslStyle csl = (CslStyle)styles[i];
					if( cslStyle.cslAttrValue.equals(csl.cslAttrValue) ) {
						exists = true;
						break;
					}
				}
			}
			if( !exists ) {
				appendStyle(cslStyle);
			}
		}
		else if( style!=null && style.css!=null ) {
			InternalStyle is = null;
			for(int i=0; styles!=null && i<styles.length; i++) {
				if( this.styles[i] instanceof CslStyle ) continue;
				String ch = this.styles[i].getChannel();
				if( (style.channel==null && ch==null) || (style.channel!=null && style.channel.equals(ch)) ) {
					is = this.styles[i];
					break;
				}
			}
			if( is==null ) {
				is = new InternalStyle();
				is.setChannel(style.channel);
				appendStyle(is);
			}
	
			CssStylesheet css = is.getCss();
			if( css==null ) {
				is.setCss(css = new CssStylesheet());
			}
			css.addStatements(style.css.getStatements());
		}
	}
	
	/**
	 * Collects from sourceStyles the rulesets matching each descendant of el that has a non-empty
	 * id, grouped by channel, and adds each group to this instance's style of that channel; el
	 * itself is never matched.
	 */
	public void update(Element el, InternalStyles sourceStyles) {
		if( sourceStyles!=null ) {
			Iterator it;
			List nrlist = new ArrayList();
			getNamedRulesetsList(el,sourceStyles,nrlist);
			for(it=nrlist.iterator(); it.hasNext(); ) {
				NamedRulesets nr = (NamedRulesets)it.next();
				update(nr.name,nr.rulesets);
			}
		}
	}
	
	/**
	 * Uses the first style whose channel equals channelName, null matching only null, creating and
	 * appending one when none exists. It then adds the rulesets to that style's stylesheet,
	 * creating the stylesheet if needed.
	 */
	private void update(String channelName, Ruleset[] rulesets) {
		InternalStyle is = null;
		for(int i=0; styles!=null && i<styles.length; i++) {
			String ch = styles[i].getChannel();
			if( (channelName==null && ch==null) || (channelName!=null && channelName.equals(ch)) ) {
				is = styles[i];
				break;
			}
		}
		if( is==null ) {
			is = new InternalStyle();
			is.setChannel(channelName);
			appendStyle(is);
		}

		CssStylesheet css = is.getCss();
		if( css==null ) {
			is.setCss(css = new CssStylesheet());
		}
		css.addStatements(rulesets);
	}
	
	// === private methods === //
	private void appendStyle(InternalStyle is) {
		// Grows styles by one entry at the end; a null or empty array becomes a one-entry array.
		if( styles!=null && styles.length>0 ) {
			InternalStyle[] news = new InternalStyle[styles.length+1];
			System.arraycopy(styles, 0, news, 0, styles.length);
			news[styles.length] = is;
			styles = news;
		}
		else {
			styles = new InternalStyle[]{is};
		}
	}
	
	/**
	 * Recurses depth-first over element children, so rulesets are collected in the document order
	 * of the elements.
	 */
	private void getNamedRulesetsList(Element el, InternalStyles sourceStyles, List nrlist) {
		Node c;
		for(c=el.getFirstChild(); c!=null ;c = c.getNextSibling()) {
			if( c.getNodeType() == Node.ELEMENT_NODE ) {
				Element cel = (Element)c;
				String id = cel.getAttribute("id");
				if( id!=null && id.length()>0 ) {
					sourceStyles.match(cel,nrlist);
				}
				getNamedRulesetsList(cel,sourceStyles,nrlist);
			}
		}
	}
	
	private void match(Element cel, List nrlist) {
		if( styles!=null ) {
			for(int i=0; i<styles.length; i++) {
				if(styles[i].css!=null) {
					Ruleset[] rs = styles[i].css.match(cel);
					if( rs!=null && rs.length>0 ) {
						add(nrlist,styles[i].getChannel(),rs);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps one entry per channel: a later hit for the same channel is concatenated, so two
	 * rulesets followed by one give an entry of three, with the earlier two first.
	 */
	private void add(List nrlist, String channel, Ruleset[] rs) {
		NamedRulesets nr = null;
		for(Iterator it=nrlist.iterator(); it.hasNext(); ) {
			NamedRulesets i = (NamedRulesets)it.next();
			if( (i.name==null && channel==null) || (i.name!=null && i.name.equals(channel)) ) {
				nr = i;
				break;
			}
		}
		if( nr!=null ) {
			Ruleset[] newrs = new Ruleset[nr.rulesets.length+rs.length];
			System.arraycopy(nr.rulesets, 0, newrs, 0, nr.rulesets.length);
			System.arraycopy(rs, 0, newrs, nr.rulesets.length, rs.length);
			nr.rulesets = newrs;
		}
		else {
			nrlist.add(new NamedRulesets(channel,rs));
		}
	}

	/**
	 * Performs the same recursive walk as getNamedRulesetsList, but passes the rulesets of css
	 * matching each descendant with a non-empty id straight to targetCss.updateRulesets.
	 */
	private static void updateInternalCss(Element el, CssStylesheet css, CssStylesheet targetCss) {
		Node c;
		for(c=el.getFirstChild(); c!=null ;c = c.getNextSibling()) {
			if( c.getNodeType() == Node.ELEMENT_NODE ) {
				Element cel = (Element)c;
				String id = cel.getAttribute("id");
				if( id!=null && id.length()>0 ) {
					Ruleset[] rsa = css.match(cel);
					if( rsa!=null && rsa.length>0 ) {
						targetCss.updateRulesets(rsa);
					}
				}
				updateInternalCss(cel,css,targetCss);
			}
		}
	}
	
}
