/*
 * Describes how one attribute field shows in a popup: its name, label, display format, visibility,
 * editability, tooltip and a string option. fromJson fills these from a JSON object and hands the
 * nested format object to PopupFormatValue.fromJson. toJson writes them back and embeds the
 * format's own JSON text. visible starts as true and editable as false. toJson always writes both
 * flags and omits the strings and format when they are null.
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
 * Defines the info for a field.
 * 
 */
public class PopupFieldInfo {
	String fieldName;
	String label;
	PopupFormatValue format;
	/**
	 * Stays true when the parsed JSON has no "visible" key.
	 */
	boolean visible = true;
	boolean editable = false;
	String tooltip;
	/**
	 * Has no accessor in this class. It is filled only by fromJson and read only by toJson and
	 * toString.
	 */
	String stringFieldOption;

    public PopupFieldInfo()
    {
        super();
    }

    /**
	 * Gets the fieldName. This is a String.
	 * 
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Sets the fieldName name.
	 * 
	 * @param fieldName
	 *            the fieldName to set.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 * 
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 
	 * @return format
	 */
	public PopupFormatValue getFormat() {
		return format;
	}

	/**
	 * Sets format.
	 * 
	 * @param format
	 *            of the field value to apply when displaying.
	 */
	public void setFormat(PopupFormatValue format) {
		this.format = format;
	}

	/**
	 * Gets visible.
	 * 
	 * @return visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether this field is visible to the user in the popup.
	 * 
	 * @param visible
	 *            the visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @return the tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * @param tooltip the tooltip to set
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public String toString() {
        return "PopupFieldInfo [fieldName=" + fieldName + ", label=" + label + ", format=" + format + ", visible=" + visible + ", isEditable=" + editable + ", tooltip=" + tooltip + ", stringFieldOption=" + stringFieldOption + "]";
    }

    public static PopupFieldInfo fromJson(JsonParser jp)
            throws JsonParseException {

        // The parser must sit on the object's opening token. Any other position throws before a
        // PopupFieldInfo is created.
        if (JsonGeneratorUtil.isObjectStart(jp) == false) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        PopupFieldInfo fieldInfo = new PopupFieldInfo();
        // Each pass starts on a field name and then advances once to its value. t keeps that value
        // token for the null check on "format".
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            JsonToken t = jp.nextToken();
           if ("fieldName".equals(key)) {

                    fieldInfo.fieldName = jp.getText();
                }
                else if ("label".equals(key)) {

                    fieldInfo.label = jp.getText();
                }
                else if ("format".equals(key)) {

                    // A JSON null format skips the nested parse and leaves format null, so toJson
                    // later omits the key.
                    if(!t.equals(JsonToken.VALUE_NULL))
                        fieldInfo.format = PopupFormatValue.fromJson(jp);
                }
                else if ("visible".equals(key)) {
                    // Jackson's getBooleanValue throws JsonParseException when the token is not
                    // true or false.
                    fieldInfo.visible = jp.getBooleanValue();
                }
                else if ("isEditable".equals(key)) {
                    fieldInfo.editable = jp.getBooleanValue();
                }
                else if ("tooltip".equals(key)) {
                    fieldInfo.tooltip = jp.getText();
                }
                else if ("stringFieldOption".equals(key)) {
                    fieldInfo.stringFieldOption = jp.getText();
                }
                else {

                    // Unknown keys are passed over. skipChildren jumps past a whole nested object
                    // or array, and does nothing for a scalar, so the loop's next nextToken lands
                    // on the following field name.
                    jp.skipChildren();
                }
        }

        return fieldInfo;
    }

    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator jg = JsonGeneratorUtil.createGenerator(writer);
        jg.writeStartObject();

        // Null strings are left out rather than written as JSON null, so parsing the output with
        // fromJson leaves them null again.
        if (fieldName != null) {
            jg.writeStringField("fieldName", fieldName);
        }
        if (label != null) {
            jg.writeStringField("label", label);
        }
        if(format != null)
        {
            jg.writeFieldName("format");
            // The format's toJson already returns a complete JSON object. Writing it raw embeds it
            // unchanged instead of quoting it as a string.
            jg.writeRawValue(format.toJson());
       }

        jg.writeBooleanField("visible", visible);

        jg.writeBooleanField("isEditable", editable);

        if(tooltip != null)
        {
            jg.writeStringField("tooltip", tooltip);
        }
        if(stringFieldOption != null)
        {
            jg.writeStringField("stringFieldOption", stringFieldOption);
        }

        jg.writeEndObject();

        // Closing flushes the generator's buffer into the StringWriter. Without it, the returned
        // text could be cut short.
        jg.close();

        return writer.toString();
    }

}
