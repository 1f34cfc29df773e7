/*
 * Rewrites CSS text, given as a char array, into web-oriented CSS by parsing it with a
 * hand-written recursive-descent reader and re-emitting each part into a shared output buffer. The
 * three public entry points reset the cursor, line counter and output and then parse a whole
 * stylesheet, a bare declaration list, or a single colour term. Selectors are copied as they are
 * parsed. Each declaration's value becomes a chain of terms that a per-property converter from a
 * static table rewrites; other properties fall back to default serialisation. Errors are only
 * logged, and parsing recovers by skipping to a stop character, so an instance handles one
 * conversion at a time.
 */
package com.evmefen.css;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class StyleConverterForWeb {
	private static final Logger log = Logger.getLogger("styleconvfw");

	private PageAccessories pageAccessories;
	/**
	 * Output of the running conversion; it is replaced at the start of each entry point and set to
	 * null once the result array is copied out.
	 */
	private StringBuffer	out;	
	/**
	 * Cursor over the input: buf[start..end) is still unread, and after getc hits the end start
	 * becomes end+1, which ungetc treats as a no-op marker.
	 */
	private char[] buf;
	private int start;
	private int end;
	/**
	 * Line number used only in error logs; getc and whitespace() increment it on line breaks and
	 * ungetc decrements it when stepping back over one.
	 */
	private int	line;	
	/**
	 * Set when getc returned a high surrogate, so the next char read must be a low surrogate.
	 */
	private boolean	returnedFirstHalf;
	/**
	 * Ensures the whole input is logged at most once per conversion, however many errors occur.
	 */
	private boolean	bufferLogged;
	
	private int		rulesetStart;
	/**
	 * Head and tail of the term chain for the expression being parsed; expr resets both and
	 * addTerm appends.
	 */
	private Term	firstTerm,	lastTerm;
	private Ident	currPropertyName;
	/**
	 * Operator in front of the next term: '/', ',' or ' ' for plain juxtaposition.
	 */
	private char	currOper;
	
	/**
	 * Standard border-style keywords that BorderStyle passes through unchanged.
	 */
	private static Set borderStyles = new HashSet();
	/**
	 * Maps a lower-cased property name to its Converter; properties mapped to skip are dropped
	 * from the output, and unlisted ones go through defaultProcess.
	 */
	private static HashMap converters;
	private static Converter skip;
	static {
		borderStyles.add("none");
		borderStyles.add("hidden");
		borderStyles.add("dotted");
		borderStyles.add("dashed");
		borderStyles.add("solid");
		borderStyles.add("double");
		borderStyles.add("groove");
		borderStyles.add("ridge");
		borderStyles.add("inset");
		borderStyles.add("outset");
		
		converters = new HashMap();
		skip = new Skip();
		Converter c = new BorderStyle();
		converters.put("border-left-style", c);
		converters.put("border-top-style", c);
		converters.put("border-right-style", c);
		converters.put("border-bottom-style", c);
		converters.put("text-underline-style", new TextUnderlineStyle());
		converters.put("text-underline-color", skip);
		converters.put("text-underline-mode", skip);		
		converters.put("text-underline-position", skip);
		converters.put("text-underline-size", skip);
		c = new Spacing();
		converters.put("letter-spacing", c);
		converters.put("word-spacing", c);
		converters.put("line-spacing", skip);
		converters.put("list-style-indent", skip);
		
		c = new Length();
		converters.put("border-left-width", c);
		converters.put("border-top-width", c);
		converters.put("border-right-width", c);
		converters.put("border-bottom-width", c);
		converters.put("line-height", c);
		converters.put("margin-left", c);
		converters.put("margin-right", c);
		converters.put("margin-top", c);
		converters.put("margin-bottom", c);
		converters.put("padding-left", c);
		converters.put("padding-right", c);
		converters.put("padding-top", c);
		converters.put("padding-bottom", c);
	}
	
	public StyleConverterForWeb(PageAccessories pacc) {
		pageAccessories = pacc;
	}
	
	public PageAccessories getPageAccessories() {
		return pageAccessories;
	}
	
	/**
	 * Parses rulesets until the input is used up; a ruleset whose first selector fails is skipped
	 * up to and including the next '}'.
	 */
	public char[] convert(char[] b) throws Exception {
		out = new StringBuffer();
		line = 1;

		buf = b;
		bufferLogged = false;
		start = 0;
		end = buf.length;
				
		ws();
		while (start < end) {
			rulesetStart = start;
			if (!ruleset()) {
				// resync stops in front of the '}', so getc consumes it; at end of input getc just
				// returns 0.
				resync('}');
				getc();
			}
			ws();
		}
		
		int len = out.length();
		char[] buf = new char[len];
		// Copies the output into a new exact-length array; this local shadows the input field.
		out.toString().getChars(0, len, buf, 0);
		out = null;
		return buf;
	}

	/**
	 * Parses a declaration list with no selector or braces, such as "color: red; margin-left: 2",
	 * writing each converted declaration.
	 */
	public char[] convertRules(char[] b) throws Exception {
		out = new StringBuffer();
		line = 1;

		buf = b;
		bufferLogged = false;
		start = 0;
		end = buf.length;
				
		ws();
		declaration();
		while (peekc(';')) {
			ws();
			declaration();
		}

		int len = out.length();
		char[] buf = new char[len];
		out.toString().getChars(0, len, buf, 0);
		out = null;
		return buf;
	}

	/**
	 * Parses one term; when it yields a value, returns its serialised form, and otherwise returns
	 * the same input array unchanged. For example "#abc" becomes an RgbValue of 170, 187 and 204.
	 */
	public char[] convertColor(char[] b) {
		char[] buf2;
		out = new StringBuffer();
		line = 1;

		buf = b;
		bufferLogged = false;
		start = 0;
		end = buf.length;

		// term() does not reset the chain itself, and an unknown function adds no term, so this
		// null check tells whether anything was parsed.
		firstTerm = null;
		if (term() && firstTerm != null) {
			firstTerm.serialise(out);
			int len = out.length();
			buf2 = new char[len];
			out.toString().getChars(0, len, buf2, 0);
		} else {
			buf2 = b;
		}
		
		out = null;
		return buf2;
	}

	/**
	 * Copies comma-separated selectors to the output, then converts the declarations inside the
	 * braces; returns false only when the first selector fails, leaving recovery to convert.
	 */
	boolean ruleset() {
		if (!selector()) return false;
		while (peekc(',')) {
			out.append(',');
			ws();
			if (!selector()) {
				fatal("selectorExpected");
				resync('{');
				break;
			}
		}
		// On a missing '{', match logs the error and skips to just before the next '{' without
		// consuming it.
		match('{', "lbraExpected");
		out.append(' ').append('{').append('\n');
		ws();
		// Declarations may be empty, so input such as "p{;;}" is accepted.
		declaration();
		while (peekc(';')) {
			ws();
			declaration();
		}
		ws();
		match('}', "rbraExpected");
		out.append('}').append('\n');
		ws();
		return true;
	}

	/**
	 * Reads "name: expr" and hands it to a converter; returns false only for a '-' not followed by
	 * a name-start char, after pushing both chars back.
	 */
	boolean declaration() {
		currPropertyName = null;
		char c = getc();
		if (c == '-') {
			if (!isNmStart(getc())) {
				ungetc();
				// Two ungetc calls undo both the '-' and the char read after it.
				ungetc();
				return false;
			} else {
				ungetc();
			}
		} else if (!isNmStart(c)) {
			// error: declarations are optional but must begin
			// with nmstart or '-'
			ungetc();
			// Leaves the cursor untouched and reports success, which makes an empty declaration
			// before ';' or '}' legal.
			return true;	
		}
		StringBuffer name = getIdent(c);

		ws();
		match(':', "colonExpected");
		ws();
		
		if (!expr()) {
			fatal("expressionExpected");
			resync(';');
			return true;
		} else {
			// Lower-casing makes the converter lookup case-insensitive: "Margin-Left" selects
			// Length.
			currPropertyName = new Ident(name.toString().toLowerCase());
			// firstTerm stays null when the expression was only an unknown function, and then
			// nothing is written for the declaration.
			if (firstTerm != null) {
				Converter cv;
				if ((cv = (Converter) converters.get(currPropertyName.toString())) != null) {
					cv.process(this);
				} else {
					defaultProcess();
				}
			}
			return true;
		}
	}

	/**
	 * Letters, underscore, any char from U+00A1 up, and backslash (start of an escape); digits and
	 * '-' cannot start a name.
	 */
	private boolean isNmStart(char c) {
		return (c >= 'a' && c <= 'z') ||
			   (c >= 'A' && c <= 'Z') ||
			   (c == '_') ||
			   (c >= '\u00a1') ||
			   (c == '\\');
	}

	private StringBuffer getIdent(char c) {
		StringBuffer s = new StringBuffer();
		if (c != '\\') {
			s.append(c);
		} else {
			ungetc();
		}
		// Stops at the first non-name char, at end of input, or at an escape that decodes to 0.
		while ((c = getNmChar()) != 0) {
			s.append(c);
		}
		return s;
	}

	/**
	 * Reads buf directly rather than through getc, so no newline or surrogate handling happens
	 * here; a non-name char is stepped back over and 0 is returned.
	 */
	private char getNmChar() {
		if (start < end) {
			char c = buf[start++];
			if (
				  (c >= 'a' && c <= 'z') ||
				  (c >= 'A' && c <= 'Z') ||
				  (c >= '0' && c <= '9') ||
				  (c == '-') ||
				  (c == '_') ||
				  (c >= '\u00a1')
				) {
				return c;
			} else if (c == '\\') {
				return getcEscaped(false);
			}
			--start;
		}
		return 0;
	}

	/**
	 * Decodes the char after a backslash: up to six hex digits form a code point, and one
	 * following whitespace char is consumed as a terminator. "\41 " yields 'A' (0x41), and values
	 * above 0xFFFD are clamped to 0xFFFD; any other char is returned as is.
	 */
	private char getcEscaped(boolean inLiteral) {
		char c = getc();
		if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
			int unichar = 0;
			int j;
			for (j = 0; j < 6; ++j) {
				if (c >= '0' && c <= '9') {
					unichar = (unichar << 4) | (c - '0');
				} else if (c >= 'a' && c <= 'f') {
					unichar = (unichar << 4) | (c - 'a' + 10);
				} else if (c >= 'A' && c <= 'F') {
					unichar = (unichar << 4) | (c - 'A' + 10);
				} else if (
					(c == ' ') ||
					(c == '\t') ||
					(c == '\n') ||
					(c == '\r') ||
					(c == '\f')
					) {
					if (c == '\r' && getc() != '\n') {
						ungetc();
					}
					c = getc();
					break;
				} else {
					break;
				}
				c = getc();
			}
			// Steps back over the first char that was not part of the escape.
			ungetc();
			if (unichar > 65533) { // \\fffd
				unichar = 65533;
			}
			return (char)unichar;
		} else {
			// Inside a quoted string, an escaped line break is a continuation: 0 tells literal()
			// to drop it.
			if (inLiteral && (c == '\n' || c == '\r' || c == '\f')) {
				if (c == '\r' && getc() != '\n') {
					ungetc();
				}
				++line;
				return 0;
			} else {
				return c;
			}
		}
	}

	/**
	 * Parses a term followed by any number of operator and term pairs; the expression ends at the
	 * first char that cannot start a term, such as ';'.
	 */
	boolean expr() {
		lastTerm = null;
		firstTerm = null;
		if (!term()) return false;
		while (oper()) {
			if (!term()) {
				// error
				break;
			}
		}
		return true;
	}

	/**
	 * Consumes '/' or ',' and records it; otherwise records a space and consumes nothing, so it
	 * returns false only at end of input.
	 */
	boolean oper() {
		if (start >= end) return false;
		char c = getc();
		if (c == '/' || c == ',') {
			currOper = c;
			ws();
		} else {
			currOper = ' ';
			ungetc();
		}
		return true;
	}

	boolean term() {
		if (start >= end) return false;
		char uniop = 0;
		char c = getc();
		// A '-' not followed by a digit is put back and treated as the start of an identifier such
		// as "-moz-foo"; a '+' is simply dropped.
		if (c == '+' || c == '-') {
			uniop = c;
			c = getc();
			if ((uniop == '-') && (c < '0' || c > '9')) {
				ungetc();
				c = uniop;
			}
		}
		// A number plus optional unit: "12px" gives 12 with unit "px", and "50%" gives unit "%".
		if ((c >= '0' && c <= '9') || c == '.') {
			NumericValue val = number(c, uniop == '-');
			val.setUnit(getUnit());
			addTerm(val);
			ws();
		} else if ((c == '-') || isNmStart(c)) {
			if (c == '-') {
				if (!isNmStart(getc())) {
					ungetc();
					ungetc();
					return false;
				} else {
					ungetc();
				}
			}
			String ident = getIdent(c).toString();
			ws();
			// An identifier followed, after optional whitespace, by '(' is a function call;
			// otherwise it is a symbol.
			if ((c = getc()) == '(') {
				ws();
				function(ident);
				ws();
			} else {
				ungetc();
				addTerm(new SymbolValue(ident));
			}
		} else if ((c == '\'') || (c == '\"')) {
			StringBuffer value = literal(c);
			ws();
			addTerm(new LiteralValue(value.toString()));
		} else if (c == '#') {
			hexcolor();
			ws();
		} else {
			// Anything else is pushed back and ends the expression.
			ungetc();
			return false;
		}
		return true;
	}

	/**
	 * Reads up to six hex digits after '#': three digits are doubled ("#a1f" gives 170, 17, 255),
	 * six are read in pairs, and any other count gives 0, 0, 0.
	 */
	void hexcolor() {
		char hs[] = new char[6];
		int i = 0;
		int r = 0, g = 0, b = 0;

		char c = getc();
		while (i < 6) {
			if (c >= '0' && c <= '9') {
				hs[i++] = (char)(c - '0');
				c = getc();
			} else if (c >= 'a' && c <= 'f') {
				hs[i++] = (char)(c - 'a' + 10);
				c = getc();
			} else if (c >= 'A' && c <= 'F') {
				hs[i++] = (char)(c - 'A' + 10);
				c = getc();
			} else {
				break;
			}
		}
		ungetc();
		if (i == 3) {
			r = (hs[0] << 4) + hs[0];
			g = (hs[1] << 4) + hs[1];
			b = (hs[2] << 4) + hs[2];
		} else if (i == 6) {
			r = (hs[0] << 4) + hs[1];
			g = (hs[2] << 4) + hs[3];
			b = (hs[4] << 4) + hs[5];
		}
		addTerm(new RgbValue(r, g, b));
	}

	/**
	 * Function names are matched case-insensitively; each known function adds one term, and an
	 * unknown one is skipped up to its ')' and adds none.
	 */
	void function(String name) {
		name = name.toLowerCase();
		if (name.equals("system-color")) {
			// Percentage passed to the colour's toRgb; it stays 100 when the argument is missing
			// or has no digits.
			int val = 100;
			StringBuffer lit;
			char c = getc();

			if (c == '\"' || c == '\'') {
				lit = literal(c);
			} else {
				lit = getName(c);
			}
			ws();
			if (peekc(',')) {
				ws();
				StringBuffer s = new StringBuffer();
				c = getc();
				while (c >= '0' && c <= '9') {
					s.append(c);
					c = getc();
				}
				if (c != '%') ungetc();
				try {
					val = Integer.parseInt(s.toString());
				} catch (Exception e) {}
			}

			String cname = lit.toString();
			Color color;
			if ((pageAccessories != null) && ((color = pageAccessories.getColor(cname)) != null)) {
				byte[] rgb = color.toRgb(val);
				addTerm(new RgbValue(rgb));
			} else {
				// Falls back to grey 190, 190, 190 when there are no page accessories or the
				// colour name is unknown.
				addTerm(new RgbValue(190, 190, 190));
			}
		} else if (name.equals("rgb")) {
			int r, g, b;
			r = getRgbComponent(true);
			g = getRgbComponent(true);
			b = getRgbComponent(false);
			addTerm(new RgbValue(r, g, b));
		} else if (name.equals("url")) {
			char c = getc();
			StringBuffer lit;

			if (c == '\"' || c == '\'') {
				lit = literal(c);
			} else {
				lit = getName(c);
			}
			addTerm(new UriValue(lit.toString()));
		} else if (name.equals("attr")) {
			char c = getc();
			StringBuffer lit = getName(c);
			addTerm(new AttrValue(lit.toString()));
		} else {
		    resync(')');
		}
		ws();
		match(')', "rparenExpected");
	}

	/**
	 * Reads digits with an optional '%' and, when asked, the following comma. A percentage is
	 * scaled to 0..255 with rounding: 50% gives (50*255+50)/100 = 128. Missing digits give 0.
	 */
	int getRgbComponent(boolean comma) {
		StringBuffer s = new StringBuffer();
		char c;

		ws();
		c = getc();
		while (c >= '0' && c <= '9') {
			s.append(c);
			c = getc();
		}
		boolean percentage;
		if (!(percentage = (c == '%'))) {
			ungetc();
		}
		if (comma) {
			ws();
			match(',', "commaExpected");
		}
		int v = 0;
		try {
			v = Integer.parseInt(s.toString());
		} catch (Exception e) {}
		if (percentage) {
			v = (v * 255 + 50) / 100;
		}
		return v;
	}
	
	/**
	 * Writes "name: value;" using the term chain's own serialisation.
	 */
	void defaultProcess() {
		StringBuffer sb = new StringBuffer();
		currPropertyName.serialize(sb);
		sb.append(':').append(' ');
		firstTerm.serialise(sb);
		sb.append(';').append('\n');
		out.append(sb);
	}
	
	/**
	 * Parses simple selectors joined by combinators until a ',' or '{' is reached.
	 */
	boolean selector() {
		if (!simpleSelector()) return false;
		while (combinator()) {
			if (!simpleSelector()) {
				fatal("simpleSelectorExpected");
				resync('{');
				break;
			}
		}
		return true;
	}

	/**
	 * Parses an optional type name or '*' followed by any number of .class, #id, :pseudo or [attr]
	 * parts, copying each to the output; returns whether anything was found.
	 */
	boolean simpleSelector() {
		boolean found = false;
		char c = getc();
		if (isNmStart(c)) {
			StringBuffer name = getIdent(c);
			out.append(name);
			c = getc();
			found = true;
		} else if (c == '*') {
			out.append(c);
			c = getc();
			found = true;
		}
		// c always holds one char of lookahead; the default case pushes it back and sets c to 0 to
		// end the loop.
		while (true) {
			switch(c) {
			case '.':
			case '#':
			case ':':
				out.append(c);
				c = getc();
				if (isNmStart(c)) {
					out.append(getIdent(c));
					found = true;
				} else {
					fatal("identExpected after: " + c);
					resync('{');
					return false;
				}
				break;
			case '[':
				out.append(c);
				ws();
				c = getc();
				boolean match = false;
				if (isNmStart(c)) {
					out.append(getIdent(c));
					ws();
					c = getc();
					// Accepts '=', '~=' and '|='; for '~' and '|' the '=' is read next.
					if (c == '=' || c == '~' || c == '|') {
						out.append(c);
						match = true;
					} else {
						ungetc();
					}
					if (match) {
						if (c != '=') {
							c = getc();
							if (c == '=') {
								out.append(c);
								ws();
							} else {
								ungetc();
							}
						}
						c = getc();
						if (c == '\"' || c == '\'') {
							// Quoted attribute values are re-emitted inside single quotes whatever
							// quote they had.
							out.append('\'');
							out.append(literal(c));
							out.append('\'');
						} else {
							out.append(getName(c));
						}
						found = true;
						ws();
					}
					match(']', "rsqbraExpected");
					out.append(']');
				} else {
					fatal("attributeNameExpected");
					resync('{');
					return false;
				}
				break;
			default:
				ungetc();
				c = 0;
				break;
			}
			if (c == 0) break;
			c = getc();
		}
		ws();
		return found;
	}

	/**
	 * Emits '+' or '>' with a space, or a single space for a descendant combinator; ',' and '{'
	 * are pushed back and end the selector.
	 */
	boolean combinator() {
		char c = getc();
		switch (c) {
		case '+':
		case '>':
			out.append(c).append(' ');
			ws();
			break;
		case ',':
		case '{':
			ungetc();
			return false;
		default:
			out.append(' ');
			ungetc();
			break;
		}
		return true;
	}
	
	
	
	/**
	 * Skips input up to the stop char or end of input, jumping over quoted strings; the stop char
	 * is pushed back, not consumed.
	 */
	void resync(char breakchar) {
		char c;
		while ((c=getc()) != breakchar) {
			if (c == 0) {
				break;
			} else if ((c == '\"') || (c == '\'')) {
				// skip quoted text so that a stop char inside it is ignored
				literal(c);
				ws();
				continue;
			}
		}
		ungetc();
	}

	/**
	 * Consumes c when it is next; otherwise logs errtype and skips to just before the next c.
	 */
	void match(char c, String errtype) {
		if (getc() != c) {
			fatal(errtype);
			resync(c);
		}
	}

	/**
	 * Consumes any mix of whitespace and comments.
	 */
	boolean ws() {
		boolean f;
		while (f = (whitespace() || comment()));
		return f;
	}
	
	// /*...*/
	boolean comment() {
		if (!peek("/*", 2)) return false;
		char c;
		while ((c = getc()) != 0) {
			if (c == '*') {
				if ((c=getc()) == '/') {
					break;
				} else {
					while (c == '*') {
						c = getc();
					}
					if (c == '/') {
						break;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads buf directly and counts lines, with the cr flag making "\r\n" count as one line; form
	 * feed is not treated as whitespace.
	 */
	boolean whitespace() {
		boolean found = false;
		boolean cr = false;
		char c;
		while (start < end) {
			c = buf[start++];
			if (
				  (c == ' ') ||
				  (c == '\t') ||
				  (c == '\n') ||
				  (c == '\r')
				  ) {
				found = true;
				if (c == '\n' || c == '\r') {
					if (c != '\n' || !cr) ++line;
					if (c == '\r') {
						cr = true;
						continue;
					}
				}
				cr = false;
			} else {
				--start;
				break;
			}
		}
		return found;
	}

	/**
	 * Takes the first char as given, then letters, digits, '.', '-' and '_'; getNameChar stops at
	 * ':' even though isNameChar accepts it.
	 */
	StringBuffer getName(char firstChar) {
		StringBuffer s = new StringBuffer();
		s.append(firstChar);
		char c;
		while ((c = getNameChar()) != 0) {
			s.append(c);
		}
		return s;
	}

	char getNameChar() {
		if (start < end) {
			char c = buf[start++];
			if (isNameChar(c) && c != ':') {
		  		return c;
			}
			--start;
		}
		return 0;
	}
	
	/**
	 * Reads up to the matching quote or end of input; the closing quote is consumed but not
	 * included, and escapes are decoded.
	 */
	StringBuffer literal(char quote) {
		StringBuffer s=new StringBuffer();
		char c = getc();
		while ((c != 0) && (c != quote)) {
			if (c == '\\') {
				if ((c = getcEscaped(true)) != 0) {
					s.append(c);
				}
			} else {
				s.append(c);
			}
			c = getc();
		}
		return s;
	}
	
	/**
	 * Consumes ch only if it is the next char, with no line or surrogate bookkeeping.
	 */
	boolean peekc(char ch) {
		if (start >= end) return false;
		if (buf[start] != ch) {
			return false;
		} else {
			++start;
			return true;
		}
	}

	/**
	 * Consumes the first sz chars of s only if the input continues with exactly them.
	 */
	boolean peek(String s, int sz) {
		if (end - start < sz) return false;
		for (int i = 0; i < sz; ++i) {
			if (buf[start + i] != s.charAt(i)) {
				return false;
			}
		}
		start += sz;
		return true;
	}

	/**
	 * Central reader. It returns 0 at end of input and folds CR, LF and CRLF into one '\n' while
	 * counting the line. A high surrogate must be followed by a low one. A disallowed char, such
	 * as a control char or a lone low surrogate, is logged, and the rest of its line is skipped,
	 * so the next '\n' is returned in its place.
	 */
	char getc() {
		char c;
		if (start >= end) {
			// Moving past end marks the end as reached, so a following ungetc does nothing and
			// getc keeps returning 0.
			start = end + 1;
			return 0;
		}
		c = buf[start++];
		if (returnedFirstHalf) {
			if (c >= '\udc00' && c <= '\udfff') {
				returnedFirstHalf = false;
				return c;
			}
			returnedFirstHalf = false;
			fatal("badSecondHalf");
			resync('\n');
			return getc();
		}
		// printable
		if (	
				(c >= 0x20 && c <= '\ud7ff') ||
				// tabs
				(c == 0x9) ||
				// printable chars
				(c >= '\ue000' && c <= '\ufffd')
		) {
			return c;
		}
		// newlines
		if (c == '\r' || c == '\n') {
			if (c == '\r' && peekc('\n')) {} // eat
			++line;
			return '\n';
		}

		// high surrogate
		if (c >= '\ud800' && c < '\udc00') {
			returnedFirstHalf = true;
			return c;
		}
		// any other char: report it and skip the rest of the line
		fatal("badChar: " + Character.toString(c) + "start: " + start );
		resync('\n');
		return getc();
	}

	/**
	 * Steps back one char, undoing the line count for a line-break char or otherwise clearing the
	 * pending-surrogate flag.
	 */
	void ungetc() {
		if (start > end) {
			return;
		}
		
		if (start == 0) {
			fatal("ungetcNotPossible");
			return;
		}
		--start;
		if (buf[start] == '\n' || buf[start] == '\r') {
			--line;
		} else if (returnedFirstHalf) {
			returnedFirstHalf = false;
		}
	}
	
	boolean isNameChar(char c) {
		if (Character.isLetterOrDigit(c) ||
			(c == '.') || (c == '-') || (c == '_') ||
			(c == ':'))
			return true;
		return false;
	}

	/**
	 * Only logs; the caller then recovers, usually with resync.
	 */
	void fatal(String msg) {
		log.error("fatal err: line: " + line + ", offset: " + start + ", reason: " + msg);
		if (!bufferLogged) {
			bufferLogged = true;
			log.error("buffer: " + new String(buf));
		}
	}
	
	// creates an int or double value
	NumericValue number(char c, boolean negate) {
    	// Integer digits accumulate in i; with a '.', fractional digits build f and mult, so
    	// "3.25" gives 3 + 25/100. A '.' yields a RealValue, otherwise an IntegerValue.
    	int i = 0;
    	double d;
        if (c >= '0' && c <= '9') {
            i = c - '0';
            c=getc();
            while (c >= '0' && c <= '9') {
                i = i*10 + c - '0';
                c=getc();
            }
        }
        NumericValue val;
        if (c == '.') {
            c=getc();
            if (c >= '0' && c <= '9') {
                double f = c - '0';
                double mult = 10.0;
                c=getc();
                while (c >= '0' && c <= '9') {
                	f = f*10.0 + (c - '0');
                    mult *= 10.0;
                    c=getc();
               	}
               	d = i + f/mult;
            } else {
            	d = i;
	        }
	        if (negate) d = -d;
            val = new RealValue(d);
        } else {
        	if (negate) i = -i;
            val = new IntegerValue(i);
        }
        // Pushes back the first char after the number so that getUnit can read it.
        ungetc();
		return val;
	}

	/**
	 * Returns "%", or a name starting with an ASCII letter such as "em"; otherwise pushes the char
	 * back and returns null.
	 */
	String getUnit() {
		char c = getc();
		if (c == '%') {
			return "%";
		}
		if (c>='A' && c<='Z' || c>='a' && c<= 'z') {
			StringBuffer sb = getName(c);
			return sb.toString();
		}
		ungetc();
		return null;
	}

	void addTerm(Value v) {
		// The new term takes the current operator and the previous tail; the first term added also
		// becomes the head.
		lastTerm = new Term(currOper, v, lastTerm);
		if (firstTerm == null)
			firstTerm = lastTerm;
	}

	/**
	 * Writes "name: " and then each term, giving processTerm the first chance to write it and
	 * falling back to the value's own serialisation. Between terms it appends the term's operator
	 * char.
	 */
	static abstract class BaseConverter implements Converter {
		public abstract boolean processTerm(Term t, StyleConverterForWeb c, StringBuffer sb);
		
		public void process(StyleConverterForWeb c) {
			StringBuffer sb = new StringBuffer();
			
			c.currPropertyName.serialize(sb);
			sb.append(':').append(' ');
			Term t = c.firstTerm;
			while (t != null) {
				if (!processTerm(t, c, sb)) {
					t.value.serialise(sb);
				}
				if (t.next != null) {
					sb.append(t.oper);
				}
				t = t.next;
			}
			sb.append(';').append('\n');
			c.out.append(sb);
		}
	}
	
	/**
	 * Per-property rewrite strategy; process reads currPropertyName and firstTerm and appends to
	 * out, and it is called only when firstTerm is not null.
	 */
	static interface Converter {
		void process(StyleConverterForWeb c);
	}
	
	/**
	 * Writes nothing, so the declaration disappears from the output.
	 */
	static class Skip implements Converter {
		public void process(StyleConverterForWeb c) {}
	}
	
	static class TextUnderlineStyle implements Converter {
		public void process(StyleConverterForWeb c) {
			Term t;
			// Only the first term matters: any value whose type is not 2 becomes a plain
			// underline, and a type-2 value is written as the text-decoration value.
			if ((t = c.firstTerm) != null && t.value.getType() != 2) {
				c.out.append("text-decoration: underline;\n");
			} else {
				c.out.append("text-decoration: ");
				t.value.serialise(c.out);
				c.out.append(";\n");
			}
		}
	}
	
	static class BorderStyle extends BaseConverter {
		/**
		 * Maps a quoted style name to a web keyword: the page rule's web style when there is one,
		 * else the name itself if it is a standard keyword, else "solid". 'dotted' stays dotted
		 * and 'wavy' becomes solid.
		 */
		public boolean processTerm(Term t, StyleConverterForWeb c, StringBuffer sb) {
			if (t.value instanceof LiteralValue) {
				String websymbol = null;
				LiteralValue lv = (LiteralValue) t.value;
				Rule r = null;
				if ((c.pageAccessories != null) && (r = c.pageAccessories.getRule(lv.value)) != null && r.getWebStyle() != null) {
					websymbol = r.getWebStyle();
				}
				if (websymbol == null) {
					if (borderStyles.contains(lv.value)) {
						websymbol = lv.value;
					} else {
						websymbol = "solid";
					}
				}
				sb.append(websymbol);
				return true;
			}
			return false;
		}
	}
	
	static class Spacing extends BaseConverter {
		/**
		 * A unitless type-1 (numeric) value is read as thousandths of an em: 250 is written as
		 * 0.25em.
		 */
		public boolean processTerm(Term t, StyleConverterForWeb c, StringBuffer sb) {
			if (t.value.getType() == 1) {
				NumericValue nv = (NumericValue) t.value;
				if (nv.getUnit() == null) {
					double v = nv.getValue();
					sb.append(v / 1000.0);
					sb.append("em");
					return true;
				}
			}
			return false;
		}
	}

	static class Length extends BaseConverter {
		/**
		 * Gives a unitless numeric value the unit "pt" in place and returns false so that default
		 * serialisation writes it with that unit.
		 */
		public boolean processTerm(Term t, StyleConverterForWeb c, StringBuffer sb) {
			if (t.value.getType() == 1) {
				NumericValue nv = (NumericValue) t.value;
				if (nv.getUnit() == null) {
					nv.setUnit("pt");
				}
			}
			return false;
		}
	}
}
