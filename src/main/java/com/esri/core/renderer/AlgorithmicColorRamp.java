package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Creates an algorithmically generated color ramp from `fromColor` to
 * `toColor`.
 */
public class AlgorithmicColorRamp extends ColorRamp {

    /**
     * All color and algorithm accessors delegate to this object.
     */
    private RampDefinition rampDefinition;

    /**
     * Constructor. Creates an `AlgorithmicColorRamp` from an algorithm and
     * specified starting and ending colors.
     * 
     * @param fromColor The integer value for the start color of the gradient.
     * @param toColor	    The integer value for the end color of the gradient.
     * @param algorithm	The algorithm to use. See RampDefinition.Algorithm.
     * 
     * @see RampDefinition
     * @see RampDefinition.Algorithm
     */
    public AlgorithmicColorRamp(int fromColor, int toColor,
            RampDefinition.Algorithm algorithm) {
        super("algorithmic");
        rampDefinition = new RampDefinition(fromColor, toColor, algorithm);
    }

    /**
     * Constructor. Creates an `AlgorithmicColorRamp` from a RampDefinition.
     * 
     * @param rampDefinition
     *            - a RampDefinition object.
     * 
     * @see RampDefinition
     */
    public AlgorithmicColorRamp(RampDefinition rampDefinition) {
        super("algorithmic");
        // The definition is stored by reference, so this ramp's setters also change the caller's
        // object. A null argument makes every accessor throw.
        this.rampDefinition = rampDefinition;
    }

    /**
     * A missing "fromColor" or "toColor" defaults to 0. The algorithm is whatever
     * RampDefinition.Algorithm.fromString returns for the "algorithm" text.
     */
    public AlgorithmicColorRamp(JsonNode node) {
        super(node);
        int inFromColor = JsonGeneratorUtil.getColor(node, "fromColor", 0);
        int inToColor = JsonGeneratorUtil.getColor(node, "toColor", 0);
        RampDefinition.Algorithm algorithm = RampDefinition.Algorithm
                .fromString(JsonGeneratorUtil.getString(node, "algorithm"));
        rampDefinition = new RampDefinition(inFromColor, inToColor, algorithm);
    }

    /**
     * Gets the starting color from the ramp.
     * 
     * @see #setFromColor(int)
     * @return  The starting color from the ramp.
     */
    public int getFromColor() {
        return rampDefinition.getFromColor();
    }

    /**
     * Sets the starting color from the ramp.
     *
     * @see #getFromColor()
     * @param fromColor
     *            The integer value for the start color of the gradient.
     */
    public void setFromColor(int fromColor) {
        rampDefinition.setFromColor(fromColor);
    }

    /**
     * Gets the ending color from the ramp.
     * 
     * @see #setToColor(int)
     * @return The ending color from the ramp.
     */
    public int getToColor() {
        return rampDefinition.getToColor();
    }

    /**
     * Sets the ending color from the ramp.
     * 
     * @see #getToColor()
     * @param toColor
     *            The integer value for the end color of the gradient.
     */
    public void setToColor(int toColor) {
        rampDefinition.setToColor(toColor);
    }

    /**
     * Gets the algorithm of the `AlgorithmicColorRamp`.
     * 
     * @return  The algorithm of the `AlgorithmicColorRamp`.
     * 
     * @see RampDefinition.Algorithm
     */
    public RampDefinition.Algorithm getAlgorithm() {
        return rampDefinition.getAlgorithm();
    }

    /**
     * Sets the algorithm of the `AlgorithmicColorRamp`.
     * 
     * @param algorithm a RampDefinition.Algorithm object.
     * 
     * @see RampDefinition.Algorithm
     */
    public void setAlgorithm(RampDefinition.Algorithm algorithm) {
        rampDefinition.setAlgorithm(algorithm);
    }

    /**
     * Writes the ramp's fields, including its ramp definition, to the
     * generator.
     * 
     * @param generator the JSON generator.
     */
    @Override
    protected void toJson(JsonGenerator generator) {
        // Base fields are written first, then the definition's fields into the same object; the
        // caller opens and closes that object.
        super.toJson(generator);
        rampDefinition.toJson(generator);
    }

    /**
     * Creates a string containing the class name, followed by RampDefinition,
     * which is followed by super-class string representation.
     * 
     * @return The string representation of this class.
     */
    @Override
    public String toString() {
        return "AlgorithmicColorRamp [rampDefinition=" + rampDefinition + ","
                + super.toString() + "]";
    }
}
