/*
 * Builds a page model from a pxp page element by reading its position and size, then loading the
 * linked PDF's system metadata to derive page scale factors from the art box and a crop box mapped
 * into page coordinates. setScale combines those page scales with an external zoom into shape
 * scales, pixel size and a scaled origin. Stories and shapes are filtered down to bounded entries
 * on first access, unless getStoryContents runs first. getStoryContents turns that filtering off,
 * groups story contents by an attribute and fetches repository objects for newly seen loids in one
 * batch call.
 */
package com.evmefen.print.pxp;

import EOM.ObjectItem;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.print.PageGrid;
import com.evmefen.print.merge.StoryContent;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/***********************************

    Class representing a page in a pxp file.

 ***********************************/
public class PxpPage
extends PxpNode
{
    static boolean TRACE = false;
    static final Logger log = Logger.getLogger("pxpPage");

    Map props = new HashMap();
    /**
     * Page scale times external zoom, recomputed by every setScale call.
     */
    float shapeScaleX = 1.0f;
    float shapeScaleY = 1.0f;
    /**
     * Art box offset from the page's left and top edges, multiplied by the external zoom.
     */
    float scaledOffsetX, scaledOffsetY;
    /**
     * Unscaled page origin taken from the element's x and y attributes.
     */
    float x0, y0;
    /**
     * PDF page size in points from ptWidth/ptHeight; stays 0 without usable metadata, so getWidth
     * and getHeight then return 0.
     */
    float w, h;
    /**
     * Scaled page origin computed in setScale.
     */
    float x, y;
    private float scaledWidth, scaledHeight;
    /**
     * Unscaled page rectangle from the element attributes; null if parsing failed before it was
     * built, in which case intersects accepts every rectangle.
     */
    Rectangle2D bbox;
    /**
     * Stays 0 when the truck attribute is empty.
     */
    int truck;
    /**
     * Art box as x0, y0, x1, y1 from the metadata; null when the metadata is missing or fails to
     * parse early.
     */
    private float[] artBox;
    /**
     * Crop box in page coordinates; falls back to a copy of bbox when the metadata yields none.
     */
    private Rectangle2D scaledPdfCropBox;
    private float externalScale;
    /**
     * Art box size per page unit; stays 1 when any art box or element dimension is not positive.
     */
    float pageScaleX = 1.0f;
    float pageScaleY = 1.0f;
    String pglLoid;
    PxpPglPage pglPage;
    PxpStory[] stories;
    PxpShape[] shapes;
    PxpNode[] inlines;
    PageGrid grid;
    EomDb db;
    PxpFile.CoordinatesMode coordinatesMode;
    /**
     * Starts true so the first getStories or getShapes call drops unbounded entries; once cleared,
     * no filtering happens again.
     */
    private boolean removeUnbounded = true;

    public PxpPage(Node node, float externalScale, EomDb db,
                   PageGrid grid)
    {
        // Defaults to grid coordinates.
        this(node, externalScale, db, grid, PxpFile.CoordinatesMode.CM_GRID);
    }

    public PxpPage(Node node, float externalScale, EomDb db,
                   PageGrid grid, PxpFile.CoordinatesMode coordinatesMode)
    {
        super(node);

        this.db = db;
        this.grid = grid;
        this.coordinatesMode = coordinatesMode;

        // Any attribute parse failure lands in the outer catch. If it happens before bbox is
        // assigned, bbox stays null and the later fallback is skipped.
        try {
            Element el = (Element) node;
            x0 = Float.parseFloat(el.getAttribute("x"));
            y0 = Float.parseFloat(el.getAttribute("y"));
            float width = Float.parseFloat(el.getAttribute("width"));
            float height = Float.parseFloat(el.getAttribute("height"));
            bbox = new Rectangle2D.Double(x0, y0, width, height);
            String truckstr = el.getAttribute("truck");
            // DOM getAttribute yields an empty string for an absent attribute, so length rather
            // than null decides.
            if(truckstr != null && truckstr.length() > 0)
                truck = Integer.parseInt(truckstr);
            pglLoid = el.getAttribute("loidPgl");
            // An empty attribute becomes null, so getPglLoid returns null when no pgl loid is set.
            if(pglLoid.length() == 0)
                pglLoid = null;
            SystemMetadata smeta = getPdfSystemMetadata(el, db);
            if(smeta != null) {
                Node imageInfo = smeta.getNode(null, "imageInfo");
                String ptWidth = smeta.getProp(imageInfo, "ptWidth");
                String ptHeight = smeta.getProp(imageInfo, "ptHeight");
                String ab = smeta.getProp(imageInfo, "artBox");
                // All three properties are needed. Otherwise the problem is logged, and the page
                // scales stay 1 and w, h stay 0.
                if(ptWidth != null && ptHeight != null && ab != null) {
                    try {
                        String[] stra = ab.split(" ");
                        w = Float.parseFloat(ptWidth);
                        h = Float.parseFloat(ptHeight);
                        artBox = new float[] {
                            Float.parseFloat(stra[0]),
                            Float.parseFloat(stra[1]),
                            Float.parseFloat(stra[2]),
                            Float.parseFloat(stra[3])};
                        // Example: art box 0 0 612 792 on an element 306 wide and 396 high gives
                        // dx = 612, dy = 792, so both page scales are 2.
                        float dx = artBox[2] - artBox[0];
                        float dy = artBox[3] - artBox[1];
                        if(dx > 0.0f && width > 0.0f && dy > 0.0f && height > 0.0f) {
                            pageScaleX = dx / width;
                            pageScaleY = dy / height;
                        }
                        Node pageBoxes = smeta.getNode(imageInfo, "pageBoxes");
                        String mbox = smeta.getProp(pageBoxes, "MediaBox");
                        String cbox = smeta.getProp(pageBoxes, "CropBox");
                        // Without a CropBox the MediaBox serves as crop box.
                        if(cbox == null)
                            cbox = mbox;
                        if(cbox != null && mbox != null) {
                            // The limit of 3 keeps only the MediaBox origin usable; sa[2] carries
                            // the unsplit rest.
                            String[] sa = mbox.split(" ", 3);
                            if(sa.length > 2) {
                                float mx0 = Float.parseFloat(sa[0]);
                                float my0 = Float.parseFloat(sa[1]);
                                sa = cbox.split(" ");
                                if(sa.length >= 4) {
                                    // Crop coordinates are made relative to the art box origin
                                    // within the media box. Example: MediaBox origin 0 0, art box
                                    // origin 36 36, CropBox 36 36 576 756 gives cbx0 = 0 and cbx1
                                    // = 540. With pageScaleX 2 and x0 = 10, the rectangle gets x
                                    // 10 and width 270.
                                    mx0 += artBox[0];
                                    my0 += artBox[1];
                                    float cbx0 = Float.parseFloat(sa[0]) - mx0;
                                    float cby0 = Float.parseFloat(sa[1]) - my0;
                                    float cbx1 = Float.parseFloat(sa[2]) - mx0;
                                    float cby1 = Float.parseFloat(sa[3]) - my0;
                                    scaledPdfCropBox = new Rectangle2D.Double(x0 + cbx0 / pageScaleX,
                                                                              y0 + cby0 / pageScaleY,
                                                                              (cbx1 - cbx0) / pageScaleX,
                                                                              (cby1 - cby0) / pageScaleY);
                                }
                            }
                        }
                    }
                    catch(Exception ex) {
                        log.error("updatePageCoords: " + ex);
                        log.error("ptWidth: " + ptWidth);
                        log.error("ptHeight: " + ptHeight);
                        log.error("artBox: " + ab);
                    }
                }
                else {
                    log.error("bad PDF system attributes");
                    log.error("ptWidth: " + ptWidth);
                    log.error("ptHeight: " + ptHeight);
                    log.error("artBox: " + ab);
                }
            }
        }
        catch(Exception ex) {
            log.error("page coords: ", ex);
        }
        // Without a crop box from the metadata, a copy of the unscaled bbox is used so callers
        // still get a rectangle.
        if(scaledPdfCropBox == null && bbox != null)
            scaledPdfCropBox = (Rectangle2D) bbox.clone();
        // This runs last so the zoom is applied to page scales already derived from the metadata.
        setScale(externalScale);
    }

    // set the zooming factor
    void setScale(float externalScale)
    {
        this.externalScale = externalScale;
        shapeScaleX = pageScaleX * externalScale;
        shapeScaleY = pageScaleY * externalScale;
        // Example: w = 612 at zoom 0.5 gives scaledWidth 306.
        scaledWidth = this.externalScale * this.w;
        scaledHeight = this.externalScale * this.h;
        float offx, offy;
        // offy is the distance from the top edge of a page h high down to the art box's upper
        // edge. Example: h 792 and artBox[3] 756 give offy 36, or 18 at zoom 0.5.
        if(artBox != null) {
            offx = artBox[0];
            offy = this.h - artBox[3];
        }
        else
            offx = offy = 0.0f;
        scaledOffsetX = offx * externalScale;
        scaledOffsetY = offy * externalScale;
        // Example: x0 10, pageScaleX 2, zoom 0.5 and offx 36 give x = 10 + 18 = 28.
        this.x = this.x0 * pageScaleX * externalScale + scaledOffsetX;
        this.y = this.y0 * pageScaleY * externalScale + scaledOffsetY;
        // After the zoom changes, resetCoords is called on each file content of each story.
        if(stories != null) {
            for(PxpStory story : stories) {
                PxpFileContent[] fca = story.getFileContents();
                if(fca != null) {
                    for(PxpFileContent fc : fca)
                        fc.resetCoords();
                }
            }
        }
    }

    @Override
    public PxpPage getPage()
    {
        return this;
    }

    public Map getProps()
    {
        return props;
    }

    public Rectangle2D getBoundingBox()
    {
        return bbox;
    }

    public Rectangle2D getScaledPdfCropBox()
    {
        return scaledPdfCropBox;
    }

    public int getWidth()
    {
        // Adding 0.5 before truncating rounds a positive size to the nearest int; for example
        // 305.6 becomes 306.
        return (int)(scaledWidth + 0.5);
    }

    public int getHeight()
    {
        return (int)(scaledHeight + 0.5);
    }

    public PxpStory[] getStories()
    {
        // Filtering runs only on the first call, and only if getStoryContents has not run yet.
        if(removeUnbounded)
            processUnbounded();
        return stories;
    }

    public PxpNode[] getInlines()
    {
        return inlines;
    }

    public PxpShape[] getShapes()
    {
        if(removeUnbounded)
            processUnbounded();
        return shapes;
    }

    public float getPageScaleX()
    {
        return pageScaleX;
    }

    public float getPageScaleY()
    {
        return pageScaleY;
    }

    public boolean intersects(double x, double y, double w, double h)
    {
        // Without a bounding box every rectangle counts as intersecting.
        if(bbox != null)
            return bbox.intersects(x, y, w, h);
        else
            return true;
    }

    public PageGrid getGrid()
    {
        return grid;
    }

    public String getPglLoid()
    {
        return pglLoid;
    }

    /***********************************

        Collects the story contents of this page. The grouping attribute
        must be set as an attribute on the enclosing <story> tag of the
        story content(s). Stories that have the same value of this
        attribute will be grouped together.

        Fills the map of grouping value --> List<StoryContent> .

     ***********************************/
    public void getStoryContents(Map<String, List<StoryContent>> storyMap,
                                 String groupingAttributeName,
                                 EomDb db,
                                 Map<String, PxpMergeableStoryContent> mergeableMap)
    throws ObjectNotFound
    {
        // Turning the flag off means later getStories and getShapes calls return unbounded
        // contents as well.
        removeUnbounded = false;
        if(stories == null)
            return;
        List<PxpMergeableStoryContent> sclist = new ArrayList<PxpMergeableStoryContent>();
        List<byte[]> loidlist = new ArrayList<byte[]>();
        for(PxpStory story : stories) {
            Element el = (Element) story.getNode();
            if(el != null) {
                String gname = el.getAttribute(groupingAttributeName);
                // Stories lacking the grouping attribute are skipped entirely.
                if(gname.length() > 0) {
                    List<StoryContent> scl = storyMap.get(gname);
                    if(scl == null)
                        storyMap.put(gname, scl = new ArrayList<StoryContent>());
                    PxpContent[] ca = story.getContents();
                    if(ca != null) {
                        for(PxpContent c : ca) {
                            Node n = c.getNode();
                            PxpFileContent fc = c.getFileContent();
                            String loid;
                            // Only contents that have a node and a file content with a loid are
                            // collected.
                            if(n != null && fc != null && (loid = fc.getLoid()) != null) {
                                PxpMergeableStoryContent msc;
                                // mergeableMap may already hold entries from earlier calls, so
                                // each loid gets one shared PxpMergeableStoryContent and is queued
                                // for fetching only the first time it is seen. loidlist and sclist
                                // grow together and stay index-aligned.
                                if((msc = mergeableMap.get(loid)) == null) {
                                    msc = new PxpMergeableStoryContent(db, loid);
                                    mergeableMap.put(loid, msc);
                                    byte[] la = EomDb.deserialiseLoid(loid);
                                    // A loid that does not deserialise still enters the map but is
                                    // never fetched.
                                    if(la != null) {
                                        loidlist.add(la);
                                        sclist.add(msc);
                                    }
                                }
                                scl.add(new StoryContent(c, msc, getPglLoid()));
                            }
                        }
                    }
                    String contentItemData = el.getAttribute("contentItemData");
                    if(contentItemData.length() > 0) {
                        // Entries are separated by semicolons, each with four comma-separated
                        // fields: loid, xpath, content item id and format, with surrounding
                        // whitespace ignored. Entries without exactly four fields or with an empty
                        // loid, xpath or id are skipped; the format may be empty.
                        String[] quadrups = contentItemData.split("\\s*;\\s*");
                        for(String quadrup : quadrups) {
                            String[] a = quadrup.split("\\s*,\\s*");
                            if(a.length == 4) {
                                String loid = a[0];
                                String xp = a[1];
                                String cid = a[2];
                                String format = a[3];
                                if(loid.length() > 0 && xp.length() > 0 && cid.length() > 0) {
                                    PxpMergeableStoryContent msc;
                                    if((msc = mergeableMap.get(loid)) == null) {
                                        msc = new PxpMergeableStoryContent(db, loid);
                                        mergeableMap.put(loid, msc);
                                        byte[] la = EomDb.deserialiseLoid(loid);
                                        if(la != null) {
                                            loidlist.add(la);
                                            sclist.add(msc);
                                        }
                                    }
                                    StoryContent sc;
                                    // Such a story content has no PxpContent of its own and is
                                    // described only by xpath, item id and format.
                                    scl.add(sc = new StoryContent(null, msc, getPglLoid()));
                                    sc.setXPath(xp);
                                    sc.setContentItemId(cid);
                                    sc.setFormatName(format);
                                }
                            }
                        }
                    }
                }
            }
        }

        // retrieve the EOM object items for the collected loids
        try {
            // One batch call fetches all queued loids. Results are read by position, so oia[i] is
            // paired with sca[i]; the call is made even when the list is empty.
            ObjectItem[] oia = db.getRepositoryAdmin().get_objects_with_loids(loidlist.toArray(new byte[loidlist.size()][]));
            PxpMergeableStoryContent[] sca;
            sclist.toArray(sca = new PxpMergeableStoryContent[sclist.size()]);
            for(int i = 0; i < sca.length; ++i) {
                // Items whose reference is null leave the story content without an object item.
                if(oia[i].reference != null)
                    sca[i].setObjectItem(oia[i]);
            }
        }
        catch(PermissionDenied ex) {
            log.error("get_objects_with_loids ", ex);
        }
        catch(RepositoryError ex) {
            log.error(EomDb.getError(ex), ex);
        }
    }

    public PxpFile.CoordinatesMode getCoordinatesMode()
    {
        return coordinatesMode;
    }

    private SystemMetadata getPdfSystemMetadata(Element el, EomDb db)
    {
        // loidPdf takes precedence over pathPdf. The result is null when neither is set, the
        // object is not found, it has no system attributes, or any exception occurs.
        String loidOrPath = el.getAttribute("loidPdf");
        if(loidOrPath.length() == 0)
            loidOrPath = el.getAttribute("pathPdf");
        try {
            EomDbObject obj;
            String smetastr;
            if(loidOrPath.length() > 0 &&
               (obj = db.getEomDbObjectByPathOrLoidOrUuid(loidOrPath)) != null &&
               (smetastr = obj.getSystemAttributes()) != null && smetastr.length() > 0)
                return new SystemMetadata(smetastr);
        }
        catch(Exception ex) {
            log.error("getPdfSystemMetadata", ex);
        }
        return null;
    }

    private void processUnbounded()
    {
        // The flag is cleared first so filtering happens once; each story keeps only bounded
        // contents, and the shape array is rebuilt from bounded shapes.
        removeUnbounded = false;
        // process stories
        if(stories != null) {
            for(PxpStory story : stories) {
                PxpContent[] ca = story.getContents();
                if(ca != null) {
                    List<PxpContent> cl = new ArrayList<PxpContent>();
                    for(PxpContent c : ca) {
                        if(c.getIsBounded())
                            cl.add(c);
                    }
                    story.setContents(cl);
                }
            }
        }
        // process shapes
        if(shapes != null) {
            List<PxpShape> cl = new ArrayList<PxpShape>();
            for(PxpShape s : shapes) {
                if(s.getIsBounded())
                    cl.add(s);
            }
            shapes = cl.toArray(new PxpShape[cl.size()]);
        }
    }

}
