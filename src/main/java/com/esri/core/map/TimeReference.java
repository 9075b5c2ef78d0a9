package com.esri.core.map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the time reference of the map layer. Includes the time zone and
 * whether the time information respects any daylight saving times.
 * 
 */
public class TimeReference {
    /**
     * These fields are filled only by fromJson. A new instance has a null zone and false for
     * daylight saving.
     */
    private String timeZone;
    private boolean respectsDaylightSaving;

    /**
     * Returns the time zone setting for the layer.
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Returns true if the layer's time data respect any daylight savings time.
     */
    public boolean respectsDaylightSaving() {
        return respectsDaylightSaving;
    }

    /**
     * Produce the TimeReference object from the given JSON
     * 
     * @param parser
     * @throws JsonParseException
     */
    public static TimeReference fromJson(JsonParser parser) throws JsonParseException {
        // This follows the same contract as the other readers: it must start on START_OBJECT or it
        // returns null, and it ends on the matching END_OBJECT.
        JsonToken curToken = parser.getCurrentToken();
        if (curToken != JsonToken.START_OBJECT)
            return null;

        TimeReference tmpTimeRef = new TimeReference();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.getCurrentName();
            String name = parser.getCurrentName();
            parser.nextToken();
            if ("timeZone".equals(name))
                tmpTimeRef.timeZone = parser.getText();
            else if ("respectsDaylightSaving".equals(name))
                tmpTimeRef.respectsDaylightSaving = parser.getBooleanValue();
            else
                parser.skipChildren();

        }

        return tmpTimeRef;
    }
}
