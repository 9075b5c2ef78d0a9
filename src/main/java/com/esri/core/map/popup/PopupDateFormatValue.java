package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A format applied to date values of a field. Values given as a Date or as
 * milliseconds in a Long are formatted with the date pattern; other values
 * are shown with their String form.
 * 
 */
public class PopupDateFormatValue extends PopupFormatValue 
{
	/**
	 * Shared by every call to formattedValue; SimpleDateFormat is not thread-safe, so one instance
	 * must not format from several threads at once.
	 */
	SimpleDateFormat format = null;
	DATE_FORMAT dateFormat = null;
	/**
	 * Create a default Date Format value.
	 */
	public PopupDateFormatValue()
	{
		format = new SimpleDateFormat();
	}
	/**
	 * Create a new date format value based on a specific format.
	 * @param dateFormat the format.
	 */
	public PopupDateFormatValue(DATE_FORMAT dateFormat){
		this();
		// The no-argument constructor must run first, since setFormat applies its pattern to the
		// format it creates.
		setFormat(dateFormat);
	}
	
	public SimpleDateFormat getFormat() {
		return format;
	}

	public void setFormat(SimpleDateFormat format) {
		this.format = format;
	}
	
	public void setFormat(DATE_FORMAT dateFormat)
	{
		// A null dateFormat throws NullPointerException here, before any field changes.
		switch (dateFormat) {
		case SHORTDATE: // e.g. 01/25/2012
			format.applyPattern("MM/dd/yyyy");
			break;
		case SHORTDATELE: // e.g. 25/01/2012
			format.applyPattern("dd/MM/yyyy");
			break;
		case LONGMONTHDAYYEAR: // e.g. January 25, 2012
			format.applyPattern("MMMM dd, yyyy");
			break;
		case DAYSHORTMONTHYEAR: // e.g. 25 Jan 2012
			format.applyPattern("dd MMM yyyy");
			break;
		case LONGDATE: // e.g. Wednesday, January 25, 2012
			format.applyPattern("EEEE, MMMM dd, yyyy");
			break;
		case SHORTDATELONGTIME:// e.g. 01/25/2012 3:14:59 PM
			format.applyPattern("MM/dd/yyyy h:mm:ss a");
			break;
		case SHORTDATELELONGTIME: // e.g. 25/01/2012 3:14:59 PM
			format.applyPattern("dd/MM/yyyy h:mm:ss a");
			break;
		case SHORTDATESHORTTIME: // e.g. 01/25/2012 3:14 PM
			format.applyPattern("MM/dd/yyyy h:mm a");
			break;
		case SHORTDATELESHORTTIME: // e.g. 25/01/2012 3:14 PM
			format.applyPattern("dd/MM/yyyy h:mm a");
			break;
		case SHORTDATESHORTTIME24://e.g. 01/25/2012 15:14
			format.applyPattern("MM/dd/yyyy HH:mm");
			break;
		case SHORTDATELESHORTTIME24://e.g. 25/01/2012 15:14
			format.applyPattern("dd/MM/yyyy HH:mm");
			break;
		case SHORTMONTHYEAR: // e.g. Jan 2012
			format.applyPattern("MMM yyyy");
			break;
		case LONGMONTHYEAR: // e.g. January 2012
			format.applyPattern("MMMM yyyy");
			break;
		case YEAR: // e.g. 2012
			format.applyPattern("yyyy");
			break;
		// Reached by no current constant; the pattern stays as it was, yet dateFormat is still
		// recorded below.
		default:
			break;
		}
		// Recorded so toJson can write the format name back; a format set through
		// setFormat(SimpleDateFormat) leaves this value unchanged.
		this.dateFormat = dateFormat;

	}
	@Override
	public String formattedValue(Object value)
	{
		if (value == null) return "";
		// A Long is read as milliseconds since the epoch, e.g. 0L formats as the first of January
		// 1970 in the default time zone.
		if (value instanceof Long)
		{
			Date date = new Date((Long)value);
			return format.format(date);
		}
		else if (value instanceof Date) 
		{
			return format.format((Date)value);
		}
			
		// Strings, other numbers and any other type are shown unchanged through toString.
		return value.toString();
	}

	public enum DATE_FORMAT {
		SHORTDATE, // e.g. 01/25/2012
		SHORTDATELE, // e.g. 25/01/2012
		LONGMONTHDAYYEAR, // e.g. January 25, 2012
		DAYSHORTMONTHYEAR, // e.g. 25 Jan 2012
		LONGDATE, // e.g. Wednesday, January 25, 2012
		SHORTDATELONGTIME, // e.g. 01/25/2012 3:14:59 PM
		SHORTDATELELONGTIME, // e.g. 25/01/2012 3:14:59 PM
		SHORTDATESHORTTIME, // e.g. 01/25/2012 3:14 PM
		SHORTDATELESHORTTIME, // e.g. 25/01/2012 3:14 PM
		SHORTDATESHORTTIME24, //e.g. 01/25/2012 15:14
		SHORTDATELESHORTTIME24, // e.g. 25/01/2012 15:14
		SHORTMONTHYEAR, // e.g. Jan 2012
		LONGMONTHYEAR, // e.g. January 2012
		YEAR; // e.g. 2012

		/**
		 * Matches case-insensitively, so "shortDate" gives SHORTDATE; unknown text or null gives
		 * null rather than an exception.
		 */
		public static DATE_FORMAT fromString(String text) {
			if (text != null) {
				for (DATE_FORMAT dateFormat : DATE_FORMAT.values()) {
					if (text.equalsIgnoreCase(dateFormat.toString())) {
						return dateFormat;
					}
				}
			}
			return null;
		}
	};
}
