/*
 * Holds a named tree node with a string value and an optional attribute list, and compares nodes
 * by content so they can serve as hash keys. The constructors that take no value set it to ""
 * rather than null, and attributes stay null unless one is given.
 */
package com.evmefen.eom.tickets;

import com.evmefen.wa.graph.Ll;

public class TicketNode {
  public String name;
  public String value;
  public Ll attributes;

  public TicketNode(String name) {
    this.name = name;
    this.value = "";
  }

  public TicketNode(String name, Ll attributes) {
    this.name = name;
    this.value = "";
    this.attributes = attributes;
  }

  public TicketNode(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  /**
   * Sums the hashes of the non-null fields, with a null field adding 0, so nodes that are equal by
   * field also get the same hash.
   */
  public int hashCode() {
    int code = 0;
    if (this.name != null) {
      code = this.name.hashCode();
    }
    if (this.value != null) {
      code += this.value.hashCode();
    }
    if (this.attributes != null) {
      code += this.attributes.hashCode();
    }
    return code;
  }

  /**
   * Two nodes are equal only when name, value and attributes are each either both null or equal.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof TicketNode)) {
      return false;
    }
    TicketNode other = (TicketNode)obj;
    if ((this.name == null && other.name != null) || (this.name != null && other.name == null) || 
        (this.name != null && other.name != null && !this.name.equals(other.name))) {
      return false;
    }
    if ((this.value == null && other.value != null) || (this.value != null && other.value == null) || 
        (this.value != null && other.value != null && !this.value.equals(other.value))) {
      return false;
    }
    if ((this.attributes == null && other.attributes != null) || (this.attributes != null && other.attributes == null) || 
        (this.attributes != null && other.attributes != null && !this.attributes.equals(other.attributes))) {
      return false;
    }
    return true;
  }
  
}
