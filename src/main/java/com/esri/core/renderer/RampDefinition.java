package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;

/**
 * Defines a color ramp by specifying the beginning and ending colors. Depending
 * on the algorithm selected, the system will interpolate the appropriate
 * intermediate colors
 */

public class RampDefinition {
    private int fromColor = 0;
    private int toColor = 0;
    private Algorithm algorithm;

    /**
     * The algorithm is stored as given. It must be non-null before toJson is called, because
     * toJson reads algorithm.getValue().
     */
    public RampDefinition(int fColor, int tColor, Algorithm algor) {
        fromColor = fColor;
        toColor = tColor;
        algorithm = algor;
    }

    /**
     * Gets the starting color of the ramp.
     * 
     * @return The starting color of the ramp.
     */
    public int getFromColor() {
        return fromColor;
    }

    /**
     * Sets the starting color of the ramp.
     * 
     * @param fColor
     *            The starting color of the ramp.
     */
    public void setFromColor(int fColor) {
        this.fromColor = fColor;
    }

    /**
     * Gets the ending color of the ramp.
     * 
     * @return The ending color of the ramp.
     */
    public int getToColor() {
        return toColor;
    }

    /**
     * Sets the ending color of the ramp.
     * 
     * @param toColor
     *            The ending color of the ramp.
     */
    public void setToColor(int toColor) {
        this.toColor = toColor;
    }

    /**
     * Gets the algorithm used to interpolate the intermediate colors of the
     * ramp.
     * 
     * @return The algorithm used to interpolate the intermediate colors of the
     *         ramp.
     */
    public Algorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Sets the algorithm used to interpolate the intermediate colors of the
     * ramp.
     * 
     * @param algorithm
     *            An algorithm for interpolating colors.
     */
    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Writes only these three fields, into an object the caller has already opened and will close.
     */
    protected void toJson(JsonGenerator writer) {
        JsonGeneratorUtil.writeColorField(writer, "fromColor",
                this.fromColor);
        JsonGeneratorUtil.writeColorField(writer, "toColor",
                this.toColor);
        writer.writeStringField("algorithm", algorithm.getValue());
    }

    @Override
    public String toString() {
        // Algorithm.toString returns the server string, so this prints e.g.
        // "Algorithm=esriHSVAlgorithm" rather than the constant name.
        return "RampDefinition [fromColor=" + fromColor + ", toColor="
                + toColor + ", Algorithm=" + algorithm + "]";
    }

    /**
     * Defines algorithms used for generating renderers with color ramps.
     */
    public enum Algorithm {
        /**
         * HSV algorithm for interpolating colors.
         */
        HSV("esriHSVAlgorithm"),
        /**
         * CIELab algorithm for interpolating colors.
         */
        CIELab("esriCIELabAlgorithm"),
        /**
         * LabLCh algorithm for interpolating colors.
         */
        LabLCh("esriLabLChAlgorithm");

        /**
         * The server string for each constant; getValue, toString and fromString all depend on it.
         */
        String value;

        private Algorithm(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }

        @Override
        public final String toString() {
            return value;
        }

        /**
         * Deserializes an instance of this class from its JSON string
         * representation.
         */
        public static Algorithm fromString(String value) {
            // Matching is exact and case-sensitive on the server strings; null or any other text
            // returns null. These strings must stay in step with the constructor arguments above.
            Algorithm result = null;
            if ("esriHSVAlgorithm".equals(value))
                result = Algorithm.HSV;
            else if ("esriCIELabAlgorithm".equals(value))
                result = Algorithm.CIELab;
            else if ("esriLabLChAlgorithm".equals(value))
                result = Algorithm.LabLCh;
            return result;
        }
    }

};
