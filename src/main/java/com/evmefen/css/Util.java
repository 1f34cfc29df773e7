package com.evmefen.css;

public class Util {
	/**
	 * appends s escaped for a css literal delimited by quote
	 */
	public static StringBuffer escapeLiteral(String s, char quote, StringBuffer sb) {
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c == quote || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\a ");
			} else {
				sb.append(c);
			}
		}
		return sb;
	}
}
