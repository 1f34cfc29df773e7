/*
 * Keeps the nodes, shapes and inline nodes of every merged content as concatenated arrays, plus
 * one bounding box that grows to cover each shape merged in.
 */
package com.evmefen.print.pxp;

import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.lang.reflect.Array;

import org.w3c.dom.Node;

// represents an aggregation of one or more PxpContent objects merged together
public class PxpFileContent {

	String loid;
	PxpStory story;
	PxpShape bbox;
	Node[] nodes; // typically only one node (PxpContent) but it may be merged with other PxpContent(s)
	PxpShape[] shapes;
	PxpNode[] inlines;
	private WebObjectImpl webObject;

	PxpFileContent(PxpContent r) {
		loid = r.loid;
		story = r.story;
		nodes = new Node[] {r.node};
		// append with a null destination yields a copy of the source, or an empty array when the
		// source is null too, so shapes and inlines are never null after construction.
		shapes = (PxpShape[])append(shapes, r.shapes, PxpShape.class);
		inlines = (PxpNode[])append(inlines, r.inlines, PxpNode.class);
		updateBBox(shapes);
	}

	public String getLoid() {
		return loid;
	}
	public Node[] getNodes() {
		return nodes;
	}
	public PxpShape[] getShapes() {
		return shapes;
	}

	public PxpNode[] getInlines() {
		return inlines;
	}

	public PxpShape getBoundingBox() {
		return bbox;
	}

	void merge(PxpContent r) {
		// Only the incoming shapes are folded in, since the box already covers the existing ones.
		updateBBox(r.shapes);
		nodes = (Node[])append(nodes, new Node[] {r.node}, Node.class);
		shapes = (PxpShape[])append(shapes, r.shapes, PxpShape.class);
		inlines = (PxpNode[])append(inlines, r.inlines, PxpNode.class);
	}

	void resetCoords() {
		if(shapes != null) {
			for(PxpShape s : shapes) {
				s.setCoordsArray(null);
			}
			// Clearing bbox makes updateBBox reseed it from the first shape instead of widening
			// the old box.
			bbox = null;
			updateBBox(shapes);
		}
	}
	private void updateBBox(PxpShape[] shapes) {
		if(shapes != null && shapes.length > 0) {
			int j = 0;
			if(bbox == null) {
				// Coordinates are x, y, width, height; the first shape seeds the box and the loop
				// skips it. E.g. box (0,0,10,10) and shape (5,5,10,10) give corners (0,0) and
				// (15,15), stored as (0,0,15,15).
				bbox = new PxpShape(shapes[0].getTypeId(), shapes[0].getCoordsArray());
				j++;
			}
			float[] coords = bbox.getCoordsArray();
			float llx = coords[0];
			float lly = coords[1];
			float urx = llx + coords[2];
			float ury = lly + coords[3];
			for(; j < shapes.length; j++) {
				PxpShape s = shapes[j];
				float[] sbb = s.getBoundingBox();
				float sllx = sbb[0];
				float slly = sbb[1];
				float surx = sllx + sbb[2];
				float sury = slly + sbb[3];
				llx = llx <= sllx ? llx : sllx;
				lly = lly <= slly ? lly : slly;
				urx = urx >= surx ? urx : surx;
				ury = ury >= sury ? ury : sury;
			}
			coords[0] = llx;
			coords[1] = lly;
			coords[2] = urx - llx;
			coords[3] = ury - lly;
			bbox.setCoordsArray(coords);
		}
	}
	/**
	 * Returns a new array of type c holding dest then src, e.g. lengths 2 and 3 give length 5; a
	 * null src leaves dest as it is.
	 */
	private Object append(Object desta, Object srca, Class c) {
		if(srca != null) {
			int ns = Array.getLength(srca);
			int nd = 0;
			if(desta != null) {
				nd = Array.getLength(desta);
			}
			Object newdesta = Array.newInstance(c, ns + nd);
			if(nd > 0) {
				System.arraycopy(desta, 0, newdesta, 0, nd);
			}
			System.arraycopy(srca, 0, newdesta, nd, ns);
			desta = newdesta;
		}
		else if(desta == null) {
			desta = Array.newInstance(c, 0);
		}
		return desta;
	}

	public WebObjectImpl getWebObject(EomDb db) throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(webObject == null && loid != null) {
			webObject = new WebObjectImpl(new EomDbObject(db, EomDb.deserialiseLoid(loid)));
		}
		// Returns null when there is no loid or the object has no info.
		if(webObject != null && webObject.getObjectInfo() != null) {
			return webObject;
		}
		return null;
	}

}
