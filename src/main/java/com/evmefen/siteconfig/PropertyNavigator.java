package com.evmefen.siteconfig;

import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.jaxen.DefaultNavigator;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * XPath navigator for PropertyImpl trees
 */
public class PropertyNavigator extends DefaultNavigator {

    /**
     * Attributes are exposed as the Map.Entry objects of the property's attribute map.
     */
    public String getAttributeName( Object node ) {
        if (node instanceof Map.Entry) {
            return (String)((Map.Entry)node).getKey();
        }
        return "";
    }
    public String getAttributeNamespaceUri( Object node ) {
        // Namespaces are not supported; names are the qualified names as parsed.
        return null;
    }
    public String getAttributeQName( Object node ) {
        return getAttributeName(node);
    }
    public String getAttributeStringValue( Object node ) {
        if (node instanceof Map.Entry) {
            return (String)((Map.Entry)node).getValue();
        }
        return "";
    }
    public String getCommentStringValue( Object node ) {
        return null;
    }
    public String getElementName( Object node ) {
        if (node instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)node;
            return prop.getName();
        }
        return null;
    }
    public String getElementNamespaceUri( Object node ) {
        return null;
    }
    public String getElementQName( Object node ) {
        return getElementName(node);
    }
    public String getElementStringValue( Object node ) {
        // Only the last direct text run of the element, not its descendants' text. Null when the
        // element has none.
        if (node instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)node;
            return prop.getText();
        }
        return "";
    }
    public String getNamespacePrefix( Object node ) {
        return null;
    }
    public String getNamespaceStringValue( Object node ) {
        return "";
    }
    public String getTextStringValue( Object node ) {
        return node.toString();
    }
    public boolean isAttribute( Object node ) {
        return node instanceof Map.Entry;
    }
    public boolean isComment( Object node ) {
        return false;
    }
    public boolean isDocument( Object node ) {
        if (node instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)node;
            // Only the nameless, parentless wrapper built by getDocumentNode counts as the
            // document.
            return prop.getParent() == null && prop.getName() == null;
        }
        return false;
    }
    public boolean isElement( Object node ) {
        return node instanceof PropertyImpl;
    }
    public boolean isNamespace( Object node ) {
        return false;
    }
    public boolean isProcessingInstruction( Object node ) {
        return false;
    }
    public boolean isText( Object node ) {
        return node instanceof String;
    }
    public XPath parseXPath( String xpath ) throws SAXPathException {
        // Expressions are built with PropertyImpl.createJaxenXPath instead.
        throw new UnsupportedOperationException("parseXPath");
    }

    /**
    * Returns an Iterator used to traverse the attribute nodes
    * of the specified context node.
    *
    * @param contextNode the node to be examined
    *
    * @return an Iterator for traversing the attribute
    * nodes of the context node
    *
    * @throws UnsupportedAxisException if the attribute axis is not supported
    */
    public Iterator getAttributeAxisIterator( final Object contextNode ) throws UnsupportedAxisException {
        if (contextNode instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)contextNode;
            final Map atts =   prop.getAttributes();
            return new Iterator() {
                Iterator it;
                {
                    // remove on this iterator deletes the attribute from the property itself.
                    if (atts != null)
                        it = atts.entrySet().iterator();
                }
                public boolean hasNext() {
                    if (it != null)
                        return it.hasNext();
                    return false;
                }
                public Object next() {
                    if (it != null)
                        return it.next();
                    return null;
                }
                public void remove() {
                    if (it != null)
                        it.remove();
                }
            };
        }
        return super.getAttributeAxisIterator(contextNode);
    }
    /**
    * Returns the document node of the specified node.
    *
    * @param contextNode the node to be examined
    *
    * @return the document node that the context node is part of
    */
    public Object getDocumentNode( Object contextNode ) {
        if (contextNode instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)contextNode;
            PropertyImpl parent;
            // Climbs to the root, then wraps it in a new nameless node so absolute paths have a
            // document to start from. Each call makes a new wrapper. The root's parent stays null,
            // so the parent axis never reaches the wrapper.
            for (; (parent = prop.getParentImpl()) != null; prop = parent);
            parent = new PropertyImpl();
            parent.addProperty(prop);
            return parent;
        }
        return contextNode;
    }
    /**
    * Returns an Iterator used to traverse the child nodes of
    * the specified context node.
    *
    * @param contextNode the node to be examined
    *
    * @return an Iterator for traversing the child
    * nodes of the context node
    * @throws UnsupportedAxisException if the child axis is not supported
    */
    public Iterator getChildAxisIterator( final Object contextNode ) throws UnsupportedAxisException {
        if (contextNode instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)contextNode;
            return new Iterator() {
                Ln node;
                // Yields child properties and text Strings in document order. The list is read
                // lazily, so changes made during iteration are seen.
                Ll children = prop.children;
                {
                    if (children != null)
                        node = prop.children.first;
                }
                public boolean hasNext() {
                    return node != null;
                }
                public Object next() {
                    if (node != null) {
                        Object obj = node.obj;
                        node = node.next;
                        return obj;
                    }
                    return null;
                }
                public void remove() {
                    throw new UnsupportedOperationException("remove");
                }
            };
        }
        // a text node has no children
        if (isText(contextNode))
            return Collections.emptyIterator();
        return super.getChildAxisIterator(contextNode);
    }
    /**
    * Returns an Iterator used to traverse the parent axis of
    * the specified context node.
    *
    * @param contextNode the node to be examined
    *
    * @return an Iterator for traversing the parent axis
    * of the context node
    * @throws UnsupportedAxisException if the parent axis is not supported
    */
    public Iterator getParentAxisIterator( final Object contextNode ) throws UnsupportedAxisException {
        if (contextNode instanceof PropertyImpl) {
            PropertyImpl prop = (PropertyImpl)contextNode;
            return new Iterator() {
                // Yields the parent at most once; the root yields nothing.
                PropertyImpl parent = prop.getParentImpl();
                public boolean hasNext() {
                    return parent != null;
                }
                public Object next() {
                    PropertyImpl p = parent;
                    parent = null;
                    return p;
                }
                public void remove() {
                    throw new UnsupportedOperationException("remove");
                }
            };
        }
        return super.getParentAxisIterator(contextNode);
    }
    /**
    * Returns the parent node of the specified context node.
    *
    * @param contextNode the node to be examined
    *
    * @return the parent node of the context node
    * @throws UnsupportedAxisException if the parent axis is not supported
    */
    public Object getParentNode( Object contextNode ) throws UnsupportedAxisException {
        if (contextNode instanceof PropertyImpl) {
            return ((PropertyImpl)contextNode).getParentImpl();
        }
        return super.getParentNode(contextNode);
    }
}
