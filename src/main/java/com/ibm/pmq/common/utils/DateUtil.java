package com.ibm.pmq.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with SimpleDateFormat patterns. A new format is made on each call, so the
 * methods are safe from many threads and Spark tasks.
 */
public class DateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parse(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text);
	}
}
