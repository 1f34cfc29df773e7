/*
 * Recursive-descent parser that turns a compact query string into a QueryExpr tree, using the
 * inherited currToken, tokenValue and nextToken. Precedence runs orExpr, andExpr, notExpr,
 * primaryExpr; predicates become QueryTerm leaves of section, path, operator and value. Values are
 * evaluated during parsing to a String, NumberValue, String[] or null, with the optional
 * QueryResolver supplying variables and metadata values.
 */
package com.evmefen.eom.query;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class CompactSyntaxParser extends Tokenizer  {
	
	private static final Logger log = Logger.getLogger("cq");
	
	/**
	 * Reusable segment buffer, reset for each predicate and copied to an exact-length array; a
	 * path may hold at most 100 segments.
	 */
	String[] nodePath = new String[100];

	int nodePathIndex;


	static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
	
	private QueryResolver resolver;
		
	public CompactSyntaxParser(String query) {
		super(query);
	}

	public CompactSyntaxParser(String query, QueryResolver resolver) {
		super(query);
		this.resolver = resolver;
	}
		
	/**
	 * Requires token 0 after the expression, so trailing input raises ParseException.
	 */
	public QueryExpr parse() throws ParseException {
		nextToken();
		QueryExpr expr = orExpr();
		if (currToken != 0) {
			throw new ParseException("unexpected token: " + currToken);
		}
		return expr;
	}

	/**
	 * The OrExpr is created only at the second operand, so one operand returns unwrapped and a, b,
	 * c joined by token 15 form one flat OrExpr of three children; andExpr does the same with
	 * token 14.
	 */
	QueryExpr orExpr() throws ParseException  {
		QueryExpr expr = andExpr();
		OrExpr cexpr = null;
		while (currToken == 15) {
			nextToken();
			QueryExpr expr1 = andExpr();
			if (cexpr == null) {
				expr = cexpr = new OrExpr(expr, expr1);
			} else {
				cexpr.pushChild(expr1);
			}
		}
		return expr;
	}

	QueryExpr andExpr() throws ParseException {
		QueryExpr expr = notExpr();
		AndExpr cexpr = null;
		while (currToken == 14) {
			nextToken();
			QueryExpr expr1 = notExpr();
			if (cexpr == null) {
				expr = cexpr = new AndExpr(expr, expr1);
			}
			else {
				cexpr.pushChild(expr1);
			}
		}
		return expr;
	}

	/**
	 * Negation wraps only the next primary expression, so it binds tighter than AND and OR.
	 */
	QueryExpr notExpr() throws ParseException {
		boolean isNot;
		if (isNot = currToken == 16) {
			nextToken();
			return new NotExpr(primaryExpr());
		}
		else {
			return primaryExpr();
		}
	}

	QueryExpr primaryExpr() throws ParseException {
		QueryExpr expr;
		// A group is reparsed from the OR level, so parentheses override precedence.
		if (currToken == 2) {
			nextToken();
			expr = orExpr();
			rpar();
		} else {
			expr = predicateExpr();
		}
		// A trailing token 30 wraps the parsed expression in a ForTicketTypeExpr; the iteration
		// count is read only after token 31.
		if (currToken == 30) {
			// for-ticket-type <type> <iters>
			nextToken();
			String ticketType = (String)valueExpr();
			String maxIters = null;
			// maxIters
			if (currToken == 31) {
				nextToken();
				maxIters = makeString(valueExpr());
			}
			expr = new ForTicketTypeExpr(ticketType, maxIters, expr);
		}
		return expr;
	}
		
	// oi... o... c... m... a... sm... sa...

	QueryExpr predicateExpr() throws ParseException {
		// Short aliases are compared by reference to literals and replaced by section names; any
		// other name passes through unchanged.
		assert currToken == 1;
		String section = tokenValue;
		if (section == "o" || section == "oi") {
			section = "ObjectInfo";
		} else if (section == "c") {
			section = "Content";
		} else if (section == "m" || section == "a") {
			section = "Attributes";
		} else if (section == "sm" || section == "sa") {
			section = "SysAttributes";
		} else if (section == "tl") {
			section = "tl";
		} else if (section == "loid") {
			section = "Loid";
		}
		// Tokens x 4 a 4 b give path {a, b}; a token 4 not followed by a name is consumed and ends
		// the path.
		nodePathIndex = 0;
		nextToken();
		while (currToken == 4) {
			nextToken();
			String seg = tokenValue;
			if (currToken == 1) {
				if (nodePathIndex < nodePath.length) {
					nodePath[nodePathIndex++] = tokenValue;
					nextToken();
				}
				else {
					throw new ParseException("max seg count exceeded");
				}
			}
			else {
				break;
			}
		}
		// Token 5 and a missing operator both leave oper null.
		String oper = null;
		switch (currToken) {
		  case 5: // ==
		  	  nextToken();
		  	  oper = null;
		  	  break;
		  case 6: // <
		  	  nextToken();
		  	  oper = "LT";
		  	  break;
		  case 7: // <=
		  	  nextToken();
		  	  oper = "LE";
		  	  break;
		  case 8: // >
		  	  nextToken();
		  	  oper = "GT";
		  	  break;
		  case 9: // >=
		  	  nextToken();
		  	  oper = "GE";
		  	  break;
		  case 10:
		  	  nextToken();
		  	  oper = "INC";
		  	  break;
		  case 27:
		  	  nextToken();
		  	  oper = "SIM";
		  	  break;
		  case 19: // in range
		  	  nextToken();
		  	  oper = "RANGE";
		  	  break;
		}
		String[] path = new String[nodePathIndex];
		System.arraycopy(nodePath, 0, path, 0, nodePathIndex);
		
		boolean isXpath;
		// The literal and the token after it are consumed; the OrExpr gets one term per resolved
		// value, with a null-valued term for an empty value, no values or no resolver, so values
		// {"a", ""} give terms "a" and null.
		if (isXpath = currToken == 17) {
			nextToken();
			if (currToken != 11) {
				throw new ParseException("xpath function must contain a literal");
			}
			String xpathExpr = tokenValue;
			nextToken();
			nextToken();
			OrExpr or = new OrExpr();
			if (resolver != null) {
				String[] sv = resolver.resolveMetadataValues(xpathExpr);
				if (sv.length > 0) {
					for (int j = 0; j < sv.length; j++) {
						if (sv[j].length() > 0) {
							or.pushChild(new QueryTerm(section, path, oper, sv[j]));
						}
						else {
							or.pushChild(new QueryTerm(section, path, oper, null));
						}
					}
				}
				else {
					or.pushChild(new QueryTerm(section, path, oper, null));
				}
			}
			else {
				or.pushChild(new QueryTerm(section, path, oper, null));
			}
			return or;
		}
		else {
			if (oper != "RANGE") {
				Object obj = valueExpr();
				return new QueryTerm(section, path, oper, obj);
			}
			else {
				// Here token 14 separates the bounds rather than forming an AND: 10, token 14, 20
				// builds a StringRange from "10" to "20".
				String from = makeString(valueExpr());
				if (currToken == 14) {
					nextToken();
					String to = makeString(valueExpr());
					return new QueryTerm(section, path, oper,
							new StringRange(from, to, false));
				}
				else {
					throw new ParseException("between syntax error: " + currToken);
				}
			}
		}
	}
		
	Object valueExpr() throws ParseException {
		return additiveExpr();
	}
		
	/**
	 * Takes at most one + or -; + adds two NumberValues and otherwise concatenates text ("ab" +
	 * "c" gives "abc"), while - always goes through makeDouble, so unparsable text counts as 0.
	 */
	Object additiveExpr() throws ParseException {
		Object o = multiplicativeExpr();
		switch (currToken) {
		  case 22: // plus
		  	nextToken();
		    Object rv = multiplicativeExpr();
		    if (o instanceof NumberValue && rv instanceof NumberValue) {
		      return new NumberValue(
		        ((NumberValue)o).doubleValue() + ((NumberValue)rv).doubleValue());
		    } else {
		      return o.toString() + rv.toString();
		    }
		  case 23: // minus
		  	nextToken();
		    return new NumberValue(makeDouble(o) - makeDouble(multiplicativeExpr()));
		  default:
		    return o;
		}
	}
		  
	/**
	 * Takes at most one /, % or *, computed in double, so dividing by zero yields infinity or NaN,
	 * not an exception.
	 */
	Object multiplicativeExpr() throws ParseException {
		Object o = unaryExpr();
		switch (currToken) {
		  case 4: // slash
			nextToken();
		    return new NumberValue(makeDouble(o) / makeDouble(unaryExpr()));
		  case 29: // mod
			nextToken();
		    return new NumberValue(makeDouble(o) % makeDouble(unaryExpr()));
		  case 12: // asterisk
			nextToken();
		    return new NumberValue(makeDouble(o) * makeDouble(unaryExpr()));
		  default:
		    return o;
		}
	}
		  
	/**
	 * Signs recurse, so two minus signs before 3 give 3.0; unary plus still forces conversion to a
	 * number.
	 */
	Object unaryExpr() throws ParseException {
		if (currToken == 23) {
			nextToken();
		    return new NumberValue(-makeDouble(unaryExpr()));
		} else if (currToken == 22) {
			nextToken();
		    return new NumberValue(makeDouble(unaryExpr()));
		} else
			return term();
	}
		  
	/**
	 * Nested forms return after consuming their own closing token; single-token cases share the
	 * nextToken below. A variable becomes null without a resolver or for an empty value.
	 */
	Object term() throws ParseException {
		Object expr = null;
		switch (currToken) {
		  case 17:
		    nextToken();
		    expr = xpvalues();
		    rpar();
		    return expr;
		  case 2: // lpar
			nextToken();
		    expr = additiveExpr();
		    rpar();
		    return expr;
		  case 13: // str '*'
			expr = "*";
		    break;
		  case 1: // str
		  case 11:
		    expr = tokenValue;
			break;
		  case 18: // variable
		  	if (resolver != null) {
		  		String s = resolver.resolveVariable(tokenValue);
		  		if (s != null && s.length() > 0) {
		  			expr = s;
		  		}
		  	}
			break;
		  case 20:
		    nextToken();
		    expr = currentDateFunction();
			rpar();
		    return expr;
		  case 21:
		    nextToken();
		    expr = currentDateTimeFunction();
			rpar();
		    return expr;
		  case 25:
		    nextToken();
		    expr = xpvalues();
			rcurlybra();
		    return expr;
		  case 24:
		    expr = new NumberValue(makeDouble(tokenValue));
		    break;
		  default:
		    throw new ParseException("term: unexpected token: " + currToken);
		}
		nextToken();
		return expr;
	}

	/**
	 * The inner expression must evaluate to a String path; null is returned without a resolver.
	 */
	Object xpvalues() throws ParseException {
		Object xpathExpr = additiveExpr();
		if (xpathExpr != null && resolver != null) {
			return resolver.resolveMetadataValues((String)xpathExpr);
		}
		else {
			return null;
		}
	}
		  
	/**
	 * With no argument the offset is 0; 2.7 truncates to 2 days added to midnight UTC today,
	 * formatted as 14 digits.
	 */
	Object currentDateFunction() throws ParseException {
		int days = 0;
		Object param = null;
		if (currToken != 3) {
		    param = additiveExpr();
		}
		if (param != null) {
		    days = (int)makeDouble(param);
		}
		try {
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
			if (days != 0) {
		    	cal.add(Calendar.DAY_OF_MONTH, days);
			}
			SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format(cal.getTime());
		} catch (Exception ex) {
		   return ""; 
		}
	}
	
	/**
	 * The argument counts days: 0.5 adds 43200 seconds to the current UTC time.
	 */
	Object currentDateTimeFunction() throws ParseException {
		int seconds = 0;
		Object param = null;
		if (currToken != 3) {
		    param = additiveExpr();
		}
		if (param != null) {
		    seconds = (int)(makeDouble(param) * 86400.0);
		}
		try {
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (seconds != 0) {
		    	cal.add(Calendar.SECOND, seconds);
			}
			SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format(cal.getTime());
		} catch (Exception ex) {
		   return ""; 
		}
	}
		  
	/**
	 * A String[] uses its first element; null, other types, an empty array or unparsable text give
	 * 0.0.
	 */
	double makeDouble(Object o) {
		String s = null;
		if (o instanceof NumberValue) {
		    return ((NumberValue)o).doubleValue();
		} else if (o instanceof String) {
		    s = (String) o;
		} else if (o instanceof String[]) {
			String[] sa = (String[]) o;
			if (sa.length > 0) {
				s = sa[0];
			}
		}
		try {
		    if (s == null) {
		    	return 0.0;
		    } else {
		    	return Double.parseDouble(s);
		    }
		} catch (Exception e) {
		    return 0.0;
		}
	}

	/**
	 * A non-empty String[] gives its first element, other non-null values their toString; null
	 * stays null.
	 */
	String makeString(Object o) {
		if (o instanceof String[]) {
			String[] sa = (String[]) o;
			if (sa.length > 0) {
				return sa[0];
			}
		}
		if (o != null) {
			return o.toString();
		} else {
			return null;
		}
	}

	/**
	 * Consumes the expected closing token 3 or throws naming the token found.
	 */
	void rpar() throws ParseException {
		if (currToken != 3) {
		    throw new ParseException("expected ')' found token: " + currToken);
		} else {
		    nextToken();
		}
	}
		  
	void rcurlybra() throws ParseException {
		if (currToken != 26) {
		    throw new ParseException("expected '}' found token: " + currToken);
		} else {
		    nextToken();
		}
	}
	
	// Test
	
	static void initLog() {
      // init log
        Logger r = Logger.getRootLogger();
        try {
            // Each call adds another appender to the root logger, so repeated calls print messages
            // more than once.
            r.addAppender(new ConsoleAppender(new PatternLayout("%6r %5p %-7c - %m%n")));
	        r.setLevel(Level.toLevel("DEBUG", Level.DEBUG));
	    }
	    catch (Exception ex) {
	        System.err.println("init log err" + ex);
	    }
	}

	static void test(String s) throws ParseException {	
		// Without a resolver, variables and metadata look-ups come out null.
		CompactSyntaxParser p = new CompactSyntaxParser(s);
		Query q = new Query();
		q.setQueryExpr(p.parse());
		String querystr = q.serialise("UTF-8");
		log.debug("test: " + querystr);
	}
	
	public static void main(String[] args) {
		initLog();
		log.debug("start");
		try {
			// Bytes are decoded as ISO-8859-1; any exception, a missing argument included, is
			// logged, not thrown.
			File f = new File(args[0]);
			FileInputStream is = new FileInputStream(f);
			int len = (int)f.length();
			byte[] buf = new byte[len];
			is.read(buf);
			is.close();
			String s = new String(buf, "ISO-8859-1");
			log.debug("query string: " + s);
			test(s);
		}
		catch (Exception ex) {
			log.error("test: ", ex);
		}
		finally {
			log.debug("end");
		}
	}
}
