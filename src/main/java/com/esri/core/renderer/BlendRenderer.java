package com.esri.core.renderer;

import com.esri.core.internal.util.ArrayUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Contains the renderer used for raster blend results. Inherits from
 * HillshadeRenderer.
 */
public class BlendRenderer extends HillshadeRenderer {

    /**
     * This toJson does not call the superclass version and writes its own "type". Any inherited
     * field that must appear in the output has to be listed here.
     */
    private static final String TYPE_VALUE = "blend";

    // elevation source to fetch data from
    private RasterSource elevationSource;

    // min and max values for normalizing intensity values
    private double[] minValues;
    /**
     * Both arrays are stored as given, so later changes by the caller show up in the JSON.
     */
    private double[] maxValues;

    // gamma for slope contribution
    private double gamma = -1.0;

    /**
     * Converts an entire renderer object to a JSON string.
     * 
     * @return Renderer as JSON.
     * 
     * @see HillshadeRenderer#toJson()
     */
    @Override
    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JsonGeneratorUtil.createGenerator(writer);
        generator.writeStartObject();
        toJson(generator);
        generator.writeEndObject();
        generator.close();
        return writer.toString();
    }

    /**
     * Writes the renderer's fields to the generator.
     * 
     * @param generator
     *            the JSON generator.
     */
    @Override
    protected void toJson(JsonGenerator generator) {
        JsonGeneratorUtil.writeStringIfNotEmpty(generator, "type", TYPE_VALUE);
        if (mSlopeType != null) {
            mSlopeType.toJson(generator);
        }

        // NaN marks an unset numeric field, and such fields are omitted.
        if (!Double.isNaN(mAltitude)) {
            JsonGeneratorUtil.writeDoubleField(generator, "altitude", mAltitude);
        }

        if (!Double.isNaN(mAzimuth)) {
            JsonGeneratorUtil.writeDoubleField(generator, "azimuth", mAzimuth);
        }

        if (!Double.isNaN(mZFactor)) {
            JsonGeneratorUtil.writeDoubleField(generator, "zfactor", mZFactor);
        }

        if (!Double.isNaN(mPixelSizeFactor)) {
            JsonGeneratorUtil.writeDoubleField(generator, "pixelSizeFactor", mPixelSizeFactor);
        }

        if (!Double.isNaN(mPixelSizePower)) {
            JsonGeneratorUtil.writeDoubleField(generator, "pixelSizePower", mPixelSizePower);
        }

        // gamma starts at -1.0, which is not NaN, so a gamma field is written even when setGamma
        // was never called.
        if (!Double.isNaN(gamma)) {
            JsonGeneratorUtil.writeDoubleField(generator, "gamma", gamma);
        }

        // Empty normalization arrays are left out.
        if (!ArrayUtil.isEmpty(minValues)) {
            JsonGeneratorUtil.writeDoubleArrayField(generator, "minValues", minValues);
        }

        if (!ArrayUtil.isEmpty(maxValues)) {
            JsonGeneratorUtil.writeDoubleArrayField(generator, "maxValues", maxValues);
        }

        // The elevation raster is referenced by its native id. A null source, or one whose id is 0
        // (disposed, or a function chain with no last function), is omitted.
        if (elevationSource != null && elevationSource.getId() != 0) {
            JsonGeneratorUtil.writeLongField(generator, "elevationSource", elevationSource.getId());
        }
    }

    /**
     * Returns a reference to the underlying raster object used to provide
     * elevation as input to this renderer. At the 10.2.4 release, this is
     * expected to be a FileRasterSource.
     * 
     * @return RasterSource the elevation source
     */
    public RasterSource getElevationSource() {
        // setElevationSource ignores a FunctionRasterSource and prints a message, so this holds
        // null or the last other source set.
        return elevationSource;
    }

    /**
     * Sets a reference to the underlying raster object used to provide
     * elevation as input to this renderer. At the 10.2.4 release, this is
     * expected to be a FileRasterSource.
     * 
     * @param elevationSource
     *            a raster
     */
    public void setElevationSource(RasterSource elevationSource) {
        // At the 10.2.4 release, BlendRenderer only supports FileRasterSources
        // as elevationSources
        if (elevationSource instanceof FunctionRasterSource)
            System.out
                    .println("At the 10.2.4 release, BlendRenderer only supports FileRasterSources as elevation sources.");
        else
            this.elevationSource = elevationSource;
    }

    /**
     * Gets the min values for normalizing raster hillshades.
     * 
     * @return The minimum value used for normalizing
     */
    public double[] getMinValues() {
        return this.minValues;
    }

    /**
     * Sets the minimum values for normalizing raster hillshades.
     * 
     * @param minValues
     *            The minimum value used for normalizing
     */
    public void setMinValues(double[] minValues) {
        this.minValues = minValues;
    }

    /**
     * Gets the `maxValue` of this object for normalizing raster hillshades.
     * 
     * @see #setMaxValues(double[])
     * @return The maximum value used for normalizing
     */
    public double[] getMaxValues() {
        return this.maxValues;
    }

    /**
     * Sets the `maxValue` of this object for normalizing raster hillshades.
     * 
     * @see #getMaxValues()
     * @param maxValues
     *            The maximum value used for normalizing.
     */
    public void setMaxValues(double[] maxValues) {
        this.maxValues = maxValues;
    }

    /**
     * Gets the gamma value for slope contribution.
     * 
     * @see #setGamma(double)
     * @return Gamma value for slope contribution.
     */
    public double getGamma() {
        return this.gamma;
    }

    /**
     * Sets the gamma value for slope contribution.
     * 
     * @see #getGamma()
     * @param gamma
     *            The gamma value.
     */
    public void setGamma(double gamma) {
        this.gamma = gamma;
    }
}
