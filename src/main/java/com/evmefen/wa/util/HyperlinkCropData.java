/*
 * Builds crop data from a hyperlink's xtransform matrix string and its tmx rectangle sizes; when
 * either string is null or empty, nothing is set.
 */
package com.evmefen.wa.util;

import com.evmefen.crop.CropData;
import com.evmefen.geom.TMParser;

import java.awt.geom.AffineTransform;

import org.apache.log4j.Logger;

public class HyperlinkCropData extends CropData {

    private static final Logger log = Logger.getLogger(HyperlinkCropData.class);

    public HyperlinkCropData(String xtransform, String tmrects) throws Exception {
        if (xtransform != null && tmrects != null && xtransform.length() > 0 && tmrects.length() > 0) {
            // tmx must be exactly four whitespace-separated numbers: iw ih ow oh. Leading
            // whitespace yields an empty first part and fails the count.
            String[] parts = tmrects.split("\\s+");
            if(parts.length != 4) {
                log.error("bad tmrects: " + tmrects);
                throw(new Exception("bad tmrects: " + tmrects));
            }
            double iw, ih, ow, oh;
            try {
                iw = Double.parseDouble(parts[0]);
                ih = Double.parseDouble(parts[1]);
                ow = Double.parseDouble(parts[2]);
                oh = Double.parseDouble(parts[3]);
            } catch(Exception ex) {
                log.error("tmrects: ", ex);
                throw(ex);
            }
            // The aspect ratio is ow / oh, so 400 by 300 gives about 1.333.
            setAspectRatio(ow / oh);
            setCropSquareSide(ow, oh);
            AffineTransform tm;
            try {
                tm = new AffineTransform(new TMParser(xtransform).parse().getMatrix());
                setTransform(tm);
            } catch(Exception ex) {
                log.error("tm: ", ex);
                throw(ex);
            }
            // These steps change tm in place after setTransform has received it.
            tm.scale(iw, ih);
            tm.invert();
            tm.scale(ow, oh);
            tm.invert();
        }
    }
}
