package com.bradevan.safe.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Small static date helpers that go through Calendar and TimeZone in the server's default zone.
 */
public class DateUtils {

	/** Returns a new date that many days after (or before, when negative) the given date. */
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar rolls over month and year ends, e.g. 30 January plus 3 days gives 2 February.
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/** The server's current offset from GMT, e.g. "GMT+05:00". */
	public static String getCurrentTimezoneOffset() {
		// The offset is taken at the current instant, so it includes daylight saving when that is
		// in effect.
		int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		String sign = offsetMinutes < 0 ? "-" : "+";
		// Taken before dividing, because -330 / 60 and -330 % 60 would give -5 and -30. With 330
		// the result is "GMT-05:30".
		offsetMinutes = Math.abs(offsetMinutes);
		return String.format("GMT%s%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
	}
}
