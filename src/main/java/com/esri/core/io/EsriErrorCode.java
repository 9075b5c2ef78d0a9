/*
 * Contract for exceptions that expose a numeric error code and a text description.
 */
package com.esri.core.io;

public interface EsriErrorCode {
	public int getCode();
	public String getDescription();
	
}
