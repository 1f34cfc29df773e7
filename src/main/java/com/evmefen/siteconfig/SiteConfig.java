package com.evmefen.siteconfig;

import com.evmefen.css.PageAccessories;
import com.evmefen.wa.util.EomDb;

import org.w3c.dom.Document;

/**
 * Site-wide configuration lookups. PropertyImpl consults getCatalog when a node carries a
 * 'catalog' attribute.
 */
public interface SiteConfig {
    /**
     * Get the work folder associated with the specified name.
     * @param name work folder name
     * @return WorkFolder associated with given name
     */
    public WorkFolder getWorkFolder(String name);
    
    /**
     * Get the work folder associated with the specified eom path.
     * @param dir path
     * @return WorkFolder associated with given path
     */
    public WorkFolder getWorkFolderFromDir(String dir);
    
    public Property getCatalogFromDir(String dir);
    
    /**
     * Returns the catalog named by a property's 'catalog' attribute. Callers in PropertyImpl treat
     * null as no catalog and go on to the parent.
     */
    public Property getCatalog(String name);

    public ContentItems getContentItems();
    
    public Property[] getContentItems(String name);
    
    public Property getContentItem(String name);
    
    public Property getRootProperty();
    
    public Document getDocument(EomDb db) throws Exception;
    
    public Document loadDocument(EomDb db, boolean append) throws Exception;
    
    public Property getOutputChannel(String name);
    
    public Property[] getOutputChannels();

    public PageAccessories getPageAccessories(String name, EomDb db) throws Exception;
    
    public String getPageAccessoriesPath(String name);

    public Property[] getCssStylesheets(String media, String filter);

    public String[] getTemplatesByChannel(String channel);
    
    public Property[] getPageUserVariables(String field);
    
    public String[] getPageUserVariablesAttributeNames(String field);
    
    public String getPointsUnit(String defmt);
}
