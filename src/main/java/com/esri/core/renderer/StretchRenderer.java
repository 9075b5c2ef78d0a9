package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * StretchRenderer takes the specified stretch format (e.g. Histogram Equalization) and
 * applies it to the data to enhance the displayed image.
 * 
 */
public class StretchRenderer implements RasterRenderer {

	private static final long serialVersionUID = 1L;
	private static final String TYPE = "stretch";
	
	private StretchParameters stretchParameters;

	public StretchRenderer() {
		
	}
	
	
	/**
	 * Set the StretchParameters for the renderer. Looking at the StretchType
	 * the appropriate StretchParameters sub-type will need to be passed e.g.
	 * StdDevStretchParameters for StretchType.STANDARD_DEVIATION
	 * 
	 * @param stretchParameters
	 */
	public void setStretchParameters(StretchParameters stretchParameters) {
		this.stretchParameters = stretchParameters;
	}

	/**
	 * Get the StretchParameters for the renderer.
	 * 
	 * @return The StretchParameters
	 */
	public StretchParameters getStretchParameters() {
		return this.stretchParameters;
	}

	@Override
	public String toJson(){
		// Produces a complete object; with no parameters set, the result holds only "type".
		StringWriter writer = new StringWriter();
    JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
     
    json.writeStartObject();
    this.toJson(json);
    json.writeEndObject();
    // Closing flushes the generator into the StringWriter; reading the writer before this could
    // give incomplete text.
    json.close();
      
    return writer.toString();
	}
	
	protected void toJson(JsonGenerator writer) {
		JsonGeneratorUtil.writeStringIfNotEmpty(writer, "type", TYPE);
		// The parameters' subtype decides which extra fields appear, such as stdDev or the clip
		// values.
		if (stretchParameters != null){
			stretchParameters.toJson(writer);
		}
	}
}
