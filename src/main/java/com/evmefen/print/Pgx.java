/*
 * Finds the shape that frames a wanted content item among loaded pgls and turns it into crop
 * information for an image. searchCropInfo checks the search data, gets the image size in points,
 * then walks each pgl's stories, story elements, contents and items, filtering pgls by their
 * reference and contents by id. The first item that matches on id, element id, format or type ends
 * the search. That item's shape gives a frame size through getFrameDimension and an optional
 * transform, which go into a CropInfo together with the image frame.
 */
package com.evmefen.print;

import com.evmefen.crop.CropInfo;
import com.evmefen.geom.PathParser;
import com.evmefen.geom.TMParser;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDbObject;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Dimension2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

public class Pgx {

	private Logger log = Logger.getLogger(Pgx.class);
	
	private Pgl[] pgls;
	private EomDbObject obj;
	
	public Pgx(Pgl[] pgls, EomDbObject obj) {
		this.pgls = pgls;
		this.obj = obj;
	}
	
	/**
	 * Returns a CropInfo, or null when nothing matches or the first matching item has no usable
	 * shape; it throws only for unusable search data or image size.
	 */
	public CropInfo searchCropInfo(PgxSearchData sd)
	throws PgxSearchException {
		// pointsPerPostScriptPoint is 0 until PgxSearchData.setPtUnit accepts a unit, so a search
		// built without a valid unit is rejected here.
		if (sd == null || sd.imageSystemMetadata == null || sd.pointsPerPostScriptPoint == 0) {
			throw new PgxSearchException((sd == null)?"null PgxSearchData":(sd.imageSystemMetadata == null)?"null image system metadata":"null point unit");
		}
		Dimension2D imageFrame = sd.imageSystemMetadata.getImageDimensionInPoints(sd.pointsPerPostScriptPoint);
		if (imageFrame == null) {
			throw new PgxSearchException("no valid image ptWidth/ptHeight");
		}
		if (pgls != null) {
			for (Pgl pgl : pgls) {
				PgxPglReference ref = pgl.getPgxPglRefeference();
				// A pgl is searched when the search leaves pglLoid or contentId unset, when the
				// pgl has no reference, or when the reference holds the same values.
				if ((sd.pglLoid == null || ref == null || sd.pglLoid.equals(ref.getPglLoid())) &&
					(sd.contentId == null || ref == null || sd.contentId.equals(ref.getContentId())) ) {
					PglStory[] stories = pgl.getStories();
					if (stories != null) {
						for (PglStory st : stories) {
							PglStoryElement[] storyElements = st.getStoryElements();
							if (storyElements != null) {
								for (PglStoryElement ste : storyElements) {
									PglContent[] contents = ste.getContents();
									if (contents != null) {
										for (PglContent c : contents) {
											// With a contentId set, only contents whose id
											// attribute equals it are searched.
											if (sd.contentId == null	|| sd.contentId.equals(c.getProperty().getAttribute("id"))) {
												PglItem[] items = c.getItems();
												if (items != null) {
													for (PglItem item : items) {
														// Match order: a set contentItemId must equal the
														// item's id or the item is skipped; otherwise a set
														// elementId matching idx is enough, but a mismatch
														// there does not skip; then a set format, then a set
														// type, must match or the item is skipped. Example:
														// no contentItemId, elementId mismatched, format
														// equal, so the item matches on format. An item with
														// none of these criteria set never matches.
														boolean matched = false;
														// checking content item **id**
														if (sd.contentItemId != null) {
															String s = item.getAttribute("id");
															if (s != null && s.equals(sd.contentItemId)) {
																matched = true;
															} else {
																continue;
															}
	
														}
														// checking **element id** when content item id is not available
														if(!matched) {
															if (sd.elementId != null) {
																String s = item.getAttribute("idx");
																if (s != null && s.equals(sd.elementId)) {
																	matched = true;
																}
															}
														}
														// checking content item format
														if (!matched) {
															if (sd.contentItemFormat != null) {
																String s = item.getAttribute("format");
																if (s != null && s.equals(sd.contentItemFormat)) {
																	matched = true;
																} else {
																	continue;																
																}
															}
														}
														// checking content item type
														if (!matched) {
															if (sd.contentItemType != null) {
																String s = item.getAttribute("type");
																if (s != null && s.equals(sd.contentItemType)) {
																	matched = true;
																} else {
																	continue;																
																}
															}
														}
														// The first matched item ends the search either way:
														// a CropInfo, or null when its shape is missing or
														// has no size.
														if (matched) {
															Property sprop = pgl.getProperty(item.getShapeRef());
															if (sprop != null) {
																log.debug("pgx shape found");
																CropInfo.Dimension2Dd frdim = getFrameDimension(sprop);
																// Unknown shape names and missing size attributes
																// give 0 x 0, so they end up here.
																if (frdim.getWidth() <= 0 || frdim.getHeight() <= 0) {
																	log.error("shape ignored: no valid width and/or height");
																	return null;
																}
																String contenttm = sprop.getAttribute("xtransform");
																AffineTransform tm;
																// A transform that fails to parse falls back to
																// identity, as an absent one does, so the crop still
																// gets built.
																if (contenttm != null) {
																	try {
																		tm = new AffineTransform(new TMParser(contenttm).parse().getMatrix());																		
																	}
																	catch (Exception ex) {
																		log.error("error parsing tm matrix: " + contenttm, ex);
																		tm = new AffineTransform();
																	}
																} else {
																	tm = new AffineTransform();
																}
																return new CropInfo(imageFrame, frdim, tm, sd.imageSystemMetadata);
															}
															log.error("no shape for content item");
															return null;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached when pgls is null or no item in any searched content matched.
		return null;
	}
	
	/**
	 * Measures the frame by shape name: rect from width and height, ellipse as twice each radius
	 * (rx 10, ry 5 gives 20 x 10), polygon and path from the bounding box of the parsed geometry.
	 * Text that Double.parseDouble cannot read throws NumberFormatException, which is unchecked
	 * and leaves searchCropInfo uncaught.
	 */
	private CropInfo.Dimension2Dd getFrameDimension(Property shapeProp) {
		final String shapeName = shapeProp.getName();
		if ("rect".equals(shapeName)) {
			String frameWidth = shapeProp.getAttribute("width");
			String frameHeight = shapeProp.getAttribute("height");
			if (frameWidth != null && frameHeight != null) {
				double fw = Double.parseDouble(frameWidth);
				double fh = Double.parseDouble(frameHeight);
				return new CropInfo.Dimension2Dd(fw, fh);
			}
		} else if ("ellipse".equals(shapeName)) {
			String rx = shapeProp.getAttribute("rx");
			String ry = shapeProp.getAttribute("ry");
			if (rx != null && ry != null) {
				double fw = Double.parseDouble(rx)*2;
				double fh = Double.parseDouble(ry)*2;
				return new CropInfo.Dimension2Dd(fw, fh);					
			}
		} else if ("polygon".equals(shapeName)) {
			String points = shapeProp.getAttribute("points");
			if (points != null) {
				PathParser pp = new PathParser();
				Path2D path = pp.parsePolygon(points);
				Rectangle2D bb = path.getBounds2D();
				return new CropInfo.Dimension2Dd(bb.getWidth(), bb.getHeight());
			}
		} else if ("path".equals(shapeName)) {
			String d = shapeProp.getAttribute("d");
			if (d != null) {
				PathParser pp = new PathParser();
				Path2D path = pp.parsePath(d);
				Area area = new Area(path);
				Rectangle2D bb = area.getBounds2D();
				return new CropInfo.Dimension2Dd(bb.getWidth(), bb.getHeight());
			}
		}
		return new CropInfo.Dimension2Dd(0., 0.);
	}

}
