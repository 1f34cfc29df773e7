/*
 * Container expression whose children are combined by logical OR.
 */
package com.evmefen.eom.query;

public class OrExpr extends ContainerExpr
{
	public OrExpr() {
	}

	public OrExpr(QueryExpr e1, QueryExpr e2) {
		pushChild(e1);
		pushChild(e2);
	}

	/**
	 * Redundant when it has exactly one child, since OR over one operand equals that operand; with
	 * no children it is not redundant.
	 */
	public boolean isRedundant()
	{
		return (first!=null && first.next==null);
	}
}
