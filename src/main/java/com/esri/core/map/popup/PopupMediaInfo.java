/*
 * One media entry of a popup: title, caption, a MEDIA_TYPE and a PopupMediaValue payload. fromJson
 * reads it from a JSON object, matching the type text case-insensitively and handing the "value"
 * object to PopupMediaValue.fromJson. toJson writes the non-null members, with the type in lower
 * case so fromJson reads it back. equals and hashCode cover all four members, comparing the
 * payload through its own equals.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Media information details.
 * 
 */
public class PopupMediaInfo {
	String title;
	String caption;
	/**
	 * Set independently of value. Nothing here checks that, for example, a PIECHART type carries a
	 * chart value.
	 */
	MEDIA_TYPE type;
	PopupMediaValue value;

    public PopupMediaInfo()
    {
        super();
    }

	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}
	/**
	 * @param caption the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}
	/**
	 * @return the type
	 */
	public MEDIA_TYPE getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(MEDIA_TYPE type) {
		this.type = type;
	}
	/**
	 * @return the value
	 */
	public PopupMediaValue getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(PopupMediaValue value) {
		this.value = value;
	}

    public static PopupMediaInfo fromJson(JsonParser jp) {
        if (JsonGeneratorUtil.isObjectStart(jp) == false) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        PopupMediaInfo info = new PopupMediaInfo();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            // Advances from the field name to its value, so the checks below look at the value
            // token.
            jp.nextToken();
            if ("title".equals(key)) {
                // A JSON null leaves title null, instead of storing the text "null" that getText
                // returns for a null token.
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    info.title = jp.getText();
            }
            else if ("caption".equals(key)) {
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    info.caption = jp.getText();
            }
            else if ("type".equals(key)) {
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    String str = jp.getText();
                    if (str != null)
                        info.type = MEDIA_TYPE.fromString(str);
                }
            }
            else if ("value".equals(key)) {

                // Called with the parser on the value's first token, which
                // PopupMediaValue.fromJson consumes.
                info.value = PopupMediaValue.fromJson(jp);
            }
            else {

                // Unknown keys are skipped along with any nested object or array.
                jp.skipChildren();
            }

        }

        return info;
    }
    
    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator jg = JsonGeneratorUtil.createGenerator(writer);
        jg.writeStartObject();

        if (title != null) {
            jg.writeStringField("title", title);
        }
        if(caption != null)
        {
            jg.writeStringField("caption", caption);
        }
        if(type != null)
        {
            // Written in lower case, for example PIECHART as "piechart". fromString ignores case,
            // so the two directions agree.
            jg.writeStringField("type", type.toString().toLowerCase());
        }
        if(value != null)
        {
            jg.writeFieldName("value");
            // value.toJson already returns complete JSON, so it is embedded raw rather than
            // quoted.
            jg.writeRawValue(value.toJson());
        }

        jg.writeEndObject();

        // Flushes the generator into the writer before its text is read.
        jg.close();

        return writer.toString();
    }

    @Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((caption == null) ? 0 : caption.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		// Uses the payload's own hashCode, so two entries whose payloads are equal
		// PopupChartMediaValue or PopupImageMediaValue objects hash alike.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupMediaInfo other = (PopupMediaInfo) obj;
		if (caption == null) {
			if (other.caption != null)
				return false;
		} else if (!caption.equals(other.caption))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		// Enum constants are single instances, so comparing references is enough and also handles
		// two nulls.
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PopupMediaInfo [Title=" + title + ", Caption=" + caption + ", Type=" + type
				+ ", Value=" + value + "]";
	}

	public enum MEDIA_TYPE {
		IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART;
		
		/**
		 * Unlike valueOf, this returns null for null or unmatched text instead of throwing. A
		 * match ignores case, so "BarChart" yields BARCHART.
		 */
		public static MEDIA_TYPE fromString(String text) {
			if (text != null) {
			  for (MEDIA_TYPE media : MEDIA_TYPE.values()) {
			    if (text.equalsIgnoreCase(media.toString())) {
			      return media;
			    }
			  }
			}
			return null;
		}
	};
}
