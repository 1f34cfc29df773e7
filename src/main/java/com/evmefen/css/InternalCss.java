package com.evmefen.css;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InternalCss {
	protected static final Logger log = Logger.getLogger(InternalCss.class);
	StyleConverterForWeb sconv;

	public static class Rules {
		// map of ruleset content, indexed by id
		Map rules = new HashMap();

		public Map getRules() { return rules; }

		/**
		 * retrieves the ruleset for the given id
		 * @param id
		 * @return the ruleset, or an empty string if none
		 */
		public String getRuleset(String id) {
			String v;
			// Returns "" for a null id or an unknown one, never null.
			if (id != null && (v = (String)rules.get(id)) != null)
				return v;
			return "";
		}
	}

	public InternalCss(StyleConverterForWeb sconv) {
		this.sconv = sconv;
	}

	/**
	 *
	 * @param internalCssStyle
	 * @return a Rules object for internal css, indexed by id
	 */

	public Rules load(String internalCssStyle) {
		// A new Parser per call, so every load starts from an empty map.
		InternalCss.Parser parser = new Parser();
		parser.parse(internalCssStyle);
		return parser.rules;
	}

	protected class Parser {
		StringBuffer out;
		char [] buf;
		int start;
		int end;
		int line;
		boolean returnedFirstHalf;
		String idKey;

		Rules rules;
		{
			rules = new Rules();
		}

		/*
		 * Internal css rules have the format:
		 * #id {text}
		 * Internal css rules are stored in a map, indexed by id.
		 * sconv, if set, is applied to the whole input first
		 */
		void parse(String css) {
			// If conversion fails or yields null, the raw text is parsed instead.
			if (css == null || css.length()==0) return;
			char[] chars;
			buf = null;
	        if (sconv != null)
	            try {
	                chars = css.toCharArray();
	                buf = sconv.convert(chars);
	            } catch (Exception ex) {
	                log.error("convertRules: " + ex);
	            }
	        if (buf == null)
	        	buf = css.toCharArray();

			out = new StringBuffer();
			start = 0;
			end = buf.length;
			line = 1;
			returnedFirstHalf = false;
			try {
				ws();
				while(!eof()) {
					out.setLength(0);
					// Example: "#a { color: red }" stores key "a" with value "color:red;". A
					// semicolon is added when the last one is missing. Empty bodies are not
					// stored, and a repeated id overwrites the earlier entry.
					if (idRuleset()) {
						int j;
						if ((j = out.length()) > 0) {
							if (out.charAt(j-1)!=';') {
								out.append(';');
								j++;
							}
							if (j > 0)
								rules.rules.put(idKey, out.toString());
						}
					}
					else {
						// Recovery skips to the next '}' and consumes it, so one bad rule does not
						// stop the rest.
						fatal("id rulesetExpected");
						resync('}');
						getc();
					}
					ws();
				}
			}
			catch (Exception e) {
				log.error("css parse err: " + e + "\nstart: " + start + "buf "+ buf);
			}
		}

		boolean idRuleset() {
			if (!idSelector()) return false;
			ws();
			match('{', "lbraExpected");
			while (true) {
				// Whitespace runs collapse to one space, dropped at the start and after a space,
				// ':' or ';'. Comments are removed.
				if (whitespace() && out.length() > 0 && " :;".indexOf(out.charAt(out.length()-1)) < 0)
					out.append(' ');
				if (comment())
					continue;
				// Reads buf directly, so string literals are the only place escapes are resolved.
				if (end > start) {
					char c = buf[start++];
					if (c == '}') break;
					if (c == '\'' || c == '"')
						out.append(stringLiteral(c).toString());
					else
						out.append(c);
				}
				else {
					fatal("} expected");
					break;
				}
			}
			// A space left before '}' is trimmed.
			if (out.length() > 0 && out.charAt(out.length()-1) == ' ')
				out.setLength(out.length()-1);
			return true;
		}

		/*
		 * idSelector : '#' ident  // without '{'
		 */
		boolean idSelector() {
			// The characters read are consumed even when this returns false.
			char c = getc();
			if (c != '#') return false;
			c = getc();
			if (Character.isLetter(c)) {
				idKey = getName(c).toString();
				return true;
			}
			fatal("identExpected after: "+c);
			return false;
		}

		/**
		 * skip to char or eof, skipping string literals;
		 * the stop char is left unread
		 * @param stopc
		 */

		void resync(char stopc) {
			char c;
			// getc returns 0 only at end of input, so 0 ends the scan.
			for (; (c = getc()) != stopc && c != 0; ) {
				if (c == '"' || c == '\'') {
					stringLiteral(c);
					ws();
				}
			}
			ungetc();
		}

		void match(char character, String err) {
			if (getc() != character) {
				fatal(err);
				resync(character);
			}
		}

		// eat white space, including comments, return true if found any
		boolean ws() {
			boolean f;
			while (f = whitespace() || comment())
				;
			return f;
		}

		// skip comment, while getting char, set start to next position,
		// and return true if start with comment
		boolean comment() {
			// An unterminated comment runs to end of input and still returns true.
			if (!peek("/*",2)) return false;
			char c;
			while (true) {
				if ((c = getc()) == '*') {
					if ((c = getc()) == '/')
						break;
					while (c == '*' && (c = getc()) != '/')
						;
					if (c == '/')
						break;
				}
				if (end <= start)
					break;
		 	}
		 	return true;
		}

		// advance while whitespace, return true if any, set line
		// Don't advance past end
		boolean whitespace() {
			boolean found=false;
			boolean cr=false;  // set to true if prev char is /r

			while(end > start) {
				char c = buf[start++];
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
					found = true;
					if (c == '\n' || c == '\r') {
						// A CRLF pair counts as one line, since cr suppresses the count for the
						// '\n'.
						if (c != '\n' || !cr) line++;
						if (c == '\r') {
							cr = true;
							continue;
						}
					}
					cr = false;
				}
				else {
					start--;
					break;
				}
			}
			return found;
		}

		StringBuffer getName(char firstChar) {
			StringBuffer s = new StringBuffer();
			s.append(firstChar);
			char c;
			while((c = getNameChar())!=0)
				s.append(c);
			return s;
		}

		// get next char if isNameChar()
		// don't let pass the ":"
		// return 0 if at eof or if not a name char

		char getNameChar() {
			if (end > start) {
				char c = buf[start++];
				// ':' is excluded so that "a:b" stops before the colon.
				if (isNameChar(c) && c != ':')
					return c;
				start--;
			}
			return 0;
		}

		// start - 1 is the opening quote; the returned literal is of form "..."
		//   or '...', with escapes for quotes, \A and newlines resolved.

		StringBuffer stringLiteral(char quote) {
			StringBuffer lit = new StringBuffer();
			lit.append(quote);
			char c;
			// An unterminated literal ends at end of input and still gets its closing quote.
			for (c = getc(); c != 0 && c != quote; c = getc()) {
				if (c =='\\') {
					c = getc();
					switch (c) {
					case '\n': continue;			// ignore escaped newline completely
					case '"':
					case '\'': lit.append(c); break;		// \" case
					case 'a':
					case 'A': lit.append('\n'); break;		// \A as newline
					default: lit.append('\\').append(c); break;	// leave it
					}
				}
				else
					lit.append(c);
			}
			lit.append(quote);
			return lit;
		}

		// get next char if next char == c
		// return false at eof

		boolean peekc(char c) {
			if (end <= start) return false;
			if (buf[start] == c) {
				start++;
				return true;
			}
			return false;
		}

		// get next len chars if next len chars == s[0..len-1]
		// return false if not len possible chars left

		boolean peek(String s, int len) {
			// Consumes the chars only on a full match.
			if (end <= start || end-start < len) return false;
			for (int i = 0; i < len; i++)
				if (buf[start+i] != s.charAt(i)) return false;
			start+=len;
			return true;
		}

		// get next char, return 0 at eof
		// return only legal chars and surrogate pairs
		// \r, \n and \r\n are returned as \n and counted as a line
		char getc() {
			char c;
			// 0 never comes from the input: NUL and other control chars except tab, CR and LF are
			// rejected. So 0 reliably signals end of input.
			if (end <= start) return 0;
			c = buf[start++];
			if (returnedFirstHalf) {
				if (c >= 0xDC00 && c <= 0xDFFF) { // 2nd half surrogate pair, return it
					returnedFirstHalf = false;
					return c;
				}
				else {					// first half not followed by a second half
					returnedFirstHalf = false;
					fatal("badSecondHalf");
					resync('\n');
					// On a bad character or an unpaired high surrogate, the rest of the line is
					// skipped and reading resumes after it.
					return getc();
				}
			}
			else {
				if (c >= 0x20 && c <= 0xD7FF || c == 0x09 || c >= 0xE000 && c <= 0xFFFD)
					return c;			    // return legal single char
				else if (c == '\r' || c == '\n') {
					if (c == '\r')
						peekc('\n');
					line++;
					return '\n';
				}
				else if (c >= 0xD800 && c < 0xDC00) {	// 1st half surrogate pair, return once
					returnedFirstHalf = true;
					return c;
				}
				else {
					fatal("badChar");
					resync('\n');
					return getc();
				}
			}
		}

		void ungetc() {
			if (start <= end) {
				if (start == 0) {
					fatal("ungetcNotPossible");
					return;
				}
				start--;
				// Moving back over a line break takes back the line that getc counted.
				if (buf[start] == '\n' || buf[start] == '\r') // undo line count
					line--;
				else if (returnedFirstHalf)
					returnedFirstHalf = false;
			}
		}

		boolean eof() {
			return start >= end;
		}

		boolean isNameChar(char c){
			return (Character.isLetterOrDigit(c) ||
				c == '.' || c == '-' || c == '_' || c == ':');
		}

		void fatal(String s) {
			log.error("parse css fatal err: line: " + line + " reason: " + s);
		}
	}

}
