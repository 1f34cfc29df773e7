/*
 * Collects a query's result and search-engine options and writes them as one q:Properties XML
 * element. List fields grow through their add methods. serialise writes, in a fixed order, only
 * the settings that are set: positive numbers, non-null strings and non-empty list entries.
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

public class Properties
{
	/**
	 * Zero or less means unset for all four ints, and serialise writes nothing for them.
	 */
	int maxResultItems;
	int maxQueryTimeout;
	int dictionaryThreshold;
	int offsetStartPoint;
	String whereCheckExistence;
	String languageRule;
	String languageMatch;
	String[] indexNames;
	SeSortKey[] seSortKeys;
	String[] excludeHighlightsFor;

	public void setLanguage(String rule, String match)
	{
		languageRule = rule;
		languageMatch = match;
	}

	public void addIndexName(String indexName)
	{
		// Grows by one slot by copying, so the new name always lands in the last slot.
		if (indexNames == null) {
			indexNames = new String[1];
		} else {
			String[] grown = new String[indexNames.length+1];
			System.arraycopy(indexNames, 0, grown, 0, indexNames.length);
			indexNames = grown;
		}
		indexNames[indexNames.length-1] = indexName;
	}

	public void addIndexNameMulti(String[] sa)
	{
		// The first call keeps the caller's array itself, so the caller's later changes to it show
		// here until a later add replaces it.
		if (indexNames == null) {
			indexNames = sa;
		} else {
			// Appends in order: existing {"a"} plus {"b","c"} gives {"a","b","c"}.
			String[] newa = new String[indexNames.length + sa.length];
			System.arraycopy(indexNames, 0, newa, 0, indexNames.length);
			System.arraycopy(sa, 0, newa, indexNames.length, sa.length);
			indexNames = newa;
		}
	}
	
	/**
	 * Same keep-then-append rule as addIndexNameMulti.
	 */
	public void addExcludeHighlightsForMulti(String[] sa)
	{
		if (excludeHighlightsFor == null) {
			excludeHighlightsFor = sa;
		} else {
			String[] newa = new String[excludeHighlightsFor.length + sa.length];
			System.arraycopy(excludeHighlightsFor, 0, newa, 0, excludeHighlightsFor.length);
			System.arraycopy(sa, 0, newa, excludeHighlightsFor.length, sa.length);
			excludeHighlightsFor = newa;
		}
	}
	
	public void addSearchEngineSortKey(SeSortKey sk)
	{
		// Same grow-by-one pattern as addIndexName; the order in which keys are added is the order
		// serialise writes them.
		if (seSortKeys == null) {
			seSortKeys = new SeSortKey[1];
		} else {
			SeSortKey[] grown = new SeSortKey[seSortKeys.length+1];
			System.arraycopy(seSortKeys, 0, grown, 0, seSortKeys.length);
			seSortKeys = grown;
		}
		seSortKeys[seSortKeys.length-1] = sk;
	}
	
	/**
	 * Appends to sb and returns the same buffer for chaining; hasSimilarity adds
	 * q:similarity='true' to the opening tag. Example: with only maxResultItems set to 50, it
	 * writes the opening tag, then a new line with <q:MaxResultItems value='50'/>, then the
	 * closing tag.
	 */
	StringBuffer serialise(StringBuffer sb, boolean hasSimilarity)
	{
		sb.append("\n<q:");
		sb.append("Properties");
		if (hasSimilarity) {
			sb.append(" q:");
			sb.append("similarity");
			sb.append("='true'");
		}
		sb.append(">");

		if (maxResultItems > 0) {
			sb.append("\n<q:");
			sb.append("MaxResultItems");
			sb.append(" value='");
			sb.append(maxResultItems);
			sb.append("'/>");
		}

		if (maxQueryTimeout > 0) {
			sb.append("\n<q:");
			sb.append("MaxQueryTimeout");
			sb.append(" value='");
			sb.append(maxQueryTimeout);
			sb.append("'/>");
		}

		if (indexNames != null) {
			int n = indexNames.length;
			for (int j=0; j<n; j++) {
				// Null or empty names are skipped, so a blank entry writes no Index element.
				if (indexNames[j]!=null && indexNames[j].length() > 0) {
					sb.append("\n<q:");
					sb.append("Index");
					sb.append(' ');
					sb.append("name");
					sb.append("='");
					// Values are passed through Xml.appendXmlAttributeValue with the apostrophe as
					// quote, matching the single-quoted attributes written here.
					Xml.appendXmlAttributeValue(sb, indexNames[j], '\'');
					sb.append("'/>");
				}
			}
		}

		if (seSortKeys != null) {
			for (int j=0; j<seSortKeys.length; j++) {
				seSortKeys[j].serialise(sb);
			}		
		}
		
		if (dictionaryThreshold > 0) {
			sb.append("\n<q:");
			sb.append("DictionaryThreshold");
			sb.append(" value='");
			sb.append(dictionaryThreshold);
			sb.append("'/>");
		}

		if (offsetStartPoint > 0) {
			sb.append("\n<q:");
			sb.append("OffsetStartPoint");
			sb.append(" value='");
			sb.append(offsetStartPoint);
			sb.append("'/>");
		}
		
		if (whereCheckExistence != null) {
			sb.append("\n<q:");
			sb.append("Where");
			sb.append(' ');
			sb.append("check_existence");
			sb.append("='");
			Xml.appendXmlAttributeValue(sb, whereCheckExistence, '\'');
			sb.append("'/>");
		}

		if (excludeHighlightsFor != null) {
			int n = excludeHighlightsFor.length;
			for (int j=0; j<n; j++) {
				if (excludeHighlightsFor[j]!=null && excludeHighlightsFor[j].length() > 0) {
					sb.append("\n<q:");
					sb.append("ExcludeHighlightsFor");
					sb.append(' ');
					sb.append("section");
					sb.append("='");
					Xml.appendXmlAttributeValue(sb, excludeHighlightsFor[j], '\'');
					sb.append("'/>");
				}
			}
		}
		
		// A single Language element carries whichever of rule and match are set; if neither is
		// set, nothing is written.
		if (languageRule!=null || languageMatch!=null) {
			sb.append("\n<q:");
			sb.append("Language");
			if (languageRule!=null) {
				sb.append(' ');
				sb.append("rule");
				sb.append("='");
				Xml.appendXmlAttributeValue(sb, languageRule, '\'');
				sb.append("'");
			}
			if (languageMatch!=null) {
				sb.append(' ');
				sb.append("match");
				sb.append("='");
				Xml.appendXmlAttributeValue(sb, languageMatch, '\'');
				sb.append("'");
			}
			sb.append("/>");
		}

		sb.append("</q:");
		sb.append("Properties");
		sb.append(">");

		return sb;
	}
}
