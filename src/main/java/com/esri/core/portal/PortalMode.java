/*
 * PortalMode names the two tenancy modes and maps each to a lowercase label, which toString
 * returns and fromString matches exactly.
 */
package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

public enum PortalMode {
	SINGLE_TENANT("singletenant"), MULTI_TENANT("multitenant");
	String label;
	
	private PortalMode(String label) {
		this.label = label;
	}

	/**
	 * Gets the string representation of this enum value.
	 * 
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public final String toString() {
		return this.label;
	}
	
	/**
	 * Case-sensitive match against each label; any other text, including null, gives null.
	 */
	static PortalMode fromString(String text) {
		EnumSet<PortalMode> portalMode = EnumSet.allOf(PortalMode.class);
		for (Iterator<PortalMode> iterator = portalMode.iterator(); iterator.hasNext();) {
			PortalMode p  = iterator.next();
			if (p.toString().equals(text))
				return p;
		}
		return null;
	}

}
