package com.evmefen.print.pxp;

import com.evmefen.geom.TMParser;
import com.evmefen.print.PageGrid;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shape is a <b>rect</b> (varray = [x0, y0, x1, y1]) or a
 * <b>circle</b> (varray = [x0, y0, radius]) or <b>poly</b>
 * (varray = [x0, y0, x1, y1, ... xn,yn]).
 */
public class PxpShape extends PxpNode {

	/**
	 * Debug output of the coordinates before and after scaling in getCoordsArray is written only
	 * while this is true.
	 */
	static boolean TRACE = false;

	static final Logger log = Logger.getLogger("pxpShape");

	/**
	 * Values index SHAPES, so they must stay 0-based and in the same order as that array.
	 */
	static final byte ST_RECT = 0;
	static final byte ST_CIRCLE = 1;
	static final byte ST_POLY = 2;

	static final String[] SHAPES = {"rect", "circle", "poly"};

	private String id;

	private float x, y, width, height; // modified shape without page crop
	private float pageCroppedX, pageCroppedY, pageCroppedWidth, pageCroppedHeight; // shape cropped to page
	private int type;
	private float[] coords;
	/** shape transform matrix */
	AffineTransform tm;
	/** parent page node */
	PxpPage page;
	/** parent content node */
	PxpContent content;
	/** true: text shape (bounded) - false: image shape */
	private boolean bounded = true;
	
	/**
	 * constructor
	 */
	public PxpShape(Node n, PxpPage page, PxpContent content) {
		// Any parse failure below is logged and not rethrown, so fields not yet set keep their
		// defaults of 0, null or ST_RECT.
		super(n);
		this.content = content;
		this.page = page;
		try {
			Element el = (Element)n;
			id = el.getAttribute("id");
			if ("no".equals(el.getAttribute("bounded")))
				bounded = false;
			String tmstr = el.getAttribute("tm");
			if (tmstr != null && tmstr.length() > 0) {
				try {
					tm = new AffineTransform(new TMParser(tmstr).parse().getMatrix());
				}
				catch (Exception ex) {
					log.error("tm: " + ex);
				}
			}
			// A missing attribute reads as an empty string, which parseFloat rejects, ending the
			// parse here.
			x = Float.parseFloat(el.getAttribute("x"));
			y = Float.parseFloat(el.getAttribute("y"));
			// In page coordinates mode, x is moved by the page bounding box x origin before the
			// translation and crops below use it.
			if (page.getCoordinatesMode() == PxpFile.CoordinatesMode.CM_PAGE)
				x += (float)page.getBoundingBox().getX();
			// A tm from the attribute that is not identity is kept as given; otherwise the shape
			// origin becomes a plain translation.
			if (tm == null || tm.isIdentity()) {
				if (tm == null)
					tm = new AffineTransform();
				tm.setToTranslation(x, y);
			}
			width = Float.parseFloat(el.getAttribute("width"));
			height = Float.parseFloat(el.getAttribute("height"));
			Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
			// The page crop is kept separately and feeds getPageRelBoundingBox, whatever the
			// coordinates mode.
			Rectangle2D pageCrop = page.getScaledPdfCropBox().createIntersection(r);
			// Only in grid mode do x, y, width and height become cropped values, to the grid when
			// one exists, else to the page crop.
			if (page.getCoordinatesMode() == PxpFile.CoordinatesMode.CM_GRID) {
				PageGrid grid = page.getGrid();
				Rectangle2D gridCrop;
				if (grid != null)
					gridCrop = new Rectangle2D.Double(0, 0, grid.getPtWidth(), grid.getPtHeight()).createIntersection(r);
				else
					gridCrop = pageCrop;
				x = (float)gridCrop.getX();
				y = (float)gridCrop.getY();
				width = (float)gridCrop.getWidth();
				height = (float)gridCrop.getHeight();
			}
			pageCroppedX = (float)pageCrop.getX();
			pageCroppedY = (float)pageCrop.getY();
			pageCroppedWidth = (float)pageCrop.getWidth();
			pageCroppedHeight = (float)pageCrop.getHeight();
			type = ST_RECT;
		}
		catch (Exception ex) {
			log.error("shape: ", ex);
		}
	}

	/**
	 * constructor
	 * @param type shape type
	 * @param coords values necessary to draw the shape (depending on type)
	 */
	PxpShape(int type, float[] coords) {
		// No page or content is attached, so getCoordsArray needs coords to be set, and
		// getCombinedTm needs tm to be assigned first.
		super(null);
		this.type = type;
		if (coords != null) {
			this.coords = new float[coords.length];
			for (int j=0; j < coords.length; j++)
				this.coords[j] = coords[j];
		}
	}

	/**
	 * Get shape id.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Get shape type id.
	 * @return one of ST_* defines.
	 */
	public int getTypeId() {
		return type;
	}

	/**
	 * Get shape coordinates, scaled and offset to the page.
	 * When not set, they are computed from the rectangle as [x0, y0, x1, y1].
	 * @return float array of coordinates
	 */
	public float[] getCoordsArray() {
		// Computed once and cached, so later changes to the page scale or offset are not
		// reflected. Example: x=10, y=20, w=30, h=40, scale 2, offset 5 gives [25, 45, 85, 125].
		if (coords == null) {
			coords = new float[] {x, y, width, height};
			if (TRACE)
				log.debug("shape: x: " +coords[0]+ " y: " +coords[1]+ " w: " +coords[2]+ " h: " +coords[3]);
			// Turns width and height into the far corner, giving [x0, y0, x1, y1].
			coords[2] += coords[0];
			coords[3] += coords[1];
			for (int j = 0; j < coords.length; j += 2) {
				coords[j] = coords[j] * page.shapeScaleX + page.scaledOffsetX;
				coords[j+1] = coords[j+1] * page.shapeScaleY + page.scaledOffsetY;
			}
			if (TRACE)
				log.debug("shape after: x: " +coords[0]+ " y: " +coords[1]+ " w: " +coords[2]+ " h: " +coords[3]);
		}
		// The internal array itself is returned, so changes made by the caller alter the shape.
		return coords;
	}

	/**
	 * Set shape coordinates.
	 * @param coords
	 */
	public void setCoordsArray(float[] coords) {
		// Stored without copying, unlike the type/coords constructor.
		this.coords = coords;
	}

	/**
	 * Get content owner of the shape.
	 */
	public PxpContent getContent() {
		return content;
	}

	/**
	 * Get shape type.
	 * @return The shape type.
	 */
	public String getType() {
		return SHAPES[type];
	}

	/**
	 * Get coordinates as a comma separated list of rounded values.
	 * @return String of coordinates
	 */
	public String getCoords() {
		getCoordsArray();
		StringBuffer sb = new StringBuffer();
		// Adding 0.5 before the int cast rounds non-negative values to nearest, so 12.5 gives 13.
		// Expects at least one coordinate.
		sb.append((int)(coords[0] + 0.5));
		for (int j=1; j < coords.length; j++) {
			sb.append(',');
			sb.append((int)(coords[j] + 0.5));
		}
		return sb.toString();
	}

	/**
	 * Get coordinates relative to page.
	 * @return String x1,y1,x2,y2
	 */
	public String getPageRelCoords() {
		Rectangle2D bb = getPageRelBoundingBox();
		StringBuilder sb = new StringBuilder();
		sb.append((int)(bb.getX() + 0.5));
		sb.append(',');
		sb.append((int)(bb.getY() + 0.5));
		sb.append(',');
		sb.append((int)(bb.getX() + bb.getWidth() + 0.5));
		sb.append(',');
		sb.append((int)(bb.getY() + bb.getHeight() + 0.5));
		return sb.toString();
	}

	/**
	 * Get shape bounding box relative to the page.
	 */
	public Rectangle2D getPageRelBoundingBox() {
		Rectangle2D bb = page.getBoundingBox();
		// Uses the page-cropped rectangle, moved to the page bounding box origin, then scaled.
		// Example: cropped x 110, page x 100, scale 2, offset 5 gives 25.
		double x1 = (pageCroppedX - bb.getX()) * page.shapeScaleX + page.scaledOffsetX;
		double y1 = (pageCroppedY - bb.getY()) * page.shapeScaleY + page.scaledOffsetY;
		double w1 = pageCroppedWidth * page.shapeScaleX;
		double h1 = pageCroppedHeight * page.shapeScaleY;
		return new Rectangle2D.Double(x1, y1, w1, h1);
	}

	/**
	 * Return true if the shape is not visible (having width or height values zero).
	 */
	boolean getIsEmpty() {
		// Width and height here are the grid-cropped values in grid mode.
		return width == 0 || height == 0;
	}

	/**
	 * Return the shape bounding box (x0, y0, x1, y1).
	 */
	public float[] getBoundingBox() {
		float[] a = getCoordsArray();
		if (a != null && a.length > 1) {
			// Pairs are read as (x, y), so the array length must be even.
			float x1, x0 = x1 = a[0];
			float y1, y0 = y1 = a[1];
			for (int j=2; j < a.length; j += 2) {
				// Minimum and maximum start equal, so a value below the minimum cannot also be
				// above the maximum and else-if is enough.
				if (x0 > a[j])
					x0 = a[j];
				else if (x1 < a[j])
					x1 = a[j];
				if (y0 > a[j+1])
					y0 = a[j+1];
				else if (y1 < a[j+1])
					y1 = a[j+1];
			}
			return new float[] {x0, y0, x1, y1};
		}
		// Fewer than two values give null rather than an empty box.
		return null;
	}

	/**
	 * Return the x origin of the shape (without bleed and scale).
	 */
	public float getX() {
		return x;
	}

	/**
	 * Return the y origin of the shape (without bleed and scale).
	 */
	public float getY() {
		return y;
	}

	/**
	 * Return shape width (without bleed and scale).
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Return shape height (without bleed and scale).
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Return the scaled shape x value.
	 */
	public float getScaledX() {
		// Unlike getCoordsArray, no page offset is added.
		return x * page.shapeScaleX;
	}

	/**
	 * Return the scaled shape y value.
	 */
	public float getScaledY() {
		return y * page.shapeScaleY;
	}

	/**
	 * Return the scaled shape width.
	 */
	public float getScaledWidth() {
		return width * page.shapeScaleX;
	}

	/**
	 * Return the scaled shape height.
	 */
	public float getScaledHeight() {
		return height * page.shapeScaleY;
	}

	/**
	 * Get page owner of the shape.
	 */
	@Override
	public PxpPage getPage() {
		return page;
	}

	/**
	 * Return the shape tm resulting from combining shape tm with story tm.
	 * @return the shape combine affine transform
	 */
	public AffineTransform getCombinedTm() {
		// Works on a copy so the shape tm is never changed; concatenate applies the content tm to
		// points first, then the shape tm.
		AffineTransform tmr = new AffineTransform(tm);
		AffineTransform tmc = null;
		if (content != null)
			tmc = content.getTm();
		if (tmc != null)
			tmr.concatenate(tmc);
		return tmr;
	}

	/**
	 * Return true for bounded (text) shapes - false for image shapes.
	 */
	public boolean getIsBounded() {
		return bounded;
	}

} // PxpShape
