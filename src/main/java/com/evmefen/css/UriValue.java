/*
 * Serialises a URI as url('...'), escaping quotes, backslashes and newlines in it.
 */
package com.evmefen.css;

public class UriValue extends FunctionValue {
	String uri;

	public UriValue(String uri) {
		this.uri = uri;
	}

	public StringBuffer serialise(StringBuffer sb) {
		sb.append("url('");
		Util.escapeLiteral(uri, '\'', sb);
		sb.append("')");
		return sb;
	}
}
