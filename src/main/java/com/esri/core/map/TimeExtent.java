package com.esri.core.map;

import java.util.Calendar;

/**
 * Represents a time extent between a start date and an end date, both of them inclusive.
 */
public class TimeExtent {
	private Calendar startDate;
	private Calendar endDate;
    
    public TimeExtent(Calendar date) {
        // Both bounds hold the same Calendar instance, so toString prints one value and a change
        // made through either getter moves both ends.
        this(date, date);
    }

    /**
     * Time extent construction
     * 
     * @param startDate
     * @param endDate
     */
    public TimeExtent(Calendar startDate, Calendar endDate) {
        // The given Calendars are stored as they are, not copied, so later changes by the caller
        // move this extent too.
        this.setStartDate(startDate);
        this.setEndDate(endDate);
    }

    /**
     * Get the start date
     */
    public Calendar getStartDate() {
        return startDate;
    }

    /**
     * Set the start date
     * 
     * @param startDate
     */
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    /**
     * Get the end date
     */
    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * Set the end date
     * 
     * @param endDate
     */
    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns whether it intersects a given calendar.
     * 
     * @param time
     */
    public boolean intersects(Calendar time) {
        // Both bounds are inclusive: a time equal to the start or to the end intersects. A null
        // time or a null bound gives false.
        if (time != null)
            return startDate != null && endDate != null && startDate.compareTo(time) <= 0 && endDate.compareTo(time) >= 0;
        return false;
    }

    /**
     * Returns whether it intersects a given time extent.
     * 
     * @param time
     */
    public boolean intersects(TimeExtent time) {
        // Check if their intervals intersect at all. If they do, it's
        // valid.
        if (time != null && time.startDate != null && time.endDate != null) {
            // Closed intervals overlap when each starts no later than the other ends, so [10,20]
            // and [20,30] intersect at 20. A null bound on either side gives false.
            return startDate != null && endDate != null && time.startDate.compareTo(endDate) <= 0
                    && time.endDate.compareTo(startDate) >= 0;
        }
        return false;
    }

    /**
     * Return the timing offset by the integer values of each time unit
     * 
     * @return new timing offset by the integer values of each time unit
     */
    public TimeExtent offset(int years, int months, int days) {
        return offset(years, months, days, 0, 0, 0, 0);
    }
    
    /**
     * Return the timing offset by the integer values of each time unit
     * 
     * @return new timing offset by the integer values of each time unit
     */
    public TimeExtent offset(int hours, int minutes, int seconds, int millis) {
        return offset(0, 0, 0, hours, minutes, seconds, millis);
    }
    
    /**
     * Return the timing offset by the integer values of each time unit
     * 
     * @return new timing offset by the integer values of each time unit
     */
    public TimeExtent offset(int years, int months, int days, int hours, int minutes, int seconds, int millis) {
        // Both bounds must be non-null, because shiftCalendar clones them and throws
        // NullPointerException on null. The receiver is left unchanged.
        return new TimeExtent(shiftCalendar(startDate, years, months, days, hours, minutes, seconds, millis), 
                shiftCalendar(endDate, years, months, days, hours, minutes, seconds, millis));
    }

    /**
     * Check if the passed in object is a time extent and is equal to the same start/end date
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        TimeExtent other = (TimeExtent) o;
        // Calendar.equals also compares time zone and other calendar settings, so the same
        // instants in different zones do not make equal extents.
        if (startDate == null ? other.startDate != null : !startDate.equals(other.startDate))
            return false;
        if (endDate == null ? other.endDate != null : !endDate.equals(other.endDate))
            return false;
        return true;
    }

    /**
     * Create a hash code from the start/end date hash code
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
        return result;
    }

    /**
     * It's comma delimited calendar date, not strictly JSON
     */
    @Override
    public String toString() {
        String timeExtent = null;
        // The result is null when both bounds are null and "1000" when start equals end. Otherwise
        // it is "1000,2000", with an empty side for a null bound, e.g. ",2000".
        if (startDate == null && endDate == null)
            timeExtent = null;
        else if (startDate != null && startDate.equals(endDate))
            timeExtent = new Long(startDate.getTimeInMillis()).toString();
        else
            timeExtent = (startDate == null ? "" : startDate.getTimeInMillis()) + ","
                    + (endDate == null ? "" : endDate.getTimeInMillis());
        return timeExtent;
    }
    
    private Calendar shiftCalendar(Calendar calendar, int years, int months, int days, int hours, int minutes, int seconds, int millis) {
        Calendar copy = (Calendar)calendar.clone();
        
        // Units are added largest first. MONTH clamps the day, so Jan 30 + 1 month + 1 day gives
        // Mar 1 in a non-leap year; adding the day first would give Feb 28.
        copy.add(Calendar.YEAR, years);
        copy.add(Calendar.MONTH, months);
        copy.add(Calendar.DAY_OF_MONTH, days);
        copy.add(Calendar.HOUR, hours);
        copy.add(Calendar.MINUTE, minutes);
        copy.add(Calendar.SECOND, seconds);
        copy.add(Calendar.MILLISECOND, millis);
        
        return copy;
    }
}
