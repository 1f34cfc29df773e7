/*
 * Base for expression nodes whose children form a singly linked list through each child's next
 * field, tracked by first and last; pushChild appends, prune simplifies and trace prints the tree.
 */
package com.evmefen.eom.query;

public abstract class ContainerExpr extends QueryExpr {

	protected QueryExpr first;
	protected QueryExpr last;
	
	public QueryExpr getFirst() {
		return first;
	}
	
	public boolean isContainerExpr() {
		return true;
	}
	
	public boolean isEmpty() {
		return first == null;
	}
	
	/**
	 * Prunes each child first, then unlinks empty children and replaces redundant ones by their
	 * first child, keeping the sibling link; AND(OR(x), empty) becomes AND(x), and last is
	 * recomputed.
	 */
	public void prune() {
		QueryExpr q = first;
		QueryExpr prev = null;
		while (q != null) {
			QueryExpr nxt = q.next;
			q.prune();
			if (q.isEmpty()) {
				if (prev != null) {
					prev.next = q.next;
				} else {
					first = q.next;
				}
			} else 
			if (q.isRedundant()) {
				q = q.getFirst();
				if (prev != null) {
					prev.next = q;
				} else {
					first = q;
				}
				q.next = nxt;
				prev = q;
			} else {
				prev = q;
			}
			q = nxt;
		}
		last = prev;
	}

	public ContainerExpr pushChild(QueryExpr qe) {
		// Clears next so an appended node does not drag along its old siblings.
		qe.next = null;
		if (last != null) {
			last.next = qe;
			last = qe;
		} else {
			last = qe;
			first = qe;
		}
		return this;
	}
	
	/**
	 * Reverses each child's subtree too, so the old first child becomes last.
	 */
	void reverseChildren() { 
		if (first != null) {
			last = first;
			QueryExpr oldnext, newnext = null, p = first;
			do {
				p.reverseChildren(); 
				oldnext = p.next; 
				p.next = newnext; 
				newnext = p;
				p = oldnext;
			} while (oldnext != null);
			first = newnext;
		}
	}
	
	void trace(int indent, int incr, StringBuffer sb) {
		for (int j = 0; j < indent; j++) { sb.append(' '); }
		if (this instanceof OrExpr) {
			sb.append("OR\n");
		} else
		if (this instanceof AndExpr) {
			sb.append("AND\n");
		} else
		if (this instanceof NotExpr) {
			sb.append("NOT\n");
		} else
		if (this instanceof ForTicketTypeExpr) {
			sb.append("FOR-TICKET-TYPE\n");
		} else
		if (this instanceof TogetherExpr) {
			sb.append("TOGETHER\n");
		} else {
			sb.append("CONTAINER ?\n");
		}
		indent += incr;
		QueryExpr q = first;
		while (q != null) {
			q.trace(indent, incr, sb);
			q = q.next;
		}
	}

}
