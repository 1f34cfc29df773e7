/*
 * A hand-written recursive-descent CSS parser that works over one shared char buffer, with a
 * cursor (start/end) and a line counter. Each public entry point loads a new string into the
 * buffer and resets the cursor, then calls the grammar methods. These all read through
 * getc/ungetc/peekc and gather results in shared fields: terms in firstTerm/lastTerm, declarations
 * in declarationList and pseudo-elements in pseudoElements. Errors never throw: they are logged
 * through fatal, and the parser skips ahead with resync to a stop character and carries on.
 * Because all of this state is shared, one instance must not run two parses at once.
 */
package com.evmefen.css;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CssParser {

	protected static final Logger log = Logger.getLogger("cssParser");
	/**
	 * Known pseudo names. pseudo() finds an entry by exact, case-sensitive name; entries whose
	 * oper is 1 are kept as pseudo-elements and the rest become selector nodes.
	 */
	static final PseudoTargetDict[] pseudoTargetDict = new PseudoTargetDict[] {
			new PseudoTargetDict(1, "after", 1), new PseudoTargetDict(2, "before", 1),
			new PseudoTargetDict(5, "first-child", 6), new PseudoTargetDict(3, "first-letter", 1),
			new PseudoTargetDict(4, "first-line", 1), new PseudoTargetDict(6, "last-child", 7),
			new PseudoTargetDict(7, "first-of-type", 8), new PseudoTargetDict(8, "last-of-type", 9) };

	protected char[] buf;
	/**
	 * Read position in buf. getc moves it to end + 1 once input runs out, which marks end of input
	 * so that a later ungetc leaves it there.
	 */
	protected int start;
	protected int end;
	protected int line;
	/**
	 * Set after a high surrogate is read, so that the next getc demands a low surrogate.
	 */
	protected boolean returnedFirstHalf;
	protected int rulesetStart;

	/**
	 * Head and tail of the terms of the expression being parsed; expr resets both and addTerm
	 * fills them.
	 */
	protected Term firstTerm;
	protected Term lastTerm;
	protected Ident currPropertyName;
	/**
	 * Operator placed before the next term: '/' or ',' when written, a space when the terms are
	 * just juxtaposed.
	 */
	protected char currOper;
	protected List declarationList = new ArrayList();

	/**
	 * Pseudo-elements met while parsing the current selector; cleared at the start of each
	 * selector() and copied onto its result.
	 */
	protected List pseudoElements = new ArrayList();
	protected Ruleset ruleset;
	protected List statementList;

	/**
	 * Parses the whole string as a sequence of rulesets. Each ruleset() call rebuilds the ruleset
	 * field, which is collected here; the list is then copied into the stylesheet's statement
	 * array.
	 */
	public CssStylesheet parseStylesheet( String str ) {
		buf = str.toCharArray();
		start = 0;
		end = buf.length;
		line = 1;
		statementList = new ArrayList();
		declarationList = new ArrayList();
		pseudoElements = new ArrayList();

		while( start < end ) {
			ws();
			if( statement() ) {
				statementList.add( ruleset );
			}
		}
		CssStylesheet css = new CssStylesheet();
		css.statements = new Statement[statementList.size()];
		statementList.toArray( css.statements );
		return css;
	}

	/**
	 * Parses a bare declaration list such as "color: red; margin: 0", with no selector or braces.
	 * Each lower-cased property name is mapped to the toString form of its value.
	 */
	public Properties parseRulesAsProperties( String rules ) throws Exception {
		buf = rules.toCharArray();
		declarationList = new ArrayList();
		line = 1;
		start = 0;
		end = buf.length;
		ws();

		declaration();

		while( peekc( ';' ) ) {
			ws();
			declaration();
		}
		Properties props = new Properties();
		Iterator it = declarationList.iterator();

		while( it.hasNext() ) {
			Declaration d = (Declaration) it.next();
			String key = d.propertyName.toString();
			String val = d.value.toString();
			// setProperty returns the previous value, so a repeated name keeps the last value and
			// only logs a warning.
			if( props.setProperty( key, val ) != null ) {
				log.warn( "duplicated property: " + key );
			}
		}

		return props;
	}

	/**
	 * Returns whatever the parsed selector's match yields for el, or null if no selector could be
	 * parsed.
	 */
	public Element matchSelector( String selectorstr, Element el ) {
		Selector sel = parseSelector( selectorstr );
		if( sel != null ) {
			return sel.match( el );
		}
		return null;
	}

	/**
	 * Parses a comma-separated selector group and links the selectors through next. Unlike
	 * ruleset, a failing selector after a comma just ends the chain, with no error logged here.
	 */
	public Selector parseSelector( String selectorstr ) {
		buf = selectorstr.toCharArray();
		declarationList.clear();
		line = 1;
		start = 0;
		end = buf.length;
		Selector sel, first = null;
		ws();
		if( (sel = selector()) == null ) {
			return null;
		}
		first = sel;
		while( peekc( ',' ) ) {
			ws();
			if( (sel.next = selector()) == null ) {
				break;
			}
			sel = sel.next;
		}
		return first;
	}

	/**
	 * Parses one "name: expr" pair and appends it to declarationList. Returns false only when a
	 * '-' is not followed by a name start; both characters are then pushed back. A position that
	 * cannot start a name is an empty declaration (as in ';;' or before '}') and returns true
	 * without consuming input.
	 */
	boolean declaration() {
		currPropertyName = null;
		char c = getc();
		if( c == '-' ) {
			if( !isNmStart( getc() ) ) {
				ungetc();
				ungetc();
				return false;
			} else {
				ungetc();
			}
		} else if( !isNmStart( c ) ) {
			// empty decl!
			ungetc();
			return true;
		}
		// c is the first name character, or the '-' just in front of the cursor, so getIdent
		// appends it and then reads the rest.
		StringBuffer name = getIdent( c );
		ws();
		match( ':', CssParserException.COLON_EXPECTED );
		ws();
		if( !expr() ) {
			fatal( CssParserException.EXPRESSION_EXPECTED );
			resync( ';' );
			return true;
		}
		currPropertyName = new Ident( name.toString().toLowerCase() );
		// An expression without terms leaves firstTerm null, and the declaration is then dropped.
		// For example, an unknown function in "color: foo(1)" adds no term.
		if( firstTerm != null ) {
			declarationList.add( new Declaration( currPropertyName, firstTerm ) );
		}
		return true;
	}

	/**
	 * A backslash is accepted so that an escape can start a name, and every character from U+00A1
	 * up counts as a name start.
	 */
	private boolean isNmStart( char c ) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= '\u00a1' || c == '\\';
	}

	/**
	 * A leading backslash is pushed back so that getNmChar decodes the whole escape.
	 */
	private StringBuffer getIdent( char firstChar ) {
		StringBuffer s = new StringBuffer();
		if( firstChar != '\\' ) {
			s.append( firstChar );
		} else {
			ungetc();
		}
		char c;
		while( (c = getNmChar()) != 0 ) {
			s.append( c );
		}
		return s;
	}

	/**
	 * Returns 0 and leaves the cursor in place at the first character that cannot continue a name,
	 * which ends getIdent's loop.
	 */
	private char getNmChar() {
		char c;
		if( start < end ) {
			if( (c = buf[start++]) >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c >= '\u00a1' ) {
				return c;
			} else if( c == '\\' ) {
				return getcEscaped( false );
			} else {
				start--;
			}
		}
		return 0;
	}

	/**
	 * Decodes the text after a backslash. Up to six hex digits are gathered four bits at a time:
	 * for example "41" gives 0x41 = 65. Results above U+FFFD are clamped to U+FFFD. Inside a
	 * string, a backslash-newline is a line continuation and returns 0, which literal drops. Any
	 * other character is returned as itself, so "\." gives '.'.
	 */
	private char getcEscaped( boolean insideLiteral ) {
		char c = getc();
		if( c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F' ) {
			int unichar = 0;
			for( int j = 0; j < 6; j++ ) {
				if( c >= '0' && c <= '9' ) {
					unichar = (unichar << 4) | c - '0';
				} else if( c >= 'a' && c <= 'f' ) {
					unichar = (unichar << 4) | c - 'a' + 10;
				} else if( c >= 'A' && c <= 'F' ) {
					unichar = (unichar << 4) | c - 'A' + 10;
				} else {
					if( c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' ) {
						if( c == '\r' ) {
							if( getc() != '\n' ) {
								ungetc();
							}
						}
						getc(); // consume blanks
						break;
					} else {
						break;
					}
				}
				c = getc();
			}
			ungetc();
			if( unichar > '\ufffd' ) {
				unichar = '\ufffd';
			}
			return (char) unichar;
		} else if( insideLiteral && (c == '\n' || c == '\r' || c == '\f' ) ) {
			if( c == '\r' ) {
				if( getc() != '\n' ) {
					ungetc();
				}
			}
			line++;
			return 0;
		} else {
			return c;
		}
	}

	/**
	 * Parses one or more terms into the firstTerm/lastTerm chain and returns false only if the
	 * first term fails. A term that fails after an operator ends the expression but still reports
	 * success.
	 */
	boolean expr() {
		lastTerm = null;
		firstTerm = null;
		if( !term() ) {
			return false;
		}
		while( oper() ) {
			if( !term() ) {
				return true;
			}
		}

		return true;
	}

	/**
	 * Returns false only at end of input. Otherwise it records an explicit '/' or ','; when there
	 * is no operator it records a space and pushes the character back.
	 */
	boolean oper() {
		char c;
		if( start >= end ) {
			return false;
		}
		if( (c = getc()) == '/' || c == ',' ) {
			currOper = c;
			ws();
		} else {
			currOper = ' ';
			ungetc();
		}
		return true;
	}

	/**
	 * Handle term: 1. numeric value 2. -[identifier] 3. startsWith '"' or '\'' 4. startsWith '+' or '-' and numeric value 5. hexcolor
	 * (startswith '#') 6. identifier 7. function
	 */
	boolean term() {
		// Returns false at end of input, or when no term starts here, after pushing the character
		// back.
		if( start >= end ) {
			return false;
		}
		char uniop = 0;
		char c = getc();
		// A sign counts as part of a number only before a digit or '.'. A '-' followed by anything
		// else is restored, so that it can start an identifier such as '-moz-x'.
		if( c == '+' || c == '-' ) {
			uniop = c;
			c = getc();
			if( uniop == '-' && (c < '0' || c > '9') && c != '.' ) {
				// not a negative number
				ungetc();
				c = uniop;
			}
		}
		if( (c >= '0' && c <= '9') || c == '.' ) {
			// numeric value
			NumericValue val = number( c, uniop == '-' );
			val.setUnit( getUnit() );
			addTerm( val );
			ws();
		} else if( c == '-' || isNmStart( c ) ) {
			if( c == '-' ) {
				// consume possible NmStart
				if( !isNmStart( getc() ) ) {
					ungetc();
					ungetc();
					return false;
				} else {
					ungetc();
				}
			}
			String ident = getIdent( c ).toString();
			ws();
			// After the name and any whitespace, a '(' makes it a function call, so "rgb (" also
			// counts.
			if( (c = getc()) == '(' ) {
				// a function
				ws();
				function( ident );
				ws();
			} else {
				ungetc();
				addTerm( new SymbolValue( ident ) );
			}
		} else if( c == '"' || c == '\'' ) {
			StringBuffer value = literal( c );
			ws();
			addTerm( new LiteralValue( value.toString() ) );
		} else if( c == '#' ) {
			hexcolor();
			ws();
		} else {
			ungetc();
			return false;
		}
		return true;
	}

	/**
	 * Reads up to six hex digits after '#'. Letters are shifted down so that subtracting '0' gives
	 * 10 to 15: lowercase by 39 and uppercase by 7, so 'a' becomes ':', which is '0' + 10. Three
	 * digits are doubled, so "#a0c" gives r = 170, g = 0, b = 204. Any other digit count leaves 0,
	 * 0, 0.
	 */
	void hexcolor() {
		char[] h = new char[6];
		int pos = 0, r = 0, g = 0, b = 0;
		char c = getc();
		while( pos < 6 ) {
			if( c >= '0' && c <= '9' ) {
				// nothing to do;
			} else if( c >= 'a' && c <= 'f' ) {
				c = (char) (c - 40 + 1);
			} else if( c >= 'A' && c <= 'F' ) {
				c = (char) (c - 8 + 1);
			} else {
				break;
			}
			h[pos++] = c;
			c = getc();
		}
		ungetc();
		if( pos == 3 ) {
			int n = h[0] - '0';
			r = (n << 4) + n;
			n = h[1] - '0';
			g = (n << 4) + n;
			n = h[2] - '0';
			b = (n << 4) + n;
		} else if( pos == 6 ) {
			r = ((h[0] - '0') << 4) + (h[1] - '0');
			g = ((h[2] - '0') << 4) + (h[3] - '0');
			b = ((h[4] - '0') << 4) + (h[5] - '0');
		}
		addTerm( new RgbValue( r, g, b ) );
	}

	/**
	 * Handles system-color, rgb, url and attr. Any other name is skipped up to its ')' without
	 * adding a term. Every branch ends by expecting the ')'.
	 */
	void function( String name ) {
		name = name.toLowerCase();
		if( name.equals( "system-color" ) ) {
			StringBuffer lit;
			// The tint stays 100 when no ", N" follows or the digits fail to parse; a trailing '%'
			// is consumed if present.
			int tint = 100;
			char c = getc();
			if( c == '"' || c == '\'' ) {
				lit = literal( c );
			} else {
				lit = getName( c );
			}
			ws();
			if( peekc( ',' ) ) {
				ws();
				StringBuffer s = new StringBuffer();
				for( c = getc(); c >= '0' && c <= '9'; c = getc() ) {
					s.append( (char) c );
				}
				if( c != '%' ) {
					ungetc();
				}
				try {
					tint = Integer.parseInt( s.toString() );
				} catch (Exception ex) {
				}
			}
			String cname = lit.toString();
			addTerm( new SystemColorValue( cname, tint ) );
		} else if( name.equals( "rgb" ) ) {
			int r = getRgbComponent( true );
			int g = getRgbComponent( true );
			int b = getRgbComponent( false );
			addTerm( new RgbValue( r, g, b ) );
		} else if( name.equals( "url" ) ) {
			StringBuffer lit;
			char c = getc();
			if( c == '"' || c == '\'' ) {
				lit = literal( c );
			} else {
				lit = new StringBuffer();
				// An unquoted url runs to ')', whitespace or end of input, and the character that
				// stopped it is pushed back.
				while( c != ')' && c != 0 && c != ' ' && c != '\t' && c != '\n' ) {
					lit.append( c );
					c = getc();
				}
				ungetc();
			}
			addTerm( new UriValue( lit.toString() ) );
		} else if( name.equals( "attr" ) ) {
			StringBuffer lit;
			char c = getc();
			lit = getName( c );
			addTerm( new AttrValue( lit.toString() ) );
		} else {
			resync( ')' );
		}
		ws();
		match( ')', CssParserException.RPAREN_EXPECTED );
	}

	/**
	 * Reads one integer component, optionally followed by '%' and, for the first two components, a
	 * comma. A percentage is scaled to 0-255 with rounding: 50% gives (50*255+50)/100 = 128. An
	 * empty number parses as 0.
	 */
	int getRgbComponent( boolean matchComma ) {
		StringBuffer s = new StringBuffer();
		ws();
		char c;
		for( c = getc(); c >= '0' && c <= '9'; c = getc() ) {
			s.append( (char) c );
		}
		final boolean percentage;
		if( !(percentage = c == '%') ) {
			ungetc();
		}
		if( matchComma ) {
			ws();
			match( ',', CssParserException.COMMA_EXPECTED );
		}
		int v = 0;
		try {
			v = Integer.parseInt( s.toString() );
		} catch (Exception ex) {
		}
		if( percentage ) {
			v = (v * 255 + 50) / 100;
		}
		return v;
	}

	/**
	 * Skips input up to stopc or end of input, then pushes stopc back for the caller to match.
	 * Quoted strings are stepped over, so a stopc inside one does not count.
	 */
	void resync( char stopc ) {
		char c;
		while( (c = getc()) != stopc && c != 0 ) {
			if( c == '"' || c == '\'' ) {
				literal( c );
				ws();
			}
		}
		ungetc();
	}

	/**
	 * On a mismatch it logs the error and skips to the next occurrence of character, which is left
	 * unread.
	 */
	void match( char character, byte err ) {
		if( getc() != character ) {
			fatal( err );
			resync( character );
		}
	}

	boolean ws() {
		boolean f;
		while( (f = whitespace() || comment()) ) {
		}
		return f;
	}

	boolean comment() {
		char c;
		if( !peek( "/*", 2 ) ) {
			return false;
		}
		while( (c = getc()) != 0 ) {
			if( c != '*' ) {
				continue;
			} else if( (c = getc()) == '/' ) {
				break;
			} else {
				while( c == '*' ) {
					if( (c = getc()) == '/' ) {
						break;
					}
				}
				if( c == '/' ) {
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Counts lines straight from the buffer. The cr flag makes a '\r\n' pair count as one line,
	 * while a lone '\r' or '\n' counts one each. Form feed is not treated as whitespace here.
	 */
	boolean whitespace() {
		char c;
		boolean found = false, cr = false;
		while( start < end ) {
			c = buf[start++];
			if( c != ' ' && c != '\t' && c != '\n' && c != '\r' ) {
				start--;
				break;
			}
			found = true;
			if( c == '\n' || c == '\r' ) {
				if( c != '\n' || !cr ) {
					line++;
				}
				if( c == '\r' ) {
					cr = true;
				} else {
					cr = false;
				}
			} else {
				cr = false;
			}
		}
		return found;
	}

	/**
	 * Unlike getIdent, this accepts any Unicode letter or digit plus '.', '-' and '_', with no
	 * escapes. It is used for units, pseudo names, attribute values and system colour names.
	 */
	StringBuffer getName( char firstChar ) {
		StringBuffer s = new StringBuffer();
		s.append( firstChar );
		char c;
		while( (c = getNameChar()) != 0 ) {
			s.append( (char) c );
		}
		return s;
	}

	char getNameChar() {
		char c;
		if( start < end ) {
			// isNameChar allows ':', but ':' is excluded here so that a name stops before the next
			// pseudo, as in "first-child:hover".
			if( isNameChar( c = buf[start++] ) && c != ':' ) {
				return c;
			} else {
				start--;
			}
		}
		return 0;
	}

	/**
	 * Reads up to the matching quote, which is consumed, or up to end of input; escapes are
	 * decoded and line continuations dropped.
	 */
	StringBuffer literal( char quote ) {
		StringBuffer lit = new StringBuffer();
		for( char c = getc(); c != 0 && c != quote; c = getc() ) {
			if( c == '\\' ) {
				c = getcEscaped( true );
				if( c != 0 ) {
					lit.append( c );
				}
			} else {
				lit.append( c );
			}
		}
		return lit;
	}

	/**
	 * Consumes c only if it is the next character. It reads the buffer directly, so no line
	 * counting or character checks apply.
	 */
	boolean peekc( char c ) {
		if( start >= end ) {
			return false;
		}
		if( buf[start] == c ) {
			start++;
			return true;
		}
		return false;
	}

	/**
	 * Advances past the first len characters of s only when all of them match.
	 */
	boolean peek( String s, int len ) {
		if( end - start < len ) {
			return false;
		}
		for( int i = 0; i < len; i++ ) {
			if( buf[start + i] != s.charAt( i ) ) {
				return false;
			}
		}
		start += len;
		return true;
	}

	/**
	 * Central reader. It returns 0 at end of input and folds '\r' and '\r\n' into one '\n' while
	 * counting the line. It also checks that a high surrogate is followed by a low one. A
	 * disallowed character, or a broken surrogate pair, is logged and the rest of that line is
	 * skipped before reading on.
	 */
	char getc() {
		char c;
		if( start >= end ) {
			start = end + 1;
			return 0;
		}
		c = buf[start++];
		if( returnedFirstHalf ) {
			if( c >= '\uDC00' && c <= '\uDFFF' ) {
				returnedFirstHalf = false;
				return c;
			} else {
				returnedFirstHalf = false;
				fatal( CssParserException.BAD_SECOND_HALF );
				resync( '\n' ); // resume parsing at the next line
				return getc();
			}
		}
		if( c >= ' ' && c <= '\uD7FF' || c == '\t' || c >= '\uE000' && c <= '\uFFFD' ) {
			return c;
		} else if( c == '\r' || c == '\n' ) {
			if( c == '\r' ) {
				peekc( '\n' );
			}
			line++;
			return '\n';
		} else if( c >= '\uD800' && c < '\uDC00' ) {
			returnedFirstHalf = true;
			return c;
		} else {
			fatal( "badChar: " + Character.toString( c ) + "start: " + start );
			resync( '\n' ); // resume parsing at the next line
			return getc();
		}
	}

	/**
	 * Steps back one character and undoes the line count for a line break; at the start of the
	 * buffer it only logs.
	 */
	void ungetc() {
		if( start > end ) {
		} else if( start == 0 ) {
			fatal( "ungetcNotPossible" );
		} else {
			start--;
			if( buf[start] == '\n' || buf[start] == '\r' ) {
				line--;
			} else if( returnedFirstHalf ) {
				returnedFirstHalf = false;
			}
		}
	}

	boolean isNameChar( char c ) {
		if( !Character.isLetterOrDigit( c ) && c != '.' && c != '-' && c != '_' && c != ':' ) {
			return false;
		}
		return true;
	}

	/**
	 * Logs the current line and offset; parsing continues afterwards.
	 */
	void fatal( String s ) {
		log.error( "fatal err: line: " + line + ", offset: " + start + ", reason: " + s );
	}

	/**
	 * number ::= [0-9]+ | [0-9]* '.' [0-9]+
	 *
	 */
	NumericValue number( char c, boolean negate ) {
		// Reads the integer digits, then an optional fraction: "12.5" gives i = 12, f = 5, scale =
		// 10, so 12.5. A '.' makes a RealValue even with no digits after it; otherwise the result
		// is an IntegerValue.
		int i = 0;
		double d;
		NumericValue val;
		if( c >= '0' && c <= '9' ) {
			i = c - '0';
			while( (c = getc()) >= '0' && c <= '9' ) {
				i = i * 10 + (c - '0');
			}
		}
		if( c == '.' ) {
			if( (c = getc()) >= '0' && c <= '9' ) {
				double f = (double) (c - '0');
				double scale = 10;
				while( (c = getc()) >= '0' && c <= '9' ) {
					f = f * 10 + (c - '0');
					scale *= 10;
				}
				d = (double) i + f / scale;
			} else {
				d = (double) i;
			}
			if( negate ) {
				d = -d;
			}
			val = new RealValue( d );
		} else {
			if( negate ) {
				i = -i;
			}
			val = new IntegerValue( i );
		}
		// Pushes back the character that ended the number.
		ungetc();
		return val;
	}

	/**
	 * Returns "%", a name starting with an ASCII letter (such as "px" in "12px"), or null with the
	 * character pushed back.
	 */
	String getUnit() {
		String unit;
		char c = getc();
		if( c == '%' ) {
			unit = "%";
		} else if( (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ) {
			StringBuffer sb = getName( c );
			unit = sb.toString();
		} else {
			ungetc();
			unit = null;
		}
		return unit;
	}

	/**
	 * Wraps v with the current operator and the previous tail; firstTerm keeps the first term of
	 * the expression.
	 */
	void addTerm( Value v ) {
		lastTerm = new Term( currOper, v, lastTerm );
		if( firstTerm == null ) {
			firstTerm = lastTerm;
		}
	}

	boolean statement() {
		// statement ::= ruleset
		return ruleset();
	}

	/**
	 * Parses "selectors { declarations }" and always returns true, even after logging errors.
	 * Declarations are copied into the new Ruleset and declarationList is then cleared, so it is
	 * empty for the next ruleset.
	 */
	boolean ruleset() {
		Selector sel, first = null;
		if( (sel = selector()) != null ) {
			first = sel;
			while( peekc( ',' ) ) {
				ws();
				if( (sel.next = selector()) == null ) {
					fatal( CssParserException.SELECTOR_EXPECTED );
					resync( '{' );
					break;
				}
				sel = sel.next;
			}
		}
		match( '{', CssParserException.LBRA_EXPECTED );
		ws();
		ruleset = new Ruleset();
		declaration();
		while( peekc( ';' ) ) {
			ws();
			declaration();
		}
		ws();
		match( '}', CssParserException.RBRA_EXPECTED );
		ws();
		ruleset.selector = first;
		ruleset.declarations = new Declaration[declarationList.size()];
		declarationList.toArray( ruleset.declarations );
		declarationList.clear();
		return true;
	}

	/**
	 * Chains simple selectors with combinators until combinator returns 1 at ',' or '{'. Each step
	 * combines the new simple selector with the result so far through Selector.createSelector.
	 */
	Selector selector() {
		Selector simple, s;
		int oper;
		pseudoElements.clear();
		if( (simple = simpleSelector()) == null ) {
			return null;
		}
		while( (oper = combinator()) != 1 ) {
			if( (s = simpleSelector()) == null ) {
				fatal( CssParserException.SIMPLE_SELECTOR_EXPECTED );
				resync( '{' );
				break;
			}
			simple = Selector.createSelector( oper, s, simple );
		}
		if( simple != null ) {
			simple.pseudoElements = new PseudoTargetDict[pseudoElements.size()];
			pseudoElements.toArray( simple.pseudoElements );
		}
		return simple;
	}

	/**
	 * Reads an optional type name or '*', then any number of '.', '#', '[' and ':' suffixes, each
	 * wrapping the selector so far as its left part. It stops at the first other character, pushes
	 * it back, and then skips whitespace.
	 */
	Selector simpleSelector() {
		Selector sel;
		NTSelector s = null;
		PseudoTargetDict pdict;
		char c = getc();
		if( isNmStart( c ) ) {
			String name = getIdent( c ).toString();
			sel = new NameSelector( name );
			c = getc();
		} else if( c == '*' ) {
			sel = new UniversalSelector();
			c = getc();
		} else {
			sel = null;
		}
		while( c != 0 ) {
			switch( c ) {
			case '.':
				if( (s = classSelector()) != null ) {
					s.left = sel;
					sel = s;
				}
				break;
			case '#':
				IdSelector is;
				if( (is = idSelector()) != null ) {
					is.left = sel;
					sel = is;
				}
				break;
			case '[':
				if( (s = attribute()) != null ) {
					s.left = sel;
					sel = s;
				}
				break;
			case ':':
				// Pseudo-elements (oper 1) were already recorded by pseudo and add no node here.
				if( (pdict = pseudo()) != null && pdict.oper != 1 ) {
					sel = Selector.createSelector( pdict.oper, sel, null );
				}
				break;
			default:
				ungetc();
				c = 0;
				break;
			}
			if( c == 0 ) {
				break;
			}
			c = getc();
		}
		ws();
		return sel;
	}

	/**
	 * Looks up the name after ':' in pseudoTargetDict; an unknown name returns null with the name
	 * consumed.
	 */
	PseudoTargetDict pseudo() {
		PseudoTargetDict pdict = null;
		char c = getc();
		if( !Character.isLetter( c ) ) {
			ungetc();
			return pdict;
		}
		String name = getName( c ).toString();
		for( int j = 0; j < pseudoTargetDict.length; j++ ) {
			if( name.equals( pseudoTargetDict[j].name ) ) {
				pdict = pseudoTargetDict[j];
				break;
			}
		}
		if( pdict != null && pdict.oper == 1 ) {
			pseudoElements.add( pdict );
		}
		return pdict;
	}

	/**
	 * Parses "[name]", "[name=v]", "[name~=v]" or "[name|=v]" into oper 1 to 4. The '=' after '~'
	 * or '|' is optional here, and the value may be quoted or a bare name.
	 */
	AttributeSelector attribute() {
		String name, value;
		int oper = 1;
		ws();
		char c = getc();
		if( !isNmStart( c ) ) {
			fatal( CssParserException.ATTRIBUTE_NAME_EXPECTED );
			resync( '{' );
			return null;
		}
		name = getIdent( c ).toString();
		ws();
		c = getc();
		if( c == '=' ) {
			oper = 2;
		} else if( c == '~' ) {
			oper = 3;
		} else if( c == '|' ) {
			oper = 4;
		} else {
			ungetc();
		}
		if( oper == 3 || oper == 4 ) {
			c = getc();
			if( c != '=' ) {
				ungetc();
			}
		}
		value = null;
		if( oper != 1 ) {
			ws();
			c = getc();
			if( c == '"' || c == '\'' ) {
				value = literal( c ).toString();
			} else {
				value = getName( c ).toString();
			}
			ws();
		}
		match( ']', CssParserException.RSQBRA_EXPECTED );
		return new AttributeSelector( name, oper, value );
	}

	/**
	 * ".x" is built as an attribute selector on class with oper 3, the same as "[class~=x]".
	 */
	AttributeSelector classSelector() {
		String value;
		int oper = 3;
		char c = getc();
		if( !isNmStart( c ) ) {
			fatal( CssParserException.IDENT_EXPECTED );
			resync( '{' );
			return null;
		}
		value = getIdent( c ).toString();
		return new AttributeSelector( "class", oper, value );
	};

	IdSelector idSelector() {
		String value;
		char c = getc();
		if( !isNmStart( c ) ) {
			fatal( CssParserException.IDENT_EXPECTED );
			resync( '{' );
			return null;
		}
		value = getIdent( c ).toString();
		return new IdSelector( value );
	};

	/**
	 * Returns 2 for '>' and 3 for '+'. It returns 1 at ',' or '{', leaving that character unread.
	 * Otherwise it returns 4 and pushes the character back, which covers a descendant step after
	 * whitespace.
	 */
	int combinator() {
		int o = 4;
		char c = getc();
		switch( c ) {
		case '>':
			o = 2;
			ws();
			break;
		case '+':
			o = 3;
			ws();
			break;
		case ',':
		case '{':
			o = 1;
			// falls through to push the character back
		default:
			ungetc();
			break;
		}
		return o;
	}

	/**
	 * Logs the code and offset, then an excerpt from 16 characters before the cursor to 64 after
	 * it, with line breaks flattened to spaces, and a caret under the cursor. At offset 40 the
	 * excerpt covers 24 to 104, clamped to the buffer, with the caret 16 columns in.
	 */
	void fatal( byte errcode ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "css error: " );
		sb.append( errcode );
		sb.append( ", off: " );
		sb.append( start );
		sb.append( '\n' );
		int l = start - 16;
		if( l < 0 ) {
			l = 0;
		}
		int r = start + 64;
		if( r > buf.length ) {
			r = buf.length;
		}
		for( int i = l; i < r; i++ ) {
			char c = buf[i];
			if( c == '\n' || c == '\r' ) {
				c = ' ';
			}
			sb.append( c );
		}
		sb.append( '\n' );
		for( int i = l; i < start; i++ ) {
			sb.append( ' ' );
		}
		sb.append( '^' );
		log.error( sb );
	}
}
