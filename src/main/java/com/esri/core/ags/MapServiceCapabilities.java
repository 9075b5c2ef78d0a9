/*
 * Records which of map, query and data a capabilities string names by searching its lower-cased
 * text for substrings, so "Map,Query" sets the first two flags and null or empty text leaves all
 * three false; toString returns the original text.
 */
package com.esri.core.ags;

public class MapServiceCapabilities {

	private String capabilitiesText;
	private boolean mapSupported;
	private boolean querySupported;
	private boolean dataSupported;

	public MapServiceCapabilities(String capabilitiesText) {
		super();
		this.capabilitiesText = capabilitiesText;
		if (capabilitiesText != null  && (capabilitiesText.length() > 0)) {
			String lowerCaps = capabilitiesText.toLowerCase();
			if(lowerCaps.contains("map")) {
				mapSupported=true;
			}
			if(lowerCaps.contains("query")) {
				querySupported=true;
			}
			if(lowerCaps.contains("data")) {
				dataSupported=true;
			}
		}		
	}

	public boolean isMapSupported() {
		return mapSupported;
	}
	
	public boolean isQuerySupported() {
		return querySupported;
	}
	
	public boolean isDataSupported() {
		return dataSupported;
	}
	
	@Override
	public String toString() {
		return capabilitiesText;
	}	
		
}
