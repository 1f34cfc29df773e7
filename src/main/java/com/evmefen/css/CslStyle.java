package com.evmefen.css;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.URI;

import java.util.List;

import org.apache.log4j.Logger;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPath;

/**
 * Extends InternalStyle and contains all the xstyles (CSL-cascading style level) 
 * identified by the specific cslAttrValue (see example below). 
 * 
 */
public class CslStyle extends InternalStyle {

	Logger log = Logger.getLogger(CslStyle.class);
	String cslAttrValue;

	/**
	 * 
	 * @param cslAttrValue = 'wa:///Library/DesignThemes/Themes#tag1;wa:///Library/DesignThemes/Themes#tag2'
	 */
	public CslStyle(final String cslAttrValue, 
			final PropertyCache cslCache,
			final EomDb db, 
			final Property standardStyles) {

		this.cslAttrValue = cslAttrValue;

		// Each ';'-separated part is a separate URI. Empty parts, such as one after a trailing
		// ';', are skipped.
		String[] sa = cslAttrValue.split(";");
		for (final String s : sa) {
			if (s.length()>0) {

				final URI uri = new URI(s);
				final String ref = uri.getRef();

				try {
					// set the parent default channel from whom the cssAttribute
					// comes from
					final String ch = uri.getQueryParam("channel");
					if (ch != null) {
						setChannel(ch);
					}
				} catch (URI.NotHierachicalException ex) {
				}

				final String path = uri.getPath();

				try {
					// get the property containing the CSL references 
					Property cslprop;
					// With no path, tags are looked up in standardStyles.
					if (path != null && path.length() > 0) {
						cslprop = PropertyCache.getProperty(path, db);
					} else {
						cslprop = standardStyles;
					}

					// Without a fragment there is no tag name to look up, so the part adds
					// nothing.
					if (cslprop != null && ref != null) {

                        // xpath name=mytag1 -> tag[@name='mytag1'][position()=1]/xstyle
						final XPath xp = cslprop.createJaxenXPath("tag[@name=$ref][position()=1]/xstyle");
						// bind the tag name as a variable instead of splicing it into the expression
						SimpleVariableContext vars = new SimpleVariableContext();
						vars.setVariableValue("ref", ref);
						xp.setVariableContext(vars);

						List<Property> nl = xp.selectNodes(cslprop);

						if (nl != null) {
							for (Property xstyle : nl) {
								String xstyletxt = xstyle.getText();
								// An xstyle with empty text is skipped.
								if (xstyletxt.length() > 0) {
                                    
                                    String type = xstyle.getAttribute("type");
                                    String pseudo;
                                    if (type != null && type.length()>0) {
                                        pseudo = ":"+type;
                                    } else {
                                        pseudo = "";
                                    }

									// Each xstyle is wrapped in a rule for elements whose csl
									// attribute equals the whole attribute string. A type
									// attribute adds a pseudo-class, so type "hover" gives
									// [csl="..."]:hover{...}.
									xstyletxt = "[csl=\""+cslAttrValue+"\"]"+pseudo+"{"+xstyletxt+"}";

									try {
                                        CssStylesheet t = new CssParser().parseStylesheet(xstyletxt);
                                        // The first parsed sheet becomes css, and later ones are
                                        // appended in document order.
                                        if (css == null) {
                                            css = t;
                                        } else {
                                            css.addStatements(t.getStatements()); // concatenate statements
                                        }
									} catch (Exception ex) {
										// If one xstyle fails to parse, it is logged and skipped,
										// and the remaining xstyles are still added.
										log.error("parse xstyle content: ", ex);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					// Any other failure ends only this URI part, and the loop continues with the
					// next one.
					log.error("uri: " + s, ex);
				}
			}
		}
	}
}
