/*
 * Read-only view over a set of hyperlinks: URL lists by kind, their context paths, linked objects
 * as WebObjects and the raw Hyperlink entries.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.Hyperlink;

public interface Hyperlinks {
    String[]      getAllURLs();
    String[]      getMethodeURLs();
    String[]      getMethodeURLsBroken();
    String[]      getRestURLs();
    String[]      getAllURLsContextPaths();
    String[]      getMethodeObjectsContextPaths();
    WebObject[]   getMethodeObjects();
    Hyperlink[]   getHyperlinks();
}
