package com.evmefen.siteconfig;

import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Node of the site configuration tree, with a name, attributes, text, a parent and child
 * properties. Lookups by name give null rather than an empty result when nothing matches, so
 * callers such as ContentItems check both getProperty and getProperties(String) for null.
 * getAttribute also gives null for a missing attribute, which ContentItem treats as no xml order.
 */
public interface Property {
    /**
     * Get name of the Property.
     *
     * @return String of the Property.
     */
    public String getName();

    /**
     * Get the value of the attribute aName of the Property.
     *
     * @return String If the Property has no attribute named aName returns null otherwise returns the value.
     */
    public String getAttribute(String aName);

    /**
     * Get a Map containing all the attributes of the Property.
     *
     * @return Map containing attributes.
     */
    public Map getAttributes();

    /**
     * Get the first property found with the specified name.
     *
     * @param aName name of the property you are looking for
     * @return the property or null if it could not be found
     */
    public Property getProperty(String aName);

    /**
     * Get all properties found with the specified name.
     *
     * @param aName name of the properties you are looking for
     * @return Property array containing properties or null if it could not be found
     */
    public Property[] getProperties(String aName);

    /**
     * Get the all top Properties of this Property.
     *
     * @return Property array containing properties.
     */
    public Property[] getProperties();

    /**
     * Returns text contained in the selected Property.
     *
     * @return String.
     */
    public String getText();

    /**
     * Returns the parent of the Property who owns this method.
     *
     * @return parent Property
     */
    public Property getParent();

    /**
     * Set the attribute to the given value aValue.
     *
     * @param aName  name of the attribute to modify.
     * @param aValue String value to be assigned to the attribute, if the attribute does not exist, a new attribute is
     *               created.
     */
    public void setAttribute(String aName, String aValue);

    /**
     * Serialize the attributes of the Property in a StringBuffer with the given aSeparator as separator between
     * them.
     *
     * @param aStringBuffer the StringBuffer object where serialization will be done.
     * @param aSeparator    character used to separate each attribute.
     * @return reference to aStringBuffer (to preserve chaining ...)
     */
    public StringBuffer serialiseAttributes(StringBuffer aStringBuffer, char aSeparator);

    /**
     * Serialize ds nodes in the given StringBuffer in xml format.
     *
     * @param aStringBuffer the StringBuffer object where serialization will be done.
     * @return StringBuffer aStringBuffer
     */
    public StringBuffer serialise(StringBuffer aStringBuffer);

    /**
     * Create a Jaxen-XPath given the path at input.
     *
     * @param aName the xpath expression.
     * @return the XPath pointer.
     */
    public XPath createJaxenXPath(String aName) throws JaxenException;
}
