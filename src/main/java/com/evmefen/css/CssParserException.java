/*
 * Error codes for the CSS parser, held as small byte constants. CssParser passes them to its fatal
 * method, which logs the number, and this exception type can carry one code.
 */
package com.evmefen.css;

public class CssParserException extends Exception {

	public static byte ATTRIBUTE_NAME_EXPECTED = 1;
	public static byte BAD_CHAR = 2;
	public static byte BAD_IDENTIFIER = 3;
	public static byte BAD_SECOND_HALF = 4;
	public static byte COLON_EXPECTED = 5;
	public static byte COMMA_EXPECTED = 6;
	public static byte END_OF_INPUT = 7;
	public static byte ERR_IN_PSEUDO = 8;
	public static byte EXPRESSION_EXPECTED = 9;
	public static byte IDENT_EXPECTED = 10;
	public static byte LBRA_EXPECTED = 11;
	public static byte MULTI_SELECTORS_NOT_IMPL = 12;
	public static byte OPEN_FILE_ERROR = 13;
	public static byte RBRA_EXPECTED = 14;
	public static byte RPAREN_EXPECTED = 15;
	public static byte RSQBRA_EXPECTED = 16;
	public static byte RULESET_EXPECTED = 17;
	public static byte SELECTOR_EXPECTED = 18;
	public static byte SELECTOR_NOT_IMPLEMENTED = 19;
	public static byte SIMPLE_SELECTOR_EXPECTED = 20;
	public static byte SUBJECT_NOT_SPECIFIED = 21;
	public static byte TERM_EXPECTED = 22;
	public static byte UNGETC_NOT_POSSIBLE = 23;

	/**
	 * The code this exception was created with, one of the constants above.
	 */
	byte errcode;

	CssParserException( byte errcode ) {
		this.errcode = errcode;
	}

}
