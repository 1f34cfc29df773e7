/*
 * Models a web container stored in the repository: named part pages, each split into elements
 * ordered by sequence that hold links to repository objects, plus an ordered list of candidate
 * links and an orphans area. The layout is parsed from the container's XML by Deserialiser or
 * built from a web type's zones. loadLinks reads the container's link relationships, and setLinks
 * sorts them with LinksComparator and deals them to part pages, candidates or orphans. Placement
 * methods detach a link through removeLink before reinserting it, keeping the per-page loid maps
 * and the Dwp-level loidsMap in step. saveLinks writes changes back.
 */
package com.evmefen.wa.util;

import EOM.AlreadyLinked;
import EOM.ContentItem;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemObject;
import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.InvalidPath;
import EOM.ObjectInfo;
import EOM.ObjectNotFound;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ObjectRoleItem;
import EOM.ObjectRoleItemIteratorHolder;
import EOM.ObjectRoleItemsHolder;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RelationshipAdmin;
import EOM.RelationshipRole;
import EOM.RelationshipRoleHelper;
import EOM.RepositoryError;
import EOM._Object;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.render.WebLinkData;
import com.evmefen.wa.render.WebPageData;
import com.evmefen.wa.render.WebType;
import com.evmefen.wa.render.WebTypes;
import com.evmefen.wa.render.WebZoneData;
import com.evmefen.wa.render.WebZoneElementData;
import com.evmefen.wa.render.WebZoneType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jaxen.XPath;
import org.omg.CORBA.ORB;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Dynamic Web Container
 */
public class Dwp {

    /**
     * Holds one element of a part page: its layout settings and the ordered list of links placed
     * in it. Embargoed links stay in the list but are counted apart in embargoed, so the capacity
     * checks in hasRoom, mergeAutoPlaced and getOverflow compare only the non-embargoed count
     * against maxItems. The unplaced overflow of a page and the orphans area reuse this class with
     * sequence 0. Because it is static, it reaches the owning Dwp only through the parameters of
     * unlinkObjects and currentToPublished.
     */
    public static class PartPageElement {

        /**
         * Ordering key within the part page; the Deserialiser keeps elements sorted by it, and
         * PartPage.appendLink matches it when a positive sequence is requested.
         */
        int sequence;
        boolean fillManual;
        /**
         * Limit on non-embargoed links; Integer.MAX_VALUE means unlimited, and 0 makes hasRoom
         * false and mergeAutoPlaced refuse every link.
         */
        int maxItems;
        String templateName;
        String styleSheet;
        /**
         * Stays null until the first link is added, so every reader checks for null before use.
         */
        List<DwpLink> placedObjects;

        //--- embargo's management  -----------------------------------------------
        int embargoed; //number of embargoed places reserved
        /**
         * Page positions held by embargoed links, so that assignPositions steps over them when
         * numbering the other links; created lazily by placeEmbargoed.
         */
        Set<Integer> embargoPositions;

        /**
         * Copies only the layout settings; placed links and embargo bookkeeping start empty. Given
         * null, every field keeps its Java default, including maxItems 0.
         */
        PartPageElement(PartPageElement r) {
            if (r != null) {
                this.sequence = r.sequence;
                this.fillManual = r.fillManual;
                this.maxItems = r.maxItems;
                this.templateName = r.templateName;
                this.styleSheet = r.styleSheet;
            }
        }

        /**
         * New elements start unlimited and filled manually until parsed attributes say otherwise.
         */
        PartPageElement(int sequence) {
            this.sequence = sequence;
            maxItems = Integer.MAX_VALUE;
            fillManual = true;
        }

        public int getSequence() {
            return sequence;
        }

        public boolean getFillManual() {
            return fillManual;
        }

        public int getMaxItems() {
            return maxItems;
        }

        public String getTemplateName() {
            return templateName;
        }

        public String getStyleSheet() {
            return styleSheet;
        }

        /**
         * True while the non-embargoed count is below maxItems. Example: maxItems 3 with four
         * links, one of them embargoed, gives 4 - 1 = 3, which is not below 3, so the element is
         * full.
         */
        public boolean hasRoom() {
            return maxItems > 0 && (placedObjects == null || placedObjects.size() - embargoed < maxItems);
        }

        /**
         * Returns null rather than an empty array when nothing is placed; fillPageData turns that
         * null into an empty array.
         */
        public DwpLink[] getPlacedObjects() {
            if (placedObjects != null && placedObjects.size() > 0) {
                return placedObjects.toArray(new DwpLink[placedObjects.size()]);
            }
            return null;
        }

        //--- embargo's management  -----------------------------------------------
        private boolean isEmbargoPosition(int pos) {
            return embargoPositions != null && embargoPositions.contains(pos);
        }

        /**
         * Embargoed links bypass the capacity check. A negative position appends; otherwise the
         * link is inserted at that index. The link's own stored position is reserved only when it
         * is positive, but the counter grows in every case, which is what lets hasRoom and
         * getOverflow discount it.
         */
        private void placeEmbargoed(DwpLink link, int position) {
            if (position >= 0) {
                placedObjects.add(position, link);
            } else {
                placedObjects.add(link);
            }
            if (embargoPositions == null) {
                embargoPositions = new HashSet<Integer>();
            }
            if (link.getPosition() > 0) {
                embargoPositions.add(link.getPosition());
            }
            embargoed++;
        }

        /**
         * Embargoed links are always accepted; others only when forced or while hasRoom holds. A
         * false result leaves the list unchanged, which lets callers such as pack and
         * PartPage.appendLink move on to the next element.
         */
        boolean appendLink(DwpLink link, boolean force) {
            if (placedObjects == null) {
                placedObjects = new ArrayList<DwpLink>();
            }
            if (link.getLinkedObjectIsEmbargoed()) {
                placeEmbargoed(link, -1);
                return true;
            }
            if (force || hasRoom()) {
                placedObjects.add(link);
                return true;
            } else {
                return false;
            }
        }

        /**
         * An automatic element (fillManual false) takes the new link at its head. A manual element
         * puts it just before its first auto-placed link, so auto links stay grouped after the
         * manual ones. A manual element with no auto-placed link refuses it and returns false,
         * letting the part page try the next element.
         */
        boolean insertAutoPlaced(DwpLink link) {
            Dwp.log.debug("@=== fillManual: " + fillManual);
            if (!fillManual) {
                //the first place automatic element in the page inserts at head
                if (placedObjects == null) {
                    placedObjects = new ArrayList<DwpLink>();
                }
                if (link.getLinkedObjectIsEmbargoed()) {
                    placeEmbargoed(link, 0);
                } else {
                    placedObjects.add(0, link);
                }
                return true;
            }
            int n;
            if (placedObjects != null && (n = placedObjects.size()) > 0) {
                for (int j = 0; j < n; j++) {
                    DwpLink l = placedObjects.get(j);
                    if (l.autoPlaced) {
                        if (link.getLinkedObjectIsEmbargoed()) {
                            placeEmbargoed(link, j);
                        } else {
                            placedObjects.add(j, link);
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Inserts before ref, matched by identity, with no capacity check; returns false when ref
         * is not in this element.
         */
        boolean insertBefore(DwpLink link, DwpLink ref) {
            int n;
            if (placedObjects != null && (n = placedObjects.size()) > 0) {
                for (int j = 0; j < n; j++) {
                    DwpLink l = placedObjects.get(j);
                    if (l == ref) {
                        placedObjects.add(j, link);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Fills gaps between links that keep their stored positions. firstPos is the page position
         * of this element's first slot, and startIndex resumes the scan after the previous
         * insertion. A link at index j would sit at j + firstPos if the element were packed, so a
         * higher stored position marks a free slot before it. Example: firstPos 1 and stored
         * positions 1, 2, 5; at j = 2, 5 > 3, so the link goes in at index 2 and 3 is returned.
         * Returns -1 when full, otherwise a positive index.
         */
        int mergeAutoPlaced(DwpLink link, int firstPos, int startIndex) {
            if (maxItems == 0) {
                return -1;
            }
            if (placedObjects == null) {
                placedObjects = new ArrayList<DwpLink>();
            }
            if (maxItems > 0 && placedObjects.size() - embargoed >= maxItems) {
                return -1;
            }
            int n = placedObjects.size();
            for (int j = startIndex; j < n; j++) {
                DwpLink l = placedObjects.get(j);
                // Links without current data never open a gap.
                if (l.current != null && l.current.position > (j + firstPos)) {
                    placedObjects.add(j, link);
                    j++;
                    return j;
                }
            }
            //get the end of list
            placedObjects.add(link);
            // No gap was found, so the link goes last, and the returned size makes any next call
            // start past it.
            return placedObjects.size();
        }

        /**
         * Removes the first occurrence matched by identity; loid maps are left to the caller.
         */
        boolean removeLink(DwpLink link) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink l = placedObjects.get(j);
                    if (link == l) {
                        placedObjects.remove(j);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Collects auto-placed links into al, or every link when the element is automatic. With
         * remove set, each collected link also leaves the list and its loid entry in map.
         */
        void getAutoPlaced(List<DwpLink> al, HashMap map, boolean remove) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    if (link.autoPlaced || !fillManual) {
                        al.add(link);
                        if (remove) {
                            map.remove(link.loid);
                            // The index and bound step back after each removal, so the link that
                            // slid into this slot is not skipped.
                            placedObjects.remove(j);
                            n--;
                            j--;
                        }
                    }
                }
            }
        }

        /**
         * Empties the list and drops every link's entry from map; the list stays allocated and the
         * links are not unlinked.
         */
        void removeLinks(HashMap map) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    map.remove(link.loid);
                    placedObjects.remove(j);
                    n--;
                    j--;
                }
            }
        }

        /**
         * Numbers the links from pos and returns the next free position, marking each link dirty.
         * Embargoed links that already have a position keep it. Any other link takes the next
         * position not reserved in embargoPositions, and a newly numbered embargoed link reserves
         * its own. Example: reserved {2}, pos 1 and three plain links give 1, 3 and 4, and 5 is
         * returned.
         */
        int assignPositions(String partPage, int pos, long timeStamp) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    link.setDirty(true);
                    if (!link.getLinkedObjectIsEmbargoed() || link.getPosition() < 1) {
                        while (embargoPositions != null && embargoPositions.contains(pos)) {
                            pos++;
                        }
                        if (link.getLinkedObjectIsEmbargoed()) {
                            embargoPositions.add(pos);
                        }
                        link.setPosition(partPage, pos++, timeStamp);
                    }
                }
            }
            return pos;
        }

        /**
         * Calls resetPosition on each link; the unplaced overflow uses it so those links carry no
         * page position.
         */
        void resetPositions() {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    link.resetPosition();
                }
            }
        }

        /**
         * Unlinks every link through the owning Dwp and drops the list; loid maps are left for the
         * caller to clear.
         */
        void unlinkObjects(Dwp dwp) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    dwp.unlink(link);
                }
                placedObjects = null;
            }
        }

        /**
         * Calls setPublished on every placed link.
         */
        void setPublished() {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    link.setPublished();
                }
            }
        }

        /**
         * Receives overflow from the previous element ahead of this element's own links, keeping
         * its order.
         */
        void pushFront(List<DwpLink> al) {
            if (placedObjects == null) {
                placedObjects = new ArrayList<DwpLink>();
            }
            placedObjects.addAll(0, al);
        }

        /**
         * Receives the last element's overflow at the end of the unplaced area.
         */
        void pushBack(List<DwpLink> al) {
            if (placedObjects == null) {
                placedObjects = new ArrayList<DwpLink>();
            }
            placedObjects.addAll(al);
        }

        /**
         * Splits off links beyond capacity. Embargoed links are always kept and are not counted;
         * the first maxItems other links are kept in order. Example: maxItems 2 and links a, b
         * (embargoed), c, d: a and c use the two slots, b is kept, and d is returned. Returns null
         * when nothing overflows or when the limit is 0 or less.
         */
        List<DwpLink> getOverflow() {
            if (placedObjects != null && maxItems > 0 && placedObjects.size() > (maxItems + embargoed)) {
                List<DwpLink> keep = new ArrayList<DwpLink>();
                List<DwpLink> over = new ArrayList<DwpLink>();
                int n = 0;
                for (DwpLink link : placedObjects) {
                    if (link.getLinkedObjectIsEmbargoed() || n++ < maxItems) {
                        keep.add(link);
                    } else {
                        over.add(link);
                    }
                }
                placedObjects = keep;
                return over;
            } else {
                return null;
            }
        }

        /**
         * Deleted links leave the list and the loid map and are unlinked through dwp, with the
         * index stepping back after each removal; the others get currentToPublished.
         */
        void currentToPublished(HashMap map, Dwp dwp) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    if (link.isDeleted()) {
                        map.remove(link.loid);
                        placedObjects.remove(j);
                        n--;
                        j--;
                        dwp.unlink(link);
                    } else {
                        link.currentToPublished();
                    }
                }
            }
        }

        /**
         * Calls updateDb on every link even after one fails, because &= on booleans does not
         * short-circuit; returns false if any call failed.
         */
        boolean updateDbLinks() {
            boolean ok = true;
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    ok &= link.updateDb();
                }
            }
            return ok;
        }

        /**
         * Returns the first link whose linked object's suid equals familyId; links with no object
         * info or an empty suid never match.
         */
        public DwpLink getFirstFamilyMember(byte[] familyId) {
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    ObjectInfo oi;
                    if (link != null
                            && (oi = link.getLinkedObjectInfo()) != null
                            && oi.pstate != null
                            && oi.pstate.suid != null
                            && oi.pstate.suid.length > 0
                            && Arrays.equals(oi.pstate.suid, familyId)) {
                        return link;
                    }
                }
            }
            return null;
        }

        /**
         * Hands the visitor a copy of the list, or null when nothing was ever placed; a list that
         * was emptied gives an empty array.
         */
        void visit(String partPageName, PartPageElementVisitor visitor) {
            DwpLink[] links = null;
            if (placedObjects != null) {
                placedObjects.toArray(links = new DwpLink[placedObjects.size()]);
            }
            visitor.next(partPageName, sequence, links);
        }

        /**
         * The sequence line is written only for positive sequences, so the unplaced and orphans
         * areas show just their links.
         */
        void debugShow(StringBuffer sb) {
            if (sequence > 0) {
                sb.append("  sequence: ");
                sb.append(sequence);
                sb.append(", maxItems: " + maxItems);
                sb.append(", fillManual: " + fillManual);
                sb.append("\n");
            }
            if (placedObjects != null) {
                int n = placedObjects.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = placedObjects.get(j);
                    sb.append("    ");
                    link.debugShow(sb);
                    sb.append('\n');
                }
            }
        }
    }

    /**
     * A named zone of the page: its elements in sequence order, an unplaced area for links that do
     * not fit or have no position, and a loid map covering every link held in either. It is an
     * inner class because placement moves links through the owning Dwp (removeLink, toCandidates,
     * toOrphans, unlink). The dirty flag gates checkMaxItems, assignPositions and updateDbLinks,
     * so any change that must be saved has to set it.
     */
    public class PartPage {

        private String name;
        private PartPageElement[] elements;
        /**
         * True when the zone or any of its elements fills automatically;
         * getFirstAllowedAutomaticZone reads it.
         */
        boolean automatic;
        String templateName;
        /**
         * Held in milliseconds; the Deserialiser converts the minutes given in the XML.
         */
        long reshuffleInterval;
        /**
         * Like fixedPositions, parsed only when the element also gives reshuffleInterval.
         */
        int overflowCount;
        int fixedPositions;
        int order;
        /**
         * Sequence-0 element for links that could not be placed; created lazily and dropped by
         * clearOverflow.
         */
        private PartPageElement unplaced;
        /**
         * Maps loid to link for every link in the elements or in unplaced; isInPartPage and
         * getLink depend on it.
         */
        private HashMap loidsMap = new HashMap();
        private boolean dirty;

        /**
         * Returns setting-only copies of the elements without their links, or null when the page
         * has no elements.
         */
        public PartPageElement[] cloneElements() {
            if (elements != null) {
                PartPageElement[] a = new PartPageElement[elements.length];
                for (int j = 0; j < elements.length; j++) {
                    a[j] = new PartPageElement(elements[j]);
                }
                return a;
            }
            return null;
        }

        public PartPage() {
        }

        /**
         * Copies settings and element layout only; links, the unplaced area and the loid map start
         * empty, and dirty starts false.
         */
        PartPage(PartPage r) {
            if (r != null) {
                name = r.name;
                elements = r.cloneElements();
                automatic = r.automatic;
                templateName = r.templateName;
                reshuffleInterval = r.reshuffleInterval;
                overflowCount = r.overflowCount;
                fixedPositions = r.fixedPositions;
                order = r.order;
            }
        }

        public String getName() {
            return name;
        }

        public String getTemplateName() {
            return templateName;
        }

        public boolean getAutomatic() {
            return automatic;
        }

        public boolean getDirty() {
            return dirty;
        }

        public void setDirty(boolean v) {
            dirty = v;
        }

        /**
         * Links held in the unplaced area, or null when there are none.
         */
        public DwpLink[] getOverflow() {
            if (unplaced != null) {
                return unplaced.getPlacedObjects();
            }
            return null;
        }

        /**
         * Every link, first those in the elements in sequence order and then the unplaced ones; an
         * empty array when there are none.
         */
        public DwpLink[] getObjects() {
            ArrayList al = new ArrayList();
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].placedObjects != null && elements[j].placedObjects.size() > 0) {
                        al.addAll(elements[j].placedObjects);
                    }
                }
            }
            if (unplaced != null && unplaced.placedObjects != null && unplaced.placedObjects.size() > 0) {
                al.addAll(unplaced.placedObjects);
            }
            return (DwpLink[]) al.toArray(new DwpLink[al.size()]);
        }

        /**
         * Forgets the unplaced links and their loid entries without unlinking them; callers move
         * those links elsewhere first.
         */
        public void clearOverflow() {
            if (unplaced != null) {
                unplaced.removeLinks(loidsMap);
            }
            unplaced = null;
        }

        public PartPageElement[] getPartPageElements() {
            return elements;
        }

        /**
         * Linear search by sequence; null when no element has it.
         */
        public PartPageElement getPartPageElement(int sequence) {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].sequence == sequence) {
                        return elements[j];
                    }
                }
            }
            return null;
        }

        /**
         * new link's insertion
         * @param ref : link's reference
         * @param newlink : link to be inserted
         */
        public DwpLink insertBefore(DwpLink newlink, DwpLink ref) {
            // The page is marked dirty first, because checkMaxItems further down acts only on
            // dirty pages. The new link is detached from wherever the Dwp holds it, and its source
            // page is repacked when it is another page with more than one element.
            dirty = true;
            boolean inserted = false;
            PartPage sourcepp = null;
            if (newlink != ref && newlink != null) {
                sourcepp = Dwp.this.getPartPage(newlink);
                Dwp.this.removeLink(newlink);
                if (sourcepp != this && sourcepp != null && sourcepp.elements != null && sourcepp.elements.length > 1) {
                    sourcepp.pack();
                }
                // With ref, the link goes before ref in whichever element holds it, without a
                // capacity check. Without ref, it joins the first element with room, or is forced
                // into the last element when none has room. A ref found in no element leaves
                // inserted false.
                if (elements != null && elements.length > 0) {
                    for (int j = 0; j < elements.length; j++) {
                        if (ref != null && elements[j].insertBefore(newlink, ref)) {
                            inserted = true;
                            break;
                        }
                        if (ref == null && elements[j].appendLink(newlink, false)) {
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted && ref == null) {
                        inserted = elements[elements.length - 1].appendLink(newlink, true);
                    }
                }
                if (inserted) {
                    loidsMap.put(newlink.loid, newlink);
                    newlink.setCandidate(false);
                    // Repacking and checkMaxItems spread any excess over the following elements
                    // and push what remains into unplaced; those links then become candidates and
                    // the unplaced area is cleared, so a successful insertion leaves no unplaced
                    // links.
                    if (elements.length > 1) {
                        pack();
                    }
                    checkMaxItems();
                    //if first placed element get overflow links,
                    //set them candidates; candidatesMap will be updated later
                    DwpLink[] ov = getOverflow();
                    if (ov != null) {
                        for (int j = 0; j < ov.length; j++) {
                            Dwp.this.toCandidates(ov[j], null, false);
                        }
                        clearOverflow();
                    }
                    return newlink;
                }
                // Not inserted, because ref was not found or the page has no elements. The link
                // was already detached, so it goes to the orphans area and null is returned.
                Dwp.this.toOrphans(newlink, null, false);
            }
            return null;
        }

        public void visit(PartPageElementVisitor visitor) {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].visit(name, visitor);
                }
            }
        }

        void debugShow(StringBuffer sb) {
            sb.append("partPage: ");
            sb.append(this.name);
            sb.append(":\n");
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].debugShow(sb);
                }
            }
            if (unplaced != null) {
                sb.append("  unplaced(\"" + name + "\")");
                unplaced.debugShow(sb);
            }
        }

        public PartPage(String name) {
            this.name = name;
        }

        /**
         * Forces the link into the lazily created sequence-0 area; the caller registers its loid.
         */
        private void addUnplaced(DwpLink link) {
            if (unplaced == null) {
                unplaced = new PartPageElement(0);
            }
            unplaced.appendLink(link, true);
        }

        /**
         * Consumes the run of sorted links belonging to this page from index on and returns where
         * the run ends: the index of the first link for another page, or links.length. Links with
         * a positive stored position fill the elements in order and are renumbered 1, 2, 3 in
         * memory whatever their stored values were; once the last element is full only embargoed
         * links are still forced in. The rest go to unplaced. Consumed slots are set to null so
         * setLinks skips them later.
         */
        int initLinks(DwpLink[] links, int index) {
            int elindex = 0;
            PartPageElement element;
            if (elements != null && elements.length > 0) {
                element = elements[elindex];
            } else {
                element = null;
            }
            int n = links.length;
            int position = 1;
            for (; index < n; index++) {
                DwpLink link = links[index];
                //DwpLink are already sorted on partPage (major key) and position (minor key)
                if (link.current == null
                        || link.current.partPage == null
                        || !link.current.partPage.equals(this.name)) {
                    return index;
                }
                // Links without a loid are passed over inside the run and keep their slot, so
                // setLinks later sends them to the orphans area.
                if (link.loid != null) {
                    boolean placed = false;
                    // A full element is left for the next one; the loop ends when the link is
                    // placed or, with no element left, by break for a non-embargoed link.
                    if (element != null && link.current.position > 0) {
                        do {
                            if (element.hasRoom()) {
                                link.current.position = position++;
                                element.appendLink(link, true);
                                placed = true;
                            } else if (elindex + 1 < elements.length) {
                                element = elements[++elindex];
                            } else {
                                //not embargoed links go to overflow
                                if (!link.getLinkedObjectIsEmbargoed()) {
                                    break;
                                }
                                link.current.position = position++;
                                element.appendLink(link, true);
                                placed = true;
                            }
                        } while (!placed);
                    }
                    // Links with no positive position, pages without elements and links that found
                    // no room all land in unplaced.
                    if (!placed) {
                        addUnplaced(link);
                    }
                    loidsMap.put(link.loid, link);
                    // Nulling the slot marks the link as consumed for the orphans pass in
                    // setLinks.
                    links[index] = null;
                }
            }
            return n;
        }

        /**
         * Without forcePlace, a link whose stored page is another one or whose position is below 1
         * goes to unplaced and false is returned. Otherwise any other link with the same loid is
         * first removed through the Dwp. A positive sequence forces the link into that element and
         * fails only if no element has that sequence; sequence 0 or below uses the first element
         * with room. On failure nothing is added or registered.
         */
        boolean appendLink(DwpLink link, int sequence, boolean forcePlace) {
            if (!forcePlace) {
                if (link.current == null
                        || link.current.partPage == null
                        || !link.current.partPage.equals(this.name)
                        || link.current.position < 1) {
                    addUnplaced(link);
                    dirty = true;
                    loidsMap.put(link.loid, link);
                    return false;
                }
            }
            Dwp.this.unlinkDuplicatedLinks(link.loid, link);
            boolean placed = false;
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    if (sequence > 0) {
                        if (elements[j].sequence == sequence) {
                            placed = elements[j].appendLink(link, true);
                            break;
                        }
                    } else if (elements[j].appendLink(link, false)) {
                        placed = true;
                        break;
                    }
                }
            }
            if (placed) {
                dirty = true;
                loidsMap.put(link.loid, link);
            }
            return placed;
        }

        /**
         * Removes the link mapped to loid when it is a different object from goodLink, searching
         * the elements first and then unplaced, and returns it; null when the map holds goodLink
         * or nothing. The page's loid map itself is not changed here.
         */
        DwpLink removeDuplicatedLoid(String loid, DwpLink goodLink) {
            DwpLink dup;
            if ((dup = (DwpLink) loidsMap.get(loid)) != goodLink) {
                if (dup != null) {
                    if (elements != null) {
                        for (int j = 0; j < elements.length; j++) {
                            if (elements[j].removeLink(dup)) {
                                dirty = true;
                                return dup;
                            }
                        }
                    }
                    if (dup != null) {
                        if (unplaced != null) {
                            if (unplaced.removeLink(dup)) {
                                dirty = true;
                                return dup;
                            }
                        }
                    }
                }
            }
            return null;
        }

        boolean isInPartPage(String loid) {
            if (loidsMap.get(loid) != null) {
                return true;
            } else {
                return false;
            }
        }

        DwpLink getLink(String loid) {
            return (DwpLink) loidsMap.get(loid);
        }

        /**
         * Drops every placed list, the unplaced area and the loid map while keeping the element
         * layout; setLinks calls it before dealing links out again.
         */
        void clearLinks() {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].placedObjects = null;
                }
            }
            unplaced = null;
            loidsMap.clear();
            dirty = false;
        }

        /**
         * Searches the elements and then unplaced by identity; the loid entry is removed only when
         * the link was found in a list.
         */
        boolean removeLink(DwpLink link) {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].removeLink(link)) {
                        loidsMap.remove(link.loid);
                        dirty = true;
                        return true;
                    }
                }
            }
            if (unplaced != null && unplaced.removeLink(link)) {
                loidsMap.remove(link.loid);
                dirty = true;
                return true;
            }
            return false;
        }

        /**
         * Collects from the elements in sequence order and then from unplaced, which is the order
         * distributeAutoPlaced merges them back in.
         */
        void getAutoPlaced(List<DwpLink> al, boolean remove) {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].getAutoPlaced(al, loidsMap, remove);
                }
            }
            if (unplaced != null) {
                unplaced.getAutoPlaced(al, loidsMap, remove);
            }
        }

        /**
         * The link is offered to each element's insertAutoPlaced; if none takes it, a forced
         * appendLink with sequence 0 puts it in the first element with room. distributeAutoPlaced
         * then redistributes every auto-placed link, this one included, and registers their loids.
         */
        void insertAutoPlaced(DwpLink link) {
            dirty = true;
            if (elements != null) {
                boolean inserted = false;
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].insertAutoPlaced(link)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    this.appendLink(link, 0, true);
                }
            } else {
                this.appendLink(link, 0, true);
            }
            distributeAutoPlaced();
        }

        /**
         * Pulls every auto-placed link, and every link of an automatic element, out of the page
         * and merges them back into the gaps between the remaining links, element by element. pos
         * tracks the page position of each element's first slot using the same block size that
         * assignPositions reserves. Links that still do not fit are unlinked. Does nothing when
         * there is no auto-placed link.
         */
        void distributeAutoPlaced() {
            List<DwpLink> al = new ArrayList<DwpLink>();
            getAutoPlaced(al, true);
            int n;
            if ((n = al.size()) > 0) {
                DwpLink[] links;
                al.toArray(links = new DwpLink[n]);
                int k = 0;
                int pos = 1;
                for (int j = 0; j < elements.length; j++) {
                    int index = 0;
                    // mergeAutoPlaced returns -1 when the element is full, which moves on to the
                    // next element; a positive result is the index to resume from and means the
                    // link was placed, so its loid is registered.
                    while (k < n && (index = elements[j].mergeAutoPlaced(links[k], pos, index)) > 0) {
                        loidsMap.put(links[k].loid, links[k]);
                        k++;
                    }
                    if (k == n) {
                        break;
                    }
                    // Example: an element with maxItems 5 and one embargoed link starting at pos 1
                    // makes the next element start at 7.
                    pos += elements[j].maxItems + elements[j].embargoed; //reallocate next free block
                }
                //places left
                for (; k < n; k++) {
                    Dwp.this.unlink(links[k]);
                }
                return;
            }
        }

        /**
         * Refills pages with more than one element in element order. All links are collected and
         * the lists and embargo counters reset; each link is then appended to the current element
         * until it refuses, moving on to the next, and the last element is forced so it takes
         * whatever remains. Example: limits 2 and 3 with links a to f give [a, b] and [c, d, e,
         * f]; checkMaxItems later moves the excess to unplaced. The unplaced area is not touched.
         */
        void pack() {
            if (elements != null && elements.length > 1) {
                ArrayList al = new ArrayList();
                int j, k, n;
                for (j = 0; j < elements.length; j++) {
                    if (elements[j].placedObjects != null) {
                        al.addAll(elements[j].placedObjects);
                        elements[j].placedObjects.clear();
                    }
                    elements[j].embargoed = 0;
                }
                if ((n = al.size()) > 0) {
                    for (k = j = 0; k < n; k++) {
                        while (!elements[j].appendLink((DwpLink) al.get(k), j == elements.length - 1)) {
                            if (++j >= elements.length) {
                                return;
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }

        /**
         * Runs only on dirty pages. Each element numbers its links from where the previous one
         * ended, and an element with a finite maxItems always reserves a full block of maxItems
         * plus its embargoed count.
         */
        void assignPositions(long timeStamp) {
            int j, pos;
            pos = j = 1;
            if (dirty && elements != null) {
                for (; j - 1 < elements.length; j++) {
                    int pos0 = pos;
                    pos = elements[j - 1].assignPositions(this.name, pos, timeStamp);
                    //if maxItems have been set and we have not reached
                    //the next block, reserve next block anyway
                    if (elements[j - 1].maxItems < Integer.MAX_VALUE
                            && pos < pos0 + elements[j - 1].maxItems + elements[j - 1].embargoed) {
                        // Example: maxItems 3, no embargoes and one link give that link position 1
                        // and start the next element at 4.
                        pos = pos0 + elements[j - 1].maxItems + elements[j - 1].embargoed;
                    }
                }
            }
            // Unplaced links lose their positions.
            if (dirty && unplaced != null) {
                unplaced.resetPositions();
            }
        }

        /**
         * Marks the page dirty so updateDbLinks includes these links on the next save.
         */
        void setPublished() {
            dirty = true;
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].setPublished();
                }
            }
            if (unplaced != null) {
                unplaced.setPublished();
            }
        }

        /**
         * On dirty pages, each element's overflow is pushed to the front of the next element
         * before that element's own overflow is taken, so excess cascades in order; the last
         * element's overflow is appended to unplaced. Example: limits 2 and 2 holding 3 and 2
         * links move one link into the second element, which then holds 3 and passes its last link
         * to unplaced.
         */
        void checkMaxItems() {
            List<DwpLink> overflow = null;
            if (dirty && elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    if (overflow != null) {
                        elements[j].pushFront(overflow);
                    }
                    overflow = elements[j].getOverflow();
                }
            }
            if (overflow != null) {
                if (unplaced == null) {
                    unplaced = new PartPageElement(0);
                }
                unplaced.pushBack(overflow);
            }
        }

        /**
         * Unlinks every link in the elements and in unplaced and leaves the page empty and clean;
         * the Dwp-level loidsMap is not touched.
         */
        void unlinkObjects() {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].unlinkObjects(Dwp.this);
                }
            }
            if (unplaced != null) {
                unplaced.unlinkObjects(Dwp.this);
            }
            loidsMap.clear();
            unplaced = null;
            dirty = false;
        }

        /**
         * Only dirty pages write; every element and the unplaced area are written even after one
         * fails.
         */
        boolean updateDbLinks() {
            boolean ok = true;
            if (dirty && elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    ok &= elements[j].updateDbLinks();
                }
            }
            if (dirty && unplaced != null) {
                ok &= unplaced.updateDbLinks();
            }
            return ok;
        }

        /**
         * Deleted links leave the page and are unlinked; dirty is set so the result is written on
         * the next save.
         */
        void currentToPublished() {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    elements[j].currentToPublished(loidsMap, Dwp.this);
                }
            }
            if (unplaced != null) {
                unplaced.currentToPublished(loidsMap, Dwp.this);
            }
            dirty = true;
        }

        /**
         * Searches the elements in sequence order, then unplaced; unplaced is searched only when
         * the page has elements.
         */
        public DwpLink getFirstFamilyMember(byte[] familyId) {
            if (elements != null) {
                for (int j = 0; j < elements.length; j++) {
                    DwpLink link;
                    if ((link = elements[j].getFirstFamilyMember(familyId)) != null) {
                        return link;
                    }
                }
                if (unplaced != null) {
                    return unplaced.getFirstFamilyMember(familyId);
                }
            }
            return null;
        }

        public long getReshuffleInterval() {
            return reshuffleInterval;
        }

        public int getOverflowCount() {
            return overflowCount;
        }

        public int getFixedPositions() {
            return fixedPositions;
        }

        public int getOrder() {
            return order;
        }

        /**
         * Lifts the limit of the last element only; earlier elements keep theirs.
         */
        public void clearMaxItems() {
            if (elements != null && elements.length > 0) {
                elements[elements.length - 1].maxItems = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Re-places auto-placed links during an outside pass. begin detaches every auto-placed link
     * from the Dwp and sorts them by loid; each place call finds the link for an object by binary
     * search and forces it into the named page and sequence; end unlinks every link that was not
     * placed again and reassigns positions if anything changed. The calls must come in that order,
     * since place and end read the list built by begin.
     */
    public class AutoPlacedVisitor {

        ArrayList links;
        /**
         * Orders by loid, with null loids first; sorting and binarySearch must use this same
         * comparator.
         */
        class RefComparator implements Comparator {

            public int compare(Object o1, Object o2) {
                DwpLink l1 = (DwpLink) o1;
                DwpLink l2 = (DwpLink) o2;
                if (l1.loid != null && l2.loid != null) {
                    return l1.loid.compareTo(l2.loid);
                }
                if (l2.loid != null) {
                    return -1;
                }
                if (l1.loid != null) {
                    return 1;
                }
                return 0;
            }

            public boolean equals(Object o) {
                return super.equals(o);
            }
        }
        RefComparator comparator = new RefComparator();
        /**
         * Reusable search key; only its loid is set before each lookup.
         */
        DwpLink dummyLink = new DwpLink();
        /**
         * Set when a link is placed or when end finds links to unlink; decides whether end assigns
         * positions.
         */
        boolean dirty;

        public void begin() {
            links = Dwp.this.removeAutoPlaced();
            Collections.sort(links, comparator);
        }

        /**
         * Objects with no loid, or not among the pending links, are ignored. A found link leaves
         * the pending list before placeLink forces it into the given sequence.
         */
        public void place(String partPageName, int sequence, EomDbObject obj) throws PermissionDenied, RepositoryError {
            int pos;
            if ((dummyLink.loid = obj.getLoid()) != null
                    && (pos = Collections.binarySearch(links, dummyLink, comparator)) >= 0) {
                //set as placed
                DwpLink link = (DwpLink) links.remove(pos);
                link.autoPlaced = true;
                link.setPartPage(partPageName);
                if (Dwp.this.placeLink(link, sequence)) {
                    dirty = true;
                }
            }
        }

        /**
         * Every link still pending was not re-placed during the pass and is unlinked.
         */
        public void end() {
            int n = links.size();
            dirty |= n > 0;
            for (int j = 0; j < n; j++) {
                DwpLink link = (DwpLink) links.get(j);
                Dwp.this.unlink(link);
            }
            if (dirty) {
                Dwp.this.assignPositions();
            }
        }
    }

    public interface PartPageElementVisitor {

        /**
         * method invoked for all part pages and for all elements (by sequence)
         * links - may be null if no links have been placed in the element
         */
        public void next(String partPageName, int sequence, DwpLink[] links);
    }

    /**
     * Sort order that setLinks relies on: live links before deleted ones; among live links, those
     * with current data first, then those naming a part page, grouped by page name in ascending
     * order; within a page, positioned links (position above 0) by ascending position before
     * unpositioned ones. Groups without a usable position are ordered newest first by
     * objInfo.modified. Each page's links thus form one contiguous run with its placed links
     * first, which is what PartPage.initLinks consumes.
     */
    static class LinksComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            DwpLink l1 = (DwpLink) o1;
            DwpLink l2 = (DwpLink) o2;

            if (l1.deleted && !l2.deleted) {
                return 1;
            }
            if (!l1.deleted && l2.deleted) {
                return -1;
            }

            if (l1.deleted && l2.deleted) {
                //from more recent to older
                return l2.objInfo.modified - l1.objInfo.modified;
            }

            //from links
            if (l1.current != null && l2.current == null) {
                return -1;
            }
            if (l1.current == null && l2.current != null) {
                return 1;
            }
            if (l1.current == null && l2.current == null) {
                //from more recent to older
                return l2.objInfo.modified - l1.objInfo.modified;
            }

            //part page
            if (l1.current.partPage != null && l2.current.partPage == null) {
                return -1;
            }
            if (l1.current.partPage == null && l2.current.partPage != null) {
                return 1;
            }
            if (l1.current.partPage == null && l2.current.partPage == null) {
                //from more recent to older
                return l2.objInfo.modified - l1.objInfo.modified;
            }
            // Plain string order of page names; it only has to keep each page's links together.
            int ppord = l1.current.partPage.compareTo(l2.current.partPage);
            if (ppord != 0) {
                return ppord;
            }

            //placed
            if (l1.current.position > 0 && l2.current.position <= 0) {
                return -1;
            }
            if (l1.current.position <= 0 && l2.current.position > 0) {
                return 1;
            }
            // Example: positions 3 and 7 give -4, so position 3 sorts first.
            if (l1.current.position > 0 && l2.current.position > 0) {
                return l1.current.position - l2.current.position;
            }

            //both are not placed
            //from more recent to older
            return l2.objInfo.modified - l1.objInfo.modified;
        }

        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    /**
     * SAX handler that builds the part pages from the container's XML. The whole parse runs inside
     * the constructor, and createPartPages runs when a root dwc or dwp element closes, so
     * constructing one replaces Dwp.partPages for such documents. Zone and element definitions
     * gather in Pair entries kept sorted by name, each with its elements sorted by sequence. Items
     * under partPageElement that are given by path are linked in the repository during the parse.
     */
    private class Deserialiser extends DefaultHandler {

        /**
         * Element depth: 0 at the root, raised after each start tag and lowered in endElement, so
         * the branches in startElement test the depth of the element being opened.
         */
        int st;
        /**
         * Next position for path items; restarts at 1 whenever a partPageElement names a different
         * part page.
         */
        int pos;

        /**
         * Settings of one parsed part page together with its PartPageElement list, kept until
         * createPartPages turns it into a PartPage.
         */
        class Pair {

            String name;
            boolean automatic;
            String templateName;
            long reshuffleInterval;
            int overflowCount;
            int fixedPositions;
            int order;

            ArrayList items;

            Pair(String name, ArrayList items) {
                this.name = name;
                this.items = items;
            }

            /**
             * The page becomes automatic if the zone said so or if any element is automatic; a
             * page without a template takes the first element template found.
             */
            void fillPartPage(PartPage pp) {
                pp.automatic = this.automatic;
                pp.templateName = this.templateName;
                pp.reshuffleInterval = this.reshuffleInterval;
                pp.overflowCount = this.overflowCount;
                pp.fixedPositions = this.fixedPositions;
                pp.order = this.order;
                int n1 = items.size();
                pp.elements = new PartPageElement[n1];
                for (int k = 0; k < n1; k++) {
                    pp.elements[k] = (PartPageElement) items.get(k);
                    pp.automatic |= !pp.elements[k].fillManual;
                    if (pp.elements[k].templateName != null && pp.templateName == null) {
                        pp.templateName = pp.elements[k].templateName;
                    }
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        ArrayList partPages = new ArrayList();
        String ppname;
        Pair currpair;
        PartPageElement ppe;
        /**
         * piPpPrev holds the previous partPageElement's page name so a change of page can be
         * detected; piPp and piPpe hold the current one's page and element name, the element name
         * defaulting to "1".
         */
        String piPpPrev;
        String piPp;
        String piPpe;

        /**
         * Returns the pair named name, inserting a new one at its sorted place when absent.
         * Example: with pairs [a, c], asking for b stops at c and inserts at index 1.
         */
        Pair getPartPage(String name) {
            //ordered insertion
            int n = partPages.size();
            int j;
            Pair pair;
            for (j = 0; j < n; j++) {
                pair = (Pair) partPages.get(j);
                int ord = pair.name.compareTo(name);
                if (ord == 0) {
                    return pair;
                } else if (ord > 0) {
                    break;
                }
            }
            partPages.add(j, pair = new Pair(name, new ArrayList()));
            return pair;
        }

        /**
         * Returns the element for name and sequence, creating the pair or element at its sorted
         * place when missing, and leaves currpair on the pair found so page-level attributes can
         * be stored on it. A repeated request for the last element returned is answered from ppe
         * when ppname matches; ppname is updated only when a new pair is created.
         */
        PartPageElement getPartPageElement(String name, int sequence) {
            if (ppname != null && ppe != null && ppname.equals(name) && ppe.sequence == sequence) {
                return ppe;
            }
            //ordered insertion
            int n = partPages.size();
            int j, j1;
            Pair pair;
            for (j = 0; j < n; j++) {
                pair = (Pair) partPages.get(j);
                int ord = pair.name.compareTo(name);
                if (ord == 0) {
                    currpair = pair; //used for attributes retrieving in existing part page element
                    ArrayList partPageElements = pair.items;
                    int n1 = partPageElements.size();
                    for (j1 = 0; j1 < n1; j1++) {
                        ppe = (PartPageElement) partPageElements.get(j1);
                        if (ppe.sequence > sequence) {
                            break;
                        } else if (ppe.sequence == sequence) {
                            return ppe;
                        }
                    }
                    partPageElements.add(j1, ppe = new PartPageElement(sequence));
                    return ppe;
                } else if (ord > 0) {
                    break;
                }
            }
            //otherwise not found
            ArrayList partPageElements = new ArrayList();
            partPageElements.add(ppe = new PartPageElement(sequence));
            partPages.add(j, currpair = new Pair(name, partPageElements));
            ppname = name;
            return ppe;
        }

        /**
         * Parses buf at once. The entity resolver is the one given, else a repository-backed
         * EomEntityResolver when db is set, else one that answers every entity with empty input,
         * together with features that stop the loading of external DTDs and general entities. The
         * container path as system ID lets relative references resolve against it.
         */
        private Deserialiser(byte[] buf, EntityResolver er) throws Exception {
            XMLReader xr = XMLReaderFactory.createXMLReader(SAX_PARSER_CLASS);
            xr.setContentHandler(this);
            if (er == null && db != null) {
                er = new EomEntityResolver(db);
            }
            if (er == null) {
                er = new EntityResolver() {

                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        return new InputSource(new ByteArrayInputStream(new byte[0]));
                    }
                };
                try {
                    // A failure to set these parser features is logged and parsing continues.
                    xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                } catch (Exception ex) {
                    log.error("DWP Deserialiser", ex);
                }
            }
            xr.setEntityResolver(er);
            xr.setErrorHandler(this);
            InputSource is = new InputSource(new ByteArrayInputStream(buf));
            if (path != null) {
                is.setSystemId(path);
            }
            xr.parse(is);
        }

        /**
         * Each start tag clears the character buffer; the branch taken depends on depth st and the
         * tag name, and st is raised at the end whichever branch ran.
         */
        public void startElement(String uri, String name, String qName, Attributes atts) {
            sb.setLength(0);
            // An item that gives objPath but no objLoid is linked at once: the object is linked to
            // the container, given the current page and the next sequential position, and written
            // with updateDb. Failures are logged per item and parsing goes on. Items given by
            // objLoid, or seen before a partPageElement with a page name, are not acted on here.
            if (st == 3 && qName.equals("item")) {
                String s;
                if (atts != null) {
                    if ((s = atts.getValue("objLoid")) == null
                            && (s = atts.getValue("objPath")) != null && piPp != null) {
                        try {
                            EomDbObject o = new EomDbObject(db, s, true);
                            _Object obj = o.getEomObject();
                            if (obj != null) {
                                DwpLink link = link(obj);
                                //no position given assume they are in order
                                long ts = System.currentTimeMillis();
                                link.setPosition(piPp, pos, ts);
                                ++pos;
                                link.updateDb();
                            }
                        } catch (Exception ex) {
                            log.error("placed path (\"" + s + "\"): " + ex);
                        }
                    }
                }
            } else if (st == 2 && qName.equals("partPageElement")) {
                // Starts a block of placed items for a part page; pos restarts at 1 unless the
                // page name equals the previous block's, so consecutive blocks for one page
                // continue the numbering.
                piPp = null;
                piPpe = null;
                if (atts != null) {
                    piPp = atts.getValue("partPageName");
                    piPpe = atts.getValue("elementName");
                }
                if (piPpe == null || piPpe.length() == 0) {
                    piPpe = "1";
                }
                if (piPp == null || piPpPrev == null || !piPp.equals(piPpPrev)) {
                    pos = 1;
                }
                piPpPrev = piPp;
            } else if (st == 1 && qName.equals("placedItems")) {
                //nothing to read here
            } else if (st == 1 && qName.equals("zone")) {
                // A zone tag sets the page's fill mode and template; a fillMode other than
                // automatic, in any case, makes the page manual, and a missing one leaves the flag
                // as it was.
                String zn = atts.getValue("name");
                String fillMode = atts.getValue("fillMode");
                String templateName = atts.getValue("templateName");
                if (zn != null) {
                    Pair pair = getPartPage(zn);
                    if (fillMode != null) {
                        pair.automatic = (fillMode.compareToIgnoreCase("automatic") == 0);
                    }
                    if (templateName != null && templateName.length() > 0) {
                        pair.templateName = templateName;
                    }
                }
            } else if (st > 1) {
                // partPage attributes
                String s;
                // Any element at depth 2 or more other than partPageElement at depth 2 and item at
                // depth 3 that names a part page defines or updates one element of it. A sequence
                // that is missing or not a number means 1; an order that does not parse is left
                // unchanged, and a maxItems that does not parse becomes unlimited. Elements
                // without partPageName are ignored.
                if ((s = atts.getValue("partPageName")) != null && s.length() > 0) {
                    String ppname = s;
                    int sequence = 1;
                    if ((s = atts.getValue("sequence")) != null && s.length() > 0) {
                        try {
                            sequence = Integer.parseInt(s);
                        } catch (Exception ex) {
                        }
                    }
                    PartPageElement ppe = getPartPageElement(ppname, sequence);
                    // reshuffleInterval is given in minutes and rounded to milliseconds, so 1.5
                    // becomes 90000; overflow and fixed are read only alongside it, and a value in
                    // these three that does not parse is not caught here.
                    if ((s = atts.getValue("reshuffleInterval")) != null) {
                        //minutes to milliseconds
                        currpair.reshuffleInterval = (long) (Float.parseFloat(s) * 60000 + 0.5);
                        if ((s = atts.getValue("overflow")) != null) {
                            currpair.overflowCount = Integer.parseInt(s);
                        }
                        if ((s = atts.getValue("fixed")) != null) {
                            currpair.fixedPositions = Integer.parseInt(s);
                        }
                    }
                    if ((s = atts.getValue("order")) != null && s.length() > 0) {
                        try {
                            currpair.order = Integer.parseInt(s);
                        } catch (Exception ex) {
                        }
                    }
                    if ((s = atts.getValue("fillMode")) != null && s.length() > 0) {
                        // Only the word manual, in any case, keeps an element manual; any other
                        // value given makes it automatic.
                        ppe.fillManual = (s.compareToIgnoreCase("manual") == 0);
                    }
                    if ((s = atts.getValue("templateName")) != null && s.length() > 0) {
                        ppe.templateName = s;
                    }
                    if ((s = atts.getValue("styleSheet")) != null && s.length() > 0) {
                        ppe.styleSheet = s;
                    }
                    if ((s = atts.getValue("maxItems")) != null && s.length() > 0) {
                        try {
                            ppe.maxItems = Integer.parseInt(s);
                        } catch (Exception ex) {
                            ppe.maxItems = Integer.MAX_VALUE;
                        }
                    }
                }
            } else if (st == 0 && (qName.equals("dwc") || qName.equals("dwp"))) {
                // Root attributes fill the Dwp's public template and output fields; an absent
                // attribute sets its field to null.
                pageTemplate = atts.getValue("pageTemplate");
                outputTemplate = atts.getValue("outputTemplate");
                outputPage = atts.getValue("outputPage");
            }
            ++st;
        }

        /**
         * Closing the root element is the signal to build the part pages; st returns to 0 only
         * there.
         */
        public void endElement(String uri, String name, String qName) {
            --st;
            if (st == 0 && (qName.equals("dwc") || qName.equals("dwp"))) {
                createPartPages();
            }
        }

        /**
         * Collects text into sb, which each start tag resets.
         */
        public void characters(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        /**
         * Warnings are logged only when debug logging is on and never stop the parse.
         */
        public void warning(SAXParseException ex) throws SAXException {
            if (log.isDebugEnabled()) {
                log.warn(ex + " line: " + ex.getLineNumber());
            }
        }

        /**
         * Recoverable errors are logged and parsing goes on.
         */
        public void error(SAXParseException ex) throws SAXException {
            log.error(ex + " line: " + ex.getLineNumber());
        }

        /**
         * Fatal errors are logged and rethrown, which ends the parse and makes the constructor,
         * and so loadContent, throw.
         */
        public void fatalError(SAXParseException ex) throws SAXException {
            log.fatal(ex + " line: " + ex.getLineNumber());
            throw ex;
        }

        /**
         * Lookup without insertion over the sorted pairs; stops early once names sort past name.
         */
        Pair getPair(String name) {
            int n = partPages.size();
            for (int j = 0; j < n; j++) {
                Pair pair = (Pair) partPages.get(j);
                int ord = pair.name.compareTo(name);
                if (ord == 0) {
                    return pair;
                } else if (ord > 0) {
                    break;
                }
            }
            return null;
        }

        /**
         * With a web type, the part pages are exactly its zones in zone order: a zone parsed from
         * the XML takes its parsed settings, and any other gets one element of sequence 1, limited
         * by the zone's max count when positive and unlimited otherwise. Parsed pages that are not
         * zones are dropped. Without a web type, every parsed page is used, in name order.
         */
        public void createPartPages() {
            if (webType != null) {
                //if type is defined create all the web zones
                //and fill only those parsed
                WebZoneType[] zones;
                if ((zones = webType.getZones()) != null) {
                    Dwp.this.partPages = new PartPage[zones.length];
                    for (int j = 0; j < zones.length; j++) {
                        PartPage pp;
                        Dwp.this.partPages[j] = pp = new PartPage(zones[j].getName());
                        Pair pair;
                        if ((pair = getPair(Dwp.this.partPages[j].name)) != null) {
                            pair.fillPartPage(pp);
                        } else {
                            pp.elements = new PartPageElement[1];
                            pp.elements[0] = new PartPageElement(1);
                            int maxi;
                            if ((maxi = zones[j].getMaxCount()) > 0) {
                                pp.elements[0].maxItems = maxi;
                            }
                        }
                    }
                }
            } else {
                //no web Type defined: use parsed partPages only
                if (webType == null) {
                    int n = partPages.size();
                    Dwp.this.partPages = new PartPage[n];
                    for (int j = 0; j < n; j++) {
                        Pair pair = (Pair) partPages.get(j);
                        pair.fillPartPage(Dwp.this.partPages[j] = new PartPage(pair.name));
                    }
                }
            }
        }
    }
    /**
     * Template and output settings read from the root element's attributes.
     */
    public String pageTemplate;
    public String outputTemplate;
    public String outputPage;
    /**
     * Repository file behind the container; set by open, load or create and needed by loadLinks,
     * link and the copy methods.
     */
    protected File container;
    public String path;
    public EomDb db;
    /**
     * Repository wrapper for the container, created from path when missing by open and
     * computeWebType.
     */
    protected EomDbObject eomDbObject;
    /**
     * Set by loadContent once the part pages are built.
     */
    public boolean contentLoaded;
    private WebType webType;
    private WebTypes webTypes;
    /**
     * In published mode loadLinks keeps only links whose publishedToCurrent call returns true, and
     * updateDbLinks and currentToPublished do nothing.
     */
    private boolean publishedMode;
    //MD Links handling
    private boolean processEmbargoLinks;
    /**
     * Together with processEmbargoLinks, decides whether embargoed links survive processEmbargoes.
     */
    private boolean keepEmbargoLinks;
    private XPath metadataContextNodeXPath; //XPath expression identifying metadata context element
    private XPath metadataPubStartXPath; //XPath expression identifying metadata publication start date attribute/element
    private XPath metadataPubEndXPath; //XPath expression identifying metadata publication end date attribute/element
    private long nextPublicationTime;

    public boolean getProcessEmbargoLinks() {
        return processEmbargoLinks;
    }

    public void setProcessEmbargoLinks(boolean processEmbargoLinks) {
        this.processEmbargoLinks = processEmbargoLinks;
    }

    public boolean getKeepEmbargoLinks() {
        return keepEmbargoLinks;
    }

    public void setKeepEmbargoLinks(boolean keepEmbargoLinks) {
        this.keepEmbargoLinks = keepEmbargoLinks;
    }

    public XPath getMetadataContextNodeXPath() {
        return metadataContextNodeXPath;
    }

    public void setMetadataContextNodeXPath(XPath metadataContextNodeXPath) {
        this.metadataContextNodeXPath = metadataContextNodeXPath;
    }

    public XPath getMetadataPubStartXPath() {
        return metadataPubStartXPath;
    }

    public void setMetadataPubStartXPath(XPath metadataPubStartXPath) {
        this.metadataPubStartXPath = metadataPubStartXPath;
    }

    public XPath getMetadataPubEndXPath() {
        return metadataPubEndXPath;
    }

    public void setMetadataPubEndXPath(XPath metadataPubEndXPath) {
        this.metadataPubEndXPath = metadataPubEndXPath;
    }

    public long getNextPublicationTime() {
        return nextPublicationTime;
    }

    public void setNextPublicationTime(long nextPublicationTime) {
        this.nextPublicationTime = nextPublicationTime;
    }
    /**
     * Relationship names: LINKS is the role on the container, one per linked object and named by
     * its serialised loid; LINKED is the role on the linked object.
     */
    static final String RT_WEB_CONTAINER_LINKS = "EOM::WebContainerLinks";
    static final String RT_WEB_CONTAINER_LINKED = "EOM::WebContainerLinked";
    static final String RN_WEB_CONTAINER_LINKED = "";
    static final Logger log = Logger.getLogger("dwp");
    /**
     * Trace logger for link dumps; kept at ERROR unless setTrace raises it.
     */
    static final Logger logtr = Logger.getLogger("dwp.tr");
    static {
        //default
        logtr.setLevel(Level.ERROR);
    }

    /**
     * Switches the trace logger between DEBUG and its default ERROR.
     */
    public static void setTrace(boolean trace) {
        if (trace) { //trace
            logtr.setLevel(Level.DEBUG);
        } else { //no trace
            logtr.setLevel(Level.ERROR);
        }
    }
    protected static final int T_PERF = 0;
    protected static final int TRACE_FLAGS = 0;
    /**
     * TRACE_FLAGS is 0, so TRACE_PERF is false.
     */
    protected static final boolean TRACE_PERF = (TRACE_FLAGS & (1 << T_PERF)) != 0;
    protected static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
    /**
     * Page name given to orphans; setLinks keeps a non-candidate link with a loid in the orphans
     * area only when its page is this marker.
     */
    static final String EXPIRED = "_Expired";
    /**
     * Ordered candidate links; candidatesMap indexes the same links by object name for
     * placeCandidate.
     */
    private ArrayList candidates;
    private HashMap candidatesMap;
    /**
     * Loid index of links outside part pages, that is candidates and orphans; part pages keep
     * their own maps.
     */
    private HashMap loidsMap;
    private PartPage[] partPages;
    /**
     * Sequence-0 element for links that are neither placed nor candidates; null until needed.
     */
    private PartPageElement orphans;
    /**
     * When true, setLinks also unlinks the duplicates it finds while loading instead of only
     * leaving them out of memory.
     */
    private boolean setLinksWithClean;

    public Dwp() {
    }

    public Dwp(WebTypes webTypes) {
        this.webTypes = webTypes;
    }

    /**
     * Opens the container immediately; path is taken from obj when obj is given.
     */
    public Dwp(EomDb db,
            EomDbObject obj,
            WebTypes webTypes) throws
            PermissionDenied,
            RepositoryError,
            ObjectNotFound,
            InvalidPath {
        this.db = db;
        eomDbObject = obj;
        if (eomDbObject != null) {
            path = eomDbObject.getPath();
        }
        this.webTypes = webTypes;
        open();
    }

    /**
     * Takes an already available container and wraps it; open is not called.
     */
    public Dwp(final EomDb db,
            final String path,
            final File container,
            WebTypes webTypes) {
        this.db = db;
        this.path = path;
        this.container = container;
        this.webTypes = webTypes;
        this.eomDbObject = new EomDbObject(db, container);
    }

    /**
     * Must be set before loadLinks for its filtering to apply.
     */
    public void setPublishedMode(boolean published) {
        publishedMode = published;
    }

    public boolean getPublishedMode() {
        return publishedMode;
    }

    public void setWebType(WebType webType) {
        this.webType = webType;
    }

    public WebType getWebType() {
        return this.webType;
    }

    /**
     * Resolves the web type from the container's metadata only while none is set, so a found type
     * is kept; a lookup that finds none is tried again on the next call.
     */
    public void computeWebType() throws
            PermissionDenied,
            ObjectNotFound,
            RepositoryError,
            InvalidPath {
        if (webTypes != null && webType == null) {
            if (eomDbObject == null) {
                eomDbObject = new EomDbObject(db, path, true);
            }
            setWebType(webTypes.getTypeUsingMetadata(eomDbObject.getAttributes()));
            if (webType == null && log.isDebugEnabled()) {
                log.debug("no web type for: " + path);
            }
        }
    }

    public File getFile() {
        return container;
    }

    /**
     * Convenience form in which any failure is logged and reported as false.
     */
    public boolean create(EomDb db,
            String path) {
        try {
            create(db, path, null);
            return true;
        } catch (Exception ex) {
            log.error("create: " + ex);
            return false;
        }
    }

    /**
     * Stores db and path, then creates the container with the optional type.
     */
    public void create(final EomDb db,
            final String path,
            final String objectType) throws Exception {
        this.db = db;
        this.path = path;
        create(objectType);
    }

    public boolean open(final EomDb db,
            final String path) throws
            PermissionDenied,
            ObjectNotFound,
            RepositoryError,
            InvalidPath {
        this.db = db;
        this.path = path;
        return open();
    }

    /**
     * Returns true only when the object exists and narrows to a file; a narrowing failure is
     * logged and gives false, while exceptions from the object lookup are not caught here.
     */
    public boolean open() throws
            PermissionDenied,
            ObjectNotFound,
            RepositoryError,
            InvalidPath {
        if (eomDbObject == null) {
            this.eomDbObject = new EomDbObject(db, path, true);
        }
        _Object obj = eomDbObject.getEomObject();
        if (obj != null) {
            try {
                container = FileHelper.narrow(obj);
                return container != null;
            } catch (Exception ex) {
                log.fatal("dwp \"" + path + "\" open" + ex);
                return false;
            }
        } else {
            log.error("dwp \"" + path + "\": not found");
            return false;
        }
    }

    /**
     * Reads the container's content first, then loads layout and links from it.
     */
    public boolean load(final EomDb db,
            final String path) throws
            PermissionDenied,
            ObjectNotFound,
            RepositoryError,
            InvalidPath {
        EomDbObject o = this.eomDbObject = new EomDbObject(db, path, true);
        return load(db, o, path, o.readContent());
    }

    public boolean load(byte[] buf,
            boolean withLinks) throws Exception {
        return load(buf, withLinks, (EntityResolver) null);
    }

    /**
     * With no buffer, the stored content is read only when there is no web type or the path names
     * a .dwc or .dwp file; otherwise loadContent builds the layout from the web type. Links are
     * reloaded only when withLinks is set.
     */
    public boolean load(byte[] buf,
            boolean withLinks,
            EntityResolver entityResolver) throws Exception {
        if (buf == null && (webType == null || isDwpDwc(this.path))) {
            buf = this.container.read(0, this.container.get_size());
        }
        return loadContent(buf, entityResolver) && (!withLinks || this.reloadLinks());
    }

    public boolean load(boolean withLinks) throws Exception {
        return load(null, withLinks);
    }

    /**
     * Both layout and links must load for true; every failure, exceptions included, is logged and
     * gives false.
     */
    public boolean load(final EomDb db,
            final EomDbObject o,
            final String path,
            final byte[] buf) {
        this.db = db;
        this.path = path;
        _Object obj = o.getEomObject();
        if (obj != null) {
            try {
                container = FileHelper.narrow(obj);
                if (loadContent(buf) && reloadLinks()) {
                    return true;
                } else {
                    log.fatal("dwp \"" + path + "\": load error");
                    return false;
                }
            } catch (Exception ex) {
                log.fatal("dwp \"" + path + "\": ", ex);
                return false;
            }
        } else {
            log.error("dwp \"" + path + "\": not found");
            return false;
        }
    }

    /**
     * Stabilisce se sia possibile determinare il tipo di web container dal path
     * @param path Utilizzato a tal proposito
     * @return TRUE se il path e' per un elemento DWC o DWP, FALSE altrimenti
     */
    private static boolean isDwpDwc(final String path) {

        if (path != null) {
            int j;
            // Example: "a/b.dwp" has its last dot four characters from the end and passes; ".dwp"
            // fails because the dot is at index 0, and "b.dwpx" fails on length.
            if ((j = path.lastIndexOf('.')) > 0 && j + 4 == path.length()) {
                String ext = path.substring(j + 1, j + 4);
                if (ext.compareToIgnoreCase("dwc") == 0
                        || ext.compareToIgnoreCase("dwp") == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean loadContent(byte[] buf) throws Exception {
        return loadContent(buf, null);
    }

    /**
     * A non-empty buffer is parsed unless a web type exists and the path is not a .dwc or .dwp
     * file, in which case the web type wins and the buffer is ignored. Empty or null content
     * always comes from the web type. Returns true whenever no exception is thrown.
     */
    public boolean loadContent(byte[] buf, EntityResolver er) throws Exception {
        if (buf != null && buf.length > 0) {
            computeWebType();
            if (webType != null && (path == null || !isDwpDwc(path))) {
                loadContentFromWebType();
            } else //parse the stored content
            {
                new Deserialiser(buf, er);
            }
        } else {
            //empty content: initialise from the web type
            computeWebType();
            loadContentFromWebType();
        }
        contentLoaded = true;
        return true;
    }

    /**
     * One part page per zone, each with a single element of sequence 1 limited to the zone's max
     * count when positive; with no web type or no zones the result is an empty array, not null.
     */
    public void loadContentFromWebType() {

        WebZoneType[] zones;
        if (webType != null) {
            if ((zones = webType.getZones()) != null) {
                partPages = new PartPage[zones.length];
                for (int j = 0; j < zones.length; j++) {
                    PartPage pp;
                    partPages[j] = pp = new PartPage(zones[j].getName());
                    pp.elements = new PartPageElement[1];
                    pp.elements[0] = new PartPageElement(1);
                    int maxi;
                    if ((maxi = zones[j].getMaxCount()) > 0) {
                        pp.elements[0].maxItems = maxi;
                    }
                }
            } else {
                partPages = new PartPage[0];
            }
        } else {
            //no web type: no part pages
            partPages = new PartPage[0];
        }
    }

    /**
     * Duplicates every link of sourceobj onto destobj. The roles are listed and their contents
     * read in one batch, indexed like the roles; for each, a role with the same name is obtained
     * on the destination, given the content when non-empty, and linked to the same related role. A
     * failure on one link is logged and the rest are still copied.
     */
    public static void copyLinks(_Object sourceobj, _Object destobj, EomDb db) throws Exception {
        RelationshipAdmin ra = db.getRelationshipAdmin();
        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
        ra.list_ex(sourceobj, RT_WEB_CONTAINER_LINKS, "*", 0, h, ith);
        if (h.value != null && h.value.length > 0) {
            ObjectRoleExItem[] items = h.value;
            FormatLinkRole[] flr = new FormatLinkRole[h.value.length];
            for (int j = 0; j < items.length; j++) {
                flr[j] = FormatLinkRoleHelper.narrow(
                        items[j].source_role_item.reference);
            }
            ContentItem[] ci = db.getFileSystemAdmin().read_contents((ReadFormat[]) flr);
            for (int j = 0; j < items.length; j++) {
                try {
                    FormatLinkRole tr = FormatLinkRoleHelper.narrow(
                            destobj.obtain_role(
                            RT_WEB_CONTAINER_LINKS,
                            items[j].source_role_item.name));
                    if (ci[j].content != null && ci[j].content.length > 0) {
                        tr.write_all(ci[j].content);
                    }
                    tr.link(RelationshipRoleHelper.narrow(items[j].role_item.reference));
                } catch (Exception exx) {
                    log.error("copyLink: ", exx);
                }
            }
        }
    }

    /**
     * Makes the container at myPath a copy of sourcePath. An existing container keeps its own
     * content and, unless appendLinks is set, first loses all its link roles; a missing one is
     * created and takes content, metadata and system metadata from the source. The source's links
     * are then copied, and layout and links are reloaded from the resulting content. A source that
     * is not found skips both copies but still reloads.
     */
    public boolean copyFrom(EomDb db, String myPath, String sourcePath, boolean appendLinks) throws Exception {
        this.db = db;
        this.path = myPath;
        boolean created = false;
        byte buf[] = null;
        RelationshipAdmin ra = db.getRelationshipAdmin();
        if (open()) {
            EomDbObject o = eomDbObject;
            buf = o.readContent();
            if (!appendLinks) {
                try {
                    ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
                    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
                    ra.list_ex(container, RT_WEB_CONTAINER_LINKS, "*", 0, h, ith);
                    if (h.value != null) {
                        ObjectRoleExItem[] items = h.value;
                        for (int j = 0; j < items.length; j++) {
                            try {
                                RelationshipRole r =
                                        RelationshipRoleHelper.narrow(items[j].source_role_item.reference);
                                r.unlink_all();
                                r.destroy();
                            } catch (Exception exx) {
                                log.error("unlink_all: ", exx);
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.fatal("list links of \"" + path + ex);
                }
                log.info("dwp \"" + path + "\" old links removed");
            }
        } else {
            try {
                create((String) null);
                created = true;
            } catch (Exception ex) {
                log.fatal("dwp \"" + path + "\" cannot be created: " + ex);
                return false;
            }
        }

        EomDbObject o = new EomDbObject(db, sourcePath, true);
        _Object obj = o.getEomObject();
        if (obj != null) {
            if (created) {
                // newly created container: content and metadata come from sourcePath
                buf = o.readContent();
                try {
                    File f = container;
                    // The size is set to the source length before the content is written, and the
                    // lock is released after.
                    f.lock();
                    f.set_size(buf.length);
                    if (buf.length > 0) {
                        EomDb.write(f, 0, buf);
                    }
                    f.unlock();
                    log.info("dwp \"" + path + "\": content set from \"" + sourcePath + "\": ");
                    f.set_attributes(obj.get_attributes());
                    log.info("dwp \"" + path + "\": metadata set from \"" + sourcePath + "\": ");
                    f.set_system_attributes(obj.get_system_attributes());
                    log.info("dwp \"" + path + "\": system metadata set from \"" + sourcePath + "\": ");
                    eomDbObject = new EomDbObject(this.db, f);
                } catch (Exception ex) {
                    log.fatal("copy (content, metadata, system metadata) of \"" + path + "\" from \"" + sourcePath + "\": " + ex);
                    return false;
                }
            }
            //copy links
            try {
                copyLinks(obj, container, db);
            } catch (Exception ex) {
                log.fatal("copy links of \"" + path + "\" from \"" + sourcePath + "\": " + ex);
                return false;
            }
        }
        if (appendLinks) {
            log.info("dwp \"" + path + "\" links added from \"" + sourcePath + "\": ");
        } else {
            log.info("dwp \"" + path + "\" links set from \"" + sourcePath + "\": ");
        }
        //the web type is computed again in case the metadata of the container changed
        computeWebType();
        // loadContent and reloadLinks must both succeed; with a web type and a path that is not
        // .dwc or .dwp, the content buffer is not used.
        if (loadContent(buf) && reloadLinks()) {
            return true;
        }
        log.fatal("copy \"" + path + "\" from \"" + sourcePath + "\" failed");
        return false;
    }

    /**
     * Copy content, metadata, system metadata and web links
     * @param sourceDwp source object
     * @return true on success
     */
    public boolean copyFrom(final EomDbObject sourceDwp) throws PermissionDenied, RepositoryError {

        // Copies content, metadata and links into a container that is already set, as by open or
        // load, without reloading this object's in-memory state.
        _Object obj = sourceDwp.getEomObject();
        if (obj != null) {
            byte[] buf = sourceDwp.readContent();
            try {
                File f = container;
                f.lock();
                f.set_size(buf.length);
                if (buf.length > 0) {
                    EomDb.write(f, 0, buf);
                }
                f.unlock();
                log.info("dwp \"" + this.path + "\": content set from \"" + sourceDwp.getPath() + "\": ");
                f.set_attributes(obj.get_attributes());
                log.info("dwp \"" + this.path + "\": metadata set from \"" + sourceDwp.getPath() + "\": ");
                f.set_system_attributes(obj.get_system_attributes());
                log.info("dwp \"" + this.path + "\": system metadata set from \"" + sourceDwp.getPath() + "\": ");
            } catch (Exception ex) {
                log.fatal("copy (content, metadata, system metadata) of \"" + this.path + "\" from \"" + sourceDwp.getPath() + "\": " + ex);
                return false;
            }

            //copy links
            try {
                Dwp.copyLinks(obj, this.container, this.db);
            } catch (Exception ex) {
                log.fatal("copy links of \"" + this.path + "\" from \"" + sourceDwp.getPath() + "\": " + ex);
                return false;
            }

            log.info("dwp \"" + this.path + "\" links set from \"" + sourceDwp.getPath() + "\": ");

        } else {
            log.error("invalid source obj");
            return false;
        }

        return true;
    }

    /**
     * Returns the objects at the other end of the container's link roles, or null when there is no
     * container, listing fails or no items come back.
     */
    public _Object[] loadObjRefs() {
        if (container != null) {
            try {
                RelationshipAdmin ra = db.getRelationshipAdmin();
                ObjectRoleItemsHolder h = new ObjectRoleItemsHolder();
                ObjectRoleItemIteratorHolder ith =
                        new ObjectRoleItemIteratorHolder();
                ra.list(container, RT_WEB_CONTAINER_LINKS, "*", 0, h, ith);
                if (h.value != null) {
                    ObjectRoleItem[] items = h.value;
                    _Object[] links = new _Object[items.length];
                    for (int j = 0; j < items.length; j++) {
                        links[j] = items[j].object_item.reference;
                    }
                    return links;
                }
            } catch (Exception ex) {
                log.fatal("loadObjRefs: " + ex);
                return null;
            }
        } else {
            log.error("loadObjRes: null reference");
            return null;
        }

        return null;
    }

    /**
     * The type travels as a query on the path. Example: path /a/b.dwp with type T creates
     * /a/b.dwp?type=T.
     */
    void create(String objectType) throws Exception {
        //create with given object type attribute
        StringBuffer sb = new StringBuffer();
        sb.append(path);
        if (objectType != null) {
            sb.append("?type=");
            sb.append(objectType);
        }
        this.container = FileHelper.narrow(db.getFileSystemAdmin().
                create_object_with_uri(sb.toString()));
    }

    /**
     * Reads every link role of the container with its XML content and builds a DwpLink for each,
     * sharing one SAX reader. Listing is retried on RepositoryError up to three times with a
     * one-second pause; the third failure, like any other exception, is logged with the container
     * loid and rethrown. In published mode only links whose publishedToCurrent call returns true
     * are kept, and the array is trimmed to them.
     */
    public DwpLink[] loadLinks() throws Exception {
        if (container != null) {
            try {
                RelationshipAdmin ra = db.getRelationshipAdmin();
                ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
                ObjectRoleExItemIteratorHolder ith =
                        new ObjectRoleExItemIteratorHolder();
                for (int j = 0; j < 3; j++) {
                    try {
                        ra.list_ex(container, RT_WEB_CONTAINER_LINKS,
                                "*", 0, h, ith);
                        break;
                    } catch (RepositoryError ex) {
                        if (j < 2) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Load links (DWX loid: ");
                            sb.append(EomDb.serialiseLoid(
                                    new IOR(container).getEomObjectId().getLoid()));
                            sb.append("): ");
                            sb.append(EomDb.getError(ex));
                            log.error(sb.toString(), ex);
                            Thread.sleep(1000);
                            log.debug("retry");
                        } else {
                            throw ex;
                        }
                    }
                }

                FormatLinkRole[] flr = null;
                ContentItem[] ci = null;

                //contents are read only when there are links
                if (h.value != null && h.value.length > 0) {
                    flr = new FormatLinkRole[h.value.length];
                    for (int j = 0; j < flr.length; j++) {
                        // unchecked_narrow skips the remote type check, so these references are
                        // cast without a round trip to the repository.
                        flr[j] = FormatLinkRoleHelper.unchecked_narrow(
                                h.value[j].source_role_item.reference);
                    }
                    ci = db.getFileSystemAdmin().read_contents((ReadFormat[]) flr);
                }

                ObjectRoleExItem[] items = h.value;
                DwpLink[] links = null;
                StringBuffer sb = null;
                if (logtr.isDebugEnabled()) {
                    sb = new StringBuffer();
                    sb.append("links's original XML content (before sort)\ncount: "
                            + items.length + "\n");
                }
                if (items.length > 0) {
                    XMLReader xr = XMLReaderFactory.createXMLReader(SAX_PARSER_CLASS);
                    links = new DwpLink[items.length];
                    int k = 0;
                    for (int j = 0; j < items.length; j++) {
                        DwpLink link = new DwpLink(this,
                                flr[j],
                                ci[j].content,
                                items[j].object_item.reference,
                                items[j].object_item.info,
                                xr);
                        if (!publishedMode || link.publishedToCurrent()) {
                            links[k++] = link;
                        }
                        if (logtr.isDebugEnabled()) {
                            sb.append("\nobject: ");
                            sb.append(link.getPath());
                            sb.append("\n\n");
                            // Contents are decoded as ISO-8859-1 only for the trace dump.
                            sb.append(new String(ci[j].content, "ISO-8859-1"));
                            sb.append("\n");
                        }
                    }
                    if (k < items.length) {
                        DwpLink[] tlinks = new DwpLink[k];
                        System.arraycopy(links, 0, tlinks, 0, k);
                        links = tlinks;
                    }
                } else {
                    links = new DwpLink[0];
                }
                if (logtr.isDebugEnabled()) {
                    logtr.debug(sb.toString());
                }
                return links;
            } catch (Exception ex) {
                StringBuffer sb = new StringBuffer();
                sb.append("Load links (DWX loid: ");
                sb.append(EomDb.serialiseLoid(
                        new IOR(container).getEomObjectId().getLoid()));
                sb.append("): ");
                sb.append(EomDb.getError(ex));
                log.error(sb.toString(), ex);
                throw ex;
            }
        } else {
            log.error("dwp container: null reference");
            throw new Exception("dwp container: null reference");
        }
    }

    public boolean reloadLinks() throws Exception {
        return setLinks(loadLinks());
    }

    /**
     * Rebuilds all in-memory link state from links. Part pages are emptied, candidates, orphans
     * and loidsMap restarted, embargoes optionally filtered, and the links sorted so each page's
     * links form one run. Candidates are collected first, then each page consumes its run through
     * initLinks, and every leftover becomes an orphan. Unplaced overflow then moves to candidates,
     * and orphans that are not expired become candidates too. Dirty flags are cleared at the end,
     * so loading alone is not saved.
     */
    public boolean setLinks(DwpLink[] links) {
        if (partPages != null) {
            //clear all, not needing resize
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].clearLinks();
            }
        }
        //clear orphans, candidates and loidsMap
        orphans = null;
        loidsMap = null;
        candidates = new ArrayList();
        candidatesMap = new HashMap();
        loidsMap = new HashMap();
        HashMap embargoed = new HashMap();
        // Embargo filtering runs before sorting, so dropped links never reach a page.
        if (links != null && processEmbargoLinks) {
            links = processEmbargoes(links);
        }
        if (links != null && links.length > 0) {
            // LinksComparator puts live links with a part page first, grouped by page and ordered
            // by position, which the consumption loop below depends on.
            Arrays.sort(links, new LinksComparator());
            if (logtr.isDebugEnabled()) {
                debugShowLinks(links, "links afer sort:");
            }
            int pos;
            //first fill candidates
            for (int j = 0; j < links.length; j++) {
                // Candidates keep their sorted order; a repeated object name leaves the later link
                // in candidatesMap.
                if (links[j].candidate && links[j].loid != null) {
                    candidates.add(links[j]);
                    if (candidatesMap.put(links[j].objInfo.name, links[j]) != null
                            && logtr.isDebugEnabled()) {
                        Dwp.log.debug("dwp: duplicated candidate name: " + links[j].objInfo.name);
                    }
                }
            }
            //init partPages content
            pos = 0;
            // Each pass hands the run starting at pos to its page. A link naming an unknown page
            // is skipped one at a time; the loop stops at the first link with no page or current
            // data.
            while (pos < links.length) {
                if (links[pos].current != null && links[pos].current.partPage != null) {
                    PartPage pp = getPartPage(links[pos].current.partPage);
                    if (pp == null) {
                        ++pos;
                        continue;
                    }
                    int npos = pp.initLinks(links, pos);
                    if (npos > pos) {
                        pos = npos;
                        continue;
                    }
                }
                //we arrive here if part page not defined or anyway
                //we are in candidates or orphans zone
                break;
            }
            //now remaining links are already in orphans:
            //verify if they are orphans or candidates
            for (int j = 0; j < links.length; j++) {
                // Slots still non-null were not consumed; a link whose loid a part page already
                // holds is a duplicate and is skipped.
                if (links[j] != null) {
                    if (isInPartPages(links[j])) {
                        if (setLinksWithClean) {
                            unlink(links[j]);
                        }
                        continue;
                    }
                    // When two leftovers share a loid, the earlier one leaves the orphans area and
                    // the later one is kept.
                    if (links[j].loid != null) {
                        DwpLink old = (DwpLink) loidsMap.put(links[j].loid, links[j]);

                        if (old != null) {
                            // we found two paths pointing to the same object

                            log.warn("duplicated link for \"" + old.getPath() + "\"");
                            orphans.removeLink(old);

                            if (setLinksWithClean) {
                                unlink(old);
                                log.warn(" previous link removed");
                            }

                        }

                    }
                    if (orphans == null) {
                        orphans = new PartPageElement(0);
                    }
                    orphans.appendLink(links[j], true);
                }
            }
        }

        if (partPages != null) {
            //check unplaced
            for (int j = 0; j < partPages.length; j++) {
                DwpLink ov[] = partPages[j].getOverflow();
                if (ov != null) {
                    for (int k = 0; k < ov.length; k++) {
                        // Overflow links become candidates unless they already are, have no loid,
                        // or are already indexed in loidsMap; either way the unplaced area is then
                        // cleared.
                        if (!ov[k].candidate
                                && ov[k].loid != null
                                && loidsMap.get(ov[k].loid) == null) {
                            toCandidates(ov[k], null, false);
                        }
                    }
                    partPages[j].clearOverflow();
                }
            }
        }
        if (orphans != null && orphans.placedObjects != null && orphans.placedObjects.size() > 0) {
            links = (DwpLink[]) orphans.placedObjects.toArray(new DwpLink[orphans.placedObjects.size()]);
            for (int j = 0; j < links.length; j++) {
                DwpLink link = links[j];
                boolean remove = false;
                // A link with a loid that is already a candidate is only removed from orphans; one
                // that is neither a candidate nor expired becomes a candidate. Links without a
                // loid, and expired ones, stay orphans.
                if (link.loid != null
                        && !(remove = link.candidate)
                        && (link.current == null
                        || link.current.partPage == null
                        || !link.current.partPage.equals(EXPIRED))) {
                    remove = true;
                    toCandidates(link, null, false);
                }
                if (remove) {
                    orphans.removeLink(link);
                }
            }
        }
        if (logtr.isDebugEnabled()) {
            debugShow("links after initial placement:");
        }
        // Loading should not count as a change, so no page is left dirty.
        resetDirty();
        return true;
    }

    /**
     * Without any publication XPath the links pass through unchanged. Otherwise each link
     * evaluates its embargo with one shared DOM parser; embargoed links are dropped unless
     * keepEmbargoLinks is set, and null entries are dropped.
     */
    private DwpLink[] processEmbargoes(DwpLink[] links) {
        if (metadataPubStartXPath == null && metadataPubEndXPath == null) {
            return links;
        }

        DOMParser parser = new DOMParser();
        List<DwpLink> dwlist = new ArrayList();

        for (DwpLink link : links) {
            if (link != null) {
                link.processEmbargo(this, parser);

                if (!link.getLinkedObjectIsEmbargoed() || keepEmbargoLinks) {
                    dwlist.add(link);
                }

            }
        }
        return dwlist.toArray(new DwpLink[dwlist.size()]);
    }

    /**
     * Null when there are no candidates, never an empty array.
     */
    public DwpLink[] getCandidates() {
        if (candidates != null && candidates.size() > 0) {
            return (DwpLink[]) candidates.toArray(new DwpLink[candidates.size()]);
        } else {
            return null;
        }
    }

    /**
     * The public forms detach the link from wherever it is held before moving it.
     */
    public void toCandidates(DwpLink link) {
        toCandidates(link, null, true);
    }

    public void toCandidates(DwpLink[] links) {
        if (links != null) {
            for (int j = 0; j < links.length; j++) {
                toCandidates(links[j], null, true);
            }
        }
    }

    public void toCandidatesBefore(DwpLink link, DwpLink ref) {
        toCandidates(link, ref, true);
    }

    public void toCandidatesBefore(DwpLink[] links, DwpLink ref) {
        if (links != null) {
            for (int j = 0; j < links.length; j++) {
                toCandidates(links[j], ref, true);
            }
        }
    }

    /**
     * Null when the orphans area is empty.
     */
    public DwpLink[] getOrphans() {
        if (orphans != null && orphans.placedObjects != null && orphans.placedObjects.size() > 0) {
            return (DwpLink[]) orphans.placedObjects.toArray(new DwpLink[orphans.placedObjects.size()]);
        } else {
            return null;
        }
    }

    public void toOrphans(DwpLink link) {
        toOrphans(link, null, true);
    }

    public void toOrphans(DwpLink[] links) {
        if (links != null) {
            for (int j = 0; j < links.length; j++) {
                toOrphans(links[j], null, true);
            }
        }
    }

    public void toOrphansBefore(DwpLink link, DwpLink ref) {
        toOrphans(link, ref, true);
    }

    public void toOrphansBefore(DwpLink[] links, DwpLink ref) {
        if (links != null) {
            for (int j = 0; j < links.length; j++) {
                toOrphans(links[j], ref, true);
            }
        }
    }

    /**
     * Unlinks every orphan and drops the area; their loidsMap entries are not removed here.
     */
    public void unlinkOrphans() {
        if (orphans != null) {
            orphans.unlinkObjects(this);
        }
        orphans = null;
    }

    /**
     * With removeFirst the link is detached through removeLink and a source page with more than
     * one element is repacked. It is then registered by loid, inserted before ref (matched by
     * identity) or appended, indexed by object name, and stripped of page and position.
     */
    protected void toCandidates(DwpLink link, DwpLink ref, boolean removeFirst) {
        if (link != null) {
            if (removeFirst) {
                //removeLink also removes from loidsMap
                PartPage sourcepp = getPartPage(link);
                removeLink(link);
                if (sourcepp != null && sourcepp.elements != null && sourcepp.elements.length > 1) {
                    sourcepp.pack();
                }
            }
            if (candidates == null) {
                candidates = new ArrayList();
                candidatesMap = new HashMap();
            }
            if (link.loid != null) {
                loidsMap.put(link.loid, link);
            }
            boolean inserted = false;
            if (ref != null) {
                int n = candidates.size();
                for (int j = 0; j < n; j++) {
                    DwpLink l = (DwpLink) candidates.get(j);
                    if (l == ref) {
                        candidates.add(j, link);
                        inserted = true;
                        break;
                    }
                }
            }
            if (!inserted) {
                candidates.add(link);
            }
            if (link.objInfo != null) {
                candidatesMap.put(link.objInfo.name, link);
            }
            link.setCandidate(true);
            link.setPartPage(null);
            link.resetPosition();
        }
    }

    /**
     * Same detach step as toCandidates; the link then goes before ref when ref is among the
     * orphans, else at the end, and gets the EXPIRED page so setLinks keeps it an orphan on the
     * next load.
     */
    protected void toOrphans(DwpLink link, DwpLink ref, boolean removeFirst) {
        if (removeFirst) {
            //removeLink also removes from loidsMap
            PartPage sourcepp = getPartPage(link);
            removeLink(link);
            if (sourcepp != null && sourcepp.elements != null && sourcepp.elements.length > 1) {
                sourcepp.pack();
            }
        }
        if (orphans == null) {
            orphans = new PartPageElement(0);
            if (loidsMap == null) {
                loidsMap = new HashMap();
            }
        }
        if (link.loid != null) {
            loidsMap.put(link.loid, link);
        }
        if (ref != null) {
            //if not inserted before ref
            //add the DwpLink at the end
            if (!orphans.insertBefore(link, ref)) {
                orphans.appendLink(link, true);
            }
        } else {
            orphans.appendLink(link, true);
        }
        link.setCandidate(false);
        link.setPartPage(EXPIRED);
        link.resetPosition();
    }

    /**
     * Puts the link into the page named in its own current data, forced into sequence; any
     * exception, such as missing current data, gives false.
     */
    private boolean placeLink(DwpLink link, int sequence) {
        try {
            PartPage pp = getPartPage(link.current.partPage);
            if (pp != null) {
                return pp.appendLink(link, sequence, true);
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Place a candidate link into a partpage
     * @param name
     * @param partPageName
     * @param sequence
     * @return true if successfully place candidate
     */
    public boolean placeCandidate(String name, String partPageName, int sequence) {
        return placeCandidate(name, partPageName, sequence, null);
    }

    /**
     * If it is possible to place link to partpage, removes it from candidates
     * @param name
     * @param partPageName
     * @param sequence
     * @param itemTemplate
     * @return true if successfully place candidate
     */
    public boolean placeCandidate(String name,
                                  String partPageName,
                                  int sequence,
                                  String itemTemplate) {
        // The candidate is found by object name and detached before the forced append. On success
        // its candidate flag is cleared; on failure it goes back to the end of candidates rather
        // than to its old place. The template is applied in both cases.
        DwpLink link;
        if (candidates != null
                && (link = (DwpLink) candidatesMap.get(name)) != null) {
            PartPage pp = getPartPage(partPageName);
            if (pp != null) {
                removeLink(link);
                if (pp.appendLink(link, sequence, true)) {
                    link.candidate = false;
                    if (itemTemplate != null && itemTemplate.length() > 0) {
                        link.setTemplateName(itemTemplate);
                    }
                    return true;
                } else {
                    //not placed: back to candidates
                    candidates.add(link);
                    candidatesMap.put(link.objInfo.name, link);
                    if (itemTemplate != null && itemTemplate.length() > 0) {
                        link.setTemplateName(itemTemplate);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Place link to partpage
     * @param name
     * @param partPageName
     * @param sequence
     * @return true if successfully place object
     */
    public boolean placeObject(final String name,
                               final String partPageName,
                               final int sequence) throws
                PermissionDenied,
                ObjectNotFound,
                RepositoryError,
                InvalidPath {
        return placeObject(new EomDbObject(db, name, true), partPageName, sequence);
    }

    /**
     * Place link to partpage
     * @param loid
     * @param partPageName
     * @param sequence
     * @return true if successfully place object
     */
    public boolean placeObjectByLoid(String loid,
                                     String partPageName,
                                     int sequence) throws
                PermissionDenied,
                ObjectNotFound,
                RepositoryError {
        // The loid string is turned back into its byte form for the lookup.
        byte[] la = EomDb.deserialiseLoid(loid);
        return placeObject(new EomDbObject(db, la), partPageName, sequence);
    }

   /**
     * Place link to partpage
     * @param o
     * @param partPageName
     * @param sequence
     * @return true if successfully place object
     */
    public boolean placeObject(final EomDbObject o, 
                               final String partPageName, 
                               final int sequence) throws PermissionDenied, RepositoryError {
        return placeObject(o, partPageName, sequence, null);
    }

    /**
     * If it is possible to place link to partpage then set itemTemplate as link's template
     * @param o
     * @param partPageName
     * @param sequence
     * @param itemTemplate
     * @return true if successfully place object
     * @throws EOM.PermissionDenied
     * @throws EOM.RepositoryError
     */
    public boolean placeObject(final EomDbObject o,
                                final String partPageName,
                                final int sequence,
                                final String itemTemplate) throws
                PermissionDenied,
                RepositoryError {
        // When the web type names an item type for this zone, the object's own web type must be a
        // subtype of it; an object with no resolvable web type is refused as well.
        PartPage pp;
        if ((pp = getPartPage(partPageName)) != null) {
            WebZoneType zt;
            WebType it;
            WebType objwt;
            if (webType != null && webTypes != null) {
                if ((zt = webType.getZone(partPageName)) != null
                        && (it = zt.getItemType()) != null
                        && ((objwt = webTypes.getTypeUsingMetadata(o.getAttributes())) == null
                        || !objwt.isSubtypeOf(it))) {
                    log.error(o.getPath() + " not a subtype of: " + it.getName());
                    return false;
                }
            }
            try {
                _Object obj = o.getEomObject();
                if (obj == null) {
                    return false;
                }
                // link obtains the container role named by the object's loid; the append is then
                // forced into sequence, which bypasses the stored-page check.
                DwpLink link = link(obj);
                link.dwpPath = path;
                if (itemTemplate != null && itemTemplate.length() > 0) {
                    link.setTemplateName(itemTemplate);
                }
                if (pp.appendLink(link, sequence, true)) {
                    return true;
                }
            } catch (Exception ex) {
                log.error("placeObject: ", ex);
                return false;
            }
            return false;
        } else {
            log.error("partPageName " + partPageName + " not found");
            return false;
        }
    }

    /**
     * Obtains the container's role named by the object's serialised loid and the object's linked
     * role, builds a link without content and links the two roles. A usage ticket is added only
     * when the roles were not already linked; AlreadyLinked skips it and the link is still
     * returned.
     */
    public DwpLink link(_Object obj) throws Exception {
        ObjectInfo oi = obj.get_object_info();
        FormatLinkRole flr = FormatLinkRoleHelper.narrow(
                container.obtain_role(
                RT_WEB_CONTAINER_LINKS,
                EomDb.serialiseLoid(oi.pstate.loid)));
        RelationshipRole related = RelationshipRoleHelper.narrow(
                obj.obtain_role(RT_WEB_CONTAINER_LINKED, RN_WEB_CONTAINER_LINKED));
        DwpLink link = new DwpLink(this, flr, null, obj, oi, null);
        try {
            flr.link(related);
            link.addWebLinkUsageTicket(this);
        } catch (AlreadyLinked ex) {
        }
        return link;
    }

   /**
     * If it is possible to place link to partpage then set as selected automatically
     * @param dbObject
     * @param partPageName
     * @return true if successfully place object
     * @throws EOM.PermissionDenied
     * @throws EOM.RepositoryError
     */
    public boolean placeObjectAutomatic(final EomDbObject dbObject, final String partPageName) throws
                PermissionDenied,
                RepositoryError {
        return placeObjectAutomatic(dbObject, partPageName, null);
    }

    /**
     * An existing link for the object is reused: a manually placed one with a position of at least
     * 1 is refused, otherwise it is taken out of its page. Failing that, a link known to loidsMap
     * is taken out of the orphans area, and only then is a new link created. The link is marked
     * auto-placed in the target page and merged in by insertAutoPlaced. Returns false when no link
     * can be obtained.
     */
    public boolean placeObjectAutomatic(final EomDbObject dbObject,
                                         final String partPageName, 
                                         final String itemTemplate) throws PermissionDenied, RepositoryError {
        DwpLink link = null;
        PartPage pp = getPartPage(partPageName);
        if (pp != null) {
            //get out of current partPage and reinsert
            String loid = dbObject.getLoid();
            int j;
            for (j = 0; j < partPages.length; j++) {
                if ((link = partPages[j].getLink(loid)) != null) {
                    if (!link.autoPlaced
                            && link.current != null
                            && link.current.position >= 1) {
                        log.debug("object \""
                                + dbObject.getPath() + "\""
                                + " not placed: already in partPage \""
                                + partPages[j].name + "\"");
                        return false;
                    } else {
                        partPages[j].removeLink(link);
                        break;
                    }
                }
            }
            //here loidsMap allows also handling of links at orphans area
            if (link == null) {
                if ((link = (DwpLink) loidsMap.get(loid)) != null) {
                    loidsMap.remove(loid);
                    if (orphans != null) {
                        orphans.removeLink(link);
                    }
                }
                if (link == null) {
                    _Object obj = dbObject.getEomObject();
                    if (obj != null) {
                        try {
                            link = link(obj);
                            link.dwpPath = path;
                        } catch (Exception ex) {
                            log.error("placeObjectAutomatic: ", ex);
                        }
                    }
                }
            }
            if (link == null) {
                return false;
            }
            link.setPartPage(pp.name);
            link.candidate = false;
            link.autoPlaced = true;
            if (itemTemplate != null && itemTemplate.length() > 0) {
                link.setTemplateName(itemTemplate);
            }
            pp.insertAutoPlaced(link);
            return true;
        } else {
            log.error("partPage \"" + partPageName + "\" not found");
            return false;
        }
    }

    /**
     * Like the object form, but newLink is always the one inserted, even when an earlier link for
     * the loid was found and removed. An auto-placed link already positioned in the target page
     * makes this a no-op that returns true.
     */
    public boolean placeObjectAutomatic(DwpLink newLink, String partPageName) {
        DwpLink link = null;
        PartPage pp = getPartPage(partPageName);
        if (pp != null) {
            //get out of current partPage and reinsert
            String loid = newLink.loid;
            if (loid != null) {
                int j;
                for (j = 0; j < partPages.length; j++) {
                    if ((link = partPages[j].getLink(loid)) != null) {
                        if (!link.autoPlaced
                                && link.current != null
                                && link.current.position >= 1) {
                            log.debug("object \""
                                    + link.getPath() + "\""
                                    + " not placed: already in partPage \""
                                    + partPages[j].name + "\"");
                            return false;
                        } else {
                            if (link.current != null
                                    && link.current.partPage.equals(partPageName)
                                    && link.current.position > 0) {
                                return true;
                            } else {
                                partPages[j].removeLink(link);
                            }
                            break;
                        }
                    }
                }
                //here loidsMap allows also handling of links at orphans area
                if (link == null) {
                    if ((link = (DwpLink) loidsMap.get(loid)) != null) {
                        loidsMap.remove(loid);
                        if (orphans != null) {
                            orphans.removeLink(link);
                        }
                    }
                }
            }
            link = newLink;
            link.setPartPage(pp.name);
            link.candidate = false;
            link.autoPlaced = true;
            pp.insertAutoPlaced(link);
            return true;
        } else {
            log.error("partPage \"" + partPageName + "\" not found");
            return false;
        }

    }

    /**
     * Removes any existing link for the loid from the pages or from the orphans area, then appends
     * newLink as a manual link; sequence -1 picks the first element with room, and forcing skips
     * the stored-page check.
     */
    public boolean appendLink(DwpLink newLink, String partPageName) {
        DwpLink link = null;
        PartPage pp = getPartPage(partPageName);
        if (pp != null) {
            String loid = newLink.loid;
            if (loid != null) {
                int j;
                for (j = 0; j < partPages.length; j++) {
                    if ((link = partPages[j].getLink(loid)) != null) {
                        partPages[j].removeLink(link);
                        break;
                    }
                }
                if (link == null) {
                    if ((link = (DwpLink) loidsMap.get(loid)) != null) {
                        loidsMap.remove(loid);
                        if (orphans != null) {
                            orphans.removeLink(link);
                        }
                    }
                }
            }
            link = newLink;
            link.setPartPage(pp.name);
            link.candidate = false;
            link.autoPlaced = false;
            return pp.appendLink(link, -1, true);
        } else {
            log.error("partPage \"" + partPageName + "\" not found");
            return false;
        }

    }

    /**
     * The link leaves the in-memory structures before destroyLink is called on it.
     */
    public void destroyLink(DwpLink link) throws Exception {
        removeLink(link);
        link.destroyLink();
    }

    //no removeLink is performed!
    boolean unlink(DwpLink link) {
        // Failures are logged and reported as false instead of thrown, so callers looping over
        // links go on.
        try {
            link.destroy();
            if (log.isDebugEnabled()) {
                log.debug("object \"" + link.getPath() + "\" unlinked");
            }
            return true;
        } catch (Exception ex) {
            log.error("unlink of \"" + link.getPath() + "\": ", ex);
            return false;
        }
    }

    /**
     * Unknown page names are ignored.
     */
    public void unlinkObjects(String partPageName) {
        PartPage pp = getPartPage(partPageName);
        if (pp != null) {
            pp.unlinkObjects();
        }
    }

    /**
     * Removes the link registered for loid from loidsMap and the orphans area, then unlinks it;
     * false when the loid is not registered.
     */
    boolean unlinkFromOrphans(String loid) {
        DwpLink link = (DwpLink) loidsMap.remove(loid);
        if (link != null && orphans != null) {
            orphans.removeLink(link);
        }
        if (link != null) {
            unlink(link);
            return true;
        }
        return false;
    }

    /**
     * Removes every link for loid other than goodLink: at most one per part page, then the one in
     * loidsMap, which also leaves the orphans area. Returns whether anything was removed; nothing
     * is unlinked here.
     */
    boolean unlinkDuplicatedLinks(String loid, DwpLink goodLink) {
        boolean found = false;
        if (partPages != null) {
            DwpLink dup;
            for (int j = 0; j < partPages.length; j++) {
                if ((dup = partPages[j].removeDuplicatedLoid(loid, goodLink)) != null) {
                    log.warn("duplicated link \"" + dup.getPath() + "\""
                            + " in partPage\"" + partPages[j].name + "\" removed");
                    found = true;
                }
            }
        }
        DwpLink dup;
        if ((dup = (DwpLink) loidsMap.get(loid)) != goodLink) {
            if (dup != null) {
                loidsMap.remove(loid);
                if (orphans != null) {
                    orphans.removeLink(dup);
                }
                log.warn("duplicated link \"" + dup.getPath() + "\""
                        + " in orphans removed");
                found = true;
            }
        }
        return found;
    }

    /**
     * Copies out, from all part pages and the orphans area, the auto-placed links and every link
     * of automatic elements; candidates are not searched.
     */
    public ArrayList getAutoPlaced() {
        ArrayList al = new ArrayList();
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].getAutoPlaced(al, false);
            }
        }
        if (orphans != null) {
            orphans.getAutoPlaced(al, loidsMap, false);
        }
        return al;
    }

    /**
     * Same collection as getAutoPlaced, but the links also leave their lists and loid maps.
     */
    public ArrayList removeAutoPlaced() {
        ArrayList al = new ArrayList();
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].getAutoPlaced(al, true);
            }
        }
        if (orphans != null) {
            orphans.getAutoPlaced(al, loidsMap, true);
        }
        return al;
    }

    /**
     * assignPositions must come first: it moves overflow to unplaced and stamps the positions and
     * dirty flags that updateDbLinks then writes.
     */
    public boolean saveLinks() {
        assignPositions();
        return updateDbLinks();
    }

    /**
     * One timestamp serves every link in the save. Per page, checkMaxItems runs first so overflow
     * reaches unplaced, whose positions assignPositions then resets.
     */
    public void assignPositions() {
        long ts = System.currentTimeMillis();
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].checkMaxItems();
                partPages[j].assignPositions(ts);
            }
        }
    }

    /**
     * Published mode writes nothing and returns false. Pages write only when dirty, candidates
     * only when no part page holds their loid, and orphans always; every write is attempted even
     * after a failure.
     */
    public boolean updateDbLinks() {
        if (publishedMode) {
            return false;
        }
        if (logtr.isDebugEnabled()) {
            debugShow("links after final placement:");
        }
        boolean ok = true;
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                ok &= partPages[j].updateDbLinks();
            }
        }
        if (candidates != null) {
            //not yet placed links are stored into candidates
            int n = candidates.size();
            for (int j = 0; j < n; j++) {
                DwpLink link = (DwpLink) candidates.get(j);
                if (!isInPartPages(link)) {
                    ok &= link.updateDb();
                }
            }
        }
        if (orphans != null) {
            //not yet placed nor candidate links are stored into orphans
            ok &= orphans.updateDbLinks();
        }
        return ok;
    }

    /**
     * Runs currentToPublished on pages and orphans and unlinks deleted candidates; does nothing in
     * published mode.
     */
    public void currentToPublished() {
        if (publishedMode) {
            return;
        }
        if (logtr.isDebugEnabled()) {
            debugShow("links before currentToPublished");
        }
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].currentToPublished();
            }
        }
        if (candidates != null) {
            int n = candidates.size();
            for (int j = 0; j < n; j++) {
                DwpLink link = (DwpLink) candidates.get(j);
                if (link.isDeleted()) {
                    candidates.remove(j);
                    n--;
                    j--;
                    unlink(link);
                    loidsMap.remove(link.loid);
                }
            }
        }
        if (orphans != null) {
            orphans.currentToPublished(loidsMap, this);
        }
    }

    /**
     * With all false, only dirty pages are marked published.
     */
    public void setPublished(boolean all) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (all || partPages[j].getDirty()) {
                    partPages[j].setPublished();
                }
            }
        }
    }

    /**
     * Clears every page's dirty flag so the current state is not treated as a change.
     */
    void resetDirty() {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].setDirty(false);
            }
        }
    }

    public void clearMaxItems() {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].clearMaxItems();
            }
        }
    }

    /**
     * Looks in the part pages first, then in loidsMap by loid. Only when the link was found is it
     * also taken out of the orphans area and, when it has object info, out of the candidates list
     * and map.
     */
    public boolean removeLink(DwpLink link) {
        boolean removed = false;
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if ((removed = partPages[j].removeLink(link))) {
                    break;
                }
            }
        }
        if (!removed && loidsMap != null && link.loid != null) {
            removed = (loidsMap.remove(link.loid) != null);
        }
        if (removed) {
            if (orphans != null) {
                orphans.removeLink(link);
            }
            if (candidates != null && link.objInfo != null) {
                int n;
                if ((n = candidates.indexOf(link)) >= 0) {
                    try {
                        candidates.remove(n);
                    } catch (IndexOutOfBoundsException ex) {
                    }
                }
                if (candidatesMap != null) {
                    candidatesMap.remove(link.objInfo.name);
                }
            }
        }
        return removed;
    }

    /**
     * The family id string is turned into its byte form before searching.
     */
    public DwpLink getFirstFamilyMember(String familyIdString) {
        return getFirstFamilyMember(EomDb.deserialiseUuid(familyIdString));
    }

    /**
     * Searches part pages, then candidates, then orphans, and returns the first match; a null
     * familyId gives null.
     */
    public DwpLink getFirstFamilyMember(byte[] familyId) {
        if (familyId != null) {
            if (partPages != null) {
                DwpLink link;
                for (int j = 0; j < partPages.length; j++) {
                    if ((link = partPages[j].getFirstFamilyMember(familyId)) != null) {
                        return link;
                    }
                }
            }
            if (candidates != null) {
                ObjectInfo oi;
                int n = candidates.size();
                for (int j = 0; j < n; j++) {
                    DwpLink link = (DwpLink) candidates.get(j);
                    if (link != null
                            && (oi = link.getLinkedObjectInfo()) != null
                            && oi.pstate != null
                            && oi.pstate.suid != null
                            && oi.pstate.suid.length > 0
                            && Arrays.equals(oi.pstate.suid, familyId)) {
                        return link;
                    }
                }
            }
            if (orphans != null) {
                return orphans.getFirstFamilyMember(familyId);
            }
        }
        return null;
    }

    /**
     * Membership is by loid through each page's map, not by identity.
     */
    boolean isInPartPages(DwpLink link) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (partPages[j].isInPartPage(link.loid)) {
                    return true;
                }
            }
        }
        return false;
    }

    PartPage getPartPage(DwpLink link) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (partPages[j].isInPartPage(link.loid)) {
                    return partPages[j];
                }
            }
        }
        return null;
    }

    public PartPage[] getPartPages() {
        return partPages;
    }

    /**
     * Builds setting-only copies owned by this Dwp, whatever Dwp the given pages belong to; links
     * are not copied.
     */
    public PartPage[] clonePartPages(PartPage[] partPages) {
        if (partPages != null) {
            PartPage[] a = new PartPage[partPages.length];
            for (int j = 0; j < partPages.length; j++) {
                a[j] = new PartPage(partPages[j]);
            }
            return a;
        }
        return null;

    }

    /**
     * The given pages are copied, so this Dwp gets new PartPage objects with empty links.
     */
    public void setPartPages(PartPage[] partPages) {
        this.partPages = clonePartPages(partPages);
    }

    public boolean hasPartPage(String name) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (partPages[j].name.equals(name)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Linear search by exact name; null when absent.
     */
    public PartPage getPartPage(String name) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (partPages[j].name.equals(name)) {
                    return partPages[j];
                }
            }
        }
        return null;
    }

    /**
     * Appends a page with one unlimited element of sequence 1, growing the array by one; false
     * when the name already exists.
     */
    private boolean addPartPage(String name) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                if (partPages[j].name.equals(name)) {
                    return false;
                }
            }
        }
        PartPage pp = new PartPage(name);
        pp.elements = new PartPageElement[1];
        pp.elements[0] = new PartPageElement(1);
        if (partPages != null) {
            PartPage[] ppa = new PartPage[partPages.length + 1];
            System.arraycopy(partPages, 0, ppa, 0, partPages.length);
            partPages = ppa;
        } else {
            partPages = new PartPage[1];
        }
        partPages[partPages.length - 1] = pp;
        return true;
    }

    public PartPageElement getPartPageElement(String partPageName, int sequence) {
        PartPage pp;
        if ((pp = getPartPage(partPageName)) != null) {
            return pp.getPartPageElement(sequence);
        } else {
            return null;
        }
    }

    public void visitPartPageElements(PartPageElementVisitor visitor) {
        if (partPages != null) {
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].visit(visitor);
            }
        }
    }

    /**
     * Splits tokens on commas and spaces; a token starting with ! goes to excluded without the
     * mark, any other to included, and a bare ! is dropped. Example: "news, !sport" gives included
     * {news} and excluded {sport}.
     */
    protected static void getIncludedExcluded(String tokens,
            Set included,
            Set excluded) {
        String sa[] = tokens.split("[, ]+");
        for (int j = 0; j < sa.length; j++) {
            String s = sa[j];
            if (s.length() > 0) {
                boolean neg;
                if ((neg = (s.charAt(0) == '!'))) {
                    s = s.substring(1);
                    if (s.length() > 0) {
                        excluded.add(s);
                    }
                } else {
                    included.add(s);
                }
            }
        }
    }

    /**
     * Tests a link's token list against the filter sets: a negated token fails when its name is
     * included, and a bare ! fails; a plain token fails when an included set is given without it,
     * or when it is excluded. Example with included {news} and excluded {sport}: "news" passes,
     * "news, sport" fails on sport, and "!news" fails.
     */
    protected static boolean included(String tokens,
            Set included,
            Set excluded) {
        String sa[] = tokens.split("[, ]+");
        for (int j = 0; j < sa.length; j++) {
            String s = sa[j];
            if (s.length() > 0) {
                boolean neg;
                if ((neg = (s.charAt(0) == '!'))) {
                    s = s.substring(1);
                    if (s.length() > 0) {
                        if (included != null && included.contains(s)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if ((included != null && !included.contains(s))
                        || (excluded != null && excluded.contains(s))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null filter string leaves that dimension unfiltered, and a link with no channels or
     * categories passes that test. Null entries are dropped; links itself must not be null.
     */
    public static DwpLink[] filterLinks(DwpLink[] links,
            String channels,
            String categories) {
        Set excludedChannels = null, includedChannels = null;
        if (channels != null) {
            excludedChannels = new HashSet();
            includedChannels = new HashSet();
            getIncludedExcluded(channels, includedChannels, excludedChannels);
        }
        Set excludedCategories = null, includedCategories = null;
        if (categories != null) {
            excludedCategories = new HashSet();
            includedCategories = new HashSet();
            getIncludedExcluded(categories, includedCategories, excludedCategories);
        }
        List al = new ArrayList();
        for (int j = 0; j < links.length; j++) {
            DwpLink link = links[j];
            if (link != null) {
                String ch = link.getChannels();
                String cat = link.getCategories();
                if ((ch == null || included(ch, includedChannels, excludedChannels))
                        && (cat == null || included(cat, includedCategories, excludedCategories))) {
                    al.add(link);
                }
            }
        }
        return (DwpLink[]) al.toArray(new DwpLink[al.size()]);
    }

    /**
     * Mirrors the in-memory layout into render data, using empty arrays wherever there are no
     * pages, elements or links; unplaced links are not included.
     */
    public void fillPageData(WebPageData pd) {
        PartPage[] partPages;
        if ((partPages = getPartPages()) != null) {
            WebZoneData[] zonesData = new WebZoneData[partPages.length];
            for (int j = 0; j < partPages.length; j++) {
                PartPage partPage = partPages[j];
                WebZoneData zd = (zonesData[j] = new WebZoneData(partPage));
                PartPageElement[] a;
                if ((a = partPage.getPartPageElements()) != null) {
                    WebZoneElementData[] elementsData = new WebZoneElementData[a.length];
                    for (int k = 0; k < a.length; k++) {
                        PartPageElement ppe = a[k];
                        WebZoneElementData ed = (elementsData[k] =
                                new WebZoneElementData(
                                ppe.getSequence(),
                                ppe.getMaxItems(),
                                ppe.getTemplateName(),
                                ppe.getStyleSheet(),
                                ppe.getFillManual()));
                        DwpLink[] links = ppe.getPlacedObjects();
                        if (links != null) {
                            WebLinkData[] linksData = new WebLinkData[links.length];
                            for (int n = 0; n < links.length; n++) {
                                linksData[n] = new WebLinkData(links[n]);
                            }
                            ed.setLinks(linksData);
                        } else {
                            ed.setLinks(new WebLinkData[0]);
                        }
                    }
                    zd.setZoneElements(elementsData);
                } else {
                    zd.setZoneElements(new WebZoneElementData[0]);
                }
            }
            pd.setZones(zonesData);
        } else {
            pd.setZones(new WebZoneData[0]);
        }
    }

    /**
     * Links are read again from the repository rather than taken from memory, and each has its
     * object reference turned into an IOR string. With includeOmittedPartPages, pages named by
     * links but missing from the layout are appended to partPages before the array is attached.
     */
    public WebPageData getPageData(boolean includeOmittedPartPages) throws Exception {
        ORB orb = db.getOrb();
        _Object obj = eomDbObject.getEomObject();
        String objior;
        if (obj != null) {
            objior = orb.object_to_string(obj);
        } else {
            objior = null;
        }

        WebPageData pd = new WebPageData(objior, pageTemplate, outputTemplate, outputPage);
        DwpLink[] links = loadLinks();
        pd.setDwpLinks(links);
        if (links != null) {
            for (DwpLink link : links) {
                link.linkedObjectRefToIOR();
                if (includeOmittedPartPages) {
                    //some part page may be not defined (because no web type was defined) 
                    //but used to store a dwp link
                    //if such parts pages are to be exported,
                    //they must be present into partPages of DWP
                    Set<String> visited = new HashSet<String>();
                    String name;
                    if ((name = link.getPartPage()) != null
                            && name.length() > 0
                            && visited.add(name)) {
                        addPartPage(name);
                    }
                }
            }
        }
        // The page array itself is handed over, not a copy.
        pd.setPartPages(getPartPages());

        return pd;
    }

    public WebPageData getPageData() throws Exception {
        return getPageData(false);
    }

    void debugShowLinks(DwpLink[] links, String header) {
        StringBuffer sb = new StringBuffer();
        sb.append(header + "\n");
        if (links != null) {
            for (int j = 0; j < links.length; j++) {
                sb.append("    ");
                links[j].debugShow(sb);
                sb.append('\n');
            }
        }
        logtr.debug(sb.toString());
    }

    public void debugShow(String header) {
        StringBuffer sb = new StringBuffer();
        sb.append(header + "\n");
        if (this.partPages != null) {
            sb.append("\nplaced:\n");
            for (int j = 0; j < partPages.length; j++) {
                partPages[j].debugShow(sb);
            }
        }
        if (candidates != null && candidates.size() > 0) {
            DwpLink[] cands = (DwpLink[]) candidates.toArray(new DwpLink[candidates.size()]);
            sb.append("\ncandidates:\n");
            for (int j = 0; j < cands.length; j++) {
                // Only links still flagged as candidates are shown.
                if (cands[j].candidate) {
                    sb.append("   ");
                    cands[j].debugShow(sb);
                    sb.append("\n");
                }
            }
        }
        if (orphans != null && orphans.placedObjects != null && orphans.placedObjects.size() > 0) {
            sb.append("\norphans:\n");
            orphans.debugShow(sb);
        }
        logtr.debug(sb.toString());
    }

    public void debugShowPartPages() {
        if (partPages != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("PartPage names:\n");
            for (int j = 0; j < partPages.length; j++) {
                sb.append('\t');
                sb.append(partPages[j].name);
                sb.append('\n');
            }
            log.debug(sb.toString());
        }
    }

    /**
     * Placed links are found before candidates and orphans in loidsMap; a null loid gives null.
     */
    public DwpLink getLink(String loid) {
        if (loid != null) {
            DwpLink link;
            if (partPages != null) {
                for (int j = 0; j < partPages.length; j++) {
                    if ((link = partPages[j].getLink(loid)) != null) {
                        return link;
                    }
                }
            }
            if (loidsMap != null) {
                return (DwpLink) loidsMap.get(loid);
            }
        }
        return null;
    }

    public DwpLink getLink(EomDbObject obj) throws PermissionDenied,
            RepositoryError {
        if (obj != null) {
            return getLink(obj.getLoid());
        } else {
            return null;
        }
    }

    /**
     * Unlike link, an existing link makes this throw AlreadyLinked, and no usage ticket is added.
     */
    public DwpLink createLink(EomDbObject o) throws AlreadyLinked, Exception {
        _Object obj = o.getEomObject();
        ObjectInfo oi = obj.get_object_info();
        FormatLinkRole flr = FormatLinkRoleHelper.narrow(container.
                obtain_role(RT_WEB_CONTAINER_LINKS, EomDb.serialiseLoid(oi.pstate.loid)));
        RelationshipRole related = RelationshipRoleHelper.narrow(
                obj.obtain_role(RT_WEB_CONTAINER_LINKED, RN_WEB_CONTAINER_LINKED));
        try {
            flr.link(related);
        } catch (AlreadyLinked ex) {
            throw ex;
        }
        return new DwpLink(this, flr, null, obj, oi, null);
    }

    /**
     * Returns the existing link for the object's loid or creates one; a creation failure is
     * swallowed and gives null. A new link is not placed anywhere.
     */
    public DwpLink linkObject(EomDbObject obj) throws PermissionDenied,
            RepositoryError {
        DwpLink link = null;
        if (obj != null) {
            String loid = obj.getLoid();
            if (loid != null && loid.length() > 0) {
                if ((link = getLink(loid)) != null) {
                    return link;
                } else {
                    try {
                        _Object o = obj.getEomObject();
                        link = link(o);
                        link.dwpPath = path;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return link;
    }

    /**
     * Creates an auto-placed link to the named page and writes it at once with updateDb, without
     * adding it to the in-memory pages.
     */
    public void linkThruAutomatic(String loid, String partPageName)
            throws Exception {
        FileSystemObject o = db.getFileSystemObjectByLoid(loid);
        DwpLink link = link(o);
        link.dwpPath = path;
        link.autoPlaced = true;
        link.setPartPage(partPageName);
        link.updateDb();
    }

    /**
     *
     * @param wt web object type
     * @return whether the container web type allows at least one zone for this object
     */
    public boolean isAllowed(WebType wt) {
        // With both types, true when some zone has no item type or one that wt is a subtype of,
        // and false otherwise.
        if (webType != null && wt != null) {
            WebZoneType[] zta = webType.getZones();
            if (zta != null) {
                for (int j = 0; j < zta.length; j++) {
                    WebType itemt = zta[j].getItemType();
                    if (itemt == null || wt.isSubtypeOf(itemt)) {
                        return true;
                    }
                }
            }
        }
        // With neither type the object is allowed; with only one of them it is not.
        if (wt == null && webType == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @param wt web object type
     * @return the name of first automatic allowed zone for this object type
     */
    public String getFirstAllowedAutomaticZone(WebType wt) {
        // Zones are tried in web type order; the zone must accept wt and have a part page marked
        // automatic.
        if (webType != null && wt != null) {
            WebZoneType[] zta = webType.getZones();
            if (zta != null) {
                for (int j = 0; j < zta.length; j++) {
                    WebType itemt = zta[j].getItemType();
                    PartPage pp;
                    if (wt.isSubtypeOf(itemt)
                            && (pp = getPartPage(zta[j].getName())) != null
                            && pp.automatic) {
                        return zta[j].getName();
                    }
                }
            }
        }
        return null;
    }
}
