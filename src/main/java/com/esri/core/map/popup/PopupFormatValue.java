/*
 * Base for field value formatters; each subclass turns a raw attribute value into display text
 * through formattedValue. Two static getters create shared number formatters on first use and
 * return the same instance afterwards. fromJson chooses the subclass from the keys it meets:
 * "dateFormat" yields a date format, while "places" or "digitSeparator" yields a number format.
 * toJson writes the matching keys back according to the runtime class.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The format is used to define a format to be applied to the value of a field.
 * A number format is given by a {@link PopupNumberFormatValue}, a date format
 * by a {@link PopupDateFormatValue}.
 * 
 */

public abstract class PopupFormatValue 
{

	/**
	 * Created lazily and shared by every caller, so a setter called on the returned object changes
	 * formatting for all its users.
	 */
	private static PopupNumberFormatValue objectIdFormatter = null;
	private static PopupNumberFormatValue numericFormatter = null;

	/**
	 * Get the default object ID formatter
	 * 
	 * @return the shared PopupNumberFormatValue without digit separator,
	 *         created on first use.
	 */
	public static PopupNumberFormatValue getDefaultObjectIDFormatter() {
		if (objectIdFormatter != null) {
			return objectIdFormatter;
		}
		objectIdFormatter = new PopupNumberFormatValue();
		// Differs from the default numeric formatter only in having the digit separator turned
		// off.
		objectIdFormatter.setDigitSeparator(false);
		return objectIdFormatter;
	}

	/**
	 * Get the default numeric formatter
	 * 
	 * @return the shared PopupNumberFormatValue, created on first use.
	 */
	public static PopupNumberFormatValue getDefaultNumericFormatter() {
		if (numericFormatter != null)
			return numericFormatter;

		numericFormatter = new PopupNumberFormatValue();
		return numericFormatter;
	}

    public static PopupFormatValue fromJson(JsonParser jp)
            throws JsonParseException {

        PopupFormatValue fFormat = null;


        if (JsonGeneratorUtil.isObjectStart(jp) == false) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            jp.nextToken();
            // Whichever kind of key comes first fixes the subclass. In
            // {"places":2,"dateFormat":"year"} a number format is created first, so the later
            // "dateFormat" is ignored because fFormat is no longer null.
            if ("dateFormat".equals(key)) {   // assume date

                if(fFormat == null){
                    // Falls back to SHORTDATE when the upper-cased text names no constant.
                    // "shortDate" maps to SHORTDATE, while an unknown name or a JSON null (whose
                    // text is "null") prints a stack trace and keeps SHORTDATE.
                    PopupDateFormatValue.DATE_FORMAT dateFormat = PopupDateFormatValue.DATE_FORMAT.SHORTDATE;
                    try {
                        dateFormat = PopupDateFormatValue.DATE_FORMAT.valueOf(jp.getText().toUpperCase());
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    fFormat = new PopupDateFormatValue(dateFormat);
                }

            }
            else if ("places".equals(key)) {   // assume number

                if(fFormat==null)
                    fFormat = new PopupNumberFormatValue();

                // An integer token is read directly. Any other non-null token, such as the string
                // "2", goes through Integer.parseInt, which throws NumberFormatException for text
                // like "2.5". A JSON null leaves places unchanged. After a date key, the
                // instanceof tests make "places" a no-op.
                if( fFormat instanceof PopupNumberFormatValue && jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT )
                {
                    int digits = jp.getIntValue();
                    ((PopupNumberFormatValue)fFormat).setPlaces(digits);
                }
                else if(fFormat instanceof PopupNumberFormatValue && jp.getCurrentToken() != JsonToken.VALUE_NULL )
                {
                    ((PopupNumberFormatValue)fFormat).setPlaces(Integer.parseInt(jp.getText()));
                }
            }
            else if ("digitSeparator".equals(key)) {
                if(fFormat==null)
                    fFormat = new PopupNumberFormatValue();
                if(fFormat instanceof PopupNumberFormatValue)
                    ((PopupNumberFormatValue)fFormat).setDigitSeparator(jp.getBooleanValue());
            }
            else {
                // Keys other than the three known ones are skipped along with any nested content.
                jp.skipChildren();
            }
        }

        // Null when the object holds none of the three keys, for example {}.
        return fFormat;
    }


    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator jg = JsonGeneratorUtil.createGenerator(writer);
        jg.writeStartObject();

        if(this instanceof PopupDateFormatValue)
        {
            PopupDateFormatValue dateFormat = (PopupDateFormatValue)this;
            if(dateFormat.format != null && dateFormat.dateFormat != null)
            {
                // The enum name is written in lower case, for example SHORTDATE as "shortdate".
                // fromJson upper-cases it again, so the two directions match.
                jg.writeStringField("dateFormat", dateFormat.dateFormat.toString().toLowerCase());
            }
        }
        else if(this instanceof PopupNumberFormatValue)
        {
            PopupNumberFormatValue numberFormat = (PopupNumberFormatValue)this;
            // When the number format's formatter is null, neither key is written and the object
            // comes out as {}, which fromJson reads back as null.
            if(numberFormat.formatter != null)
            {
                jg.writeNumberField("places", numberFormat.getPlaces());
                jg.writeBooleanField("digitSeparator",  numberFormat.getDigitSeparator());
            }
            
        }


        jg.writeEndObject();

        jg.close();

        return writer.toString();
    }


    /**
     * Subclasses turn a raw field value into display text and may throw ParseException.
     */
    public abstract String formattedValue(Object value) throws java.text.ParseException;
}
