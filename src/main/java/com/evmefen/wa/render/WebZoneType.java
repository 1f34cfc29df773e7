package com.evmefen.wa.render;

import com.evmefen.siteconfig.Property;

/**
 * rappresenta la zona con nome in un tipo di pagina Web.
 * la zona dovrebbe avere elementi omogenei tra di loro e con il tipo di item specificato
 */
public interface WebZoneType {

    /**
     * returns the zone name
     */
    String getName();

    /**
     * returns the item type
     */
    WebType getItemType();

    /**
     * returns the zone minCount
     */
    int getMinCount();

    /**
     * returns the zone maxCount
     */
    int getMaxCount();

    /**
     * returns the zone default template name
     */
    String getDefaultTemplateName();

    /**
     * returns the templates defined
     */
    WebTypeTemplate [] getTemplates();

    /**
     * returns the default template
     */
    WebTypeTemplate getDefaultTemplate();

    /**
     * returns a template by name if defined, the default template if name is null,
     * null if the name is not null but no template is defined for that name
     */
    WebTypeTemplate getDefaultTemplate(String profile);

    /**
     * Looks up by template name, unlike getDefaultTemplate(String), which is given a profile.
     */
    WebTypeTemplate getTemplate(String tName);
    
    /**
     * internal for WebActions support.
     */
    Property getProperty();
}
