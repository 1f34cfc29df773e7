/*
 * A content block inside a story element: id, name, channel, items, owner and any linked
 * repository objects.
 */
package com.evmefen.print;

public interface PglContent extends GenericItem {
    public String getId();
    public String getName();
    public String getChannel();
    public PglItem[] getItems();
    public PglStoryElement getParent();
    public PglLinkedObject getLinkedObject();
    public PglLinkedObject[] getLinkedObjects();
}
