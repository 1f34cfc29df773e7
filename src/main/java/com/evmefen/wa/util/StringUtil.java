/*
 * Converts between Strings and bytes one char per byte, using codes 0–255, and re-expresses a
 * string's UTF-8 bytes as one char per byte.
 */
package com.evmefen.wa.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {

	public static class Not_ISO_8859_1_String extends Exception {
		public Not_ISO_8859_1_String(String message) {
			super(message);
		}
	}

	/**
	 * Any char above 0xFF rejects the whole string, and the exception message carries it.
	 */
	public static byte[] narrowToBytes(String s) throws Not_ISO_8859_1_String {
		char ca[] = s.toCharArray();
		byte ba[] = new byte[ca.length];
		char c;
		for(int j = 0; j < ca.length; j++) {
			if((c = ca[j]) >> 8 != 0)
				throw new Not_ISO_8859_1_String(s);
			ba[j] = (byte)c;
		}
		return ba;
	}

	public static String widenToString(byte ba[]) {
		return widenToString(ba,0,ba.length);
	}

	public static String widenToString(byte ba[], int off, int len) {
		char ca[] = new char[len];
		for(int j = 0; j < len; j++)
			ca[j] = (char)(ba[off + j] & 0xff);
		return new String(ca);
	}

	/**
	 * Example: "é" encodes to the UTF-8 bytes 0xC3 0xA9 and comes back as the two chars "Ã©"; null
	 * is returned unchanged.
	 */
	public static String toUtf8String(String s) {
		if(s != null) {
			try {
				return widenToString(s.getBytes("UTF-8"));
			}
			catch(UnsupportedEncodingException ex) {
			}
		}
		return s;
	}

}
