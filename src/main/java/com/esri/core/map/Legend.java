package com.esri.core.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One legend entry: a label, optional image and the values it stands for.
 */
public class Legend {
	String url;
	Bitmap image;
	String label;
	String contentType;
	String title;
	ArrayList<String> values = new ArrayList<String>();

	public Legend() {

	}

	public Legend(Bitmap image, String label) {
		this.image = image;
		this.label = label;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getLabel() {
		return label;
	}
	
	public String getContentType() {
		return contentType;
	}
	/**
	 * Returns the live list, so changes by the caller change this legend.
	 */
	public List<String> getValues() {
		return values;
	}

	/**
	 * Instantiates a Legend object from a JsonParser input stream. The in-memory Legend object will populate all
	 * properties that are available in the parser.
	 * 
	 * @param parser
	 *            JsonParser to generate from.
	 * @return Legend object
	 * @throws JsonParseException
	 */
	public static Legend fromJson(JsonParser parser) throws JsonParseException {

		// Returns null unless the parser is at the start of an object.
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			return null;
		}

		Legend legend;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// the system can purge the memory allocated for the bitmap data
		options.inPurgeable = true;
		legend = new Legend();

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String key = parser.getCurrentName();
			parser.nextToken();

			if ("label".equals(key)) {

				legend.label = parser.getText();
			} else if ("url".equals(key)) {

				legend.url = parser.getText();
			} else if("imageData".equals(key)){
				// getBinaryValue decodes the base64 text into raw image bytes.
				byte[] byteArray = parser.getBinaryValue();
				if(byteArray != null)
					legend.image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			} else if("contentType".equals(key)){
				legend.contentType = parser.getText();
			} else if("values".equals(key))
			{				
				if(parser.getCurrentToken() == JsonToken.START_ARRAY){
					while(parser.nextToken() != JsonToken.END_ARRAY){
						// Each array element is read as text and kept in array order.
						legend.values.add(parser.getText());
					}
				}
			}
			else {
				parser.skipChildren();
			}
		}// end of while
		return legend;
	}
}
