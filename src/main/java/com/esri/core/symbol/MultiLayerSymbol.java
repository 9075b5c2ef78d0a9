/*
 * Keeps a symbol as its raw JSON text, returns that text unchanged from toJson, and makes copy
 * build a new instance from the same string.
 */
package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

/**
 * Represents a multi layer symbol.
 * 
 * @hide
 */
public class MultiLayerSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

	public static String TYPE_PREFIX = "CIM";

	private String json;

    public MultiLayerSymbol() {
    }

    public MultiLayerSymbol(JsonNode node) {
        // A null node leaves json null, so toJson then returns null.
        if (node != null) {
            this.json = node.toString();
        }
    }


    public MultiLayerSymbol(String json) {
        this.json = json;
    }

    @Override
    public String toJson() { return this.json; }

    
	@Override
    public MultiLayerSymbol copy() {
        return new MultiLayerSymbol(toJson());
    }
}
