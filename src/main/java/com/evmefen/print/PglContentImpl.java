/*
 * Holds one content entry of a story element. The id and name are read once from its Property when
 * it is built. Linked objects are added afterwards through addLinkedObject, and items stays null
 * unless other code in the package assigns it.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglContentImpl implements PglContent {
    String id, href, name, channel;
    PglItemImpl[] items;
    PglStoryElementImpl parent;
    PglLinkedObjectImpl[] linkedObjects;
    PropertyImpl prop;

    PglContentImpl(PropertyImpl prop, String channel, PglStoryElementImpl parent) {
        this.prop = prop;
        this.channel = channel;
        this.parent = parent;

        this.id = prop.getAttribute("id");
        this.name = prop.getAttribute("name");
    }

    /**
     * Grows the array by one slot on each call and copies the old entries across, so insertion
     * order is kept; duplicates are not checked.
     */
    void addLinkedObject(PglLinkedObjectImpl linkedObject) {
        if (this.linkedObjects == null) {
            this.linkedObjects = new PglLinkedObjectImpl[1];
            this.linkedObjects[0] = linkedObject;
        }
        else {
            PglLinkedObjectImpl[] a = new PglLinkedObjectImpl[linkedObjects.length + 1];
            System.arraycopy(linkedObjects, 0, a, 0, linkedObjects.length);
            a[a.length-1] = linkedObject;
            this.linkedObjects = a;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getChannel() {
        return channel;
    }

    public PglItem[] getItems() {
        return items;
    }

    public PglStoryElement getParent() {
        return parent;
    }

    /**
     * Returns the first linked object, or null when none was added.
     */
    public PglLinkedObject getLinkedObject() {
        return (linkedObjects != null && linkedObjects.length > 0) ? linkedObjects[0] : null;
    }

    public PglLinkedObject[] getLinkedObjects() {
        return linkedObjects;
    }

    public com.evmefen.siteconfig.Property getProperty() {
        return prop;
    }

    public String getHref() {
        return href;
    }
}
