package com.evmefen.crop;

import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Contiene i dati relativi ad un singolo crop.
 * Generalmente contiene:<br>
 * <ul>
 * <li>matrice</li>
 * <li>aspect ratio</li>
 * </ul>
 */
public class CropData {

    private AffineTransform tm;
    /**
     * The default 1 makes the suffix square until an aspect ratio is set.
     */
    private double ar = 1;
    private int cropSquareSide;

    /**
     * Restituisce la matrice.
     */
    public AffineTransform getTransform() {
        return tm;
    }

    /**
     * Restituisce la matrice sottoforma di stringa dove ciascuno dei 6 numeri
     * e' separato dal successivo da uno spazio.
     */
    public String getTransformString() {
        StringBuilder sb = new StringBuilder();
        if (tm != null) {
            double[] m = new double[6];
            tm.getMatrix(m);
            // Locale.ENGLISH and no grouping keep '.' as the decimal separator whatever the
            // default locale is. At most 8 fraction digits are written.
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMaximumFractionDigits(8);
            nf.setGroupingUsed(false);

            sb.append(nf.format(m[0]));
            for (int i=1; i<m.length; i++) {
                sb.append(' ');
                sb.append(nf.format(m[i]));
            }
        }
        // This is an empty string when no transform is set.
        return sb.toString();
    }

    /**
     * Restituisce l'aspect ratio.
     */
    public double getAspectRatio() {
    	return ar;
    }

    /**
     * Restituisce l'aspect ratio in formato stringa.
     */
    public String getAspectRatioString() {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(6);
        nf.setGroupingUsed(false);

        return nf.format(ar);
    }

    public int getCropSquareSide() {
        return cropSquareSide;
    }

    /**
     * Imposta la matrice.
     */
    public void setTransform(AffineTransform tm) {
        this.tm = tm;
    }

    /**
     * Imposta l'aspect ratio.
     */
    public void setAspectRatio(double ar) {
    	this.ar = ar;
    }

    public void setCropSquareSide(int cropSquareSide) {
        this.cropSquareSide = cropSquareSide;
    }

    protected void setCropSquareSide(double w, double h) {
        // trucchetto per arrotondare
        if (w >= h) {
            // The side is the larger of w and h. Adding 0.5 before the int cast rounds half up for
            // non-negative values, so 199.5 becomes 200.
            this.cropSquareSide = (int) (w+0.5);
        }
        else {
            this.cropSquareSide = (int) (h+0.5);
        }
    }

    /**
     * Restituisce il suffisso corrispondente alle dimensioni del crop
     * generalmente utilizzato per formare il nome del file come
     * nomeOriginale+suffisso (utilizzato allo scopo di riferire al crop in modo
     * tale da non generare problemi di cache con file diversi)
     */
    public String getCropSuffix() {
    	return appendCropSuffix(new StringBuilder()).toString();
    }

    /**
     * Restituisce il suffisso corrispondente alle dimensioni del crop e ad un
     * valore hashato della matrice
     * generalmente utilizzato per formare il nome del file come
     * nomeOriginale+suffisso (utilizzato allo scopo di riferire al crop in modo
     * tale da non generare problemi di cache con file diversi)
     */
    public String getCropAndHashSuffix() {
    	StringBuilder sb = appendCropSuffix(new StringBuilder());
    	// The hash part is added only when a transform is set, so the result can equal
    	// getCropSuffix().
    	if (tm != null) {
        	appendTmHashSuffix(sb);
    	}
    	return sb.toString();
    }

    private StringBuilder appendCropSuffix(StringBuilder sb) {
        // il crop viene considerato come un quadrato, e la dimensione di tale quadrato e' cropSquareSide
        double ow, oh;
        // il lato del quadrato e' sempre cropSquareSide, solo che il crop e' inserito in un
        // rettangolo (o in un quadrato: dipende dall'aspect ratio)
        if (ar >= 1) {
	        ow = cropSquareSide;
	        oh = ow / ar;
        }
        else {
	        oh = cropSquareSide;
	        ow = oh * ar;        	
        }
        return sb.append('-').
	        append((int) (ow+0.5)).append('x').
	        append((int) (oh+0.5));
    }

    private StringBuilder appendTmHashSuffix(StringBuilder sb) {
    	return
    		sb.append('-').
    		append(Integer.toHexString(tm.hashCode()));
    }}
