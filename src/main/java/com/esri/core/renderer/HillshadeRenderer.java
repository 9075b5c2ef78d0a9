package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.SlopeType;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Perform a hillshade effect on a raster using the illumination angle and shadow azimuth. By default, the altitude is
 * 45 degrees, the azimuth is 315 degrees, and the Z factor is 1.0.
 */
public class HillshadeRenderer implements RasterRenderer {

    private static final long serialVersionUID = -1034759416674605085l;
    private static final String TYPE_NAME = "hillshade";

    protected double mAltitude = 45d;
    protected double mAzimuth = 315d;
    protected double mZFactor = 1d;

    /**
     * NONE is still serialized; only a null slope type is left out.
     */
    protected SlopeType mSlopeType = SlopeType.NONE;
    protected double mPixelSizeFactor = 1d;
    protected double mPixelSizePower = 1d;

    /**
     * Constructor.
     */
    public HillshadeRenderer() {
        // empty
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

    /**
     * Each numeric field is written only when it is not NaN, so setting NaN drops that key from
     * the output. The slope type writes through this same generator and is skipped when null.
     */
    protected void toJson(JsonGenerator json) {
        JsonGeneratorUtil.writeStringIfNotEmpty(json, "type", TYPE_NAME);

        if (null != this.mSlopeType) {
            this.mSlopeType.toJson(json);
        }

        if (!Double.isNaN(this.mAltitude)) {
            JsonGeneratorUtil.writeDoubleField(json, "altitude", this.mAltitude);
        }

        if (!Double.isNaN(this.mAzimuth)) {
            JsonGeneratorUtil.writeDoubleField(json, "azimuth", this.mAzimuth);
        }

        if (!Double.isNaN(this.mZFactor)) {
            // The key is lower case "zfactor", unlike the accessor names.
            JsonGeneratorUtil.writeDoubleField(json, "zfactor", this.mZFactor);
        }

        if (!Double.isNaN(this.mPixelSizeFactor)) {
            JsonGeneratorUtil.writeDoubleField(json, "pixelSizeFactor", this.mPixelSizeFactor);
        }

        if (!Double.isNaN(this.mPixelSizePower)) {
            JsonGeneratorUtil.writeDoubleField(json, "pixelSizePower", this.mPixelSizePower);
        }
    }

    /**
     * Gets the illumination altitude, default is 45.0
     * 
     * @return illumination altitude.
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Sets the illumination altitude, default is 45.0
     * 
     * @param altitude
     *            illumination altitude.
     */
    public void setAltitude(double altitude) {
        // No range check is made here; NaN removes altitude from the JSON.
        this.mAltitude = altitude;
    }

    /**
     * Gets the shadow azimuth in degrees, default is 315.0
     * 
     * @return shadow azimuth.
     */
    public double getAzimuth() {
        return mAzimuth;
    }

    /**
     * Sets the shadow azimuth in degrees, default is 315.0
     * 
     * @param azimuth
     *            shadow azimuth.
     */
    public void setAzimuth(double azimuth) {
        this.mAzimuth = azimuth;
    }

    /**
     * Gets the Z factor, default is 1.0
     * 
     * @return the Z factor.
     */
    public double getZfactor() {
        return mZFactor;
    }

    /**
     * Sets the Z factor, default is 1.0
     * 
     * @param zfactor
     *            the Z factor.
     */
    public void setZfactor(double zfactor) {
        this.mZFactor = zfactor;
    }

    /**
     * Gets the slope type, default is {@link SlopeType#NONE}.
     */
    public SlopeType getSlopeType() {
        return mSlopeType;
    }

    /**
     * Sets the slope type.
     */
    public void setSlopeType(SlopeType mSlopeType) {
        this.mSlopeType = mSlopeType;
    }

    /**
     * Gets the pixel factor to adjust the pixel size.
     */
    public double getPixelSizeFactor() {
        return mPixelSizeFactor;
    }

    /**
     * Sets the pixel factor to adjust the pixel size.
     */
    public void setPixelSizeFactor(double pixelSizeFactor) {
        this.mPixelSizeFactor = pixelSizeFactor;
    }

    /**
     * Gets the pixel power to adjust the pixel size.
     */
    public double getPixelSizePower() {
        return mPixelSizePower;
    }

    /**
     * Sets the pixel power to adjust the pixel size.
     */
    public void setPixelSizePower(double pixelSizePower) {
        this.mPixelSizePower = pixelSizePower;
    }
}
