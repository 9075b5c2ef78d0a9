package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.SymbolJsonReader;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Represents a composite symbol.
 * 
 */
public class CompositeSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	private List<Symbol> symbols;

	/**
	 * Creates an empty composite symbol.
	 */
	public CompositeSymbol() {
		symbols = new LinkedList<Symbol>();
	}

	/**
	 * Creates a composite symbol with given symbol list.
	 * 
	 * @param symbols
	 *            a list of symbols
	 */
	public CompositeSymbol(List<Symbol> symbols) {
		// Each element goes through add, which stores the element's copy() rather than the
		// caller's object.
		setSymbols(symbols);
	}

	public CompositeSymbol(JsonNode node) {
		if (node == null) {
			throw new NullPointerException("Input symbol cannot be null.");
		}
		symbols = new LinkedList<Symbol>();
		// Each array element is written out as text and parsed again as a standalone symbol. Any
		// failure inside the loop, including a missing array, comes out as a RuntimeException.
		ArrayNode layers = (ArrayNode) node.get("symbols");
		try {
			for (int i = 0; i < layers.size(); i++) {
				Symbol symbol = SymbolJsonReader.read(JsonGeneratorUtil
						.createParser(layers.get(i).toString()));
				symbols.add(symbol);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a symbol to this composite symbol. The input symbol is copied.
	 * 
	 * @param symbol
	 *            a symbol to add
	 */
	public void add(Symbol symbol) {
		if (symbol == null) {
			throw new NullPointerException("Input symbol cannot be null.");
		}
		// equals is not overridden in this class, so this rejects only this same instance.
		if (this.equals(symbol)) {
			throw new RuntimeException("Cannot add composite symbol to itself.");
		}
		try {
			this.symbols.add(symbol.copy());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes all symbols from this composite symbol.
	 */
	public void removeAll() {
		symbols.clear();
	}

	/**
	 * Gets a copy of the internal symbol list.
	 * 
	 * @return a symbol list
	 */
	public List<Symbol> getSymbols() {
		// The list is new, but its elements are the stored objects themselves.
		return new LinkedList<Symbol>(symbols);
	}

	/**
	 * Sets the symbol list. The input symbols are copied.
	 * 
	 * @param symbols
	 *            a symbol list
	 */
	public void setSymbols(List<Symbol> symbols) {
		if (symbols == null) {
			throw new NullPointerException("Input symbols cannot be null.");
		}
		// The old list is dropped before any element is checked. A null element throws after the
		// earlier elements have already been added.
		this.symbols = new LinkedList<Symbol>();
		for (Symbol symbol : symbols) {
			if (symbol == null) {
				throw new NullPointerException("Input symbol cannot be null.");
			}
			this.add(symbol);
		}
	}

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);

		g.writeStartObject();

		g.writeStringField("type", "esriCS");

		g.writeArrayFieldStart("symbols");
		for (Symbol symbol : this.symbols) {
			// writeRawValue still emits the commas between array elements, unlike plain writeRaw.
			g.writeRawValue(symbol.toJson());
		}
		g.writeEndArray();

		g.writeEndObject();
		g.close();

		return writer.toString();
	}

	@Override
	public Symbol copy() {
		// The constructor passes each child through add, so the new symbol holds copies of the
		// children.
		return new CompositeSymbol(symbols);
	}

}
