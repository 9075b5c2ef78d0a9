/*
 * Unchecked exception carrying a code and a message from a service error response. fromJson reads
 * both from a Jackson parser positioned on an error object, and fromGeotriggerJson pulls them from
 * raw JSON text by string search. getMessage returns this class's own field, so instances built by
 * the parsers report the parsed text.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EsriServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	int code;
	String message;

	EsriServiceException() {
	}

	public EsriServiceException(String message) {
		super(message);
		this.message = message;
	}

	public EsriServiceException(int code, String message) {
		super(message);
		this.message = message;
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return this.message;
	}

	public static EsriServiceException fromJson(JsonParser jp) {
		try {

			
			// The caller must position the parser on the opening brace; otherwise null is returned
			// and nothing is consumed.
			if (jp.getCurrentToken() != JsonToken.START_OBJECT){
				return null;
			}
				

			EsriServiceException e = new EsriServiceException();
			
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String token = jp.getCurrentName();
				// Moves from the field name to its value.
				jp.nextToken();

				if ("code".equals(token)) {
					e.code = jp.getIntValue();
				} else if ("message".equals(token)) {
					e.message = jp.getText();
				} else if ("details".equals(token)) {
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        // Each entry of the details array is appended on its own line after the
                        // message text.
                        e.message += "\n";
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            e.message += jp.getText() + "\n";
                        }
                    }
                }
			}

			return e;
		} catch (Exception ex) {
			// Parser failures are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

    /**
     * Constructs an EsriServiceException based on an error response in the GeotriggerService
     * @param data json data containing a GeoTriggerService error
     * @return the exception holding the error code and the concatenated messages
     */
    public static EsriServiceException fromGeotriggerJson(String data) {
        EsriServiceException e = new EsriServiceException();
        // The code is 498 only when that exact text appears; every other error becomes 400.
        if (data.contains("\"code\":498")) {
        	e.code = 498;
        } else {
        	e.code = 400;
        }
    	
    	//In case there are errors, they will be concatenated
    	String messages ="";
    	int iStartMessage  = data.indexOf("\"message\":");
    	while (iStartMessage > 0) {
    		// The offset 10 is the length of the message key including its colon, so the substring
    		// runs from the value's opening quote up to its closing quote. The quotes are then
    		// stripped: a value of "Bad id" yields Bad id followed by "; ".
    		messages = messages.concat( data.substring(iStartMessage+10, data.indexOf("\"", iStartMessage+11)).replaceAll("\"", "") + "; ");
    		// Searching resumes past this key to find the next message.
    		iStartMessage  = data.indexOf("\"message\":", iStartMessage+11);
    	}
    	e.message = messages;
        return e;
    }


}
