package com.evmefen.siteconfig.varresolver;

import EOM.Folder;
import EOM.Principal;
import EOM.UserAdmin;
import EOM.UserAdminHelper;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.SystemMetadata;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Resolve named Functions and Variables.
 *
 * Has some implemented mandatory variables and functions. Variables and functions
 * are stored together and share the same signature.
 *
 * Mandatory functions are: <br>
 * now <br>
 * today <br>
 * username <br>
 * myself <br>
 * myteam <br>
 * userhome <br>
 * home <br>
 * year, month, day (current object = date) <br>
 * hour, minute (current object = date) <br>
 * y, m, d (current object = date) <br>
 * y2, m2, d2 (current object = date) <br>
 * week, wday (current object = date) <br>
 * strwday, strmonth (current object = date) <br>
 * repeat (argument = String to repeat, current object = int, the number of repetitions) <br>
 * roman (argument = int, converted to a roman number) <br>
 * sum (required argument = int, add argument to the current variable value) <br>
 * upper, lower (the current variable value, a String, gets converted to upper or lower case) <br>
 * capital (optional argument = String, gets converted to capital, if no argument given, the current variable value is used) <br>
 * letter (no arguments, return the (uppercase) letter, the current variable value is used) <br>
 * lpad, rpad (2 arguments: first = p (int), pad the current variable value to p width, by adding the first character of the second argument, which is a String (filler)) <br>
 *
 * Some comments on the above functions: <br>
 * - hour and minute return always 2 digits (so '8' returns '08') <br>
 * - y2, m2, d2 return always two digits (so 1 returns '01') <br>
 * - wday maps sunday to 1 <br>
 * - strwday and strmonth return the full English name <br>
 */
public class BasePathResolverContext {

	// some (mandatory) variables and function names
	public static final String VAR_NOW = "now";
	public static final String VAR_TODAY = "today";
	public static final String VAR_USERNAME = "username";
	public static final String VAR_MYSELF = "myself";
	public static final String VAR_MYTEAM = "myteam";
	public static final String VAR_USERHOME = "userhome";
	public static final String VAR_HOME = "home";
	public static final String VAR_USERPROFILE = "userprofile";
	public static final String VAR_USERCONFIG = "userconfig";
	public static final String VAR_PRODUCT = "product";
	public static final String VAR_ISSUEDATE = "issuedate";
	public static final String VAR_ISSUEDATE_P = "issuedate+";
	public static final String VAR_ISSUEDATE_PP = "issuedate++";
	public static final String VAR_WORKFOLDER = "workfolder";

	public static final String FORMAT_YEAR = "year";
	public static final String FORMAT_MONTH = "month";
	public static final String FORMAT_DAY = "day";
	public static final String FORMAT_HOUR = "hour";
	public static final String FORMAT_MINUTE = "minute";
	public static final String FORMAT_Y = "y";
	public static final String FORMAT_M = "m";
	public static final String FORMAT_D = "d";
	public static final String FORMAT_Y2 = "y2";
	public static final String FORMAT_M2 = "m2";
	public static final String FORMAT_D2 = "d2";
	public static final String FORMAT_WDAY = "wday";
	public static final String FORMAT_WEEK = "week";
	public static final String FORMAT_STRWDAY = "strwday";
	public static final String FORMAT_STRMONTH = "strmonth";
	public static final String FUNCTION_REPEAT = "repeat";
	public static final String FUNCTION_ROMAN = "roman";
	public static final String FUNCTION_SUM = "sum";
	public static final String FUNCTION_UPPER = "upper";
	public static final String FUNCTION_LOWER = "lower";
	public static final String FUNCTION_CAPITAL = "capital";
	public static final String FUNCTION_LETTER = "letter";
	public static final String FUNCTION_LPAD = "lpad";
	public static final String FUNCTION_RPAD = "rpad";

	// indexed by Calendar.DAY_OF_WEEK - 1 and Calendar.MONTH
	private static final String[] DAYS_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private static final String[] MONTHS_NAMES = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

	// real storage of functions and (default) variables
	private Map m_functions = new HashMap();

	// some helpers for dates
	private final Calendar CALENDAR = new GregorianCalendar();

	/**
	 * Read only inside the registered functions, at call time.
	 */
	EomDb m_db;

	UserAdmin m_userAdmin;

	/**
	 * Cache for userhome and home; it is filled on first use and never cleared.
	 */
	String m_userHome;

	/**
	 * Cache for myteam; it is filled on first use and never cleared.
	 */
	Document m_myteamSystemAttributes;

// =============================================================
// constructor/init
// =============================================================
	/**
	 * Constructor. Adds all mandatory (= implemented variables and functions),
	 * set first day of week to sunday.
	 */
	public BasePathResolverContext() {

		// Sunday as first day of week affects only WEEK_OF_YEAR, used by the week function.
		// DAY_OF_WEEK numbers Sunday as 1 regardless, which wday and strwday rely on. Minimal days
		// in the first week still come from the default locale.
		CALENDAR.setFirstDayOfWeek(Calendar.SUNDAY);

		// addFunction throws only for a blank or duplicate name. A repeated name in the list below
		// therefore surfaces as a RuntimeException when the context is built.
		try {
			// variables
			addFunction(
					VAR_NOW,
					new IFunction() {
						// now and today both return the current instant including the time of day.
						// today is not truncated to midnight.
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Date();
						}
					}
			);

			addFunction(
					VAR_TODAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Date();
						}
					}
			);

			// Holds one instance so that it can be registered under two names below.
			IFunction fun;

			addFunction(
					VAR_USERNAME,
					fun = new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return m_db.getUserName();
						}
					}
			);

			// Same instance as username, so both names always give the same result.
			addFunction(VAR_MYSELF, fun);

			addFunction(
					VAR_MYTEAM,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// The team metadata is fetched once and kept for the lifetime of this
							// context, so later changes to the user's default team are not seen.
							// The UserAdmin reference is resolved on first use only.
							if (m_myteamSystemAttributes == null) {
								String defaultTeam = m_db.getUser().get_default_team();
								if (m_userAdmin == null) {
									m_userAdmin = UserAdminHelper.narrow(m_db.resolve("UserAdmin"));
								}
								Principal p = m_userAdmin.get_principal(defaultTeam);
								SystemMetadata sdata = new SystemMetadata(p.get_system_attributes());
								m_myteamSystemAttributes = sdata.getDocument();
							}
							return m_myteamSystemAttributes;
						}
					}
			);

			addFunction(VAR_USERHOME,
					fun = new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// Cached after the first lookup. home and userhome are the same
							// instance, so they share this cache.
							if (m_userHome == null) {
								Folder f = m_db.getUser().get_home();
								m_userHome = f.get_uri("");
							}
							return m_userHome;
						}
					});

			// Same instance as userhome, sharing its cached value.
			addFunction(VAR_HOME, fun);

			// functions

			// number-based
			addFunction(
					FORMAT_DAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH));
						}
					}
			);

			addFunction(
					FORMAT_MONTH,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// Calendar.MONTH is zero-based (January = 0), hence the + 1, so
							// January gives 1.
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1);
						}
					}
			);

			addFunction(
					FORMAT_YEAR,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR));
						}
					}
			);

			// hours, minutes
			addFunction(
					FORMAT_HOUR,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// HOUR_OF_DAY runs from 0 to 23, so 8 pm gives "20" and midnight gives
							// "00".
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.HOUR_OF_DAY), 2);
						}
					}
			);

			addFunction(
					FORMAT_MINUTE,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.MINUTE), 2);
						}
					}
			);

			// same as day, the number (1 - 31)
			addFunction(
					FORMAT_D,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH));
						}
					}
			);
			// same as month, plain int (1 - 12)
			addFunction(
					FORMAT_M,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1);
						}
					}
			);
			// same as year, plain int
			addFunction(
					FORMAT_Y,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR));
						}
					}
			);

			// like d, but always two digits (1 -> 01, 2 -> 02, ..)
			addFunction(
					FORMAT_D2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH), 2);
						}
					}
			);
			// like month, but some left-pad .. 01, 02, etc.
			addFunction(
					FORMAT_M2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// January is MONTH 0, plus 1 gives 1, aligned to "01".
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1, 2);
						}
					}
			);

			// just cut off the first two digits
			addFunction(
					FORMAT_Y2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// Relies on align truncating from the left: year 2024 gives "24", and
							// year 2005 gives "05".
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR), 2);
						}
					}
			);

			// get the weekday (sunday = 1, monday = 2, and so on)
			addFunction(
					FORMAT_WDAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_WEEK));
						}
					}
			);

			// get the week
			addFunction(
					FORMAT_WEEK,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// The result depends on the first day of week set in the constructor
							// and on the locale's minimal days in the first week.
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.WEEK_OF_YEAR));
						}
					}
			);

			// strings
			// weekday as English name
			addFunction(
					FORMAT_STRWDAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int day = getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_WEEK);
							// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1
							// indexes DAYS_NAMES. Wednesday is 4, which gives index 3.
							return DAYS_NAMES[day - 1];
						}
					}
			);
			// month as English name
			addFunction(
					FORMAT_STRMONTH,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int month = getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH);
							// MONTH is already zero-based, so it indexes MONTHS_NAMES directly
							// without adjustment.
							return MONTHS_NAMES[month];
						}
					}
			);

			// other
			// repeat "string" n times
			addFunction(
					FUNCTION_REPEAT,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int n = ((Integer) checkCurrentObject(currentObject)).intValue();
							String string = (String) checkArgument(args, 0);
							StringBuffer buffer = new StringBuffer();
							// A count of zero or less gives an empty string.
							for (int i = 0; i < n; i++) {
								buffer.append(string);
							}
							return buffer.toString();
						}
					}
			);

			// arabic number to roman number
			addFunction(
					FUNCTION_ROMAN,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// The number comes from the first argument, not from the current
							// object.
							int n = ((Integer) checkArgument(args, 0)).intValue();
							String[] romanSymbols = {   "I", "IV", "V", "IX", "X",
								"XL", "L", "XC", "C", "CD", "D", "CM", "M"};
							int[] romanValues = {       1, 4, 5, 9, 10,
								40, 50, 90, 100, 400, 500, 900, 1000};
							StringBuffer buffer = new StringBuffer();
							int r = -1;
							// Greedy from the largest value down. The subtractive pairs in the
							// tables (IV, IX, XL, ...) make this produce the standard form.
							// Example: 1994 takes M (994 left), then CM (94), XC (4) and IV,
							// giving "MCMXCIV". Zero or a negative number gives an empty string.
							// There is no upper limit, so 4000 gives "MMMM".
							for (int c = romanSymbols.length - 1; c >= 0; c--) {
								while (n >= (r = romanValues[c])) {
									buffer.append(romanSymbols[c]);
									n -= r;
								}
							}
							return buffer.toString();
						}
					}
			);

			// add a number (overwrite 'value'), for some increment-functionality
			addFunction(
					FUNCTION_SUM,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int currentValue = ((Integer) checkCurrentObject(currentObject)).intValue();
							int argValue = ((Integer) checkArgument(args, 0)).intValue();
							// Plain int addition: a sum beyond Integer.MAX_VALUE wraps around to a
							// negative number without an error.
							return new Integer(currentValue + argValue);
						}
					}
			);

			addFunction(
					FUNCTION_UPPER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							String string = (String) checkCurrentObject(currentObject);
							// The current object must be a String. Anything else fails the cast
							// and is reported as a failed call.
							return string.toUpperCase();
						}
					}
			);

			addFunction(
					FUNCTION_LOWER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							String string = (String) checkCurrentObject(currentObject);
							return string.toLowerCase();
						}
					}
			);

			addFunction(
					FUNCTION_CAPITAL,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							// Any argument or current object is converted with toString, so
							// numbers are accepted here.
							String string = checkCombo(args, 0, 0, currentObject).toString();

							// empty string check
							if (string.length() > 0) {
								// The first character is upper-cased and the rest is lower-cased,
								// so "hELLO wORLD" gives "Hello world".
								return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
							}

							return string;
						}
					}
			);

			addFunction(
					FUNCTION_LETTER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int n = ((Integer) checkCurrentObject(currentObject)).intValue();
							// 1 gives "A" and 26 gives "Z". The value is not range-checked, so
							// other numbers yield whatever character lies at that offset from 'A'.
							char c = (char) ('A' + n - 1);
							return String.valueOf(c);
						}
					}
			);

			// 2 arguments:
			// target width
			// filler string (first character used)
			addFunction(
					FUNCTION_LPAD,
					new IFunction() {

						public Object invoke(Object[] args, Object currentObject) throws Exception {

							// numbers are converted to strings here
							String string = checkCurrentObject(currentObject).toString();
							// An empty filler string makes the charAt(0) below throw.
							// resolveFunction reports this as a failed call with the function
							// name.
							int n = ((Integer) checkArgument(args, 0)).intValue();
							// take first character only
							char filler = ((String) checkArgument(args, 1)).charAt(0);

							int length = string.length();

							StringBuffer buffer = new StringBuffer(string);
							// This only pads: a value already n characters or longer is returned
							// unchanged, unlike align, which truncates. Example: current value 7
							// with arguments (3, "0") gives "007".
							for (int i = length; i < n; i++) {
								buffer.insert(0, filler);
							}

							return buffer.toString();
						}
					}
			);

			// 2 arguments:
			// target width
			// filler string (first character used)
			addFunction(
					FUNCTION_RPAD,
					new IFunction() {

						public Object invoke(Object[] args, Object currentObject) throws Exception {

							// numbers are converted to strings here
							String string = checkCurrentObject(currentObject).toString();
							int n = ((Integer) checkArgument(args, 0)).intValue();
							// take first character only
							char filler = ((String) checkArgument(args, 1)).charAt(0);

							int length = string.length();

							StringBuffer buffer = new StringBuffer(string);
							// Same rules as lpad, but the filler is appended. Example: current
							// value "ab" with arguments (4, "-") gives "ab--".
							for (int i = length; i < n; i++) {
								buffer.append(filler);
							}

							return buffer.toString();
						}
					}
			);
		}
		catch (Exception ex) {
			throw new RuntimeException("Cannot init context", ex);
		}
	}

	/**
	 * Constructor. Adds all mandatory (= implemented variables and functions),
	 * set first day of week to sunday.
	 *
	 * @param db the database connection used by the user-related variables
	 */
	public BasePathResolverContext(EomDb db) {

		// Registers the same set as the no-argument constructor. A change to one list must be
		// repeated in the other.
		CALENDAR.setFirstDayOfWeek(Calendar.SUNDAY);

		try {
			// variables
			addFunction(
					VAR_NOW,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Date();
						}
					}
			);

			addFunction(
					VAR_TODAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Date();
						}
					}
			);

			IFunction fun;

			addFunction(
					VAR_USERNAME,
					fun = new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return m_db.getUserName();
						}
					}
			);

			addFunction(VAR_MYSELF, fun);

			addFunction(
					VAR_MYTEAM,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							if (m_myteamSystemAttributes == null) {
								String defaultTeam = m_db.getUser().get_default_team();
								if (m_userAdmin == null) {
									m_userAdmin = UserAdminHelper.narrow(m_db.resolve("UserAdmin"));
								}
								Principal p = m_userAdmin.get_principal(defaultTeam);
								SystemMetadata sdata = new SystemMetadata(p.get_system_attributes());
								m_myteamSystemAttributes = sdata.getDocument();
							}
							return m_myteamSystemAttributes;
						}
					}
			);

			addFunction(VAR_USERHOME,
					fun = new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							if (m_userHome == null) {
								Folder f = m_db.getUser().get_home();
								m_userHome = f.get_uri("");
							}
							return m_userHome;
						}
					});

			addFunction(VAR_HOME, fun);

			// functions

			// number-based
			addFunction(
					FORMAT_DAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH));
						}
					}
			);

			addFunction(
					FORMAT_MONTH,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1);
						}
					}
			);

			addFunction(
					FORMAT_YEAR,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR));
						}
					}
			);

			// hours, minutes
			addFunction(
					FORMAT_HOUR,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.HOUR_OF_DAY), 2);
						}
					}
			);

			addFunction(
					FORMAT_MINUTE,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.MINUTE), 2);
						}
					}
			);

			// same as day, the number (1 - 31)
			addFunction(
					FORMAT_D,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH));
						}
					}
			);
			// same as month, plain int (1 - 12)
			addFunction(
					FORMAT_M,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1);
						}
					}
			);
			// same as year, plain int
			addFunction(
					FORMAT_Y,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR));
						}
					}
			);

			// like d, but always two digits (1 -> 01, 2 -> 02, ..)
			addFunction(
					FORMAT_D2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_MONTH), 2);
						}
					}
			);
			// like month, but some left-pad .. 01, 02, etc.
			addFunction(
					FORMAT_M2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH) + 1, 2);
						}
					}
			);

			// just cut off the first two digits
			addFunction(
					FORMAT_Y2,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return align(getDateField((Date) checkCurrentObject(currentObject), Calendar.YEAR), 2);
						}
					}
			);

			// get the weekday (sunday = 1, monday = 2, and so on)
			addFunction(
					FORMAT_WDAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_WEEK));
						}
					}
			);

			// get the week
			addFunction(
					FORMAT_WEEK,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							return new Integer(getDateField((Date) checkCurrentObject(currentObject), Calendar.WEEK_OF_YEAR));
						}
					}
			);

			// strings
			// weekday as English name
			addFunction(
					FORMAT_STRWDAY,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int day = getDateField((Date) checkCurrentObject(currentObject), Calendar.DAY_OF_WEEK);
							return DAYS_NAMES[day - 1];
						}
					}
			);
			// month as English name
			addFunction(
					FORMAT_STRMONTH,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int month = getDateField((Date) checkCurrentObject(currentObject), Calendar.MONTH);
							return MONTHS_NAMES[month];
						}
					}
			);

			// other
			// repeat "string" n times
			addFunction(
					FUNCTION_REPEAT,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int n = ((Integer) checkCurrentObject(currentObject)).intValue();
							String string = (String) checkArgument(args, 0);
							StringBuffer buffer = new StringBuffer();
							for (int i = 0; i < n; i++) {
								buffer.append(string);
							}
							return buffer.toString();
						}
					}
			);

			// arabic number to roman number
			addFunction(
					FUNCTION_ROMAN,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int n = ((Integer) checkArgument(args, 0)).intValue();
							String[] romanSymbols = {   "I", "IV", "V", "IX", "X",
								"XL", "L", "XC", "C", "CD", "D", "CM", "M"};
							int[] romanValues = {       1, 4, 5, 9, 10,
								40, 50, 90, 100, 400, 500, 900, 1000};
							StringBuffer buffer = new StringBuffer();
							int r = -1;
							for (int c = romanSymbols.length - 1; c >= 0; c--) {
								while (n >= (r = romanValues[c])) {
									buffer.append(romanSymbols[c]);
									n -= r;
								}
							}
							return buffer.toString();
						}
					}
			);

			// add a number (overwrite 'value'), for some increment-functionality
			addFunction(
					FUNCTION_SUM,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int currentValue = ((Integer) checkCurrentObject(currentObject)).intValue();
							int argValue = ((Integer) checkArgument(args, 0)).intValue();
							return new Integer(currentValue + argValue);
						}
					}
			);

			addFunction(
					FUNCTION_UPPER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							String string = (String) checkCurrentObject(currentObject);
							return string.toUpperCase();
						}
					}
			);

			addFunction(
					FUNCTION_LOWER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							String string = (String) checkCurrentObject(currentObject);
							return string.toLowerCase();
						}
					}
			);

			addFunction(
					FUNCTION_CAPITAL,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							String string = checkCombo(args, 0, 0, currentObject).toString();

							// empty string check
							if (string.length() > 0) {
								return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
							}

							return string;
						}
					}
			);

			addFunction(
					FUNCTION_LETTER,
					new IFunction() {
						public Object invoke(Object[] args, Object currentObject) throws Exception {
							int n = ((Integer) checkCurrentObject(currentObject)).intValue();
							char c = (char) ('A' + n - 1);
							return String.valueOf(c);
						}
					}
			);

			// 2 arguments:
			// target width
			// filler string (first character used)
			addFunction(
					FUNCTION_LPAD,
					new IFunction() {

						public Object invoke(Object[] args, Object currentObject) throws Exception {

							// numbers are converted to strings here
							String string = checkCurrentObject(currentObject).toString();
							int n = ((Integer) checkArgument(args, 0)).intValue();
							// take first character only
							char filler = ((String) checkArgument(args, 1)).charAt(0);

							int length = string.length();

							StringBuffer buffer = new StringBuffer(string);
							for (int i = length; i < n; i++) {
								buffer.insert(0, filler);
							}

							return buffer.toString();
						}
					}
			);

			// 2 arguments:
			// target width
			// filler string (first character used)
			addFunction(
					FUNCTION_RPAD,
					new IFunction() {

						public Object invoke(Object[] args, Object currentObject) throws Exception {

							// numbers are converted to strings here
							String string = checkCurrentObject(currentObject).toString();
							int n = ((Integer) checkArgument(args, 0)).intValue();
							// take first character only
							char filler = ((String) checkArgument(args, 1)).charAt(0);

							int length = string.length();

							StringBuffer buffer = new StringBuffer(string);
							for (int i = length; i < n; i++) {
								buffer.append(filler);
							}

							return buffer.toString();
						}
					}
			);
		}
		catch (Exception ex) {
			throw new RuntimeException("Cannot init context", ex);
		}

		// The functions above read m_db only when they are invoked, so assigning it after
		// registration is enough. With the no-argument constructor m_db is never assigned here. In
		// that case username, myself, myteam, userhome and home need it set before they are
		// resolved.
		m_db = db;
	}

// =============================================================
// public methods
// =============================================================
	/**
	 * Set a named variable in the context. Creates it if missing,
	 * otherwise updates its value. Names are case-insensitive.
	 *
	 * @param name the name of the variable
	 * @param value the value to set
	 * @exception Exception if name is null or a function (not a variable) exists with that name
	 */
	public final void setVariable(String name, Object value)
			throws Exception {

		if (name == null) {
			throw new Exception("Null variable name");
		}

		IFunction variable = (IFunction) m_functions.get(name.toLowerCase());

		// if not exists, just create a new Variable
		if (variable == null) {
			// Names are stored lower-cased, matching the lookups in resolveVariable and
			// resolveFunction.
			m_functions.put(name.toLowerCase(), new Variable(value));
		}
		else {
			// Built-in functions live in the same map, so a variable can never replace one of
			// them. Only earlier Variable entries are updated in place.
			if (variable instanceof Variable) {
				((Variable) variable).set(value);
			}
			else {
				throw new Exception("Cannot set " + name);
			}
		}
	}

	/**
	 * Check if a variable already added to the context.
	 * @param name the name of the variable
	 * @return true if a variable with that name was set already
	 * @exception Exception is null name
	 */
	public final boolean existsVariable(String name)
			throws Exception {

		if (name == null) {
			throw new Exception("Null variable name");
		}

		// Also returns true for any function name, since functions and variables share one map.
		return m_functions.containsKey(name.toLowerCase());
	}

	/**
	 * Add a named function to the context. The function must be of
	 * type <code>IFunction</code>. Names are case-insensitive.
	 *
	 * @param name the name of the function, must be unique within this Context
	 * @param function the function to call
	 * @exception Exception if the name is empty or this context already contains a function with such name
	 */
	public final void addFunction(String name, IFunction function)
			throws Exception {

		// Whitespace-only names are rejected too. Accepted names are stored lower-cased but not
		// trimmed.
		if (name == null || name.trim().length() == 0) {
			throw new Exception("Null function name");
		}

		// Duplicates are detected case-insensitively, so "Now" collides with the built-in "now".
		if (m_functions.containsKey(name.toLowerCase())) {
			throw new Exception("Function " + name + " already exists");
		}

		m_functions.put(name.toLowerCase(), function);
	}

	/**
	 * Resolve a variable.
	 * If a variables map is given, it is checked first. If no (matching)
	 * variable was found there, then the currently added functions are checked.
	 *
	 * @param name the name of the variable
	 * @param currentObject the current object
	 * @param variables the variables Map to use, may be null (only functions will be checked then)
	 * @return the value of the function/variable
	 * @exception Exception if called function throws an exception (wrapped)
	 */
	protected final Object resolveVariable(String name, Object currentObject, VariableMap variables)
			throws Exception {

		if (name == null) {
			throw new Exception("Null variable name");
		}

		String lcName = name.toLowerCase();

		// first check variables
		if (variables != null) {
			// The map is queried with the lower-cased name, so its keys must be lower case to
			// match. A null value counts as absent and falls through to the registered functions.
			Object value = variables.get(lcName);
			// value found, return
			if (value != null) {
				return value;
			}
		}

		IFunction variable = (IFunction) m_functions.get(lcName);

		// variable added?
		if (variable == null) {
			throw new Exception("Cannot resolve variable " + name);
		}

		try {
			// Variables are invoked with null args, so any function that reads an argument fails
			// here. The error is rethrown with the variable name and the original as cause.
			return variable.invoke(null, currentObject);
		}
		catch (Exception ex) {
			throw new Exception("Variable call failed: " + name, ex);
		}
	}

	/**
	 * Executes a function.
	 *
	 * @param name the name of the function
	 * @param args the arguments as array of Objects
	 * @return the value of the function
	 * @exception Exception if called function throws an exception (wrapped)
	 */
	protected final Object resolveFunction(String name, Object[] args, Object currentObject)
			throws Exception {

		if (name == null) {
			throw new Exception("Null function name");
		}

		IFunction function = (IFunction) m_functions.get(name.toLowerCase());

		// function added?
		if (function == null) {
			throw new Exception("Cannot resolve function " + name);
		}

		try {
			// Any failure inside the function is rethrown with the function name and the original
			// as cause. This includes cast errors from wrong argument or current-object types.
			return function.invoke(args, currentObject);
		}
		catch (Exception ex) {
			throw new Exception("Function call failed: " + name, ex);
		}
	}

// =============================================================
// private
// =============================================================
	/**
	 * Get the argument or throws exception.
	 * @param args the arguments
	 * @param index which one to check
	 * @return the object (null can be returned if object at index is null !)
	 * @exception Exception if argument missing
	 */
	private final Object checkArgument(Object[] args, int index)
			throws Exception {

		// Arguments are positional, and a null args array fails on this length check. An index
		// inside the array is returned even if its element is null.
		if (index >= args.length) {
			throw new Exception("Missing param " + index);
		}

		// get the argument
		Object arg = args[index];

		// return arg, may be null too
		return arg;
	}

	/**
	 * Get the current object or throws exception.
	 * @param currentObject the current object
	 * @return the object (never null)
	 * @exception Exception if null
	 */
	private final Object checkCurrentObject(Object currentObject)
			throws Exception {

		// current object
		if (currentObject == null) {
			// Every function that works on the current value needs one. A null current object is
			// rejected here before any cast.
			throw new Exception("Null currentObject");
		}

		// return currentObject
		return currentObject;
	}

	/**
	 * For functions with optional arguments like capital, returns
	 * the current object or argument. Checks only the argument at index.
	 * @param args the arguments
	 * @param index which one to check
	 * @param currentLength the current length of the arguments to check against
	 * @param currentObject the current object
	 * @return the current object if currentLength is 0 and no args given or args has currentLength elements,
	 * otherwise the object at index from the args list given
	 * @exception Exception if the current object is null or the argument is missing
	 */
	private final Object checkCombo(Object[] args, int index, int currentLength, Object currentObject)
			throws Exception {

		// no arguments given, use current object for search
		if ((args == null && currentLength == 0) || args.length == currentLength) {
			return checkCurrentObject(currentObject);
		}
		else {
			return checkArgument(args, index);
		}
	}

	// get desired Calendar field from given Date
	private final int getDateField(Date date, int field) {
		// Every date function shares this one calendar, so the time is set on each call before the
		// field is read. A read never depends on the date from an earlier call.
		CALENDAR.setTime(date);
		return CALENDAR.get(field);
	}

	// left-pad with zeros or keep the last digits, to get exactly the given number of digits
	private final String align(int value, int digits) {

		String stringValue = String.valueOf(value);
		int length = stringValue.length();

		// align(7, 2) pads to "07", while align(2024, 2) keeps only the last two digits, "24". A
		// value with exactly the given number of digits is returned as is.
		if (length < digits) {
			for (int i = length; i < digits; i++) {
				stringValue = "0" + stringValue;
			}
		}
		else if (length > digits) {
			// cut off
			int i = length - digits;
			stringValue = stringValue.substring(i);
		}

		return stringValue;
	}
}
