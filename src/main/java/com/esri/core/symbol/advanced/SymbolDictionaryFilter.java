/*
 * Holds one filter as a name/value pair, either of which may be null, with equality and hashing
 * based on both fields, so that SymbolDictionaryQuery.removeFilter can match a separate but equal
 * instance.
 */
package com.esri.core.symbol.advanced;

@Deprecated
public class SymbolDictionaryFilter {

	private String name;
	private String value;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0 to the hash; with both fields null the result is 31 * (31 * 1 + 0) +
		// 0 = 961.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a base instance,
		// even with the same fields.
		if (getClass() != obj.getClass())
			return false;
		SymbolDictionaryFilter other = (SymbolDictionaryFilter) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	
}
