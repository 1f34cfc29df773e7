/*
 * Static queries over a layout object in the repository: collecting the placed objects its links
 * point to, and finding the stories whose content is linked to repository objects.
 */
package com.evmefen.print;

import EOM._Object;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PglHelper {
    private static final byte LL = 1;
    private static final boolean LOG = true, TRACE = false;
    private static final Logger log = Logger.getLogger("pglhelper");

    public static EomDbObject[] getPlacedObjects(EomDb db, _Object pgl) throws Exception {
        return getPlacedObjects(db, pgl, null, null);
    }

    public static EomDbObject[] getPlacedObjects(EomDb db, _Object pgl, String product, String[] editions) throws Exception {
        // Result order follows the order in which the link map returns its values.
        Map idToLink = PglImpl.getLinks(db, pgl, product, editions);
        int count = 0;
        Collection coll = idToLink.values();
        int n;

        if ((n=coll.size()) > 0) {
            EomDbObject[] a = new EomDbObject[n];

            Iterator it = coll.iterator();

            for (int j = 0; j < n; j++) {
                a[j] = ((PglImpl.Link) it.next()).obj;
            }

            return a;
        }

        // Returns null rather than an empty array when the layout has no links.
        return null;
    }

    public static PglStory[] getStories(EomDb db, _Object obj, String product, String[] editions) throws Exception {
        // Builds a full layout model filtered by product and editions, then keeps only stories
        // with at least one linked content block.
        Pgl pgl = PglImpl.create(db, obj, product, editions, true);

        List storyList = new ArrayList();

        PglStory[] stories = pgl.getStories();

        if (stories != null) {
            for (int j=0; j < stories.length; j++) {
                PglStoryElement[] sea = stories[j].getStoryElements();

                if (sea != null) {
                    // The labelled break leaves this story's elements as soon as one linked
                    // content is found, so each story is added at most once.
                    l1:
                    for (int jk = 0; jk < sea.length; jk++) {
                        PglStoryElement se = sea[jk];

                        PglContent[] contents = se.getContents();

                        if (contents != null) {
                            for (int k=0; k<contents.length; k++) {
                                PglContent c = contents[k];

                                if (c.getLinkedObjects() != null) {
                                    storyList.add(stories[j]);
                                    break l1;
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty array, never null, when no story qualifies.
        return (PglStory[]) storyList.toArray(new PglStory[storyList.size()]);
    }
}
