package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Coordinates the behavior of all renderers.
 */
public abstract class BaseRenderer implements Renderer {

    private static final long serialVersionUID = -2017454218136048601L;

    /**
     * null means no rotation type is set, and the field is then left out of the JSON.
     */
    protected RotationType rotationType = null;

    protected String rotationExpression = null;

    static final String ROTATION_TYPE_KEY = "rotationType";

    static final String ROTATION_EXPRESSION_KEY = "rotationExpression";

    static final String TYPE_KEY = "type";

    /**
     * Constructor.
     */
    public BaseRenderer() {
    }

    /**
     * Takes in a JSON node and reads the following fields to create a new
     * renderer:
     * <ul>
     * <li>rotationType</li>
     * <li>rotationExpression</li>
     * </ul>
     * 
     * @param node
     *            the JSON node that has specified fields.
     */
    protected BaseRenderer(JsonNode node) {
        // A null node leaves both rotation fields null. Keys holding JSON null are treated as
        // absent.
        if (node != null) {

            JsonNode rt = node.get(ROTATION_TYPE_KEY);
            if (rt != null && !rt.isNull()) {
                rotationType = RotationType.fromString(rt.getTextValue());
            }

            JsonNode re = node.get(ROTATION_EXPRESSION_KEY);
            if (re != null && !re.isNull()) {
                rotationExpression = re.getTextValue();
            }
        }
    }

    /**
     * Sets how each point symbol is rotated.
     * 
     * @param rotationType
     *            Specifies how point symbols should be rotated.
     * @see #getRotationType()
     * @see RotationType
     */
    public void setRotationType(RotationType rotationType) {
        this.rotationType = rotationType;
    }

    /**
     * Gets how each point symbol is rotated.
     * 
     * @return Specifies how point symbols should be rotated.
     * @see #setRotationType(RotationType)
     * @see RotationType
     */
    public RotationType getRotationType() {
        return rotationType;
    }

    /**
     * Sets the expression used to rotate point symbols.
     * 
     * @param rotationExpression
     *            Specifies the expression used to rotate point symbols.
     */
    public void setRotationExpression(String rotationExpression) {
        this.rotationExpression = rotationExpression;
    }

    /**
     * Returns the expression used to rotate point symbols.
     * 
     * @return The rotation expression.
     */
    public String getRotationExpression() {
        return rotationExpression;
    }

    /**
     * Wraps the fields written by toJson(JsonGenerator) in one object; subclasses add fields by
     * overriding only the generator form.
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
     * Writes JSON information to generator. The <i>type</i> and
     * <i>rotationType</i> and <i>rotationExpression</i> are written.
     * 
     * @param generator
     *            the JSON generator.
     */
    protected void toJson(JsonGenerator generator) {
        // type is always written. rotationType is written only when set and rotationExpression
        // only when non-empty, so unset values round-trip as missing keys.
        generator.writeStringField(TYPE_KEY, getType());
        if (rotationType != null)
            generator.writeStringField(ROTATION_TYPE_KEY, rotationType.getValue());
        JsonGeneratorUtil.writeStringIfNotEmpty(generator, ROTATION_EXPRESSION_KEY, rotationExpression);
    }

    /**
     * Gets the type of the renderer.
     */
    abstract protected String getType();

}
