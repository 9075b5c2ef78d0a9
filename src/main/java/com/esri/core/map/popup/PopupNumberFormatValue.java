package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
 * The number format.
 */
public class PopupNumberFormatValue extends PopupFormatValue {

	/**
	 * Holds all of the formatting state. The getters read their values back from here rather than
	 * from separate fields.
	 */
	NumberFormat formatter = null;

	/**
	 * The default constructor.
	 */
	public PopupNumberFormatValue() {
		formatter = NumberFormat.getInstance();
	}

	/**
	 * Constructor.
	 * 
	 * @param places
	 *            the number of decimal places to display.
	 * @param digitSeparator
	 *            boolean value determines if the thousands separator(,) should
	 *            be displayed.
	 */
	public PopupNumberFormatValue(int places, boolean digitSeparator) {
		this();
		formatter.setGroupingUsed(digitSeparator);
		// The maximum and minimum are set to the same value so that the number of places is fixed.
		// For example, with places=2, 3 prints as "3.00" and 3.14159 prints as "3.14".
		formatter.setMaximumFractionDigits(places);
		formatter.setMinimumFractionDigits(places);
	}

	/**
	 * Get the number of decimal places to display.
	 * 
	 * @return the number of decimal places to display.
	 */
	public int getPlaces() {
		return formatter.getMaximumFractionDigits();
	}

	/**
	 * Set the number of decimal places to display.
	 * 
	 * @param places
	 *            the number of decimal places to display.
	 */
	public void setPlaces(int places) {
		formatter.setMaximumFractionDigits(places);
		formatter.setMinimumFractionDigits(places);
	}

	/**
	 * Get the value for the thousands separator(,) if should be displayed.
	 * 
	 * @return the value for the thousands separator(,) if should be displayed.
	 */
	public boolean getDigitSeparator() {
		return formatter.isGroupingUsed();
	}

	/**
	 * Set the thousands separator(,) display option.
	 * 
	 * @param digitSeparator
	 *            if the thousands separator(,) should be displayed.
	 */
	public void setDigitSeparator(boolean digitSeparator) {
		formatter.setGroupingUsed(digitSeparator);
	}

	@Override
	public String formattedValue(Object value) {
		String strVal;
		// Anything that is not a Number is printed with String.valueOf, so null becomes "null".
		if (!(value instanceof Number)) {
			strVal = String.valueOf(value);
			return strVal;
		}
		Number num = (Number) value;
		// Compares the double and long views to detect whole numbers. A Float of 2.0 is formatted
		// as a long, but a Double of 2.0 still goes through the double path.
		boolean isInteger = num.doubleValue() == num.longValue();
		// integral values that are not Doubles use integer based formatting
		if (isInteger && !(value instanceof Double)) {
			strVal = formatter.format(num.longValue());
		} else {
			strVal = formatter.format(num.doubleValue());
		}

		return strVal;
	}
}
