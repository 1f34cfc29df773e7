/*
 * A positioned link with a template name and a target object.
 */
package com.evmefen.wa.render;

public interface WebLink  {
    
    public int                  getPosition();
    public String               getTemplateName();
    public WebObject            getLinkedObject();

}
