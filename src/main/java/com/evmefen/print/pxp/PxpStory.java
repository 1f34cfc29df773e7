package com.evmefen.print.pxp;

import com.evmefen.wa.render.WebObject;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Story is pxp objects container.
 * To render a story, scan all contents and render their pxp objects.
 */
public class PxpStory extends PxpNode {

	/** array of story contents. */
	private PxpContent[] contents;
	// story contents grouped by file (loid).
	private PxpFileContent[] fileContents;
	PxpPage page;

	/**
	 * constructor
	 */
	PxpStory(Node n, PxpPage page) {
		super(n);
		this.page = page;
	}

	/**
	 * access contents.
	 */
	public PxpContent[] getContents() {
		return contents;
	}

	/**
	 * access file contents.
	 */
	public PxpFileContent[] getFileContents() {
		return fileContents;
	}

	/**
	 * Find the WebObject resulting from possible merge.
	 * This will return the WebObject corresponding to a full file content.
	 */
	public WebObject getMergedWebObject() {
		if (contents != null) {
            // A mergeable content takes precedence over any plain content in the story.
            for (PxpContent c : contents) {
                if (c == null) continue;
                if (c.mergeableContent != null)
                    return c.mergeableContent.getWebObject();
            }
            // Otherwise the first content whose WebObject can be built is returned; failures are
            // logged and the next one is tried.
            for (PxpContent c : contents) {
                if (c == null) continue;
                try {
                    return c.getWebObject();
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass()).error("getMergedWebObject", ex);
                }
            }
		}
		return null;
	}

	/**
	 * Set story contents and group them by file (loid).
	 */
	void setContents(List contentlist) {
		// Contents sharing a loid are merged into the PxpFileContent created for the first of
		// them; fileContents keeps first-appearance order.
		contentlist.toArray(contents = new PxpContent[contentlist.size()]);
		Map map = new HashMap();
		List clist = new ArrayList();
		for (int j=0; j < contents.length; j++) {
			PxpContent cd = (PxpContent)contents[j];
			PxpFileContent c = (PxpFileContent)map.get(cd.loid);
			if (c == null) {
				c = new PxpFileContent(cd);
				map.put(cd.loid, c);
				clist.add(c);
			}
			else
				c.merge(cd);
			// Each content is linked back to the file content it was grouped into.
			cd.fileContent = c;
		}
		clist.toArray(fileContents = new PxpFileContent[clist.size()]);
	}

	/**
	 * Return the story relative bounding box.
	 * This is the minimum rect involving all contents.
	 */
	public Rectangle2D getPageRelBoundingBox() {
		Rectangle2D bb = null;
		if (contents != null) {
            for (PxpContent c : contents) {
                PxpShape[] shapes = c.getShapes();
                if (shapes != null) {
                    for (PxpShape s : shapes) {
                        Rectangle2D sbb = s.getPageRelBoundingBox();
                        if (bb != null)
                            Rectangle2D.union(sbb, bb, bb);
                        else
                            bb = sbb;
                    }
                }
            }
		}
		if (bb != null)
			return bb;
		// An empty rectangle at the origin, never null, when there are no shapes.
		return new Rectangle2D.Double();
	}

} // PxpStory
