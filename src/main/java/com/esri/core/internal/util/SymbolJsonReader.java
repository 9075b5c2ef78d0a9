package com.esri.core.internal.util;

import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolFactory;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a symbol from JSON through the registered symbol factory.
 */
public final class SymbolJsonReader {

	private SymbolJsonReader() {
	}

	/**
	 * Null when no factory is registered or the JSON is not a known symbol.
	 */
	public static Symbol read(JsonParser parser) {
		// The first call may load the default factory class, which registers itself.
		SymbolFactory factory = SymbolFactoryRegistry.getFactory();
		return factory == null ? null : factory.getSymbol(parser);
	}
}
