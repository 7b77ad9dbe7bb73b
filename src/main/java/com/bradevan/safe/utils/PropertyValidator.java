/*
 * Static helpers that decide whether a value counts as present, matches a regular expression, or
 * parses as a number or a date. The presence checks return false for missing input, and the date
 * parsers return null when parsing fails.
 */
package com.bradevan.safe.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PropertyValidator {

 	/**
 	 * A string must be non-blank after trimming and must not be the literal "null" (so " null " is
 	 * false and "0" is true); any other non-null object passes.
 	 */
 	public static boolean isValid(Object property) {
		if(property instanceof String) {
			if((property != null) && (!((String) property).trim().equals(""))
					&& (!((String) property).trim().equals("null"))) {
				return true;
			} else {
				return false;
			}
		} else {
			if(property != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Checks only that the array exists and has elements; their contents are not inspected.
	 */
	public static boolean isValid(String[] property) {
		if(property != null && property.length > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isValid(Collection list) {
		if(list != null && list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each element must pass isValid(Object). A caller whose argument is statically a String[]
	 * reaches the length-only overload above instead.
	 */
	public static boolean isValid(Object[] arr) {
		if(arr != null && arr.length> 0) {
			for(Object object:arr ) {
				if(!isValid(object)){
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True as soon as one element passes; a null or empty array gives false.
	 */
	public static boolean isAnyValid(Object[] arr) {
		if(arr != null && arr.length> 0) {
			for(Object object:arr ) {
				if(isValid(object)){
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * matches requires the whole string to fit the pattern, not just a substring.
	 */
	public static boolean isValid(String value, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts whatever Double.parseDouble accepts, including surrounding whitespace, exponents
	 * such as "1e3", and "NaN".
	 */
	public static boolean isValidNumber(String numStr) {
		try {
	        Double.parseDouble(numStr);
	        return true;
	    } catch(NumberFormatException nfe) {
	        return false;
	    }
	}

	public static Date parseDate(String dateString) {
		SimpleDateFormat sdf = null;
		Date date = null;

		try {
			// Expects day/abbreviated month/two-digit year, then a 12-hour time with an AM/PM
			// marker, read in the default locale and time zone; any failure leaves the result
			// null.
			sdf = new SimpleDateFormat("dd/MMM/yy hh:mm aa");
			date = sdf.parse(dateString);
		} catch (Exception e) { }

		return date;
	}

	/**
	 * Any parse failure, including an invalid pattern, gives null.
	 */
	public static Date parseDate(String dateString, String format) {
		SimpleDateFormat sdf;
		Date date = null;

		try {
			sdf = new SimpleDateFormat(format);
			date = sdf.parse(dateString);
		} catch (Exception e) { }

		return date;
	}

	public static Date parseDateUTC(String dateString, String format) {
		SimpleDateFormat sdf;
		Date date = null;

		try {
			sdf = new SimpleDateFormat(format);
			// Reads the fields as UTC rather than in the JVM's default zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdf.parse(dateString);
		} catch (Exception e) { }

		return date;
	}
}
