/*
 * Models a content placed in a page story, read from an element's loid, cid and tm attributes. Its
 * web object comes from the file content through the story page's database, or from the mergeable
 * content when one is set. It counts as bounded when any of its shapes is bounded, or when it has
 * no shapes.
 */
package com.evmefen.print.pxp;

import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.geom.TMParser;
import com.evmefen.wa.render.WebObject;

import java.awt.geom.AffineTransform;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PxpContent extends PxpNode {
	
	static final Logger log = Logger.getLogger("pxpContent");

	String id;
	String loid;
	PxpShape[] shapes;
	PxpNode[] inlines;
	AffineTransform tm;
	
	PxpStory story;
	
	PxpFileContent fileContent;
	PxpMergeableStoryContent mergeableContent;
	
	private Boolean bounded;
	
	
	
	
	

	public PxpContent(Node node, PxpStory story) {
		super(node);
		this.story = story;
		Element el = (Element)node;
		loid  = el.getAttribute("loid");
		id = el.getAttribute("cid");
		
		String tmstr = el.getAttribute("tm");
		// A tm value that fails to parse is logged and leaves tm null.
		if (tmstr != null && tmstr.length() > 0)
			try {
				tm = new AffineTransform(new TMParser(tmstr).parse().getMatrix());
			}
			catch (Exception ex) {
				log.error("tm: " + ex);
			}
	}
	
	
	
	public String getId() {
		return id;
	}
	
	public PxpShape[] getShapes() {
		return shapes;
	}
	public PxpNode[] getInlines() {
		return inlines;
	}
	public PxpFileContent getFileContent() {
		return fileContent;
	}
	
	
	
	public AffineTransform getTm() {
		return tm;
	}
	
	
	public WebObject getWebObject() throws PermissionDenied, ObjectNotFound, RepositoryError {
		return (fileContent != null) ? fileContent.getWebObject(story.page.db) : null;
	}
	
	public WebObject getMergedWebObject() throws PermissionDenied, ObjectNotFound, RepositoryError {
		return (mergeableContent != null) ? mergeableContent.getWebObject() : getWebObject();
	}
	

	public boolean getIsXml() throws PermissionDenied, ObjectNotFound, RepositoryError {
		WebObject wo;
		// Returns false when no file content is set.
		if ( (wo = getWebObject()) != null)
			return wo.getIsXmlDbType();
		else
			return false;
	}
	
	public boolean getIsBounded() {
		// Computed once and cached; a null or empty shapes array counts as bounded, and two shapes
		// of which one is bounded give true.
		if (bounded == null) {
			boolean v;
			if (shapes != null && shapes.length > 0) {
				v = false;
				for (PxpShape s : shapes)
					v = v || s.getIsBounded();
			}
			else
				v = true;
			
			bounded = new Boolean(v);
		}
		
		return bounded;
	}
	
	

	
	
}
