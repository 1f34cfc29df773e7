/*
 * Holds an ordered tree of TreeNode through its root, with deep cloning and structural equality
 * delegated to the root. Two iterators navigate from a context node, one over its children and one
 * to its parent, and each can remove what it last returned.
 */
package com.evmefen.wa.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class Tree implements Cloneable {
	static final Logger log = Logger.getLogger("tree");
	static final boolean TRACE = false;

	public TreeNode root;

	@Override
	public Object clone() {
		Tree t = new Tree();
		if (root != null) {
			t.root = (TreeNode) root.clone();
		}
		return t;
	}

	@Override
	public int hashCode() {
		if (root != null)
			return root.hashCode();
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		Tree other;
		return obj != null && obj instanceof Tree
				&& ((other = (Tree) obj).root == null && root == null || (root != null && other.root != null && root
						.equals(other.root)));
	}

	public static class ChildAxisIterator implements Iterator {
		Tree tree;
		TreeNode treeNode;
		TreeNode prev;
		Object obj;
		Object prevObj;

		/**
		 * A node with children yields them in order; a leaf yields its payload once; any other
		 * context yields the root and the siblings after it.
		 */
		public ChildAxisIterator(Tree tree, Object context) {
			this.tree = tree;
			if (context instanceof TreeNode) {
				treeNode = (TreeNode) context;
				if (treeNode.first == null) {
					obj = treeNode.obj;
					// prev points at the leaf so remove can clear its payload.
					prev = treeNode;
				}
				treeNode = treeNode.first;
			} else {
				if (tree != null)
					treeNode = tree.root;
			}
		}

		public boolean hasNext() {
			return treeNode != null || obj != null;
		}

		public Object next() {
			if (treeNode != null) {
				prev = treeNode;
				treeNode = treeNode.next;
				return prev;
			}
			if (obj != null) {
				prevObj = obj;
				obj = null;
				return prevObj;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// After a payload, clears it on the leaf; after a node, unlinks it with its subtree or
			// empties the tree; prev is cleared, so a repeated call does nothing.
			if (prevObj != null) {
				prev.obj = null;
				prevObj = null;
				prev = null;
			} else if (prev != null) {
				if (prev.parent != null) {
					prev.parent.removeChild(prev);
				} else {
					if (tree != null)
						tree.root = null;
				}
				prev = null;
			}
		}

	}

	public static class ParentAxisIterator implements Iterator {
		Tree tree;
		TreeNode treeNode;
		TreeNode prev;

		/**
		 * Yields at most the context node's parent; remove detaches that parent's whole subtree or
		 * empties the tree.
		 */
		public ParentAxisIterator(Tree tree, Object context) {
			this.tree = tree;
			if (context instanceof TreeNode) {
				treeNode = ((TreeNode) context).parent;
			} else {
				treeNode = null;
			}
		}

		public boolean hasNext() {
			return treeNode != null;
		}

		public Object next() {
			if (treeNode != null) {
				prev = treeNode;
				treeNode = null;
				return prev;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			if (prev != null) {
				if (prev.parent != null) {
					prev.parent.removeChild(prev);
				} else {
					if (tree != null)
						tree.root = null;
				}
			}
		}

	}
}
