package com.evmefen.css;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.wa.util.EomDb;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The page accessories of a work folder, read from its configuration file:
 * <pre>
 * &lt;pageAccessories&gt;
 *   &lt;colors&gt;&lt;color name="..." r="..." g="..." b="..."/&gt;&lt;/colors&gt;
 *   &lt;rules&gt;&lt;rule name="..." webStyle="..."/&gt;&lt;/rules&gt;
 *   &lt;formats type="..."&gt;&lt;format name="..." type="..."/&gt;&lt;/formats&gt;
 *   &lt;standardStylesCsl&gt;&lt;tag name="..."&gt;&lt;xstyle type="..."&gt;css&lt;/xstyle&gt;&lt;/tag&gt;&lt;/standardStylesCsl&gt;
 * &lt;/pageAccessories&gt;
 * </pre>
 */
public class PageAccessoriesImpl implements PageAccessories {
	Property root;

	public void load(String path, EomDb db) throws Exception {
		root = PropertyImpl.load(path, db);
	}

	public void load(InputSource is, EntityResolver er) throws Exception {
		root = PropertyImpl.load(is, er);
	}

	public Color getColor(String name) {
		Property p = find("colors", "color", name);
		if (p == null) return null;
		return new RgbValue(Integer.parseInt(p.getAttribute("r")), Integer.parseInt(p.getAttribute("g")), Integer.parseInt(p.getAttribute("b")));
	}

	public Rule getRule(String name) {
		Property p = find("rules", "rule", name);
		return p != null ? new Rule(p) : null;
	}

	public Property getFormat(String name) {
		return find("formats", "format", name);
	}

	/**
	 * @return the type of the named format, or of its nearest enclosing element that has one
	 */
	public String getContentItemType(String name) {
		String type = null;
		for (Property p = getFormat(name); p != null && (type = p.getAttribute("type")) == null; p = p.getParent())
			;
		return type;
	}

	public Property getRootProperty() {
		return root;
	}

	public Property getStandardStylesCsl() {
		return root != null ? root.getProperty("standardStylesCsl") : null;
	}

	private Property find(String group, String element, String name) {
		if (root != null && name != null)
			for (Property g : root.getProperties(group))
				for (Property p : g.getProperties(element))
					if (name.equals(p.getAttribute("name"))) return p;
		return null;
	}
}
