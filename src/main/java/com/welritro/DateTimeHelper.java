/*
 * Turns a year-month-day string into a Date. A new US-locale parser is made on each call, so no
 * formatter is shared between threads.
 */
package com.welritro;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper {

	/**
	 * Parses a "yyyy-MM-dd" string, for example "1900-01-01".
	 */
	public static Date parseStringToDate(String strDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return format.parse(strDate);
	}
}
