package com.evmefen.css;

import com.evmefen.wa.util.PubChannel;

import org.apache.log4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InternalStyle extends Style {
	protected static final Logger log = Logger.getLogger(InternalStyle.class);
	protected Element element;
	protected String id;
	protected String channel;  // from the style PI

	public InternalStyle() {
		super();
	}

	public InternalStyle(StylePI spi, String id) {
		super(spi);
		this.id = id;
		if (spi != null) {
			channel = spi.getChannel();
		}
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	/* constructs the pi data from channel and id, with the id as href
	 */
	public String getPiData() {
		// Example: id "x" sets the href to "#x", updating the existing PI or creating one with the
		// channel. A null id returns null and leaves the PI untouched.
		if (this.id != null) {
			String s = '#' + this.id;
			if (spi != null)
				spi.setHref(s);
			else
				spi = new StylePI(this.channel, s);
			return spi.getPiData();
		}
		return null;
	}

	/* scan thru all text and cdata nodes
	 * concat their data and parse the combined string as a stylesheet
	 * set the css member
	 */
	public void parseElementContent(Element el) {
		if (el != null) {
			int t;
			StringBuffer sb = new StringBuffer();
			// Only direct text and CDATA children are joined. Comments and child elements are
			// ignored.
			for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ((t=n.getNodeType())==Node.CDATA_SECTION_NODE || t==Node.TEXT_NODE)
					sb.append(((CharacterData)n).getData());
			}
			String s = sb.toString();
			if (s.length() > 0) {
				try {
					CssParser parser = new CssParser();
					css = parser.parseStylesheet(s);
				}
				catch (Exception ex) {
					log.error("parseElementContent: " + ex);
				}
			}
		}
	}

	/* the stylesheet is preceded by an empty ruleset and a rule that makes
	 * the element with this id invisible
	 */
	public String cssToString() {
		// Example: id "n" gives "{}\n#n{display: none;}\n" followed by the stylesheet. Returns
		// null without css or id.
		if (css != null && id != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("{}\n");
			sb.append('#').append(id).append("{display: none;}\n");
			css.serialise(sb);
			return sb.toString();
		}
		return null;
	}

	public boolean isIncludedIn(PubChannel[] includingChannels, boolean acceptMoreSpecificChannels) {
		// A style with no channel, or a null channel list, is always included.
		return (channel == null || includingChannels == null || PubChannel.accept(includingChannels, channel, acceptMoreSpecificChannels));
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
		// Keeps the PI's channel in step with this field.
		if (spi != null)
			spi.setChannel(channel);
	}
}
