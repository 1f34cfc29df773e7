package com.evmefen.eom.query;

/**
 * Values must come back in the same order as the sortKeys array; Sorter treats a null or
 * wrong-length result as all empty strings.
 */
public interface SortKeysResolver
{
	/**
		Must return the value of each sort key.
		<BR>
		@return an array of objects with the same size of sortKeys parameter,
		containing the values of each sort key.
	*/
	public String[] getSortKeysValues(Object customObject, String[] sortKeys)
	  throws Exception;
}
