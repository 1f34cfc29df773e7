/*
 * Container expression for logical negation; the one-argument constructor adds its operand as the
 * child.
 */
package com.evmefen.eom.query;

public class NotExpr extends ContainerExpr
{
	public NotExpr() {
	}

	public NotExpr(QueryExpr e) {
		pushChild(e);
	}
}
