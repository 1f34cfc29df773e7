/*
 * Container expression carrying a type string and a maximum-iterations string, both kept unparsed.
 * The three-argument form also adds one child expression.
 */
package com.evmefen.eom.query;

public class ForTicketTypeExpr extends ContainerExpr
{
	String ticketType;
	String maxIters;

	public ForTicketTypeExpr(String ticketType, String maxIters)
	{
		this.ticketType = ticketType;
		this.maxIters = maxIters;
	}

	public ForTicketTypeExpr(String ticketType, String maxIters, QueryExpr e)
	{
		this(ticketType, maxIters);
		pushChild(e);
	}

}
