/*
 * Property view of a work folder, adding its name path, directory and inherited property lookups.
 */
package com.evmefen.siteconfig;

public interface WorkFolder extends Property
{
    public String getNamePath();
    public String getDir();
    public Property getInheritedProperty(String propertyName);
    public Property[] getAllInheritedProperties(String propertyName);
}
