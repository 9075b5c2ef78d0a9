package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;

/**
 * Renders a raster by mapping bands to the red, green and blue color components.
 */
public class RGBRenderer implements RasterRenderer {
    private static final long serialVersionUID = -1034759416674605085l;

    private static final String TYPE_NAME = "rgb";

    private StretchParameters stretchParameters = null;
    /**
     * Starts empty rather than null, and setBandIds refuses null, so the field always holds an
     * array.
     */
    private int[] bandIds = new int[0];

    /**
     * Constructor.
     */
    public RGBRenderer() {
        // empty
    }

    /**
     * Sets the mapping of band for displaying the R, G, and B color component respectively.
     * 
     * @param bandIds
     *            band ids
     */
    public void setBandIds(int[] bandIds) {
        if (null == bandIds) {
            throw new IllegalArgumentException("Input bandIds cannot be null.");
        }

        // Copied on the way in and out, so callers cannot change the stored ids through an array
        // they hold.
        this.bandIds = Arrays.copyOf(bandIds, bandIds.length);
    }

    /**
     * Gets a copy of mapping bands.
     * 
     * @return mapping bands.
     */
    public int[] getBandIds() {
        return Arrays.copyOf(bandIds, bandIds.length);
    }

    /**
     * Gets the stretch parameters for modifying the display of the R, G, and B band values.
     * 
     * @return the stretch parameters.
     */
    public StretchParameters getStretchParameters() {
        return stretchParameters;
    }

    /**
     * Sets the stretch parameters for modifying the display of the R, G, and B band values.
     * 
     * @param stretchParameters
     *            the stretch parameters.
     */
    public void setStretchParameters(StretchParameters stretchParameters) {
        this.stretchParameters = stretchParameters;
    }

    @Override
    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
        json.writeStartObject();
        toJson(json);
        json.writeEndObject();
        json.close();
        return writer.toString();
    }

    protected void toJson(JsonGenerator json) {
        JsonGeneratorUtil.writeStringIfNotEmpty(json, "type", TYPE_NAME);
        // An empty array leaves bandIds out of the JSON.
        if (this.bandIds != null && this.bandIds.length > 0) {
            JsonGeneratorUtil.writeIntArrayField(json, "bandIds", bandIds);
        }

        if (this.stretchParameters != null) {
            // Stretch settings are written through the same generator, inside this object.
            this.stretchParameters.toJson(json);
        }

    }
}
