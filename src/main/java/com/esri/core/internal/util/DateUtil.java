package com.esri.core.internal.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Static date helpers.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * Milliseconds since the epoch of a date attribute value: a Calendar, a Date, a number or its
	 * text. Null and any other value give Long.MIN_VALUE, which callers treat as "no date".
	 */
	public static long toMillis(Object value) {
		// Calendar and Date carry their own epoch time; a Number is truncated to whole
		// milliseconds.
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// Surrounding spaces are trimmed. Decimal text such as "1.5" does not parse and
				// gives Long.MIN_VALUE.
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				// not a date
			}
		}
		return Long.MIN_VALUE;
	}
}
