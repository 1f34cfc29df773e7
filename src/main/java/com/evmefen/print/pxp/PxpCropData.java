/*
 * Computes image crop data for a shape from the image's repository system metadata. The
 * constructor builds a transform that maps the unit image square into the shape frame's unit
 * square. getCropRect uses that transform to find which pixel rectangle of the image shows through
 * the frame, and getCropRectString formats the rectangle as four whole numbers. The static factory
 * fetches the metadata from a web object.
 */
package com.evmefen.print.pxp;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.crop.CropData;
import com.evmefen.print.PageGrid;
import com.evmefen.print.PointUnits;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.SystemMetadata;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * 
 * Calcola i crop data a partire da un oggetto SystemMetadata recuperato da EOM
 *
 */

public class PxpCropData extends CropData {
	
	private SystemMetadata smeta;
	
	
	public PxpCropData(SystemMetadata smeta, PxpShape pxpShape) {
		
		this.smeta = smeta;
		
		Node imageInfo = null;
		
		// Both point sizes are parsed inside the try, so a missing or non-numeric value is logged
		// and the constructor ends with the warning, without setting a transform.
		if (smeta != null && (imageInfo = smeta.getNode((Node)null, "imageInfo")) != null) {
			String ptWidth  = smeta.getProp(imageInfo, "ptWidth");
			String ptHeight = smeta.getProp(imageInfo, "ptHeight");
			
	        try {
	        	   
	        	double imgptw = Double.parseDouble(ptWidth);
	    		double imgpth = Double.parseDouble(ptHeight);
	        	
	        	double w,h;
	        	
	            // A missing shape, or one without a positive width and height, gets no transform
	            // and ends in the warning below.
	            if (pxpShape != null && (w = pxpShape.getWidth()) > 0 && (h = pxpShape.getHeight()) > 0) {
				
					double ow, oh;
					setAspectRatio( (ow = pxpShape.getScaledWidth()) / (oh = pxpShape.getScaledHeight()) );
	
					setCropSquareSide(ow, oh);
					
					AffineTransform tm = pxpShape.getCombinedTm();
					
					
				       PageGrid grid = pxpShape.getPage().getGrid();
				       // With a grid present, the image point size is multiplied by the factor for
				       // the grid's points unit before it is combined with the shape's transform.
				       if(grid != null)
				       {
				          double scale = PointUnits.getPointsPerPostScriptPoint( grid.getPointsUnit() );
				          imgptw *= scale;
				          imgpth *= scale;
				       }
				       
				       
				// {imgw,0,0,imgh,0,0} * {&cropdata.transform.back} * -{x,y} * 1/{w,h}
				//                       ------Traspose(tmatrix)---
					AffineTransform tmn = (AffineTransform) tm.clone();
					
					// The steps compose to scale(1/w,1/h) after translate(-x,-y) after tm after
					// scale(imgptw,imgpth): a unit image point is sized in points, placed by tm,
					// shifted to the shape origin and divided by the shape size. With tm the
					// identity, a 200 by 100 image and a 100 by 50 shape at 50,20, image corner
					// 1,1 maps to 1.5,1.6 and corner 0,0 maps to -0.5,-0.4.
					tmn.scale(imgptw, imgpth);
					tmn.invert();
					tmn.translate(pxpShape.getX(), pxpShape.getY());
					tmn.scale(w, h);
					tmn.invert();
					
					
					setTransform(tmn);
	                  
					return;
		    	}

	        }
	        catch (Exception ex) {
	        	Logger.getLogger(getClass()).error("PxpCropData: ", ex);
	        }
		}
		
		
    	Logger.getLogger(getClass()).warn("cannot compute crop data");
	}

    
	/**
	 * 
	 * Applica la trasformazione cropdata.transform.back al rettangolo immagine [0,0,w,h] e da questo rettangolo ruotato e scalato, ricava
	 * l'intersezione col [0,0,1,1]
	 * 
	 */
	
    public Rectangle2D getCropRect() {
    	
        Node imageInfo = null;
        String pixw, pixh;
        
        // Needs the pixel width and height; without them, without metadata, or on any exception,
        // the result is null.
        if (smeta != null && (imageInfo = smeta.getNode((Node)null, "imageInfo")) != null &&
            (pixw = smeta.getProp(imageInfo, "width")) != null && (pixh = smeta.getProp(imageInfo, "height")) != null)                   
	        try {

	        	double w = Double.parseDouble(pixw);
	        	double h = Double.parseDouble(pixh);

	        	
	        	AffineTransform tm = getTransform();
	            if (tm != null) {

	            	double[] corners = new double[] { 0, 0, 1, 0, 0, 1, 1, 1 };
	            	
	            	// Maps the unit image square into frame space and takes its axis-aligned
	            	// bounding box, which also covers rotated placements.
	            	tm.transform(corners, 0, corners, 0, 4);
	            	
	            	double xmin=corners[0], ymin=corners[1], xmax=corners[0], ymax=corners[1];
	            	
	            	for (int j=2; j<8; j+=2) {
	            		xmin = Math.min(xmin, corners[j]);
	            		ymin = Math.min(ymin, corners[j+1]);
	            		xmax = Math.max(xmax, corners[j]);
	            		ymax = Math.max(ymax, corners[j+1]);
	            	}
	            	
	            	
	                Rectangle2D frameCrop = (new Rectangle2D.Double(0,0,1,1)).createIntersection(new Rectangle2D.Double(xmin,ymin,xmax-xmin,ymax-ymin));
	                // An image lying wholly outside the frame gives an empty rectangle at 0,0.
	                if (!frameCrop.isEmpty()) {
		                AffineTransform inverse = tm.createInverse();
		            	
		                
		                double cw = frameCrop.getWidth();
		                double ch = frameCrop.getHeight();
                        
	                	
	                	// riporta i vertici del ritaglio nello spazio dell'immagine
		                corners[0] = frameCrop.getX();
		                corners[1] = frameCrop.getY();
		                
		                corners[2] = corners[0] + cw;
		                corners[3] = corners[1];
		                
		                corners[4] = corners[0];
		                corners[5] = corners[1] + ch;
		                
		                corners[6] = corners[2];
		                corners[7] = corners[5];
		                

		                // The visible part of the frame goes back through the inverse into unit
		                // image space, is clipped to it, and is scaled to pixels with rounding
		                // half up. Continuing the example, the frame maps back to 0.25,0.2 through
		                // 0.75,0.7, so an 800 by 400 pixel image gives 200 80 400 200.
		                inverse.transform(corners, 0, corners, 0, 4);
		                xmin=corners[0]; ymin=corners[1]; xmax=corners[0]; ymax=corners[1];
		            	for (int j=2; j<8; j+=2) {
		            		xmin = Math.min(xmin, corners[j]);
		            		ymin = Math.min(ymin, corners[j+1]);
		            		xmax = Math.max(xmax, corners[j]);
		            		ymax = Math.max(ymax, corners[j+1]);
		            	}
		            	
		                Rectangle2D bb = (new Rectangle2D.Double(0,0,1,1)).createIntersection(new Rectangle2D.Double(xmin,ymin,xmax-xmin,ymax-ymin));
		                double x = Math.floor( bb.getX() * w + 0.5 );
		                double y = Math.floor( bb.getY() * h + 0.5 );
		                w = Math.floor( w * bb.getWidth() + 0.5 );
		                h = Math.floor( h * bb.getHeight() + 0.5 );
		                
		                return new Rectangle2D.Double(x,y,w,h);
	                }
	                else
	                	return new Rectangle2D.Double();
	                
	            }
	            else
	            	Logger.getLogger(getClass()).error("no transformation matrix");
	            
            	// Without a transform the whole image is returned.
            	return new Rectangle2D.Double(0,0,w,h);
	            
	        }
	        catch (Exception ex) {
	        	Logger.getLogger(getClass()).error("getCropRect: ", ex);
	        }
        else 
        	Logger.getLogger(getClass()).error("incomplete system metadata");
        
        return null;
         
    }
    
    
    public String getCropRectString() {
    	Rectangle2D r = getCropRect();
    	if (r == null)
    		return null;
    	StringBuilder sb = new StringBuilder();

    	// English locale, no grouping and no decimals keep the output a plain space-separated list
    	// such as 200 80 400 200.
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	nf.setMaximumFractionDigits(0);
    	nf.setGroupingUsed(false);
    	
    	sb.append(nf.format(r.getX()))
    	  .append(' ')
    	  .append(nf.format(r.getY()))
    	  .append(' ')
    	  .append(nf.format(r.getWidth()))
    	  .append(' ')
    	  .append(nf.format(r.getHeight()));
    	
    	return sb.toString();
    }
    
    public static PxpCropData pxpCropData(WebObject wo, PxpShape shape) throws PermissionDenied, RepositoryError {
        return new PxpCropData(wo.getEomDbObject().getSystemMetadata(), shape);
    }

}
