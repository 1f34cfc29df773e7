/*
 * Doubly linked list of Ln nodes tracked by first and last; nodes are linked in place, so a node
 * can sit in only one list at a time. Equality and hash follow the payloads in order.
 */
package com.evmefen.wa.graph;

public class Ll {
  public Ln first;
  public Ln last;

  @Override
  public int hashCode() {
    int code = 0;
    for (Ln ln = first; ln != null; ln = ln.next)
      code += ln.hashCode();
    return code;
  }

  @Override
  public boolean equals(Object otherObj) {
    if (otherObj != null && otherObj instanceof Ll) {
      Ll other = (Ll)otherObj;
      Ln ln1 = first;
      Ln ln2 = other.first;
      // Advances both lists together and stops at the first null on either side, so lists of
      // different lengths are unequal.
      for (; ln1 != null || ln2 != null; ln1 = ln1.next, ln2 = ln2.next) {
        if (ln1 == null || ln2 == null || !ln1.equals(ln2))
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * A null refNode appends; otherwise newNode goes before refNode, which must be in this list.
   */
  public Ln insert(Ln newNode, Ln refNode) {
    if (refNode == null) { // add the node
      newNode.next = null;
      newNode.prev = last;
      if (last != null)
        last.next = newNode;
      else 
        first = newNode;
      last = newNode;
    } else {
      newNode.next = refNode;
      newNode.prev = refNode.prev;
      if (refNode.prev != null)
        refNode.prev.next = newNode;
      else
        first = newNode;
      refNode.prev = newNode;
    }
    return newNode;
  }

  public Ln add(Ln node) {
    return insert(node, null);
  }

  /**
   * Returns node unlinked.
   */
  public Ln remove(Ln node) {
    if (node.prev != null)
      node.prev.next = node.next;
    else
      first = node.next;
    if (node.next != null)
      node.next.prev = node.prev;
    else
      last = node.prev;
    node.next = null;
    node.prev = null;
    return node;
  }

  /**
   * Puts newNode in oldNode's place and returns oldNode unlinked.
   */
  public Ln replace(Ln newNode, Ln oldNode) {
    if (oldNode.prev != null)
      oldNode.prev.next = newNode;
    else
      first = newNode;
    if (oldNode.next != null)
      oldNode.next.prev = newNode;
    else
      last = newNode;
    newNode.prev = oldNode.prev;
    newNode.next = oldNode.next;
    oldNode.next = null;
    oldNode.prev = null;
    return oldNode;
  }
}
