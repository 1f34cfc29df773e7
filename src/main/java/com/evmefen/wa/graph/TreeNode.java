/*
 * Node of an ordered tree: children form a doubly linked list through first and last, siblings
 * link through next and prev, and insertChild sets the parent back-link. Hash and equality recurse
 * over the payload and the children in order, and clone copies the subtree.
 */
package com.evmefen.wa.graph;

public class TreeNode implements Cloneable {
  public TreeNode first;
  public TreeNode last;
  public TreeNode next;
  public TreeNode prev;
  public TreeNode parent;
  public Object obj;

  public TreeNode() {
  }

  public TreeNode(Object obj) {
    this.obj = obj;
  }

  /**
   * Appends this node as the parent's last child when a parent is given.
   */
  public TreeNode(Object obj, TreeNode parent) {
    this.obj = obj;
    if (parent != null)
      parent.addChild(this);
  }

  @Override
  public int hashCode() {
    int code = 0;
    if (obj != null)
      code = obj.hashCode();
    for (TreeNode tn = first; tn != null; tn = tn.next)
      code += tn.hashCode();
    return code;
  }

  @Override
  public boolean equals(Object otherObj) {
    if (otherObj != null && otherObj instanceof TreeNode) {
      TreeNode other = (TreeNode)otherObj;
      if (obj != null && other.obj == null || 
          obj == null && other.obj != null ||
          obj != null && other.obj != null && !obj.equals(other.obj))
        return false;
      TreeNode tn1 = first;
      TreeNode tn2 = other.first;
      // Stops at the first null on either side, so differing child counts are unequal.
      for (; tn1 != null || tn2 != null; tn1 = tn1.next, tn2 = tn2.next) {
        if (tn1 == null || tn2 == null || !tn1.equals(tn2))
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * A null refNode appends; otherwise inserts before refNode, which must already be a child of
   * this node.
   */
  public TreeNode insertChild(TreeNode newNode, TreeNode refNode) {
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
    newNode.parent = this;
    return newNode;
  }

  public TreeNode addChild(TreeNode node) {
    return insertChild(node, null);
  }

  /**
   * Unlinks node from the sibling chain; its subtree stays attached and its parent field is not
   * changed.
   */
  public TreeNode removeChild(TreeNode node) {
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

  @Override
  public Object clone() {
    // Payloads are shared, not copied; the copy has no parent or siblings.
    TreeNode ctn = new TreeNode(obj);
    for (TreeNode tn = first; tn != null; tn = tn.next) {
      ctn.addChild((TreeNode) tn.clone());
    }
    return ctn;
  }
}
