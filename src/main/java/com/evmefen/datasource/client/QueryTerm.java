package com.evmefen.datasource.client;

/**
 * A term of a data source query: the field, the value and the operator that compares them.
 */
public class QueryTerm {
	public String fieldName;
	public String value;
	public String operator;
}
