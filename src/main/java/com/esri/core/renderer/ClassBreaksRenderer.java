/*
 * Assigns a symbol to each feature by reading a numeric attribute, optionally normalizing it, and
 * picking the first class break whose upper bound is at least that value. Breaks live in a TreeMap
 * keyed by their maximum value, so lookup and serialization both run in ascending order of the
 * bounds. The JSON constructor and the setters fill the same fields that getSymbol reads and that
 * toJson writes back out. The normalization mode decides both how getSymbol transforms the value
 * and which extra keys toJson emits.
 */
package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class ClassBreaksRenderer extends BaseRenderer {
    private static final long serialVersionUID = 1L;

    protected static final String FIELD_KEY = "field";

    public static final String TYPE = "classBreaks";

    /**
     * Keyed by each break's classMaxValue, so iteration runs from the lowest bound to the highest.
     * Two breaks with the same maximum share one slot, and the later one replaces the earlier.
     */
    TreeMap<Double, ClassBreak> classBreaks = new TreeMap<Double, ClassBreak>();

    Symbol defaultSymbol = null;

    String defaultLabel = null;

    /**
     * With None, getSymbol matches the raw attribute value and toJson writes no normalization
     * keys.
     */
    NormalizationType normalizationType = NormalizationType.None;

    String normalizationField;

    /**
     * Divisor used only by ByPercentOfTotal, and written to JSON only in that mode.
     */
    double normalizationTotal;

    String field;

    /**
     * Read and written as is; the lookup in getSymbol goes by the break maxima alone.
     */
    double minValue;

    /**
     * Default constructor
     */
    public ClassBreaksRenderer() {
        // intentionally left blank
    }

    /**
     * Every key is optional; a key that is missing or JSON null leaves the field at its default. A
     * null node returns right after the base constructor, with no class breaks.
     */
    public ClassBreaksRenderer(JsonNode n) throws IOException {
        super(n);
        if (n == null) {
            return;
        }

        JsonNode foundfield = n.get(FIELD_KEY);
        if (foundfield != null && !foundfield.isNull()) {
            field = foundfield.getTextValue();
        }

        JsonNode normalizationTypeNode = n.get("normalizationType");
        if (normalizationTypeNode != null && !normalizationTypeNode.isNull()) {
            // An unrecognized type string maps to None through fromString.
            normalizationType = NormalizationType.fromString(normalizationTypeNode.getTextValue());
        }

        JsonNode normalizationFieldNode = n.get("normalizationField");
        if (normalizationFieldNode != null && !normalizationFieldNode.isNull()) {
            normalizationField = normalizationFieldNode.getTextValue();
        }

        JsonNode normalizationTotalNode = n.get("normalizationTotal");
        if (normalizationTotalNode != null && !normalizationTotalNode.isNull()) {
            normalizationTotal = normalizationTotalNode.getDoubleValue();
        }

        JsonNode minValueNode = n.get("minValue");
        if (minValueNode != null && !minValueNode.isNull()) {
            minValue = minValueNode.getDoubleValue();
        }

        JsonNode defaultSymbolNode = n.get("defaultSymbol");
        if (defaultSymbolNode != null && !defaultSymbolNode.isNull()) {
            defaultSymbol = SymbolHelper.parseSymbol(defaultSymbolNode);
        }
        JsonNode classNodes = n.get("classBreakInfos");

        if (classNodes != null && !classNodes.isNull() && classNodes.isArray()) {

            for (JsonNode classNode : classNodes) {
                ClassBreak cb = new ClassBreak(classNode);

                // Breaks in the array that repeat a maximum overwrite earlier ones, so the map can
                // end up with fewer breaks than the array.
                classBreaks.put(cb.classMaxValue, cb);
            }
        }
    }

    /**
     * Gets the symbol used to display a Graphic.
     * 
     * @param g
     *            The Graphic for which a symbol will be returned.
     * @return Symbol to be used to display the Graphic.
     */
    @Deprecated
    public Symbol getSymbol(Graphic g) {
        return this.getSymbol((Feature) g);
    }

    @Override
    public Symbol getSymbol(Feature g) {
        Symbol symbol = defaultSymbol;
        Object obj = g.getAttributeValue(field);

        try {
            if (obj != null) {
                String strVal = obj.toString();
                // Going through toString accepts both numeric attribute objects and numeric
                // strings.
                Double dblVal = Double.parseDouble(strVal);
                switch (getNormalizationType()) {
                case ByField:
                    Object attributeForNormalize = g.getAttributeValue(getNormalizationField());
                    // If the normalizing attribute is absent, the raw value is matched unchanged.
                    if (attributeForNormalize != null) {
                        double dblNormalize = Double.parseDouble(attributeForNormalize.toString());
                        dblVal /= dblNormalize;
                    }
                    break;
                case ByLog:
                    dblVal = Math.log10(dblVal);
                    break;
                case ByPercentOfTotal:
                    // For example, a value of 25 with a total of 200 becomes 25 / 200 * 100 =
                    // 12.5.
                    dblVal /= getNormalizationTotal();
                    dblVal *= 100;
                    break;
                default:
                    break;
                }

                // tailMap includes its key, so with breaks at 10, 20 and 30 a value of 15 or 20
                // selects the break at 20, and a value of 5 selects the break at 10.
                SortedMap<Double, ClassBreak> sub = classBreaks.tailMap(dblVal);
                ClassBreak center = (sub == null || sub.isEmpty()) ? null : classBreaks
                        .get(classBreaks.tailMap(dblVal).firstKey());

                // A value above the highest maximum, such as 35 in that example, leaves the tail
                // empty and yields null rather than the default symbol.
                symbol = center != null ? center.getSymbol() : null;
            }
        } catch (NumberFormatException exc) {
        }

        return symbol;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public TreeMap<Double, ClassBreak> getClassBreakInfos() {
        return classBreaks;
    }

    public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreaks) {
        this.classBreaks = classBreaks;
    }

    /**
     * Replaces any existing break with the same maximum, so callers wanting distinct classes must
     * give them distinct bounds.
     */
    public boolean addClassBreak(ClassBreak cb) {
        if (cb == null) {
            return false;
        }
        classBreaks.put(cb.classMaxValue, cb);
        return true;
    }

    public boolean removeClassBreak(ClassBreak cb) {
        // Removes by key, so it drops whatever break has the same maximum, even a different
        // object.
        return cb != null && classBreaks.remove(cb.classMaxValue) != null;
    }

    @Override
    protected void toJson(JsonGenerator json) {
        super.toJson(json);
        json.writeStringField(FIELD_KEY, field);
        if (normalizationType != NormalizationType.None) {
            json.writeStringField("normalizationType", normalizationType.getValue());

            if (normalizationType == NormalizationType.ByField)
                json.writeStringField("normalizationField", normalizationField);
            else if (normalizationType == NormalizationType.ByPercentOfTotal)
                json.writeNumberField("normalizationTotal", normalizationTotal);
        }

        if (defaultSymbol != null) {
            json.writeFieldName("defaultSymbol");
            json.writeRawValue(defaultSymbol.toJson());
        }

        if (defaultLabel != null && defaultLabel.length() > 0) {
            json.writeStringField("defaultLabel", defaultLabel);
        }

        json.writeNumberField("minValue", minValue);
        json.writeFieldName("classBreakInfos");
        json.writeStartArray();
        boolean first = true;
        for (ClassBreak e : classBreaks.values()) {
            if (first) {
                first = false;
            } else {
                // writeRaw adds no separator of its own, so a comma is written by hand before
                // every element but the first.
                json.writeRaw(",");
            }
            json.writeRaw(e.toJson());
        }
        json.writeEndArray();
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    /**
     * Returns a list with exactly one template, named after the field, with an empty attribute map
     * and a drawing tool chosen from the geometry type.
     */
    public List<FeatureTemplate> toTemplates(Geometry.Type featureType) {
        ArrayList<FeatureTemplate> featureTemplates = new ArrayList<FeatureTemplate>();
        FeatureTemplate.DRAWING_TOOL drawingTool = JsonGeneratorUtil.drawingToolForType(featureType);
        FeatureTemplate featureTemplate = new FeatureTemplate(field, "classBreaks", new HashMap<String, Object>(),
                drawingTool);
        featureTemplates.add(featureTemplate);
        return featureTemplates;
    }

    public Symbol getDefaultSymbol() {
        return defaultSymbol;
    }

    public void setDefaultSymbol(Symbol defaultSymbol) {
        this.defaultSymbol = defaultSymbol;
    }

    public String getDefaultLabel() {
        return defaultLabel;
    }

    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

    /**
     * Gets the NormalizationType, the normalization type used by the classBreak renderer.
     */
    public NormalizationType getNormalizationType() {
        return normalizationType;
    }

    /**
     * Sets the NormalizationType, the normalization type used by the classBreak renderer.
     */
    public void setNormalizationType(NormalizationType type) {
        normalizationType = type;
    }

    /**
     * Gets the normalizationField.
     */
    public String getNormalizationField() {
        return normalizationField;
    }

    /**
     * Sets the normalizationField.
     */
    public void setNormalizationField(String normalizeField) {
        normalizationField = normalizeField;
    }

    /**
     * Gets the normalizationTotal.
     */
    public double getNormalizationTotal() {
        return normalizationTotal;
    }

    /**
     * Sets the normalizationTotal.
     */
    public void setNormalizationTotal(double normalizeTotal) {
        normalizationTotal = normalizeTotal;
    }

}
