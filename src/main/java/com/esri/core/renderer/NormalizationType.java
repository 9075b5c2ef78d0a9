/*
 * Maps each normalization mode to the string used in JSON, in both directions. getValue and
 * toString return that string, so None prints as empty. fromString returns None for null or any
 * text it does not recognize.
 */
package com.esri.core.renderer;

/**
 * Normalization type, the enum used by ClassBreaksRenderer.
 */
public enum NormalizationType {

    None(""), ByField("esriNormalizeByField"), ByLog("esriNormalizeByLog"),
    ByPercentOfTotal("esriNormalizeByPercentOfTotal");

    String value;

    NormalizationType(String m_value) {
        this.value = m_value;
    }

    final public String getValue() {
        return value;
    }

    final public String toString() {
        return value;
    }

    /**
     * Converts the string to {@link NormalizationType}
     */
    public static NormalizationType fromString(String value) {
        if ("esriNormalizeByField".equals(value)) {
            return ByField;
        } else if ("esriNormalizeByLog".equals(value)) {
            return ByLog;
        } else if ("esriNormalizeByPercentOfTotal".equals(value)) {
            return ByPercentOfTotal;
        } else {
            return None;
        }
    }
}
