/*
 * Holds loids as strings and converts them to and from EomDb byte form and a single string split
 * on spaces or semicolons. toString joins them with semicolons, so the string constructor can read
 * its output back when no loid contains either delimiter.
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.EomDb;

import java.util.StringTokenizer;

public class LoidArray
{
	String[] loids;

	public LoidArray(String[] loidsArray)
	{
		// The caller's array is kept, not copied, and toStringArray returns this same array.
		loids = loidsArray;
	}
	
	public LoidArray(byte[][] loidsArray)
	{
		loids = new String[loidsArray.length];
		for (int j=0; j<loids.length; j++) {
			loids[j] = EomDb.serialiseLoid(loidsArray[j]);
		}
	}
	
	public LoidArray(String loidsString)
	{
		StringTokenizer st = new StringTokenizer(loidsString, " ;");
		int n = st.countTokens();
		// Empty or delimiter-only input gives zero tokens, hence an empty array.
		if (n > 0) {
			loids = new String[n];
			// n is reused as the write index.
			n = 0;
			while (st.hasMoreTokens()) {
				loids[n++] = st.nextToken();
			}
		} else {
			loids = new String[0];
		}
	}
	
	public String[] toStringArray()
	{
		return loids;
	}

	public byte[][] toByteArrayArray()
	{
		byte[][] aa = new byte[loids.length][];
		for (int j=0; j<loids.length; j++) {
			aa[j] = EomDb.deserialiseLoid(loids[j]);
		}
		return aa;
	}
	

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (loids.length > 0) sb.append(loids[0]);
		for (int j=1; j<loids.length; j++) {
			sb.append(';');
			sb.append(loids[j]);
		}

		return sb.toString();
	}
}
