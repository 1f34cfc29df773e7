/*
 * Parses SVG path data, or plain lists of points, into a Path2D.Double with even-odd winding. A
 * character cursor (buf, start, end, eof) is read through getc, ungetc, peekc and the whitespace
 * and number helpers. A recursive-descent chain runs from parse through drawToCommands to one
 * method per command, and each appends segments to path. x and y hold the last absolute point,
 * currx and curry the base for relative coordinates, and cpx and cpy the last control point for
 * smooth curves. Syntax errors throw PathParserException; the public methods log it and return
 * what was built so far.
 */
package com.evmefen.geom;

import java.awt.geom.Path2D;

import org.apache.log4j.Logger;

public class PathParser {
	private Path2D path;
	/**
	 * Set for each command letter, and read by coordinateX and coordinateY.
	 */
	private boolean isAbs;
	/**
	 * Holds the previous command as its uppercase code, or 0 at the start of a command run.
	 */
	private int prevCommand;
	private double currx, curry;
	private double x,y,cpx,cpy;

	private char buf[];
	private int start;
	private int end;
	/**
	 * Once getc has run past the end, eof makes ungetc do nothing, so the 0 returned at the end
	 * never moves the cursor back.
	 */
	private boolean eof;
	
	/**
	 * Null or empty text gives an empty path.
	 */
	public Path2D parsePath(String path) {
		this.path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		if (path==null) {
			return this.path;
		}
		buf = path.toCharArray();
		start=0; eof=false;
		end = buf.length;
		isAbs = true;
		try {
			parse();
		}
		catch (PathParserException err) {
			Logger.getLogger(getClass()).error("parsePath error, path: "+path);
		}
		return this.path;
	}
	
	/**
	 * Reads x,y pairs with no command letters, all absolute: the first is a moveto and each later
	 * pair a lineto. The first text that is not a number ends the list.
	 */
	public Path2D parsePolygon(String path) {
		this.path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		if (path==null) {
			return this.path;
		}
		buf = path.toCharArray();
		start=0; eof=false;
		end = buf.length;
		isAbs = true;
		try {
			int c;
			wsp();
			if ((c = numberStart())!=0) {
				polyCoordinatePair(c);
				this.path.moveTo(x, y);
				commaWsp();
				if ((c = numberStart())!=0) {
					do {
						polyCoordinatePair(c);
						this.path.lineTo(x, y);
						commaWsp();
					} while ((c = numberStart())!=0);
				}
			}
		}
		catch (PathParserException err) {
			Logger.getLogger(getClass()).error("parsePolygon error, path: "+path);
		}
		return this.path;
	}
	
	
	/**
	 * Path data must begin with M or m. Blank input returns with no segments, and any other first
	 * character is an error.
	 */
	private void parse() throws PathParserException {
		// ( wsp* moveto_drawto_command_groups wsp* )?
		// moveto_drawto_command_groups: moveto_drawto_command_group+
		// movetoDrawtoCommandGroup: moveto drawto_command_groups
		// drawto_command_groups: wsp* drawto_commands wsp*
		
		wsp();
		int c0;
		if ( ((c0=getc())==Cmove || c0==cmove) ) {
			wsp();
			int c;
			if ((c = numberStart())!=0) {
				// The first pair is read while isAbs is still true from parsePath, so a leading m
				// is absolute, as SVG requires. Only then does the flag follow the letter's case
				// for the implicit lineto pairs.
				coordinatePair(c);
				setCurrentPoint();
				path.moveTo(x, y);
				isAbs = (c0-Cmove)==0;
				commaWsp();
				lineToArgumentSequence(true);
				setCurrentPoint();
			}
			else throw new PathParserException();
			wsp();
			drawToCommands();
			while (true) {
				wsp();
				// A later moveto sets the case before its coordinates are read, so a relative m
				// starts from the current point.
				if ( !((c=getc())==Cmove || c==cmove) ) break;
				isAbs = (c-Cmove)==0;
				wsp();
				movetoDrawtoCommandGroup();
			}
			// Pushes back the character that ended the loop.
			ungetc();
		}
		else if (c0!=0) {
			ungetc();
			throw new PathParserException();
		}
	}

	void movetoDrawtoCommandGroup() throws PathParserException {
		moveTo();
		wsp();
		drawToCommands();
	}

	void moveTo() throws PathParserException {
		wsp();
		movetoArgumentSequence();
		setCurrentPoint();
	}

	void movetoArgumentSequence() throws PathParserException {
		int c;
		if ((c = numberStart())==0)
			throw new PathParserException();
		coordinatePair(c);
		path.moveTo(x, y);
		commaWsp();
		lineToArgumentSequence(true);
	}
	
	/**
	 * Pairs after a moveto are implicit linetos, so checkone true lets the list be empty, while an
	 * explicit L or l needs at least one pair. The current point moves after each pair, so
	 * relative pairs chain.
	 */
	void lineToArgumentSequence(boolean checkone) throws PathParserException {
		int c;
		if ((c = numberStart())!=0) {
			do {
				coordinatePair(c);
				path.lineTo(x, y);
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else if (!checkone) throw new PathParserException();
	}

	/**
	 * The character itself serves as the non-zero flag, so the caller can pass it to number.
	 */
	int numberStart() throws PathParserException {
		int c;
		if (((c=getc())>='0' && c<='9') || c=='.' || c=='-' || c=='+') {
			return c;
		}
		ungetc();
		return 0;
	}
	
	void coordinateX(double x1) {
		if (isAbs) {
			x = x1;
		}
		else {
			x = currx + x1;
		}
	}
	void coordinateY(double y1) {
		if (isAbs) {
			y = y1;
		}
		else {
			y = curry + y1;
		}
	}
	
	void setCurrentPoint() {
		currx = x;
		curry = y;
	}

	/**
	 * Both numbers are relative to the same current point, and callers move it afterwards.
	 */
	void coordinatePair(int c) throws PathParserException {
		coordinateX(number(c));
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		coordinateY(number(c));
	}

	/**
	 * A separator must lie between the two numbers, except that a minus sign right after x may
	 * start y. Example: 10-5 reads as x 10 and y -5.
	 */
	void polyCoordinatePair(int c) throws PathParserException {
		coordinateX(number(c));
		if (commaWsp()) {
			if ((c = numberStart())==0)
				throw new PathParserException();
			coordinateY(number(c));
		}
		else if (peekc('-')) {
			// the minus sign already consumed starts the y coordinate
			coordinateY(number('-'));
		}
		else throw new PathParserException();
	}
	
	void drawToCommands() throws PathParserException {
		// drawto_commands: (drawto_command (wsp* drawto_commands)?)?
		prevCommand = 0;
		int c;
		while (true) {
			c = getc();
			// Lowercase letters map to their uppercase code with isAbs false, so each command is
			// reached through its uppercase label. Example: c becomes C with relative coordinates.
			if (c>=CA && c<=CZ) isAbs = true;
			else if (c>=ca && c<=cz) { c = CZ - (cz-c); isAbs = false; }
			switch(c) {
			case CA:
			case ca:
				arcTo();
				break;
			case CC:
			case cc:
				curveTo();
				break;
			case CH:
			case ch:
				horizontalLineTo();
				break;
			case CL:
			case cl:
				lineTo();
				break;
			case CQ:
			case cq:
				quadraticBezierCurveTo();
				break;
			case CS:
			case cs:
				smoothCurveTo();
				break;
			case CT:
			case ct:
				smoothQuadraticBezierCurveTo();
				break;
			case CV:
			case cv:
				verticalLineTo();
				break;
			case CZ:
			case cz:
				path.closePath();
				// After closePath, Path2D reports the start of the closed subpath as its current
				// point, and relative coordinates go on from there.
				x = path.getCurrentPoint().getX();
				y = path.getCurrentPoint().getY();
				setCurrentPoint();
				break;
			default:
			    ungetc();
			    // A moveto in either case, or the end of input, ends the group and is left for
			    // parse to read. Any other character is a syntax error.
			    if (c==Cmove || c==0) {
			    	prevCommand = c;
			    	return;
			    }
			    else throw new PathParserException();
			}
			// Smooth commands reflect the old control point only when this was a matching curve.
			prevCommand = c;
			wsp();
		}
	}

	/**
	 * Command letters as int codes, compared with the values getc returns.
	 */
	private final static int CA='A';

	private final static int CC='C';

	private final static int CH='H';

	private final static int CL='L';

	private final static int CQ='Q';

	private final static int CS='S';

	private final static int CT='T';

	private final static int CV='V';

	private final static int CZ='Z';

	private final static int ca='a';

	private final static int cc='c';

	private final static int ch='h';

	private final static int cl='l';

	private final static int cmove='m';

	private final static int cq='q';

	private final static int cs='s';

	private final static int ct='t';

	private final static int cv='v';

	private final static int cz='z';

	private final static int Cmove='M';

	void lineTo() throws PathParserException {
		wsp();
		lineToArgumentSequence(false);
		setCurrentPoint();
	}

	void horizontalLineTo() throws PathParserException {
		wsp();
		horizontalLinetoArgumentSequence();
		// Only currx moves, so the segment stays horizontal.
		currx = x;
	}

	void horizontalLinetoArgumentSequence() throws PathParserException {
		int c;
		if ((c = numberStart())!=0) {
			do {
				coordinateX(number(c));
				path.lineTo(x, curry);
				currx = x;
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	void verticalLineTo() throws PathParserException {
		wsp();
		verticalLinetoArgumentSequence();
		curry = y;
	}

	void verticalLinetoArgumentSequence() throws PathParserException {
		int c;
		if ((c = numberStart())!=0) {
			do {
				coordinateY(number(c));
				path.lineTo(currx, y);
				curry = y;
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	void curveTo() throws PathParserException {
		wsp();
		curveToArgumentSequence();
		setCurrentPoint();
	}

	void curveToArgumentSequence() throws PathParserException {
		int c;
		if ((c = numberStart())!=0) {
			do {
				curveToArgument(c);
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	/**
	 * The first two pairs are control points and the third is the end point. cpx and cpy keep the
	 * second control point for a following S.
	 */
	void curveToArgument(int c) throws PathParserException {
		coordinatePair(c);
		double x1 = x, y1 = y;
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		coordinatePair(c);
		cpx = x;
		cpy = y;
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		coordinatePair(c);
		path.curveTo(x1, y1, cpx, cpy, x, y);
	}

	void smoothCurveTo() throws PathParserException {
		// After any other command, reflecting the current point through itself gives the current
		// point as the first control point.
		if (prevCommand != CC && prevCommand != CS) {
			cpx = x;
			cpy = y;
		}
		wsp();
		smoothCurveToArgumentSequence();
		setCurrentPoint();
	}

	void smoothCurveToArgumentSequence() throws PathParserException {
		double prevx = x, prevy = y;
		int c;
		if ((c = numberStart())!=0) {
			do {
				// Example: a current point of (10,10) and a previous control point of (8,6)
				// reflect to (12,14).
				double x1 = prevx + (prevx - cpx);
				double y1 = prevy + (prevy - cpy);
				coordinatePair(c);
				cpx = x;
				cpy = y;
				commaWsp();
				if ((c = numberStart())==0)
					throw new PathParserException();
				coordinatePair(c);
				path.curveTo(x1, y1, cpx, cpy, x, y);
				prevx = x;
				prevy = y;
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}
	
	void quadraticBezierCurveTo() throws PathParserException {
		wsp();
		quadraticBezierCurveToArgumentSequence();
		setCurrentPoint();
	}

	void quadraticBezierCurveToArgumentSequence() throws PathParserException {
		double prevx = x, prevy = y;
		int c;
		if ((c = numberStart())!=0) {
			do {							
				coordinatePair(c);
				cpx = x;
				cpy = y;
				commaWsp();
				if ((c = numberStart())==0)
					throw new PathParserException();
				coordinatePair(c);
				// A quadratic with control Q becomes a cubic whose controls lie a third of the way
				// from Q to each end. Example: start (0,0), Q (3,3) and end (6,0) give (2,2) and
				// (4,2).
				double x1 = cpx + (prevx - cpx)/3;
				double y1 = cpy + (prevy - cpy)/3;
				double x2 = cpx + (x - cpx)/3;
				double y2 = cpy + (y - cpy)/3;
				path.curveTo(x1, y1, x2, y2, x, y);
				prevx = x;
				prevy = y;
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	void smoothQuadraticBezierCurveTo() throws PathParserException {
		// Outside a Q or T run the implied control point is the current point itself, so the
		// segment is straight.
		if (prevCommand != CQ && prevCommand != CT) {
			cpx = x;
			cpy = y;
		}
		wsp();
		smoothQuadraticBezierCurveToArgumentSequence();
		setCurrentPoint();
	}

	void smoothQuadraticBezierCurveToArgumentSequence() throws PathParserException {
		double prevx = x, prevy = y;
		int c;
		if ((c = numberStart())!=0) {
			do {							
				// Each control point is the previous one reflected through the current point, and
				// it stays in cpx for the next segment.
				cpx = prevx + (prevx - cpx);
				cpy = prevy + (prevy - cpy);
				double x1 = cpx + (prevx - cpx)/3;
				double y1 = cpy + (prevy - cpy)/3;
				coordinatePair(c);
				double x2 = cpx + (x - cpx)/3;
				double y2 = cpy + (y - cpy)/3;
				path.curveTo(x1, y1, x2, y2, x, y);
				prevx = x;
				prevy = y;
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	void arcTo() throws PathParserException {
		wsp();
		arcToArgumentSequence();
		setCurrentPoint();
	}

	void arcToArgumentSequence() throws PathParserException {
		int c;
		if ((c = numberStart())!=0) {
			do {
				// the arc is not drawn, only its end point becomes the current point
				arcToArgument(c);
				setCurrentPoint();
				commaWsp();
			} while ((c=numberStart())!=0);
		}
		else throw new PathParserException();
	}

	/**
	 * Radii must be positive. The rotation and both flags are read only to move the cursor on.
	 */
	void arcToArgument(int c) throws PathParserException {
		double rx = number(c);
		if (rx<=0) throw new PathParserException();
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		double ry = number(c);
		if (ry<=0) throw new PathParserException();
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		double xAxisRotation = number(c);
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		int largeArcFlag = (int)number(c);
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		int sweepFlag = (int)number(c);
		commaWsp();
		if ((c = numberStart())==0)
			throw new PathParserException();
		coordinatePair(c);

	}

	/**
	 * Reads an optional sign, integer digits, a fraction and an exponent, then pushes back the
	 * first character after them. Example: -1.5e2 gives v 1, fpart 0.5 and exp 2, so the result is
	 * -150.
	 */
	double number(int c) throws PathParserException {
		double v = 0, fpart = 0;
		boolean neg = false;
		int exp = 0;
		boolean negExp = false;
		if (c=='+' || c=='-') {
			if (c=='-') neg = true;
			c = getc();
		}
		if (c>='0' && c<='9') {
			v = c-'0';
			c = getc();
			while (c>='0' && c<='9') {
				v = v*10+(c-'0');
				c = getc();
			}
		}
		if (c=='.') {
			double fdiv = 10;
			c = getc();
			while (c>='0' && c<='9') {
				fpart += ((c-'0')/fdiv);
				fdiv*=10;
				c = getc();
			}
		}
		if (c=='e' || c=='E') {
			c = getc();
			if (c=='+' || c=='-') {
				if (c=='-') negExp = true;
				c = getc();
			}
			// An e or E needs at least one digit after its optional sign.
			if (c<'0' || c>'9') 
				throw new PathParserException();
			exp = c-'0';
			c = getc();
			while (c>='0' && c<='9') {
				exp = exp*10+(c-'0');
				c = getc();
			}
			ungetc();
		}
		else ungetc();
		v += fpart;
		if (negExp) exp = -exp;
		if (exp!=0) v *= Math.pow(10,exp);
		if (neg) v = -v;
		return v;
	}
	
	/**
	 * Returns whether any space, tab, line feed or carriage return was skipped.
	 */
	private boolean wsp() {
		//  (#x20 | #x9 | #xD | #xA)*
		boolean sep = false;
		while (end>start) {
			int c = buf[start++];
			if (c==' ' || c=='\t' || c=='\n' || c=='\r') sep = true;
			else {
				start--;
				break;
			}
		}
		return sep;
	}

	/**
	 * A separator is whitespace, at most one comma, then more whitespace, and any part of it
	 * counts.
	 */
	boolean commaWsp() {
		boolean sep = wsp();
		if (peekc(',')) sep = true;
		if (wsp()) sep = true;
		return sep;
	}

	boolean peekc(int c) {
		if (end<=start) return false;
		if (buf[start]==c) {
			start++;
			return true;
		}
		return false;
	}

	int getc() {
		if (end<=start) {
			eof = true;
			return 0;
		}
		return buf[start++];
	}

	/**
	 * With start at 0 there is nothing to step back over, so it throws.
	 */
	void ungetc() throws PathParserException {
		if (start==0) throw new PathParserException();
		if (!eof) start--;
	}

}
