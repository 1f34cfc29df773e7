/*
 * Base for selectors built from a left and a right sub-selector. Equality requires exactly the
 * same class, equal pseudo-elements and pairwise equal sub-selectors, where two nulls count as
 * equal. Cloning also clones each non-null sub-selector rather than sharing it.
 */
package com.evmefen.css;

/**
 * a non-terminal selector from which others derive
 */
public abstract class NTSelector extends Selector {
	public Selector left, right;
	
	public NTSelector(Selector l, Selector r) {
		left = l;
		right = r;
	}
	
	public Selector getLeft() {
		return left;
	}
	
	public Selector getRight() {
		return right;
	}

	public boolean equals(Object obj) {
		NTSelector other;
		return getClass()==obj.getClass() && samePseudoElements((NTSelector)(other=(NTSelector)obj)) && 
			   ((left==null && other.left==null) || (left!=null && other.left!=null && left.equals(other.left))) &&
			   ((right==null && other.right==null) || (right!=null && other.right!=null && right.equals(other.right)));
	}

	public Object clone() throws CloneNotSupportedException {
		NTSelector s = (NTSelector)super.clone();
		if( s.left!=null ) {
			s.left = (Selector)s.left.clone();
		}
		if( s.right!=null ) {
			s.right = (Selector)s.right.clone();
		}
		return s;
	}
}
