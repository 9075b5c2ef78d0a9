/*
 * Holds time settings for a map service read from one JSON object: the attribute fields carrying
 * start time, end time and track id, an overall time extent, a time reference, a default interval
 * with its units, and export options. fromJson walks the object with a streaming parser and hands
 * nested values to TimeExtent construction, TimeReference.fromJson and TimeOptions.fromJson. There
 * are no setters, so parsed values are read back only through the getters. equals and hashCode
 * cover all eight fields, so two parsed instances compare by value.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the time information for a map service. Includes the time field
 * information and possible time extent as well as the time reference and
 * time interval.
 * 
 */
public class TimeInfo {
    private String startTimeField;
    private String endTimeField;
    private String trackIdField;
    private TimeExtent timeExtent;
    private TimeReference timeReference;
    /**
     * Stays 0 when the key is absent or null, so 0 also means unset.
     */
    private int timeInterval;
    private TimeOptions.Units timeIntervalUnits;
    private TimeOptions exportOptions;

    public TimeInfo() {
        // Unknown is kept when the JSON omits timeIntervalUnits or gives null; an unrecognized
        // string instead leaves null, because Units.fromString returns null for it.
        timeIntervalUnits = TimeOptions.Units.Unknown;
    }

    public String getStartTimeField() {
        return startTimeField;
    }

    public String getEndTimeField() {
        return endTimeField;
    }

    public String getTrackIdField() {
        return trackIdField;
    }

    public TimeExtent getTimeExtent() {
        return timeExtent;
    }

    public TimeReference getTimeReference() {
        return timeReference;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public TimeOptions.Units getTimeIntervalUnits() {
        return timeIntervalUnits;
    }

    public TimeOptions getExportOptions() {
        return exportOptions;
    }

    /**
     * Produce the TimeInfo object from the given JSON
     * 
     * @param parser
     * @throws JsonParseException
     */
    public static TimeInfo fromJson(JsonParser parser) throws JsonParseException {
        // The parser must already sit on the object's opening brace; any other token, including a
        // JSON null, yields null and consumes nothing.
        JsonToken curToken = parser.getCurrentToken();
        if (curToken != JsonToken.START_OBJECT)
            return null;

        TimeInfo tmpTimeInfo = new TimeInfo();

        // Each pass reads a field name and then advances to its value; unknown keys are passed
        // over whole by skipChildren, so nested values cannot knock the loop off this object's
        // fields. The parser is left on this object's closing brace.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();
            if ("startTimeField".equals(name)) {
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL)
                    tmpTimeInfo.startTimeField = parser.getText();
            } else if ("endTimeField".equals(name)) {
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL)
                    tmpTimeInfo.endTimeField = parser.getText();
            } else if ("trackIdField".equals(name)) {
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL)
                    tmpTimeInfo.trackIdField = parser.getText();
            } else if ("timeExtent".equals(name)) {
                // Only a two-element array becomes an extent; for example [1000, 5000] gives start
                // and end calendars in the default time zone at those epoch milliseconds. A null
                // result or any other length leaves timeExtent null.
                long[] arr = JsonGeneratorUtil.readLongArray(parser);
                if (arr != null && arr.length == 2) {
                    Calendar start = new GregorianCalendar();
                    Calendar end = new GregorianCalendar();
                    start.setTimeInMillis(arr[0]);
                    end.setTimeInMillis(arr[1]);
                    tmpTimeInfo.timeExtent = new TimeExtent(start, end);
                }
            } else if ("timeReference".equals(name)) {
                // TimeReference.fromJson also returns null for any value that is not an object.
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL)
                    tmpTimeInfo.timeReference = TimeReference.fromJson(parser);
            } else if ("timeInterval".equals(name)) {
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL) {
                    tmpTimeInfo.timeInterval = parser.getIntValue();
                }
            } else if ("timeIntervalUnits".equals(name)) {
                curToken = parser.getCurrentToken();
                if (curToken != JsonToken.VALUE_NULL)
                    tmpTimeInfo.timeIntervalUnits = TimeOptions.Units.fromString(parser.getText());
            } else if ("exportOptions".equals(name)) {
                // No null check is needed here, because TimeOptions.fromJson returns null for any
                // non-object value, JSON null included.
                tmpTimeInfo.exportOptions = TimeOptions.fromJson(parser);
            } else
                parser.skipChildren();

        }

        return tmpTimeInfo;
    }

    /**
     * Compares all of the time information fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        TimeInfo other = (TimeInfo) o;

        if (startTimeField == null ? other.startTimeField != null : !startTimeField.equals(other.startTimeField))
            return false;
        if (endTimeField == null ? other.endTimeField != null : !endTimeField.equals(other.endTimeField))
            return false;
        if (trackIdField == null ? other.trackIdField != null : !trackIdField.equals(other.trackIdField))
            return false;
        // TimeExtent.equals compares the calendars with Calendar.equals, which also weighs time
        // zone and calendar settings, so equal instants in different zones are not equal.
        if (timeExtent == null) {
            if (other.timeExtent != null)
                return false;
        } else if (!timeExtent.equals(other.timeExtent))
            return false;
        if (timeReference == null) {
            if (other.timeReference != null)
                return false;
        } else if (!timeReference.equals(other.timeReference))
            return false;
        // Compared as a primitive, so 0 from a missing key equals an explicit 0.
        if (timeInterval != other.timeInterval)
            return false;
        if (timeIntervalUnits == null ? other.timeIntervalUnits != null
                : !timeIntervalUnits.equals(other.timeIntervalUnits))
            return false;
        if (exportOptions == null) {
            if (other.exportOptions != null)
                return false;
        } else if (!exportOptions.equals(other.exportOptions))
            return false;
        return true;
    }

    /**
     * Consistent with equals().
     */
    @Override
    public int hashCode() {
        // Folds in each field in the same order as equals with multiplier 31; null fields add 0,
        // so objects that are equal always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startTimeField == null) ? 0 : startTimeField.hashCode());
        result = prime * result + ((endTimeField == null) ? 0 : endTimeField.hashCode());
        result = prime * result + ((trackIdField == null) ? 0 : trackIdField.hashCode());
        result = prime * result + ((timeExtent == null) ? 0 : timeExtent.hashCode());
        result = prime * result + ((timeReference == null) ? 0 : timeReference.hashCode());
        result = prime * result + timeInterval;
        result = prime * result + ((timeIntervalUnits == null) ? 0 : timeIntervalUnits.hashCode());
        result = prime * result + ((exportOptions == null) ? 0 : exportOptions.hashCode());
        return result;
    }

    /**
     * Return a readable listing of the fields; it is not JSON.
     */
    @Override
    public String toString() {
        // Nested values print through their own toString: the extent as start and end milliseconds
        // separated by a comma, the export options as their JSON.
        return "TimeInfo [startTimeField=" + startTimeField + ", endTimeField=" + endTimeField
                + ", trackIdField=" + trackIdField + ", timeExtent=" + timeExtent + ", timeReference="
                + timeReference + ", timeInterval=" + timeInterval + ", timeIntervalUnits="
                + timeIntervalUnits + ", exportOptions=" + exportOptions;
    }
}
