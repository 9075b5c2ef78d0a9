/*
 * Pairs a directions string type with its text. Neither field can change after construction, and
 * equality compares both fields.
 */
package com.esri.core.tasks.na;

/**
 * Represents a generated string of routing information, giving a travel
 * direction.
 */
public final class DirectionsString {
	public DirectionsString(DirectionsStringType type, String value) {
		this.type = type;
		this.value = value;
	}
	
	private DirectionsStringType type;
	private String value;
	
	/**
	 * @return the type
	 */
	public final DirectionsStringType getType() {
		return type;
	}
	
	/**
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DirectionsString other = (DirectionsString) obj;
		// Enum constants are single instances, so comparing references is enough and also handles
		// a null type.
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public final String toString() {
		// Calls toString on the type, so this method needs a non-null type.
		return "DirectionsString [type=" + type.toString() + ", value=" + value + "]";
	}
}
