package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an individual class or category for a class breaks renderer.
 */
public class ClassBreak {

    String label;

    String description;

    double classMinValue;

    double classMaxValue;

    Symbol symbol;

    /**
     * Creates a new class break with no parameters. Usually used for
     * deserialization.
     */
    public ClassBreak() {
    }

    /**
     * Creates a new class break from a JSON node.
     *
     * @param node the JSON node holding the class break
     * @throws IOException
     */
    public ClassBreak(JsonNode node) throws IOException {
        // Only symbol, label, description and classMaxValue are read from a node; classMinValue
        // keeps its default of 0.0. A present key with a non-text value gives a null label or
        // description.
        if (node != null) {
            JsonNode symbolNode = node.get("symbol");
            if (symbolNode != null) {
                symbol = SymbolHelper.parseSymbol(symbolNode);
            }

            JsonNode labelNode = node.get("label");
            if (labelNode != null) {
                label = labelNode.getTextValue();
            }

            JsonNode descriptionNode = node.get("description");
            if (descriptionNode != null) {
                description = descriptionNode.getTextValue();
            }

            JsonNode classMaxValueNode = node.get("classMaxValue");
            if (classMaxValueNode != null) {
                classMaxValue = classMaxValueNode.getDoubleValue();
            }
        }
    }

    /**
     * Gets the minimum value of the class.
     * 
     * @return The minimum value of the class.
     * @see #setClassMinValue(double)
     */
    public double getClassMinValue() {
        return classMinValue;
    }

    /**
     * Sets the minimum value of the class.
     * 
     * @param classMinValue
     *            The minimum value of the class.
     * 
     * @see #getClassMinValue()
     */
    public void setClassMinValue(double classMinValue) {
        this.classMinValue = classMinValue;
    }

    /**
     * Gets the maximum value of the class.
     * 
     * @return The maximum value of the class.
     * 
     * @see #setClassMaxValue(double)
     */
    public double getClassMaxValue() {
        return classMaxValue;
    }

    /**
     * Sets the maximum value of the class.
     * 
     * @param classMaxValue
     *            The maximum value of the class.
     * 
     * @see #getClassMaxValue()
     */
    public void setClassMaxValue(double classMaxValue) {
        this.classMaxValue = classMaxValue;
    }

    /**
     * Gets the custom label for the symbol when it is used in a map or
     * legend.
     * 
     * @return The custom label used for the class.
     * 
     * @see #setLabel(String)
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the custom label for the symbol when it is used in a map or
     * legend.
     * 
     * @param label
     *            The custom label used for the class.
     * 
     * @see #getLabel()
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets the string used to describe the formatted class range.
     * 
     * @return The string used to describe the class range.
     * 
     * @see #setDescription(String)
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the string used to describe the formatted class range.
     * 
     * @param description
     *            The string used to describe the class range.
     * 
     * @see #getDescription()
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the symbol used to draw the class.
     * 
     * @return The symbol used to draw the class.
     * @see #setSymbol(Symbol)
     */
    public Symbol getSymbol() {
        return symbol;
    }

    /**
     * Sets the symbol used to draw the class.
     * 
     * @param symbol
     *            Represents the symbol used to draw the class.
     * @see #getSymbol()
     */
    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    /**
     * Extracts data from a json parser.
     * 
     * @param jsonParser
     *            The json parser object.
     * @return The class break.
     * @throws JsonParseException
     */
    public static ClassBreak fromJson(JsonParser jsonParser) throws JsonParseException {
        // Expects the parser on START_OBJECT and leaves it on the matching END_OBJECT; any other
        // starting position throws EsriServiceException. Unlike the node constructor, this form
        // also reads classMinValue.
        ClassBreak classBreak = new ClassBreak();
        if (JsonGeneratorUtil.isObjectStart(jsonParser)) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jsonParser.getCurrentName();
                // Moves from the field name to its value. Each branch must consume exactly that
                // value, and unknown fields are skipped whole.
                jsonParser.nextToken(); // move on value
                if ("classMinValue".equals(fieldname)) {
                    classBreak.classMinValue = jsonParser.getDoubleValue();

                } else if ("classMaxValue".equals(fieldname)) {
                    classBreak.classMaxValue = jsonParser.getDoubleValue();

                } else if ("label".equals(fieldname)) {
                    classBreak.label = jsonParser.getText();

                } else if ("description".equals(fieldname)) {
                    classBreak.description = jsonParser.getText();

                } else if ("symbol".equals(fieldname)) {
                    classBreak.symbol = SymbolHelper.createSymbol(jsonParser);

                } else {
                    jsonParser.skipChildren();
                }
            }
        } else
            throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
        return classBreak;
    }

    /**
     * Creates a string representation of a JSON response and creates fields for:
     * <ul>
     * <li>labels</li>
     * <li>descriptions</li>
     * <li>maximum class values</li>
     * <li>symbols</li>
     * </ul>
     * 
     * @return JSON string containing the elements listed above.
     */
    public String toJson() {
        // label, description and classMaxValue are always written, so nulls appear as JSON nulls.
        // The symbol is written only when set, and classMinValue is not written.
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JsonGeneratorUtil.createGenerator(writer);
        generator.writeStartObject();
        generator.writeStringField("label", label);
        generator.writeStringField("description", description);
        generator.writeNumberField("classMaxValue", classMaxValue);
        if (symbol != null) {
            generator.writeFieldName("symbol");
            // writeRaw bypasses the generator's separator handling, so the ':' after the field
            // name must be written by hand. symbol.toJson() must return one complete JSON value.
            generator.writeRaw(':');
            generator.writeRaw(symbol.toJson());
        }
        generator.writeEndObject();
        generator.close();
        return writer.toString();
    }
}
