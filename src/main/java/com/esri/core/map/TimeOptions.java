package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the time options for the map layer.
 * 
 */
public class TimeOptions {
    private boolean useTime;
    private boolean timeDataCumulative;
    private int timeOffset;
    private TimeOptions.Units timeOffsetUnits;

    /**
     * These are the defaults fromJson keeps for any key absent from the JSON: use time, snapshot
     * data, and an offset of 0 in years.
     */
    public TimeOptions() {
        useTime = true;
        timeDataCumulative = false;
        timeOffsetUnits = TimeOptions.Units.Years;
    }

    /**
     * Returns true if the layer uses time information.
     */
    public boolean isUseTime() {
        return useTime;
    }

    /**
     * Returns the value indicating whether the time data is cumulative. If
     * false, the data is snapshot data; if true, the data is cumulative.
     */
    public boolean isTimeDataCumulative() {
        return timeDataCumulative;
    }

    /**
     * Returns the time offset.
     */
    public int getTimeOffset() {
        return timeOffset;
    }

    /**
     * Returns the units for the time offset.
     */
    public TimeOptions.Units getTimeOffsetUnits() {
        return timeOffsetUnits;
    }

    /**
     * Sets the use time flag to true or false
     * 
     * @param use
     */
    public void setUseTime(boolean use) {
        this.useTime = use;
    }

    /**
     * Sets the time data is cumulative flag to true or false
     * 
     * @param cumulative
     */
    public void setTimeDataCumulative(boolean cumulative) {
        this.timeDataCumulative = cumulative;
    }

    /**
     * Sets the time offset in the units of given time options offset units
     * 
     * @param offset
     */
    public void setTimeOffset(int offset) {
        this.timeOffset = offset;
    }

    /**
     * Sets the units for the time offset.
     * 
     * @param units
     */
    public void setTimeOffsetUnits(TimeOptions.Units units) {
        this.timeOffsetUnits = units;
    }

    /**
     * Time units together with their JSON values.
     * 
     */
    public enum Units {
        // UNRECOGNIZED TIME UNITS
        Unknown("esriTimeUnitsUnknown"),
        // CENTURIES TIME UNITS
        Centuries("esriTimeUnitsCenturies"),
        // DECADES TIME UNITS
        Decades("esriTimeUnitsDecades"),
        // YEARS TIME UNITS
        Years("esriTimeUnitsYears"),
        // MONTHS TIME UNITS
        Months("esriTimeUnitsMonths"),
        // WEEKS TIME UNITS
        Weeks("esriTimeUnitsWeeks"),
        // DAYS TIME UNITS
        Days("esriTimeUnitsDays"),
        // HOURS TIME UNITS
        Hours("esriTimeUnitsHours"),
        // MINUTES UNITS
        Minutes("esriTimeUnitsMinutes"),
        // SECONDS TIME UNITS
        Seconds("esriTimeUnitsSeconds"),
        // MILLISECONDS TIME UNITS
        Milliseconds("esriTimeUnitsMilliseconds");

        private String value;

        private Units(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }

        /**
         * This returns the JSON value, not the constant name, so Units.valueOf cannot read it
         * back; use fromString instead.
         */
        @Override
        public final String toString() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive against the JSON values. Null or unknown text
         * returns null, not Unknown.
         */
        public static Units fromString(String value) {
            Units units = null;
            if ("esriTimeUnitsUnknown".equals(value))
                units = Unknown;
            else if ("esriTimeUnitsCenturies".equals(value))
                units = Centuries;
            else if ("esriTimeUnitsDecades".equals(value))
                units = Decades;
            else if ("esriTimeUnitsYears".equals(value))
                units = Years;
            else if ("esriTimeUnitsMonths".equals(value))
                units = Months;
            else if ("esriTimeUnitsWeeks".equals(value))
                units = Weeks;
            else if ("esriTimeUnitsDays".equals(value))
                units = Days;
            else if ("esriTimeUnitsHours".equals(value))
                units = Hours;
            else if ("esriTimeUnitsMinutes".equals(value))
                units = Minutes;
            else if ("esriTimeUnitsSeconds".equals(value))
                units = Seconds;
            else if ("esriTimeUnitsMilliseconds".equals(value))
                units = Milliseconds;
            return units;
        }
    }

    public static TimeOptions fromJson(JsonParser parser) throws JsonParseException {
        JsonToken curToken = parser.getCurrentToken();
        if (curToken != JsonToken.START_OBJECT)
            return null;

        TimeOptions tmpTimeOptions = new TimeOptions();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();
            if ("useTime".equals(name)) {
                // getBooleanValue accepts only true or false tokens; a JSON null or a string here
                // throws JsonParseException.
                tmpTimeOptions.useTime = parser.getBooleanValue();
            } else if ("timeDataCumulative".equals(name)) {
                tmpTimeOptions.timeDataCumulative = parser.getBooleanValue();
            } else if ("timeOffset".equals(name)) {
                curToken = parser.getCurrentToken();
                // A JSON null offset means 0 rather than an error.
                if (curToken == JsonToken.VALUE_NULL)
                    tmpTimeOptions.timeOffset = 0;
                else
                    tmpTimeOptions.timeOffset = parser.getIntValue();
            } else if ("timeOffsetUnits".equals(name)) {
                // Unrecognised text, or a JSON null (read as the text "null"), sets the units to
                // null and drops the Years default.
                tmpTimeOptions.timeOffsetUnits = TimeOptions.Units.fromString(parser.getText());
            } else
                parser.skipChildren();
        }

        return tmpTimeOptions;
    }

    /**
     * Produce JSON version for this object
     * 
     * @return compact JSON
     */
    public String toJson() {
        StringWriter stringWriter = new StringWriter();
        JsonGenerator jsonGenerator = JsonGeneratorUtil.createGenerator(stringWriter);
        jsonGenerator.writeStartObject();

        jsonGenerator.writeBooleanField("useTime", useTime);
        jsonGenerator.writeBooleanField("timeDataCumulative", timeDataCumulative);
        jsonGenerator.writeNumberField("timeOffset", timeOffset);
        // Units are left out when null, so parsing this JSON back gives Years, not null. For null
        // units, toJson followed by fromJson is therefore not an exact round trip.
        if (timeOffsetUnits != null)
            jsonGenerator.writeStringField("timeOffsetUnits", timeOffsetUnits.getValue());

        jsonGenerator.writeEndObject();
        // Closing flushes the generator's buffer into the writer. Reading the writer before this
        // point can give incomplete JSON.
        jsonGenerator.close();

        return stringWriter.toString();
    }

    /**
     * Compares all of the time option fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        TimeOptions other = (TimeOptions) o;

        if (useTime != other.useTime)
            return false;
        if (timeDataCumulative != other.timeDataCumulative)
            return false;
        if (timeOffset != other.timeOffset)
            return false;
        // Enum constants are singletons, so comparing by identity is enough and also handles null.
        if (timeOffsetUnits != other.timeOffsetUnits)
            return false;
        return true;
    }

    /**
     * Consistent with equals().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (useTime ? 1231 : 1237);
        result = prime * result + (timeDataCumulative ? 1231 : 1237);
        result = prime * result + timeOffset;
        // This hashes the JSON string rather than the enum, whose hashCode is identity-based and
        // can differ between runs. The string hash stays the same.
        result = prime * result + (timeOffsetUnits == null ? 0 : timeOffsetUnits.getValue().hashCode());
        return result;
    }

    /**
     * Return a JSON version for this entity. If it encounters any problems,
     * will return the empty string ""
     */
    @Override
    public String toString() {
        // Any failure in toJson is swallowed and yields "".
        String thing = "";
        try {
            thing = toJson();
        } catch (Exception e) {
            
        }
        return thing;
    }
}
