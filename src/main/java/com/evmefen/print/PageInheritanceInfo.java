/*
 * Parses a page-inheritance URI into the edition (the URI path), the page id (query parameter id)
 * and a page index plus an optional mode (parameter pp).
 */
package com.evmefen.print;

import com.evmefen.wa.util.URI;

public class PageInheritanceInfo {
    public String edition;
    public int pageIndex;
    private String pageId;
    public String mode;

    public String getEdition() {
        return edition;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getPageId() {
        return pageId;
    }

    public String getMode() {
        return mode;
    }

    PageInheritanceInfo(String uristr) {
        URI u = new URI(uristr);

        this.edition = u.getPath();

        try {
            pageId = u.getQueryParam("id");
        }
        catch(URI.NotHierachicalException ex) {}

        // Errors are swallowed. "3, full" gives index 3 and mode "full". "3" gives index 3 with
        // mode null. A non-numeric value leaves the index at 0.
        try {
            String pp = u.getQueryParam("pp");

            if (pp != null) {
                int pos = pp.indexOf(',');

                if (pos >= 0) {
                    this.pageIndex = Integer.parseInt(pp.substring(0, pos));
                    this.mode = pp.substring(pos+1).trim();
                }
                else
                    this.pageIndex = Integer.parseInt(pp);
            }
        }
        catch (Exception ex) {}
    }
}
