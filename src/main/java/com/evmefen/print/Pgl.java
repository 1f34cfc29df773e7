/*
 * Read access to a parsed page layout: its name, grid and page-accessories references, channel,
 * stories, layers, spreads and pages, and lookups of content and items by id. It also gives the
 * editions and the repository object and database it came from. getName, getInfo, getEditions and
 * loadObjects declare checked exceptions.
 */
package com.evmefen.print;

import EOM.ObjectInfo;
import EOM._Object;

import com.evmefen.css.PageAccessories;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

import java.util.Map;

public interface Pgl {
    public String getName() throws Exception;
    public String getGridHref();
    public String getPageAccessoriesHref();
    public String getChannel();
    public PageAccessories getPageAccessories();
    public Property getGridProperty();
    public void setGridProperty(Property grid);
    public PglStory[] getStories();
    public Map getStoryMap();
    public PglLayer[] getLayers();
    public PglSpread[] getSpreads();
    public PglPage[] getPages();

    public int getNumberOfPages();

    public PglContent getContent(String id);
    public PglItem getItem(String id);

    public Map<String, PrxEdition> getEditions() throws Exception;
    public void loadObjects() throws Exception;
    public _Object getObject();
    public EomDb getEomDb();
    public ObjectInfo getInfo() throws Exception;
    public Pgl[] getPgxPglArray();
    public PgxPglReference getPgxPglRefeference();

    public Property getProperty(String name);
    public Property getPglProperty();
    public StringBuffer serialise(StringBuffer sb);
}
