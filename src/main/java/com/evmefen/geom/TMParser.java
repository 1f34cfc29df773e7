/*
 * Parses a transform string into a TM that starts as the identity: either a list of named
 * transforms such as "translate(10 20) rotate(45)", or six bare numbers. One cursor, start, moves
 * through the character array buf up to end. The methods getc, ungetc, peekc, wsp and commaWsp
 * move that cursor. Each transform method reads its arguments in parentheses through number() and
 * applies itself to tm in the order it appears. getTM returns the same tm that parse fills, and
 * gives the identity before parse runs.
 */
package com.evmefen.geom;

/**
 * Transform parser. Pass the string to parse to the constructor and
 * call {@link #parse()} method in the new object.
 * If the parsing process end correctly a new well formed {@link TM} matrix
 * will be returned. For syntax grammar
 * see the <a href="http://www.w3.org/TR/SVG/coords.html#TransformAttribute">SVG Transforms specs</a>
 */

public class TMParser {

	char[] buf;
	int start, end;
	/**
	 * Starts as the identity, so a null or empty string parses to no transform.
	 */
	TM tm = new TM();

	public TMParser(String s) {
		if (s != null) {
			buf = s.toCharArray();
			end = buf.length;
		} 
	}

	public TM getTM() {
		return tm;
	}
	
	/**
	 * Start parsing. 
	 */
	
	public TM parse() throws Exception {
		if (end > 0) {
			wsp();
			char c = getc();
			ungetc();
			// After wsp, a lowercase first character selects the named form. Any other non-zero
			// character selects the bare six-number form.
			if (c >= 'a' && c <= 'z') {
				while(end > start) {
					// transform() only returns true or throws. The loop therefore ends when
					// commaWsp finds no space or comma between transforms, so
					// "translate(1)scale(2)" applies only the translate.
					if (!transform())
						break;
					if (!commaWsp())
						break;
				}
			} else if (c != 0) {
				// Each comma becomes a dot, so number() reads it as a decimal point. The six
				// values must then be separated by whitespace alone.
				for (int j = 0; j < buf.length; j++)
					if (buf[j] == ',')
						buf[j] = '.';
				rawMatrix();
			}
		}
		return tm;
	}

	boolean transform() throws Exception {
		String name = getName();
		if (name.equals("translate"))
			translate();
		else if (name.equals("rotate"))
			rotate();
		else if (name.equals("scale"))
			scale();
		else if (name.equals("matrix"))
			matrix();
		else if (name.equals("skewX"))
			skewX();
		else if (name.equals("skewY"))
			skewY();
		else 
			throw new Exception("unknown command");
		return true;
	}

	void translate() throws Exception {
		wsp();
		match('(', "lparenExpected");
		wsp();
		double tx = number();
		double ty = 0;
		if (commaWsp()) {
			// check for parameter
			if (peekc(')'))
				ungetc();
			else {
				ty = number();
				wsp();
			}
		}
		match(')', "rparenExpected");
		tm.translate(tx, ty);
	}

	void scale() throws Exception {
		wsp();
		match('(', "lparenExpected");
		wsp();
		double sx = number();
		// A single argument scales both axes equally, so scale(2) equals scale(2 2).
		double sy = sx;
		if (commaWsp()) {
			// check for parameter
			if (peekc(')'))
				ungetc();
			else {
				sy = number();
				wsp();
			}
		}
		match(')', "rparenExpected");
		tm.scale(sx, sy);
	}
	
	void skewX() throws Exception {
		wsp();
		match('(', "lparenExpected");
		wsp();
		double sk = number();
		wsp();
		match(')', "rparenExpected");
		// TM.skewX throws when the angle, reduced to within ±180, is within one degree of 90.
		tm.skewX(sk);
	}
	
	void skewY() throws Exception {
		wsp();
		match('(', "lparenExpected");
		wsp();
		double sk = number();
		wsp();
		match(')', "rparenExpected");
		tm.skewY(sk);
	}

	void matrix() throws Exception {
		wsp();
		match('(', "lparenExpected");
		// tm.matrix overwrites all six entries, which replaces anything applied by earlier
		// transforms in the list.
		rawMatrix();
		wsp();
		match(')', "rparenExpected");
	}

	void rawMatrix() throws Exception {
		wsp();
		double a = number();
		if (!commaWsp())
			throw new Exception("space or comma expected");
		double b = number();
		if (!commaWsp())
			throw new Exception("space or comma expected");
		double c = number();
		if (!commaWsp())
			throw new Exception("space or comma expected");
		double d = number();
		if (!commaWsp())
			throw new Exception("space or comma expected");
		double e = number();
		if (!commaWsp())
			throw new Exception("space or comma expected");
		double f = number();
		tm.matrix(a, b, c, d, e, f);
	}

	void rotate() throws Exception {
		wsp();
		match('(', "lparenExpected");
		wsp();
		double angle = number();
		double tx = 0, ty = 0;
		boolean tr = false;
		if (commaWsp()) {
			// check for parameter
			if (peekc(')'))
				ungetc();
			else {
				tx = number();
				// When no third value follows, number() reads no digits and returns 0. For
				// example, rotate(30 5) gives ty = 0.
				commaWsp();
				ty = number();
				wsp();
				tr = true;
			}
		}
		match(')', "rparenExpected");
		// translate before
		if (tr) 
			tm.translate(tx, ty);
		// rotate
		tm.rotate(angle);
		// if translated before translate back
		if (tr)
			tm.translate(-tx, -ty);
	}

	/**
	 * Accumulates the integer digits, then the fraction digit by digit with a growing divisor,
	 * then the exponent. For "-1.25e2" this gives 1 + 0.25 = 1.25, then ×10² = 125, then -125.
	 * With no digits at all it returns 0 without throwing.
	 */
	double number() throws Exception {
		double v = 0, fpart = 0;
		boolean neg = false;
		int exp = 0;
		boolean negExp = false;
		char c = getc();
		if (c == '+' || c == '-') {
			if (c == '-')
				neg = true;
			c = getc();
		}
		if (c >= '0' && c <= '9') {
			v = c - '0';
			c = getc();
			while(c >= '0' && c <= '9') {
				v = v*10 + c - '0';
				c = getc();
			}
		}
		if (c == '.') {
			double fdiv = 10.0;
			c = getc();
			while(c >= '0' && c <= '9') {
				fpart += (c - '0')/fdiv;
				fdiv *= 10;
				
				c = getc();
			}
		}
		if (c == 'e' || c == 'E') {
			c = getc();
			if (c == '+' || c == '-') {
				if (c == '-')
					negExp = true;
				c = getc();
			}
			if (c < '0' || c > '9')
				throw new Exception("invalid number");
			exp = c - '0';
			c = getc();
			while(c >= '0' && c <= '9') {
				exp = exp*10 + c - '0';
				c = getc();
			}
			// Gives back the character that ended the number, so the caller sees it.
			ungetc();
		} else
			ungetc();
		v += fpart;
		if (negExp)
			exp = -exp;
		if (exp != 0)
			v *= Math.pow(10, exp);
		if (neg)
			v = -v;
		return v;
	}

	String getName() throws Exception {
		StringBuffer s = new StringBuffer();
		char c = getc();
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			s.append(c);
			c = getc();
			while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				s.append(c);
				c = getc();
			}
			ungetc();
		} else
			throw new Exception("invalid name");
		return s.toString();
	}

	boolean wsp() throws Exception {
		boolean found = false;
		char c;
		while (end > start) {
			c = buf[start++];
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' ) {
				found = true;
				continue;
			}
			start--;
			break;
		}
		return found;
	}

	/**
	 * Returns true if it found whitespace, one comma, or both. It consumes at most one comma.
	 */
	boolean commaWsp() throws Exception {
		boolean found = wsp();
		if (peekc(',')) {
			found = true;
			wsp();
		}
		return found;
	}

	void match(int character, String error) throws Exception {
		// At the end of input getc yields 0, so a missing ')' also throws the given error text.
		if (getc() != character)
			throw new Exception(error);
	}

	boolean peekc(char c) throws Exception {
		if (end <= start) 
			return false;
		if (buf[start] == c) {
			start++;
			return true;
		} 
		return false;
	}

	char getc() throws Exception {
		// Returns 0 as an end-of-input marker without advancing, so callers never read past end.
		if (end <= start) 
			return 0;
		return buf[start++];
	}

	void ungetc() throws Exception {
		if (start == 0)
			throw new Exception("cannot ungetc");
		start--;
	}

}
