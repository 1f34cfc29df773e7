/*
 * Reads the type, href and channel pseudo-attributes of an xml-stylesheet processing instruction
 * and writes them back as instruction data. The second constructor has no instruction and keeps
 * the default type.
 */
package com.evmefen.css;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.ProcessingInstruction;

/**
 * an xml-stylesheet processing instruction: type, href and channel pseudo-attributes
 */
public class StylePI {
	/**
	 * Matches name="value" or name='value'; group 3 holds a double-quoted value, group 4 a
	 * single-quoted one.
	 */
	private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	protected ProcessingInstruction pi;
	protected String type = "text/css";
	protected String href;
	protected String channel;

	public StylePI(ProcessingInstruction pi) {
		this.pi = pi;
		Matcher m = PSEUDO_ATTRIBUTE.matcher(pi.getData());
		while (m.find()) {
			String v = m.group(3) != null ? m.group(3) : m.group(4);
			// A later duplicate overwrites an earlier one; other names are ignored.
			if (m.group(1).equals("type")) type = v;
			else if (m.group(1).equals("href")) href = v;
			else if (m.group(1).equals("channel")) channel = v;
		}
	}

	public StylePI(String channel, String href) {
		this.channel = channel;
		this.href = href;
	}

	/**
	 * @return the id of the style element of an internal stylesheet (href="#id"), or null
	 */
	public String getInternalStyleId() {
		// "#" alone returns null, since an id needs at least one character.
		if (href != null && href.length() > 1 && href.charAt(0) == '#')
			return href.substring(1);
		return null;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getPiData() {
		StringBuffer sb = new StringBuffer();
		// type is always written; href and channel only when set.
		sb.append("type=\"").append(type).append('"');
		if (href != null) sb.append(" href=\"").append(href).append('"');
		if (channel != null) sb.append(" channel=\"").append(channel).append('"');
		return sb.toString();
	}

	public ProcessingInstruction getPi() {
		return pi;
	}
}
