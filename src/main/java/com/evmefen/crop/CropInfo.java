package com.evmefen.crop;

import EOM.ReadFormat;

import com.evmefen.geom.TM;
import com.evmefen.geom.TMParser;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.SystemMetadata;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Serve per eseguire un crop di una immagine.
 * Le informazioni necessarie sono:
 * <ul>
 * <li>dimensioni immagine sorgente (alias item.content)</li>
 * <li>dimensioni area da croppare (alias metadata)</li>
 * <li>matrice</li>
 * </ul>
 */
public class CropInfo {
	public static final String FT_JPEG = "JPEG";
	public static final String FT_TIFF = "TIFF";
	public static final String FT_PNG = "PNG";

    private static final Logger log = Logger.getLogger(CropInfo.class);
    private static final Map<String,String> ftypeMap = new HashMap<String,String>();

	static {
		ftypeMap.put(FT_JPEG, ".jpg");
		ftypeMap.put(FT_TIFF, ".tif");
		ftypeMap.put(FT_PNG, ".png");		
	}
	
    private String fileType;
    private String sourceImageUuid;
    private String sourceDbFilePath;
    private String sourceFilePath;
    private Dimension2D sourceDimension;
    private Dimension2D cropDimension;
    private AffineTransform transform;
    private SystemMetadata sdata;

    public static class Dimension2Dd extends Dimension2D {
        double w;
        double h;

        public Dimension2Dd(double w, double h) {
            this.w = w; this.h = h;
        }

        @Override
        public double getWidth() {
            return w;
        }

        @Override
        public double getHeight() {
            return h;
        }

        @Override
        public void setSize(double width, double height) {
            this.w = width; this.h = height;
        }
    }

    public CropInfo(
        Dimension2D sourceDimension,
        Dimension2D cropDimension,
        AffineTransform transform,
        SystemMetadata sdata)
    {
        this(null, sourceDimension, cropDimension, transform, sdata);
    }

    public CropInfo(
        String sourceImageUuid,
        Dimension2D sourceDimension,
        Dimension2D cropDimension,
        AffineTransform transform,
        SystemMetadata sdata)
    {
        this.sourceImageUuid = sourceImageUuid;
        this.sourceDimension = sourceDimension;
        this.cropDimension = cropDimension;
        this.transform = transform;
        this.sdata = sdata;
    }

    public CropInfo(String href, String xtransform, String tmrects) throws Exception {
        if (href != null) {
            MethodeURL url = new MethodeURL(href);
            this.sourceImageUuid = url.getUuid();
            if (this.sourceImageUuid == null) {
                this.sourceDbFilePath = url.getPath();
            }
        }
        if (xtransform != null && tmrects != null && xtransform.length()>0 && tmrects.length()>0) {
            String[] sa = tmrects.split("\\s+");
            if (sa.length != 4) {
                log.error("bad tmrects: "+tmrects);
                throw new Exception("bad tmrects: "+tmrects);
            }
            double iw=0,ih=0,ow=0,oh=0;
            try {
                iw=Double.parseDouble(sa[0]);
                ih=Double.parseDouble(sa[1]);
                ow=Double.parseDouble(sa[2]);
                oh=Double.parseDouble(sa[3]);
            }
            catch (Exception ex) {
                log.error("tmrects: ",ex);
                throw ex;
            }
            this.sourceDimension = new Dimension2Dd(iw, ih);
            this.cropDimension = new Dimension2Dd(ow, oh);
            try {
                this.transform = new AffineTransform(new TMParser(xtransform).parse().getMatrix());
            }
            catch (Exception ex) {
                log.error("tm: ",ex);
                throw ex;
            }
        }
    }

    /** crea le informazioni a partire da un file sorgente locale
     */
    public CropInfo(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
        // le dimensioni della sorgente si leggono dal file
        try (ImageInputStream iis = ImageIO.createImageInputStream(new File(sourceFilePath))) {
            ImageReader ir = ImageIO.getImageReaders(iis).next();
            ir.setInput(iis);
            this.sourceDimension = new Dimension2Dd(ir.getWidth(0), ir.getHeight(0));
        }
        catch (Exception ex) {
            log.warn("source dimension: "+ex);
        }
    }

    public String getSourceImageUuid() {
        return sourceImageUuid;
    }

    public Dimension2D getSourceDimension() {
        return sourceDimension;
    }

    public Dimension2D getCropDimension() {
        return cropDimension;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    private String getFileType() {
        if (this.fileType == null && this.sdata != null) {
            Node ii;
            if ((ii = sdata.getNode(null, "imageInfo")) != null) {
                this.fileType = sdata.getProp(ii, "fileType");
            }
        }
        return this.fileType;
    }
	
    
    /** metodo di comodita': crea un crop
     */
    public void createCrop(EomDb db, CropParams cp) throws Exception {
    	createCrops(db, new CropParams[]{cp});
    }
    
    /** crea una serie di crops basati su vari file di input: serve solo se sono stati utilizzati i costruttori con
     * notazione solo stringa 
     */
    public void createCrops(EomDb db, CropParams[] cps) throws Exception {
    	createCropsImpl(null, null, db, cps);
    }
    
    /** crea una serie di crops basati su una immagine di input
     */
    public void createCrops(EomDbObject obj, CropParams[] cps) throws Exception {
    	createCropsImpl(null, obj, null, cps);
    }

    /** crea una serie di crops basati su una immagine di input
     */
    public void createCrops(String inputLocalFilePath, CropParams[] cps) throws Exception {
    	createCropsImpl(inputLocalFilePath, null, null, cps);
    }
    
    private void createCropsImpl(String inputLocalFilePath, EomDbObject obj, EomDb db,
    		CropParams[] cps) throws Exception 
    {
    	String ipath = null;
    	File tmpf = null;
    	
    	if (inputLocalFilePath != null) {
    		ipath = inputLocalFilePath;
    	}
    	else if (sourceFilePath != null) {
    		ipath = sourceFilePath;
    	}
    	else {
	        if (obj == null) {
	            if (sourceImageUuid != null) {
	                obj = db.getEomDbObjectByUuid(sourceImageUuid);
	            }
	            else if (sourceDbFilePath != null) {
	                obj = new EomDbObject(db, sourceDbFilePath, true);
	            }
	            else {
	                obj = null;
	            }
	        }
	        if (obj != null) {
	        	ReadFormat rf = obj.getReadFormat();
	        	int size = rf.get_format_size();
	        	tmpf = File.createTempFile("tmp-", null);
	        	FileOutputStream os = null;
	        	try {
	        		os = new FileOutputStream(tmpf);
	        		EomDb.readFormat(rf, size, os);
	        		os.close();
	        		os = null;
	        		ipath = tmpf.getAbsolutePath();
	        	}
	        	finally {
	        		if (ipath == null) {
	        			tmpf.delete();
	        			tmpf = null;
	        		}
	        		if (os != null) {
	        			os.close();
	        		}
	        	}
	        }
    	}
    	if (ipath != null) {
    		try {
		        for (int j=0; j<cps.length; j++) {
		        	CropParams cp = cps[j];
			        // determina l'estensione
			        boolean replaceExt = false;
			        String ext;
			        if ((ext=ftypeMap.get(cp.getFileType())) == null) {
			        	// se non c'e' lo prendo da imageInfo
			        	replaceExt = true;
			        	String ftype = getFileType();
			        	if ((ext=ftypeMap.get(ftype)) != null) {
			        		cp.setFileType(ftype);
			        	}
			        }
			        if (ext == null) {
		            	cp.setFileType(FT_PNG);
				        ext = ftypeMap.get(FT_PNG);
			        }
			        
			        File cf = null;	// se a null non cancella, lo fa se impostato
			        
			        String opath = cp.getOutputFilePath();
			        if (replaceExt && cp.getReplaceOutputExtension() &&
			        	opath != null && opath.trim().length() > 0)
			        {
		        		int pos;
		        		if ((pos=opath.lastIndexOf('.')) >= 0) {
		        			String x = opath.substring(pos);
		        			if (x.indexOf('/')<0 && x.indexOf('\\')<0) {
		        				opath = opath.substring(0, pos) + ext;
		        			}
		        			else {
		        				opath = opath + ext;
		        			}
		        		}
		        		else {
		        			opath = opath + ext;
		        		}
		        		cp.setOutputFilePath(opath);
			        }
			        else if (opath == null || opath.trim().length()==0) {
				        cf = File.createTempFile("crop-", ext);
				        opath = cf.getAbsolutePath();
			        	cp.setOutputFilePath(opath);
			        }
		        	try {
		        		cropImage(ipath, opath, cp);
				        cf = null;		// la cancellazione non avverra' ...
		        	}
		        	finally {
		        		if (cf != null) {
		        			cf.delete();
		        		}
		        	}
		        }
    		}
    		finally {
    			if (tmpf != null) {
    				tmpf.delete();
    			}
    		}
    	}
    }

    /** dati precalcolati per ottenere un bitmap con la dimensione richiesta
     */
    private static class Predata {
    	AffineTransform tm;
    	Dimension2D cropDimension;
    	Dimension2D resizeDimension;
    	CropParams.ResizeMode rm;
    	
    	public Predata(
        	AffineTransform tm,
        	Dimension2D cropDimension,
        	CropParams.ResizeMode rm,
        	Dimension2D resizeDimension)
    	{
	    	this.tm = tm;
	    	this.cropDimension = cropDimension;
	    	this.rm = rm;
	    	this.resizeDimension = resizeDimension;
    	}
    }
    
    public void cropImage(String inputPath, String outputPath, CropParams cp)
    	throws Exception
    {
    	Process proc = null;
    	try {
    		Predata pd = preprocess(cp);
    		if (pd == null) {
    			pd = new Predata(transform, cropDimension, cp.getResizeMode(), cp.getResizeDimension());
    	        if (pd.cropDimension == null) {
    	            pd.cropDimension = sourceDimension;
    	        }
    		}
    		if (pd.resizeDimension == null) {
    			pd.resizeDimension = new Dimension2Dd(0, 0);
    		}
    		cp.setComputedResizeDimension(pd.resizeDimension);
	        // formazione della linea di comando
	        List<String> l = new ArrayList<String>();
	        String[] imgtoolArray = cp.getImgtoolArray();
	        if (imgtoolArray != null) {
	        	for (String s : imgtoolArray) {
	        		l.add(s);
	        	}
	        }
	        else {
	        	l.add(cp.getImgtoolPath());
	        }
	        if (pd.tm != null) {
	        	// converto in pixels
        		AffineTransform tmn = (AffineTransform) pd.tm.clone();
	        	tmn.scale(sourceDimension.getWidth(), sourceDimension.getHeight());
	        	tmn.invert();
	        	tmn.scale(pd.cropDimension.getWidth(), pd.cropDimension.getHeight());
	        	tmn.invert();
	        	double[] m = new double[6];
	        	tmn.getMatrix(m);
	        	StringBuilder sb = new StringBuilder();
		    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    	nf.setMaximumFractionDigits(8);
		    	nf.setGroupingUsed(false);
	        	sb.append("matrix(");
	        	sb.append(nf.format(m[0]));
	        	for (int i=1; i<m.length; i++) {
	        		sb.append(' ');
	        		sb.append(nf.format(m[i]));
	        	}
	        	sb.append(')');
	        	String smatrix = sb.toString();
        		l.add("-ar");
		        l.add(Double.toString(pd.cropDimension.getWidth()/pd.cropDimension.getHeight())); 
        		l.add("-nat");
        		l.add(smatrix);
	        }
	        if (pd.rm != null) {
		        // aggiunge opzioni in base al resize mode
		        switch (pd.rm) {
		            case RM_PIXELS:
		            	int w,h;
		                w=(int) Math.round(pd.resizeDimension.getWidth());
		                h=(int) Math.round(pd.resizeDimension.getHeight());
		                l.add("-size");
		                l.add(Integer.toString(w)+","+Integer.toString(h));
		                break;
	                case RM_PIXELS_SQUARE_SIDE:
		                l.add("-size");
		            	l.add(Integer.toString((int) Math.round(pd.resizeDimension.getWidth())));
		            	break;
                    case RM_PIXELS_WIDTH:
		                l.add("-size");
		                l.add(Integer.toString((int) Math.round(pd.resizeDimension.getWidth()))+",0");
                    	break;
                    case RM_PIXELS_HEIGHT:
		                l.add("-size");
		            	l.add("0,"+Integer.toString((int) Math.round(pd.resizeDimension.getWidth())));
                    	break;
		            case RM_PERCENTAGE_OF_CROP:
		                if (cropDimension != null) {
			                l.add("-size");
			                double f = pd.resizeDimension.getWidth();
			                l.add((int) Math.round(pd.cropDimension.getWidth()*f/100.0)+
			                	","+
				                (int) Math.round(pd.cropDimension.getHeight()*f/100.0));                	
                		}
		                else {
			                l.add("-size");
			                l.add(Integer.toString((int) Math.round(pd.resizeDimension.getWidth()))+"%");
		                }
		                break;
		            default:
		                break;
		        }
	        }
		    if (cp.getUpscale()) {
		    	// TODO: verificare che ars non abbia "upscale"
		        l.add("-upscale");
		    }
	        if (cp.getKeepImageMetadata()) {
	            l.add("-keepmeta");
        	}
        	// TODO: verificare che ars non abbia "qual"
	        l.add("-qual");
	        l.add(Integer.toString(cp.getJpegQuality()));
	        if (cp.getFileType() != null) {
        		l.add("-ftype");
        		l.add(cp.getFileType());
        	}
	        l.add(inputPath);
	        l.add(outputPath);

	        // crea il processo e riporta stdout su di un thread
	        ProcessBuilder pb = new ProcessBuilder(l);
	        pb.redirectErrorStream(true);
	        proc = pb.start();
	        final InputStream is = proc.getInputStream();
	        Thread t = new Thread(new Runnable() {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));

                @Override
                public void run() {
                    try {
                    	String s;
                		while ((s=r.readLine())!=null) {
                    		// si potrebbe collezionare le stringhe e ritornarle a CropImage
                    		log.info("imgtool stdout: "+s);
                    	}
                    }
                    catch (Exception ex) {
                    	log.error("reading imgtool stdout: "+ex.toString());
                    }
                }
        	});
	        t.start();

	        // attende e controlla i codici di ritorno
	        int n = proc.waitFor();
	        cp.setResultCode(n);
	        cp.setProcessed(true);
	        t.join();
	        if (n != 0) {
                throw new Exception("command return code: "+n);
	        }
    	}
    	catch (Exception ex) {
    		log.error("call: ", ex);
    		throw ex;
    	}
    	finally {
            if (proc != null) {
            	// chiude i file descriptors del processo
            	proc.getInputStream().close();
		        proc.getErrorStream().close();
            	proc.getOutputStream().close();
            }
    	}
    }
    
    /*
     * imposta opportunamente la matrice di crop e la dimensione di crop in base al resizeMode
     * illustrato in CropParams
     */
    private Predata preprocess(CropParams cp) {
        Dimension2D cropdim;
        AffineTransform tm;
        Predata pd;
        Dimension2D odim;
        double sourceAr;

    	switch (cp.getResizeMode()) {
	    	case RM_SOURCE_FRAME:
	    		// comportamento di FRAME e' calcolare i vertici e fare fare il crop diretto per quell area
	    	case RM_SOURCE_FRAME_CROPPED:
	    	case RM_SIDE_ADAPTED:
	    	case RM_SIDE_ADAPTED_CENTERED:
	    		break;
	    	default: return null;
    	}

        cropdim = cropDimension;
        if (cropdim == null) {
            cropdim = sourceDimension;
        }
        tm = transform;
        if (tm == null) {
            tm = new AffineTransform();
        }
        odim = cp.getResizeDimension();
        pd = new Predata(tm, cropdim, CropParams.ResizeMode.RM_PIXELS, odim);
        if (odim == null) {
    		return pd;
        }
        
        sourceAr = cropdim.getWidth()/cropdim.getHeight();
        double width = odim.getWidth();
        double height = odim.getHeight();        
        if (width == 0) {
        	width = height * sourceAr;
        }
        else if (height == 0) {
        	height = width / sourceAr;        	
        }
        // destAr e' il fattore mediante il quale l'area di crop deve essere moltiplicata verticalmente
        // oppure orizzontalmente per poter avere la piu' piccola dimensione che contiene tutta l'area
        double destAr = width / height;

        // serve testare su x min-max e y min-max

        double[] a = new double[8];
        a[0] = 0;a[1] = 0;	// 00
        a[2] = sourceDimension.getWidth(); a[3] = 0;	// 10
        a[4] = 0; a[5] = sourceDimension.getHeight();	// 01
        a[6] = a[2]; a[7] = a[5];	// 11
        tm.transform(a, 0, a, 0, 4);	// trasformo i 4 vertici diagonali nell'area crop
        double xmin=a[0], ymin=a[1], xmax=a[0], ymax=a[1];
        for (int j=2; j<8; j+=2) {
        	xmin = Math.min(xmin, a[j]);
        	ymin = Math.min(ymin, a[j+1]);
        	xmax = Math.max(xmax, a[j]);
        	ymax = Math.max(ymax, a[j+1]);
        }

        double x = 0, y = 0, dx = 0, dy = 0, deltax = 0, deltay = 0;
        switch (cp.getResizeMode()) {
        	case RM_SIDE_ADAPTED:
	        	if (destAr >= sourceAr) {
	        		// la larghezza e' determinata dall'altezza
	        		dx = (dy = cropdim.getHeight()) * destAr;
	        		if (x < xmin) {
	        			x = xmin;
	        		}
	        		if (x+dx > xmax) {
	        			dx = xmax - x;
	        		}
	        		if (dx <= 0) {
	        			dx = 1;	// TODO non e' un errore, e' un problema di segnalazione
	        		}
	        		// correggo la larghezza di uscita in considerazione della larghezza ridotta
	        		width = height * dx / dy;
	        	}
	        	else {
	        		// l'altezza e' determinata dalla larghezza
	        		dy = (dx = cropdim.getWidth()) / destAr;
	        		if (y < ymin) {
	        			y = ymin;
	        		}
	        		if (y+dy > ymax) {
	        			dy = ymax - y;
	        		}
	        		if (dy <= 0) {
	        			dy = 1;	// TODO non e' un errore, e' un problema di segnalazione
	        		}
	        		// correggo l'altezza di uscita in considerazione dell'altezza ridotta
	        		height = width * dy / dx;
	        	}
	        	break;
        	case RM_SIDE_ADAPTED_CENTERED:
	        	if (destAr >= sourceAr) {
	        		// la larghezza e' determinata dall'altezza
	        		dx = (dy = cropdim.getHeight()) * destAr;
	        		// larghezza effettiva
	        		double dx1 = dy * sourceAr;
	        		// differenza
	        		x = - (dx - dx1) / 2;
	        		// limitazioni come sopra
	        		if (x < xmin) {
	        			x = xmin;
	        		}
	        		if (x+dx > xmax) {
	        			dx = xmax - x;
	        		}
	        		if (dx <= 0) {
	        			dx = 1;	// TODO non e' un errore, e' un problema di segnalazione
	        		}
	        		// correggo la larghezza di uscita in considerazione della larghezza ridotta
	        		width = height * dx / dy;
	        	}
	        	else {
	        		// l'altezza e' determinata dalla larghezza
	        		dy = (dx = cropdim.getWidth()) / destAr;
	        		// altezza effettiva
	        		double dy1 = dx / sourceAr;
	        		// differenza
	        		y = - (dy - dy1) / 2;
	        		// limitazioni come sopra
	        		if (y < ymin) {
	        			y = ymin;
	        		}
	        		if (y+dy > ymax) {
	        			dy = ymax - y;
	        		}
	        		if (dy <= 0) {
	        			dy = 1;	// TODO non e' un errore, e' un problema di segnalazione
	        		}
	        		// correggo l'altezza di uscita in considerazione dell'altezza ridotta
	        		height = width * dy / dx;
	        	}
	        	break;
        	case RM_SOURCE_FRAME:
		       	// correggo la larghezza o altezza in considerazione dell'aspetto desiderato
	        	// (in pratica nel crop ci andra' tutto l'area specificata)
	        	// ricordarsi inoltre che width/height non sono dimensioni dell'area di crop
	        	// bensi' dell'area di uscita e devono essere dunque consistenti
	        	if (destAr >= sourceAr) {
	        		width = height * sourceAr;
	        	}
	        	else {
	        		height = width / sourceAr;	
	        	}
	        	// uso le coordinate generate sopra per le dimensioni del crop
	        	x=0;
	        	y=0;
		        dx = cropdim.getWidth();
		        dy = cropdim.getHeight();
		        break;
        	case RM_SOURCE_FRAME_CROPPED:
	       		// correggo la larghezza o altezza in considerazione dell'aspetto desiderato
	        	// (in pratica dal centro dell'area dell'immagine sorgente centrato si
	        	// andra' a escludere il restante che si trova ai lati
	        	if (destAr >= sourceAr) {
	        		// posso granularmente tagliare in altezza ottenendo
	        		dx = cropdim.getWidth();
	        		dy = dx / destAr;
	        		x=0;
	        		y=(cropdim.getHeight()-dy)/2;
	        	}
	        	else {
	        		// posso granularmente tagliare in larghezza ottenendo
	        		dy = cropdim.getHeight();
	        		dx = dy * destAr;
	        		y=0;
	        		x=(cropdim.getWidth()-dx)/2;	            		
	        	}
		        break;
	        default:
	            break;
        }

        a[0] = x+deltax; a[1] = y+deltay;
        a[2] = a[0]+dx; a[3] = a[1];
        a[4] = a[0]; a[5] = a[1]+dy;
        
        try {
	        AffineTransform tmi = tm.createInverse();
	        double[] flatmatrix = new double[6];
			tmi.getMatrix(flatmatrix);
			flatmatrix = new TM(flatmatrix).computeMatrixBack(a, width, height);
		    pd.tm = new AffineTransform(flatmatrix);
		    pd.cropDimension = new Dimension2Dd(width, height);
		    pd.resizeDimension = new Dimension2Dd(width, height);
	    }
	    catch (Exception ex) {
	    	log.error("", ex);
	    }
        return pd;
    }
}
