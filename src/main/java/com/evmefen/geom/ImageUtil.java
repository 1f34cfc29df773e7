/*
 * Reprojects an image file through an affine transform and crops it to a frame, overwriting the
 * file in its own format. Each method first maps the image's corners, given in the imgw by imgh
 * system that at expects, through at, takes their bounding box and intersects it with frame; an
 * empty intersection ends the work. The two transform overloads then read the first image in the
 * file, build a transform from source pixels to an output raster that covers the intersection, and
 * write the result back with the writer paired to the reader. getCrop only returns the matching
 * rectangle in image units.
 */
package com.evmefen.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

import org.apache.log4j.Logger;

public class ImageUtil {

	static final boolean TRACE = false;
	static final Logger log = Logger.getLogger("imageUtil");
	
	/**
	 * The output keeps roughly the pixel density of the source.
	 */
	public static void transform(File file, double imgw, double imgh, AffineTransform at, Rectangle2D frame) throws Exception {
		double[] pta = new double[8];
		pta[0] = 0;
		pta[1] = 0;
		pta[2] = imgw;
		pta[3] = 0;
		pta[4] = 0;
		pta[5] = imgh;
		pta[6] = imgw;
		pta[7] = imgh;
		// The corners go through at in place, and their bounding box is where the whole image
		// lands, even when at rotates or shears it.
		at.transform(pta, 0, pta, 0, 4);
		double xmin, ymin, xmax, ymax;
		xmin = pta[0];
		ymin = pta[1];
		xmax = pta[0];
		ymax = pta[1];
		for (int j=2; j<8; j+=2) {
			xmin = Math.min(xmin, pta[j]);
			ymin = Math.min(ymin, pta[j+1]);
			xmax = Math.max(xmax, pta[j]);
			ymax = Math.max(ymax, pta[j+1]);
		}
		Rectangle2D crop = new Rectangle2D.Double(xmin, ymin, xmax-xmin, ymax-ymin);
		Rectangle2D common = frame.createIntersection(crop);
		// No part of the image falls inside frame, so the file is left untouched.
		if (common.isEmpty()) {
			return;
		}
		
		FileImageInputStream fis = new FileImageInputStream(file);
		Iterator it = ImageIO.getImageReaders(fis);
		ImageWriter iw = null;
		ImageReader ir = null;
		// Only the first reader that recognises the stream is tried.
		if (it.hasNext()) {
			ir = (ImageReader)it.next();
			iw = ImageIO.getImageWriter(ir);
		}
		// With no reader, or no writer for its format, the method returns without changing the
		// file.
		if (ir==null || iw==null) {
			return;
		}
		ir.setInput(fis);
		// Only image index 0 is read, and the stream is closed before the same file is opened for
		// writing.
		BufferedImage bi = ir.read(0);
		fis.close();
		
		double iscalex = imgw/bi.getWidth();
		double iscaley = imgh/bi.getHeight();
		// at.scale changes the caller's transform in place, so at now maps source pixels and ati
		// maps frame coordinates straight to pixels. Example: imgw 200 over a 400-pixel-wide image
		// gives iscalex 0.5.
		at.scale(iscalex, iscaley);
		AffineTransform ati = at.createInverse();
		
		double cw = common.getWidth();
		double ch = common.getHeight();
		// destareah is half the intersection's area, the area of the triangle on three of its
		// corners.
		double destareah = cw*ch/2;
		pta[0] = common.getX();
		pta[1] = common.getY();
		pta[2] = pta[0]+cw;
		pta[3] = pta[1];
		pta[4] = pta[0];
		pta[5] = pta[1]+ch;
		// Three corners are enough, because top-left, top-right and bottom-left fix the
		// parallelogram the output covers in the source.
		ati.transform(pta, 0, pta, 0, 3);
		
		double x1,x2,x3,y1,y2,y3;
		x1 = pta[0]; y1 = pta[1];
		x2 = pta[2]; y2 = pta[3];
		x3 = pta[4]; y3 = pta[5];
		// Half the absolute cross product of the edges gives the same triangle's area in source
		// pixels.
		double sourceareah = Math.abs(x1*y2-y1*x2 + x2*y3-y2*x3 + x3*y1-y3*x1)/2;
		
		// The square root of the area ratio is a linear scale. Example: at doubles everything and
		// the image is imgw pixels wide; a 100 by 100 intersection covers 50 by 50 pixels, so
		// sourceareah is 1250, destareah is 5000, dscale is 0.5, and ow and oh are 50.
		double dscale = Math.sqrt(sourceareah/destareah);
		int ow = (int)(cw*dscale+.5);
		int oh = (int)(ch*dscale+.5);
		
		// Trasformazione affine che porta (x1,y1), (x2,y2), (x3,y3)
		// negli angoli (0,0), (ow,0), (0,oh) dell'immagine di output
		double dx21 = x2-x1;
		double dy21 = y2-y1;
		double dx31 = x3-x1;
		double dy31 = y3-y1;
		// With p1 as origin, x' must be ow at p2 and 0 at p3, and y' must be 0 at p2 and oh at p3.
		// Solving these gives a and b, and den is the negated cross product of the two edges.
		double den = dx31*dy21-dy31*dx21;
		double a = -ow*dy31/den;
		double b = +oh*dy21/den;
		double dx2131 = dx21+dx31;
		double dy2131 = dy21+dy31;
		// c and d come from the fourth corner, p2+p3-p1, which must land on (ow,oh).
		double c = (ow-a*dx2131)/dy2131;
		double d = (oh-b*dx2131)/dy2131;
		// e and f shift p1 onto the output origin.
		double e = -a*x1-c*y1;
		double f = -b*x1-d*y1;
		// The constructor order is m00, m10, m01, m11, m02, m12, so x' = a*x + c*y + e and y' =
		// b*x + d*y + f.
		AffineTransform aton = new AffineTransform(a,b,c,d,e,f);
		
		// With null hints the operation keeps its default nearest-neighbour interpolation.
		AffineTransformOp atop = new AffineTransformOp(aton, null);
		WritableRaster wrast = bi.getRaster().createCompatibleWritableRaster(ow,oh);
		int pixels[] = wrast.getPixels(0, 0, ow, oh, (int[])null);
		// Every sample starts with all bits set, and output pixels that no source pixel maps to
		// keep that value.
		Arrays.fill(pixels, 0xffffffff);
		wrast.setPixels(0, 0, ow, oh, pixels);
		BufferedImage bio = new BufferedImage(bi.getColorModel(), wrast, false, null);
		bio = (BufferedImage)atop.filter(bi, bio);
		
		// The input file is overwritten, in the format it was read in.
		FileImageOutputStream fos = new FileImageOutputStream(file);
		iw.setOutput(fos);
		iw.write(bio);
		fos.close();
	}

	/**
	 * Returns the part of the untransformed image, in imgw by imgh units, that shows inside frame,
	 * or null when nothing does. Unlike the first transform it leaves at unchanged.
	 */
	public static Rectangle2D getCrop(double imgw, double imgh, AffineTransform at, Rectangle2D frame) throws Exception {
		double[] pta = new double[8];
		pta[0] = 0;
		pta[1] = 0;
		pta[2] = imgw;
		pta[3] = 0;
		pta[4] = 0;
		pta[5] = imgh;
		pta[6] = imgw;
		pta[7] = imgh;
		at.transform(pta, 0, pta, 0, 4);
		double xmin, ymin, xmax, ymax;
		xmin = pta[0];
		ymin = pta[1];
		xmax = pta[0];
		ymax = pta[1];
		for (int j=2; j<8; j+=2) {
			xmin = Math.min(xmin, pta[j]);
			ymin = Math.min(ymin, pta[j+1]);
			xmax = Math.max(xmax, pta[j]);
			ymax = Math.max(ymax, pta[j+1]);
		}
		Rectangle2D crop = new Rectangle2D.Double(xmin, ymin, xmax-xmin, ymax-ymin);
		Rectangle2D common = frame.createIntersection(crop);
		if (common.isEmpty()) {
			return null;
		}
		AffineTransform ati = at.createInverse();
		double cw = common.getWidth();
		double ch = common.getHeight();
		pta[0] = common.getX();
		pta[1] = common.getY();
		pta[2] = pta[0]+cw;
		pta[3] = pta[1];
		pta[4] = pta[0];
		pta[5] = pta[1]+ch;
		// All four corners are mapped back, since under rotation or shear the bounding box needs
		// every one.
		pta[6] = pta[2];
		pta[7] = pta[5];
		ati.transform(pta, 0, pta, 0, 4);
		xmin = pta[0];
		ymin = pta[1];
		xmax = pta[0];
		ymax = pta[1];
		for (int j=2; j<8; j+=2) {
			xmin = Math.min(xmin, pta[j]);
			ymin = Math.min(ymin, pta[j+1]);
			xmax = Math.max(xmax, pta[j]);
			ymax = Math.max(ymax, pta[j+1]);
		}
		crop = new Rectangle2D.Double(xmin, ymin, xmax-xmin, ymax-ymin);
		// Example: with at a translation by (-10,0), imgw 100, imgh 50 and frame (0,0,50,50), crop
		// is (-10,0,100,50) and common is (0,0,50,50). Mapped back this is (10,0) to (60,50), so
		// the result is (10,0,50,50).
		common = new Rectangle2D.Double(0,0, imgw, imgh).createIntersection(crop);
		return common;
	}
	
	/**
	 * Trasforma l'immagine contenuta nel file applicando at, la ritaglia su frame
	 * e la scala in modo che il lato maggiore misuri outputDim pixel; il risultato sovrascrive il file.
	 * @param file immagine da trasformare
	 * @param imgw larghezza dell'immagine nelle coordinate di at
	 * @param imgh altezza dell'immagine nelle coordinate di at
	 * @param at trasformazione affine da applicare
	 * @param frame area di ritaglio
	 * @param outputDim dimensione massima dell'immagine di output
	 * @throws Exception
	 */
	public static void transform(File file, double imgw, double imgh, AffineTransform at, Rectangle2D frame, int outputDim) throws Exception {
		// Unlike the first overload, outputDim sets the output size and at is not modified. The
		// back-mapped corners are scaled to pixels afterwards instead.
		double[] pta = new double[8];
		pta[0] = 0;
		pta[1] = 0;
		pta[2] = imgw;
		pta[3] = 0;
		pta[4] = 0;
		pta[5] = imgh;
		pta[6] = imgw;
		pta[7] = imgh;
		at.transform(pta, 0, pta, 0, 4);
		double xmin, ymin, xmax, ymax;
		xmin = pta[0];
		ymin = pta[1];
		xmax = pta[0];
		ymax = pta[1];
		for (int j=2; j<8; j+=2) {
			xmin = Math.min(xmin, pta[j]);
			ymin = Math.min(ymin, pta[j+1]);
			xmax = Math.max(xmax, pta[j]);
			ymax = Math.max(ymax, pta[j+1]);
		}
		Rectangle2D crop = new Rectangle2D.Double(xmin, ymin, xmax-xmin, ymax-ymin);
		Rectangle2D common = frame.createIntersection(crop);
		if (common.isEmpty()) {
			return;
		}
		
		FileImageInputStream fis = new FileImageInputStream(file);
		Iterator it = ImageIO.getImageReaders(fis);
		ImageWriter iw = null;
		ImageReader ir = null;
		if (it.hasNext()) {
			ir = (ImageReader)it.next();
			iw = ImageIO.getImageWriter(ir);
		}
		if (ir==null || iw==null) {
			return;
		}
		ir.setInput(fis);
		BufferedImage bi = ir.read(0);
		fis.close();
		
		double cw = common.getWidth();
		double ch = common.getHeight();
		int ow, oh;
		// The longer side gets outputDim pixels and the other keeps the aspect ratio. Example: cw
		// 200, ch 100 and outputDim 800 give ow 800 and oh (int)(80000.5/200) = 400.
		if (cw>=ch) { 
			ow = outputDim; 
			oh = (int)((outputDim*ch+.5)/cw); 
		}
		else{ 
			oh = outputDim; 
			ow = (int)((outputDim*cw+.5)/ch); 
		}
		
		int biw = bi.getWidth();
		int bih = bi.getHeight();
		AffineTransform ati = at.createInverse();
		pta[0] = common.getX();
		pta[1] = common.getY();
		pta[2] = pta[0]+cw;
		pta[3] = pta[1];
		pta[4] = pta[0];
		pta[5] = pta[1]+ch;
		ati.transform(pta, 0, pta, 0, 3);
		// These are pixels per image unit on each axis, turning the back-mapped corners into
		// source pixel coordinates.
		double scalex = biw/imgw;
		double scaley = bih/imgh;
		
		double x1,x2,x3,y1,y2,y3;
		x1 = pta[0]*scalex; y1 = pta[1]*scaley;
		x2 = pta[2]*scalex; y2 = pta[3]*scaley;
		x3 = pta[4]*scalex; y3 = pta[5]*scaley;
		
		
		// Trasformazione affine che porta (x1,y1), (x2,y2), (x3,y3)
		// negli angoli (0,0), (ow,0), (0,oh) dell'immagine di output
		double dx21 = x2-x1;
		double dy21 = y2-y1;
		double dx31 = x3-x1;
		double dy31 = y3-y1;
		double den = dx31*dy21-dy31*dx21;
		double a = -ow*dy31/den;
		double b = +oh*dy21/den;
		double dx2131 = dx21+dx31;
		double dy2131 = dy21+dy31;
		double c = (ow-a*dx2131)/dy2131;
		double d = (oh-b*dx2131)/dy2131;
		double e = -a*x1-c*y1;
		double f = -b*x1-d*y1;
		AffineTransform aton = new AffineTransform(a,b,c,d,e,f);
		
		// Bicubic interpolation is used here, not the nearest-neighbour default of the first
		// overload.
		AffineTransformOp atop = new AffineTransformOp(aton, AffineTransformOp.TYPE_BICUBIC);
		WritableRaster wrast = bi.getRaster().createCompatibleWritableRaster(ow,oh);
		int pixels[] = wrast.getPixels(0, 0, ow, oh, (int[])null);
		Arrays.fill(pixels, 0xffffffff);
		wrast.setPixels(0, 0, ow, oh, pixels);
		BufferedImage bio = new BufferedImage(bi.getColorModel(), wrast, false, null);
		bio = (BufferedImage)atop.filter(bi, bio);
		
		FileImageOutputStream fos = new FileImageOutputStream(file);
		iw.setOutput(fos);
		iw.write(bio);
		fos.close();
	}
}
